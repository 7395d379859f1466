/*
 * Checks ModeCycle on a default config with a two-mode list. Cycling from crystal under
 * selectedElseHighest goes to sword, then highest, then back to crystal with selectedElseHighest
 * restored, and a selected slug missing from the list restarts at the first mode. An unknown slug
 * leaves the default highest in place, while a padded, mixed-case slug is accepted and switches
 * the config to selected.
 */
package com.miviren.mod.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ModeCycleTest {
    private final List<Mode> modes = Modes.DEFAULTS.subList(0, 2); // crystal, sword
    private final BvpConfig config = new BvpConfig();

    @Test
    void cycleWrapsToHighestAndKeepsTheFallbackAcrossIt() {
        config.displayMode = DisplayMode.SELECTED_ELSE_HIGHEST;
        config.selectedMode = "crystal";
        assertEquals("sword", ModeCycle.next(config, modes));
        assertEquals("highest", ModeCycle.next(config, modes));
        assertTrue(config.cycleKeepsFallback);
        assertEquals("crystal", ModeCycle.next(config, modes));
        assertEquals(DisplayMode.SELECTED_ELSE_HIGHEST, config.displayMode);

        config.selectedMode = "gone";
        // "gone" is not in the list, so cycling starts again from the first mode.
        assertEquals("crystal", ModeCycle.next(config, modes));
    }

    @Test
    void anUnknownSlugChangesNothing() {
        assertFalse(ModeCycle.apply(config, "bogus", modes));
        assertEquals("highest", ModeCycle.current(config));
        assertTrue(ModeCycle.apply(config, " Sword ", modes));
        assertEquals(DisplayMode.SELECTED, config.displayMode);
        assertEquals("sword", ModeCycle.current(config));
    }
}
