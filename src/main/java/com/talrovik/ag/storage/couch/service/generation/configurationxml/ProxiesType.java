package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import proxies.Proxies;

@Root(strict = false)
public class ProxiesType {

    /**
     * Entries are inline proxyApp elements and optional. When they are absent, the initial empty
     * list remains.
     */
    @ElementList(entry = "proxyApp", required = false, inline = true, empty = false)
    protected List<ProxyAppType> proxyApps = new ArrayList<>();

    /**
     * Gets the value of the proxyApp property.
     * 
     * @return possible object is {@link List }
     * 
     */
    public List<ProxyAppType> getProxyApps() {
        return proxyApps;
    }

    /**
     * Sets the value of the proxyApp property.
     * 
     * @param value
     *            allowed object is {@link List }
     * 
     */
    public void setProxyApps(List<ProxyAppType> value) {
        this.proxyApps = value;
    }

    /**
     * Returns Proxies object
     * 
     * @return Proxies object
     */
    public Proxies toProxies() {
        Proxies proxies = new Proxies();
        // Each entry is converted in order into a new list. A list set to null through
        // setProxyApps makes this throw NullPointerException.
        proxies.setProxyApps(this.proxyApps.stream().map(p -> p.toProxyApp()).collect(Collectors.toList()));
        return proxies;
    }
}
