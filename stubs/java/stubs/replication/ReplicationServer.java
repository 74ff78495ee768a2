// Stands in for the replication server the app's replicators talk to (no such server can be had here): a small
// working server for the replicator of the Couchbase Lite stand-in (com.couchbase.lite.AbstractReplicator describes
// the protocol). Start: see README.md, "Stand-ins".
package stubs.replication;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;

/**
 * Keeps documents and their blobs by channel in a data folder and serves them to replicators:
 * <ul>
 * <li>{@code GET /<db>/_changes?since=&channels=a,b[&feed=longpoll&timeout=ms]}: the latest revision of each document
 * changed after since in one of the channels the session may read;
 * <li>{@code POST /<db>/_bulk_docs}: stores pushed documents and their blobs; a document in channels none of which the
 * session may use is refused with 403;
 * <li>{@code GET /<db>/_blob?digest=}: a blob's content.
 * </ul>
 * Every request needs the cookie {@code <cookie name>=<session id>} of a session in {@code <data>/sessions.json}
 * ({"cookieName":..., "sessions":{"<id>":{"user":...,"channels":["apptables_acme_*", ...]}}}; "*" ends a prefix),
 * else 401. The file is read again when an unknown session comes, so another program may add sessions to it.
 * Documents are kept in {@code <data>/documents.json} ([{"id","rev","seq","deleted","channels","body"}]); a file
 * written by hand may give only id and body, and a blob in a body as {"@type":"blob","content_type","data":base64}.
 * The db name in the path is not looked at: every local database replicates with the same documents, by channel.
 * <p>
 * A document's channels come from its fields, as the app's channel names imply: {@code $type} "table" ->
 * apptables_{$company}_{appId}; {@code $tableId} (a row) -> appdata_{$tableId}; {@code $type} "file" ->
 * appdata_{fileOwner.tableId}; {@code $type} "configurationSet" -> app_{appId}; {@code $type} "request" ->
 * launcher_entry_update_requests_{device}; {@code $type} "command" -> launcher_companyCommands_{company}, or
 * launcher_generalCommands without a company; and every name in a "channels" list.
 */
public final class ReplicationServer {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String DEFAULT_COOKIE = "session";

    private static final class Entry {
        String id;
        String rev;
        long seq;
        boolean deleted;
        Set<String> channels;
        Map<String, Object> body;
    }

    private final File dataDir;
    private final File blobDir;
    private final Map<String, Entry> docs = new LinkedHashMap<>();
    private Map<String, Object> sessions = new LinkedHashMap<>();
    private String cookieName = DEFAULT_COOKIE;
    private long lastSeq;
    private HttpServer http;
    private boolean stopped;

    /** Reads sessions.json and documents.json of dataDir, when there. */
    @SuppressWarnings("unchecked")
    public ReplicationServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.blobDir = new File(dataDir, "blobs");
        blobDir.mkdirs();
        readSessions();
        File file = new File(dataDir, "documents.json");
        if (file.exists()) {
            for (Map<String, Object> stored : (List<Map<String, Object>>) JSON.readValue(file, List.class)) {
                Entry entry = new Entry();
                entry.id = (String) stored.get("id");
                entry.deleted = Boolean.TRUE.equals(stored.get("deleted"));
                entry.body = entry.deleted ? null : (Map<String, Object>) inlineBlobs(stored.get("body"));
                entry.seq = stored.get("seq") instanceof Number ? ((Number) stored.get("seq")).longValue() : lastSeq + 1;
                entry.rev = stored.get("rev") != null ? (String) stored.get("rev") : "1-" + sha1Hex(entry.id + entry.body);
                entry.channels = stored.get("channels") != null ? new TreeSet<>((List<String>) stored.get("channels")) : channelsOf(entry.body);
                docs.put(entry.id, entry);
                lastSeq = Math.max(lastSeq, entry.seq);
            }
        }
    }

    /** Arguments: [--port 4984] [--data target/replication-server]; serves until the process ends. */
    public static void main(String[] args) throws IOException, InterruptedException {
        int port = 4984;
        File data = new File("target/replication-server");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--data")) {
                data = new File(args[i + 1]);
            }
        }
        ReplicationServer server = new ReplicationServer(data);
        port = server.start(port);
        System.out.println("replication server on http://localhost:" + port + "/<db>, data in " + data.getAbsolutePath()
                + ", cookie " + server.cookieName);
        Thread.currentThread().join();
    }

    /** Serves on port of this machine (0: any free one) and returns the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "replication server");
            thread.setDaemon(true);
            return thread;
        }));
        http.createContext("/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    /** Stops serving; waiting change requests end at once. */
    public void stop() {
        synchronized (this) {
            stopped = true;
            notifyAll();
        }
        http.stop(0);
    }

    /** Adds (or replaces) a session that may read and write the given channels, and writes sessions.json. */
    public synchronized void addSession(String sessionId, String user, List<String> channels) throws IOException {
        Map<String, Object> session = new LinkedHashMap<>();
        session.put("user", user);
        session.put("channels", channels);
        sessions.put(sessionId, session);
        Map<String, Object> file = new LinkedHashMap<>();
        file.put("cookieName", cookieName);
        file.put("sessions", sessions);
        JSON.writerWithDefaultPrettyPrinter().writeValue(new File(dataDir, "sessions.json"), file);
    }

    /** Stores a document (its id in "_id"; blobs may come inline with "data"), as if pushed with every right. */
    @SuppressWarnings("unchecked")
    public synchronized void put(Map<String, Object> document) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>(document);
        String id = (String) body.remove("_id");
        store(id, null, false, (Map<String, Object>) inlineBlobs(body), channelsOf(body));
    }

    /** The latest revision of a document (with "_id", and "_deleted" true once deleted); null when unknown. */
    public synchronized Map<String, Object> get(String id) {
        Entry entry = docs.get(id);
        if (entry == null) {
            return null;
        }
        Map<String, Object> document = new LinkedHashMap<>();
        document.put("_id", id);
        document.put("_deleted", entry.deleted);
        if (entry.body != null) {
            document.putAll(entry.body);
        }
        return document;
    }

    /** How many live documents are in a channel of the given patterns ("*" ends a prefix). */
    public synchronized int count(List<String> channels) {
        return (int) docs.values().stream().filter(entry -> !entry.deleted && visible(entry.channels, null, channels)).count();
    }

    @SuppressWarnings("unchecked")
    private synchronized void readSessions() throws IOException {
        File file = new File(dataDir, "sessions.json");
        if (file.exists()) {
            Map<String, Object> json = JSON.readValue(file, Map.class);
            sessions = (Map<String, Object>) json.getOrDefault("sessions", new LinkedHashMap<>());
            cookieName = (String) json.getOrDefault("cookieName", DEFAULT_COOKIE);
        }
    }

    // ---- requests

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            List<String> grants = session(exchange);
            if (grants == null) {
                send(exchange, 401, error("Unauthorized", "no valid session cookie"));
            } else if (path.endsWith("/_changes") && exchange.getRequestMethod().equals("GET")) {
                send(exchange, 200, JSON.writeValueAsBytes(changes(query, grants)));
            } else if (path.endsWith("/_bulk_docs") && exchange.getRequestMethod().equals("POST")) {
                Map<?, ?> request = JSON.readValue(exchange.getRequestBody(), Map.class);
                send(exchange, 200, JSON.writeValueAsBytes(bulkDocs((List<?>) request.get("docs"), grants)));
            } else if (path.endsWith("/_blob") && exchange.getRequestMethod().equals("GET")) {
                File blob = blobFile(query.getOrDefault("digest", ""));
                if (blob.exists()) {
                    send(exchange, 200, Files.readAllBytes(blob.toPath()));
                } else {
                    send(exchange, 404, error("not_found", "no such blob"));
                }
            } else {
                send(exchange, 404, error("not_found", exchange.getRequestMethod() + " " + path));
            }
        } catch (RuntimeException | IOException e) {
            send(exchange, 400, error("bad_request", String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    /** The channel patterns of the request's session; null without a valid one. */
    @SuppressWarnings("unchecked")
    private List<String> session(HttpExchange exchange) throws IOException {
        List<String> headers = exchange.getRequestHeaders().getOrDefault("Cookie", List.of());
        for (int attempt = 0; attempt < 2; attempt++) {
            synchronized (this) {
                for (String header : headers) {
                    for (String cookie : header.split(";")) {
                        String[] pair = cookie.trim().split("=", 2);
                        if (pair.length == 2 && pair[0].equals(cookieName) && sessions.get(pair[1]) instanceof Map) {
                            Object channels = ((Map<String, Object>) sessions.get(pair[1])).get("channels");
                            return channels instanceof List ? (List<String>) channels : List.of();
                        }
                    }
                }
            }
            readSessions();
        }
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                String[] pair = part.split("=", 2);
                query.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                        pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private synchronized Map<String, Object> changes(Map<String, String> query, List<String> grants) {
        long since = Long.parseLong(query.getOrDefault("since", "0"));
        Set<String> channels = query.containsKey("channels") ? new LinkedHashSet<>(Arrays.asList(query.get("channels").split(","))) : null;
        long deadline = System.currentTimeMillis() + ("longpoll".equals(query.get("feed")) ? Long.parseLong(query.getOrDefault("timeout", "30000")) : 0);
        List<Map<String, Object>> results = new ArrayList<>();
        while (true) {
            for (Entry entry : docs.values()) {
                if (entry.seq > since && visible(entry.channels, channels, grants)) {
                    Map<String, Object> change = new LinkedHashMap<>();
                    change.put("seq", entry.seq);
                    change.put("id", entry.id);
                    change.put("rev", entry.rev);
                    change.put("deleted", entry.deleted);
                    change.put("doc", entry.body);
                    results.add(change);
                }
            }
            long wait = deadline - System.currentTimeMillis();
            if (!results.isEmpty() || wait <= 0 || stopped) {
                break;
            }
            try {
                wait(wait);
            } catch (InterruptedException e) {
                break;
            }
        }
        results.sort((a, b) -> Long.compare((Long) a.get("seq"), (Long) b.get("seq")));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("results", results);
        answer.put("last_seq", results.isEmpty() ? lastSeq : results.get(results.size() - 1).get("seq"));
        return answer;
    }

    private static boolean visible(Set<String> docChannels, Set<String> wanted, List<String> grants) {
        for (String channel : docChannels) {
            if ((wanted == null || wanted.contains(channel)) && granted(channel, grants)) {
                return true;
            }
        }
        return false;
    }

    private static boolean granted(String channel, List<String> grants) {
        for (String grant : grants) {
            if (grant.equals(channel) || grant.endsWith("*") && channel.startsWith(grant.substring(0, grant.length() - 1))) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private synchronized List<Map<String, Object>> bulkDocs(List<?> pushed, List<String> grants) throws IOException {
        List<Map<String, Object>> answers = new ArrayList<>();
        for (Object item : pushed) {
            Map<String, Object> doc = (Map<String, Object>) item;
            String id = (String) doc.get("_id");
            boolean deleted = Boolean.TRUE.equals(doc.get("_deleted"));
            Map<String, Object> body = deleted ? null : (Map<String, Object>) doc.get("body");
            Entry previous = docs.get(id);
            Set<String> channels = deleted ? (previous != null ? previous.channels : new TreeSet<>()) : channelsOf(body);
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("id", id);
            if (!channels.isEmpty() && channels.stream().noneMatch(channel -> granted(channel, grants))) {
                answer.put("status", 403);
                answer.put("reason", "missing channel access to " + channels);
            } else {
                Map<String, String> blobs = (Map<String, String>) doc.getOrDefault("blobs", Map.of());
                for (Map.Entry<String, String> blob : blobs.entrySet()) {
                    byte[] content = Base64.getDecoder().decode(blob.getValue());
                    if (!digest(content).equals(blob.getKey())) {
                        throw new IOException("blob content doesn't match its digest " + blob.getKey());
                    }
                    writeBlob(blob.getKey(), content);
                }
                String missing = missingBlob(body);
                if (missing != null) {
                    answer.put("status", 400);
                    answer.put("reason", "blob not sent: " + missing);
                } else {
                    answer.put("ok", true);
                    answer.put("rev", store(id, (String) doc.get("_rev"), deleted, body, channels).rev);
                }
            }
            answers.add(answer);
        }
        return answers;
    }

    private Entry store(String id, String rev, boolean deleted, Map<String, Object> body, Set<String> channels) throws IOException {
        Entry previous = docs.get(id);
        Entry entry = new Entry();
        entry.id = id;
        int generation = previous == null ? 1 : Integer.parseInt(previous.rev.split("-")[0]) + 1;
        entry.rev = rev != null ? rev : generation + "-" + sha1Hex(id + body);
        entry.seq = ++lastSeq;
        entry.deleted = deleted;
        entry.body = body;
        entry.channels = channels;
        docs.remove(id);
        docs.put(id, entry);
        notifyAll();
        List<Map<String, Object>> stored = new ArrayList<>();
        for (Entry each : docs.values()) {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("id", each.id);
            json.put("rev", each.rev);
            json.put("seq", each.seq);
            json.put("deleted", each.deleted);
            json.put("channels", each.channels);
            json.put("body", each.body);
            stored.add(json);
        }
        File file = new File(dataDir, "documents.json");
        File temp = new File(dataDir, "documents.json.tmp");
        JSON.writeValue(temp, stored);
        Files.move(temp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return entry;
    }

    // ---- channels and blobs

    /** The channels a document's fields put it in. */
    @SuppressWarnings("unchecked")
    static Set<String> channelsOf(Map<String, Object> body) {
        Set<String> channels = new TreeSet<>();
        if (body == null) {
            return channels;
        }
        Object type = body.get("$type");
        if ("table".equals(type)) {
            channels.add("apptables_" + body.get("$company") + "_" + body.get("appId"));
        } else if ("configurationSet".equals(type)) {
            channels.add("app_" + body.get("appId"));
        } else if ("request".equals(type) && body.get("device") != null) {
            channels.add("launcher_entry_update_requests_" + body.get("device"));
        } else if ("command".equals(type)) {
            channels.add(body.get("company") != null ? "launcher_companyCommands_" + body.get("company") : "launcher_generalCommands");
        } else if ("file".equals(type) && body.get("fileOwner") instanceof Map && ((Map<?, ?>) body.get("fileOwner")).get("tableId") != null) {
            channels.add("appdata_" + ((Map<?, ?>) body.get("fileOwner")).get("tableId"));
        }
        if (body.get("$tableId") != null) {
            channels.add("appdata_" + body.get("$tableId"));
        }
        if (body.get("channels") instanceof List) {
            for (Object channel : (List<Object>) body.get("channels")) {
                channels.add(String.valueOf(channel));
            }
        }
        return channels;
    }

    /** value with each blob given as {"@type":"blob","content_type","data":base64} stored and replaced by its metadata. */
    private Object inlineBlobs(Object value) throws IOException {
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            if ("blob".equals(map.get("@type")) && map.get("data") instanceof String) {
                byte[] content = Base64.getDecoder().decode((String) map.get("data"));
                String digest = digest(content);
                writeBlob(digest, content);
                Map<String, Object> blob = new LinkedHashMap<>();
                blob.put("@type", "blob");
                blob.put("content_type", map.get("content_type"));
                blob.put("digest", digest);
                blob.put("length", (long) content.length);
                return blob;
            }
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                copy.put(String.valueOf(entry.getKey()), inlineBlobs(entry.getValue()));
            }
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (List<?>) value) {
                copy.add(inlineBlobs(item));
            }
            return copy;
        }
        return value;
    }

    /** The digest of a blob in value whose content the server hasn't got; null if none. */
    private String missingBlob(Object value) {
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            if ("blob".equals(map.get("@type"))) {
                String digest = String.valueOf(map.get("digest"));
                return blobFile(digest).exists() ? null : digest;
            }
            value = map.values();
        }
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                String missing = missingBlob(item);
                if (missing != null) {
                    return missing;
                }
            }
        }
        return null;
    }

    private File blobFile(String digest) {
        return new File(blobDir, digest.replace('/', '_').replace('+', '-'));
    }

    private void writeBlob(String digest, byte[] content) throws IOException {
        File file = blobFile(digest);
        if (!file.exists()) {
            Files.write(file.toPath(), content);
        }
    }

    /** The form the replicator names blobs by: "sha1-" + base64 of the SHA-1. */
    private static String digest(byte[] content) {
        try {
            return "sha1-" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(content));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha1Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            for (int i = 0; i < 8; i++) {
                hex.append(String.format("%02x", hash[i]));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] error(String error, String reason) throws IOException {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("error", error);
        json.put("reason", reason);
        return JSON.writeValueAsBytes(json);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", status == 200 && exchange.getRequestURI().getPath().endsWith("/_blob")
                ? "application/octet-stream" : "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
