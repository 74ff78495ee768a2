package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import java.util.List;
import java.util.stream.Collectors;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import proxies.ProxyAppTable;

@Root(strict = false)
public class ProxyAppTableType {

    /**
     * Required and inline. There is no initializer, so an instance built in code holds null until
     * setProxyAppColumns is called, and toProxyAppTable then throws NullPointerException.
     */
    @ElementList(entry = "proxyAppColumn", required = true, inline = true, empty = false)
    protected List<ProxyAppColumnType> proxyAppColumns;

    @Attribute(name = "proxyToTable", required = true)
    protected String proxyToTable;

    /**
     * Gets the value of the proxyAppColumn property.
     * 
     * @return possible object is {@link List }
     * 
     */
    public List<ProxyAppColumnType> getProxyAppColumns() {
        return this.proxyAppColumns;
    }

    /**
     * Gets the value of the proxyToTable property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getProxyToTable() {
        return proxyToTable;
    }

    /**
     * Sets the value of the proxyAppColumn property.
     * 
     * @param value
     *            allowed object is {@link List }
     * 
     */
    public void setProxyAppColumns(List<ProxyAppColumnType> value) {
        this.proxyAppColumns = value;
    }

    /**
     * Sets the value of the proxyToTable property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setProxyToTable(String value) {
        this.proxyToTable = value;
    }

    /**
     * Returns ProxyAppTable object
     * 
     * @return ProxyAppTable object
     */
    public ProxyAppTable toProxyAppTable() {
        ProxyAppTable proxyAppTable = new ProxyAppTable();
        proxyAppTable.setProxyToTable(getProxyToTable());
        // Columns are converted in list order into a new list. Each one goes through
        // toProxyAppColumn.
        proxyAppTable.setProxyAppColumns(this.proxyAppColumns.stream().map(p -> p.toProxyAppColumn()).collect(Collectors.toList()));
        return proxyAppTable;
    }

}
