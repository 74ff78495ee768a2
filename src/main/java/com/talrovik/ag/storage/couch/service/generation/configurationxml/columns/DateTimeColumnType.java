/*
 * Describes a date-and-time column that Simple XML reads from the configuration XML, and turns its
 * optional settings into a flat map of database values. The root is non-strict, so unknown XML
 * elements are ignored, and every element is optional, so an unset field stays null. getSettings
 * sends the min/max date limits through DateColumnType's helper, the min/max time limits through
 * TimeColumnType's helper and the preset through getCorrectDbDateTime. It also folds null Boolean
 * flags into false and a missing alignment into CENTER.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;
import com.talrovik.ag.storage.couch.service.generation.converters.DateConverter;
import com.talrovik.ag.storage.couch.service.generation.converters.DateTimeConverter;
import com.talrovik.ag.storage.couch.service.generation.converters.TimeConverter;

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

/**
 * Date time column definition.
 * 
 */
@Root(strict = false)
public class DateTimeColumnType extends DefaultColumnType
{
    @Element(name = "autoEnter", required = false)
    private AutoEnterDateTime autoEnter;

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

    @Element(name = "maxTime", required = false)
    @Convert(TimeConverter.class)
    protected Date maxTime;

    @Element(name = "minDate", required = false)
    @Convert(DateConverter.class)
    protected Date minDate;

    @Element(name = "minTime", required = false)
    @Convert(TimeConverter.class)
    protected Date minTime;

    /**
     * Kept as a nullable Boolean so that an absent element differs from false; isNotEditable folds
     * null into false.
     */
    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;

    @Element(name = "preset", required = false)
    @Convert(DateTimeConverter.class)
    protected Date preset;

    @Element(name = "setCurrent", required = false)
    protected Boolean setCurrent;

    @ElementList(name = "uniqueInsideList", required = false, entry = "reference")
    protected List<UniqueInsideColumn> uniqueInsideList;

    public DateTimeColumnType()
    {
        super("dateTime");
    }

    /** Keeps the local wall-clock fields and stores them as UTC millis. */
    static Long getCorrectDbDateTime(Date date)
    {
        // A DateTime built from raw millis uses the JVM default zone, and withZoneRetainFields
        // relabels the same wall-clock fields as UTC. If the default zone is two hours ahead of
        // UTC, a value showing 10:00 locally becomes 10:00 UTC, so the result is 7,200,000 ms
        // larger than date.getTime(). A null date gives null instead of throwing.
        return date == null ? null : new DateTime(date.getTime()).withZoneRetainFields(DateTimeZone.UTC).getMillis();
    }

    public static HorizontalAlignment getDefaultHorizontalAlignment()
    {
        // Fallback used by getHorizontalAlignment when no horizontalAlignment element was given.
        return HorizontalAlignment.CENTER;
    }

    public AutoEnterDateTime getAutoEnter()
    {
        return autoEnter;
    }

    public DateFilter getDefaultFilter()
    {
        return defaultFilter;
    }

    /**
     * @return the fieldComparisonConstraint
     */
    public FieldComparisonConstraint getFieldComparisonConstraint()
    {
        return fieldComparisonConstraint;
    }

    public HorizontalAlignment getHorizontalAlignment()
    {
        // Never returns null, because an absent alignment yields CENTER; getSettings relies on
        // this when it calls value() without a null check.
        return ObjectUtils.defaultIfNull(horizontalAlignment, getDefaultHorizontalAlignment());
    }

    /**
     * @return the logicalConstraint
     */
    public LogicalDateConstraint getLogicalConstraint()
    {
        return logicalConstraint;
    }

    public Date getMaxDate()
    {
        return maxDate;
    }

    public Date getMaxTime()
    {
        return maxTime;
    }

    public Date getMinDate()
    {
        return minDate;
    }

    public Date getMinTime()
    {
        return minTime;
    }

    public Date getPreset()
    {
        return preset;
    }

    @Override
    protected Map<String, Object> getSettings(ApplicationContent content)
    {
        // A new map is built on each call, and null values are stored as entries, so keys such as
        // minDate are present even when the limit is unset.
        Map<String, Object> map = new HashMap<>();

        // Dates, times and the preset each go through their own helper, so each part is normalised
        // for the database in its own way; only the preset uses this class's UTC wall-clock
        // conversion.
        map.put("minDate", DateColumnType.getCorrectDbDate(getMinDate()));
        map.put("maxDate", DateColumnType.getCorrectDbDate(getMaxDate()));
        map.put("minTime", TimeColumnType.getCorrectDbTime(getMinTime()));
        map.put("maxTime", TimeColumnType.getCorrectDbTime(getMaxTime()));
        map.put("preset", getCorrectDbDateTime(getPreset()));
        // defaultFilter is the only nested value reduced to its database value; it is null when
        // the element is absent.
        map.put("defaultFilter", getDefaultFilter() != null ? getDefaultFilter().getDbValue() : null);
        map.put("notEditable", isNotEditable());
        map.put("setCurrent", isSetCurrent());
        map.put("horizontalAlignment", getHorizontalAlignment().value());
        // The inherited helper receives the map and the unique-inside reference list, which may be
        // null.
        addUniqueInside(map, getUniqueInsideList());
        map.put("autoEnter", getAutoEnter());
        // These map keys differ from the XML element names: logicalConstraint becomes
        // logicalDateConstraint and fieldComparisonConstraint becomes
        // fieldComparisonDateConstraint.
        map.put("logicalDateConstraint", getLogicalConstraint());
        map.put("fieldComparisonDateConstraint", getFieldComparisonConstraint());

        return map;
    }

    public List<UniqueInsideColumn> getUniqueInsideList()
    {
        return uniqueInsideList;
    }

    public boolean isNotEditable()
    {
        // Both an absent element and an explicit false give false.
        return Boolean.TRUE.equals(notEditable);
    }

    public boolean isSetCurrent()
    {
        return Boolean.TRUE.equals(setCurrent);
    }

    public void setAutoEnter(AutoEnterDateTime autoEnter)
    {
        this.autoEnter = autoEnter;
    }

    public void setDefaultFilter(DateFilter defaultFilter)
    {
        this.defaultFilter = defaultFilter;
    }

    /**
     * @param fieldComparisonConstraint the fieldComparisonConstraint to set
     */
    public void setFieldComparisonConstraint(FieldComparisonConstraint fieldComparisonConstraint)
    {
        this.fieldComparisonConstraint = fieldComparisonConstraint;
    }

    public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment)
    {
        this.horizontalAlignment = horizontalAlignment;
    }

    /**
     * @param logicalConstraint the logicalConstraint to set
     */
    public void setLogicalConstraint(LogicalDateConstraint logicalConstraint)
    {
        this.logicalConstraint = logicalConstraint;
    }

    public void setMaxDate(Date maxDate)
    {
        this.maxDate = maxDate;
    }

    public void setMaxTime(Date maxTime)
    {
        this.maxTime = maxTime;
    }

    public void setMinDate(Date minDate)
    {
        this.minDate = minDate;
    }

    public void setMinTime(Date minTime)
    {
        this.minTime = minTime;
    }

    /**
     * Takes a primitive, so after any call the field holds a non-null Boolean.
     */
    public void setNotEditable(boolean notEditable)
    {
        this.notEditable = notEditable;
    }

    public void setPreset(Date preset)
    {
        this.preset = preset;
    }

    public void setSetCurrent(boolean setCurrent)
    {
        this.setCurrent = setCurrent;
    }

    public void setUniqueInsideList(List<UniqueInsideColumn> uniqueInsideList)
    {
        this.uniqueInsideList = uniqueInsideList;
    }
}
