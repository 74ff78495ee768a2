/*
 * Adds shared uniqueness and required-validation settings on top of the base column type, read
 * from XML attributes and a uniqueKeys list. Subclasses pass their type name to the public
 * constructor. toColumn lets the base class build the Column first, then copies these three
 * settings onto it.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

/**
 * Default implementation of column type, with unique and required settings.
 * 
 */
public abstract class DefaultColumnType extends BaseColumnType
{
    @Attribute(name = "unique", required = false)
    protected Boolean unique;

    @ElementList(name = "uniqueKeys", required = false, entry = "name")
    protected List<String> uniqueKeys;

    /**
     * Defaults to NONE, so a missing required attribute means no required validation rather than
     * null; setRequired can still store null.
     */
    @Attribute(name = "required", required = false)
    protected Column.RequiredValidationModel required = Column.RequiredValidationModel.NONE;

    /**
     * Private and passing a null type, so subclasses cannot use it; each concrete type calls the
     * String constructor.
     */
    private DefaultColumnType()
    {
        super(null);
    }

    public DefaultColumnType(String type)
    {
        super(type);
    }

    public Column.RequiredValidationModel getRequired()
    {
        return required;
    }

    public List<String> getUniqueKeys()
    {
        return uniqueKeys;
    }

    public boolean isUnique()
    {
        return Boolean.TRUE.equals(unique);
    }

    public void setRequired(Column.RequiredValidationModel required)
    {
        this.required = required;
    }

    public void setUnique(boolean unique)
    {
        this.unique = unique;
    }

    public void setUniqueKeys(List<String> uniqueKeys)
    {
        this.uniqueKeys = uniqueKeys;
    }

    @Override
    public Column toColumn(ApplicationContent content)
    {
        // The three values below are set after the base class builds the Column, so they take
        // precedence over anything it set for them.
        Column column = super.toColumn(content);
        column.setRequired(getRequired());
        column.setUnique(isUnique());
        column.setUniqueKeys(getUniqueKeys());
        return column;
    }
}
