/*
 * Describes a picture column read from XML and turns it into a settings map. Allowed formats are
 * kept as a sorted set of PictureFormat values and published as MIME type strings. When none are
 * configured, the settings fall back to ColumnDefinitions.imageMimeTypes().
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
 * Configuration POJO for column of type "pictures".
 *
 */
@Root(strict = false)
public class PictureColumnType extends DefaultColumnType {

    @Element(name = "maxItems", required = false)
    protected Integer maxItems;
    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;
    @Element(name = "replicate", required = false)
    protected Boolean replicate;
    /**
     * Starts as an empty TreeSet, so formats sort in enum declaration order, JPEG before PNG, and
     * duplicates collapse.
     */
    @ElementList(entry = "format", name = "formats", required = false)
    protected Set<PictureFormat> formats = new TreeSet<>();

    /**
     * Creates an instance of PictureColumnType
     */
    public PictureColumnType() {
        super("pictures");
    }

    /**
     * Maps each format to its MIME string in set order; for example, the set {PNG, JPEG} gives
     * ["image/jpeg", "image/png"]. A null set would throw here, but getSettings calls this only
     * for a non-empty set.
     */
    private List<String> getCorrectDbFormats() {
        List<String> temp = new ArrayList<>(this.getFormats().size());
        for (PictureFormat format : this.getFormats()) {
            temp.add(format.value());
        }
        return temp;
    }

    public Set<PictureFormat> getFormats() {
        return formats;
    }

    public Integer getMaxItems() {
        return maxItems;
    }

    @Override
    protected Map<String, Object> getSettings(ApplicationContent context) {
        Map<String, Object> settings = new HashMap<>();

        settings.put("replicate", this.isReplicate());
        // CollectionUtils.isNotEmpty treats null and empty alike, so either case takes the default
        // image type list.
        settings.put("formats", CollectionUtils.isNotEmpty(getFormats())
                ? getCorrectDbFormats() : ColumnDefinitions.imageMimeTypes());
        settings.put("notEditable", this.isNotEditable());
        settings.put("maxItems", this.getMaxItems());

        return settings;
    }

    public boolean isNotEditable() {
        return Boolean.TRUE.equals(notEditable);
    }

    public boolean isReplicate() {
        // Both this flag and notEditable read null as false.
        return Boolean.TRUE.equals(this.replicate);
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
