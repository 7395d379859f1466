/*
 * Sends the mod's log lines to one JDK logger named miviren, at info or warning level, optionally
 * with a throwable and its stack trace.
 */
package com.miviren.mod.core;

import java.util.logging.Level;
import java.util.logging.Logger;

/** The mod's log, over the JDK's own logging. */
public final class BvpLog {
    private static final Logger LOG = Logger.getLogger("miviren");

    private BvpLog() {
    }

    public static void info(String message) {
        LOG.info(message);
    }

    public static void warn(String message) {
        LOG.warning(message);
    }

    public static void warn(String message, Throwable error) {
        LOG.log(Level.WARNING, message, error);
    }
}
