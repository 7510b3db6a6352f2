/*
 * Stand-in for the UMeng social SDK (sign-in and sharing), which can't be had here; a sign-in
 * service is not rebuilt. Authorising a platform answers, on the main thread, a uid kept for
 * this install and platform ("uid" and "openid") with an "access_token" that the backend
 * stand-in accepts for that platform's login (AccountApi.oauthToken).
 * Sharing answers success.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import backend.AccountApi;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UMShareAPI {
    private final SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());

    private UMShareAPI(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("umeng_stand_in", Context.MODE_PRIVATE);
    }

    public static UMShareAPI get(Context context) {
        return new UMShareAPI(context);
    }

    public void doOauthVerify(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        String uid = prefs.getString(platform.name(), null);
        if (uid == null) {
            uid = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            prefs.edit().putString(platform.name(), uid).apply();
        }
        final Map<String, String> data = new HashMap<>();
        data.put("uid", uid);
        data.put("openid", uid);
        data.put("access_token", AccountApi.oauthToken(platform == SHARE_MEDIA.SINA ? "weibo" : platform == SHARE_MEDIA.QQ ? "qq" : "weixin", uid));
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(platform, 0, data);
            }
        });
    }

    /** The stand-in keeps no authorisation, so there is nothing to revoke. */
    public void deleteOauth(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
    }

    public void share(Activity activity, final SHARE_MEDIA platform, final UMShareListener listener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(platform);
            }
        });
    }
}
