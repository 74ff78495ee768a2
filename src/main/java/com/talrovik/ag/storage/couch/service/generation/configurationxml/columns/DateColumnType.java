/*
 * Converts a date column's XML element into its settings map. Limits and preset arrive as
 * java.util.Date through DateConverter and are stored as epoch milliseconds by getCorrectDbDate.
 * The default filter is stored by its db string, and alignment defaults to CENTER. Auto-enter and
 * constraint objects go into the map unconverted. Flags read as false when absent, and uniqueness
 * references are expanded by addUniqueInside.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;
import com.talrovik.ag.storage.couch.service.generation.converters.DateConverter;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

@Root(strict = false)
public class DateColumnType extends DefaultColumnType {

    @Element(name = "autoEnter", required = false)
    protected AutoEnterDate autoEnter;

    @Element(name = "defaultFilter", required = false)
    protected DateFilter defaultFilter;

    @Element(name = "fieldComparisonConstraint", required = false)
    private FieldComparisonConstraint fieldComparisonConstraint;

    @Element(name = "horizontalAlignment", required = false)
    protected HorizontalAlignment horizontalAlignment;

    @Element(name = "logicalConstraint", required = false)
    private LogicalDateConstraint logicalConstraint;

    @Element(name = "maxDate", required = false)
    @Convert(DateConverter.class)
    protected Date maxDate;

    @Element(name = "minDate", required = false)
    @Convert(DateConverter.class)
    protected Date minDate;

    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;

    @Element(name = "preset", required = false)
    @Convert(DateConverter.class)
    protected Date preset;

    @Element(name = "setCurrent", required = false)
    protected Boolean setCurrent;

    @ElementList(name = "uniqueInsideList", entry = "reference", required = false)
    protected List<UniqueInsideColumn> uniqueInsideList;

    public DateColumnType() {
        super("date");
    }

    /**
     * Keeps the date's wall-clock fields in Joda's default zone and relabels them as UTC, so the
     * stored millis show the same clock time in UTC. With a default zone of UTC+2, getTime() 0 is
     * 02:00 local and the result is 7200000. In a UTC JVM the value is unchanged. Null stays null.
     */
    static Long getCorrectDbDate(Date date) {
        Long dbDate;

        if (date == null) {
            dbDate = null;
        } else {
            DateTime dateTime = new DateTime(date.getTime()).withZoneRetainFields(DateTimeZone.UTC);
            dbDate = dateTime.getMillis();
        }

        return dbDate;
    }

    /**
     * Static so the default can be read without an instance; getHorizontalAlignment falls back to
     * it when no alignment was set.
     */
    public static HorizontalAlignment getDefaultHorizontalAlignment() {
        return HorizontalAlignment.CENTER;
    }

    public AutoEnterDate getAutoEnter() {
        return autoEnter;
    }

    public DateFilter getDefaultFilter() {
        return defaultFilter;
    }

    public FieldComparisonConstraint getFieldComparisonConstraint() {
        return fieldComparisonConstraint;
    }

    public HorizontalAlignment getHorizontalAlignment() {
        return ObjectUtils.defaultIfNull(horizontalAlignment, getDefaultHorizontalAlignment());
    }

    public LogicalDateConstraint getLogicalConstraint() {
        return logicalConstraint;
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public Date getMinDate() {
        return minDate;
    }

    public Date getPreset() {
        return preset;
    }

    @Override
    protected Map<String, Object> getSettings(ApplicationContent content) {
        // The map always contains every key below. Unset dates, filter and constraint objects are
        // stored as null, the two flags fall back to false, and alignment falls back to CENTER.
        Map<String, Object> map = new HashMap<>();

        map.put("minDate", getCorrectDbDate(getMinDate()));
        map.put("maxDate", getCorrectDbDate(getMaxDate()));
        map.put("preset", getCorrectDbDate(getPreset()));
        // Uses the db string, not value(): for LAST_YEAR that is "prevyear" rather than
        // "lastYear".
        map.put("defaultFilter", getDefaultFilter() != null ? getDefaultFilter().getDbValue() : null);
        map.put("notEditable", isNotEditable());
        map.put("setCurrent", isSetCurrent());
        // These three entries are the deserialized objects themselves, so a reader of the map gets
        // AutoEnterDate and constraint instances, not plain values.
        map.put("autoEnter", getAutoEnter());
        map.put("logicalDateConstraint", getLogicalConstraint());
        map.put("fieldComparisonDateConstraint", getFieldComparisonConstraint());
        map.put("horizontalAlignment", getHorizontalAlignment().value());
        addUniqueInside(map, getUniqueInsideList());

        return map;
    }

    public List<UniqueInsideColumn> getUniqueInsideList() {
        return uniqueInsideList;
    }

    /**
     * Null counts as false for both flags. The setters take primitive booleans, so after a setter
     * call the field is never null.
     */
    public boolean isNotEditable() {
        return Boolean.TRUE.equals(notEditable);
    }

    public boolean isSetCurrent() {
        return Boolean.TRUE.equals(setCurrent);
    }

    public void setAutoEnter(AutoEnterDate autoEnter) {
        this.autoEnter = autoEnter;
    }

    public void setDefaultFilter(DateFilter defaultFilter) {
        this.defaultFilter = defaultFilter;
    }

    public void setFieldComparisonConstraint(FieldComparisonConstraint fieldComparisonConstraint) {
        this.fieldComparisonConstraint = fieldComparisonConstraint;
    }

    public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    public void setLogicalConstraint(LogicalDateConstraint logicalConstraint) {
        this.logicalConstraint = logicalConstraint;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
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
