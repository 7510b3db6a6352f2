/*
 * Stand-in for the Rong IM client library (io.rong.imlib), the chat SDK, which can't be had here;
 * no chat service is rebuilt. The client exists once a user connects through RongIM. It keeps the
 * user's blacklist in memory; no message ever arrives, so nothing is ever unread.
 */
package io.rong.imlib;

import java.util.HashSet;
import java.util.Set;

public class RongIMClient {
    private static final RongIMClient instance = new RongIMClient();
    private final Set<String> blacklist = new HashSet<String>();
    private boolean connected;

    public static RongIMClient getInstance() {
        return instance;
    }

    /** Accepts any non-empty token: there is no chat server to check it. */
    public static void connect(String token) {
        instance.connected = token != null && token.length() > 0;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class OperationCallback {
        public abstract void onSuccess();

        public abstract void onError(ErrorCode errorCode);
    }

    public enum ErrorCode {
        NOT_CONNECTED
    }

    public enum BlacklistStatus {
        IN_BLACK_LIST(0), NOT_IN_BLACK_LIST(1);

        private final int value;

        BlacklistStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public void getBlacklistStatus(String userId, ResultCallback<BlacklistStatus> callback) {
        if (!connected) {
            callback.onError(ErrorCode.NOT_CONNECTED);
        } else {
            callback.onSuccess(blacklist.contains(userId) ? BlacklistStatus.IN_BLACK_LIST : BlacklistStatus.NOT_IN_BLACK_LIST);
        }
    }

    public void addToBlacklist(String userId, OperationCallback callback) {
        changeBlacklist(userId, true, callback);
    }

    public void removeFromBlacklist(String userId, OperationCallback callback) {
        changeBlacklist(userId, false, callback);
    }

    private void changeBlacklist(String userId, boolean add, OperationCallback callback) {
        if (!connected) {
            callback.onError(ErrorCode.NOT_CONNECTED);
            return;
        }
        if (add) {
            blacklist.add(userId);
        } else {
            blacklist.remove(userId);
        }
        callback.onSuccess();
    }

    public int getTotalUnreadCount() {
        return 0;
    }

    public void clearMessagesUnreadStatus() {
    }
}
