/*
 * Stand-in for the Rong IM kit (io.rong.imkit), the chat SDK's screens, which can't be had here;
 * no chat service is rebuilt. There is an instance while the client is connected; it keeps the
 * names and avatars the app hands it for the people it chats with.
 */
package io.rong.imkit;

import io.rong.imlib.RongIMClient;

import java.util.HashMap;
import java.util.Map;

public class RongIM {
    private static final RongIM instance = new RongIM();
    private final Map<String, String[]> users = new HashMap<String, String[]>();

    public static RongIM getInstance() {
        return RongIMClient.getInstance().isConnected() ? instance : null;
    }

    public RongIMClient getRongIMClient() {
        return RongIMClient.getInstance();
    }

    public void refreshUserInfoCache(String userId, String name, String portraitUri) {
        users.put(userId, new String[] { name, portraitUri });
    }

    /** The name last handed on for this user, or null. */
    public String getUserName(String userId) {
        String[] user = users.get(userId);
        return user == null ? null : user[0];
    }
}
