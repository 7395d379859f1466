/*
 * Checks that Snapshot.parse returns null for a document it cannot use, and otherwise drops each
 * bad mode, player or ranking on its own; also checks how Lookup.find matches players by id or by
 * name.
 */
package com.miviren.mod.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class SnapshotTest {

    @Test
    void unusableDocumentsGiveNoBoard() {
        // Null, blank, broken JSON, a top-level array, no players key and players given as an
        // array all give null.
        for (String bad : new String[] {null, " ", "not json {", "[1]", "{\"v\":1}", "{\"players\":[]}"}) {
            assertNull(Snapshot.parse(bad), bad);
        }
        // An empty players object still makes a board, and with no modes key that board uses the
        // Modes.DEFAULTS instance itself.
        assertSame(Modes.DEFAULTS, Snapshot.parse("{\"players\":{}}").modes());
    }

    @Test
    void dropsBadEntriesOneByOne() {
        Snapshot board = Snapshot.parse("""
                {"modes": [{"slug": "Bad Slug"}, {"slug": "sword", "icon": "../x"}],
                 "players": {
                   "not-a-uuid": {"n": "Ghost"},
                   "12b596a41c0d4021b0034d808a1a4704": {"n": "bad name!"},
                   "1bce6c4e8b584537aad0e2e0b4973304": {"n": "Alice", "r": "mars",
                     "t": {"sword": [2, 1, 9, 9], "axe": [7, 1], "crystal": "HT1"}}}}""");
        // Only Alice remains: the non-UUID key and the bad name are dropped, while her undashed
        // UUID key is accepted.
        assertEquals(1, board.size());
        assertEquals(List.of("sword"), board.modes().stream().map(Mode::slug).toList());
        assertEquals("generic", board.iconKey("sword"));
        // Names match regardless of case, region mars becomes UNKNOWN, and of her three rankings
        // only sword survives.
        PlayerEntry alice = board.byName("ALICE");
        assertEquals(Regions.UNKNOWN, alice.region());
        assertEquals(Set.of("sword"), alice.rankings().keySet());
        assertFalse(alice.ranking("sword").hasPeak());
    }

    @Test
    void trustsOnlyV4UuidsAndMatchesNamesOnlyWhenAllowed() {
        UUID online = UUID.fromString(TestSupport.ALICE);
        UUID offline = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes());
        PlayerEntry alice = new PlayerEntry(online, "Alice", "EU", 0, 0, Map.of());
        Snapshot board = new Snapshot(1, 0, 0, Modes.DEFAULTS, List.of(alice));

        assertSame(alice, Lookup.find(board, online, "someone", false));
        // The version 3 offline id is not trusted, so Alice matches only by name and only when the
        // flag allows it.
        assertNull(Lookup.find(board, offline, "Alice", false));
        assertSame(alice, Lookup.find(board, offline, "Alice", true));
        assertNull(Lookup.find(board, UUID.randomUUID(), "Alice", true));
    }
}
