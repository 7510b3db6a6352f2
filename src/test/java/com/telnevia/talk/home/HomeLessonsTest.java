/*
 * Drives the home feed's lesson screens through the harness inherited from LessonPages, and each
 * test starts signed in with the feed loaded. all and texts return only views that are visible on
 * screen, so the @Config screen height decides how much of the feed a test can see. Two tests use
 * a taller screen to reach the "猜你喜欢" section. Most checks read the shown text; one reads the
 * backend's userLessons table.
 */
package com.telnevia.talk.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telnevia.talk.activity.SentenceAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import app.database.LocalDb;

/** The home "口语课" feed, my lessons, the lesson catalogue and search. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class HomeLessonsTest extends LessonPages {

    @Test
    public void feedShowsMyLessonSaleAlbumsAndSectionsAndOpensMyLesson() throws Exception {
        // The test waits until all six section titles are on screen. That happens only because the
        // 2000dp height fits the whole feed.
        assertTrue(app.runUntil(() -> texts("mTvSection").size() == 6, 5000));
        assertEquals(Arrays.asList("我的课程", "为你推荐", "旅行", "生活", "职场", "猜你喜欢"), texts("mTvSection"));
        assertEquals("旅行英语：机场", texts("mTvName").get(0));
        assertEquals("50", texts("mTvPro").get(0));
        assertEquals("30天口语进阶班", app.text("tv_title"));
        assertEquals(Arrays.asList("出国旅行", "生活与职场", "全部"), texts("mTvRecommendTitle"));

        // The first mTvStart belongs to my lesson's card, which opens SentenceAct on that lesson.
        app.tap(all("mTvStart").get(0));
        assertTrue(app.top() instanceof SentenceAct);
        await("旅行英语：机场", 5000);
        assertEquals("新手级", app.text("mTvLevel"));
    }

    @Test
    public void myLessonsListsActiveAndCompletedLessons() throws Exception {
        // The first mTvMore leads to the my-lessons list.
        app.tap(all("mTvMore").get(0));
        assertTrue(app.runUntil(() -> app.find("tv_lesson_title") != null, 5000));
        assertEquals(Arrays.asList("旅行英语：机场"), texts("tv_lesson_title"));

        app.tapText("已完成");
        // Once the completed tab is chosen, the list has no titles and shows its empty text
        // instead.
        assertTrue(app.runUntil(() -> app.find("tv_lesson_title") == null && shows("暂无已完成课程"), 5000));
        app.back();
        // After going back, tapping the lesson's name opens its page, which shows "Security
        // Check".
        app.tapText("旅行英语：机场");
        await("Security Check", 5000);
    }

    @Test
    public void catalogueLessonDownloadedJoinsMyLessons() throws Exception {
        // This catalogue lesson is not yet among my lessons; downloading its mission is what adds
        // it.
        openLesson("日常口语：餐厅");
        assertEquals("Ordering Food", app.text("mTvEn"));
        download();
        assertEquals(Arrays.asList("练习", "闯关", "PK"), Arrays.asList(app.text("mTvSpeak"), app.text("mTvPass"), app.text("mTvPk")));

        app.back();
        app.back();
        // The feed's card now fills a second name slot. The next assertion compares the two names
        // as a set, so their order does not matter.
        assertTrue(app.runUntil(() -> app.find("mTvName2") != null, 5000));
        assertEquals(new java.util.HashSet<>(Arrays.asList("日常口语：餐厅", "旅行英语：机场")),
                new java.util.HashSet<>(Arrays.asList(texts("mTvName").get(0), texts("mTvName2").get(0))));
        // the server keeps it among my lessons
        assertTrue(backend.store().table("userLessons").stream().anyMatch(r -> "1001".equals(r.get("uid")) && "102".equals(r.get("lessonId"))));
    }

    @Test
    public void deletedLessonStaysGoneAndTheEmptyListKeepsItsTitleBarAndAdd() throws Exception {
        app.tap(all("mTvStart").get(0));
        await("旅行英语：机场", 5000);
        app.tap("mIvDel");
        // The dialog's left button confirms the deletion.
        app.tap("mBtnDlgLeft");
        assertEquals(Arrays.asList("删除成功"), app.newToasts());
        // With no lesson left, the feed shows mTvGoLesson.
        assertTrue(app.runUntil(() -> app.find("mTvGoLesson") != null, 5000));

        app.tap(all("mTvMore").get(0));
        await("暂无课程，点击“+”发现更多", 5000);
        assertTrue(texts("tv_lesson_title").isEmpty());
        // Even with an empty list, the page keeps its "我的课程" title and the mIvAdd button, which
        // leads to the catalogue.
        assertEquals("我的课程", app.text("tv_title"));
        app.tap("mIvAdd");
        await("出国旅行", 5000);
    }

    @Test
    public void catalogueShowsItsFeaturedAlbumsOnTheFirstVisit() throws Exception {
        app.tapText("还不够？猛戳这");
        await("日常口语：餐厅", 5000);
        assertTrue(shows("出国旅行") && shows("生活与职场"));
        assertNotNull(app.find("mGvRec"));
    }

    @Test
    public void lessonGuideShowsOnceOnTheLearnPage() throws Exception {
        // Clearing the "lesson" guide flag makes the guide show again on the next return to the
        // learn page.
        LocalDb.LocalValues.putBoolean("guide", "lesson", false);
        app.tap(all("mTvMore").get(0));
        app.back();
        assertTrue(app.runUntil(() -> app.find("mTvLessonGuide") != null, 5000));
        assertEquals("新手指南(1/3)", app.text("mTvLessonGuide"));
        app.tap("mBtnDismiss");
        // Tapping mRIvGui after mBtnDismiss closes the guide at its first step.
        app.tap("mRIvGui");
        assertNull(app.find("mTvLessonGuide"));

        app.tap(all("mTvMore").get(0));
        app.back();
        // On a second return the guide stays closed. The mTvStart check confirms the feed itself
        // is back.
        assertNull(app.find("mTvLessonGuide"));
        assertNotNull(app.find("mTvStart"));
    }

    @Test
    public void searchFindsLessonsByWord() throws Exception {
        app.tap("mIvLeft");
        // The English word "Restaurant" finds the lesson whose title is in Chinese.
        app.submit("mEdSearch", "Restaurant");
        assertTrue(app.runUntil(() -> app.find("tv_add_title") != null, 5000));
        assertEquals(Arrays.asList("日常口语：餐厅"), texts("tv_add_title"));

        app.tapText("日常口语：餐厅");
        await("Ordering Food", 5000);
    }

    @Test
    public void targetShareWaitsForTheDailyGoalAndSaleCardOpensTheCourse() throws Exception {
        app.tap("mTvShare");
        // Sharing before the day's goal is met only shows the toast.
        assertEquals(Arrays.asList("先完成今天的学习目标吧"), app.newToasts());

        app.tap("rl_root");
        assertTrue(app.runUntil(() -> shows("课程介绍"), 5000));
    }

    @Test
    public void albumListsItsLessonsAndTheLevelMenuNarrowsThem() throws Exception {
        app.tapText("生活与职场");
        await("生活与职场", 5000);
        assertEquals(Arrays.asList("日常口语：餐厅", "职场英语：面试"), texts("tv_add_title"));

        app.tap("right");
        // The level menu under "right" narrows the album to the one beginner lesson.
        app.tapText("新手级");
        assertEquals(Arrays.asList("日常口语：餐厅"), texts("tv_add_title"));
        app.tap("right");
        app.tapText("挑战级");
        // A level with no lessons shows a toast and leaves the list empty.
        assertEquals(Arrays.asList("本类型没有课程"), app.newToasts());
        assertTrue(texts("tv_add_title").isEmpty());
    }

    @Test
    @Config(qualifiers = "w360dp-h2600dp")
    public void changeBatchShowsTheNextLessonsOfTheGuessSection() throws Exception {
        // The taller 2600dp screen is needed to bring "猜你喜欢" into view.
        assertTrue(app.runUntil(() -> texts("mTvSection").contains("猜你喜欢"), 5000));
        java.util.List<String> before = texts("mTvName");
        app.tapText("换一批");
        assertTrue(app.runUntil(() -> !texts("mTvName").equals(before), 5000));
        java.util.List<String> after = texts("mTvName");
        assertEquals(before.size(), after.size());
        // Only the last two names change; every name before them, which belongs to the earlier
        // sections, stays as it was.
        assertEquals(before.subList(0, before.size() - 2), after.subList(0, after.size() - 2));
    }

    @Test
    @Config(qualifiers = "w360dp-h2600dp")
    public void guessSectionShowsEachLessonOfAnOddBatch() throws Exception {
        assertTrue(app.runUntil(() -> texts("mTvSection").contains("猜你喜欢"), 5000));
        // the batch is the catalogue's three lessons: two on a row, the third alone on the next
        List<String> names = texts("mTvName");
        // The last two mTvName entries are the paired row, and the odd third lesson is in
        // mTvName2.
        assertEquals(Arrays.asList("旅行英语：机场", "职场英语：面试"), names.subList(names.size() - 2, names.size()));
        assertEquals(Arrays.asList("日常口语：餐厅"), texts("mTvName2"));
    }
}
