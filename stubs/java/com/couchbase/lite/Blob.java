// Stands in for Couchbase Lite (not available from any registry here): a small working replacement of the members the app calls.
package com.couchbase.lite;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/** Binary content kept by its SHA-1 digest; a saved document stores it once in the database's blob folder. */
public final class Blob {
    private final String contentType;
    private final String digest;
    private final long length;
    private byte[] content;
    private File file;

    public Blob(String contentType, byte[] content) {
        this.contentType = contentType;
        this.content = content.clone();
        this.length = content.length;
        try {
            this.digest = "sha1-" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(content));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    Blob(String contentType, String digest, long length, File file) {
        this.contentType = contentType;
        this.digest = digest;
        this.length = length;
        this.file = file;
    }

    /** The content, or null when its file is gone. */
    public synchronized byte[] getContent() {
        if (content == null) {
            try {
                content = Files.readAllBytes(file.toPath());
            } catch (IOException e) {
                return null;
            }
        }
        return content.clone();
    }

    public String getContentType() {
        return contentType;
    }

    public long length() {
        return length;
    }

    String digest() {
        return digest;
    }

    static String fileName(String digest) {
        return digest.replace('/', '_').replace('+', '-');
    }

    /** Writes the content into blobDir unless a blob of the same digest is there already. */
    synchronized void store(File blobDir) throws IOException {
        File target = new File(blobDir, fileName(digest));
        if (!target.exists()) {
            byte[] bytes = getContent();
            if (bytes == null) {
                throw new IOException("blob content missing: " + digest);
            }
            blobDir.mkdirs();
            File temp = new File(blobDir, target.getName() + ".tmp");
            Files.write(temp.toPath(), bytes);
            if (!temp.renameTo(target)) {
                throw new IOException("can't write " + target);
            }
        }
    }

    Map<String, Object> jsonForm() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("@type", "blob");
        json.put("content_type", contentType);
        json.put("digest", digest);
        json.put("length", length);
        return json;
    }
}
