package com.telnevia.talk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.bean.acc.UserBean;
import com.telnevia.talk.cache.store.UserKeys.UserSession;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import app.http.HttpCenter;
import app.util.HashUtils;
import com.telnevia.talk.activity.AppDriver;
import com.telnevia.talk.activity.AppTest;

/** The account calls as the screens make them, against the backend stand-in started here. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTest {

    /** What a screen heard of its request. */
    public static class Screen implements RequestBuilder.HttpListener {
        /**
         * Each field stays null until its callback runs, so a test can tell "not heard yet" from a
         * value.
         */
        public String msg;
        public ResponseData data;
        public Integer code, finished;

        @Override
        public boolean onResponse(String msg, ResponseData data) {
            this.msg = msg;
            this.data = data;
            // Returning true is how this listener tells RequestBuilder it handled the response.
            return true;
        }

        @Override
        public void onRequestError(int requestId, int code, String msg, Throwable error) {
            this.code = code;
            this.msg = msg;
        }

        @Override
        public void onRequestFinished(int requestId, boolean ok) {
            // Set last, so call uses it as the sign that the request is over: 1 on success, 0 on
            // failure.
            finished = ok ? 1 : 0;
        }
    }

    /** What the home screen's session handler heard. */
    static class Session extends ErrorCodes {
        String msg;
        Integer result, state;

        Session() {
            // The true passed here is the one ErrorCodes constructor argument these tests use; its
            // meaning is left to ErrorCodes.
            super(true);
        }

        @Override
        public void onRequestError(int requestId, int code, String msg, Throwable error) {
            // The message is kept before ErrorCodes handles the error, so a test can read it even
            // when the handling ends the session.
            this.msg = msg;
            super.onRequestError(requestId, code, msg, error);
        }

        @Override
        public void onResult(int what, boolean ok) {
            // A failed result stores 0, so a wait for a non-null result ends on failure too.
            result = ok ? what : 0;
        }

        @Override
        public void onStateChanged(int old, boolean ok) {
            state = old;
        }
    }

    /** A call as the screens build it, and what it heard. */
    public static Screen call(String url, Object... params) throws InterruptedException {
        // Params come as name, value pairs; an odd count throws at params[i + 1]. Request id 5 is
        // echoed back in the response's data.
        Screen screen = new Screen();
        RequestBuilder r = new RequestBuilder().setUrl(url).setRequestId(5).setListener(screen);
        for (int i = 0; i < params.length; i += 2) {
            r.addParam((String) params[i], params[i + 1]);
        }
        r.send(screen);
        // Waits up to 15 s on the main looper for onRequestFinished.
        AppDriver.idleUntil(() -> screen.finished != null, 15000);
        return screen;
    }

    /**
     * Type 0 is used here with a phone and password, types 2 and 3 with the sign-in answer's
     * openid and access token.
     */
    private static Session login(int type, String p1, String p2) throws InterruptedException {
        Session session = new Session();
        session.login(type, p1, p2);
        AppDriver.idleUntil(() -> session.result != null, 15000);
        return session;
    }

    @Test
    public void registerWithSmsCodeThenLogInByPhone() throws Exception {
        File photo = tmp.newFile("photo.jpg");
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        Screen reg = call(ApiUrls.phoneRegUrl, "nick", "Tom", "phoneNo", "13900000001",
                "pwd", HashUtils.md5("secret1"), "file", photo);
        assertEquals(Integer.valueOf(1), reg.finished);
        assertEquals(5, reg.data.requestId);
        Screen wrong = call(ApiUrls.verifyRegCodeUrl, "phoneNo", "13900000001", "vcode", "000000x");
        // A code that was never sent, "000000x", gets error 10003; the real one from lastSmsCode
        // returns the new user.
        assertEquals(Integer.valueOf(10003), wrong.code);
        Screen verified = call(ApiUrls.verifyRegCodeUrl, "phoneNo", "13900000001", "vcode", app.lastSmsCode());
        UserBean user = verified.data.getObject(UserBean.class, "res");
        assertEquals("Tom", user.nickName);
        assertTrue(user.avatar.endsWith("photo.jpg"));
        // Registering the same phone again gets 10271.
        assertEquals(Integer.valueOf(10271), call(ApiUrls.phoneRegUrl, "nick", "T", "phoneNo", "13900000001", "pwd", "x").code);

        Session bad = login(0, "13900000001", "wrong");
        assertEquals(Integer.valueOf(0), bad.result);
        assertEquals("手机号或密码错误", bad.msg);

        assertEquals(Integer.valueOf(ErrorCodes.LOGIN), login(0, "13900000001", "secret1").result);
        assertTrue(ErrorCodes.isLogin());
        assertEquals(user.id, UserSession.getUserId());
        assertEquals("13900000001", UserSession.getUser().mobile);
        assertEquals(80, UserSession.getPk().score);
    }

    @Test
    public void resetPasswordThenLogInWithTheNewOne() throws Exception {
        // An unknown phone gets 10004, and a reset before the code is verified gets 10003.
        assertEquals(Integer.valueOf(10004), call(ApiUrls.sendCodeUrl, "phoneNo", "13700000000").code);
        call(ApiUrls.sendCodeUrl, "phoneNo", "13800138000");
        assertEquals(Integer.valueOf(10003), call(ApiUrls.resetPwdUrl, "phoneNo", "13800138000", "newPwd", "x").code);
        assertEquals(Integer.valueOf(1), call(ApiUrls.verifyCodeUrl, "phoneNo", "13800138000", "vcode", app.lastSmsCode()).finished);
        call(ApiUrls.resetPwdUrl, "phoneNo", "13800138000", "newPwd", HashUtils.md5("newpass"));

        // After the reset the old password gives result 0 and the new one logs in.
        assertEquals(Integer.valueOf(0), login(0, "13800138000", "123456").result);
        assertEquals(Integer.valueOf(ErrorCodes.LOGIN), login(0, "13800138000", "newpass").result);
        assertEquals("Lily", UserSession.getUser().nickName);
    }

    @Test
    public void thirdPartyLoginWithTheSignInAnswer() throws Exception {
        // A bare Activity is enough for the sign-in call; idling the looper delivers onComplete
        // with openid and access_token.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        final String[] auth = new String[2];
        UMShareAPI.get(activity).doOauthVerify(activity, SHARE_MEDIA.QQ, new UMAuthListener() {
            @Override
            public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                auth[0] = data.get("openid");
                auth[1] = data.get("access_token");
            }

            @Override
            public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            }

            @Override
            public void onCancel(SHARE_MEDIA platform, int action) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(auth[0]);

        // Type 3 with this answer fails with result 0, while type 2 logs in.
        assertEquals(Integer.valueOf(0), login(3, auth[0], auth[1]).result);
        assertEquals(Integer.valueOf(ErrorCodes.LOGIN), login(2, auth[0], auth[1]).result);
        String id = UserSession.getUserId();
        // After resetting the session, a second type 2 log-in with the same answer gives the same
        // user id, so the answer keeps mapping to one account.
        ErrorCodes.reset();
        login(2, auth[0], auth[1]);
        assertEquals(id, UserSession.getUserId());
    }

    @Test
    public void sessionCheckThenLogoutEndsTheSession() throws Exception {
        login(0, "13800138000", "123456");
        Session check = new Session();
        check.check();
        AppDriver.idleUntil(() -> check.result != null, 15000);
        assertEquals(Integer.valueOf(ErrorCodes.LOGIN), check.result);
        assertEquals(120, UserSession.getCurGold());

        Session out = new Session();
        // execute logs out; onStateChanged reports the old state 1, and afterwards the cookies are
        // gone and a user-info call gets SESSION_EXPIRED.
        out.execute();
        AppDriver.idleUntil(() -> out.state != null, 15000);
        assertEquals(Integer.valueOf(1), out.state);
        assertFalse(ErrorCodes.isLogin());
        assertTrue(HttpCenter.getCookies().isEmpty());
        assertEquals(Integer.valueOf(ErrorCodes.SESSION_EXPIRED), call(ApiUrls.getUserInfoUrl).code);
    }

    @Test
    public void lessonPageSendsToLogInWhenTheServerNoLongerKnowsTheSession() throws Exception {
        app.signIn("13800138000", "123456");
        app.home();
        assertTrue(app.runUntil(() -> app.find("mTvStart") != null, 10000));
        // Clearing the backend's sessions map makes the server forget the session while the app
        // still holds it, so the next request sends the user to the log-in form.
        backend.store().map("sessions").clear();
        app.tap("mTvStart");
        assertTrue(app.runUntil(() -> app.find("mEtPassword") != null, 10000));
        assertFalse(ErrorCodes.isLogin());

        app.type("mEtPhonenum", "13800138000");
        app.type("mEtPassword", "123456");
        app.tap("btn_login");
        assertTrue(app.runUntil(() -> app.find("mTvHome") != null, 10000));
        assertTrue(ErrorCodes.isLogin());
    }

    @Test
    public void errorCodesAndTransportFailures() throws Exception {
        assertFalse(ErrorCodes.needToast(ErrorCodes.SESSION_EXPIRED));
        assertTrue(ErrorCodes.needToast(10003));
        assertFalse(ErrorCodes.isNetworkError(10003));

        login(0, "13800138000", "123456");
        // 10003 leaves the session alone; SESSION_EXPIRED ends it and starts an activity with kFID
        // 1100 and type 1.
        ErrorCodes.handleError(10003);
        assertTrue(ErrorCodes.isLogin());
        ErrorCodes.handleError(ErrorCodes.SESSION_EXPIRED);
        assertFalse(ErrorCodes.isLogin());
        Intent relogin = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(1100, relogin.getIntExtra("kFID", 0));
        assertEquals(1, relogin.getIntExtra("type", 0));

        // With the backend stopped, the request fails in transport: its code counts as a network
        // error and finished is 0.
        backend.stop();
        Screen down = call(ApiUrls.getUserInfoUrl);
        assertTrue(ErrorCodes.isNetworkError(down.code));
        assertEquals(Integer.valueOf(0), down.finished);

    }
}
