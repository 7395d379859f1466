/*
 * Stand-in for the remote tier API: serves one snapshot file at the snapshot path, read afresh on
 * each request, with an ETag from its content, 304 for a matching If-None-Match, and gzip when asked.
 * Listens on the loopback address only. Usage: TierApiServer PORT SNAPSHOT_FILE
 */
package com.miviren.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.zip.GZIPOutputStream;

public final class TierApiServer {
    /** the snapshot's path under the API base */
    private static final String PATH = "/v1/snapshot.json";

    private final HttpServer server;

    public TierApiServer(int port, Path file) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, exchange -> serve(exchange, file));
    }

    public static void main(String[] args) throws IOException {
        TierApiServer api = new TierApiServer(Integer.parseInt(args[0]), Path.of(args[1]));
        api.start();
        System.out.println("Tier API stand-in: http://127.0.0.1:" + api.port() + PATH + " serves " + args[1]);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private static void serve(HttpExchange exchange, Path file) throws IOException {
        try (exchange) {
            byte[] body = Files.readAllBytes(file);
            String etag = "\"" + HexFormat.of().formatHex(sha256(body), 0, 8) + "\"";
            exchange.getResponseHeaders().set("ETag", etag);
            if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                exchange.sendResponseHeaders(304, -1);
                return;
            }
            String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
            if (accept != null && accept.contains("gzip")) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                    gzip.write(body);
                }
                body = zipped.toByteArray();
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
