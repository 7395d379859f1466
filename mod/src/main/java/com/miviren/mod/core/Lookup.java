package com.miviren.mod.core;

import java.util.UUID;

/**
 * The uuid-first lookup policy: a v4 uuid keys the lookup directly; any other (or absent) uuid is
 * untrusted, and then the name is used only when offline name matching is enabled.
 */
public final class Lookup {
    private Lookup() {}

    /** True only for a v4 uuid — the sole identity trusted to key the uuid lookup. */
    public static boolean trusted(UUID uuid) {
        return uuid != null && uuid.version() == 4;
    }

    /** Resolve a player from a trusted uuid, or else (if allowed) from the name. */
    public static PlayerEntry find(Snapshot snapshot, UUID uuid, String name, boolean offlineNameMatch) {
        if (snapshot == null) {
            return null;
        }
        if (trusted(uuid)) {
            return snapshot.byUuid(uuid);
        }
        return offlineNameMatch && name != null && !name.isEmpty() ? snapshot.byName(name) : null;
    }

    /**
     * Config-aware variant: resolves the effective name-match policy and delegates to
     * {@link #find(Snapshot, UUID, String, boolean)}.
     */
    public static PlayerEntry find(Snapshot snapshot, UUID uuid, String name, BvpConfig config) {
        return find(snapshot, uuid, name, config.effectiveOfflineNameMatch());
    }
}
