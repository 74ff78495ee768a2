// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * Pushes and pulls the documents of one collection over plain HTTP(S) JSON (the endpoint's ws:// or wss:// mapped
 * back to http:// or https://), on a thread of its own:
 * <ul>
 * <li>pull: {@code GET <url>/_changes?since=<seq>&channels=a,b[&feed=longpoll&timeout=<ms>]} answers
 * {@code {"results":[{"seq","id","rev","deleted","doc"}],"last_seq"}}; blobs in "doc" are
 * {"@type":"blob","content_type","digest","length"} and their content comes from {@code GET <url>/_blob?digest=<digest>};
 * <li>push: {@code POST <url>/_bulk_docs} with {@code {"docs":[{"_id","_rev","_deleted","body","blobs":{digest:base64}}]}}
 * answers one {@code {"id","rev","ok"}} or {@code {"id","status","reason"}} per document (status 403: error 10403 on
 * that document);
 * <li>every request carries the authenticator's cookie; 401 stops the replicator with error 10401.
 * </ul>
 * A one-shot replicator goes CONNECTING, BUSY, STOPPED; a continuous one settles in IDLE and keeps pulling (long poll)
 * and pushing (local changes looked for twice a second), goes OFFLINE while the server can't be reached and tries again.
 * A pulled revision replaces the local document (the DEFAULT conflict resolution here: the server wins).
 */
public abstract class AbstractReplicator {
    /** CouchbaseLiteException code for a server that can't be reached. */
    private static final int NETWORK_ERROR = 5000;
    /** CouchbaseLiteException code = HTTP_ERROR_BASE + HTTP status. */
    private static final int HTTP_ERROR_BASE = 10000;
    /**
     * Here local changes are found by rereading the store every half second, where Couchbase Lite
     * learns of each change from the database as it is saved.
     */
    private static final long PUSH_POLL_MILLIS = 500;

    private static final class Registration<L> {
        final Executor executor;
        final L listener;

        Registration(Executor executor, L listener) {
            this.executor = executor != null ? executor : Runnable::run;
            this.listener = listener;
        }
    }

    /** 5xx answers: the server is there but can't serve now, like an unreachable one. */
    private static final class ServerUnavailable extends IOException {
        ServerUnavailable(String message) {
            super(message);
        }
    }

    private final ReplicatorConfiguration config;
    private final List<Registration<ReplicatorChangeListener>> changeListeners = new CopyOnWriteArrayList<>();
    private final List<Registration<DocumentReplicationListener>> documentListeners = new CopyOnWriteArrayList<>();
    /** document id -> [revision, "true"/"false"]: the push filter's answer for that revision. */
    private final Map<String, String[]> pushFilterAnswers = new HashMap<>();
    private volatile ReplicatorStatus status = new ReplicatorStatus(ReplicatorActivityLevel.STOPPED, new ReplicatorProgress(0, 0), null);
    private Thread worker;
    private volatile boolean stopRequested;
    private volatile HttpURLConnection openConnection;
    private long completed;
    private long total;

    AbstractReplicator(ReplicatorConfiguration config) {
        if (config.collection() == null) {
            throw new IllegalArgumentException("the configuration names no collection");
        }
        this.config = config;
    }

    public ReplicatorConfiguration getConfig() {
        return config;
    }

    public ReplicatorStatus getStatus() {
        return status;
    }

    /** Starts replicating unless it runs already. */
    public synchronized void start() {
        if (worker != null && worker.isAlive()) {
            return;
        }
        stopRequested = false;
        completed = 0;
        total = 0;
        setStatus(ReplicatorActivityLevel.CONNECTING, null);
        worker = new Thread(this::run, "replicator " + config.collection());
        worker.setDaemon(true);
        worker.start();
    }

    /** Stops it; the listeners hear STOPPED once the running exchange is given up. */
    public void stop() {
        Thread running;
        synchronized (this) {
            running = worker;
            if (running == null || !running.isAlive()) {
                return;
            }
            stopRequested = true;
        }
        running.interrupt();
        HttpURLConnection connection = openConnection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    public ListenerToken addChangeListener(Executor executor, ReplicatorChangeListener listener) {
        changeListeners.add(new Registration<>(executor, listener));
        return new ListenerToken();
    }

    public ListenerToken addDocumentReplicationListener(Executor executor, DocumentReplicationListener listener) {
        documentListeners.add(new Registration<>(executor, listener));
        return new ListenerToken();
    }

    /** The ids of the documents of collection the push filter passes and the server doesn't have yet. */
    public Set<String> getPendingDocumentIds(Collection collection) throws CouchbaseLiteException {
        if (config.getType() == ReplicatorType.PULL) {
            throw new CouchbaseLiteException("a pull replicator has no pending documents", 9);
        }
        if (collection.getDatabase().store != config.collection().getDatabase().store) {
            throw new CouchbaseLiteException("the replicator doesn't replicate " + collection, 9);
        }
        return pending().keySet();
    }

    private DocumentStore store() {
        return config.collection().getDatabase().store;
    }

    /** Under the store's lock, and not once its database is deleted: the file would bring the deleted folder back. */
    private void saveCheckpoint(ReplicationCheckpoint checkpoint) throws CouchbaseLiteException {
        synchronized (store()) {
            if (!store().deleted) {
                checkpoint.save();
            }
        }
    }

    private ReplicationCheckpoint checkpoint() {
        return ReplicationCheckpoint.of(store().folder(), remote());
    }

    private String remote() {
        return ((URLEndpoint) config.target()).httpBase();
    }

    private void run() {
        CouchbaseLiteException error = null;
        boolean pull = config.getType() != ReplicatorType.PUSH;
        boolean push = config.getType() != ReplicatorType.PULL;
        boolean caughtUp = false;
        int failures = 0;
        try {
            while (!stopRequested) {
                try {
                    boolean busy = pull && pull(caughtUp && config.isContinuous());
                    busy |= push && push();
                    if (!caughtUp && !busy) {
                        setStatus(ReplicatorActivityLevel.BUSY, null);
                    }
                    failures = 0;
                    caughtUp = true;
                    if (!config.isContinuous()) {
                        break;
                    }
                    if (status.getActivityLevel() != ReplicatorActivityLevel.IDLE) {
                        setStatus(ReplicatorActivityLevel.IDLE, null);
                    }
                    if (!pull) {
                        Thread.sleep(PUSH_POLL_MILLIS);
                    }
                } catch (IOException e) {
                    if (stopRequested) {
                        break;
                    }
                    CouchbaseLiteException offline = new CouchbaseLiteException("can't reach " + remote() + ": " + e.getMessage(), NETWORK_ERROR);
                    // Here a one-shot replicator stops with the network error at its first
                    // failure, where Couchbase Lite retries a one-shot replication several times
                    // before it stops.
                    if (!config.isContinuous()) {
                        error = offline;
                        break;
                    }
                    setStatus(ReplicatorActivityLevel.OFFLINE, offline);
                    Thread.sleep(Math.min(1000L << Math.min(failures++, 6), config.heartbeat() * 1000L));
                }
            }
        } catch (InterruptedException e) {
            // stopped
        } catch (CouchbaseLiteException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new CouchbaseLiteException("replication failed: " + e, e);
        } finally {
            synchronized (this) {
                setStatus(ReplicatorActivityLevel.STOPPED, error);
            }
        }
    }

    private void setStatus(ReplicatorActivityLevel level, CouchbaseLiteException error) {
        ReplicatorStatus next = new ReplicatorStatus(level, new ReplicatorProgress(completed, total), error);
        status = next;
        ReplicatorChange change = new ReplicatorChange((Replicator) this, next);
        for (Registration<ReplicatorChangeListener> registration : changeListeners) {
            registration.executor.execute(() -> registration.listener.changed(change));
        }
    }

    private void documentsReplicated(List<ReplicatedDocument> documents) {
        if (documents.isEmpty()) {
            return;
        }
        DocumentReplication replication = new DocumentReplication(documents);
        for (Registration<DocumentReplicationListener> registration : documentListeners) {
            registration.executor.execute(() -> registration.listener.replication(replication));
        }
    }

    // ---- pull

    /** One request of the changes feed (a long poll when wait); true if it brought changes. */
    @SuppressWarnings("unchecked")
    private boolean pull(boolean wait) throws IOException, CouchbaseLiteException {
        List<String> channels = config.getChannels();
        String channelKey = channels == null ? "*" : String.join(",", new TreeSet<>(channels));
        ReplicationCheckpoint checkpoint = checkpoint();
        StringBuilder url = new StringBuilder(remote()).append("/_changes?since=").append(checkpoint.since(channelKey));
        if (channels != null) {
            url.append("&channels=").append(encode(String.join(",", channels)));
        }
        if (wait) {
            long seconds = config.getType() == ReplicatorType.PULL ? config.heartbeat() : 1;
            url.append("&feed=longpoll&timeout=").append(seconds * 1000);
        }
        Map<String, Object> answer = (Map<String, Object>) json("GET", url.toString(), null);
        List<Map<String, Object>> results = (List<Map<String, Object>>) answer.get("results");
        if (results.isEmpty()) {
            checkpoint.setSince(channelKey, ((Number) answer.get("last_seq")).longValue());
            saveCheckpoint(checkpoint);
            return false;
        }
        total += results.size();
        setStatus(ReplicatorActivityLevel.BUSY, null);
        List<ReplicatedDocument> written = new ArrayList<>();
        for (Map<String, Object> change : results) {
            if (stopRequested) {
                break;
            }
            String id = (String) change.get("id");
            String serverRevision = (String) change.get("rev");
            boolean deleted = Boolean.TRUE.equals(change.get("deleted"));
            EnumSet<DocumentFlag> flags = deleted ? EnumSet.of(DocumentFlag.DELETED) : EnumSet.noneOf(DocumentFlag.class);
            if (!checkpoint.hasServerRevision(id, serverRevision)) {
                try {
                    if (save(checkpoint, id, serverRevision, deleted, (Map<String, Object>) change.get("doc"), flags)) {
                        written.add(new ReplicatedDocument(id, flags, null));
                    }
                } catch (CouchbaseLiteException e) {
                    written.add(new ReplicatedDocument(id, flags, e));
                }
            }
            completed++;
            checkpoint.setSince(channelKey, ((Number) change.get("seq")).longValue());
        }
        saveCheckpoint(checkpoint);
        documentsReplicated(written);
        setStatus(ReplicatorActivityLevel.BUSY, null);
        return true;
    }

    /** Writes a pulled revision unless the pull filter refuses it; true if written. */
    private boolean save(ReplicationCheckpoint checkpoint, String id, String serverRevision, boolean deleted,
                         Map<String, Object> doc, EnumSet<DocumentFlag> flags) throws IOException, CouchbaseLiteException {
        DocumentStore store = store();
        Map<String, Object> body = null;
        if (!deleted) {
            fetchBlobs(doc, store.blobDir);
            @SuppressWarnings("unchecked")
            Map<String, Object> local = (Map<String, Object>) Values.fromJson(doc, store.blobDir);
            body = local;
        }
        ReplicationFilter filter = config.collectionConfig().pullFilter();
        Collection collection = config.collection();
        if (filter != null && !filter.filtered(new Document(collection, id, serverRevision, 0,
                body != null ? body : new LinkedHashMap<>()), flags)) {
            return false;
        }
        DocumentStore.Revision current = store.get(id);
        if (deleted && (current == null || current.deleted)) {
            checkpoint.record(id, current != null ? current.revisionId : null, serverRevision);
            return false;
        }
        DocumentStore.Revision saved = store.put(id, body);
        checkpoint.record(id, saved.revisionId, serverRevision);
        return true;
    }

    /** Downloads the content of each blob in value that blobDir doesn't hold yet. */
    private void fetchBlobs(Object value, File blobDir) throws IOException, CouchbaseLiteException {
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            if ("blob".equals(map.get("@type"))) {
                String digest = (String) map.get("digest");
                if (!new File(blobDir, Blob.fileName(digest)).exists()) {
                    byte[] content = exchange("GET", remote() + "/_blob?digest=" + encode(digest), null);
                    Blob blob = new Blob((String) map.get("content_type"), content);
                    if (!blob.digest().equals(digest)) {
                        throw new CouchbaseLiteException("blob " + digest + " arrived corrupted", 0);
                    }
                    blob.store(blobDir);
                }
                return;
            }
            for (Object item : map.values()) {
                fetchBlobs(item, blobDir);
            }
        } else if (value instanceof List) {
            for (Object item : (List<?>) value) {
                fetchBlobs(item, blobDir);
            }
        }
    }

    // ---- push

    /** The revisions to push: changed since the server last had them, and passed by the push filter. */
    private synchronized Map<String, DocumentStore.Revision> pending() {
        ReplicationCheckpoint checkpoint = checkpoint();
        ReplicationFilter filter = config.collectionConfig().pushFilter();
        Map<String, DocumentStore.Revision> pending = new LinkedHashMap<>();
        store().all().forEach((id, revision) -> {
            if (revision.revisionId.equals(checkpoint.localRevision(id))) {
                return;
            }
            if (filter != null) {
                String[] answer = pushFilterAnswers.get(id);
                if (answer == null || !answer[0].equals(revision.revisionId)) {
                    EnumSet<DocumentFlag> flags = revision.deleted ? EnumSet.of(DocumentFlag.DELETED) : EnumSet.noneOf(DocumentFlag.class);
                    boolean passes = filter.filtered(new Document(config.collection(), id, revision.revisionId, revision.sequence,
                            revision.body != null ? revision.body : new LinkedHashMap<>()), flags);
                    answer = new String[] {revision.revisionId, String.valueOf(passes)};
                    pushFilterAnswers.put(id, answer);
                }
                if (!Boolean.parseBoolean(answer[1])) {
                    return;
                }
            }
            pending.put(id, revision);
        });
        return pending;
    }

    /** Sends the pending revisions in one request; true if there were any. */
    @SuppressWarnings("unchecked")
    private boolean push() throws IOException, CouchbaseLiteException {
        Map<String, DocumentStore.Revision> pending = pending();
        if (pending.isEmpty()) {
            return false;
        }
        total += pending.size();
        setStatus(ReplicatorActivityLevel.BUSY, null);
        List<Map<String, Object>> docs = new ArrayList<>();
        pending.forEach((id, revision) -> {
            Map<String, Object> doc = new LinkedHashMap<>();
            doc.put("_id", id);
            doc.put("_rev", revision.revisionId);
            doc.put("_deleted", revision.deleted);
            doc.put("body", Values.toJson(revision.body));
            Map<String, String> blobs = new LinkedHashMap<>();
            List<Blob> found = new ArrayList<>();
            Values.collectBlobs(revision.body, found);
            for (Blob blob : found) {
                byte[] content = blob.getContent();
                if (content != null) {
                    blobs.put(blob.digest(), Base64.getEncoder().encodeToString(content));
                }
            }
            doc.put("blobs", blobs);
            docs.add(doc);
        });
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("docs", docs);
        List<Map<String, Object>> answers = (List<Map<String, Object>>) json("POST", remote() + "/_bulk_docs", request);
        ReplicationCheckpoint checkpoint = checkpoint();
        List<ReplicatedDocument> pushed = new ArrayList<>();
        for (Map<String, Object> answer : answers) {
            String id = (String) answer.get("id");
            DocumentStore.Revision revision = pending.get(id);
            if (revision == null) {
                continue;
            }
            EnumSet<DocumentFlag> flags = revision.deleted ? EnumSet.of(DocumentFlag.DELETED) : EnumSet.noneOf(DocumentFlag.class);
            CouchbaseLiteException error = null;
            if (Boolean.TRUE.equals(answer.get("ok"))) {
                checkpoint.record(id, revision.revisionId, (String) answer.get("rev"));
            } else {
                int httpStatus = answer.get("status") instanceof Number ? ((Number) answer.get("status")).intValue() : 500;
                error = new CouchbaseLiteException(id + ": " + answer.get("reason"), HTTP_ERROR_BASE + httpStatus);
                // a refused revision is not sent again; a later change of the document is
                checkpoint.record(id, revision.revisionId, null);
            }
            completed++;
            pushed.add(new ReplicatedDocument(id, flags, error));
        }
        saveCheckpoint(checkpoint);
        documentsReplicated(pushed);
        setStatus(ReplicatorActivityLevel.BUSY, null);
        return true;
    }

    // ---- HTTP

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object json(String method, String url, Object body) throws IOException, CouchbaseLiteException {
        byte[] answer = exchange(method, url, body != null ? Values.JSON.writeValueAsBytes(body) : null);
        return Values.JSON.readValue(answer, Object.class);
    }

    /** One request with the session cookie; 4xx answers become errors 10000 + status, 5xx ones ServerUnavailable. */
    private byte[] exchange(String method, String url, byte[] body) throws IOException, CouchbaseLiteException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        openConnection = connection;
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout((config.heartbeat() + 15) * 1000);
            if (config.authenticator() != null) {
                config.authenticator().authenticate(connection);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                String message = new String(readAll(connection.getErrorStream()), StandardCharsets.UTF_8);
                if (code >= 500) {
                    throw new ServerUnavailable(code + " " + message);
                }
                throw new CouchbaseLiteException(method + " " + url + ": " + code + " " + message, HTTP_ERROR_BASE + code);
            }
            return readAll(connection.getInputStream());
        } finally {
            openConnection = null;
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
