package com.miviren.mod.core;

/** The tier API's addresses. */
public final class Bvp {
    /** the snapshot's path under the API base */
    private static final String SNAPSHOT_PATH = "/v1/snapshot.json";

    private Bvp() {
    }

    /** The base trimmed, without trailing slashes; null gives "". */
    public static String trimBase(String base) {
        if (base == null) {
            return "";
        }
        String b = base.trim();
        while (b.endsWith("/")) {
            b = b.substring(0, b.length() - 1);
        }
        return b;
    }

    public static String snapshotUrl(String base) {
        return trimBase(base) + SNAPSHOT_PATH;
    }
}
