/*
 * Serves canned HTTP responses on loopback port 8765 for tests, chosen by request path. Pages
 * added through page and gated go into a concurrent map of object arrays, and one context handler
 * reads that map on every request. Tests can therefore add or replace pages while the server is
 * running. A gated page writes half its body, blocks the handler thread on a latch and then writes
 * the rest, so a test can hold a download partway through.
 */
package com.torvalin.djlilyalanwalker;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * An HTTP server on localhost:8765, where the app's arrays place their remote entries. Each path
 * answers a status, a content type and a body; other paths answer 404.
 */
final class LoopbackServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * Values are {status, type, body}, or {200, type, body, latch} for gated pages; the handler
     * tells the two apart by array length, so the index order must stay fixed.
     */
    private final Map<String, Object[]> pages = new ConcurrentHashMap<>();

    LoopbackServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        server.createContext("/", exchange -> {
            Object[] page = pages.get(exchange.getRequestURI().getPath());
            // An unknown path gets an empty body and status 404; a length of -1 in
            // sendResponseHeaders tells HttpServer that no body follows, and an empty registered
            // body is sent the same way.
            byte[] body = page != null ? (byte[]) page[2] : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", page != null ? (String) page[1] : "text/plain");
            exchange.sendResponseHeaders(page != null ? (int) page[0] : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (page != null && page.length > 3) {
                    // For a 10-byte body, bytes 0 to 4 go out and are flushed so the client can
                    // read them, then bytes 5 to 9 follow once the latch opens; an 11-byte body
                    // splits 5 and 6.
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    ((CountDownLatch) page[3]).await();
                    out.write(body, body.length / 2, body.length - body.length / 2);
                } else {
                    out.write(body);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the second half is then never written.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
    }

    /**
     * Replaces any page already at the path, which tests use to change served content mid-test.
     */
    LoopbackServer page(String path, int status, String type, byte[] body) {
        pages.put(path, new Object[] {status, type, body});
        return this;
    }

    /** Sends the first half of the body, then the rest once the gate opens. */
    LoopbackServer gated(String path, byte[] body, CountDownLatch gate) {
        pages.put(path, new Object[] {200, "audio/wav", body, gate});
        return this;
    }

    /**
     * Status 200 with the text encoded as UTF-8.
     */
    LoopbackServer page(String path, String type, String body) {
        return page(path, 200, type, body.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close() {
        // A delay of 0 stops at once without waiting for exchanges in progress, freeing the port
        // for the next server.
        server.stop(0);
    }
}
