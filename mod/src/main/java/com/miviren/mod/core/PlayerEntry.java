package com.miviren.mod.core;

import java.util.Map;
import java.util.UUID;

/** One player in a snapshot. */
public record PlayerEntry(UUID uuid, String name, String region, int points, int rank,
                          Map<String, Ranking> rankings) {

    public Titles.Title title() {
        return Titles.forPoints(points);
    }

    /** The ranking for {@code slug}, or null if this player is unranked in that mode. */
    public Ranking ranking(String slug) {
        return rankings.get(slug);
    }
}
