/*
 * Runs HttpFetcher against a JDK HttpServer bound to loopback on a free port. Each route serves a
 * fixed status, body and headers: a gzipped body with an ETag and a refresh hint, a body one byte
 * over the cap, a gzip that is small on the wire but inflates past the cap, a 429 with Retry-After
 * in seconds and a 503 with Retry-After as an HTTP date. The fetcher's clock is pinned so that the
 * date form resolves to an exact number of seconds.
 */
package com.miviren.mod.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpFetcherTest {
    private static final String DATE = "Wed, 21 Oct 2026 07:28:00 GMT";
    /**
     * The clock is 90 000 ms before DATE, so the 503's date-form Retry-After must come out as 90
     * seconds.
     */
    private static final long NOW = ZonedDateTime.parse(DATE, DateTimeFormatter.RFC_1123_DATE_TIME)
            .toInstant().toEpochMilli() - 90_000;
    private static HttpServer server;
    private static String base;
    /** a 1000-byte cap, the clock 90 s before {@link #DATE} */
    private final HttpFetcher fetcher = new HttpFetcher("test", Duration.ofSeconds(2), Duration.ofSeconds(5), 1000, () -> NOW);

    @BeforeAll
    static void serve() throws IOException {
        // Port 0 lets the system choose a free port; base reads the chosen one after start.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        route("/gzip", 200, gzip("{\"players\":{}}".getBytes(StandardCharsets.UTF_8)),
                Map.of("Content-Encoding", "gzip", "ETag", "\"e1\"", HttpFetcher.REFRESH_HEADER, "600"));
        // 1001 bytes is one byte over the 1000-byte cap, so the fetch must fail before any
        // decoding.
        route("/big", 200, new byte[1001], Map.of());
        // 5000 zero bytes compress to far less than the cap, so only the inflated size can trip
        // the limit.
        route("/bomb", 200, gzip(new byte[5000]), Map.of("Content-Encoding", "gzip"));
        route("/busy", 429, new byte[10], Map.of("Retry-After", "120"));
        route("/later", 503, new byte[0], Map.of("Retry-After", DATE));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void close() {
        server.stop(0);
    }

    private static void route(String path, int status, byte[] body, Map<String, String> headers) {
        server.createContext(path, exchange -> {
            headers.forEach(exchange.getResponseHeaders()::set);
            // A length of -1 tells HttpServer there is no body; any other value declares a fixed
            // length equal to the bytes written.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the stream before toByteArray writes the gzip trailer; without it the body would
        // not inflate.
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(data);
        }
        return out.toByteArray();
    }

    @Test
    void inflatesGzipAndReadsTheHints() throws Exception {
        // Retry-After is 0 because the route sends no such header.
        assertEquals(new Fetcher.Result(200, "{\"players\":{}}", "\"e1\"", 0, 600), fetcher.fetch(base + "/gzip", null));
    }

    @Test
    void refusesBodiesOverTheCapBeforeAndAfterInflating() {
        assertThrows(IOException.class, () -> fetcher.fetch(base + "/big", null));
        assertThrows(IOException.class, () -> fetcher.fetch(base + "/bomb", null));
    }

    @Test
    void answersOtherStatusesWithRetryAfterInSecondsOrAsADate() throws Exception {
        Fetcher.Result busy = fetcher.fetch(base + "/busy", null);
        assertEquals(429, busy.status());
        // A non-200 answer carries no body, only its status and timing hint.
        assertNull(busy.body());
        assertEquals(120, busy.retryAfterSeconds());
        assertEquals(90, fetcher.fetch(base + "/later", null).retryAfterSeconds());
    }
}
