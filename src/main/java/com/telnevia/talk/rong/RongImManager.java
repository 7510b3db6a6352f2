package com.telnevia.talk.rong;

/**
 * The chat (Rong IM) session of the signed-in user: its token, and whether the session should be
 * up. UserKeys.UserExtraState hands both on once the user's extras arrive.
 */
public final class RongImManager {

    private static String token = "";
    private static boolean loggedIn;

    private RongImManager() {
    }

    public static void saveToken(String ryToken) {
        token = ryToken == null ? "" : ryToken;
    }

    /** Up only with a token. */
    public static void setLoggedIn(boolean on) {
        loggedIn = on && token.length() > 0;
    }
}
