/*
 * Sends debug and warning messages, with or without a Throwable, to one shared TaggedLogger tagged
 * "Games" that is created once when the class loads.
 */
package games;

import config.Flag;
import logging.TaggedLogger;

public final class GamesLog {
    private static final TaggedLogger logger;

    static {
        logger = new TaggedLogger("Games");
        // Registers a boolean flag defaulting to false during class loading; its value is not read
        // here.
        Flag.booleanFlag("games.play_games_dogfood", false);
    }

    public static void logDebug(String tag, String message) {
        logger.debug(tag, message);
    }

    public static void logWarn(String tag, String message) {
        logger.warn(tag, message);
    }

    public static void logDebugWithError(String tag, String message, Throwable t) {
        logger.debugWithError(tag, message, t);
    }

    public static void logWarnWithError(String tag, String message, Throwable t) {
        logger.warnWithError(tag, message, t);
    }
}
