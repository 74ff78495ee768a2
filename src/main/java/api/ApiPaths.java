package api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The addresses of the SSO files (login.json, ...) and of the AG API (api/...): each is its path under the base URL of
 * the entry "release". The base URL is a setting: the system property {@code obrolio.api.url} read at start, or a new
 * entry put into {@link #entries}; without either it points at a host that never resolves.
 */
public final class ApiPaths {

    public static final String RELEASE = "release";

    public static final Map<String, ApiPathEntry> entries = new ConcurrentHashMap<>();

    static {
        entries.put(RELEASE, new ApiPathEntry(System.getProperty("obrolio.api.url", "https://api.invalid/")));
    }

    private ApiPaths() {
    }

    /** The full URL of path; null when no "release" entry is configured. */
    public static String getPath(String path) {
        ApiPathEntry entry = entries.get(RELEASE);
        return entry == null ? null : entry.getBaseUrl() + path;
    }

    public static String resolve(String path) {
        return getPath(path);
    }

    public static String url(String path) {
        return getPath(path);
    }

    public static Url forPath(String path) {
        return new Url(getPath(path));
    }

    public static Url buildUrl(String path) {
        return new Url(getPath(path));
    }

    public static Url builder(String path) {
        return new Url(getPath(path));
    }

    /** A URL built by forPath, buildUrl or builder. */
    public static final class Url {
        private final String url;

        Url(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        public String toUrl() {
            return url;
        }

        public String build() {
            return url;
        }
    }
}
