package com.telnevia.talk.pay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alipay.sdk.app.PayTask;
import com.telnevia.talk.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.frame.ActivityHost;
import app.frame.BaseAct;

/** A payment reaches the paying page as its status: 2/3 paid, 0/1 not; unpaid unless set. */
@RunWith(RobolectricTestRunner.class)
public class PaymentManagerTest {

    public static class Act extends BaseAct {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout cnt = new FrameLayout(this);
            cnt.setId(0x7f0f0001);
            setContentView(cnt);
            mCntId = cnt.getId();
        }
    }

    public static class Page extends ActivityHost {
        final ArrayList<Integer> statuses = new ArrayList<Integer>();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return rootView = new FrameLayout(getActivity());
        }

        @Override
        public void onEvent(int what, int arg, Object obj) {
            statuses.add(what);
        }
    }

    private static Page payingPage() {
        Act act = Robolectric.buildActivity(Act.class).setup().get();
        Page page = new Page();
        act.pushFragment(page, 0);
        shadowOf(Looper.getMainLooper()).idle();
        PaymentManager.paymentView = page;
        return page;
    }

    private static void alipay(Page page) {
        PaymentManager.paymentView = page;
        Message msg = Message.obtain();
        msg.what = PaymentManager.STATUS_CHECK;
        msg.obj = "order";
        PaymentManager.getInstance().handleMessage(msg);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void unpaidAgain() {
        PayTask.answer("6001");
        WXAPIFactory.answerPayments(-2);
    }

    @Test
    public void alipayAnswersUnpaidUnlessSet() {
        Page page = payingPage();
        alipay(page);
        PayTask.answer("9000");
        alipay(page);
        assertEquals("[0, 2]", page.statuses.toString());
    }

    @Test
    public void wechatAnswerReachesThePageThroughItsEntryActivity() {
        Page page = payingPage();
        WXAPIFactory.createWXAPI(RuntimeEnvironment.getApplication(), "").sendReq(new PayReq());
        Robolectric.buildActivity(WXPayEntryActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[1]", page.statuses.toString());
    }
}
