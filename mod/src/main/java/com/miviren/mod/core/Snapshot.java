package com.miviren.mod.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * An immutable view of the published rankings. The whole board arrives in one JSON
 * document, so replacing a board is a single swap and a failed parse never leaves a
 * half-built board.
 *
 * <p>The wire format is compact, and {@link #parse} reads it:
 *
 * <pre>{@code
 * { "v":1, "generated":1715000000, "data_version":1,
 *   "modes":[{"slug":"crystal","title":"Crystal","short":"CRS","icon":"crystal"}],
 *   "players":{ "<32-hex-uuid>": { "n":"name", "r":"eu", "p":1234, "k":600,
 *       "t":{ "crystal":[4,2,3,1,true] } } } }
 * }</pre>
 *
 * <p>A mode's {@code icon} is treated as an opaque key rather than trusted: anything that
 * doesn't look like a key becomes {@code generic}, and a player's region is passed through
 * {@link Regions#normalize}.
 */
public final class Snapshot {

    /** The empty board, used before the first successful fetch. */
    public static final Snapshot EMPTY = new Snapshot(0, 0, 0, Modes.DEFAULTS, List.of());

    /** A player name: letters, digits and underscores, {@code 1-16} chars. */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");
    private static final Pattern SLUG = Pattern.compile("[a-z0-9_]{1,32}");
    private static final Pattern ICON = Pattern.compile("[a-z0-9_]{1,32}");

    private final int formatVersion;
    private final long generated;
    private final long dataVersion;
    private final List<Mode> modes;
    private final Map<String, Mode> modesBySlug;
    private final Map<String, Integer> modeSort;
    private final Map<UUID, PlayerEntry> byUuid;
    private final Map<String, PlayerEntry> byName;

    public Snapshot(int formatVersion, long generated, long dataVersion,
                    List<Mode> modes, Collection<PlayerEntry> players) {
        this.formatVersion = formatVersion;
        this.generated = generated;
        this.dataVersion = dataVersion;
        // Keep whatever arrived, in arrival order.
        this.modes = List.copyOf(modes);

        Map<String, Mode> bySlug = new HashMap<>();
        Map<String, Integer> sort = new HashMap<>();
        for (int i = 0; i < this.modes.size(); i++) {
            Mode m = this.modes.get(i);
            // For a repeated slug the first mode wins, both for lookup and for sort position.
            if (bySlug.putIfAbsent(m.slug(), m) == null) {
                sort.put(m.slug(), i);
            }
        }
        this.modesBySlug = Collections.unmodifiableMap(bySlug);
        this.modeSort = Collections.unmodifiableMap(sort);

        Map<UUID, PlayerEntry> uuids = new HashMap<>();
        Map<String, PlayerEntry> names = new HashMap<>();
        for (PlayerEntry p : players) {
            uuids.put(p.uuid(), p);
            String key = p.name().toLowerCase(Locale.ROOT);
            // If two entries ever claim one name, the one with more points keeps it;
            // on a tie the earlier entry stays.
            PlayerEntry clash = names.get(key);
            if (clash == null || p.points() > clash.points()) names.put(key, p);
        }
        this.byUuid = Collections.unmodifiableMap(uuids);
        this.byName = Collections.unmodifiableMap(names);
    }

    public int formatVersion() { return formatVersion; }
    public long generated() { return generated; }
    public long dataVersion() { return dataVersion; }
    public List<Mode> modes() { return modes; }

    public Mode mode(String slug) { return modesBySlug.get(slug); }

    /** The board's sort position of a slug (its index in the mode list), or {@link Integer#MAX_VALUE} if unknown. */
    public int modeSort(String slug) {
        Integer i = modeSort.get(slug);
        return i == null ? Integer.MAX_VALUE : i;
    }

    /** The icon key for a slug, or {@code generic} when it isn't on the board. */
    public String iconKey(String slug) {
        Mode m = modesBySlug.get(slug);
        return m == null ? "generic" : m.icon();
    }

    /** The full title for a slug, falling back to the slug itself. */
    public String modeTitle(String slug) {
        Mode m = modesBySlug.get(slug);
        return m == null ? slug : m.title();
    }

    public PlayerEntry byUuid(UUID uuid) {
        return uuid == null ? null : byUuid.get(uuid);
    }

    /** Case-insensitive, matching how Minecraft names behave everywhere else. */
    public PlayerEntry byName(String name) {
        return name == null ? null : byName.get(name.toLowerCase(Locale.ROOT));
    }

    /** Every entry on the board. */
    public Collection<PlayerEntry> players() {
        return byUuid.values();
    }

    public int size() {
        return byUuid.size();
    }

    // --- parsing ---

    /**
     * Parses a tiers document, or returns {@code null} if it isn't one we can use.
     *
     * <p>An unknown future version is still parsed rather than refused.
     */
    public static Snapshot parse(String json) {
        if (json == null || json.isBlank()) return null;
        try {
            JsonElement rootEl = JsonParser.parseString(json);
            if (!rootEl.isJsonObject()) return null;
            JsonObject root = rootEl.getAsJsonObject();

            JsonElement playersEl = root.get("players");
            if (playersEl == null || !playersEl.isJsonObject()) return null; // HTML error page, wrong host, ...

            int v = (int) longOf(root.get("v"), 1);
            long generated = longOf(root.get("generated"), 0);
            long dataVersion = longOf(root.get("data_version"), 0);

            List<Mode> modes = parseModes(root.get("modes"));

            List<PlayerEntry> players = new ArrayList<>();
            for (Map.Entry<String, JsonElement> e : playersEl.getAsJsonObject().entrySet()) {
                PlayerEntry p = parsePlayer(e.getKey(), e.getValue());
                if (p != null) players.add(p);
            }

            return new Snapshot(v, generated, dataVersion, modes, players);
        } catch (RuntimeException | StackOverflowError ex) {
            // A bad document yields no board instead of an exception.
            return null;
        }
    }

    private static List<Mode> parseModes(JsonElement el) {
        if (el == null || !el.isJsonArray()) return Modes.DEFAULTS;
        List<Mode> out = new ArrayList<>();
        for (JsonElement item : el.getAsJsonArray()) {
            if (!item.isJsonObject()) continue;
            JsonObject o = item.getAsJsonObject();
            String slug = stringOf(o.get("slug"));
            if (slug == null || !SLUG.matcher(slug).matches()) continue;
            String title = clean(stringOf(o.get("title")), slug, 32);
            String shortName = clean(stringOf(o.get("short")), title, 8);
            String icon = stringOf(o.get("icon"));
            // A missing or malformed icon key becomes `generic` instead of dropping the mode.
            if (icon == null || !ICON.matcher(icon).matches()) icon = "generic";
            out.add(new Mode(slug, title, shortName, icon));
        }
        return out.isEmpty() ? Modes.DEFAULTS : out;
    }

    private static PlayerEntry parsePlayer(String keyText, JsonElement el) {
        UUID uuid = parseUuid(keyText);
        if (uuid == null || el == null || !el.isJsonObject()) return null;
        JsonObject o = el.getAsJsonObject();

        String name = stringOf(o.get("n"));
        if (name == null || !NAME.matcher(name).matches()) return null;

        String region = Regions.normalize(stringOf(o.get("r")));

        // `k` is the overall rank; both values are clamped to the non-negative int range.
        int points = (int) Math.max(0, Math.min(Integer.MAX_VALUE, longOf(o.get("p"), 0)));
        int overall = (int) Math.max(0, Math.min(Integer.MAX_VALUE, longOf(o.get("k"), 0)));

        Map<String, Ranking> rankings = new LinkedHashMap<>();
        JsonElement tEl = o.get("t");
        if (tEl != null && tEl.isJsonObject()) {
            for (Map.Entry<String, JsonElement> t : tEl.getAsJsonObject().entrySet()) {
                String slug = t.getKey();
                // An unrenderable slug is dropped here rather than surfacing as a broken tab.
                if (!SLUG.matcher(slug).matches()) continue;
                Ranking r = parseRanking(t.getValue());
                if (r != null) rankings.put(slug, r);
            }
        }

        return new PlayerEntry(uuid, name, region, points, overall, Collections.unmodifiableMap(rankings));
    }

    /**
     * Reads {@code [tier, pos]} or {@code [tier, pos, peak_tier, peak_pos, retired]}.
     * Anything malformed is skipped, not defaulted: a guessed tier is worse than an absent one.
     */
    private static Ranking parseRanking(JsonElement el) {
        if (el == null || !el.isJsonArray()) return null;
        JsonArray a = el.getAsJsonArray();
        if (a.size() < 2) return null;

        int tier = (int) longOf(a.get(0), -1);
        int pos = (int) longOf(a.get(1), -1);
        if (!Tiers.valid(tier, pos)) return null;

        int peakTier = a.size() > 2 ? (int) longOf(a.get(2), 0) : 0;
        int peakPos  = a.size() > 3 ? (int) longOf(a.get(3), 0) : 0;
        // A broken peak is dropped rather than the whole ranking: the current tier is real data.
        if (!Tiers.valid(peakTier, peakPos)) { peakTier = 0; peakPos = 0; }
        boolean retired = a.size() > 4 && truthy(a.get(4));

        return new Ranking(tier, pos, peakTier, peakPos, retired);
    }

    /** The 32-hex shape {@code uuid.replace("-", "")} produces; dashed input is accepted too. */
    public static UUID parseUuid(String s) {
        if (s == null) return null;
        String hex = s.length() == 36 ? s.replace("-", "") : s;
        if (hex.length() != 32) return null;
        for (int i = 0; i < 32; i++) {
            if (Character.digit(hex.charAt(i), 16) < 0) return null;
        }
        try {
            return new UUID(
                    Long.parseUnsignedLong(hex.substring(0, 16), 16),
                    Long.parseUnsignedLong(hex.substring(16), 16));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String stringOf(JsonElement el) {
        return el instanceof JsonPrimitive p && p.isString() ? p.getAsString() : null;
    }

    private static long longOf(JsonElement el, long fallback) {
        if (!(el instanceof JsonPrimitive p)) return fallback;
        try {
            if (p.isNumber()) {
                double d = p.getAsDouble();
                // Only whole, finite numbers are accepted.
                return (d == Math.rint(d) && !Double.isInfinite(d)) ? (long) d : fallback;
            }
            if (p.isString()) return Long.parseLong(p.getAsString().trim());
            if (p.isBoolean()) return p.getAsBoolean() ? 1 : 0;
        } catch (RuntimeException ignored) {
            // Fall through to the default.
        }
        return fallback;
    }

    private static boolean truthy(JsonElement el) {
        if (el instanceof JsonPrimitive p && p.isBoolean()) return p.getAsBoolean();
        return longOf(el, 0) != 0;
    }

    private static String clean(String s, String fallback, int max) {
        if (s == null) return fallback;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length() && out.length() < max; i++) {
            char c = s.charAt(i);
            // The data is rendered verbatim, so strip the client's own formatting code from it.
            if (c == '§') {
                i++;
                continue;
            }
            if (!Character.isISOControl(c)) out.append(c);
        }
        String t = out.toString().trim();
        return t.isEmpty() ? fallback : t;
    }
}
