/*
 * Common base for filter definitions that are read from the configuration XML by Simple XML and
 * also serialized by Jackson. Jackson writes and reads a "type" property whose value comes from
 * each subclass's getSubType. That value picks ReplicationFilterType for "replicationFilter" and
 * PurgeFilterType for "purgeFilter". Null fields are omitted from the JSON and unknown JSON
 * properties are ignored. Both app element names feed one logical value, and both setters write
 * both fields so they stay equal.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.filter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Transient;

/**
 * Filter definition.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonSubTypes({ @JsonSubTypes.Type(name = "replicationFilter", value = ReplicationFilterType.class),
        @JsonSubTypes.Type(name = "purgeFilter", value = PurgeFilterType.class) })
@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, property = BaseFilterType.PARAM_SUBTYPE, use = JsonTypeInfo.Id.NAME)
public abstract class BaseFilterType {

    // Serves as both the Jackson type discriminator name and the JSON name of getSubType, so the
    // two always match.
    public final static String PARAM_SUBTYPE = "type";

    // appId and obrolioApp are two element names for the same value; both are read, and appId wins
    // when both are set.
    @Element(name = "appId", required = false)
    protected ObrolioAppType appId;

    @Element(name = "condition", required = false)
    protected String condition;

    @Element(name = "obrolioApp", required = false)
    protected ObrolioAppType obrolioApp;

    @Attribute(name = "id", required = false)
    protected String id;

    @ElementList(empty = false, entry = "tableId", name = "tables", required = false)
    protected List<String> tables;

    @Attribute(name = "version", required = false)
    protected String version;

    public ObrolioAppType getAppId() {
        // Falls back to the obrolioApp element when appId is null; returns null only if both are
        // absent.
        return appId != null ? appId : obrolioApp;
    }

    public String getCondition() {
        return condition;
    }

    /**
     * @deprecated Use getAppId instead
     */
    @Deprecated
    public ObrolioAppType getObrolioApps() {
        if (appId != null) {
            return appId;
        }
        return obrolioApp;
    }

    public String getId() {
        return id;
    }

    public List<String> getTables() {
        return tables;
    }

    // Writing both fields keeps getAppId and XML output consistent whichever element name a reader
    // expects.
    public void setAppId(ObrolioAppType appId) {
        this.appId = appId;
        this.obrolioApp = appId;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    /**
     * @deprecated Use setAppId instead
     */
    @Deprecated
    public void setObrolioApps(ObrolioAppType appId) {
        this.appId = appId;
        this.obrolioApp = appId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTables(List<String> tables) {
        this.tables = tables;
    }

    // Transient keeps the subtype out of the XML, while JsonProperty exposes it in JSON under
    // PARAM_SUBTYPE.
    @Transient
    @JsonProperty(BaseFilterType.PARAM_SUBTYPE)
    public abstract String getSubType();

}
