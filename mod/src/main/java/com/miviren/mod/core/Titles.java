package com.miviren.mod.core;

/** The title a player's total points earn. */
public final class Titles {
    /** A title and its colour. */
    public record Title(String name, int rgb) {
    }

    /** strongest first, each with the points it takes */
    private static final int[] MIN_POINTS = {400, 250, 100, 50, 20, 10, 0};
    private static final Title[] TITLES = {
            new Title("Grandmaster", 0xFFCF4A),
            new Title("Master", 0xFF8A3D),
            new Title("Ace", 0xD58CFF),
            new Title("Specialist", 0x3FD0FF),
            new Title("Cadet", 0x4DDC7A),
            new Title("Novice", 0xEAF2EC),
            new Title("Rookie", 0x8C9A91)};

    private Titles() {
    }

    public static Title forPoints(int points) {
        for (int i = 0; i < MIN_POINTS.length; i++) {
            if (points >= MIN_POINTS[i]) {
                return TITLES[i];
            }
        }
        return TITLES[TITLES.length - 1];
    }
}
