package com.miviren.mod.core;

/**
 * A tier mode. {@code slug} is the accepted spelling for the command, {@code icon} names an
 * overlay-icon key, and {@code shortName} is the short badge text.
 */
public record Mode(String slug, String title, String shortName, String icon) {
}
