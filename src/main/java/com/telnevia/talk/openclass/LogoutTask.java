package com.telnevia.talk.openclass;

import android.content.Context;
import android.content.Intent;

import com.telnevia.talk.activity.HomeAct;
import com.telnevia.talk.core.ErrorCodes;

import app.frame.ActivityHost;

/**
 * Logs out from a page (BindMobileFragment's "去登录" when the number belongs to another account)
 * and then opens the login: HomeAct with kFID 1100, as the settings page's logout does.
 */
class LogoutTask extends ErrorCodes {
    private final ActivityHost host;
    private final Context context;

    LogoutTask(ActivityHost host, boolean onMainThread, Context context) {
        super(onMainThread);
        setHost(host);
        this.host = host;
        this.context = context;
    }

    @Override
    public void onStateChanged(int old, boolean ok) {
        host.hideLoading();
        context.startActivity(new Intent(context, HomeAct.class).putExtra("kFID", 1100));
        host.close(false);
    }
}
