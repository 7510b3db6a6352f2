/*
 * Splash fragment that shows the day's sentence in English, Chinese and an extra line, then moves
 * on by sending ACTION_NEXT. refreshSentence skips its work when the day matches the last one
 * shown, otherwise fills the texts and schedules an automatic jump, posting this fragment itself
 * as the Runnable. A click, a back press or the timer each end in jumpToNext, which first cancels
 * any pending post. When the arguments carry type 1, no automatic jump is scheduled and the user
 * has to advance.
 */
package com.telnevia.talk.home2;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.acc.SplashSentenceBean;
import com.telnevia.talk.coin.data.SentenceManager;
import com.telnevia.talk.net.TimeUtil;
import app.frame.ActivityHost;
import app.frame.Analytics;
import app.frame.Closeables.ViewHelper;

public class SplashFragment extends ActivityHost implements View.OnClickListener, ParamKeys, Runnable {
    public static final int DELAY_MS = 1000;

    public static final int ACTION_NEXT = 1001;

    private static final String TRACK_TAG = "tj_pv_splash";

    /**
     * Day value of the last sentence shown; 0 means none, so the next refreshSentence runs again.
     */
    private long lastSentenceId = 0;

    private boolean fromShop = false;

    private Runnable pendingJump = null;

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflator.inflate(R.layout.activity_splash, null);
        }
        setPageName("闪屏页面");
        // Type 1 hides the shop logo, shows the arrow and disables the automatic jump.
        fromShop = (getArguments() != null) && getArguments().getInt("type") == 1;
        if (fromShop) {
            ViewHelper.setVisibility(rootView, R.id.mIvShopLogo, View.GONE);
            ViewHelper.setVisibility(rootView, R.id.img_splash_arrow, View.VISIBLE);

        }
        refreshSentence();
        return rootView;
    }

    private void refreshSentence() {
        int d = TimeUtil.currentDay();
        if (d != lastSentenceId) {
            TextView enText = (TextView) rootView.findViewById(R.id.txt_splash_en);
            TextView chText = (TextView) rootView.findViewById(R.id.txt_splash_ch);
            TextView extText = (TextView) rootView.findViewById(R.id.txt_splash_ext);
            SplashSentenceBean ss = SentenceManager.sentences.getSplashSentence();
            if (ss == null) {
                // No sentence: jump after DELAY_MS (1000 ms) and reset the day so a later call
                // retries.
                scheduleAutoJump(DELAY_MS);
                lastSentenceId = 0;
            } else {
                enText.setText(trimOrEmpty(ss.getPushEn()));
                chText.setText(trimOrEmpty(ss.getPushCn()));
                String _ext = trimOrEmpty(ss.getPushExt());
                // A non-empty extra gets a dash prefix, e.g. "Author" becomes "-Author"; an empty
                // one stays empty.
                extText.setText(_ext.length() > 0 ? "-" + _ext : _ext);
                scheduleAutoJump(300);
                lastSentenceId = d;
            }
        }
    }

    private String trimOrEmpty(String v) {
        // Null or empty gives an empty string, and whitespace-only text trims to empty as well.
        return TextUtils.isEmpty(v) ? "" : v.trim();
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.onEvent(TRACK_TAG, "启动页（名人名言）进入");
    }

    @Override
    public void onDestroyView() {
        // Removes a posted jump so it cannot fire after the view is gone.
        cancelPendingJump();
        super.onDestroyView();
    }

    @Override
    public void run() {
        // Cleared first so the cancel inside jumpToNext has nothing left to remove.
        pendingJump = null;
        jumpToNext();
    }

    private void scheduleAutoJump(int delayMs) {
        if (!fromShop) {
            cancelPendingJump();
            pendingJump = this;
            rootView.postDelayed(pendingJump, delayMs);
        }
    }

    public void cancelPendingJump() {
        if (pendingJump != null) {
            rootView.removeCallbacks(pendingJump);
            pendingJump = null;
        }
    }

    @Override
    public void onClick(View v) {
        jumpToNext();
    }

    private void jumpToNext() {
        cancelPendingJump();
        sendEvent(ACTION_NEXT, 0, null);
    }

    @Override
    public boolean onBackPressed() {
        jumpToNext();
        // Returning true consumes the back press; it advances instead.
        return true;
    }
}
