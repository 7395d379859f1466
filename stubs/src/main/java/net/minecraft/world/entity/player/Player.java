/* Stand-in for the game's Player entity: its profile, uuid and display name. */
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.network.chat.Component;

public abstract class Player {
    private final GameProfile profile;

    protected Player(GameProfile profile) {
        this.profile = profile;
    }

    public UUID getUUID() {
        return profile.getId();
    }

    public String getScoreboardName() {
        return profile.getName();
    }

    /** the name shown on the nametag; PlayerMixin decorates what this returns */
    public Component getDisplayName() {
        return Component.literal(profile.getName());
    }
}
