/*
 * Models a column that holds a list of dates, read by Simple XML with the date bounds and preset
 * parsed by DateConverter. getSettings exports maxItems as it is, passes the three dates through
 * DateColumnType.getCorrectDbDate, and reduces notEditable to a boolean. Using the helper of the
 * single date column type gives both column kinds the same conversion.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;
import com.talrovik.ag.storage.couch.service.generation.converters.DateConverter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

/**
 * List of date column type.
 */
@Root(strict = false)
public class ListOfDateColumnType extends DefaultColumnType {

    /**
     * DateConverter handles both parsing and writing of this element, so maxDate, minDate and
     * preset share one text format.
     */
    @Element(required = false, name = "maxDate")
    @Convert(DateConverter.class)
    protected Date maxDate;

    /**
     * Kept as an Integer, so an absent element stays null here and in the settings map.
     */
    @Element(required = false, name = "maxItems")
    protected Integer maxItems;

    @Element(required = false, name = "minDate")
    @Convert(DateConverter.class)
    protected Date minDate;

    @Element(required = false, name = "notEditable")
    protected Boolean notEditable;

    /**
     * The preset also goes through DateConverter, the same conversion as the bounds.
     */
    @Element(required = false, name = "preset")
    @Convert(DateConverter.class)
    protected Date preset;

    public ListOfDateColumnType() {
        super("listOfDates");
    }

    /**
     * @return the maxDate
     */
    public Date getMaxDate() {
        return this.maxDate;
    }

    /**
     * @return the maxItems
     */
    public Integer getMaxItems() {
        return this.maxItems;
    }

    /**
     * @return the minDate
     */
    public Date getMinDate() {
        return this.minDate;
    }

    /**
     * @return the preset
     */
    public Date getPreset() {
        return this.preset;
    }

    @Override
    protected Map<String, Object> getSettings(final ApplicationContent applicationContent) {
        final Map<String, Object> settings = new HashMap<>();

        // Copied as it is; a missing limit becomes a null value under the "maxItems" key.
        settings.put("maxItems", getMaxItems());
        // Each date goes through DateColumnType.getCorrectDbDate, the same conversion the single
        // date column uses.
        settings.put("minDate", DateColumnType.getCorrectDbDate(getMinDate()));
        settings.put("maxDate", DateColumnType.getCorrectDbDate(getMaxDate()));
        settings.put("preset", DateColumnType.getCorrectDbDate(getPreset()));
        // Explicit boxing; the value is false whenever notEditable was absent or FALSE.
        settings.put("notEditable", Boolean.valueOf(isNotEditable()));

        return settings;
    }

    /**
     * @return the notEditable
     */
    public boolean isNotEditable() {
        return Boolean.TRUE.equals(this.notEditable);
    }

    /**
     * @param maxDate
     *            the maxDate to set
     */
    public void setMaxDate(final Date maxDate) {
        this.maxDate = maxDate;
    }

    /**
     * @param maxItems
     *            the maxItems to set
     */
    public void setMaxItems(final Integer maxItems) {
        this.maxItems = maxItems;
    }

    /**
     * @param minDate
     *            the minDate to set
     */
    public void setMinDate(final Date minDate) {
        this.minDate = minDate;
    }

    /**
     * @param notEditable
     *            the notEditable to set
     */
    public void setNotEditable(final boolean notEditable) {
        // A primitive parameter, so the stored flag is never null after this call.
        this.notEditable = notEditable;
    }

    /**
     * @param preset
     *            the preset to set
     */
    public void setPreset(final Date preset) {
        this.preset = preset;
    }
}
