package com.miviren.mod.core;

/**
 * Tier arithmetic. Tiers run 1 (strongest) to 5, each with a high (pos 1) and a low (pos 2) half, so
 * (0, 0) is no tier at all ("no peak").
 */
public final class Tiers {
    /** points per tier, in sort-key order: HT1, LT1, HT2, LT2 ... LT5 */
    private static final int[] POINTS = {60, 45, 30, 20, 10, 6, 4, 3, 2, 1};
    /** badge colours, in sort-key order */
    private static final int[] COLORS = {
            0xFFCF4A, 0xE0B43C, 0xDDE6EE, 0xAEB9C4, 0xF3A46B, 0xC98453,
            0x8FE3AE, 0x6DB58A, 0x9CA8FF, 0x7D87D1};
    private static final int RETIRED = 0x8C9A91;

    private Tiers() {
    }

    public static boolean valid(int tier, int pos) {
        return tier >= 1 && tier <= 5 && (pos == 1 || pos == 2);
    }

    /** "HT1" for (1, 1), "LT3" for (3, 2). */
    public static String label(int tier, int pos) {
        return (pos == 1 ? "HT" : "LT") + tier;
    }

    /** Lower is stronger: HT1 0, LT1 1, HT2 2 ... LT5 9. */
    public static int sortKey(int tier, int pos) {
        return (tier - 1) * 2 + (pos - 1);
    }

    /** Points a tier is worth; 0 for no tier. */
    public static int points(int tier, int pos) {
        return valid(tier, pos) ? POINTS[sortKey(tier, pos)] : 0;
    }

    /** Badge colour; retired tiers are grey. */
    public static int color(int tier, int pos, boolean retired) {
        return retired || !valid(tier, pos) ? RETIRED : COLORS[sortKey(tier, pos)];
    }
}
