/*
 * Receives WeChat payment results. onCreate and onNewIntent both hand their intent to the IWXAPI,
 * which calls back onResp. onResp turns a pay result code into a message for the static
 * PaymentManager.paymentView, clears that reference and finishes the activity.
 */
package com.telnevia.talk.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.telnevia.talk.pay.PaymentManager;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import app.frame.BaseAct;
import app.frame.Closeables;

/**
 * 微信支付回调Activity
 * 
 */
public class WXPayEntryActivity extends BaseAct implements IWXAPIEventHandler, Closeables {

    private IWXAPI api;

    String TAG = "wxPayEntryActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, AppHolder.wxAppId);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest intent when an existing instance is reused.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        log("微信支付结果>>>errCode" + resp.errCode + "errStr" + resp.errStr + "type" + resp.getType());
        // With no payment view registered there is no one to notify, so the activity just closes.
        if (PaymentManager.paymentView == null) {
            finish();
            return;
        }
        if (resp.getType() == 5) {// 微信支付回调
            // Codes 0 and any unlisted code send message 3; -1 and -2 send message 1.
            if (resp.errCode == 0) {
                PaymentManager.paymentView.sendMessage(3, 0, null, 0);
            }else if(resp.errCode == -1) {
                PaymentManager.paymentView.sendMessage(1, 0, null, 0);
            }else if(resp.errCode == -2) {
                PaymentManager.paymentView.sendMessage(1, 0, null, 0);
            }else{
                PaymentManager.paymentView.sendMessage(3, 0, null, 0);
            }
            // Cleared so that a later pay response with no new view set takes the early finish
            // above instead of notifying a stale view.
            PaymentManager.paymentView = null;
        }
        finish();

    }

}
