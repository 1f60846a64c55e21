/*
 * Runs HttpClient against a local HTTP server to check the request body, the response body and the
 * Authorization header. The server's handler records each request's body and then its
 * Authorization header, so two list entries belong to each call. The first post is made with no
 * cloud password stored; the second is made after one is stored in Prefs.
 */
package com.bluetooth.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bluetooth.btcardsdk.bluetoothutils.Prefs;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.prefs.PrefKeys;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    @Test
    public void postsJsonAndReturnsTheBodyWithBasicAuthOnceStored() throws Exception {
        // Prefs needs an application context before the client can read the stored password.
        Prefs.appContext = RuntimeEnvironment.getApplication();
        List<String> seen = new ArrayList<>();
        // Port 0 lets the OS choose a free port; the URL below reads back the actual port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/check", exchange -> {
            seen.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            seen.add(exchange.getRequestHeaders().getFirst("Authorization"));
            // The length 4 matches the UTF-8 bytes of "true" written below.
            exchange.sendResponseHeaders(200, 4);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("true".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/check";
            assertEquals("true", HttpClient.getInstance().postForString(url, "{\"BTAN\":\"BTAN#01\"}"));
            assertEquals("{\"BTAN\":\"BTAN#01\"}", seen.get(0));
            // No password is stored yet, so the first request carries no Authorization header.
            assertNull(seen.get(1));

            Prefs.putString(PrefKeys.cloudPasswordKey, "s3cret");
            assertEquals(200, HttpClient.getInstance().postForResponse(url, "{}").code());
            // Index 3 holds the header of the second request, which is now Basic auth built from
            // the stored password.
            assertEquals("Basic OnMzY3JldA==", seen.get(3));
        } finally {
            // Stopping with no delay in finally frees the port even if an assertion fails.
            server.stop(0);
        }
    }
}
