/*
 * Runs LessonManager against the local caches. setUp registers the application, opens the
 * dictionary, saves mission "m1" with two sentences that each carry a marked word, and then resets
 * LessonManager. The single test uses one instance throughout and keeps its steps in order:
 * practice scoring, then the challenge's averaging, then PK settlement. It checks gold in both the
 * sentence cache and UserSession, and each expected total builds on the baseline read before the
 * first score.
 */
package com.telnevia.talk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.telnevia.talk.bean.lesson.MissionBean;
import com.telnevia.talk.bean.lesson.SentenceBean;
import com.telnevia.talk.cache.store.MissionCache;
import com.telnevia.talk.cache.store.SentenceCache;
import com.telnevia.talk.cache.store.UserKeys.UserSession;
import com.telnevia.talk.coin.DictionaryPage;
import com.telnevia.talk.net.RequestBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.ext.utils.ServiceRegistry;

/** The exercise session over the app's own tables: practice gold, the challenge's scores, a PK settled. */
@RunWith(RobolectricTestRunner.class)
public class LessonManagerTest {

    @Before
    public void setUp() {
        ServiceRegistry.register("app", RuntimeEnvironment.getApplication());
        RequestBuilder.center();
        new DictionaryPage().open(RuntimeEnvironment.getApplication());
        MissionBean mission = new MissionBean();
        mission.lessonId = "l1";
        mission.missionId = "m1";
        MissionCache.saveMission(mission);
        for (int i = 0; i < 2; i++) {
            SentenceBean s = new SentenceBean();
            s.sentenceId = "s" + i;
            s.mission_id = "m1";
            s.order = i;
            // The bracket marks "want" as a word, with its meaning after '#'. This is the word
            // that collectWords later returns first.
            s.sentenceEn = "I [want#想要] to go";
            SentenceCache.saveSentence(s);
        }
        // The reset runs after the fixtures are saved, so the singleton starts the test with no
        // mission state.
        LessonManager.reset();
    }

    @Test
    public void practiceEarnsGoldOnceChallengeAveragesAndPkIsSettled() {
        // The assertion expects false for "m1", even though setUp has just saved that mission and
        // its sentences.
        assertFalse(LessonManager.ensureMissionLoaded("m1"));
        LessonManager lm = LessonManager.getInstance();
        // The baseline is read before any scoring, so each later check counts only the gold earned
        // in this test.
        int gold = UserSession.getCurGold();
        // 85 is worth 3 gold, 95 one more; a lower score earns nothing again.
        assertEquals(3, lm.applyScore(85, new int[] { 90, 80, 85, 85 }, SentenceBean.TEasy));
        assertEquals(1, lm.applyScore(95, null, SentenceBean.TEasy));
        assertEquals(0, lm.applyScore(70, null, SentenceBean.TEasy));
        // The mission's total is 3 + 1 + 0 = 4, and the session's gold grows by the same amount.
        assertEquals(4, SentenceCache.getTotalGold("m1"));
        assertEquals(gold + 4, UserSession.getCurGold());

        lm.setLessonKey("pass");
        // Scores are cleared after switching to the "pass" key, so the challenge average covers
        // only the two scores below.
        lm.clearScores();
        lm.applyScore(80, new int[] { 80, 50, 80, 80 }, SentenceBean.TPass);
        // Moving to the second sentence files 60 under it. That gives an average of (80 + 60) / 2
        // = 70 and the string "80,60" in sentence order.
        lm.selectSentence(1);
        lm.applyScore(60, null, SentenceBean.TPass);
        assertEquals(70, lm.getAverageScore());
        assertEquals("80,60", lm.getScoreString());
        ArrayList<String> words = new ArrayList<String>(), meanings = new ArrayList<String>();
        ArrayList<Integer> scores = new ArrayList<Integer>();
        lm.collectWords(words, meanings, scores);
        assertEquals("want", words.get(0));
        assertEquals(Integer.valueOf(50), scores.get(0));

        LessonManager.PkInfo pk = lm.createPkInfo();
        // The opponent's score of 65 is below the average of 70 that is passed to settlePk, so the
        // first settlement counts as a win.
        pk.score = 65;
        LessonManager.reportPkStart(pk, "l1", 0);
        int wins = UserSession.getPk().win;
        LessonManager.settlePk(lm.getAverageScore(), 2);
        // The second settlePk call must not add a second win: wins grows by one only.
        LessonManager.settlePk(-1, 0);
        assertEquals(wins + 1, UserSession.getPk().win);
        // The total adds 15 and 2 to the earlier 4; the 2 equals the second argument of the first
        // settlePk call.
        assertEquals(gold + 4 + 15 + 2, UserSession.getCurGold());
    }
}
