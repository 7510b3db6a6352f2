/*
 * Shows the record-permission prompt page, inflating its layout only while rootView is null and
 * returning the same view afterwards; isGranted treats a result of 1 as granted.
 */
package com.telnevia.talk.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dashe.tallkk.R;
import com.telnevia.talk.home2.BaseTitleFragment;

/**
 * 录音权限提示页面
 */
public class RecordPermFragment extends BaseTitleFragment {


    public final static int EVENT_PERMISSION_RESULT = 0x3E9;
    public static final int PAGE_ID = 2700;
    public static final int MSG_CHECK_RECORD = 2701;
    public static final int MSG_RECORD_FAIL = 2702;
    /**
     * 0xFFFF keeps the low 16 bits; 0x80000000 is bit 31, the int sign bit, so FLAG_SIGN_BIT is
     * negative as an int.
     */
    public static final int MASK_LOW_16 = 0xFFFF;
    public static final int FLAG_SIGN_BIT = 0x80000000;
    public static final int FLAG_BIT_30 = 0x40000000;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView == null) {
            setPageName("录音权限提示页面");
            rootView = inflater.inflate(R.layout.frag_record_perm, null);


        }
        return rootView;
    }

    public static boolean isGranted(int result) {
        // Only 1 counts as granted; 0, -1 and every other value give false.
        return result == 1;
    }
}
