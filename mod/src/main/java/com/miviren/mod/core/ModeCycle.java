package com.miviren.mod.core;

import java.util.List;
import java.util.Locale;

/**
 * The mode-selection state machine behind {@code /miviren mode cycle|set}, pure so it tests on a
 * plain JVM.
 *
 * <p>The cycle order is {@code [highest, ...modes]}: `cycle` walks it and wraps back to `highest`
 * after the last mode. Going to `highest` remembers (in {@link BvpConfig#cycleKeepsFallback}) whether
 * the previous selection used {@link DisplayMode#SELECTED_ELSE_HIGHEST}, so selecting a mode from
 * `highest` restores that fallback.
 */
public final class ModeCycle {
    /** The canonical mode-less view's slug. */
    public static final String HIGHEST = "highest";

    private ModeCycle() {
    }

    /**
     * Advances the selection one step through [highest, modes...] (wrapping) and applies it to
     * {@code config}. Returns the slug now selected.
     */
    public static String next(BvpConfig config, List<Mode> modes) {
        if (modes.isEmpty()) {
            config.update(c -> c.displayMode = DisplayMode.HIGHEST); // nothing to select: stays on highest
            return HIGHEST;
        }
        String now;
        if (config.displayMode == DisplayMode.HIGHEST) {
            now = modes.get(0).slug();
        } else {
            int i = indexOf(modes, config.selectedMode);
            if (i < 0) {
                now = modes.get(0).slug(); // a stale/missing slug repairs to the first mode
            } else {
                now = i + 1 < modes.size() ? modes.get(i + 1).slug() : HIGHEST; // past the last → wrap
            }
        }
        apply(config, now, modes);
        return now;
    }

    /**
     * Applies an explicit selection: {@code highest} (matching {@link #HIGHEST}) or a known mode slug.
     * Returns false for a null or unknown slug, leaving {@code config} untouched.
     */
    public static boolean apply(BvpConfig config, String choice, List<Mode> modes) {
        if (choice == null) {
            return false;
        }
        String s = choice.trim().toLowerCase(Locale.ROOT);
        if (s.equals(HIGHEST)) {
            config.update(c -> {
                // Entering highest from a selection: remember whether that selection kept the fallback.
                // Already on highest: leave the bit untouched.
                if (c.displayMode != DisplayMode.HIGHEST) {
                    c.cycleKeepsFallback = c.displayMode == DisplayMode.SELECTED_ELSE_HIGHEST;
                }
                c.displayMode = DisplayMode.HIGHEST;
            });
            return true;
        }
        if (indexOf(modes, s) < 0) {
            return false;
        }
        config.update(c -> {
            // Keep the highest fallback if it is on now, or if it was on before going to highest.
            boolean fallback = c.displayMode == DisplayMode.SELECTED_ELSE_HIGHEST
                    || (c.displayMode == DisplayMode.HIGHEST && c.cycleKeepsFallback);
            c.displayMode = fallback ? DisplayMode.SELECTED_ELSE_HIGHEST : DisplayMode.SELECTED;
            c.selectedMode = s;
        });
        return true;
    }

    /** The currently selected slug {@code config} resolves to ({@code highest} or a selected mode). */
    public static String current(BvpConfig config) {
        return config.displayMode == DisplayMode.HIGHEST ? HIGHEST : config.selectedMode;
    }

    private static int indexOf(List<Mode> modes, String slug) {
        for (int i = 0; i < modes.size(); i++) {
            if (modes.get(i).slug().equals(slug)) {
                return i;
            }
        }
        return -1;
    }
}
