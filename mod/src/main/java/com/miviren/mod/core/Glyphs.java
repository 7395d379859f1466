package com.miviren.mod.core;

import java.util.Map;

/** The icons of the mod's icon font (assets/miviren/font/icons.json): one private-use character per key. */
public final class Glyphs {
    private static final String GENERIC = "generic";

    private static final Map<String, Character> GLYPHS = Map.of(
            "crystal", '\uE000',
            "sword", '\uE001',
            "axe", '\uE002',
            "uhc", '\uE003',
            "pot", '\uE004',
            "nethpot", '\uE005',
            "smp", '\uE006',
            "mace", '\uE007',
            GENERIC, '\uE008');

    /** The key itself when the font has a glyph for it, else {@code generic}. */
    public String resolve(String iconKey) {
        return iconKey != null && GLYPHS.containsKey(iconKey) ? iconKey : GENERIC;
    }

    public char glyph(String key) {
        return GLYPHS.get(resolve(key));
    }
}
