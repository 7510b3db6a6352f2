/*
 * Stand-in for the live-video SDK's signalling requests (no live-video service here): each
 * request is written as the JSON that the stand-in IProtoMgr reads, like the requests
 * YYSdkWrapper writes itself.
 */
package com.ycloud.live.yyproto;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LoginReq and SessTextChatReq go through json into a JSON object tagged with a numeric reqType,
 * while YCTokenRequest joins appKey, expire and properties as text.
 */
public class ProtoReq {
    public static class LoginReq {
        public String context;
        private final String user;

        /**
         * Password, token and type are ignored, so only the user name and context reach getBytes.
         */
        public LoginReq(String user, String password, String token, int type) {
            this.user = user;
        }

        public byte[] getBytes() {
            return json("reqType", 1, "context", context, "user", user);
        }
    }

    public static class SessTextChatReq {
        public int topSid;
        public String chat;

        public byte[] getBytes() {
            return json("reqType", 512, "topSid", topSid, "chat", chat);
        }
    }

    public static class YCTokenRequest {
        private final StringBuilder props = new StringBuilder();

        public YCTokenRequest(int appKey, int version, int expire, String secret) {
            props.append(appKey).append(':').append(expire);
        }

        public void addStr2StrProp(Str2StrProp prop) {
            props.append(';').append(prop.key).append('=').append(prop.value);
        }

        public void addStr2U32Prop(Str2U32Prop prop) {
            props.append(';').append(prop.key).append('=').append(prop.value);
        }

        public byte[] getBytes() {
            return props.toString().getBytes();
        }
    }

    public static class Str2StrProp {
        final String key, value;

        public Str2StrProp(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public static class Str2U32Prop {
        final String key;
        final int value;

        public Str2U32Prop(String key, int value) {
            this.key = key;
            this.value = value;
        }
    }

    static byte[] json(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o.toString().getBytes();
    }
}
