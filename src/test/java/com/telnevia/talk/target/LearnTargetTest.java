/*
 * Follows the daily learning target along four paths. A target changed in the settings must reach
 * the user record held by the test backend and show on the learn page. A target that is met brings
 * up a hint and a share card carrying the day count. A second account signing in on the same
 * device must not inherit the first one's studied time. A skipped day must restart the run of
 * days. The first three tests drive screens through the AppTest driver; the last writes the kept
 * target properties directly and loads a StudyTarget over them.
 */
package com.telnevia.talk.target;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telnevia.talk.activity.AppTest;
import com.telnevia.talk.core.AppCore;
import com.telnevia.talk.net.TimeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.Map;

import app.util.PropertyCache;

/** The learning target: set from the settings, shown on the learn page, shared once it is met. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class LearnTargetTest extends AppTest {
    /**
     * Signs in with the account whose target is still the default, then opens the home screen.
     */
    private void home() throws InterruptedException {
        app.signIn("13800138000", "123456");
        app.home();
    }

    /**
     * Reads the studyGoal map out of the ext map of the backend's user record, so the checks see
     * what the app sent rather than what it shows; the casts are unchecked because the store keeps
     * nested values as Object.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> goal() {
        Map<String, Object> lily = backend.store().find("users", "mobile", "13800138000");
        return (Map<String, Object>) ((Map<String, Object>) lily.get("ext")).get("studyGoal");
    }

    @Test
    public void targetSetInTheSettingsReachesTheServerAndTheLearnPage() throws Exception {
        home();
        // Five minutes shows before any target is set, and sharing is refused with a "finish
        // today's target first" toast until the target is met.
        assertEquals("5分钟", app.text("mTvTimeTarget"));
        app.tap("mTvShare");
        assertEquals(Collections.singletonList("先完成今天的学习目标吧"), app.newToasts());
        app.tap("mRlPersonalCenter");
        app.tap("rl_setting");
        app.tap("mRlChangeTarget");
        app.tap("mTvGradeLevel4");
        app.tap("mBtnNext");
        // Picks grade level 4 and the third time option, which the checks below expect the server
        // to store as eduLevel 4 and goal 20.
        app.tap("ll3");
        app.tap("mBtnComplete");
        // The update reaches the backend asynchronously, so the test polls it for up to five
        // seconds instead of checking at once.
        assertTrue(app.runUntil(() -> Integer.valueOf(20).equals(goal().get("goal")), 5000));
        assertEquals(4, goal().get("eduLevel"));
        app.back();
        app.tap("mTvHome");
        assertEquals("20分钟", app.text("mTvTimeTarget"));
    }

    @Test
    public void targetMetBringsItsHintAndIsSharedAsACard() throws Exception {
        // Coco has studied seven minutes today on six days in all, past the five of a target she hasn't set
        app.signIn("13900000504", "123456");
        app.launch();
        assertTrue(app.runUntil(() -> app.find("mTvFirst") != null, 10000));
        assertEquals("今天你已完成", app.text("mTvFirst"));
        app.tap("mTvCancel");
        app.tap("mTvShare");
        // The card shows the target of 5 minutes, not the seven studied, beside the six days
        // counted.
        assertEquals("5", app.text("mTvTagTime"));
        assertEquals("6", app.text("mTvCountDays"));
        app.tap("mIvWx");
        // the card goes out with the day count
        boolean shared = false;
        // Sharing is observed only through the Analytics log tag: one entry must name WEIXIN,
        // start with the card's text for 6 days and mention an image.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics"))
            shared |= item.msg.startsWith("share: WEIXIN 我完成今天的学习目标啦，累计学习了6天") && item.msg.contains(" image ");
        assertTrue(shared);
    }

    @Test
    public void nextLearnerOnThePhoneStartsFromHisOwnStudyDay() throws Exception {
        app.signIn("13900000504", "123456");
        app.launch();
        assertTrue(app.runUntil(() -> app.find("mTvFirst") != null, 10000));
        app.tap("mTvCancel");
        app.tap("mRlPersonalCenter");
        app.tap("rl_setting");
        // Signing out through the settings leads back to the login screen, where a different
        // account then signs in on the same device.
        app.tap("btn_exit");
        assertTrue(app.runUntil(() -> app.find("btn_login") != null, 5000));
        app.tap("btn_login");
        app.type("mEtPhonenum", "13800138000");
        app.type("mEtPassword", "123456");
        app.tap("btn_login");
        // Lily hasn't studied today: Coco's seven minutes stay hers
        assertTrue(app.runUntil(() -> app.find("mTvShare") != null, 10000));
        app.tap("mTvShare");
        assertEquals(Collections.singletonList("先完成今天的学习目标吧"), app.newToasts());
    }

    @Test
    public void aSkippedDayStartsTheRunOfDaysAgain() {
        // four days in a row up to the day before yesterday, none since
        PropertyCache kept = new PropertyCache(AppCore.getContext(), "target", true);
        kept.load();
        kept.put("today", TimeUtil.currentDay() - 2);
        kept.put("times", 600);
        kept.put("contDays", 4);
        kept.save();
        StudyTarget target = new StudyTarget();
        target.load();
        // Adding 60 after the gap must reset contDays to 1 rather than extend the run to 5.
        target.addTimes(60);
        assertEquals(1, target.contDays);
    }
}
