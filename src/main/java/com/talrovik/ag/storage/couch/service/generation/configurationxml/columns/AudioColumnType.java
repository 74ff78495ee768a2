/*
 * Builds the settings map for an audio column from its XML element. Formats are read into a set of
 * AudioFormat constants, and getSettings turns them into MIME strings through getCorrectDbFormats.
 * When no formats were given, it uses the list from ColumnDefinitions.audioMimeTypes instead. Both
 * flags read as false when absent.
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

@Root(strict = false)
public class AudioColumnType extends DefaultColumnType {
    
    @Element(name = "maxItems", required = false)
    protected Integer maxItems;

    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;

    @Element(name = "replicate", required = false)
    protected Boolean replicate;

    /**
     * As initialised this is an empty TreeSet, which orders enum constants by declaration order,
     * so AUDIO_MP4 comes before VIDEO_MP4.
     */
    @ElementList(name = "formats", entry = "format", required = false)
    protected Set<AudioFormat> formats = new TreeSet<>();

    public AudioColumnType() {
        super("audio");
    }

    /**
     * Called only once the set is known to be non-empty, and keeps the set's order: {AUDIO_MP4,
     * VIDEO_MP4} becomes ["audio/mp4", "video/mp4"].
     */
    private List<String> getCorrectDbFormats() {
        List<String> dbFormats = new ArrayList<>(getFormats().size());

        for (AudioFormat format : getFormats()) {
            dbFormats.add(format.value());
        }

        return dbFormats;
    }

    public Set<AudioFormat> getFormats() {
        return formats;
    }

    public Integer getMaxItems() {
        return maxItems;
    }

    @Override
    protected Map<String, Object> getSettings(ApplicationContent content) {
        Map<String, Object> map = new HashMap<>();

        map.put("replicate", isReplicate());
        // CollectionUtils.isNotEmpty treats null like an empty set, so in both cases the full
        // default MIME list is stored rather than an empty one.
        map.put("formats", CollectionUtils.isNotEmpty(getFormats()) ? getCorrectDbFormats() : ColumnDefinitions.audioMimeTypes());
        map.put("notEditable", isNotEditable());
        // maxItems has no default and is stored as null when the element is absent.
        map.put("maxItems", getMaxItems());

        return map;
    }

    public boolean isNotEditable() {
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
