/*
 * Stand-in for the app's CDN: serves a folder of files over HTTP on this machine.
 *
 * Both the dispatch host (v.json, config) and the src host (resources) of a CdnRegion can point
 * at one server, e.g. new CdnRegion(server.baseUrl(), server.baseUrl(), "local"), so the folder
 * holds <selfName>/gzy/v.json, <selfName>/config_mixal_130/*.json, <otherName>/... and
 * intromaker/... side by side. The query string (?v=...) is ignored; empty path segments ("//")
 * are skipped, as the app builds some paths with a double slash.
 *
 * By hand: java -cp target/classes com.prilaren.cdnserver.CdnServer stubs/cdn 8090
 */
package com.prilaren.cdnserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CdnServer {

    private final File root;
    private final HttpServer server;
    private final ExecutorService executor;
    /** Decoded request paths (without query) in arrival order, so tests can see what was fetched. */
    private final List<String> requested = Collections.synchronizedList(new ArrayList<>());

    private CdnServer(File root, HttpServer server, ExecutorService executor) {
        this.root = root;
        this.server = server;
        this.executor = executor;
    }

    /**
     * Serves root on 127.0.0.1:port; port 0 picks any free port (see port()).
     */
    public static CdnServer start(File root, int port) throws IOException {
        if (!root.isDirectory()) {
            throw new IOException("not a folder: " + root);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cdn-server");
            t.setDaemon(true);
            return t;
        });
        CdnServer cdn = new CdnServer(root.getCanonicalFile(), http, executor);
        http.createContext("/", cdn::handle);
        http.setExecutor(executor);
        http.start();
        return cdn;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:PORT/ , ending in "/" like CdnRegion's urls. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public List<String> requestedPaths() {
        synchronized (requested) {
            return new ArrayList<>(requested);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = URLDecoder.decode(exchange.getRequestURI().getRawPath().replace("+", "%2B"),
                    StandardCharsets.UTF_8.name());
            requested.add(path);
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                exchange.getResponseHeaders().set("Allow", "GET, HEAD");
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            File file = resolve(path);
            if (file == null) {
                byte[] body = ("404 not found: " + path + "\n").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                if ("HEAD".equals(method)) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.sendResponseHeaders(404, body.length);
                    exchange.getResponseBody().write(body);
                }
                return;
            }
            long length = file.length();
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            if ("HEAD".equals(method)) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            // A zero length would mean "chunked" to HttpServer; -1 means no body.
            exchange.sendResponseHeaders(200, length == 0 ? -1 : length);
            if (length > 0) {
                try (InputStream in = new FileInputStream(file)) {
                    OutputStream out = exchange.getResponseBody();
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                }
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * The regular file under root for a request path, or null. Empty and "." segments are
     * skipped; ".." is refused.
     */
    private File resolve(String path) throws IOException {
        File file = root;
        for (String segment : path.split("/")) {
            if (segment.isEmpty() || ".".equals(segment)) continue;
            if ("..".equals(segment) || segment.indexOf('\\') >= 0) return null;
            file = new File(file, segment);
        }
        if (!file.isFile()) return null;
        if (!file.getCanonicalPath().startsWith(root.getPath() + File.separator)) return null;
        return file;
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".json")) return "application/json; charset=utf-8";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".webp")) return "image/webp";
        if (n.endsWith(".ttf")) return "font/ttf";
        if (n.endsWith(".otf")) return "font/otf";
        if (n.endsWith(".m4a")) return "audio/mp4";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    /** args: root folder, port (default 8090; 0 = any free port). Runs until killed. */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: CdnServer <root folder> [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8090;
        CdnServer cdn = start(new File(args[0]), port);
        Runtime.getRuntime().addShutdownHook(new Thread(cdn::stop));
        System.out.println("Serving " + cdn.root + " at " + cdn.baseUrl());
        // HttpServer's dispatcher thread is not a daemon, so the JVM stays up.
    }
}
