/*
 * Stand-in for the live-video SDK's MediaInterface (no live-video service here): reports this
 * stand-in's version.
 */
package com.ycloud.live;

public class MediaInterface {
    public static String getSdkVersion() {
        return "stand-in";
    }
}
