/*
 * Maps a time column definition from XML and builds its settings map. The min, max and preset
 * times are parsed into Dates by TimeConverter, then reduced to milliseconds since the start of
 * the day, so only the time of day reaches the settings. Flags fall back to false and alignment to
 * CENTER when absent. Unique-inside entries go to the inherited addUniqueInside.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;
import com.talrovik.ag.storage.couch.service.generation.converters.TimeConverter;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.joda.time.DateTime;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

@Root(strict = false)
public class TimeColumnType extends DefaultColumnType {

    @Element(name = "horizontalAlignment", required = false)
    protected HorizontalAlignment horizontalAlignment;

    @Element(name = "maxTime", required = false)
    @Convert(TimeConverter.class)
    protected Date maxTime;

    @Element(name = "minTime", required = false)
    @Convert(TimeConverter.class)
    protected Date minTime;

    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;

    @Element(name = "preset", required = false)
    @Convert(TimeConverter.class)
    protected Date preset;

    @Element(name = "setCurrent", required = false)
    protected Boolean setCurrent;

    @ElementList(entry = "reference", name = "uniqueInsideList", required = false)
    protected List<UniqueInsideColumn> uniqueInsideList;

    public TimeColumnType() {
        super("time");
    }

    /**
     * Joda's DateTime uses the JVM default time zone, so the result is the local time of day in
     * milliseconds. For example, a Date at 09:30 local time gives 9 × 3,600,000 + 30 × 60,000 =
     * 34,200,000. A null input gives null.
     */
    static Integer getCorrectDbTime(Date value) {
        if (value == null) {
            return null;
        }
        DateTime dateTime = new DateTime(value.getTime());
        return dateTime.getMillisOfDay();
    }

    public static HorizontalAlignment getDefaultHorizontalAlignment() {
        // Time columns are centred by default, while TextColumnType defaults to LEFT.
        return HorizontalAlignment.CENTER;
    }

    public HorizontalAlignment getHorizontalAlignment() {
        return ObjectUtils.defaultIfNull(horizontalAlignment, getDefaultHorizontalAlignment());
    }

    public Date getMaxTime() {
        return maxTime;
    }

    public Date getMinTime() {
        return minTime;
    }

    public Date getPreset() {
        return preset;
    }

    @Override
    protected Map<String, Object> getSettings(ApplicationContent applicationContent) {
        Map<String, Object> result = new HashMap<>();

        // Each of the three dates passes through getCorrectDbTime, so an unset value stays null
        // and any date part is dropped.
        result.put("minTime", getCorrectDbTime(this.getMinTime()));
        result.put("maxTime", getCorrectDbTime(this.getMaxTime()));
        result.put("preset", getCorrectDbTime(this.getPreset()));
        result.put("notEditable", this.isNotEditable());
        // Null (element absent) counts as false, as it does for notEditable above.
        result.put("setCurrent", this.isSetCurrent());
        result.put("horizontalAlignment", this.getHorizontalAlignment().value());
        addUniqueInside(result, this.getUniqueInsideList());

        return result;
    }

    public List<UniqueInsideColumn> getUniqueInsideList() {
        return uniqueInsideList;
    }

    public boolean isNotEditable() {
        return Boolean.TRUE.equals(notEditable);
    }

    public boolean isSetCurrent() {
        return Boolean.TRUE.equals(setCurrent);
    }

    public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    public void setMaxTime(Date maxTime) {
        this.maxTime = maxTime;
    }

    public void setMinTime(Date minTime) {
        this.minTime = minTime;
    }

    public void setNotEditable(boolean notEditable) {
        this.notEditable = notEditable;
    }

    public void setPreset(Date preset) {
        this.preset = preset;
    }

    public void setSetCurrent(boolean setCurrent) {
        this.setCurrent = setCurrent;
    }

    public void setUniqueInsideList(List<UniqueInsideColumn> uniqueInsideList) {
        this.uniqueInsideList = uniqueInsideList;
    }
}
