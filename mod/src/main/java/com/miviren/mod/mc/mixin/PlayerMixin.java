package com.miviren.mod.mc.mixin;

import com.miviren.mod.core.TagContext;
import com.miviren.mod.mc.Texts;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Decorates the player's display name, used for the nametag, with its tag. Only client-side players
 * ({@link AbstractClientPlayer}) are decorated; any other player instance is left untouched.
 */
@Mixin(Player.class)
abstract class PlayerMixin {

    @Inject(method = "getDisplayName", at = @At("RETURN"), cancellable = true)
    private void miviren$decorate(CallbackInfoReturnable<Component> cir) {
        if (!((Object) this instanceof AbstractClientPlayer player)) {
            return;
        }

        Component original = cir.getReturnValue();
        Component decorated = Texts.tag(original, player.getUUID(), player.getScoreboardName(), TagContext.NAMETAG);

        if (decorated != original) {
            cir.setReturnValue(decorated);
        }
    }
}
