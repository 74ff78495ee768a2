package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

import proxies.ProxyAppColumn;

/**
 * Maps one column of an app table to a proxy column. All three attributes are required, so XML
 * missing any of them cannot be read.
 */
@Root(strict = false)
public class ProxyAppColumnType {

    @Attribute(name = "appTable", required = true)
    private String appTable;

    @Attribute(name = "appColumn", required = true)
    private String appColumn;

    @Attribute(name = "proxyToColumn", required = true)
    protected String proxyToColumn;

    /**
     * Gets the value of the appColumn property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getAppColumn() {
        return appColumn;
    }

    /**
     * Gets the value of the appTable property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getAppTable() {
        return appTable;
    }

    /**
     * Gets the value of the proxyToColumn property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getProxyToColumn() {
        return proxyToColumn;
    }

    /**
     * Sets the value of the appColumn property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setAppColumn(String value) {
        this.appColumn = value;
    }

    /**
     * Sets the value of the appTable property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setAppTable(String value) {
        this.appTable = value;
    }

    /**
     * Sets the value of the proxyToColumn property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setProxyToColumn(String value) {
        this.proxyToColumn = value;
    }

    /**
     * Returns ProxyAppColumn object
     * 
     * @return ProxyAppColumn object
     */
    public ProxyAppColumn toProxyAppColumn() {
        // Copies the three strings through the getters, unchanged. No lookup or check of the table
        // or column names happens here.
        ProxyAppColumn proxyAppColumn = new ProxyAppColumn();
        proxyAppColumn.setAppColumn(getAppColumn());
        proxyAppColumn.setAppTable(getAppTable());
        proxyAppColumn.setProxyToColumn(getProxyToColumn());
        return proxyAppColumn;
    }

}
