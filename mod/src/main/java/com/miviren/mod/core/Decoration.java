package com.miviren.mod.core;

import java.util.List;

/** A tag to draw: the segments left and right of the name, and the slug of the mode shown. */
public record Decoration(List<Segment> left, List<Segment> right, String slug) {
}
