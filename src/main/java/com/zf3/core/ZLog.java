/*
 * Static logging shortcuts over Logger: debug, warning and error pass the caller's tag through,
 * while log always uses the fixed tag ZF3.
 */
package com.zf3.core;

import logging.Logger;

public final class ZLog {
    private static final String TAG = "ZF3";

    private ZLog() {
    }

    public static void debug(String tag, String message) {
        Logger.debug(tag, message);
    }

    public static void warning(String tag, String message) {
        Logger.warn(tag, message);
    }

    public static void error(String tag, String message) {
        Logger.error(tag, message);
    }

    public static void log(String message) {
        Logger.log(TAG, message);
    }
}
