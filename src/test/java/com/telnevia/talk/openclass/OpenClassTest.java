/*
 * Robolectric tests of open classes and bought courses, reached from the class tab. setUp starts a
 * ClassroomServer on the port and key from AppCore's config, so CourseCore can join a room. Tests
 * sign in either through ErrorCodes.login (phone or QQ) or through app.signIn, then open the class
 * tab and wait for it to load. Purchases go through web pages driven by tapLink, and
 * PayTask.answer sets the Alipay outcome. tearDown resets that answer, leaves any joined course
 * and closes the classroom, and server effects are checked in backend.store() tables.
 */
package com.telnevia.talk.openclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.alipay.sdk.app.PayTask;
import com.telnevia.talk.activity.AppTest;
import com.telnevia.talk.activity.OpenClassAct;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.cache.store.UserKeys.UserSession;
import com.telnevia.talk.core.AccountTest;
import com.telnevia.talk.core.AppCore;
import com.telnevia.talk.core.ErrorCodes;
import com.telnevia.talk.player.VideoAct;
import com.telnevia.talkcore.core.CourseCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Collections;
import java.util.Properties;

import backend.AccountApi;
import classroom.ClassroomServer;

/** Open classes, the classroom, buying and the classes bought, walked from the class tab. */
@RunWith(RobolectricTestRunner.class)
public class OpenClassTest extends AppTest {
    /**
     * Created again in every setUp, because its port and key come from the app's config
     * properties.
     */
    private ClassroomServer classroom;

    @Before
    public void setUp() throws Exception {
        Properties config = AppCore.getConfig();
        // Integer.parseInt throws, and fails setup, if acport is missing or not a number.
        classroom = new ClassroomServer(Integer.parseInt(config.getProperty("acport")), config.getProperty("ackey"));
        classroom.start();
    }

    @After
    public void tearDown() throws Exception {
        // The answer is reset so that a 9000 set by one test does not carry into the next. The
        // course is left before the classroom server closes.
        PayTask.answer("6001");
        CourseCore.getInstance().leave(false);
        classroom.close();
    }

    /** Signs in: Lily has a phone, a QQ user has none. */
    private void logIn(boolean qq) throws Exception {
        // Type 2 logs in with the qq-77 id and a token from AccountApi.oauthToken; type 0 logs in
        // with mobile and password. Either way the test waits up to 10 s for isLogin.
        if (qq)
            new ErrorCodes(true).login(2, "qq-77", AccountApi.oauthToken("qq", "qq-77"));
        else
            new ErrorCodes(true).login(0, "13800138000", "123456");
        assertTrue(app.runUntil(ErrorCodes::isLogin, 10000));
    }

    /** Signs in and opens the app on the class tab. */
    private void openClassTab(boolean qq) throws Exception {
        logIn(qq);
        openClassTab();
    }

    private void openClassTab() throws Exception {
        app.home();
        app.tap("mTvClass");
        // tv_type appears once the class tab has loaded, so later text lookups find real content.
        assertTrue(app.runUntil(() -> app.find("tv_type") != null, 10000));
    }

    private boolean shows(String text) {
        return app.findText(text) != null;
    }

    @Test
    public void classTypesEachShowTheirCourses() throws Exception {
        openClassTab(false);
        assertTrue(shows("荐30天口语进阶班"));
        assertTrue(shows("旅行英语：机场问路"));

        // Tapping 职场 selects pager page 2. mTvMore disappears once that page's list replaces the
        // recommended one, and only then are its courses checked and the travel course required to
        // be absent.
        app.tapText("职场");
        assertEquals(2, ((ViewPager) app.find("vp")).getCurrentItem());
        assertTrue(app.runUntil(() -> app.find("mTvMore") == null, 5000));
        assertTrue(shows("职场英语系统班"));
        assertTrue(shows("商务邮件写作"));
        assertFalse(shows("旅行英语：机场问路"));
    }

    @Test
    public void freeCourseAsksTheEnglishNameThenIsBookedAndTheClassJoined() throws Exception {
        openClassTab(false);
        app.tapText("旅行英语：机场问路");
        // A1 breaks the rule of 2 to 20 letters because of its digit, so saving only raises a
        // toast.
        app.type("mEdEnName", "A1");
        app.tap("mBtnSave");
        assertEquals(Collections.singletonList("英文名只能由2-20位字母组成"), app.newToasts());

        // Amy passes the rule: the name is saved on the session user, and the class page opens
        // with its buy button.
        app.type("mEdEnName", "Amy");
        app.tap("mBtnSave");
        assertTrue(app.runUntil(() -> app.top() instanceof OpenClassAct, 10000));
        assertEquals("Amy", UserSession.getUser().nickNameEn);
        assertEquals("立即购买", app.text("mTvPay"));

        // Buying the free course books it, and an appointment row for course 4001 appears on the
        // server.
        app.tap("mTvPay");
        assertTrue(app.runUntil(() -> app.find("mTvScanMyClass") != null, 10000));
        assertNotNull(backend.store().find("appointments", "courseId", "4001"));
        // the classroom below has joined the class
        assertTrue(app.runUntil(() -> CourseCore.getInstance().state.getOnlineCount() == 1, 10000));

        // mTvScanMyClass opens the schedule, which must list the booked course.
        app.tap("mTvScanMyClass");
        assertTrue(app.runUntil(() -> shows("我的课表") && shows("旅行英语：机场问路"), 10000));
    }

    @Test
    public void fullScreenShowsTheBookAndBackReturnsItToThePage() throws Exception {
        logIn(false);
        // The English name and the booking are set straight through the API, so the class page
        // opens already booked and without the name dialog.
        assertNotNull(AccountTest.call(ApiUrls.resetEnlishNameUrl, "englishName", "Amy").data);
        assertNotNull(AccountTest.call(ApiUrls.orderOpenCourseUrl, "courseId", "4001", "itemId", 1).data);
        openClassTab();
        app.tapText("旅行英语：机场问路");
        // mTvDownCon loads the book into mRlPdf as the ViewPager with id 8000. The wait also
        // requires the loading layer, mRlPdfLayer, to be gone.
        assertTrue(app.runUntil(() -> app.find("mTvDownCon") != null, 10000));
        app.tap("mTvDownCon");
        ViewGroup page = (ViewGroup) app.find("mRlPdf");
        assertTrue(app.runUntil(() -> page.findViewById(8000) != null && app.find("mRlPdfLayer") == null, 10000));
        // Full screen moves that pager out of mRlPdf into the activity and shows the hands-up
        // button.
        app.tap("mRlPdf");
        app.tap("mIvFull");
        assertTrue(app.find("mTvHandsUp") != null);
        assertNull(page.findViewById(8000));
        // the book's second page
        ((ViewPager) app.top().findViewById(8000)).setCurrentItem(1);
        // With the book's two pages, the counter reads 2 / 2 on the second page.
        assertEquals("2 / 2", app.text("mTvPDFNum"));
        app.tap("mTvHandsUp");
        assertTrue(app.runUntil(() -> app.newToasts().contains("已举手"), 5000));

        // Back leaves full screen, which hides hands-up and puts the pager back into mRlPdf.
        app.back();
        assertNull(app.find("mTvHandsUp"));
        assertNotNull(page.findViewById(8000));

        // The fourth tab takes comments: the posted text appears in mTvCom once it comes back from
        // the server.
        app.tap("mTvTab4");
        app.tap("mLlBtn");
        app.type("mEtText", "hello class");
        app.tap("mBtnCom");
        assertTrue(app.runUntil(() -> app.find("mTvCom") != null, 10000));
        assertEquals("hello class", app.text("mTvCom"));
    }

    @Test
    public void paidCourseStaysClosedUntilPaid() throws Exception {
        logIn(false);
        // Only the name is set and no booking is made, so course 4002 stays unpaid.
        assertNotNull(AccountTest.call(ApiUrls.resetEnlishNameUrl, "englishName", "Amy").data);
        openClassTab();
        app.tapText("商务邮件写作");
        assertTrue(app.runUntil(() -> app.top() instanceof OpenClassAct, 10000));
        // Hands-up is refused with a toast, and the room's online count stays at 0.
        app.tap("mIvHandsUp");
        assertTrue(app.newToasts().contains("付费才能举手发言哦"));
        assertEquals(0, CourseCore.getInstance().state.getOnlineCount());

        // Both the Alipay and the WeChat link must end in 支付失败.
        app.tap("mTvPay");
        assertTrue(app.runUntil(() -> app.webPage() != null, 10000));
        app.tapLink("支付宝支付");
        assertTrue(app.runUntil(() -> app.newToasts().contains("支付失败"), 10000));
        app.tapLink("微信支付");
        assertTrue(app.runUntil(() -> app.newToasts().contains("支付失败"), 10000));
        // Afterwards the orders table holds no paid order for uid 1001, and there is no
        // appointment for 4002.
        assertTrue(backend.store().table("orders").stream().noneMatch(o -> "1001".equals(o.get("uid")) && "paid".equals(o.get("status"))));
        assertNull(backend.store().find("appointments", "courseId", "4002"));
    }

    @Test
    public void seriesClassPaidWithAlipayIsListedInMyClasses() throws Exception {
        openClassTab(false);
        app.tap("mTvMore");
        app.tapText("30天口语进阶班");
        // The first Alipay tap fails under the current answer; after PayTask.answer("9000"), the
        // same tap reaches paid.html.
        app.tapLink("支付宝支付");
        assertTrue(app.runUntil(() -> app.newToasts().contains("支付失败"), 10000));

        PayTask.answer("9000");
        app.tapLink("支付宝支付");
        assertTrue(app.runUntil(() -> String.valueOf(app.webPage()).endsWith("paid.html"), 10000));
        // 去学习 leads to the schedule, where the bought series must be listed.
        app.tapLink("去学习");
        assertTrue(app.runUntil(() -> app.find("tv_class_count") != null, 10000));
        assertTrue(shows("我的课表"));
        assertTrue(shows("30天口语进阶班"));

        // The series page lists its first lesson with 预习 on the enter button.
        app.tapText("30天口语进阶班");
        assertTrue(app.runUntil(() -> app.find("tv_enter") != null, 10000));
        assertTrue(shows("第1课：打招呼与寒暄"));
        assertEquals("预习", app.text("tv_enter"));
    }

    @Test
    public void missedLessonOfABoughtClassGetsAMakeUpSlot() throws Exception {
        // Signs in through app.signIn with the account that owns 职场英语系统班, instead of using logIn.
        app.signIn("13900000506", "123456");
        openClassTab();
        app.tap("mTvRight");
        app.tapText("职场英语系统班");
        // the coming lesson: 预习 opens its classroom
        assertTrue(app.runUntil(() -> app.find("tv_enter") != null, 10000));
        assertEquals("预习", app.text("tv_enter"));
        app.tap("tv_enter");
        assertTrue(app.runUntil(() -> app.top() instanceof OpenClassAct, 10000));
        assertEquals("第2课：做汇报", app.text("mTvPDFName"));
        // 安娜 joins the room of her bought class
        assertTrue(app.runUntil(() -> CourseCore.getInstance().state.getOnlineCount() == 1, 10000));
        // Leaving asks for confirmation, and mBtnDlgLeft confirms it. newToasts is read to throw
        // away the exit toast, so the later exact toast check sees only its own toast.
        app.back();
        app.tap("mBtnDlgLeft");
        app.newToasts();
        // tv_end switches to finished lessons, where lesson 1 offers tv_apply for a make-up.
        app.tap("tv_end");
        assertTrue(app.runUntil(() -> app.find("tv_apply") != null, 10000));
        assertTrue(shows("第1课：开会用语"));

        app.tap("tv_apply");
        assertTrue(app.runUntil(() -> app.find("iv_dot") != null, 10000));
        // going back from the slots and asking again opens them again
        app.back();
        assertNull(app.find("iv_dot"));
        app.tap("tv_apply");
        assertTrue(app.runUntil(() -> app.find("iv_dot") != null, 10000));
        // Confirming with no slot chosen only raises the 请选择补课时间 toast.
        app.tap("right");
        assertEquals(Collections.singletonList("请选择补课时间"), app.newToasts());
        // The first slot's text is tapped, and the booking stored for lesson 3201 must start at
        // exactly that text.
        String slot = app.text("tv_time");
        app.tapText(slot);
        app.tap("right");
        assertTrue(app.runUntil(() -> app.newToasts().contains("补课预约成功"), 10000));
        assertEquals(slot, backend.store().find("tutorBookings", "lessonId", "3201").get("start"));

        // the lesson's recording plays: the video service answers its address, the player prepares it
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:18090/static/openclass/cc3201.wav"),
                new ShadowMediaPlayer.MediaInfo(65000, 0));
        app.tapText("回 看");
        assertTrue(app.runUntil(() -> app.top() instanceof VideoAct && ((SeekBar) app.find("seek_bar")).getMax() == 65000, 10000));
        assertEquals("第1课：开会用语", app.text("tv_title"));
    }

    @Test
    public void oneToOnePackageWaitsForTheBoundPhone() throws Exception {
        openClassTab(true);
        assertTrue(app.runUntil(() -> app.find("mIvBg") != null, 10000));
        ViewPager banner = (ViewPager) app.find("mVp");
        // The banner jumps to item 3 without smooth scrolling, and the looper runs 100 ms so the
        // item lays out before its image's parent is clicked.
        banner.setCurrentItem(3, false);
        app.run(100);
        ((View) app.find("mIvBg").getParent()).performClick();
        assertTrue(app.runUntil(() -> app.find("tv_buy_now") != null, 10000));
        app.tap("tv_buy_now");
        assertTrue(app.runUntil(() -> app.findText("1对1外教体验课（1节）") != null, 10000));

        // A mobile number that is already registered is refused with a dialog whose text starts
        // 该手机号已注册过, and tv_left closes that dialog.
        app.tapText("1对1外教体验课（1节）");
        app.type("et_mobile", "13800138000");
        app.tap("tv_get_vcode");
        app.type("et_vcode", app.lastSmsCode());
        app.type("et_passwd", "secret9");
        app.tap("tv_confirm");
        assertTrue(app.runUntil(() -> app.find("tv_desc") != null, 10000));
        assertTrue(app.text("tv_desc").startsWith("该手机号已注册过"));
        app.tap("tv_left");

        // A new number is bound to the QQ user, whose session mobile becomes that number, and the
        // buy page for the package opens.
        app.tapText("1对1外教体验课（1节）");
        app.type("et_mobile", "13900000123");
        app.tap("tv_get_vcode");
        app.type("et_vcode", app.lastSmsCode());
        app.type("et_passwd", "secret9");
        app.tap("tv_confirm");
        assertTrue(app.runUntil(() -> app.webPage() != null, 10000));
        assertEquals("13900000123", UserSession.getUser().mobile);
        assertTrue(app.webPage().endsWith("buy-p5001.html"));
    }
}
