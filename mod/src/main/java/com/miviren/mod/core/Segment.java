package com.miviren.mod.core;

import java.util.List;

/**
 * One piece of styled report text. Reports are built as segments so the structure (which icon belongs
 * between which words) is pure and unit-testable; the platform layer converts segments to its text and
 * icon components.
 */
public record Segment(String text, int rgb, boolean icon, String iconKey) {

    /** RGB for icon segments: icons always render white (full brightness), untinted. */
    public static final int ICON_RGB = 0xFFFFFF;

    public static Segment text(String text, int rgb) {
        return new Segment(text, rgb & 0xFFFFFF, false, null);
    }

    public static Segment icon(char glyph, String iconKey) {
        return new Segment(String.valueOf(glyph), ICON_RGB, true, iconKey);
    }

    public static String plain(List<Segment> segments) {
        StringBuilder b = new StringBuilder();
        for (Segment s : segments) {
            b.append(s.text());
        }
        return b.toString();
    }
}
