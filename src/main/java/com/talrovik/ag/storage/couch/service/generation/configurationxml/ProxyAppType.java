package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import java.util.List;
import java.util.stream.Collectors;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import proxies.ProxyApp;

@Root(strict = false)
public class ProxyAppType {

    @Attribute(name = "proxyAppLegacyId", required = true)
    protected String proxyAppLegacyId;

    /**
     * Required, with no initializer. The list is null until it is read from XML or set, and
     * toProxyApp needs it non-null.
     */
    @ElementList(entry = "proxyAppTable", required = true, inline = true, empty = false)
    protected List<ProxyAppTableType> proxyAppTables;

    /**
     * Gets the value of the proxyAppLegacyId property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getProxyAppLegacyId() {
        return proxyAppLegacyId;
    }

    /**
     * Gets the value of the proxyAppTable property.
     * 
     * @return possible object is {@link List }
     * 
     */
    public List<ProxyAppTableType> getProxyAppTables() {
        return proxyAppTables;
    }

    /**
     * Sets the value of the proxyAppLegacyId property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setProxyAppLegacyId(String value) {
        this.proxyAppLegacyId = value;
    }

    /**
     * Sets the value of the proxyAppTable property.
     * 
     * @param value
     *            allowed object is {@link List }
     * 
     */
    public void setProxyAppTables(List<ProxyAppTableType> value) {
        this.proxyAppTables = value;
    }

    /**
     * Returns ProxyApp object
     * 
     * @return ProxyApp object
     */
    public ProxyApp toProxyApp() {
        ProxyApp proxyApp = new ProxyApp();
        proxyApp.setProxyAppLegacyId(getProxyAppLegacyId());
        // Tables are converted in order. Each table also converts its own columns, so every nested
        // list must be non-null.
        proxyApp.setProxyAppTables(this.proxyAppTables.stream().map(p -> p.toProxyAppTable()).collect(Collectors.toList()));
        return proxyApp;
    }
}
