/*
 * Hooks the return of the Tab-list overlay's name lookup for one entry and passes the computed
 * name, with that entry's profile id and name, to Texts.tag in the TAB context.
 */
package com.miviren.mod.mc.mixin;

import com.miviren.mod.core.TagContext;
import com.miviren.mod.mc.Compat;
import com.miviren.mod.mc.Texts;
import com.mojang.authlib.GameProfile;

import net.minecraft.class_2561;
import net.minecraft.class_355;
import net.minecraft.class_640;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Decorates the name shown for a player's Tab-list entry. */
@Mixin(class_355.class)
abstract class PlayerTabOverlayMixin {
  @Inject(method = "method_1918", at = @At("RETURN"), cancellable = true)
  private void miviren$decorate(class_640 info, CallbackInfoReturnable<class_2561> cir) {
    GameProfile profile = info.method_2966();
    class_2561 original = cir.getReturnValue();
    class_2561 decorated = Texts.tag(
        original, Compat.profileId(profile), Compat.profileName(profile), TagContext.TAB);
    // The check compares references, so the overlay's value is replaced only when tag returns a
    // different object; an equal but newly built text still replaces it.
    if (decorated != original) cir.setReturnValue(decorated);
  }
}
