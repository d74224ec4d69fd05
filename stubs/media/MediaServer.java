/*
 * Stand-in for the content server that the track arrays point at (http://localhost:8089/...).
 * A small HTTP server on the JDK's com.sun.net.httpserver; not part of the app.
 *   GET /<folder>/<name>.wav[?seconds=N]  a generated WAV tone (audio/wav), N seconds long (default 2),
 *                                         sent at about a megabyte a second
 *   GET /<folder>/<name>.m3u              an M3U list of two WAV files in that folder
 *   GET /stream                           a live WAV stream that runs until the client leaves
 *   GET /7.html                           SHOUTcast-style stats computed from the stream's listeners:
 *                                         current,status,peak,max,unique,bitrate,song title
 *   GET /<name>.html                      a plain HTML page (text/html), anything else 404
 * Run: java stubs/media/MediaServer.java [port]   (default 8089)
 */
package com.mivorio.dev27966.app213458.media;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class MediaServer {
    public static final int DEFAULT_PORT = 8089;
    static final int SAMPLE_RATE = 8000;
    static final int MAX_LISTENERS = 32;
    static final String STREAM_TITLE = "Mivorio Live";

    private final HttpServer server;
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;

    public MediaServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    public MediaServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://localhost:" + getPort() + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", stats().getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith(".wav")) {
                String query = exchange.getRequestURI().getQuery();
                int seconds = query != null && query.startsWith("seconds=")
                        ? Integer.parseInt(query.substring(8)) : 2;
                sendPaced(exchange, wav(seconds * SAMPLE_RATE, 440 + path.length() * 10));
            } else if (path.endsWith(".m3u")) {
                send(exchange, 200, "audio/x-mpegurl", m3u(exchange, path).getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith(".html")) {
                send(exchange, 200, "text/html",
                        "<html><body><h1>Not a media file</h1></body></html>".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private String m3u(HttpExchange exchange, String path) {
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host")
                + path.substring(0, path.lastIndexOf('/') + 1);
        String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
        StringBuilder list = new StringBuilder("#EXTM3U\n");
        for (int i = 1; i <= 2; i++) {
            list.append("#EXTINF:2,").append(name).append(" part ").append(i).append('\n')
                    .append(base).append(name).append('_').append(i).append(".wav\n");
        }
        return list.toString();
    }

    private synchronized String stats() {
        // The status field is always 1 and the title is always STREAM_TITLE in this stub, whereas
        // a SHOUTcast server reports whether a source is connected and the title of the song now
        // playing; the bitrate field works out to 8000 * 16 / 1000 = 128.
        return "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + (SAMPLE_RATE * 16 / 1000) + "," + STREAM_TITLE
                + "</body></html>";
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", STREAM_TITLE);
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            byte[] second = wav(SAMPLE_RATE, 330);
            out.write(second, 0, 44);
            while (true) {
                out.write(second, 44, second.length - 44);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException gone) {
            // the listener left
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    /** A 16-bit mono PCM WAV file holding a sine tone. */
    static byte[] wav(int samples, int frequency) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples * 2);
        int dataBytes = samples * 2;
        out.write("RIFF".getBytes(StandardCharsets.US_ASCII), 0, 4);
        writeInt(out, 36 + dataBytes, 4);
        out.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII), 0, 8);
        writeInt(out, 16, 4);
        writeInt(out, 1, 2);
        writeInt(out, 1, 2);
        writeInt(out, SAMPLE_RATE, 4);
        writeInt(out, SAMPLE_RATE * 2, 4);
        writeInt(out, 2, 2);
        writeInt(out, 16, 2);
        out.write("data".getBytes(StandardCharsets.US_ASCII), 0, 4);
        writeInt(out, dataBytes, 4);
        for (int i = 0; i < samples; i++) {
            writeInt(out, (int) (8000 * Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE)), 2);
        }
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }

    /** Sends a file at about a megabyte a second, as a real link would, so large ones take a while. */
    private static void sendPaced(HttpExchange exchange, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, body.length);
        try {
            for (int offset = 0; offset < body.length; offset += 65536) {
                exchange.getResponseBody().write(body, offset, Math.min(65536, body.length - offset));
                Thread.sleep(50);
            }
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    public static void main(String[] args) throws IOException {
        MediaServer server = new MediaServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT).start();
        System.out.println("Media stand-in on " + server.url("/"));
    }
}
