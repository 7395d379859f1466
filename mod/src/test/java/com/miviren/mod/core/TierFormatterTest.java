/*
 * Checks TierFormatter: choose picks which mode's ranking to show from the display mode and the
 * retired setting, and format puts the tag and its mode glyph on the configured side, or returns
 * null when that context is switched off.
 */
package com.miviren.mod.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class TierFormatterTest {
    /** LT2 in sword and axe (a tie), a retired HT1 in mace */
    private final PlayerEntry player = new PlayerEntry(UUID.randomUUID(), "Alice", "EU", 0, 0, Map.of(
            "axe", new Ranking(2, 2, 0, 0, false),
            "sword", new Ranking(2, 2, 0, 0, false),
            "mace", new Ranking(1, 1, 0, 0, true)));
    private final Snapshot board = new Snapshot(1, 0, 0, Modes.DEFAULTS, List.of(player));
    /**
     * JUnit makes a new instance for each test, so every test starts from a fresh config and may
     * change it freely.
     */
    private final BvpConfig config = new BvpConfig();

    private String chosen() {
        TierFormatter.Choice choice = TierFormatter.choose(player, board, config);
        return choice == null ? null : choice.slug();
    }

    @Test
    void choosesTheModeByDisplayMode() {
        // By default retired rankings count, so the retired HT1 in mace outranks both LT2s.
        assertEquals("mace", chosen());
        config.showRetired = false;
        assertEquals("sword", chosen()); // the tie goes to the board's mode order, not the alphabet

        config.displayMode = DisplayMode.SELECTED;
        config.selectedMode = "mace";
        // SELECTED gives null, with no fallback, when the chosen ranking is hidden as retired or,
        // for crystal, absent.
        assertNull(chosen());
        config.selectedMode = "crystal";
        assertNull(chosen());
        config.displayMode = DisplayMode.SELECTED_ELSE_HIGHEST;
        // SELECTED_ELSE_HIGHEST falls back to the highest, sword, when crystal has no ranking, but
        // takes axe once axe is selected, tie or not.
        assertEquals("sword", chosen());
        config.selectedMode = "axe";
        assertEquals("axe", chosen());
    }

    @Test
    void placesTheTagAndItsIconOnTheConfiguredSide() {
        config.showRetired = false;
        char sword = new Glyphs().glyph("sword");
        TierFormatter formatter = new TierFormatter(new Glyphs());

        Decoration left = formatter.format(player, board, config, TagContext.NAMETAG);
        assertEquals(sword + " LT2 | ", Segment.plain(left.left()));
        assertEquals(List.of(), left.right());

        config.position = Position.RIGHT;
        Decoration right = formatter.format(player, board, config, TagContext.TAB);
        assertEquals(" | LT2 " + sword, Segment.plain(right.right()));
        assertEquals(List.of(), right.left());

        config.tabList = false;
        assertNull(formatter.format(player, board, config, TagContext.TAB));
    }
}
