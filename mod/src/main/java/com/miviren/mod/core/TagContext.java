/*
 * Names the surface a tag is requested for; format passes it to config.shows.
 */
package com.miviren.mod.core;

/** which rendering surface is asking for a tag — each has its own on/off switch */
public enum TagContext {
    NAMETAG, TAB
}
