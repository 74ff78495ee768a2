package proxies;

import java.util.List;

/**
 * An app (by its legacy id) whose tables are proxied to tables of this configuration set.
 */
public class ProxyApp {

    private String proxyAppLegacyId;
    private List<ProxyAppTable> proxyAppTables;

    public String getProxyAppLegacyId() {
        return proxyAppLegacyId;
    }

    public List<ProxyAppTable> getProxyAppTables() {
        return proxyAppTables;
    }

    public void setProxyAppLegacyId(final String proxyAppLegacyId) {
        this.proxyAppLegacyId = proxyAppLegacyId;
    }

    public void setProxyAppTables(final List<ProxyAppTable> proxyAppTables) {
        this.proxyAppTables = proxyAppTables;
    }
}
