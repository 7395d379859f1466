package com.miviren.mod.mc;

import com.miviren.mod.core.Decoration;
import com.miviren.mod.core.Lookup;
import com.miviren.mod.core.PlayerEntry;
import com.miviren.mod.core.Segment;
import com.miviren.mod.core.Snapshot;
import com.miviren.mod.core.TagContext;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;

/** Turns segments into the game's text components. */
public final class Texts {
    /** the mod's icon font, {@code assets/miviren/font/icons.json} */
    private static final ResourceLocation ICON_FONT = ResourceLocation.fromNamespaceAndPath("miviren", "icons");

    private Texts() {
    }

    /**
     * The player's name with its tier tag: left segments, the original, right segments. The original
     * itself when there is nothing to show, so callers can compare by identity.
     */
    public static Component tag(Component original, UUID uuid, String name, TagContext ctx) {
        MivirenClient mod = MivirenClient.instance();
        if (mod == null) {
            return original;
        }
        Snapshot snapshot = mod.store.snapshot();
        PlayerEntry player = Lookup.find(snapshot, uuid, name, mod.config);
        Decoration tag = mod.formatter.format(player, snapshot, mod.config, ctx);
        if (tag == null) {
            return original;
        }
        return line(tag.left()).append(original).append(line(tag.right()));
    }

    /** The segments as one component, each in its colour, icons in the icon font. */
    public static MutableComponent line(List<Segment> segments) {
        MutableComponent out = Component.empty();
        for (Segment segment : segments) {
            Style style = Style.EMPTY.withColor(segment.rgb());
            out.append(Component.literal(segment.text()).setStyle(segment.icon() ? style.withFont(ICON_FONT) : style));
        }
        return out;
    }
}
