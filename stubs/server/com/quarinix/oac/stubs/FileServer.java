package com.quarinix.oac.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the download servers (the asset archive, the patch manifest and files, the carrier
 * answer, the tracking request): a small HTTP file server on loopback over one folder. A GET gets
 * the file at the request's path (also when the request names an absolute URI, as through a
 * proxy), "Range: bytes=N-" gets the rest from N with 206, a missing file 404. Every request line
 * is kept in requests.
 */
public final class FileServer {
    public final File root;
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public FileServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void serve(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        requests.add(exchange.getRequestMethod() + " " + uri);
        try {
            File file = new File(root, uri.getPath());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            String range = exchange.getRequestHeaders().getFirst("Range");
            boolean ranged = range != null && range.startsWith("bytes=");
            int from = 0;
            if (ranged) {
                from = Integer.parseInt(range.substring(6, range.indexOf('-')));
                if (from >= body.length) {
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            }
            exchange.sendResponseHeaders(ranged ? 206 : 200, body.length - from == 0 ? -1 : body.length - from);
            exchange.getResponseBody().write(body, from, body.length - from);
        } finally {
            exchange.close();
        }
    }
}
