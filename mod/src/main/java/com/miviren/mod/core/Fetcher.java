package com.miviren.mod.core;

/** One way to get the snapshot document: the tier API over HTTP, or a local file. */
public interface Fetcher {

    /** Asks for the document at {@code url}, sending {@code etag} (may be null) for a conditional answer. */
    Result fetch(String url, String etag) throws Exception;

    /** True for a fetcher that costs the API nothing, so fetch limits and the active switch do not apply. */
    default boolean free() {
        return false;
    }

    /** One answer: the status, the body (200 only), its ETag and the server's two timing hints, in seconds. */
    record Result(int status, String body, String etag, long retryAfterSeconds, long minIntervalSeconds) {
    }
}
