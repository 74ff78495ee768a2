/*
 * A mutable bean pairing a target table name with the column mappings into it. Both fields stay
 * null until set, so callers may get a null list.
 */
package proxies;

import java.util.List;

/**
 * The table a proxy app's columns are proxied to.
 */
public class ProxyAppTable {

    private String proxyToTable;
    private List<ProxyAppColumn> proxyAppColumns;

    public List<ProxyAppColumn> getProxyAppColumns() {
        return proxyAppColumns;
    }

    public String getProxyToTable() {
        return proxyToTable;
    }

    public void setProxyAppColumns(final List<ProxyAppColumn> proxyAppColumns) {
        this.proxyAppColumns = proxyAppColumns;
    }

    public void setProxyToTable(final String proxyToTable) {
        this.proxyToTable = proxyToTable;
    }
}
