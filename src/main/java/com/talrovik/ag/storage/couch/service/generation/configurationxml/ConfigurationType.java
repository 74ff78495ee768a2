/*
 * Simple XML model of the configuration root element. It has optional lists of tables, roles,
 * replication filters, purge filters and plugins, optional proxies and appRefs elements, and
 * generate and hidden attributes. Conversion methods turn the parsed parts into runtime objects.
 * toTableTemplates converts each TableType using the given ApplicationContent, toAppRefs always
 * yields an AppRefs, and getHiddenState bundles the three hidden flags into a ViewOptions. With
 * strict = false, unknown content is ignored during reading.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.filter.PurgeFilterType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.filter.ReplicationFilterType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.plugins.BasePluginType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.plugins.ScheduledPluginType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.plugins.TriggeredMultiPluginType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.plugins.TriggeredPluginType;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import options.ViewOptions;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

import refs.AppRefs;

@Root(name = "configuration", strict = false)
@Namespace(reference = "http://www.vendor.example/schema/configuration")
public class ConfigurationType {

    /** Table list */
    @ElementList(name = "tables", entry = "table", required = false, empty = false)
    protected List<TableType> tables = new ArrayList<>();

    /** User role list */
    @ElementList(name = "roles", entry = "role", required = false, empty = false)
    protected List<RoleType> roles = new ArrayList<>();

    /** Replication filter list */
    @ElementList(name = "replicationFilters", entry = "replicationFilter", required = false, empty = false)
    protected List<ReplicationFilterType> replicationFilters = new ArrayList<>();

    /** Purge filter list */
    @ElementList(name = "purgeFilters", entry = "purgeFilter", required = false, empty = false)
    protected List<PurgeFilterType> purgeFilters = new ArrayList<>();

    /** Plugin trigger list */
    @ElementListUnion({
            // The union picks the element class by entry name, so scheduled, triggered and
            // triggeredMulti entries all land in one plugins list. The @Path supplies the plugins
            // wrapper element that inline entries would otherwise lack.
            @ElementList(type = ScheduledPluginType.class, entry = "scheduled", inline = true, required = false, empty = false),
            @ElementList(type = TriggeredPluginType.class, entry = "triggered", inline = true, required = false, empty = false),
            @ElementList(type = TriggeredMultiPluginType.class, entry = "triggeredMulti", inline = true, required = false, empty = false)})
    @Path("plugins")
    protected List<BasePluginType> plugins = new ArrayList<>();

    @Element(name = "proxies", required = false)
    private ProxiesType proxies;

    @Element(name = "appRefs", required = false)
    private AppRefsType appRefs;

    /**
     * This is a Boolean rather than a boolean, so an absent attribute stays null; isGenerate
     * treats null as false.
     */
    @Attribute(name = "generate", required = false)
    protected Boolean generate;

    /**
     * These primitive flags stay false when their attribute is absent.
     */
    @Attribute(name = "hiddenUi", required = false)
    private boolean hiddenUi;

    @Attribute(name = "hiddenSso", required = false)
    private boolean hiddenSso;

    @Attribute(name = "hiddenLauncher", required = false)
    private boolean hiddenLauncher;

    /**
     * Gets the value of the appRefs property.
     * 
     * @return possible object is {@link AppRefsType }
     * 
     */
    public AppRefsType getAppRefs() {
        return appRefs;
    }

    public ViewOptions getHiddenState() {
        // A new ViewOptions is built on each call, for example hiddenUi true with the other two
        // false gives ViewOptions(true, false, false). Changing the returned object does not
        // change the flags here.
        return new ViewOptions(hiddenUi, hiddenSso, hiddenLauncher);
    }

    public List<BasePluginType> getPlugins() {
        return plugins;
    }

    /**
     * Gets the value of the proxies property.
     * 
     * @return possible object is {@link ProxiesType }
     * 
     */
    public ProxiesType getProxies() {
        return proxies;
    }

    public List<PurgeFilterType> getPurgeFilters() {
        return purgeFilters;
    }

    public List<ReplicationFilterType> getReplicationFilters() {
        return replicationFilters;
    }

    public List<RoleType> getRoles() {
        return roles;
    }

    public List<TableType> getTables() {
        return tables;
    }

    public boolean isGenerate() {
        // Returns false for both null and FALSE, and never unboxes a null.
        return Boolean.TRUE.equals(generate);
    }

    public boolean isHiddenLauncher() {
        return hiddenLauncher;
    }

    public boolean isHiddenSso() {
        return hiddenSso;
    }

    public boolean isHiddenUi() {
        return hiddenUi;
    }

    /**
     * Sets the value of the appRefs property.
     * 
     * @param value
     *            allowed object is {@link AppRefsType }
     * 
     */
    public void setAppRefs(AppRefsType value) {
        this.appRefs = value;
    }

    public void setGenerate(Boolean value) {
        this.generate = value;
    }

    public void setHiddenLauncher(boolean hiddenLauncher) {
        this.hiddenLauncher = hiddenLauncher;
    }

    public void setHiddenSso(boolean hiddenSso) {
        this.hiddenSso = hiddenSso;
    }

    public void setHiddenUi(boolean hiddenUi) {
        this.hiddenUi = hiddenUi;
    }

    /**
     * toAppRefs
     * 
     * @return AppRefs
     */
    public AppRefs toAppRefs() {
        // When no appRefs element was read, this converts a fresh empty AppRefsType, so callers
        // get an AppRefs instead of null. orElse builds that fallback instance even when appRefs
        // is present.
        return Optional.ofNullable(appRefs).orElse(new AppRefsType()).toAppRefs();
    }

    public List<TableTemplate> toTableTemplates(ApplicationContent content) {
        List<TableType> tableTypes = getTables();
        // Output keeps the order of the table elements, and an empty tables list gives an empty
        // result. Every TableType is converted with the same content.
        List<TableTemplate> list = new ArrayList<TableTemplate>(tableTypes.size());
        for (TableType tableType : tableTypes) {
            list.add(tableType.toTable(content));
        }
        return list;
    }
}
