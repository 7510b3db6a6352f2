/*
 * Drives a lesson's page and its missions through the LessonPages harness. Most tests begin with
 * myMission, which opens the first "我的课程" card and downloads its mission. Spoken answers come from
 * say, which loads the microphone, so say runs before the record tap. Results are checked on
 * screen and, through record, in the backend's missionRecords rows for uid "1001". One test
 * shadows AudioRecord so that starting it fails, and one raises the study count to its target
 * before the quiz.
 */
package com.telnevia.talk.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import android.view.View;

import com.telnevia.talk.cache.store.UserKeys.UserSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** A lesson's page and its missions: practice, the challenge, PK, the leaderboard and the class. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class MissionTest extends LessonPages {

    /** From the home feed's "我的课程" card to the lesson's current mission, downloaded. */
    private void myMission() throws InterruptedException {
        // The first mTvStart is my lesson's card. The download tap waits until the lesson page
        // shows "Security Check".
        app.tap(all("mTvStart").get(0));
        await("Security Check", 5000);
        download();
    }

    /**
     * Scans the table in order and returns the first row matching both uid and missionId, or null
     * if none matches. Callers poll it, because the upload can finish after the score is on
     * screen.
     */
    private Map<String, Object> record(String uid, String missionId) {
        for (Map<String, Object> r : backend.store().table("missionRecords"))
            if (uid.equals(r.get("uid")) && missionId.equals(r.get("missionId")))
                return r;
        return null;
    }

    @Test
    public void downloadAllOnMobileDataAsksFirstThenReadiesEveryMission() throws Exception {
        app.tap(all("mTvStart").get(0));
        await("Security Check", 5000);
        // On mobile data, downloading everything asks first; the left button continues.
        app.tap("mBtnDownAll");
        assertEquals("现在是非WiFi网络，下载将产生流量费用，是否继续？", app.text("mTvContent"));
        app.tap("mBtnDlgLeft");
        // Downloading is done once the overall progress bar is gone and the mission's op buttons
        // are up.
        assertTrue(app.runUntil(() -> app.find("mPbAll") == null && app.find("mRlOp") != null, 10000));
        assertNull(app.find("mBtnDownAll"));
        assertEquals(Arrays.asList("练习", "闯关", "PK"), Arrays.asList(app.text("mTvSpeak"), app.text("mTvPass"), app.text("mTvPk")));
        // every mission, class audio included, is still there on reopening
        app.back();
        app.tap(all("mTvStart").get(0));
        await("Security Check", 5000);
        // On reopening, the download-all button stays gone, which shows the downloads were kept.
        assertNull(app.find("mBtnDownAll"));
    }

    @Test
    public void questionMarkExplainsTheTeacherLevels() throws Exception {
        app.tap(all("mTvStart").get(0));
        await("Security Check", 5000);
        app.tap("mIvQues");
        List<String> rules = texts("mTvDesc");
        // There are five rules, and the fourth mentions collecting 300 gold.
        assertEquals(5, rules.size());
        assertTrue(rules.get(3).contains("集齐300金币"));
    }

    @Test
    public void practiceScoresASpokenSentenceAndPaysCoins() throws Exception {
        myMission();
        app.tap("mTvSpeak");
        // The practice count starts at 0 out of 30.
        assertEquals("/30", app.text("tv_total"));
        assertEquals("0", app.text("tv_count"));

        // Nine voiced words are loaded before recording starts, so the clip is ready when the
        // microphone opens.
        say(9);
        app.tap("rl_record");
        assertTrue(app.runUntil(() -> app.find("mTVScore") != null, 10000));
        // Nine words are expected to score 90 or more.
        assertTrue(Integer.parseInt(app.text("mTVScore")) >= 90);
        // The count leaves 0 once the scored sentence pays out.
        assertTrue(app.runUntil(() -> !"0".equals(app.text("tv_count")), 5000));
    }

    @Test
    public void wordTappedInASentenceShowsItsDictionaryEntryAndJoinsTheWordBook() throws Exception {
        myMission();
        app.tap("mTvSpeak");
        android.widget.TextView sentence = (android.widget.TextView) all("mTvEn").get(0);
        // Robolectric lays text out without real glyph widths, so the word's span gets the tap
        // that the link movement would hand it
        int bag = sentence.getText().toString().indexOf("bag");
        ((android.text.Spanned) sentence.getText()).getSpans(bag, bag, android.text.style.ClickableSpan.class)[0].onClick(sentence);
        assertTrue(app.runUntil(() -> app.find("tvCN") != null, 5000));
        assertEquals("bag", app.text("tvWord"));
        assertEquals("包", app.text("tvCN"));

        app.tap("mIvAdd");
        assertEquals(Arrays.asList("已添加到单词本"), app.newToasts());
        // The word is saved under id "10121".
        assertTrue(com.telnevia.talk.coin.WordDictManager.existsById("10121"));
    }

    @Test
    public void wordListScoresAWordOfTheSentence() throws Exception {
        myMission();
        app.tap("mTvSpeak");
        app.tap("mTvWord");
        assertEquals(Arrays.asList("包"), texts("mTvCN"));
        assertEquals("美 [/bˈæɡ/]", app.text("mTvUS"));

        // A single voiced burst is enough for the one word.
        say(1);
        app.tap("mRlRec");
        assertTrue(app.runUntil(() -> app.newToasts().contains("恭喜通过"), 10000));
    }

    @Test
    public void challengeRecordsEachLineUploadsTheScoreAndSharesForCoins() throws Exception {
        myMission();
        say(9);
        app.tap("mTvPass");
        // The long limit covers recording every line, and each line hears the same nine-word clip
        // again.
        assertTrue(app.runUntil(() -> app.find("mTvSourceHide") != null, 180000));
        int score = Integer.parseInt(app.text("mTvSource"));
        assertTrue(score >= 90);
        assertEquals("挑战成功!", app.text("mTvSourceHide"));
        // The key words are listed in the order of the mission's lines.
        assertEquals(Arrays.asList("bag:", "shoes:", "remove:"), texts("mTvKeyEn"));
        assertTrue(app.runUntil(() -> record("1001", "1012") != null, 5000));
        // The score stored by the server equals the one shown on screen.
        assertEquals(score, ((Number) record("1001", "1012").get("score")).intValue());

        assertTrue(app.runUntil(() -> app.find("mBtnRankCancel") != null, 5000));
        // The ranking dialog shows the other learner and must be closed before the share button
        // can be used.
        assertEquals("小雨", app.text("mTvPKRankName"));
        app.tap("mBtnRankCancel");
        // Gold is read after the dialog closes, so only the share's 10 gold is counted.
        int gold = UserSession.getCurGold();
        app.tap("mBtnShare");
        app.tap("mBtnDlgLeft");
        assertTrue(app.runUntil(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        shareOnFirstPlatform();
        assertTrue(app.runUntil(() -> app.newToasts().contains("分享成功，获得10个金币"), 5000));
        assertEquals(gold + 10, UserSession.getCurGold());
        // 回放录音 lists each line with its challenge score, as the server keeps them
        app.tap("mBtnRecord");
        // Playback lists one score per line, in the same comma-separated order as the server's
        // sentenceScores.
        assertEquals(Arrays.asList(String.valueOf(record("1001", "1012").get("sentenceScores")).split(",")), texts("mTVScore"));
    }

    @Test
    public void passedChallengeDownloadsTheNextMissionAndOpensItsPractice() throws Exception {
        openLesson("日常口语：餐厅");
        download();
        say(9);
        app.tap("mTvPass");
        // Passing this lesson's challenge brings up mRlNext, which downloads the next mission and
        // opens its practice on three sentences.
        assertTrue(app.runUntil(() -> app.find("mRlNext") != null, 180000));
        app.tap("mRlNext");
        assertTrue(app.runUntil(() -> app.find("mLvExe") != null, 10000));
        assertEquals(Arrays.asList("Can we have the bill, please?", "Do you take credit cards?", "Keep the change, thank you."),
                texts("mTvEn"));
    }

    @Test
    public void pkPickerListsLearnersAndStartsAPkWithTheChosenOne() throws Exception {
        myMission();
        app.tap("mTvPk");
        assertTrue(app.runUntil(() -> app.find("mGvPkUser") != null, 5000));
        // The picker reports two learners, Tom and 小雨.
        assertEquals("点TA一起练(2人)", app.text("mTvDesc"));
        assertEquals(Arrays.asList("Tom", "小雨"), texts("mTvUserName"));

        app.tapText("Tom");
        assertTrue(app.runUntil(() -> app.find("mPbPk") != null, 5000));
        // After the tap, the PK info carries the chosen learner's nickname.
        assertEquals("Tom", com.telnevia.talk.core.LessonManager.getInstance().createPkInfo().nickname);
    }

    @Test
    public void pkWonAgainstARankedLearnerPaysFifteenCoins() throws Exception {
        myMission();
        int gold = UserSession.getCurGold();
        // This PK starts from the leaderboard: the first mRlPk entry, with nine words spoken on
        // every line.
        app.tap("mLlRankTop");
        await("Tom", 5000);
        say(9);
        app.tap(all("mRlPk").get(0));
        assertTrue(app.runUntil(() -> app.find("mTvMyCoin") != null, 180000));
        // The result shows a win of 15 against Tom's 78. Gold is polled because it updates after
        // the result is on screen.
        assertEquals("胜利+15", app.text("mTvMyCoin"));
        assertEquals("Tom", app.text("mTvPKName"));
        assertEquals("78", app.text("mTvPKScore"));
        assertTrue(app.runUntil(() -> UserSession.getCurGold() > gold, 5000));
    }

    @Test
    public void pkMessageOpensTheServerResultOfAPkLost() throws Exception {
        // The PK result is reached through the personal center's messages and shows a loss of 10
        // against Tom's 92.
        app.tap("mRlPersonalCenter");
        app.tap("mIvRight");
        app.tapText("PK结果");
        assertTrue(app.runUntil(() -> app.find("mTvMyCoin") != null, 5000));
        assertEquals("失败-10", app.text("mTvMyCoin"));
        assertEquals("Tom", app.text("mTvPKName"));
        assertEquals("92", app.text("mTvPKScore"));
        assertEquals("挑战TA", app.text("mBtnAgain"));
    }

    @Test
    public void leaderboardLikesAVoiceOnce() throws Exception {
        myMission();
        app.tap("mLlRankTop");
        await("Tom", 5000);
        // The leaderboard lists Lily before Tom, and liking the first entry raises a count to 1.
        assertEquals(Arrays.asList("Lily", "Tom"), texts("mTvUser"));
        View praise = all("mRlPraise").get(0);
        app.tap(praise);
        assertTrue(app.runUntil(() -> texts("mTvPraiseNum").contains("1"), 5000));
    }

    @Test
    public void audioClassShowsTheSlidesAndFollowsTheTeacher() throws Exception {
        openLesson("职场英语：面试");
        download();
        app.tap("mTvClass");
        assertEquals("Emma Wilson", app.text("mTvTeaName"));
        // The class page shows the slides and "已关注"; tapping mLlFollow switches it back to "关注".
        assertTrue(app.runUntil(() -> app.find("vp_pdf") != null && shows("已关注"), 5000));
        app.tap("mLlFollow");
        await("关注", 5000);
        assertFalse(shows("已关注"));
    }

    /** Drags each Chinese option of the matching question onto its English word. */
    private void matchWords() {
        // Each Chinese option is paired with the English child whose tag data is the same object,
        // compared with ==. Options are visited from the last one, so the indices still to visit
        // stay valid if a drag takes an option out of cn.
        View layout = dragLayer(app.top().getWindow().getDecorView());
        android.view.ViewGroup cn = (android.view.ViewGroup) all("mLlCn").get(0), en = (android.view.ViewGroup) all("mLlEn").get(0);
        for (int i = cn.getChildCount() - 1; i >= 0; i--) {
            View option = cn.getChildAt(i);
            Object pair = ((com.telnevia.talk.view.CustomDragLayout.DragTag) option.getTag()).data;
            for (int j = 0; j < en.getChildCount(); j++)
                if (((com.telnevia.talk.view.CustomDragLayout.DragTag) en.getChildAt(j).getTag()).data == pair)
                    com.telnevia.talk.view.CustomDragLayoutTest.drag(layout, option, en.getChildAt(j));
        }
    }

    /**
     * Searches depth-first and returns the first CustomDragLayout it finds, or null if the tree
     * has none.
     */
    private static View dragLayer(View v) {
        if (v instanceof com.telnevia.talk.view.CustomDragLayout)
            return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = dragLayer(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void quizPassedOnAGoalDayShowsTheGoalPageAndUnlocksTheNextMission() throws Exception {
        // Setting times to target before the quiz makes passing it reach the day's goal page.
        com.telnevia.talk.target.StudyTarget studied = UserSession.getStudyData();
        studied.times = studied.target;
        studied.save();
        openLesson("职场英语：面试");
        download();
        // Before the quiz, exactly one mission is locked.
        assertEquals(1, all("mRlLock").size());
        app.tap("mTvRedOff");
        app.tap("mIvGuide");
        matchWords();
        assertTrue(app.runUntil(() -> app.find("mTvNext") != null, 5000));
        app.tap("mTvNext");
        app.tap("mIvGuide");
        // Choosing "yourself" answers the second question.
        app.tapText("yourself");
        assertEquals("正确", app.text("mTvAnswerResult"));
        app.tap("mTvNext");
        app.tap("mIvGuide");
        // The third question is spoken, so the clip is loaded before rlRecord is tapped.
        say(9);
        app.tap("rlRecord");
        assertTrue(app.runUntil(() -> app.find("mTvNext") != null, 10000));
        assertEquals("正确", app.text("mTvAnswerResult"));
        app.tap("mTvNext");
        await("冲关成功", 5000);
        // Passing shows 20 experience, and the server keeps the pass under "1001:1031".
        assertTrue(app.runUntil(() -> "20".equals(app.text("mAtvExp")), 5000));
        assertTrue(backend.store().map("examPasses").containsKey("1001:1031"));

        app.tap("mTvContinue");
        await("恭喜你，完成每日目标！", 5000);
        app.tap("ll_share");
        shareOnFirstPlatform();
        // Sharing the goal page pays 20 gold.
        assertTrue(app.runUntil(() -> app.newToasts().contains("已获取20金币"), 5000));
        app.tap("tv_left");
        assertTrue(app.runUntil(() -> app.find("mVpMiss") != null, 5000));
        // Back on the lesson page, no mission is locked any more.
        assertTrue(all("mRlLock").isEmpty());
    }

    /** A microphone the app may not use: recording never starts. */
    @Implements(AudioRecord.class)
    public static class DeniedMicrophone {
        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            // Returning ERROR from the native start means every recording fails to start.
            return AudioRecord.ERROR;
        }
    }

    @Test
    @Config(shadows = DeniedMicrophone.class)
    public void deniedMicrophoneKeepsPracticeClosedAndShowsThePermissionHelp() throws Exception {
        myMission();
        app.tap("mTvSpeak");
        // Practice stays closed: mBtnRecHide appears and mLvExe never does.
        assertTrue(app.screen(), app.runUntil(() -> app.find("mBtnRecHide") != null, 3000));
        assertNull(app.find("mLvExe"));
        app.tap("mBtnRecHide");
        await("开启录音权限", 5000);
    }
}
