package api;

/**
 * One server the app talks to: the base URL (ending in "/") that SSO files and API paths are appended to.
 */
public class ApiPathEntry {

    private final String baseUrl;

    public ApiPathEntry(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
