package com.miviren.mod.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Flow;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.LongSupplier;
import java.util.zip.GZIPInputStream;

/**
 * Networking engine. Sends {@code If-None-Match}; size-capped (≤ 32 MB, also after decompression) and
 * bounded by a hard end-to-end deadline; never throws for a non-200 status.
 */
public final class HttpFetcher implements Fetcher {
    /** Response header carrying the server's recommended minimum fetch interval, in seconds. */
    public static final String REFRESH_HEADER = "X-BvP-Refresh";

    private static final Duration TIMEOUT = Duration.ofSeconds(10);
    /** Absolute end-to-end deadline for one fetch — covers a response that starts but never finishes. */
    private static final Duration DEADLINE = Duration.ofSeconds(30);
    private static final int MAX_BODY = 32 * 1024 * 1024; // body-size cap

    private final String userAgent;
    private final Duration timeout;
    private final Duration deadline;
    private final int maxBody;
    private final LongSupplier clock;
    private volatile HttpClient client;

    public HttpFetcher(String userAgent) {
        this(userAgent, TIMEOUT, DEADLINE, MAX_BODY, System::currentTimeMillis);
    }

    /** Seams for tests: a short deadline, a small body cap, a fake clock. */
    HttpFetcher(String userAgent, Duration timeout, Duration deadline, int maxBody, LongSupplier clock) {
        this.userAgent = userAgent;
        this.timeout = timeout;
        this.deadline = deadline;
        this.maxBody = maxBody;
        this.clock = clock;
    }

    private HttpClient client() {
        HttpClient c = client;
        if (c == null) {
            c = HttpClient.newBuilder()
                    .connectTimeout(timeout)
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .proxy(ProxySelector.getDefault())
                    .executor(Executors.newCachedThreadPool(r -> {
                        Thread t = new Thread(r, "miviren-http");
                        t.setDaemon(true);
                        return t;
                    }))
                    .build();
            client = c;
        }
        return c;
    }

    @Override
    public Result fetch(String url, String etag) throws Exception {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(url))
                .timeout(timeout)
                .header("User-Agent", userAgent)
                .header("Accept", "application/json")
                .header("Accept-Encoding", "gzip")
                .GET();
        if (etag != null && !etag.isEmpty()) {
            req.header("If-None-Match", etag);
        }

        // The cap lives in the body subscriber, so an oversize snapshot is rejected while it streams in
        // rather than after it has been fully buffered. Non-200 bodies are discarded.
        CompletableFuture<HttpResponse<byte[]>> future = client().sendAsync(
                req.build(), info -> info.statusCode() == 200 ? capped(maxBody) : HttpResponse.BodySubscribers.replacing(new byte[0]));
        HttpResponse<byte[]> resp;
        try {
            resp = future.get(deadline.toMillis(), TimeUnit.MILLISECONDS); // hard deadline
        } catch (TimeoutException e) {
            future.cancel(true);
            throw new HttpTimeoutException("no complete response within " + deadline.toSeconds() + " s");
        } catch (ExecutionException e) {
            // Surface the real cause (e.g. the capped-subscriber IOException), not the wrapper.
            Throwable c = e.getCause();
            while (c instanceof CompletionException && c.getCause() != null) {
                c = c.getCause();
            }
            throw c instanceof Exception ex ? ex : e;
        }
        int status = resp.statusCode();
        String newEtag = resp.headers().firstValue("ETag").orElse(null);
        long retryAfter = resp.headers().firstValue("Retry-After")
                .map(v -> retryAfterSeconds(v, clock.getAsLong()))
                .orElse(0L);
        long minInterval = resp.headers().firstValue(REFRESH_HEADER).map(HttpFetcher::seconds).orElse(0L);

        if (status != 200) {
            return new Result(status, null, newEtag, retryAfter, minInterval); // 304/429/5xx/4xx: not an error to log
        }
        byte[] body = resp.body();
        boolean gzipped = resp.headers().firstValue("Content-Encoding")
                .map(v -> v.toLowerCase(Locale.ROOT).contains("gzip")).orElse(false);
        String snapshot;
        if (gzipped) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                snapshot = readCapped(in, maxBody);
            }
        } else {
            snapshot = new String(body, StandardCharsets.UTF_8);
        }
        return new Result(200, snapshot, newEtag, retryAfter, minInterval);
    }

    /**
     * A buffered body subscriber that aborts (cancels its subscription and fails the future) the moment
     * accumulated bytes exceed {@code max} — the oversize check runs as each chunk arrives, so memory
     * stays bounded even against a body that never ends. {@code BodyHandlers.ofByteArray()} has no cap.
     */
    private static HttpResponse.BodySubscriber<byte[]> capped(int max) {
        return new HttpResponse.BodySubscriber<>() {
            private final CompletableFuture<byte[]> result = new CompletableFuture<>();
            private final ByteArrayOutputStream out = new ByteArrayOutputStream(64 * 1024);
            private Flow.Subscription subscription;

            @Override
            public CompletionStage<byte[]> getBody() {
                return result;
            }

            @Override
            public void onSubscribe(Flow.Subscription s) {
                subscription = s;
                s.request(Long.MAX_VALUE); // nothing to parse mid-stream: buffer fully, reject fast
            }

            @Override
            public void onNext(List<ByteBuffer> items) {
                if (result.isDone()) {
                    return; // already rejected
                }
                for (ByteBuffer buf : items) {
                    int n = buf.remaining();
                    if ((long) out.size() + n > max) {
                        subscription.cancel();
                        result.completeExceptionally(new IOException("snapshot larger than " + max + " bytes"));
                        return;
                    }
                    byte[] chunk = new byte[n];
                    buf.get(chunk);
                    out.write(chunk, 0, n);
                }
            }

            @Override
            public void onError(Throwable t) {
                result.completeExceptionally(t);
            }

            @Override
            public void onComplete() {
                result.complete(out.toByteArray());
            }
        };
    }

    /** Reads the decompressed body, aborting the moment it exceeds {@code max} (gzip-bomb guard). */
    private static String readCapped(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(64 * 1024);
        byte[] buf = new byte[16 * 1024];
        long total = 0;
        for (int n; (n = in.read(buf)) != -1; ) {
            total += n;
            if (total > max) {
                throw new IOException("snapshot larger than " + max + " bytes");
            }
            out.write(buf, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** {@code Retry-After} is delta-seconds or an HTTP-date; always returned in seconds. */
    static long retryAfterSeconds(String value, long nowMillis) {
        long delta = seconds(value);
        if (delta > 0 || value.trim().equals("0")) {
            return delta;
        }
        try {
            long at = ZonedDateTime.parse(value.trim(), DateTimeFormatter.RFC_1123_DATE_TIME)
                    .toInstant().toEpochMilli();
            return Math.max(0, (at - nowMillis + 999) / 1000);
        } catch (RuntimeException e) {
            return 0; // unparseable: no backoff hint
        }
    }

    private static long seconds(String value) {
        try {
            return Math.max(0, Long.parseLong(value.trim()));
        } catch (NumberFormatException e) {
            return 0; // an unparseable hint means no minimum interval, not a failure
        }
    }
}
