/*
 * Binds a stored file's JSON with Jackson: six known keys fill typed fields, and any other key
 * goes through the any-setter into one ordered map that the any-getter writes back as top-level
 * keys, so unknown keys survive a read and write. Null fields are omitted on output.
 */
package com.obrolio.entities;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A stored file as a media column lists it: its id, thumbnail, name, size, time and uploader.
 * Keys it has no field for (e.g. createdOn, duration of recordings) are kept and written back.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FileInfo {

    private String id;
    private String thumbnailId;
    private String filename;
    /**
     * Boxed so an absent value stays null and, under NON_NULL, is left out rather than written as
     * 0.
     */
    private Long size;
    private Long timestamp;
    private String uploadedBy;
    /**
     * Keeps unknown keys in read order for writing back.
     */
    private final Map<String, Object> other = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getThumbnailId() {
        return thumbnailId;
    }

    public void setThumbnailId(String thumbnailId) {
        this.thumbnailId = thumbnailId;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public String getUploadedBy() {
        return uploadedBy;
    }

    public void setUploadedBy(String uploadedBy) {
        this.uploadedBy = uploadedBy;
    }

    @JsonAnyGetter
    Map<String, Object> getOther() {
        return other;
    }

    @JsonAnySetter
    void setOther(String key, Object value) {
        // A repeated key replaces the earlier value.
        other.put(key, value);
    }
}
