/*
 * Entry activity for WeChat callbacks built on Umeng's WXCallbackActivity; it logs each start and
 * create, and if the base onCreate throws, it finishes instead of crashing.
 */
package com.telnevia.talk.wxapi;

import android.os.Bundle;

import com.talk51.afast.log.Logger;
import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {

    @Override
    protected void onStart() {
        Logger.i("微信回调开始  onStart >>> ");
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        Logger.i("微信回调  onCreate >>> ");
        try {
            super.onCreate(bundle);
        } catch (Exception e) {
            if (!isFinishing()) {
                finish();
            }
            e.printStackTrace();
        }
    }

}
