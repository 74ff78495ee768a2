/*
 * Reads a function entry of a table's menu, with optional function and pluginId attributes, and
 * turns it into a FunctionTableMenuItem.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.entity.FunctionTableMenuItem;
import com.talrovik.ag.storage.api.entity.TableMenuItem;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/** Table menu entry that runs a function, e.g. a plugin */
@Root(strict = false)
public class FunctionTableMenuType extends TableMenuType {

    @Attribute(name = "function", required = false)
    private TableMenuFunction function;

    @Attribute(name = "pluginId", required = false)
    private String pluginId;

    public TableMenuFunction getFunction() {
        return function;
    }

    public String getPluginId() {
        return pluginId;
    }

    @Override
    protected TableMenuItem createTableMenuItem() {
        FunctionTableMenuItem item = new FunctionTableMenuItem();
        // A missing function attribute leaves the item's function null; otherwise the enum's
        // value() string is copied. pluginId is copied as is, so it may be null too.
        item.setFunction(function == null ? null : function.value());
        item.setPluginId(pluginId);
        return item;
    }

    @Override
    public String getSubType() {
        return "functionMenu";
    }
}
