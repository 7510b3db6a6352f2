/*
 * Click handler that starts LocalService for a download when the network is up and external
 * storage is mounted, and otherwise shows a toast for whichever check failed.
 */
package com.telnevia.talk.home2;

import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.dashe.tallkk.R;
import com.telnevia.talk.service.LocalService;
import com.talk51.afast.utils.NetUtil;

class DownloadClickListener implements View.OnClickListener {
    final SettingFragment owner;

    DownloadClickListener(SettingFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        boolean canRunService;
        if (NetUtil.checkNet(owner.context)) {
            // Storage is checked only after the network check passes; all three branches dismiss
            // the popup whether or not the service starts.
            canRunService = Environment.getExternalStorageState().equals(
                    android.os.Environment.MEDIA_MOUNTED);
            if (canRunService) {
                Intent in = new Intent(owner.context, LocalService.class);
                // The cmdid extra carries the value 2 in the intent that starts the service.
                in.putExtra("cmdid", 2);
                owner.context.startService(in);
                owner.popupWindow.dismiss();
            } else {
                owner.showToast("SD卡不可用，下载失败，请稍候再试！");
                owner.popupWindow.dismiss();
            }
        } else {
            owner.showToast(owner.getResources().getString(R.string.net_exception));
            owner.popupWindow.dismiss();
        }
    }
}
