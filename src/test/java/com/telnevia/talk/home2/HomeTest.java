/*
 * Robolectric tests that drive the signed-in home screen by tapping views by name and then check
 * what the app shows, what the test backend's store holds, or what it schedules with the system.
 * setUp runs before each test: it switches to wifi and signs in the 13800138000 account, so a test
 * that calls app.home() starts on the home shell as that user. Asynchronous work is awaited with
 * app.runUntil and a timeout in milliseconds. Toasts are compared as exact lists from
 * app.newToasts(), which returns only the toasts raised since it was last read.
 */
package com.telnevia.talk.home2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;

import com.telnevia.talk.activity.AppDriver;
import com.telnevia.talk.activity.AppTest;
import com.telnevia.talk.activity.SentenceAct;
import com.telnevia.talk.bean.CnDic;
import com.telnevia.talk.core.AppCore;
import com.telnevia.talk.net.TimeUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The home shell and its tabs, settings, ranking and messages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class HomeTest extends AppTest {
    @Before
    public void setUp() throws Exception {
        // Wifi is set before sign-in, so the sign-in and the first home load both run on wifi.
        AppDriver.wifi();
        app.signIn("13800138000", "123456");
    }

    /**
     * Reads the signed-in user's row from the backend's users table by mobile number, so
     * assertions see what the server stored rather than what the app holds locally.
     */
    private Map<String, Object> lily() {
        return backend.store().find("users", "mobile", "13800138000");
    }

    @Test
    public void tabsAndTheViewsOfTheirPagesAnswerTaps() throws Exception {
        app.home();
        // a view of the learn page's own pager page
        app.tap("mTvMid2");
        assertNotNull(app.find("mGvAlbum"));
        // The class tab's mTvRight opens a SentenceAct, and back returns to the home shell before
        // the next tab is tried.
        app.tap("mTvClass");
        app.tap("mTvRight");
        assertTrue(app.top() instanceof SentenceAct);
        app.back();
        app.tap("mTvTopic");
        app.tap("mIvRight");
        assertNotNull(app.find("mIvPlay"));
        app.back();
        // The personal center's mIvRight opens the messages page, whose mTvMsg label must read 通知.
        app.tap("mRlPersonalCenter");
        app.tap("mIvRight");
        assertEquals("通知", app.text("mTvMsg"));
        app.back();

        // With every child page closed, the first back only raises the exit toast and the second
        // back finishes the activity, so one back alone never ends the app.
        app.back();
        assertEquals(Collections.singletonList("再按一次退出程序"), app.newToasts());
        app.back();
        assertTrue(app.top().isFinishing());
    }

    @Test
    public void tabAskedForByAnotherPageComesUpWhenHomeReturns() throws Exception {
        app.home();
        app.tap("mRlPersonalCenter");
        app.tap("rl_setting");
        // pendingTab is a static field that HomeFragment reads when it returns to the front.
        // Setting it while settings is on top makes the return to home open tab 4, and the
        // assertion shows that tab holds mGvAlbum.
        HomeFragment.pendingTab = 4;
        app.back();
        assertNotNull(app.find("mGvAlbum"));
    }

    @Test
    public void notificationSwitchesReachTheServerAndTheStudyReminderIsSet() throws Exception {
        app.home();
        AlarmManager alarms = (AlarmManager) app.top().getSystemService(Context.ALARM_SERVICE);
        // The home load schedules the reminder itself, so the next alarm can be peeked right after
        // app.home() with no tap.
        ShadowAlarmManager.ScheduledAlarm reminder = shadowOf(alarms).peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(reminder.getTriggerAtMs());
        // The trigger time must fall in hour 21 of the local day.
        assertEquals(21, at.get(Calendar.HOUR_OF_DAY));
        // Firing the alarm and running the looper for 100 ms must post a notification with id 300.
        shadowOf(alarms).fireAlarm(reminder);
        app.run(100);
        NotificationManager nm = (NotificationManager) app.top().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(300));

        app.tap("mRlPersonalCenter");
        app.tap("rl_setting");
        // RlMsgCenter2 toggles a switch that is posted to the server. The test polls the stored
        // pushStatus map until commentPushStatus is 0, and Integer.valueOf(0).equals keeps the
        // check false rather than failing while the key is absent.
        app.tap("mRlMsgNotify");
        app.tap("RlMsgCenter2");
        assertTrue(app.runUntil(() -> Integer.valueOf(0).equals(((Map<?, ?>) lily().get("pushStatus")).get("commentPushStatus")), 5000));
        // all off hides the others
        app.tap("RlMsgCenter1");
        assertNull(app.find("RlMsgCenter2"));
    }

    @Test
    public void offlineDictionaryDownloadsAndIsDeleted() throws Exception {
        app.home();
        app.tap("mRlPersonalCenter");
        app.tap("rl_setting");
        app.tap("mRlDic");
        // loadDic returns the dictionaries known to the app, and two are expected once the
        // settings page has loaded.
        assertEquals(2, CnDic.loadDic().size());
        app.tap("mTvDown");
        // A download first writes the UK file and then sets that dictionary's localTime to 1.
        // localTime is polled only after the file exists, so the record may lag behind the file.
        File db = AppCore.getFile(CnDic.UKMp3);
        assertTrue(app.runUntil(db::exists, 10000));
        assertTrue(app.runUntil(() -> CnDic.loadDict(CnDic.UKID).localTime == 1, 5000));
        // Deleting through the confirm dialog removes the file and resets localTime to 0 before
        // the tap returns, so both are checked without waiting.
        app.tap("mBtnDelete");
        app.tap("mTvConfirm");
        assertFalse(db.exists());
        assertEquals(0, CnDic.loadDict(CnDic.UKID).localTime);
    }

    @Test
    public void downloadedDictionaryStaysDownloadedWhenAnotherIsUpdated() throws Exception {
        app.home();
        // The home load fetches the dictionary list, and this wait makes sure both entries exist
        // before they are changed.
        assertTrue(app.runUntil(() -> CnDic.loadDic().size() == 2, 5000));
        // Creating the UK file by hand and marking it downloaded with updateDownloadInfo puts that
        // dictionary in the downloaded state without a real download.
        assertTrue(AppCore.getFile(CnDic.UKMp3).createNewFile());
        CnDic.updateDownloadInfo(CnDic.UKID, false, true);
        // the server's next list gives the base dictionary a new version and the UK one as it was
        List<CnDic.DictBean> svr = CnDic.loadDic();
        // localTime is cleared on every entry because a list from the server carries no local
        // state; only BaseID gets a raised update_time.
        for (CnDic.DictBean d : svr) {
            d.localTime = 0;
            if (d.id.equals(CnDic.BaseID)) d.update_time++;
        }
        CnDic.updateFromSvr(svr, CnDic.loadUrl());
        CnDic.DictBean uk = CnDic.loadDict(CnDic.UKID);
        // After the merge, the UK entry's localTime must still equal its unchanged update_time,
        // even though the merged list had localTime 0 for it.
        assertEquals(uk.update_time, uk.localTime);
    }

    @Test
    public void settingsPagesAndFeedbackWithItsReplyInTheMessages() throws Exception {
        app.home();
        app.tap("mRlPersonalCenter");
        app.tap("rl_setting");
        // A file placed in the cache directory must be gone after rl_clear. The toasts are read
        // only after the version tap, so 清除成功 is the only toast the two taps produced.
        File cached = new File(AppCore.getCacheDir(), "old");
        assertTrue(cached.createNewFile());
        app.tap("rl_clear");
        app.tap("rl_version_updata");
        assertEquals(Collections.singletonList("清除成功"), app.newToasts());
        assertFalse(cached.exists());
        app.tap("mRlAboutus");
        // The about page shows the version name behind a space and a V prefix.
        assertTrue(app.text("mTvVersion").endsWith(" V4.6.2"));
        app.back();
        app.tap("mRlHelp");
        assertTrue(app.webPage().endsWith("/api/UserCenter/help"));
        // The first back leaves the help page and the second leaves settings, because rl_feedBack
        // sits on the personal center page.
        app.back();
        app.back();

        app.tap("rl_feedBack");
        app.type("mEtContent", "希望多些听力专辑");
        app.tap("right");
        // Sending the feedback returns to the home shell, which is detected by mTvHome appearing.
        assertTrue(app.runUntil(() -> app.find("mTvHome") != null, 5000));
        // mIvRight opens the messages. The feedback entry appears once it has been fetched, and
        // its page shows the sent text together with the server's automatic reply.
        app.tap("mIvRight");
        assertTrue(app.runUntil(() -> app.findText("意见反馈") != null, 5000));
        app.tapText("意见反馈");
        assertEquals("希望多些听力专辑", app.text("mTvFeed"));
        assertEquals("感谢你的反馈！我们已经收到，会尽快处理。", app.text("mTvReply"));
    }

    @Test
    public void newVersionIsOfferedOnHomeAndInSettings() throws Exception {
        @SuppressWarnings("unchecked")
        Map<String, Object> ver = (Map<String, Object>) backend.store().map("appConfig").get("ver");
        // The version in the backend's appConfig is raised above the app's own, and downUrl is a
        // backend path that the update download fetches.
        ver.put("ver", "9.0");
        ver.put("downUrl", "/static/user/float.png");
        ver.put("tips", "听力更好用了");
        // the daily request of an earlier start told of it
        TimeUtil.getVersionInfo();
        assertTrue(app.runUntil(() -> TimeUtil.getVersionInfo() != null, 5000));
        app.home();
        assertEquals("9.0", app.text("mTvTitle"));
        assertEquals("听力更好用了", app.text("mTvContent"));
        app.tap("mBtnUpdate");
        // The update is saved as update.apk in the data directory, and an intent with the APK MIME
        // type is then sent outside the app.
        assertTrue(app.runUntil(() -> new File(AppCore.getDataDir(), "update.apk").exists(), 5000));
        assertTrue(app.runUntil(() -> app.outside() != null, 2000));
        assertEquals("application/vnd.android.package-archive", app.outside().getType());

        app.tap("mRlPersonalCenter");
        app.tap("rl_setting");
        // Settings then marks the new version with the image view and leaves out the text view.
        assertNotNull(app.find("img_acc_setting_newversion"));
        assertNull(app.find("txt_acc_setting_newversion"));
    }

    @Test
    public void alertOfTheLoginShowsOnHome() throws Exception {
        app.home();
        // The login alert arrives after home has loaded, so the test waits for its title and only
        // then reads its body.
        assertTrue(app.runUntil(() -> app.findText("学习提醒") != null, 5000));
        assertEquals("每天练习15分钟，口语进步看得见！", app.text("mTvContent"));
        app.tapText("我知道了");
        assertNull(app.findText("学习提醒"));
    }

    @Test
    public void dailyFloatLayerShowsOnTheDaysFirstHomeAndOpensItsPageOnceADay() throws Exception {
        // The floatLayer config is placed in appConfig before home loads, so the day's first home
        // shows the layer.
        backend.store().map("appConfig").put("floatLayer", floatLayer);
        app.home();
        assertTrue(app.runUntil(() -> app.find("iv_content") != null, 5000));
        // Tapping the image opens its web page in a SentenceAct. Back then lands on home without
        // the layer, because it opens its page only once a day.
        app.tap("iv_content");
        assertTrue(app.top() instanceof SentenceAct);
        assertTrue(app.webPage().contains("/api/Exchange/goShop"));
        app.back();
        assertNull(app.find("iv_content"));
    }

    @Test
    public void rankingTabsAndThePeopleOnThem() throws Exception {
        app.home();
        app.tap("mRlPersonalCenter");
        app.tap("mRlRank");
        // The ranking page opens on the signed-in user's own row.
        assertEquals("Lily", app.text("mTvName"));
        app.tap("ll_ranking_coint");
        // The coin tab shows an empty-state message when the user earned no coins in the period.
        assertEquals("这段时间还没有获得金币，快去练习吧", app.text("mTvUpHide"));
        app.tap("ll_ranking_all");
        // Tapping a person in the overall ranking opens that person's page, titled with the same
        // name.
        app.tapText("Kevin");
        assertEquals("Kevin", app.text("mTvMid"));
    }
}
