/*
 * WebView client that hands URL routing to the owner's handleUrl, runs the owner's loading
 * animation from page start to finish, and clears back history after pages whose URL contains
 * dbbackroot.
 */
package com.telnevia.talk.home2;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telnevia.talk.util.AnimationHelper;

class WebPageClient extends WebViewClient {
    final BaseWebFragment owner;

    WebPageClient(BaseWebFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return owner.handleUrl(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        AnimationHelper.stopLoading(owner.loadingView, null);
        // Clearing on finish keeps the loaded page but drops the earlier entries, so back cannot
        // return past it.
        if (url.contains("dbbackrootrefresh") || url.contains("dbbackroot")) {
            view.clearHistory();
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        AnimationHelper.startLoading(owner.loadingView, null);
    }
}
