/*
 * Describes a column built from two other date/time fields, named by fieldStart and fieldEnd, and
 * builds its database settings map. getSettings copies the two field names and the format string.
 * It flattens each exclude period into a small map of its own start and end field names, and adds
 * unique-inside references through the inherited helper.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Date/Time diff column definition.
 * 
 */
@Root(strict = false)
public class DateTimeDiffColumnType extends DefaultColumnType
{
    /**
     * Each period entry names its own start and end fields; only getSettings reads this list.
     */
    @ElementList(name = "exclude", required = false, entry = "period")
    protected List<ExcludePeriod> excludePeriodsList;

    @Element(name = "fieldEnd", required = false)
    protected String fieldEnd;

    @Element(name = "fieldStart", required = false)
    protected String fieldStart;

    @Element(name = "format", required = false)
    private String format;

    @ElementList(name = "uniqueInsideList", required = false, entry = "reference")
    protected List<UniqueInsideColumn> uniqueInsideList;

    public DateTimeDiffColumnType()
    {
        super("dateTimeDiff");
    }

    public List<ExcludePeriod> getExcludePeriodsList()
    {
        return excludePeriodsList;
    }

    public String getFieldEnd()
    {
        return fieldEnd;
    }

    public String getFieldStart()
    {
        return fieldStart;
    }

    /**
     * @return the format
     */
    public String getFormat()
    {
        return format;
    }

    @Override
    protected Map<String, Object> getSettings(ApplicationContent content)
    {
        Map<String, Object> map = new HashMap<>();

        map.put("fieldStart", getFieldStart());
        map.put("fieldEnd", getFieldEnd());
        // The exclude key is written only for a non-empty list, so a null or empty list leaves the
        // key out entirely. In contrast, fieldStart and fieldEnd are written even when they are
        // null.
        if (CollectionUtils.isNotEmpty(excludePeriodsList))
        {
            // Presized to the number of periods; for two periods the result is a list of two maps,
            // each holding exactly the keys fieldStart and fieldEnd.
            List<Map<String, String>> list = new ArrayList<>(excludePeriodsList.size());
            for (ExcludePeriod period : excludePeriodsList)
            {
                Map<String, String> tmp = new HashMap<>();
                tmp.put("fieldStart", period.getFieldStart());
                tmp.put("fieldEnd", period.getFieldEnd());
                list.add(tmp);
            }
            map.put("exclude", list);
        }
        addUniqueInside(map, getUniqueInsideList());
        // format is passed through unchanged, including null.
        map.put("format", getFormat());

        return map;
    }

    public List<UniqueInsideColumn> getUniqueInsideList()
    {
        return uniqueInsideList;
    }

    public void setExcludePeriodsList(List<ExcludePeriod> excludePeriodsList)
    {
        this.excludePeriodsList = excludePeriodsList;
    }

    public void setFieldEnd(String fieldEnd)
    {
        this.fieldEnd = fieldEnd;
    }

    public void setFieldStart(String fieldStart)
    {
        this.fieldStart = fieldStart;
    }

    /**
     * @param format the format to set
     */
    public void setFormat(String format)
    {
        this.format = format;
    }

    public void setUniqueInsideList(List<UniqueInsideColumn> uniqueInsideList)
    {
        this.uniqueInsideList = uniqueInsideList;
    }
}
