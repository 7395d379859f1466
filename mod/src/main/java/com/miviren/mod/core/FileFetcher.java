package com.miviren.mod.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Reads the snapshot from a local file instead of the API; a missing file fails the fetch. */
public final class FileFetcher implements Fetcher {
    private final Path file;

    public FileFetcher(Path file) {
        this.file = file;
    }

    @Override
    public Result fetch(String url, String etag) throws IOException {
        return new Result(200, Files.readString(file, StandardCharsets.UTF_8), null, 0L, 0L);
    }

    @Override
    public boolean free() {
        return true;
    }
}
