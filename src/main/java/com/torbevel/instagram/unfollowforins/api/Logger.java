/*
 * Logging hooks whose log method discards every message it receives.
 */
package com.torbevel.instagram.unfollowforins.api;

public class Logger {
    static public void log(String tag, String msg) {
    }

    static public void logError(String msg) {
        log("error", msg);
    }
}
