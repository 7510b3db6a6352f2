/*
 * Reports an add-to or remove-from blacklist result on the owning screen; the screen's current
 * flag picks which message to show.
 */
package com.telnevia.talk.rong;

import io.rong.imlib.RongIMClient;

class BlacklistOperationCallback extends RongIMClient.OperationCallback {
    final BlacklistScreen activity;

    BlacklistOperationCallback(BlacklistScreen activity){
        this.activity = activity;
    }
    @Override
    public void onSuccess() {
        if (activity.isBlack()) {
            activity.showShortToast("移除黑名单成功");
        } else {
            activity.showShortToast("添加黑名单成功");
        }
        // Flipped only after the toast, because the toast must read the state from before the
        // operation; errors leave the flag unchanged.
        activity.setBlack(!activity.isBlack());

    }

    @Override
    public void onError(RongIMClient.ErrorCode errorCode) {
        if (activity.isBlack()) {
            activity.showShortToast("移除黑名单失败");
        } else {
            activity.showShortToast("添加黑名单失败");
        }
    }
}
