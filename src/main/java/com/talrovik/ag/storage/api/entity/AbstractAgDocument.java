/*
 * Base for JSON-mapped CouchDB documents. Jackson reads and writes the `_id`, `_rev`, `_deleted`
 * and `_attachments` members. Any other JSON property is collected into a lazily created map and
 * written back out as top-level properties. Each subclass supplies the `$type` value.
 */
package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The abstract implementation of the CouchDb document.
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class AbstractAgDocument implements AgCouchDbDocument {

    public static final String PARAM_TYPE = "$type";
    /**
     * Holds every JSON property without a dedicated field; it stays null until first accessed
     * through `anonymous()`.
     */
    private Map<String, Object> anonymous;
    @JsonProperty("_attachments")
    private Map<String, Attachment> attachments;
    @JsonProperty("_deleted")
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    private Boolean deleted;
    @JsonProperty("_id")
    private String id;
    @JsonProperty("_rev")
    private String revision;

    private Map<String, Object> anonymous() {
        if (anonymous == null) {
            anonymous = new HashMap<>();
        }
        return anonymous;
    }

    @JsonAnyGetter
    public Map<String, Object> getAnonymous() {
        return anonymous();
    }

    @Override
    public Map<String, Attachment> getAttachments() {
        return attachments;
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public Boolean getDeleted() {
        return deleted;
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public String getId() {
        return id;
    }

    @JsonProperty("$type")
    public abstract String getType();    

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public String getRevision() {
        return revision;
    }

    @JsonAnySetter
    public void setAnonymous(String key, Object value) {
        // `$type` is dropped on read because `getType()` always writes it from the subclass.
        if (key.equals(PARAM_TYPE)) {
            return;
        }
        anonymous().put(key, value);
    }

    void setAttachments(Map<String, Attachment> attachments) {
        this.attachments = attachments;
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public void setDeleted(Boolean value) {
        // Anything but TRUE becomes null, so with NON_NULL inclusion `_deleted` is only written
        // when true.
        this.deleted = Boolean.TRUE.equals(value) ? Boolean.TRUE : null; // NOSONAR
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public void setId(String id) {
        // Setting the same id again is a no-op; a different id after one is set throws. A null or
        // empty id never overwrites or clears the field.
        if (this.id != null && this.id.equals(id)) {
            return;
        }
        if (this.id != null) {
            throw new IllegalStateException("cannot set id, id already set");
        }
        if (StringUtils.isNotEmpty(id)) {
            this.id = id;
        }
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public void setRevision(String revision) {
        // Null or empty revisions are ignored, so the last real revision is kept.
        if (StringUtils.isEmpty(revision)) {
            // do nothing
            return;
        }
        this.revision = revision;
    }
}
