package app.actions;

import api.ApiPathEntry;
import api.ApiPaths;

/**
 * The servers besides the main one: a backup server is the entry "backup" of api.ApiPaths, when
 * one is configured.
 */
public final class ServerSettings {

    public static final String BACKUP = "backup";

    private ServerSettings() {
    }

    /** The backup server, or null when none is configured. */
    public static Server getBackupServer() {
        ApiPathEntry entry = ApiPaths.entries.get(BACKUP);
        return entry == null ? null : new Server(entry.getBaseUrl());
    }

    public static final class Server {
        private final String url;

        Server(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
