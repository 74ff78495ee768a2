/*
 * Models a column that holds a list of times of day, read by Simple XML with the bounds and preset
 * parsed by TimeConverter. getSettings passes each of them through
 * TimeColumnType.getCorrectDbTime, so they are stored in the same form as in a single time column.
 * It copies maxItems as it is and reduces notEditable to a boolean.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;
import com.talrovik.ag.storage.couch.service.generation.converters.TimeConverter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

/**
 * List of time column type.
 */
@Root(strict = false)
public class ListOfTimeColumnType extends DefaultColumnType {

    /**
     * Kept as an Integer, so an absent limit stays null in the settings map as well.
     */
    @Element(required = false, name = "maxItems")
    protected Integer maxItems;

    /**
     * TimeConverter means the XML gives a time of day, held as a Date.
     */
    @Element(required = false, name = "maxTime")
    @Convert(TimeConverter.class)
    protected Date maxTime;

    /**
     * Parsed the same way as maxTime, so the two bounds share one format.
     */
    @Element(required = false, name = "minTime")
    @Convert(TimeConverter.class)
    protected Date minTime;

    @Element(required = false, name = "notEditable")
    protected Boolean notEditable;

    /**
     * The preset uses TimeConverter too, unlike the list-of-date-times column, whose preset is a
     * full date-time.
     */
    @Element(required = false, name = "preset")
    @Convert(TimeConverter.class)
    protected Date preset;

    public ListOfTimeColumnType() {
        super("listOfTimes");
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

        settings.put("maxItems", getMaxItems());
        // All three values use the same time helper, matching the single parser they were read
        // with.
        settings.put("minTime", TimeColumnType.getCorrectDbTime(getMinTime()));
        settings.put("maxTime", TimeColumnType.getCorrectDbTime(getMaxTime()));
        settings.put("preset", TimeColumnType.getCorrectDbTime(getPreset()));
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
