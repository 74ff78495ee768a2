package proxies;

import java.util.List;

/**
 * The proxy apps of a configuration set.
 */
public class Proxies {

    private List<ProxyApp> proxyApps;

    public List<ProxyApp> getProxyApps() {
        return proxyApps;
    }

    public void setProxyApps(final List<ProxyApp> proxyApps) {
        this.proxyApps = proxyApps;
    }
}
