/*
 * Models a column that holds a list of date-times, read by Simple XML. The date bounds are parsed
 * with DateConverter, the time bounds with TimeConverter, and the preset with DateTimeConverter.
 * getSettings converts each value with the helper of the matching single-value column type (date,
 * time or date-time), copies maxItems as it is, and reduces notEditable to a boolean.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;
import com.talrovik.ag.storage.couch.service.generation.converters.DateConverter;
import com.talrovik.ag.storage.couch.service.generation.converters.DateTimeConverter;
import com.talrovik.ag.storage.couch.service.generation.converters.TimeConverter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

/**
 * List of date time column type.
 */
@Root(strict = false)
public class ListOfDateTimeColumnType extends DefaultColumnType {

    /**
     * DateConverter reads only the date part, so this bound is a calendar date, held as a Date.
     */
    @Element(required = false, name = "maxDate")
    @Convert(DateConverter.class)
    protected Date maxDate;

    @Element(required = false, name = "maxItems")
    protected Integer maxItems;

    /**
     * TimeConverter is used here, so the XML text is a time of day even though the field is a
     * Date.
     */
    @Element(required = false, name = "maxTime")
    @Convert(TimeConverter.class)
    protected Date maxTime;

    /**
     * Parsed with DateConverter, the same as maxDate.
     */
    @Element(required = false, name = "minDate")
    @Convert(DateConverter.class)
    protected Date minDate;

    /**
     * Parsed with TimeConverter, the same as maxTime.
     */
    @Element(required = false, name = "minTime")
    @Convert(TimeConverter.class)
    protected Date minTime;

    @Element(required = false, name = "notEditable")
    protected Boolean notEditable;

    /**
     * The only field using DateTimeConverter, because the preset carries both a date and a time.
     */
    @Element(required = false, name = "preset")
    @Convert(DateTimeConverter.class)
    protected Date preset;

    public ListOfDateTimeColumnType() {
        super("listOfDateTimes");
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
     * @return the maxTime
     */
    public Date getMaxTime() {
        return this.maxTime;
    }

    /**
     * @return the minDate
     */
    public Date getMinDate() {
        return this.minDate;
    }

    /**
     * @return the minTime
     */
    public Date getMinTime() {
        return this.minTime;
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

        // An absent maxItems leaves a null value under its key.
        settings.put("maxItems", getMaxItems());
        // Date bounds go through DateColumnType.getCorrectDbDate.
        settings.put("minDate", DateColumnType.getCorrectDbDate(getMinDate()));
        settings.put("maxDate", DateColumnType.getCorrectDbDate(getMaxDate()));
        // Time bounds go through TimeColumnType.getCorrectDbTime.
        settings.put("minTime", TimeColumnType.getCorrectDbTime(getMinTime()));
        settings.put("maxTime", TimeColumnType.getCorrectDbTime(getMaxTime()));
        // The preset goes through DateTimeColumnType.getCorrectDbDateTime, the helper that matches
        // its DateTimeConverter parsing. Swapping helpers between fields would mix up the three
        // formats.
        settings.put("preset", DateTimeColumnType.getCorrectDbDateTime(getPreset()));
        // false whenever notEditable was absent or FALSE.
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
     * @param maxTime
     *            the maxTime to set
     */
    public void setMaxTime(final Date maxTime) {
        this.maxTime = maxTime;
    }

    /**
     * @param minDate
     *            the minDate to set
     */
    public void setMinDate(final Date minDate) {
        this.minDate = minDate;
    }

    /**
     * @param minTime
     *            the minTime to set
     */
    public void setMinTime(final Date minTime) {
        this.minTime = minTime;
    }

    /**
     * @param notEditable
     *            the notEditable to set
     */
    public void setNotEditable(final boolean notEditable) {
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
