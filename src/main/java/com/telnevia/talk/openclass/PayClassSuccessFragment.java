/*
 * Shows the purchase-success screen and handles its buttons. The view is inflated and titled only
 * the first time, and that is also when the entry event is logged. "View my classes" stores tab 3
 * in HomeFragment.pendingTab and launches HomeAct and then SentenceAct. The title's back button
 * and the system back both close this fragment.
 */
package com.telnevia.talk.openclass;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.frame.ActivityHost;
import app.frame.Analytics;
import com.dashe.tallkk.R;
import com.telnevia.talk.activity.HomeAct;
import com.telnevia.talk.activity.SentenceAct;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.home2.HomeFragment;

/**
 * 买课成功
 */
public class PayClassSuccessFragment extends BaseTitleFragment {
    
    /**
     * Analytics page id used for every event logged on this screen.
     */
    private static final String STAT_PAGE_NAME = "tj_pay_class_success";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cached rootView is returned on later calls, so the entry event is logged once per
        // fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_pay_class_success, null);
            setTitles("", "购买", "");
            Analytics.onEvent(STAT_PAGE_NAME, "进入");
        }
        return rootView;
    }
    
    @Override
    public void onClick(View v) {
        
        switch (v.getId()) {
        case R.id.mTvScanMyClass:
            // The static tab index is set before the launches so it is already in place when
            // HomeAct starts.
            HomeFragment.pendingTab = 3;
            new ActivityHost.ActivityLauncher(v.getContext(), HomeAct.class, 1900).start();
            new ActivityHost.ActivityLauncher(v.getContext(), SentenceAct.class, 8400).start();
            Analytics.onEvent(STAT_PAGE_NAME, "查看我的班课");
            break;
        case R.id.left:
            Analytics.onEvent(STAT_PAGE_NAME, "返回");
            onBackPressed();
            break;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Closes the fragment and returns true, so the back press is consumed here.
        close(true);
        return true;
    }
    
    public static final int REQUEST_CODE_PAY = 8800;

}
