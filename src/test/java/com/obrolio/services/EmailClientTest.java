/*
 * Sends an EmailMessage through EmailClient to a local HTTP server that stands in for the release
 * API. It checks both the reply the client parses and the JSON body it posted. The server records
 * the body and answers with a success object, and the release API entry points at it only for the
 * test.
 */
package com.obrolio.services;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import api.ApiPathEntry;
import api.ApiPaths;
import app.backup.EmailMessage;

@RunWith(RobolectricTestRunner.class)
public class EmailClientTest {

    private HttpServer server;

    /**
     * Runs after each test, even a failing one: it points the release entry back at a host that
     * does not resolve and stops the server if one was started.
     */
    @After
    public void stop() {
        ApiPaths.entries.put(ApiPaths.RELEASE, new ApiPathEntry("https://api.invalid/"));
        if (server != null) server.stop(0);
    }

    @Test
    public void sendsTheMailWithItsAttachmentToTheMailCall() throws Exception {
        AtomicReference<String> posted = new AtomicReference<>();
        // Port 0 lets the system pick a free port, which is read back when the API entry is set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/mail/send", exchange -> {
            // Keeps the raw request body so the test can parse it after send returns.
            posted.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "{\"type\":\"success\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        // Set after start so that the base URL carries the server's actual port; the request must
        // reach the /api/mail/send context on it.
        ApiPaths.entries.put(ApiPaths.RELEASE, new ApiPathEntry("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
        File log = File.createTempFile("log", ".txt");
        Files.write(log.toPath(), "abc".getBytes(StandardCharsets.UTF_8));

        // The attachment map gives log.txt the temp file's path, but the posted JSON must carry
        // the file's content under that name: its three bytes abc become the Base64 text YWJj.
        JSONObject result = new EmailClient().send(new EmailMessage(3, "Crash", "trace", "a@b.example", "", "",
                Collections.singletonMap("log.txt", log.getPath()), "u", EmailMessage.defaultStatus));

        assertEquals("success", result.getString("type"));
        JSONObject mail = new JSONObject(posted.get());
        assertEquals("a@b.example", mail.getString("to"));
        assertEquals("Crash", mail.getString("subject"));
        assertEquals("YWJj", mail.getJSONObject("attachments").getString("log.txt"));
    }
}
