/*
 * A mutable bean holding one column mapping: the app table and column, and the column they map to.
 * Every field stays null until its setter is called.
 */
package proxies;

/**
 * One column of an app table and the column it is proxied to.
 */
public class ProxyAppColumn {

    private String appTable;
    private String appColumn;
    private String proxyToColumn;

    public String getAppColumn() {
        return appColumn;
    }

    public String getAppTable() {
        return appTable;
    }

    public String getProxyToColumn() {
        return proxyToColumn;
    }

    public void setAppColumn(final String appColumn) {
        this.appColumn = appColumn;
    }

    public void setAppTable(final String appTable) {
        this.appTable = appTable;
    }

    public void setProxyToColumn(final String proxyToColumn) {
        this.proxyToColumn = proxyToColumn;
    }
}
