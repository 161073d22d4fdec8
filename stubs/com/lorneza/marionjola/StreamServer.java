package com.lorneza.marionjola;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the SHOUTcast-style radio server that the playlists' stream entries name. It
 * serves /listen.pls, a PLS playlist of its stream; / (or /;), the stream, an endless tone as
 * 8 kHz 8-bit WAV; and /7.html, its status line, counted from the listeners it serves.
 * Run it with: mvn -B -q exec:java -Dexec.mainClass=com.lorneza.marionjola.StreamServer
 */
public class StreamServer {
    static final String STATION = "Marion Jola Radio";
    static final String[] SONGS = {"Morning Tone", "Noon Tone", "Evening Tone"};
    static final int MAX_LISTENERS = 32;
    static final int BITRATE_KBPS = 64;
    static final int SONG_MILLISECS = 60000;

    private final HttpServer server;
    private final long startTime = System.currentTimeMillis();
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;

    StreamServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        StreamServer server = new StreamServer(args.length > 0 ? Integer.parseInt(args[0]) : 8000);

        System.out.println("Stream server on " + server.base());
    }

    String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    void stop() {
        server.stop(0);
    }

    /**
     * The song playing now: each lasts a minute, one after the other.
     */
    String currentSong() {
        return SONGS[(int) ((System.currentTimeMillis() - startTime) / SONG_MILLISECS % SONGS.length)];
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();

        if (path.equals("/7.html")) {
            String status;

            synchronized (this) {
                status = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                        + uniqueListeners.size() + "," + BITRATE_KBPS + "," + currentSong();
            }

            send(exchange, "text/html", "<html><body>" + status + "</body></html>");
        }
        else if (path.equals("/listen.pls")) {
            send(exchange, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + base() + "\nTitle1=" + STATION
                    + "\nLength1=-1\nVersion=2\n");
        }
        else if (path.equals("/") || path.equals("/;")) {
            stream(exchange);
        }
        else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private void send(HttpExchange exchange, String type, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);

        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, data.length);

        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /**
     * A WAV header that claims the longest data, then a tone in real time until the listener
     * goes away.
     */
    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }

        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("icy-name", STATION);
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
        exchange.sendResponseHeaders(200, 0);

        try (OutputStream out = exchange.getResponseBody()) {
            out.write(new byte[] {'R', 'I', 'F', 'F', -1, -1, -1, 127, 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ',
                    16, 0, 0, 0, 1, 0, 1, 0, 64, 31, 0, 0, 64, 31, 0, 0, 1, 0, 8, 0, 'd', 'a', 't', 'a', -1, -1, -1, 127});

            byte[] second = new byte[8000];

            for (int t = 0; t < second.length; t++) {
                second[t] = (byte) (128 + 40 * Math.sin(2 * Math.PI * 440 * t / 8000.0));
            }

            while (true) {
                out.write(second);
                out.flush();
                Thread.sleep(1000);
            }
        }
        catch (IOException | InterruptedException e) {
            // The listener went away.
        }
        finally {
            synchronized (this) {
                currentListeners--;
            }

            exchange.close();
        }
    }
}
