package com.telnevia.talk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.telnevia.talk.cache.store.UserKeys.UserSession;
import com.telnevia.talk.core.ErrorCodes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/** The start path through the screens, as a user walks it, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest extends AppTest {
    /** Launches the app and lets the splash move on. */
    private void toGuide() {
        // The splash shows first; the 300 ms idle below is what lets it hand over to the guide.
        app.launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private void logIn(String phone, String password) throws InterruptedException {
        // The first tap opens the log-in form from the guide; the second, once both fields hold
        // text, sends it.
        app.tap("btn_login");
        app.type("mEtPhonenum", phone);
        app.type("mEtPassword", password);
        app.tap("btn_login");
    }

    @Test
    public void startShowsTheDailySentenceThenTheGuide() {
        app.launch();
        assertEquals("Practice makes perfect.", app.text("txt_splash_en"));
        assertEquals("熟能生巧。", app.text("txt_splash_ch"));
        assertEquals("-Proverb", app.text("txt_splash_ext"));

        // After 300 ms the splash has moved on, and the guide's pager holds three pages.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(3, ((ViewPager) app.find("vp_page")).getAdapter().getCount());
        assertNotNull(app.find("btn_reg"));
        assertNotNull(app.find("btn_login"));
    }

    @Test
    public void registerWithAvatarAndSmsCodeReachesHome() throws Exception {
        toGuide();
        app.tap("btn_reg");
        app.tap("mIvRegPhoto");
        app.tap("tv_camera");
        app.photo();
        app.photo();
        app.type("mEtRegName", "Tom");
        app.type("mEtRegPhonenum", "13900000001");
        app.type("mEtRegPassword", "secret1");
        app.tap("mBtnReg");
        // Sending the registration is asynchronous, so the test waits up to 10 s for the SMS code
        // screen, which carries the phone number over.
        assertTrue(app.runUntil(() -> app.find("et_vcode") != null, 10000));
        assertEquals("13900000001", app.text("mEtPhoneNum"));

        app.type("et_vcode", app.lastSmsCode());
        app.tap("bt_check_startcheck");
        assertTrue(app.runUntil(() -> app.find("mTvHome") != null, 10000));
        assertTrue(ErrorCodes.isLogin());
        assertEquals("Tom", UserSession.getUser().nickName);
        // Each tab is tapped once, ending back on home; nothing is asserted, so only a failure
        // while switching would fail the test.
        for (String tab : Arrays.asList("mTvClass", "mTvTopic", "mRlPersonalCenter", "mTvHome"))
            app.tap(tab);
    }

    @Test
    public void logInByPhoneReachesHome() throws Exception {
        toGuide();
        logIn("13800138000", "123456");
        assertTrue(app.runUntil(() -> app.find("mTvHome") != null, 10000));
        assertEquals("Lily", UserSession.getUser().nickName);
    }

    @Test
    public void logOutFromSettingsBackToTheGuide() throws Exception {
        // Signing in before launch makes the app open on home instead of the guide.
        app.signIn("13800138000", "123456");
        toGuide();
        app.tap("mRlPersonalCenter");
        app.tap("rl_setting");
        assertTrue(app.top() instanceof SentenceAct);

        app.tap("btn_exit");
        // Exiting shows the guide's register button again, inside HomeAct rather than a new
        // activity.
        assertTrue(app.runUntil(() -> app.find("btn_reg") != null, 10000));
        assertTrue(app.top() instanceof HomeAct);
        assertFalse(ErrorCodes.isLogin());
    }

    @Test
    public void emptyPhoneAndWrongPasswordShowTheirMessages() throws Exception {
        toGuide();
        logIn("", "123456");
        // newToasts returns only the toasts since its last call; an empty phone is caught before
        // any request.
        assertEquals(Collections.singletonList("手机号不能为空"), app.newToasts());

        app.type("mEtPhonenum", "13800138000");
        app.type("mEtPassword", "wrong12");
        app.tap("btn_login");
        // The wrong-password answer comes from the server later, so the wait is for a second toast
        // in total (the empty-phone one counts as the first).
        assertTrue(app.runUntil(() -> shadowOf(app.app).getShownToasts().size() > 1, 10000));
        assertEquals(Collections.singletonList("手机号或密码错误"), app.newToasts());
        assertFalse(ErrorCodes.isLogin());
        assertNotNull(app.find("mEtPassword"));
    }
}
