/*
 * Runs after the tab overlay builds a row's name. It passes that name, with the row's profile id
 * and profile name, through Texts.tag in the TAB context, and replaces the returned name only when
 * a different component comes back.
 */
package com.miviren.mod.mc.mixin;

import com.miviren.mod.core.TagContext;
import com.miviren.mod.mc.Compat;
import com.miviren.mod.mc.Texts;
import com.mojang.authlib.GameProfile;

import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Decorates the tab-list (TAB key) row name for each player with its tag, looked up by the
 * player's profile id and name.
 */
@Mixin(PlayerTabOverlay.class)
abstract class PlayerTabOverlayMixin {

    @Inject(method = "getNameForDisplay", at = @At("RETURN"), cancellable = true)
    private void miviren$decorate(PlayerInfo info, CallbackInfoReturnable<Component> cir) {
        GameProfile profile = info.getProfile();
        Component original = cir.getReturnValue();
        // The profile's id and name are read through Compat rather than from GameProfile directly.
        Component decorated = Texts.tag(original, Compat.profileId(profile), Compat.profileName(profile), TagContext.TAB);

        // This is a reference comparison: if Texts.tag hands back the same instance, the vanilla
        // return value is kept as is.
        if (decorated != original) {
            cir.setReturnValue(decorated);
        }
    }
}
