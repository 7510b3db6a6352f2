/*
 * Sets the banner header container of a ListenHomeFragment to a height derived from screen width.
 * The fragment posts this task shortly after building its views.
 */
package com.telnevia.talk.listen;

import android.widget.LinearLayout;

import com.talk51.afast.log.Logger;

import app.frame.Closeables.AppHolder;

/**
 * 重新计算焦点图的大小
 */
class HeaderResizeTask implements Runnable {
    private final ListenHomeFragment fragment;

    HeaderResizeTask(ListenHomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) fragment.headerContainer.getLayoutParams();
        // Integer math, multiply first: a 1080-pixel-wide screen gives 1080 * 11 / 27 = 440.
        params.height = AppHolder.screenWidth * 11 / 27;
        Logger.i(ListenHomeFragment.TAG, "params.height >>>" + params.height + "  params.width >>>" + params.width);
        fragment.headerContainer.setLayoutParams(params);
    }
}
