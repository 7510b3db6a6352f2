/*
 * Stand-in for the live-video SDK's platform manager (no live-video service here): the native SDK that would start it isn't
 * here, so it has no app id and no context, and Common's cache and device calls report that.
 */
package com.privonix.platform;

import android.content.Context;

public class PlatformManager {
    public static int getAppId() {
        return 0;
    }

    public static Context getContext() {
        return null;
    }
}
