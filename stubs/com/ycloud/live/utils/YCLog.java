/*
 * Stand-in for the live-video SDK's log settings (no live-video service here): nothing is logged.
 */
package com.ycloud.live.utils;

public class YCLog {
    public static void setDebug(boolean debug) {
    }

    public static void setFilePath(String path) {
    }

    public static void setSaveToFile(boolean save) {
    }
}
