/*
 * Defines a plugin triggered by another plugin: an optional target table, a flag marking that
 * table as a system table, and a list of trigger constraints. getSubType reports "triggered",
 * which BasePluginType's Jackson mapping uses to pick this class. getTable never returns null.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.plugins;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Definition of plugin, which is triggered by another plugin.
 */
@Root(strict = false)
public class TriggeredPluginType extends AbstractTriggeredPluginType {

    /**
     * Must equal the "triggered" name registered in BasePluginType's JsonSubTypes, or JSON written
     * from this class will not read back as it.
     */
    public static final String SUB_TYPE = "triggered";

    @Attribute(name = "table", required = false)
    protected String table;

    /**
     * Defaults to false when the attribute is absent.
     */
    @Attribute(name = "tableIsSystem", required = false)
    private boolean tableIsSystem = false;

    @ElementList(empty = false, entry = "triggerConstraint", name = "triggerConstraints", required = false)
    protected List<TriggerConstraintType> triggerConstraints = new ArrayList<TriggerConstraintType>();

    @Override
    public String getSubType() {
        return SUB_TYPE;
    }

    /**
     * StringUtils.defaultString turns a missing table attribute into "", so callers need no null
     * check.
     */
    public String getTable() {
        return StringUtils.defaultString(table);
    }

    public List<TriggerConstraintType> getTriggerConstraints() {
        return triggerConstraints;
    }

    public boolean isTableSystem() {
        return tableIsSystem;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public void setTableIsSystem(boolean tableIsSystem) {
        this.tableIsSystem = tableIsSystem;
    }

    public void setTriggerConstraints(List<TriggerConstraintType> triggerConstraints) {

        this.triggerConstraints = triggerConstraints;
    }

}
