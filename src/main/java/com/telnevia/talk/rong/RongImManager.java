package com.telnevia.talk.rong;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.database.LocalDb;

import com.telnevia.talk.cache.store.MsgCache;

import io.rong.imkit.RongIM;
import io.rong.imkit.fragment.ConversationListFragment;
import io.rong.imlib.RongIMClient;

/**
 * The chat (Rong IM) session of the signed-in user: its token, and whether the session should be
 * up. UserKeys.UserExtraState hands both on once the user's extras arrive. The session is up only
 * with a token and while the user receives chat (the "all" and "chat" switches of the
 * notification settings).
 */
public final class RongImManager {

    private static String token = "";
    private static boolean loggedIn;
    private static boolean receiveChat = true;

    private RongImManager() {
    }

    public static void saveToken(String ryToken) {
        token = ryToken == null ? "" : ryToken;
    }

    /** Up only with a token. */
    public static void setLoggedIn(boolean on) {
        loggedIn = on && token.length() > 0;
        if (loggedIn && receiveChat) {
            RongIMClient.connect(token);
        } else {
            RongIMClient.getInstance().disconnect();
        }
    }

    public static boolean isConnected() {
        return RongIM.getInstance() != null;
    }

    /** Reads the switches NotifySettingsFragment keeps (2 is off) and applies them. */
    public static void saveMessageSettings() {
        LocalDb.LocalMapStore switches = new LocalDb.LocalMapStore("msg_switch");
        setReceiveChat(switches.getInt("all") != 2 && switches.getInt("chat") != 2);
    }

    public static void setReceiveChat(boolean on) {
        receiveChat = on;
        setLoggedIn(loggedIn);
    }

    /** type 1: system messages, 2: chat, 3 (the account tab): either. */
    public static boolean hasUnreadMessages(int type) {
        boolean messages = type != 2 && MsgCache.getUnreadCount() > 0;
        boolean chat = type != 1 && isConnected() && RongIMClient.getInstance().getTotalUnreadCount() > 0;
        return messages || chat;
    }

    public static void clearAllUnread() {
        RongIMClient.getInstance().clearMessagesUnreadStatus();
    }

    public static void refreshUserInfo(String userId, String nickName, String avatar) {
        if (isConnected()) {
            RongIM.getInstance().refreshUserInfoCache(userId, nickName, avatar);
        }
    }

    /** Opens the private conversation with the user; false while the chat session is down. */
    public static boolean startPrivateChat(Activity activity, String userId, String nickName) {
        if (!isConnected()) {
            return false;
        }
        Uri uri = Uri.parse("rong://" + activity.getApplicationInfo().packageName).buildUpon()
                .appendPath("conversation").appendPath("private")
                .appendQueryParameter("targetId", userId).appendQueryParameter("title", nickName).build();
        // ConversationActivity takes this URI (the manifest's rong:// filter).
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri).setPackage(activity.getPackageName()));
        return true;
    }

    public static ConversationListFragment getConversationListFragment() {
        return new ConversationListFragment();
    }
}
