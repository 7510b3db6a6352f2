/*
 * Stand-in for the push SDK's connection state (the push service isn't rebuilt here): keeps none.
 */
package com.igexin.push.core.manager;

public class PushStateManager {
    private static final PushStateManager instance = new PushStateManager();

    public static PushStateManager getInstance() {
        return instance;
    }

    public void setConnected(boolean connected) {
    }
}
