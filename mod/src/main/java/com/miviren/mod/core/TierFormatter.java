/*
 * Turns a player's rankings into drawable tag segments. format checks config.shows for the
 * context, picks one Choice with choose, and builds the segments from that Choice with
 * tagSegments. It then adds the separator and puts the result in the left or right list of a
 * Decoration, depending on position. choose, selected and highest are static and use only their
 * arguments; the Glyphs instance is the only state, used to resolve icon keys and glyphs.
 */
package com.miviren.mod.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The tag engine: decides WHICH mode a player is shown in, builds the segment list, and places it left or
 * right of the name.
 *
 * <p><b>Mode selection</b> has three behaviours ({@link BvpConfig#displayMode}):
 * <ul>
 *   <li>{@code highest} — the ranking with the lowest {@link Ranking#sortKey()}; ties fall to the
 *       snapshot's mode sort order, then alphabetically. Retired rankings are only candidates when
 *       showRetired is on.</li>
 *   <li>{@code selected} — only the chosen mode; if the player holds nothing there (or the ranking is
 *       retired with showRetired off), nothing is shown at all.</li>
 *   <li>{@code selectedElseHighest} — the chosen mode when the player has it, otherwise the highest.</li>
 * </ul>
 *
 * <p><b>Tag layout</b>: [icon]&nbsp;label [&nbsp;↑peak] [&nbsp;region], with the icon trailing instead
 * when the tag sits on the right. The peak is only shown when it beats the current tier.
 */
public final class TierFormatter {
    /** the separator between the tag and the player name (spaces included) */
    public static final String SEPARATOR = " | ";
    /**
     * Placed directly before the peak label, after a space.
     */
    public static final String PEAK_ARROW = "↑";

    private final Glyphs glyphs;

    public TierFormatter(Glyphs glyphs) {
        this.glyphs = glyphs;
    }

    public Glyphs glyphs() {
        return glyphs;
    }

    /** The chosen mode: its slug and the player's ranking in it. */
    public record Choice(String slug, Ranking ranking) {}

    /**
     * Build the tag for a player in the given context, or null when nothing should be drawn (overlay off for
     * the context, no player, or no mode to show). Icon and label derive from ONE Choice.
     */
    public Decoration format(PlayerEntry player, Snapshot snapshot, BvpConfig config, TagContext ctx) {
        // A null player or a context that is switched off returns before any lookup.
        if (player == null || !config.shows(ctx)) {
            return null;
        }
        Choice choice = choose(player, snapshot, config);
        if (choice == null) {
            return null;
        }
        List<Segment> tag = tagSegments(choice, player, snapshot, config);
        Segment separator = Segment.text(SEPARATOR, 0x6F7D75);
        List<Segment> segments = new ArrayList<>(tag.size() + 1);
        if (config.position == Position.RIGHT) {
            segments.add(separator); // right side: the separator leads the tag
            segments.addAll(tag);
            // The slug of the chosen mode travels with the Decoration.
            return new Decoration(List.of(), segments, choice.slug());
        } else {
            segments.addAll(tag);
            segments.add(separator); // left side: the separator trails the tag
            return new Decoration(segments, List.of(), choice.slug());
        }
    }

    /** the chosen mode per displayMode; null = nothing to show for this player right now */
    public static Choice choose(PlayerEntry player, Snapshot snapshot, BvpConfig config) {
        // A null snapshot is replaced by EMPTY only for the highest path; selected does not read
        // the snapshot.
        Snapshot board = snapshot != null ? snapshot : Snapshot.EMPTY;
        // default covers the highest mode and any other value.
        return switch (config.displayMode) {
            case SELECTED -> selected(player, config);
            case SELECTED_ELSE_HIGHEST -> {
                Choice chosen = selected(player, config);
                yield chosen != null ? chosen : highest(player, board, config.showRetired);
            }
            default -> highest(player, board, config.showRetired);
        };
    }

    private static Choice selected(PlayerEntry player, BvpConfig config) {
        Ranking ranking = player.ranking(config.selectedMode);
        // A missing ranking, or a retired one with showRetired off, means nothing is shown; in
        // selectedElseHighest that leads to the fallback instead.
        if (ranking == null || (ranking.retired() && !config.showRetired)) {
            return null;
        }
        return new Choice(config.selectedMode, ranking);
    }

    /** the best standing across all known modes: lowest {@link Ranking#sortKey()}, snapshot-sort/alpha tie-break */
    public static Choice highest(PlayerEntry player, Snapshot snapshot, boolean includeRetired) {
        Choice best = null;
        // Map order does not change the result, because better breaks every tie down to the slug;
        // no rankings, or only excluded retired ones, give null.
        for (Map.Entry<String, Ranking> entry : player.rankings().entrySet()) {
            Ranking ranking = entry.getValue();
            if (ranking.retired() && !includeRetired) {
                continue;
            }
            if (best == null || better(entry.getKey(), ranking, best, snapshot)) {
                best = new Choice(entry.getKey(), ranking);
            }
        }
        return best;
    }

    private static boolean better(String slug, Ranking ranking, Choice current, Snapshot snapshot) {
        // A lower sortKey wins outright; equal keys go on to the mode sort order.
        int byTier = Integer.compare(ranking.sortKey(), current.ranking().sortKey());
        if (byTier != 0) {
            return byTier < 0;
        }
        int bySort = Integer.compare(snapshot.modeSort(slug), snapshot.modeSort(current.slug()));
        if (bySort != 0) {
            return bySort < 0;
        }
        // Last tie-break: with equal sortKey and equal mode sort, the slug "alpha" beats "beta".
        return slug.compareTo(current.slug()) < 0;
    }

    /**
     * The tag WITHOUT the separator, in reading order: icon, label, peak, region. On the left the icon
     * leads the label; on the right it trails it.
     */
    public List<Segment> tagSegments(Choice choice, PlayerEntry player, Snapshot snapshot, BvpConfig config) {
        Ranking ranking = choice.ranking();
        List<Segment> segments = new ArrayList<>(6);
        boolean iconLeads = config.position != Position.RIGHT;
        // the resolved glyph key rides on the icon segment
        String iconKey = glyphs.resolve(snapshot == null ? "generic" : snapshot.iconKey(choice.slug()));
        if (config.icons && iconLeads) {
            segments.add(Segment.icon(glyphs.glyph(iconKey), iconKey));
            segments.add(Segment.text(" ", 0xEAF2EC));
        }
        segments.add(Segment.text(ranking.displayLabel(), ranking.color()));
        // The peak appears only with showPeak on and when peakBeatsCurrent holds, colored by its
        // own tier and position.
        if (config.showPeak && ranking.peakBeatsCurrent()) {
            segments.add(Segment.text(" " + PEAK_ARROW + ranking.peakLabel(),
                    Tiers.color(ranking.peakTier(), ranking.peakPos(), ranking.retired())));
        }
        if (config.showRegion) {
            // The region text is colored by Regions.color for that region.
            segments.add(Segment.text(" " + player.region(), Regions.color(player.region())));
        }
        // On the right side a space goes before the trailing icon, mirroring the left-side order.
        if (config.icons && !iconLeads) {
            segments.add(Segment.text(" ", 0xEAF2EC));
            segments.add(Segment.icon(glyphs.glyph(iconKey), iconKey));
        }
        return segments;
    }
}
