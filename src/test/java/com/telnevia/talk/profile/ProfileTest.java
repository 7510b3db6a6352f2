/*
 * Robolectric tests of the personal centre and the pages it opens: coins, daily tasks, badges,
 * followers, friend search, nearby people and contacts, learning time, recordings, PKs, a
 * teacher's home page, the photo album and profile edits. There is no @Before. Each test seeds the
 * backend store if it needs to, calls openAccount, taps through screens, and checks both the views
 * and the store. Lookups the driver does not cover go through find, a depth-first search of the
 * top activity's window, and rowOf climbs from a text to its list row. Some tests stop and restart
 * the backend or remove the network to check that a failed request can be repeated, and tearDown
 * clears any location fix.
 */
package com.telnevia.talk.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.telnevia.talk.activity.AppDriver;
import com.telnevia.talk.activity.AppTest;
import com.telnevia.talk.core.ErrorCodes;
import com.telnevia.talk.cache.store.UserKeys.UserSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;
import java.util.Map;

import backend.AccountApi;
import z.load.ShareManager;

/** The personal centre and the pages it opens, walked from the app's start against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AppTest {
    @After
    public void tearDown() {
        // Clears the fix set by the nearby-people test so that no later test starts with a
        // location.
        LocationClient.setLocation(null);
    }

    /** Logs in as the seeded user through the API, starts the app and opens the personal centre tab. */
    private void openAccount(String phone) throws InterruptedException {
        app.signIn(phone, "123456");
        app.home();
        app.tap("mRlPersonalCenter");
    }

    private Map<String, Object> user(String id) {
        // Gives the store's row for that id; tests put values on it before opening the app, and
        // the screens then show those values.
        return backend.store().find("users", "id", id);
    }

    /** The shown row of a list (or of the screen) that holds the text. */
    private View rowOf(String text) {
        // Matches the whole text, not a prefix, then climbs until the parent is a ListView and
        // returns that child. The result is null when the text is absent or no ancestor is a
        // ListView.
        View v = find(app.top().getWindow().getDecorView(), text, false);
        for (; v != null && v.getParent() instanceof View; v = (View) v.getParent())
            if (v.getParent() instanceof ListView)
                return v;
        return null;
    }

    /** Whether the screen (or a list on it, scrolled to) shows the text, or a text that starts with it. */
    private boolean shows(String text) {
        return find(app.top().getWindow().getDecorView(), text, true) != null;
    }

    private static View find(View v, String text, boolean prefix) {
        // EditTexts are skipped, so text typed into a field never counts as shown.
        String shown = v instanceof TextView && !(v instanceof android.widget.EditText) ? ((TextView) v).getText().toString() : null;
        if (shown != null && (prefix ? shown.startsWith(text) : shown.equals(text)))
            return v;
        // The search is depth-first in child order, so the first match found wins when a text
        // appears more than once.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text, prefix);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void personalCentreShowsTheUserFromTheServer() throws Exception {
        // The balance is set in the store before launch, so the 130 on the tab can only come from
        // the server.
        user("1001").put("curGold", 130);
        openAccount("13800138000");
        assertTrue(app.runUntil(() -> app.text("mTvCoin").equals("130"), 5000));
        assertEquals("Lily", app.text("tv_nickname"));
        assertEquals("Lv 1", app.text("tv_level"));
        assertEquals("1", app.text("mTvFollow"));
        assertEquals("2", app.text("mTvFans"));
        assertEquals("1", app.text("mTvRecord"));
        assertNotNull("the shop row while showShop is 1", app.find("mRlMall"));
        assertNull("no dot on settings with a mobile number", app.find("mIvDotSetting"));
    }

    @Test
    public void signingInPaysTheDailyCoinsOnce() throws Exception {
        openAccount("13800138000");
        app.tap("mRlPunch");
        // Four tasks are open before signing in; the sign-in task makes it three.
        assertTrue(app.runUntil(() -> app.find("mTvTaskCount") != null && app.text("mTvTaskCount").equals("今日未完成任务 4 个"), 5000));
        app.tapText("练习一个课程");
        assertEquals("完成任意一个句子的跟读练习\n得分合格即可获得金币", app.text("mTvContent"));
        app.tap("mBtnHideCancle");

        app.tap("mIvSi");
        assertTrue(app.runUntil(() -> app.text("mTvTaskCount").equals("今日未完成任务 3 个"), 5000));
        assertTrue(app.newToasts().contains("打卡成功\r\n+5 金币"));
        // A second tap only reports that sign-in is already done, and the store holds 125 after
        // the single payment.
        app.tap("mIvSi");
        assertEquals(java.util.Collections.singletonList("今日已打卡"), app.newToasts());
        assertEquals(125, ((Number) user("1001").get("curGold")).intValue());

        app.back();
        assertTrue("the tab shows the new coins", app.runUntil(() -> app.text("mTvCoin").equals("125"), 5000));
    }

    @Test
    public void levelAndBadgesFollowTheUsersCounters() throws Exception {
        openAccount("13900000503");
        app.tap("mRlMyMedal");
        // This account shows 860/1000 experience; tapping a badge opens a dialog with its rule,
        // closed with mBtnHideCancle.
        assertTrue(app.runUntil(() -> shows("经验值：860/1000"), 5000));
        assertTrue(shows("击败了"));
        app.tapText("口语达人");
        assertEquals("累计学习时长越长，等级越高", app.text("mTvContent"));
        View row = rowOf("口语达人");
        // A reached badge shows its level in tv_level0, and an unreached one leaves tv_level1
        // empty.
        assertEquals("Lv.2", ((TextView) row.findViewById(com.dashe.tallkk.R.id.tv_level0)).getText().toString());
        app.tap("mBtnHideCancle");
        app.tapText("科学达人");
        assertEquals("not reached yet: no level", "", ((TextView) rowOf("科学达人").findViewById(com.dashe.tallkk.R.id.tv_level1)).getText().toString());
    }

    @Test
    public void newLearnerPicksHerLearningTagsOnReachingHome() throws Exception {
        backend.store().map("newUser").put("learnTagStatus", "");
        // Signs in with a QQ OAuth token instead of a phone number, then waits for the login flag
        // before launching the app.
        new ErrorCodes(true).login(2, "qq-88", AccountApi.oauthToken("qq", "qq-88"));
        assertTrue(app.runUntil(ErrorCodes::isLogin, 10000));
        app.launch();
        assertTrue(app.runUntil(() -> app.find("gv_tag") != null, 10000));
        // Back is refused with a toast until a tag is chosen; confirming closes the picker and
        // reaches home.
        app.back();
        assertTrue(app.newToasts().contains("请选择你感兴趣的标签，并点击完成"));
        app.tapText("电影");
        app.tap("tv_confirm");
        assertTrue(app.runUntil(() -> app.find("gv_tag") == null && app.find("mTvHome") != null, 10000));
        // The choice is saved on the user found by its openId.
        assertEquals("302,", backend.store().find("users", "openId", "qq-88").get("learnTagStatus"));
    }

    @Test
    public void coinRecordPagesThroughTheLedger() throws Exception {
        openAccount("13800138000");
        app.tap("mLlMyCoin");
        assertTrue(app.runUntil(() -> shows("PK胜利"), 5000));
        assertEquals("120", app.text("mTvCoin"));
        assertEquals("300", app.text("mTvTotalCoin"));
        // A ledger row shows the amount, then two spaces, then the coin word.
        assertEquals("20  金币 ", ((TextView) rowOf("闯关奖励").findViewById(com.dashe.tallkk.R.id.mTvGold)).getText().toString());
        ListView list = ((com.talk51.afast.view.pulltorefresh.PullToRefreshListView) app.find("mListMsg")).getRefreshableView();
        // Counts include the header: 6 after page 1, 8 after page 2, and a third pull leaves 8.
        assertEquals("the header and page 1", 6, list.getCount());
        app.pull("mListMsg", false);
        assertTrue("page 2 comes after it", app.runUntil(() -> list.getCount() == 8, 5000));
        app.pull("mListMsg", false);
        assertEquals("no page 3", 8, list.getCount());
    }

    @Test
    public void aCoinRecordPageThatFailedIsAskedForAgain() throws Exception {
        openAccount("13800138000");
        app.tap("mLlMyCoin");
        assertTrue(app.runUntil(() -> shows("PK胜利"), 5000));
        ListView list = ((com.talk51.afast.view.pulltorefresh.PullToRefreshListView) app.find("mListMsg")).getRefreshableView();
        // With the backend stopped, the pull gets no page, and the list still holds six entries
        // after six seconds.
        backend.stop();
        app.pull("mListMsg", false);
        app.run(6000);
        assertEquals("the header and page 1", 6, list.getCount());

        // A new backend over the same data directory is assigned to the field so later store
        // checks read it; the next pull asks for page 2 again and gets it.
        backend = AppDriver.startBackend(data);
        app.pull("mListMsg", false);
        assertTrue("page 2 comes on the next pull", app.runUntil(() -> list.getCount() == 8, 5000));
    }

    private boolean follows(String from, String to) {
        // Looks for one follows row with that from→to pair.
        for (Map<String, Object> f : backend.store().table("follows"))
            if (from.equals(f.get("from")) && to.equals(f.get("to")))
                return true;
        return false;
    }

    private TextView followButtonOf(String nick) {
        // rowOf runs again on every call, so the button is read from the row shown at that moment.
        return (TextView) rowOf(nick).findViewById(com.dashe.tallkk.R.id.mTvFollow);
    }

    @Test
    public void fansAreFollowedBackFromTheFanList() throws Exception {
        openAccount("13800138000");
        app.tap("mLlMyFan");
        assertTrue(app.runUntil(() -> shows("小明"), 5000));
        assertEquals("我的粉丝", app.text("tv_title"));
        assertTrue(shows("安娜"));
        assertEquals("加关注", followButtonOf("小明").getText().toString());

        // Following back changes the label and the store, and the tab's follow count reads 2 on
        // return.
        followButtonOf("小明").performClick();
        assertTrue(app.runUntil(() -> followButtonOf("小明").getText().toString().equals("已关注"), 5000));
        assertTrue(follows("1001", "503"));
        app.back();
        assertTrue("the tab counts the new follow", app.runUntil(() -> app.text("mTvFollow").equals("2"), 5000));
    }

    @Test
    public void aFailedFollowLeavesTheFanToBeFollowedNextTime() throws Exception {
        openAccount("13800138000");
        app.tap("mLlMyFan");
        assertTrue(app.runUntil(() -> shows("小明"), 5000));
        backend.stop();
        // Offline, the follow fails and the label stays 加关注, so a later tap can still follow.
        followButtonOf("小明").performClick();
        app.run(6000);
        assertEquals("加关注", followButtonOf("小明").getText().toString());

        backend = AppDriver.startBackend(data);
        followButtonOf("小明").performClick();
        assertTrue(app.runUntil(() -> followButtonOf("小明").getText().toString().equals("已关注"), 5000));
        assertTrue(follows("1001", "503"));
    }

    @Test
    public void friendsAreFoundByNicknameAndFollowed() throws Exception {
        openAccount("13800138000");
        app.tap("rl_invite");
        // submit types the query and sends it. Matches come by nickname, and the teacher's row
        // shows the V badge while the other match's does not.
        app.submit("mEdSearch", "jack");
        assertTrue(app.runUntil(() -> shows("Jack Brown"), 5000));
        assertEquals("the teacher has the V badge", View.VISIBLE, rowOf("Jack Brown").findViewById(com.dashe.tallkk.R.id.mIvVip).getVisibility());
        assertEquals(View.GONE, rowOf("Jack").findViewById(com.dashe.tallkk.R.id.mIvVip).getVisibility());
        rowOf("Jack").findViewById(com.dashe.tallkk.R.id.mLlFollow).performClick();
        assertTrue(app.runUntil(() -> followButtonOf("Jack").getText().toString().equals("已关注"), 5000));
        assertTrue(follows("1001", "505"));

        // A query with no match shows the empty view, and cancelling returns to the add-friends
        // page.
        app.submit("mEdSearch", "nobody");
        assertTrue(app.runUntil(() -> app.find("mTvDataNull") != null, 5000));
        app.tap("mTvCancel");
        assertTrue(shows("附近的人"));
    }

    @Test
    public void nearbyPeopleComeFromTheLocationAndContactsFromThePhone() throws Exception {
        // Seeds two phone-book entries; the contacts page lists only matching users and leaves out
        // a user whose number is not there.
        app.contact("小明", "139 0000 0503");
        app.contact("Someone", "13700000000");
        openAccount("13800138000");
        app.tap("rl_invite");
        app.tapText("附近的人");
        // With no location set, the page reports missing permission.
        assertTrue("no fix: no permission", app.runUntil(() -> shows("未获得位置权限"), 5000));
        app.tapText("附近的人");

        // With a fix at these coordinates, nearby users are listed with distances. A user at the
        // same point shows 0m, and a user placed elsewhere is left out.
        LocationClient.setLocation(new double[] {39.915, 116.404});
        app.tapText("附近的人");
        assertTrue(app.runUntil(() -> shows("Emma Wilson"), 5000));
        assertEquals("0m", ((TextView) rowOf("Emma Wilson").findViewById(com.dashe.tallkk.R.id.mTvDistance)).getText().toString());
        assertTrue(shows("小明"));
        assertFalse("Jack is in Shanghai", shows("Jack"));

        app.tapText("附近的人");
        app.tapText("通讯录");
        assertTrue(app.runUntil(() -> shows("小明"), 5000));
        assertFalse(shows("Coco"));
        app.tapText("小明");
        assertTrue(app.runUntil(() -> shows("简介：每天练十分钟口语"), 5000));
    }

    @Test
    public void invitingFriendsPaysTheInviteTask() throws Exception {
        openAccount("13800138000");
        app.tap("rl_invite");
        app.tapText("微信/QQ好友");
        assertNotNull(app.find("mTvFriendCoin"));
        ((View) find(app.top().getWindow().getDecorView(), "微信好友", false).getParent()).findViewById(com.dashe.tallkk.R.id.mTvDistance).performClick();
        // Sharing pays the invite task: the stored balance reaches 140, and after a short wait the
        // reward row is gone.
        assertTrue(app.runUntil(() -> ((Number) user("1001").get("curGold")).intValue() == 140, 5000));
        app.run(500);
        assertNull("the invite is done for today", app.find("mTvFriendCoin"));
        assertTrue(app.newToasts().contains("完成邀请任务\r\n+20 金币"));
    }

    @Test
    public void learningRecordShowsTodayAndTheDaysInARow() throws Exception {
        // Gives the day number since the epoch after moving the clock 28800 s (eight hours) ahead;
        // the page reads the store's day keys in the same form.
        int today = (int) ((System.currentTimeMillis() / 1000 + 28800) / 86400);
        Map<String, Object> days = new java.util.LinkedHashMap<>();
        // With 300 s yesterday and 600 s today, today shows 10 minutes and the run of days is 2.
        days.put(String.valueOf(today - 1), 300);
        days.put(String.valueOf(today), 600);
        backend.store().map("studyTime").put("1001", days);
        openAccount("13800138000");
        app.tap("mRlEnter");
        assertTrue(app.runUntil(() -> app.find("mLlLearnTime") != null, 5000));
        app.tap("mLlLearnTime");
        assertTrue(app.runUntil(() -> app.find("tv_today_value") != null && app.text("tv_today_value").equals("10"), 5000));
        assertEquals("2", app.text("tv_continue_value"));
        assertEquals("3600", app.text("tv_total_value"));
        assertNull("a chart, not the empty notice", app.find("mRlLearn"));
        assertTrue(shows("10分钟"));
    }

    @Test
    public void myRecordingsPlayTakeLikesAndShowBothTabs() throws Exception {
        openAccount("13800138000");
        app.tap("mLlMyRecord");
        assertTrue(app.runUntil(() -> shows("值机"), 5000));
        View row = rowOf("值机");
        assertEquals("80分", ((TextView) row.findViewById(com.dashe.tallkk.R.id.mTvScore)).getText().toString());
        assertNull("no PK with oneself", app.find("mLlPK"));

        // Playing a row hands its voice url to ShareManager, which is checked after 300 ms.
        row.findViewById(com.dashe.tallkk.R.id.mIvPlay).performClick();
        app.run(300);
        assertTrue(String.valueOf(ShareManager.getInstance().state.url).endsWith("/upload/v1011_voice.mp3"));

        // Liking adds the learner's id to the record's likes in the store, and the row shows 1.
        row.findViewById(com.dashe.tallkk.R.id.mRlPraise).performClick();
        assertTrue(app.runUntil(() -> ((List<?>) backend.store().find("missionRecords", "id", "r4").get("likes")).contains("1001"), 5000));
        assertEquals("1", ((TextView) row.findViewById(com.dashe.tallkk.R.id.mTvPraiseNum)).getText().toString().trim());

        app.tap("mTvSpecial");
        assertTrue(app.runUntil(() -> shows("用英语介绍一下你的家乡。"), 5000));
    }

    /** Opens the home page of the person found by that nickname, from the add-friends search. */
    private void openHomePageOf(String nick) throws InterruptedException {
        app.tap("rl_invite");
        app.submit("mEdSearch", nick);
        // Waits for the search result row before tapping it; the home page is ready once mTvName
        // appears.
        assertTrue(app.runUntil(() -> rowOf(nick) != null, 5000));
        app.tapText(nick);
        assertTrue(app.runUntil(() -> app.find("mTvName") != null, 5000));
    }

    @Test
    public void aPkNeedsTheMissionUnlockedAndTenCoins() throws Exception {
        // Sets five coins, below the ten a PK needs.
        user("1001").put("curGold", 5);
        openAccount("13800138000");
        openHomePageOf("Kevin");
        app.tapText("查看全部录音");
        assertTrue(app.runUntil(() -> shows("结账"), 5000));

        // A locked mission first asks for an unlock, and its left button opens the lesson; a
        // mission already unlocked is then refused for lack of coins.
        rowOf("结账").findViewById(com.dashe.tallkk.R.id.mLlPK).performClick();
        assertTrue(app.runUntil(() -> app.find("mTvContent") != null, 5000));
        assertTrue(app.text("mTvContent").startsWith("亲~您还没有解锁关卡《结账》"));
        app.tap("mBtnDlgLeft");
        assertTrue("去解锁 opens the lesson", app.runUntil(() -> app.find("mTvLessonName") != null && app.text("mTvLessonName").equals("日常口语：餐厅"), 5000));
        app.back();

        rowOf("点餐").findViewById(com.dashe.tallkk.R.id.mLlPK).performClick();
        assertEquals(java.util.Collections.singletonList("金币不足10个，暂时不能PK哦"), app.newToasts());
    }

    @Test
    @Config(qualifiers = "w360dp-h2600dp")
    public void aTeachersHomePageShowsClassesAndPostsAndIsUnfollowed() throws Exception {
        openAccount("13800138000");
        app.tap("mLlMyFollow");
        assertTrue(app.runUntil(() -> shows("Emma Wilson"), 5000));
        app.tapText("Emma Wilson");
        assertTrue(app.runUntil(() -> shows("英国外教"), 5000));
        assertEquals("粉丝 4", app.text("mTvFans"));
        assertEquals("已关注", app.text("mTvFollow"));
        assertNotNull("her voice", app.find("mRlPlay"));
        app.tapText("名师小讲堂");
        assertTrue(shows("如何自然地开启 small talk"));

        app.tapText("查看全部班课");
        assertTrue(app.runUntil(() -> shows("30天口语进阶班"), 5000));
        assertTrue(shows("发布的班课"));
        app.back();

        // mLlAdd undoes the existing follow: the label returns to 关注 and the pair leaves the
        // store.
        app.tap("mLlAdd");
        assertTrue(app.runUntil(() -> app.text("mTvFollow").equals("关注"), 5000));
        assertFalse(follows("1001", "2001"));
    }

    @Test
    public void albumPhotosAreTakenUploadedAndDeleted() throws Exception {
        openAccount("13800138000");
        app.tap("mRlEnter");
        assertTrue(app.runUntil(() -> app.find("mIvSelect") != null, 5000));
        app.tap("mIvSelect");
        app.tap("tv_camera");
        app.photo();
        List<?> photos = (List<?>) user("1001").get("photoList");
        // A camera capture uploads one photo to the user's photoList and writes its thumbnail
        // under the data directory's upload folder.
        assertTrue(app.runUntil(() -> photos.size() == 1, 5000));
        assertTrue(new File(data, "upload/" + ((Map<?, ?>) photos.get(0)).get("id") + "_thumbnails.jpg").exists());

        app.tap("mIvPic");
        assertEquals("1/1", app.text("mTvPage"));
        app.tap("mIvMore");
        app.tap("tv_delete");
        // Deleting the only photo from the pager empties the list and closes the pager.
        assertTrue(app.runUntil(photos::isEmpty, 5000));
        assertNull(app.find("mIvPic"));
        assertNull("the pager closes with its last photo", app.find("mTvPage"));
    }

    @Test
    public void myInfoEditsReachTheServerAndThePagesBehind() throws Exception {
        openAccount("13800138000");
        app.tap("mRlEnter");
        assertTrue(app.runUntil(() -> app.find("mTvName") != null, 5000));
        app.tap("mTvInfoEt");
        app.tap("mRlName");
        app.type("edt_new_name", "莉莉");
        app.tap("btn_save");
        assertTrue(app.runUntil(() -> app.find("mRlName") != null, 5000));
        assertEquals("莉莉", app.text("mTvName"));
        assertEquals("莉莉", user("1001").get("nickName"));

        app.tap("mRlEnName");
        app.type("edt_new_name", "Lily");
        app.tap("btn_save");
        assertTrue(app.runUntil(() -> app.find("mRlEnName") != null, 5000));
        assertEquals("Lily", app.text("mTvEnName"));

        app.tap("mRlProfile");
        // The typed newline is not stored; the saved profile joins both lines.
        app.type("mEtProfile", "每天\n说英语");
        assertEquals("还剩94个字", app.text("mTvHint"));
        app.tap("btn_profile");
        assertTrue(app.runUntil(() -> app.find("mRlProfile") != null, 5000));
        assertEquals("每天说英语", user("1001").get("profile"));

        app.tap("mRlSex");
        ListView picker = (ListView) app.find("mLvHour");
        // Drags up by 1.2 row heights so the picker settles one row on, which stores gender 2 and
        // shows 女.
        app.drag("mLvHour", -1.2f * picker.getChildAt(0).getHeight());
        app.tap("mTvComplete");
        assertTrue(app.runUntil(() -> Integer.valueOf(2).equals(user("1001").get("gender")), 5000));
        assertEquals("女", app.text("mTvSex"));

        app.tap("mRlPhoto");
        app.tap("tv_camera");
        app.photo();
        app.photo();
        // Two photo() calls cover the camera and the crop; the avatar url is stored, and the
        // session's user holds the same value.
        assertTrue("camera, crop, upload", app.runUntil(() -> String.valueOf(user("1001").get("avatar")).endsWith("_photo.jpg"), 5000));
        assertEquals(user("1001").get("avatar"), UserSession.getUser().avatar);

        // Going back through both pages checks that each one shows the edited name and profile.
        app.back();
        assertEquals("the home page heard the edits", "莉莉", app.text("mTvName"));
        assertEquals("每天说英语", app.text("mTvProfile"));
        app.back();
        assertEquals("莉莉", app.text("tv_nickname"));
        assertEquals("简介：每天说英语", app.text("mTvProfile"));
    }

    @Test
    public void namesOutsideTheRulesAreRefusedBeforeSending() throws Exception {
        openAccount("13800138000");
        app.tap("mRlEnter");
        assertTrue(app.runUntil(() -> app.find("mTvName") != null, 5000));
        app.tap("mTvInfoEt");
        app.tap("mRlName");
        // Invalid input gets a toast and nothing is sent, so the store keeps the seeded nickname
        // and an empty English name.
        app.type("edt_new_name", "Li ly!");
        app.tap("btn_save");
        assertEquals(java.util.Collections.singletonList("抱歉，昵称只支持中英文，数字和下划线"), app.newToasts());
        app.type("edt_new_name", " ");
        // Waits 600 ms after blanking the field before saving.
        app.run(600);
        app.tap("btn_save");
        assertEquals(java.util.Collections.singletonList("请输入昵称"), app.newToasts());
        app.back();

        app.tap("mRlEnName");
        app.type("edt_new_name", "A");
        app.tap("btn_save");
        assertEquals(java.util.Collections.singletonList("英文名只能由2-20位字母组成"), app.newToasts());
        assertEquals("Lily", user("1001").get("nickName"));
        assertEquals("", user("1001").get("nickNameEn"));
    }

    @Test
    public void offlineTheCoinRecordIsRefusedAndTheBadgesRetry() throws Exception {
        openAccount("13800138000");
        // Removes both network infos so the app sees no connection, keeping the originals to put
        // back later.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI), mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        app.tap("mLlMyCoin");
        // The coin record refuses to open offline with a toast, while the badge page opens showing
        // a retry view.
        assertEquals(java.util.Collections.singletonList("查询金币兑换记录需要开通网络"), app.newToasts());

        app.tap("mRlMyMedal");
        assertNotNull("the tap-to-retry view", app.find("mRlNetError"));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        // Once the networks are back, tapping the retry view loads the badges and removes that
        // view.
        app.tap("mRlNetError");
        assertTrue(app.runUntil(() -> shows("经验值："), 5000));
        assertNull(app.find("mRlNetError"));
    }
}
