/*
 * Handles a tap on the clear-cache row of the settings popup: it has the owning fragment wipe its
 * caches, then closes that fragment's shared popup window.
 */
package com.telnevia.talk.home2;

import android.view.View;

class ClearCacheListener implements View.OnClickListener {
    final SettingFragment fragment;

    ClearCacheListener(final SettingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        //清除本地存储
        fragment.clearCache();
        fragment.popupWindow.dismiss();
    }
}
