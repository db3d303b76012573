/*
 * Serves test downloads over a real local socket. Tests put bytes into files before making a
 * request. The server runs handle on a cached thread pool, which is why the maps are concurrent
 * and chunkDelayMs is volatile. Every request bumps that path's hit count and stores its headers
 * under lowercase names, even when the path has no file and gets a 404.
 */
package testing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * HTTP server on 127.0.0.1 (port 0) serving the bytes a test puts under a path, with an ETag and
 * Range support; it records the headers of the last request to each path.
 */
public class LocalServer implements AutoCloseable {
    /**
     * One ETag for every path. A Range request is honoured only when If-Range carries exactly this
     * value; otherwise the whole body is sent with 200.
     */
    public static final String ETAG = "\"v1\"";
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final Map<String, Map<String, String>> lastHeaders = new ConcurrentHashMap<>();
    public final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    /** Milliseconds to wait after each 1 KiB chunk, to keep a download running. */
    public volatile int chunkDelayMs;
    private final HttpServer server;

    public LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Returns 0 for a path that was never requested.
     */
    public int hits(String path) {
        AtomicInteger count = hits.get(path);
        return count == null ? 0 : count.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
        Map<String, String> headers = new ConcurrentHashMap<>();
        // Names are lowercased so lookups such as "range" work whatever case the client sent; only
        // the first value of each header is kept.
        exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), values.get(0)));
        lastHeaders.put(path, headers);
        byte[] body = files.get(path);
        if (body == null) {
            // A length of -1 means the response has no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        int offset = 0;
        String range = headers.get("range");
        if (range != null && ETAG.equals(headers.get("if-range"))) {
            // The offset comes from stripping every non-digit, so "bytes=2048-" gives 2048.
            offset = Integer.parseInt(range.replaceAll("[^0-9]", ""));
        }
        exchange.getResponseHeaders().add("ETag", ETAG);
        // An offset of 0 gives 200 with the full length. For a 5000-byte body from 2048 it gives
        // 206 with length 2952.
        exchange.sendResponseHeaders(offset > 0 ? 206 : 200, body.length - offset);
        try (OutputStream out = exchange.getResponseBody()) {
            // Writes and flushes 1 KiB at a time, so chunkDelayMs can keep a download in progress
            // while a test acts on it; from 2048 of 5000 the chunks are 1024, 1024 and 904 bytes.
            for (int i = offset; i < body.length; i += 1024) {
                out.write(body, i, Math.min(1024, body.length - i));
                out.flush();
                if (chunkDelayMs > 0) {
                    Thread.sleep(chunkDelayMs);
                }
            }
        } catch (InterruptedException | IOException e) {
            // the client went away
        }
        exchange.close();
    }

    @Override
    public void close() {
        // stop(0) returns without waiting for exchanges still in progress.
        server.stop(0);
    }
}
