/*
 * Builds one JSON mail from the message's fields, embeds each attached file still on disk as
 * Base64 under its name, posts it to the mail path and returns the reply as a JSONObject, wrapping
 * a non-JSON reply in an error object.
 */
package com.obrolio.services;

import android.util.Base64;

import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import api.ApiPaths;
import app.backup.EmailMessage;

/**
 * Sends a queued mail through the server's mail call (POST api/mail/send): the mail as JSON, the
 * attached files that still exist inline as Base64. Returns the server's JSON answer
 * ({"type":"success"} when sent).
 */
public class EmailClient {

    public static final String MAIL_PATH = "api/mail/send";

    public JSONObject send(EmailMessage message) throws Exception {
        JSONObject mail = new JSONObject();
        // org.json drops a key whose value is null, so an absent cc or bcc is left out of the body
        // rather than sent as null.
        mail.put("to", message.getTo());
        mail.put("cc", message.getCc());
        mail.put("bcc", message.getBcc());
        mail.put("subject", message.getSubject());
        mail.put("body", message.getBody());
        mail.put("user", message.getUser());
        JSONObject attachments = new JSONObject();
        if (message.getFiles() != null) {
            for (Map.Entry<String, String> file : message.getFiles().entrySet()) {
                File path = new File(file.getValue());
                // Missing files and directories are skipped silently, so the mail still goes
                // without them.
                if (path.isFile()) {
                    // NO_WRAP keeps the Base64 on one line with no line breaks.
                    attachments.put(file.getKey(), Base64.encodeToString(Files.readAllBytes(path.toPath()), Base64.NO_WRAP));
                }
            }
        }
        mail.put("attachments", attachments);

        HttpURLConnection connection = (HttpURLConnection) new URL(ApiPaths.getPath(MAIL_PATH)).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(mail.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Codes of 400 and above are read from the error stream, which may be null.
            try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                String answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // E.g. a 502 with an HTML page gives
                // {"type":"error","code":502,"message":"<html>..."}; a body starting with "{" that
                // is not valid JSON throws.
                return answer.trim().startsWith("{") ? new JSONObject(answer) : new JSONObject().put("type", "error").put("code", code).put("message", answer);
            }
        } finally {
            connection.disconnect();
        }
    }
}
