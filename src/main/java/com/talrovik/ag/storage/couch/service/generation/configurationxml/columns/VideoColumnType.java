/*
 * Describes a video column read from the configuration XML and turns it into a settings map.
 * Simple XML fills the optional fields, and unknown elements are ignored because the root is not
 * strict. getSettings then builds the map. Absent Boolean flags come out as false. An empty format
 * set falls back to the default MIME type list from ColumnDefinitions.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections4.CollectionUtils;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import app.columns.ColumnDefinitions;

/**
 * Column type video.
 */
@Root(strict = false)
public class VideoColumnType extends DefaultColumnType {

    @Element(name = "maxItems", required = false)
    protected Integer maxItems;

    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;

    @Element(name = "replicate", required = false)
    protected Boolean replicate;

    /**
     * A TreeSet of enum constants keeps them in declaration order and drops duplicates. The XML
     * formats list therefore collapses to distinct values.
     */
    @ElementList(entry = "format", name = "formats", required = false)
    protected Set<VideoFormat> formats = new TreeSet<>();

    public VideoColumnType() {
        super("video");
    }

    /**
     * Method gets correct formats for the db json in cdb format
     */
    private List<String> getCorrectDbFormats() {
        // Sizing the list from the set is safe here because getSettings calls this only when the
        // set is non-empty.
        List<String> list = new ArrayList<String>(getFormats().size());
        for (VideoFormat format : getFormats()) {
            list.add(format.value());
        }
        return list;
    }

    public Set<VideoFormat> getFormats() {
        return formats;
    }

    public Integer getMaxItems() {
        return maxItems;
    }

    @Override
    protected Map<String, Object> getSettings(ApplicationContent applicationContent) {
        Map<String, Object> settings = new HashMap<>();
        settings.put("replicate", isReplicate());
        // isNotEmpty is false for both null and empty, so either case uses
        // ColumnDefinitions.videoMimeTypes(). Otherwise each VideoFormat becomes its MIME string,
        // for example MP4 becomes "video/mp4".
        settings.put("formats", CollectionUtils.isNotEmpty(getFormats()) ? getCorrectDbFormats() : ColumnDefinitions.videoMimeTypes());
        settings.put("notEditable", isNotEditable());
        // maxItems may be null; HashMap accepts null values, so the key is still present with a
        // null value.
        settings.put("maxItems", getMaxItems());
        return settings;
    }

    public boolean isNotEditable() {
        // Boolean.TRUE.equals maps both null (element absent) and false to false.
        return Boolean.TRUE.equals(notEditable);
    }

    public boolean isReplicate() {
        return Boolean.TRUE.equals(replicate);
    }

    public void setMaxItems(Integer maxItems) {
        this.maxItems = maxItems;
    }

    public void setNotEditable(boolean notEditable) {
        this.notEditable = notEditable;
    }

    public void setReplicate(boolean replicate) {
        this.replicate = replicate;
    }
}
