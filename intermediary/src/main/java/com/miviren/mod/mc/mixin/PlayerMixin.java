package com.miviren.mod.mc.mixin;

import com.miviren.mod.core.TagContext;
import com.miviren.mod.mc.Texts;

import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Decorates a player's name text at RETURN by replacing the returned value
 * through {@code cir.setReturnValue} when {@link Texts#tag} produced a new one.
 */
@Mixin(class_1657.class)
abstract class PlayerMixin {
  @Inject(method = "method_5476", at = @At("RETURN"), cancellable = true)
  private void miviren$decorate(CallbackInfoReturnable<class_2561> cir) {
    // Only client-side player entities are decorated.
    if (!((Object) this instanceof class_742 self)) return;
    class_2561 original = cir.getReturnValue();
    class_2561 decorated = Texts.tag(
        original, self.method_5667(), self.method_5820(), TagContext.NAMETAG);
    if (decorated != original) cir.setReturnValue(decorated);
  }
}
