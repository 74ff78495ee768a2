package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * One entry of a document's "_attachments" map. Other keys of the entry (digest, revpos, stub,
 * "@type") are ignored.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Attachment implements Serializable {

    private static final long serialVersionUID = 1L;
    @JsonProperty("content_type")
    private String contentType;
    @JsonProperty("length")
    private long contentLength;

    public Attachment() {
    }

    public Attachment(final String contentType, final long contentLength) {
        this.contentType = contentType;
        this.contentLength = contentLength;
    }

    public long getContentLength() {
        return contentLength;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(final String contentType) {
        this.contentType = contentType;
    }

    /**
     * Declared in this class: FileContainerStore sets the stored length through reflection.
     */
    public void setLength(final long length) {
        this.contentLength = length;
    }
}
