package com.lorneza.marionjola;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * An HTTP server on 127.0.0.1 for the tests: a path answers with a given status, type and body,
 * sent in chunks with an optional pause before each.
 */
final class TestServer {
    final HttpServer server;
    /**
     * Handlers increment this on the server's thread, and the test reads it from its own thread.
     */
    volatile int requests;

    TestServer() throws IOException {
        this(0);
    }

    /** On a given port, as the one that the playlists' stream entries name. */
    TestServer(int port) throws IOException {
        // Port 0 takes any free port. url() reads back the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    String serve(String path, int status, String type, byte[] body, long pauseMillis) {
        server.createContext(path, exchange -> {
            requests++;
            exchange.getResponseHeaders().set("Content-Type", type);
            // An empty body gives length 0, which HttpServer takes to mean chunked, not no body.
            exchange.sendResponseHeaders(status, body.length);

            try (OutputStream out = exchange.getResponseBody()) {
                // A 2500-byte body goes out as 1024, 1024 and 452 bytes, each after the pause.
                for (int i = 0; i < body.length; i += 1024) {
                    Thread.sleep(pauseMillis);
                    out.write(body, i, Math.min(1024, body.length - i));
                    out.flush();
                }
            }
            catch (IOException | InterruptedException e) {
                // The client went away.
            }
        });

        return url(path);
    }

    void stop() {
        server.stop(0);
    }
}
