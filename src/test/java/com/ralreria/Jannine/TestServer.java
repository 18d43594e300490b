package com.ralreria.Jannine;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The remote side of the screens' playlists on 127.0.0.1:38765: each screen's episodes.m3u, a
 * stream server's status page (/7.html), and audio bytes for any other path.
 */
final class TestServer {
    private final HttpServer server;
    /** A stream server's status page, and how often it was asked for. */
    volatile String statusPage = "<html><body>5,1,9,100,4,128,Song A</body></html>";
    final AtomicInteger statusRequests = new AtomicInteger();
    /** When set, a remote playlist is not answered before it counts down. */
    volatile CountDownLatch hold;
    /** The remote playlist every screen expands. */
    volatile String episodes = "#EXTM3U\n#EXTINF:120,Episode one\nepisode1.wav\n"
            + "#EXTINF:-1,Other station\nhttp://127.0.0.1:38765/other/live\n";

    TestServer() throws IOException {
        // Bound to loopback on the fixed port the playlists name; throws IOException if it is
        // taken.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 38765), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            String type = "audio/wav";
            if (path.endsWith("/episodes.m3u")) {
                // Read once, so a test clearing hold meanwhile cannot null it between check and
                // await. With no executor set, handlers run on the one dispatcher thread, so a
                // held playlist stalls every other request.
                CountDownLatch latch = hold;
                if (latch != null) {
                    try {
                        // Answers anyway after 10 s; an interrupt answers at once.
                        latch.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException ignored) {
                    }
                }
                body = episodes.getBytes(StandardCharsets.UTF_8);
                type = "audio/x-mpegurl";
            } else if (path.equals("/7.html")) {
                statusRequests.incrementAndGet();
                body = statusPage.getBytes(StandardCharsets.UTF_8);
                type = "text/html";
            } else {
                body = new byte[20000];
            }
            exchange.getResponseHeaders().add("Content-Type", type);
            // An empty body gives length 0, which HttpServer sends chunked.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    void stop() {
        server.stop(0);
    }
}
