// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What one database knows of one remote, shared by all its replicators to that remote and kept in the database folder
 * (replication-<hash of the remote>.json): per channel set the last server sequence pulled, and per document the local
 * revision that matches the server's revision (so a pulled document isn't pushed back, nor a pushed one pulled again).
 */
final class ReplicationCheckpoint {
    private static final Map<File, ReplicationCheckpoint> OPEN = new HashMap<>();

    private final File file;
    private final Map<String, Long> since = new LinkedHashMap<>();
    /** document id -> [local revision, server revision (null: the server refused it)] */
    private final Map<String, List<String>> revisions = new LinkedHashMap<>();

    private ReplicationCheckpoint(File file) {
        this.file = file;
    }

    /** The checkpoint of folder for remote; one whose file is gone (database deleted) starts empty again. */
    @SuppressWarnings("unchecked")
    static ReplicationCheckpoint of(File folder, String remote) {
        File file = new File(folder, "replication-" + sha1(remote) + ".json");
        synchronized (OPEN) {
            ReplicationCheckpoint checkpoint = OPEN.get(file);
            if (checkpoint == null || !file.exists() && !checkpoint.revisions.isEmpty()) {
                ReplicationCheckpoint read = new ReplicationCheckpoint(file);
                checkpoint = read;
                if (file.exists()) {
                    try {
                        Map<String, Object> json = Values.JSON.readValue(file, Map.class);
                        ((Map<String, Number>) json.get("since")).forEach((key, seq) -> read.since.put(key, seq.longValue()));
                        read.revisions.putAll((Map<String, List<String>>) json.get("revisions"));
                    } catch (IOException | RuntimeException e) {
                        Database.log.getConsole().log(LogLevel.WARNING, "starting over, unreadable checkpoint " + file + ": " + e);
                    }
                }
                OPEN.put(file, checkpoint);
            }
            return checkpoint;
        }
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized long since(String channels) {
        return since.getOrDefault(channels, 0L);
    }

    synchronized void setSince(String channels, long sequence) {
        since.put(channels, sequence);
    }

    /** The local revision last pushed, pulled or refused; null if none. */
    synchronized String localRevision(String id) {
        List<String> pair = revisions.get(id);
        return pair != null ? pair.get(0) : null;
    }

    synchronized boolean hasServerRevision(String id, String serverRevision) {
        List<String> pair = revisions.get(id);
        return pair != null && serverRevision.equals(pair.get(1));
    }

    /** serverRevision null: refused, the server keeps what it had. */
    synchronized void record(String id, String localRevision, String serverRevision) {
        List<String> pair = revisions.get(id);
        String kept = serverRevision != null ? serverRevision : pair != null ? pair.get(1) : null;
        revisions.put(id, Arrays.asList(localRevision, kept));
    }

    /** Writes the file, unless the database folder is gone. */
    synchronized void save() throws CouchbaseLiteException {
        if (!file.getParentFile().isDirectory()) {
            return;
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("since", since);
        json.put("revisions", revisions);
        try {
            File temp = new File(file.getPath() + ".tmp");
            Values.JSON.writeValue(temp, json);
            if (!temp.renameTo(file)) {
                throw new IOException("can't write " + file);
            }
        } catch (IOException e) {
            throw new CouchbaseLiteException("can't save the replication checkpoint: " + e, e);
        }
    }
}
