/* Stand-in for the game's text Style: a colour and a font. */
package net.minecraft.network.chat;

import net.minecraft.resources.ResourceLocation;

public record Style(Integer color, ResourceLocation font) {
    public static final Style EMPTY = new Style(null, null);

    public Style withColor(int rgb) {
        return new Style(rgb, font);
    }

    public Style withFont(ResourceLocation font) {
        return new Style(color, font);
    }
}
