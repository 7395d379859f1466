/*
 * Turns a player and its snapshot into lines of styled segments, and a store status into
 * translated strings. Every visible word goes through a translator key, and every color is a fixed
 * RGB int. The player report is a header followed by that player's rankings, sorted by the
 * snapshot's mode order. The status sheet builds its rows from the result, source, ago and in
 * helpers. No state is kept between calls.
 */
package com.miviren.mod.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Structured text reports. Builds segment lists and translated lines; the platform supplies styled components, icons, and layout. */
public final class Reports {
    /**
     * Separator placed between header and ranking parts; every use is drawn in the same dim grey,
     * 0x6F7D75.
     */
    private static final String DOT = " \u00b7 ";

    private Reports() {
    }

    /** Profile report: a header line, then one line per ranked mode in mode order. */
    public static List<List<Segment>> player(PlayerEntry player, Snapshot snapshot, Glyphs glyphs, Translator tr) {
        List<List<Segment>> lines = new ArrayList<>();

        List<Segment> header = new ArrayList<>();
        header.add(Segment.text(player.name(), 0xEAF2EC));
        Titles.Title title = player.title();
        header.add(Segment.text(DOT, 0x6F7D75));
        header.add(Segment.text(title.name(), title.rgb()));
        // A rank of zero or less drops both the rank text and its leading separator.
        if (player.rank() > 0) {
            header.add(Segment.text(DOT, 0x6F7D75));
            header.add(Segment.text(tr.tr("miviren.report.rank", player.rank()), 0xEAF2EC));
        }
        header.add(Segment.text(DOT, 0x6F7D75));
        header.add(Segment.text(tr.tr("miviren.report.points", player.points()), 0xEAF2EC));
        header.add(Segment.text(DOT, 0x6F7D75));
        // The region text is shown exactly as stored, while Regions.color normalizes it, so an
        // unlisted code still prints as-is but in grey.
        header.add(Segment.text(player.region(), Regions.color(player.region())));
        lines.add(header);

        // The entries are copied into a new list so sorting never touches the player's map; ties
        // in modeSort fall back to slug order, which keeps the output stable.
        List<Map.Entry<String, Ranking>> rankings = new ArrayList<>(player.rankings().entrySet());
        rankings.sort((a, b) -> {
            int bySort = Integer.compare(snapshot.modeSort(a.getKey()), snapshot.modeSort(b.getKey()));
            return bySort != 0 ? bySort : a.getKey().compareTo(b.getKey());
        });
        // With no rankings, the header is followed by a single grey, indented placeholder line.
        if (rankings.isEmpty()) {
            lines.add(List.of(Segment.text("  " + tr.tr("miviren.report.no_tiers"), 0x8C9A91)));
        }
        for (Map.Entry<String, Ranking> entry : rankings) {
            Ranking r = entry.getValue();
            // The resolved key feeds both the glyph lookup and the segment's iconKey, so the two
            // always match.
            String iconKey = glyphs.resolve(snapshot.iconKey(entry.getKey()));
            List<Segment> line = new ArrayList<>();
            line.add(Segment.text("  ", 0xEAF2EC));
            line.add(Segment.icon(glyphs.glyph(iconKey), iconKey));
            line.add(Segment.text(" " + snapshot.modeTitle(entry.getKey()) + ": ", 0xEAF2EC));
            line.add(Segment.text(r.displayLabel(), r.color()));
            // The peak text takes the peak tier's color but the current retired flag.
            if (r.peakBeatsCurrent()) {
                line.add(Segment.text(DOT, 0x6F7D75));
                line.add(Segment.text(tr.tr("miviren.report.peak", r.peakLabel()),
                        Tiers.color(r.peakTier(), r.peakPos(), r.retired())));
            }
            if (r.retired()) {
                line.add(Segment.text(DOT, 0x6F7D75));
                line.add(Segment.text(tr.tr("miviren.report.retired"), 0x8C9A91));
            }
            lines.add(line);
        }
        return lines;
    }

    /** The status sheet as translated lines. */
    public static List<String> status(SnapshotStore.Status s, long nowMillis, Translator tr) {
        List<String> out = new ArrayList<>();
        out.add(tr.tr("miviren.status.players", s.players()));
        out.add(tr.tr("miviren.status.data_version", s.dataVersion()));
        out.add(tr.tr("miviren.status.last_fetch", result(s, tr), ago(s.lastFetchMillis(), nowMillis, tr)));
        // A nextFetchMillis of zero or less counts as unscheduled; when a file source is set, the
        // row is left out entirely.
        if (s.nextFetchMillis() > 0) {
            out.add(tr.tr("miviren.status.next_fetch", in(s.nextFetchMillis(), nowMillis, tr)));
        } else if (s.file() == null) {
            // Nothing scheduled and no file source: say the fetcher is idle instead of leaving the row out.
            out.add(tr.tr("miviren.status.next_fetch.idle"));
        }
        out.add(tr.tr("miviren.status.api", s.apiBase()));
        out.add(tr.tr("miviren.status.source", source(s, tr)));
        return out;
    }

    /** The last fetch's outcome as a translated phrase. */
    public static String result(SnapshotStore.Status s, Translator tr) {
        // The outcome key completes the translation key, and the detail is passed along as its
        // argument.
        return tr.tr("miviren.status.result." + s.outcome().key(), s.detail());
    }

    /** Where in-memory data came from: the network, or a file. */
    public static String source(SnapshotStore.Status s, Translator tr) {
        return s.file() == null
                ? tr.tr("miviren.status.source.network")
                : tr.tr("miviren.status.source.file", s.file());
    }

    /** Coarse elapsed-time phrase: now, seconds, minutes or hours ago. */
    public static String ago(long thenMillis, long nowMillis, Translator tr) {
        if (thenMillis <= 0) {
            return tr.tr("miviren.status.never");
        }
        // For example, a 150000 ms gap gives 150 s, which is not under 120 but is under 7200, so
        // it reads as 2 minutes ago; a time in the future clamps to 0 and reads as now.
        long s = Math.max(0, (nowMillis - thenMillis) / 1000);
        if (s < 2) {
            return tr.tr("miviren.time.now");
        }
        if (s < 120) {
            return tr.tr("miviren.time.seconds_ago", s);
        }
        if (s < 7200) {
            return tr.tr("miviren.time.minutes_ago", s / 60);
        }
        return tr.tr("miviren.time.hours_ago", s / 3600);
    }

    /**
     * Rounds down, so a target 125 s ahead shows 2 minutes; a target already past clamps to 0
     * seconds.
     */
    private static String in(long atMillis, long nowMillis, Translator tr) {
        long s = Math.max(0, (atMillis - nowMillis) / 1000);
        return s < 120
                ? tr.tr("miviren.time.in_seconds", s)
                : tr.tr("miviren.time.in_minutes", s / 60);
    }
}
