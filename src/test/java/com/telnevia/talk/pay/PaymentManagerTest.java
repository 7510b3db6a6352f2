/*
 * A single Robolectric test that makes a Page PaymentManager's static paymentView, sends a WeChat
 * PayReq, builds WXPayEntryActivity from the intent that request started, and checks the statuses
 * the page was told. payingPage must run before the request, because the answer reaches whatever
 * paymentView holds when the entry activity handles it.
 */
package com.telnevia.talk.pay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telnevia.talk.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.stream.Collectors;

import app.frame.ActivityHostTest.Act;
import app.frame.ActivityHostTest.Page;

/** WeChat's answer to a payment reaches the paying page as its status, through the app's entry activity. */
@RunWith(RobolectricTestRunner.class)
public class PaymentManagerTest {
    private static Page payingPage() {
        // The fragment is pushed and the main looper idled, so it is attached before it becomes
        // the payment target.
        Act act = Robolectric.buildActivity(Act.class).setup().get();
        Page page = new Page();
        act.pushFragment(page, 0);
        shadowOf(Looper.getMainLooper()).idle();
        PaymentManager.paymentView = page;
        return page;
    }

    /** The statuses the page was told, in order. */
    private static String statuses(Page page) {
        // Each event keeps only its part before the first slash, and the list's toString gives,
        // for example, [1] for one event with status 1.
        return page.got.stream().map(event -> event.split("/")[0]).collect(Collectors.toList()).toString();
    }

    @Test
    public void wechatAnswerReachesThePageThroughItsEntryActivity() {
        Page page = payingPage();
        // sendReq starts an activity, and that intent is taken from the application shadow to
        // build WXPayEntryActivity.
        WXAPIFactory.createWXAPI(RuntimeEnvironment.getApplication(), "").sendReq(new PayReq());
        Robolectric.buildActivity(WXPayEntryActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        // Idling delivers the answer, and exactly one status, 1, must arrive.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[1]", statuses(page));
    }
}
