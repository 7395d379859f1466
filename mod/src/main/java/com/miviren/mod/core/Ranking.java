package com.miviren.mod.core;

/** A single tier ranking: the current tier/pos, plus the peak — the highest tier the player has held
 * in this mode, which can exceed the current tier once they drop — and whether the player is retired. */
public record Ranking(int tier, int pos, int peakTier, int peakPos, boolean retired) {

    public String label() {
        return Tiers.label(tier, pos);
    }

    /** Current tier label, "R"-prefixed when retired ("RHT2"); the stored tier/pos are untouched. */
    public String displayLabel() {
        return retired ? "R" + label() : label();
    }

    /** Tier-then-pos sort key: LOWER value ⇒ stronger tier ranking. */
    public int sortKey() {
        return Tiers.sortKey(tier, pos);
    }

    /** True when a valid peak is present. */
    public boolean hasPeak() {
        return Tiers.valid(peakTier, peakPos);
    }

    /** The peak label to show (e.g. "HT1"), or null when no peak applies. */
    public String peakLabel() {
        return hasPeak() ? Tiers.label(peakTier, peakPos) : null;
    }

    /** True when the peak is STRICTLY stronger than the current tier — the only state worth showing a
     * peak line for. */
    public boolean peakBeatsCurrent() {
        return hasPeak() && Tiers.sortKey(peakTier, peakPos) < sortKey();
    }

    /** Points for the point breakdown: the peak's tier points when a peak is present, the current
     * tier's points otherwise. */
    public int points() {
        return hasPeak() ? Tiers.points(peakTier, peakPos) : Tiers.points(tier, pos);
    }

    /** Tier badge text color for the current tier and retirement state. */
    public int color() {
        return Tiers.color(tier, pos, retired);
    }
}
