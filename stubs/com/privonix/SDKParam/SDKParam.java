/*
 * Stand-in for the live-video SDK's start parameters (no live-video service here).
 */
package com.privonix.SDKParam;

public class SDKParam {
    public static class AppInfo {
        public int appKey, terminalType;
        public byte[] logPath, appVer;
    }
}
