// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * The documents of one database folder, held in memory and written through to disk: one JSON file per document
 * under docs/ ({"id","rev","seq","deleted","body"}), blob content under blobs/ named by digest. Every Database
 * opened on the same folder shares one store, so they see each other's writes and listeners.
 */
final class DocumentStore {
    /** One stored revision; a deleted document keeps a body-less tombstone until purged. */
    static final class Revision {
        final String revisionId;
        final long sequence;
        final boolean deleted;
        final Map<String, Object> body;

        Revision(String revisionId, long sequence, boolean deleted, Map<String, Object> body) {
            this.revisionId = revisionId;
            this.sequence = sequence;
            this.deleted = deleted;
            this.body = body;
        }
    }

    private static final class Listener {
        final Collection collection;
        final Executor executor;
        final CollectionChangeListener listener;

        Listener(Collection collection, Executor executor, CollectionChangeListener listener) {
            this.collection = collection;
            this.executor = executor;
            this.listener = listener;
        }
    }

    private static final Map<File, DocumentStore> OPEN = new HashMap<>();
    /** Every store made while a Database still holds it: a delete reaches those that a close let go of as well. */
    private static final Set<DocumentStore> MADE = Collections.newSetFromMap(new WeakHashMap<>());

    private final File dir;
    private final File docDir;
    final File blobDir;
    private final Map<String, Revision> docs = new LinkedHashMap<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private long lastSequence;
    /** Set once its database is deleted: it takes no more writes, so nothing makes the folder again. */
    volatile boolean deleted;
    /** Ids written inside the running batch; null outside one. */
    private Set<String> batch;

    private DocumentStore(File dir) throws CouchbaseLiteException {
        this.dir = dir;
        this.docDir = new File(dir, "docs");
        this.blobDir = new File(dir, "blobs");
        if (!docDir.isDirectory() && !docDir.mkdirs()) {
            throw new CouchbaseLiteException("can't create " + docDir, 0);
        }
        File[] files = docDir.listFiles((folder, name) -> name.endsWith(".json"));
        for (File file : files != null ? files : new File[0]) {
            try {
                Map<?, ?> json = Values.JSON.readValue(file, Map.class);
                @SuppressWarnings("unchecked")
                Map<String, Object> body = (Map<String, Object>) Values.fromJson(json.get("body"), blobDir);
                long sequence = ((Number) json.get("seq")).longValue();
                docs.put((String) json.get("id"), new Revision((String) json.get("rev"), sequence,
                        Boolean.TRUE.equals(json.get("deleted")), body));
                lastSequence = Math.max(lastSequence, sequence);
            } catch (IOException | RuntimeException e) {
                Database.log.getConsole().log(LogLevel.WARNING, "skipping unreadable document file " + file + ": " + e);
            }
        }
    }

    static DocumentStore open(File dir) throws CouchbaseLiteException {
        synchronized (OPEN) {
            DocumentStore store = OPEN.get(dir);
            if (store == null) {
                store = new DocumentStore(dir);
                OPEN.put(dir, store);
                MADE.add(store);
            }
            return store;
        }
    }

    /** Forgets the open store of dir; the next open reads it from disk again. */
    static void close(File dir) {
        synchronized (OPEN) {
            OPEN.remove(dir);
        }
    }

    /** Removes the database folder; a store still held by a Database is emptied and takes no more writes. */
    static void delete(File dir) throws CouchbaseLiteException {
        List<DocumentStore> stores = new ArrayList<>();
        synchronized (OPEN) {
            OPEN.remove(dir);
            for (DocumentStore made : MADE) {
                if (made.dir.equals(dir)) {
                    stores.add(made);
                }
            }
        }
        for (DocumentStore store : stores) {
            synchronized (store) {
                store.docs.clear();
                store.deleted = true;
            }
        }
        if (!deleteTree(dir)) {
            throw new CouchbaseLiteException("can't delete " + dir, 0);
        }
    }

    private static boolean deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        return !file.exists() || file.delete();
    }

    File folder() {
        return dir;
    }

    /** Every stored revision, tombstones included. */
    synchronized Map<String, Revision> all() {
        return new LinkedHashMap<>(docs);
    }

    synchronized Revision get(String id) {
        return docs.get(id);
    }

    /** The live (not deleted) documents, in the order they were first written. */
    synchronized Map<String, Revision> live() {
        Map<String, Revision> live = new LinkedHashMap<>();
        docs.forEach((id, revision) -> {
            if (!revision.deleted) {
                live.put(id, revision);
            }
        });
        return live;
    }

    /** Stores a new revision (body null: a tombstone) and tells the listeners. */
    Revision put(String id, Map<String, Object> body) throws CouchbaseLiteException {
        Revision revision;
        synchronized (this) {
            if (deleted) {
                throw new CouchbaseLiteException("the database " + dir.getName() + " is deleted", 0);
            }
            Revision previous = docs.get(id);
            int generation = previous == null ? 1 : Integer.parseInt(previous.revisionId.split("-")[0]) + 1;
            List<Blob> blobs = new ArrayList<>();
            Values.collectBlobs(body, blobs);
            try {
                for (Blob blob : blobs) {
                    blob.store(blobDir);
                }
                String json = Values.JSON.writeValueAsString(Values.toJson(body));
                byte[] hash = MessageDigest.getInstance("SHA-1").digest((id + generation + json).getBytes("UTF-8"));
                StringBuilder revisionId = new StringBuilder(generation + "-");
                for (int i = 0; i < 8; i++) {
                    revisionId.append(String.format("%02x", hash[i]));
                }
                revision = new Revision(revisionId.toString(), ++lastSequence, body == null, body);
            } catch (IOException | java.security.NoSuchAlgorithmException e) {
                throw new CouchbaseLiteException("can't save " + id + ": " + e, e);
            }
            docs.put(id, revision);
            if (!written(id)) {
                return revision;
            }
        }
        notify(List.of(id));
        return revision;
    }

    /** Removes a document without a trace. */
    void purge(String id) throws CouchbaseLiteException {
        synchronized (this) {
            if (docs.remove(id) == null) {
                throw new CouchbaseLiteException("document not found: " + id, 404);
            }
            if (!written(id)) {
                return;
            }
        }
        notify(List.of(id));
    }

    /** Writes the file of id now, or leaves it to the running batch (false). */
    private boolean written(String id) throws CouchbaseLiteException {
        if (batch != null) {
            batch.add(id);
            return false;
        }
        writeFile(id);
        return true;
    }

    private void writeFile(String id) throws CouchbaseLiteException {
        try {
            File file = new File(docDir, URLEncoder.encode(id, "UTF-8") + ".json");
            Revision revision = docs.get(id);
            if (revision == null) {
                Files.deleteIfExists(file.toPath());
                return;
            }
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("id", id);
            json.put("rev", revision.revisionId);
            json.put("seq", revision.sequence);
            json.put("deleted", revision.deleted);
            json.put("body", Values.toJson(revision.body));
            docDir.mkdirs();
            File temp = new File(docDir, file.getName() + ".tmp");
            Values.JSON.writeValue(temp, json);
            if (!temp.renameTo(file)) {
                throw new IOException("can't write " + file);
            }
        } catch (IOException e) {
            throw new CouchbaseLiteException("can't write " + id + ": " + e, e);
        }
    }

    /**
     * Runs work as one batch: its writes reach disk and the listeners together at the end; if it throws, every
     * change it made is undone.
     */
    <E extends Exception> void inBatch(UnitOfWork<E> work) throws CouchbaseLiteException, E {
        List<String> changed;
        synchronized (this) {
            if (batch != null) {
                work.run();
                return;
            }
            Map<String, Revision> before = new LinkedHashMap<>(docs);
            long sequenceBefore = lastSequence;
            batch = new LinkedHashSet<>();
            try {
                work.run();
                changed = new ArrayList<>(batch);
                batch = null;
                for (String id : changed) {
                    writeFile(id);
                }
            } catch (Throwable t) {
                batch = null;
                docs.clear();
                docs.putAll(before);
                lastSequence = sequenceBefore;
                throw t;
            }
        }
        if (!changed.isEmpty()) {
            notify(changed);
        }
    }

    ListenerToken addListener(Collection collection, Executor executor, CollectionChangeListener listener) {
        listeners.add(new Listener(collection, executor, listener));
        return new ListenerToken();
    }

    private void notify(List<String> ids) {
        for (Listener entry : listeners) {
            CollectionChange change = new CollectionChange(entry.collection, ids);
            Executor executor = entry.executor != null ? entry.executor : Runnable::run;
            executor.execute(() -> entry.listener.changed(change));
        }
    }

    /** Deletes the blob files no stored revision refers to. */
    synchronized boolean compact() {
        List<Blob> used = new ArrayList<>();
        docs.values().forEach(revision -> Values.collectBlobs(revision.body, used));
        Set<String> keep = new HashSet<>();
        used.forEach(blob -> keep.add(Blob.fileName(blob.digest())));
        File[] files = blobDir.listFiles();
        for (File file : files != null ? files : new File[0]) {
            if (!keep.contains(file.getName())) {
                file.delete();
            }
        }
        return true;
    }
}
