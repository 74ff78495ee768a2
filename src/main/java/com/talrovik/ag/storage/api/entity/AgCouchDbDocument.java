package com.talrovik.ag.storage.api.entity;

import java.util.Map;

/**
 * A document of the CouchDB-style store: id, revision, deletion flag and attachments.
 */
public interface AgCouchDbDocument {

    Map<String, Attachment> getAttachments();

    Boolean getDeleted();

    String getId();

    String getRevision();

    void setDeleted(Boolean deleted);

    void setId(String id);

    void setRevision(String revision);
}
