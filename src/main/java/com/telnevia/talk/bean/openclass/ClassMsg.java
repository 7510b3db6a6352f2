/*
 * Holds one class session's state: the class info passed between screens in a Bundle, plus
 * download, PDF, microphone, speaking and purchase state set during the session. fromBundle reads
 * the keys that ClassInfoBean.openClass2Msg, TimeTableBean.payClass2Msg and toBundle write, and
 * reset clears session state and recomputes mIsBuy. Keys missing from the bundle read as 0 or
 * null, so appointId becomes 0 rather than -1 and times 0 rather than -1.
 */
package com.telnevia.talk.bean.openclass;

import android.os.Bundle;

import com.telnevia.talkcore.core.PdfPagerAdapter;

import java.io.File;

public class ClassMsg {
    public PdfPagerAdapter mPDF;
    public int mDownPro;

    public int mEnterType;
    public int appointId = -1;
    public int appointNum;
    public int buyStatus;
    public int classTypeId = 1;
    public int onlineNum;
    public int isVideo;
    public int itemId;
    public int appointStatus;

    public long startTimeL = -1;
    public long endTimeL = -1;


    public String teaId;  // 逗号分割
    public String classId;
    public String cId;
    public String mPdfNum;
    public String bookUrl;
    public String mTaskID;
    public String isFree;
    public File mFile;
    public String price;
    public String courseName;
    public String originalPrice;

    public boolean mIsFull = false;
    public int mPdfInUI = 0;
    public boolean mClassIsEnd = false;

    public int mMicState = 0;

    public boolean mStuSpeaking;
    public boolean mTeaSpeaking;
    public boolean mHandClick = false;
    public boolean mTeacherInClass;

    public boolean mIsBuy = false;

    public void reset() {
        mDownPro = 0;
        mStuSpeaking = false;
        mTeaSpeaking = false;
        mTeacherInClass = false;
        mPdfInUI = 0;
        mClassIsEnd = false;
        mPdfNum = null;
        mMicState = 0;

        // Bought when entered with mEnterType 1 or holding an appointment; e.g. a bundle from
        // payClass2Msg gives mEnterType 1 and no appointId, so fromBundle sets false and reset
        // then sets true.
        mIsBuy = mEnterType == 1 || appointId > 0;
    }

    /**
     * The bundle must be non-null; every field it covers is overwritten, including by 0 or null
     * for absent keys.
     */
    public void fromBundle(Bundle bundle) {
        onlineNum = bundle.getInt("onlineNum");
        courseName = bundle.getString("courseName");
        startTimeL = bundle.getLong("startTimeL");
        endTimeL = bundle.getLong("endTimeL");
        isVideo = bundle.getInt("isVideo");
        isFree = bundle.getString("isFree");
        buyStatus = bundle.getInt("buyStatus");
        price = bundle.getString("price");
        originalPrice = bundle.getString("originalPrice");
        bookUrl = bundle.getString("bookUrl");
        classTypeId = bundle.getInt("classTypeId");
        teaId = bundle.getString("teaIds");

        appointNum = bundle.getInt("appointNum");
        cId = bundle.getString("cId");
        classId = bundle.getString("classId");
        mEnterType = bundle.getInt("mEnterType");

        appointId = bundle.getInt("appointId");
        itemId = bundle.getInt("itemId");
        appointStatus = bundle.getInt("appointStatus");

        // Unlike reset, mEnterType is not considered here; only a positive appointId marks the
        // class as bought.
        mIsBuy = appointId > 0;

    }

    public Bundle toBundle(Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }

        bundle.putInt("onlineNum", onlineNum);
        bundle.putString("courseName", courseName);
        bundle.putLong("startTimeL", startTimeL);
        bundle.putLong("endTimeL", endTimeL);
        bundle.putInt("isVideo", isVideo);
        bundle.putString("isFree", isFree);
        bundle.putInt("buyStatus", buyStatus);
        bundle.putString("price", price);
        bundle.putInt("appointNum", appointNum);
        bundle.putString("originalPrice", originalPrice);
        bundle.putString("bookUrl", bookUrl);
        // classTypeId is written as 1 and mEnterType as 0 whatever the fields hold, so a round
        // trip through toBundle and fromBundle resets both.
        bundle.putInt("classTypeId", 1);

        bundle.putString("teaIds", teaId);
        bundle.putString("cId", cId);
        bundle.putString("classId", classId);
        bundle.putInt("mEnterType", 0);

        bundle.putInt("appointId", appointId);
        bundle.putInt("itemId", itemId);
        bundle.putInt("appointStatus", appointStatus);

        return bundle;
    }
}
