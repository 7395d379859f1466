package com.miviren.mod.mc;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

/** Reads a GameProfile's id and name in one place, for the mixins and the commands. */
public final class Compat {
    private Compat() {
    }

    public static UUID profileId(GameProfile profile) {
        return profile.getId();
    }

    public static String profileName(GameProfile profile) {
        return profile.getName();
    }
}
