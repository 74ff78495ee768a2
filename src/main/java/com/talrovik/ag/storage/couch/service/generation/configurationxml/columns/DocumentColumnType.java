/*
 * Describes a column of type documents and builds its settings map from a replicate flag, the
 * allowed formats, a not-editable flag, an item limit and a regeneration config. getSettings turns
 * the DocumentFormat set into a list of MIME type strings. It folds null Boolean flags into false
 * and passes maxItems and docRegen on as-is.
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

/**
 * Document column definition.
 * 
 */
@Root(strict = false)
public class DocumentColumnType extends DefaultColumnType
{
    @Element(name = "docRegen", required = false)
    protected DocumentRegenerationConfig docRegen;

    @Element(name = "maxItems", required = false)
    protected Integer maxItems;

    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;

    @Element(name = "replicate", required = false)
    protected Boolean replicate;

    /**
     * A TreeSet orders enum constants by declaration order and drops duplicates, so XML listing
     * CSV, PDF, PDF still yields PDF, CSV. There is no setter, so callers change the set through
     * getFormats.
     */
    @ElementList(name = "formats", required = false, entry = "format")
    protected Set<DocumentFormat> formats = new TreeSet<>();

    public DocumentColumnType()
    {
        super("documents");
    }

    private List<String> getCorrectDbFormats()
    {
        // Called only after the non-empty check in getSettings, so getFormats is not null here;
        // each format becomes its MIME value, e.g. PDF gives application/pdf.
        List<String> list = new ArrayList<>(getFormats().size());
        for (DocumentFormat df : getFormats())
        {
            list.add(df.value());
        }

        return list;
    }

    public DocumentRegenerationConfig getDocRegen()
    {
        return docRegen;
    }

    public Set<DocumentFormat> getFormats()
    {
        return formats;
    }

    public Integer getMaxItems()
    {
        return maxItems;
    }

    @Override
    protected Map<String, Object> getSettings(ApplicationContent content)
    {
        Map<String, Object> map = new HashMap<>();

        map.put("replicate", isReplicate());
        // The formats key is left out when the set is null or empty, whereas the other keys are
        // always written.
        if (CollectionUtils.isNotEmpty(getFormats()))
        {
            map.put("formats", getCorrectDbFormats());
        }
        map.put("notEditable", isNotEditable());
        map.put("maxItems", getMaxItems());
        map.put("docRegen", getDocRegen());

        return map;
    }

    public boolean isNotEditable()
    {
        return Boolean.TRUE.equals(notEditable);
    }

    public boolean isReplicate()
    {
        // An absent replicate element gives false.
        return Boolean.TRUE.equals(replicate);
    }

    public void setDocRegeneration(DocumentRegenerationConfig docRegen)
    {
        this.docRegen = docRegen;
    }

    public void setMaxItems(Integer maxItems)
    {
        this.maxItems = maxItems;
    }

    public void setNotEditable(boolean notEditable)
    {
        this.notEditable = notEditable;
    }

    public void setReplicate(boolean replicate)
    {
        this.replicate = replicate;
    }
}
