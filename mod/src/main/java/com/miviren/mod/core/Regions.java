package com.miviren.mod.core;

import java.util.Locale;
import java.util.Map;

/** Region codes + colors. Unknown/absent region → grey. */
public final class Regions {
    /** Neutral code for an absent/unknown region — drawn grey (see {@link #color}). */
    public static final String UNKNOWN = "??";

    private static final Map<String, Integer> COLORS = Map.of(
            "NA", 0xFF5D6C,
            "EU", 0x4DDC7A,
            "SA", 0xFFB02E,
            "AS", 0xD58CFF,
            "OC", 0x3FD0FF,
            "ME", 0xFFE066,
            "AF", 0xFF8A3D,
            UNKNOWN, 0x8C9A91);

    private Regions() {
    }

    /** The stored code, uppercased; anything unlisted (or null) collapses to {@link #UNKNOWN}. */
    public static String normalize(String code) {
        if (code == null) {
            return UNKNOWN;
        }
        String c = code.trim().toUpperCase(Locale.ROOT);
        return COLORS.containsKey(c) ? c : UNKNOWN;
    }

    /** RGB for a region code; unknown/null → grey (see {@link #normalize}). */
    public static int color(String code) {
        return COLORS.get(normalize(code));
    }
}
