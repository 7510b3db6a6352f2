/*
 * Receives the blacklist status query result and stores it on the owning screen as a boolean; on
 * failure it logs the error code and shows a network message only when there is no connection.
 */
package com.telnevia.talk.rong;

import com.dashe.tallkk.R;
import com.talk51.afast.log.Logger;
import com.talk51.afast.utils.NetUtil;

import io.rong.imlib.RongIMClient;

class BlacklistStatusCallback extends RongIMClient.ResultCallback {
    final BlacklistScreen activity;

    BlacklistStatusCallback(BlacklistScreen activity){
        this.activity = activity;
    }
    @Override
    public void onSuccess(Object o) {

        // Compared by numeric value; any status other than in-blacklist sets false.
        if ((((RongIMClient.BlacklistStatus)o).getValue()) == RongIMClient.BlacklistStatus.IN_BLACK_LIST.getValue()) {
            activity.setBlack(true);
        }else {
            activity.setBlack(false);
        }

    }

    @Override
    public void onError(RongIMClient.ErrorCode errorCode) {
        Logger.i("RongIMClient.ErrorCode >>> " + errorCode);
        if (!NetUtil.checkNet(activity.getContext())) {
            activity.showShortToast(activity.getContext().getString(R.string.net_exception2));
        }
    }
}
