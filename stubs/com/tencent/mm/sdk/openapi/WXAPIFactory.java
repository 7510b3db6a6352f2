/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi): WeChat and its payment service (a
 * billing service) are not rebuilt. A payment request is answered as WeChat answers an app: by
 * starting the app's <package>.wxapi.WXPayEntryActivity, whose handleIntent hands the answer to
 * onResp. The answer is always unpaid (errCode -2, cancelled by the user). Other requests are not
 * sent.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {
    private static final String KEY_ERR_CODE = "_wxapi_payresp_errcode";
    private static final int UNPAID = -2;

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean sendReq(BaseReq req) {
                if (!(req instanceof PayReq)) {
                    return false;
                }
                Intent answer = new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity")
                        .putExtra(KEY_ERR_CODE, UNPAID).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(answer);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(KEY_ERR_CODE)) {
                    return false;
                }
                PayResp resp = new PayResp();
                resp.errCode = intent.getIntExtra(KEY_ERR_CODE, -1);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
