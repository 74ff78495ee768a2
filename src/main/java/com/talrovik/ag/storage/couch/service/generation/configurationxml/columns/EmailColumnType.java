/*
 * Describes an e-mail column and builds its settings map from an item limit, an optional preset
 * value, the not-editable flag and unique-inside references. Only the preset is normalised before
 * being stored.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * E-mail column definition.
 * 
 */
@Root(strict = false)
public class EmailColumnType extends DefaultColumnType
{
    @Element(name = "maxItems", required = false)
    protected Integer maxItems;

    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;

    /**
     * Raw text from the XML; any trimming happens only when getSettings builds the map, so the
     * getter returns the untrimmed value.
     */
    @Element(name = "presetEmail", required = false)
    protected String presetEmail;

    @ElementList(name = "uniqueInsideList", required = false, entry = "reference")
    protected List<UniqueInsideColumn> uniqueInsideList;

    public EmailColumnType()
    {
        super("email");
    }

    public Integer getMaxItems()
    {
        return maxItems;
    }

    public String getPresetEmail()
    {
        return presetEmail;
    }

    @Override
    protected Map<String, Object> getSettings(ApplicationContent content)
    {
        Map<String, Object> map = new HashMap<>();

        // maxItems is passed through unchecked, including null.
        map.put("maxItems", getMaxItems());
        // A preset of "  value  " is stored as "value", while a null, empty or whitespace-only
        // preset is stored as a null entry rather than being left out.
        map.put("presetEmail", StringUtils.isNotBlank(getPresetEmail()) ? getPresetEmail().trim() : null);
        map.put("notEditable", isNotEditable());
        addUniqueInside(map, getUniqueInsideList());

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

    /**
     * Sets parameter.
     * 
     * @param maxItems
     *            maxItems value to set
     */
    public void setMaxItems(Integer maxItems)
    {
        this.maxItems = maxItems;
    }

    /**
     * @param notEditable
     *            the notEditable to set
     */
    public void setNotEditable(boolean notEditable)
    {
        // Takes a primitive, so after any call the field holds a non-null Boolean.
        this.notEditable = notEditable;
    }

    /**
     * Sets parameter.
     * 
     * @param presetEmail
     *            presetEmail value to set
     */
    public void setPresetEmail(String presetEmail)
    {
        this.presetEmail = presetEmail;
    }

    public void setUniqueInsideList(List<UniqueInsideColumn> uniqueInsideList)
    {
        this.uniqueInsideList = uniqueInsideList;
    }
}
