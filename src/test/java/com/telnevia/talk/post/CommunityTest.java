/*
 * Robolectric tests that drive the app through the topic tab of the English corner: tag pages,
 * paged and sorted hot posts, post comments with photo and voice, replies and reports, likes and
 * follows, and answers to topic challenges with their voice comments. setUp signs in and reaches
 * home before each test. Each test then taps through screens with the inherited app driver and
 * checks both what is shown and what the backend store recorded. Waits go through runUntil with a
 * timeout because network results arrive later. The microphone helper feeds synthetic audio, and
 * row and above compare list positions to check sort order.
 */
package com.telnevia.talk.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.telnevia.talk.activity.AppTest;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.core.AccountTest;
import com.telnevia.talk.core.ErrorCodes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.Map;

import app.frame.AudioFocusManagerTest;

/** The English corner: topics, voice answers and their comments, forum posts and replies. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest extends AppTest {
    /**
     * Each test starts signed in as the seeded learner on the home screen; a test that needs
     * another account signs in again on top of this.
     */
    @Before
    public void setUp() throws Exception {
        app.signIn("13800138000", "123456");
        app.home();
    }

    /**
     * Opens the topic tab and waits up to ten seconds for the hot-posts heading, so callers can
     * tap its contents straight away.
     */
    private void openTopicTab() throws InterruptedException {
        app.tap("mTvTopic");
        assertTrue(app.runUntil(() -> shows("话题热帖"), 10000));
    }

    /**
     * Used both as a direct assertion and as a polling condition for runUntil.
     */
    private boolean shows(String text) {
        return app.findText(text) != null;
    }

    /** The microphone hears a tone of that length, then closes. */
    private static void microphone(double seconds) {
        // One sample per 1/16000 s, so the clip holds 16000 × seconds samples: 0.5 s gives 8000
        // and 2.5 s gives 40000, and the int cast drops any fraction.
        short[] clip = new short[(int) (16000 * seconds)];
        for (int i = 0; i < clip.length; i++)
            clip[i] = (short) (6000 * Math.sin(2 * Math.PI * 220 * i / 16000.0));
        AudioFocusManagerTest.microphone(clip);
    }

    /**
     * Takes the newest row of a store table as the one the action just added; an empty table
     * throws IndexOutOfBoundsException.
     */
    private static Map<String, Object> last(List<Map<String, Object>> table) {
        return table.get(table.size() - 1);
    }

    @Test
    public void topicHomeOpensATagsPostsAndAPost() throws Exception {
        openTopicTab();
        assertTrue(shows("口语技巧"));
        app.tapText("留学生活");
        assertTrue(app.runUntil(() -> shows("在国外租房要注意什么"), 10000));
        // The tag page's title wraps the tag in #…#, and a post from another tag must not appear
        // on it.
        assertEquals("#留学生活#", app.text("tv_title"));
        assertFalse(shows("商务邮件常用开头"));

        app.back();
        app.tapText("商务邮件常用开头");
        assertTrue(app.runUntil(() -> shows("试试 I hope this email finds you well，或者直接说明来意。"), 10000));
        assertEquals("Jack Brown", app.text("mTvTeaName"));
    }

    /** The list row showing the text, or -1. */
    private int row(String text) {
        View v = app.findText(text);
        // Climbs from the text's view until its parent is an AdapterView, so the view reached is
        // the row itself; stepping out of the view tree gives null.
        while (v != null && !(v.getParent() instanceof AdapterView))
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        // getPositionForView gives the row's adapter position, so order is compared by data
        // position and not by screen offset.
        return v == null ? -1 : ((AdapterView<?>) v.getParent()).getPositionForView(v);
    }

    /** Whether the first text's row comes before the second's. */
    private boolean above(String first, String second) {
        // If either text has no row, the result is false rather than a comparison involving -1.
        int a = row(first), b = row(second);
        return a >= 0 && b >= 0 && a < b;
    }

    @Test
    public void hotPostsSortByRepliesOrLastReplyAPageAtATime() throws Exception {
        openTopicTab();
        app.tapMore("话题热帖");
        assertTrue(app.runUntil(() -> shows("在国外租房要注意什么"), 10000));
        assertEquals("话题热帖", app.text("tv_title"));
        // a page holds two posts: the one replied to longest ago comes with the next
        assertFalse(shows("商务邮件常用开头"));
        // Pulls the list to load its next page, which brings in the post replied to longest ago
        // below the first.
        app.pull("mLv", false);
        assertTrue(app.runUntil(() -> shows("商务邮件常用开头"), 10000));
        assertTrue(above("在国外租房要注意什么", "商务邮件常用开头"));

        // Switches the sort to 最热 through the title bar's right menu; the new first page holds the
        // other post and not the earlier first one.
        app.tap("right");
        app.tapText("最热");
        assertTrue(app.runUntil(() -> shows("商务邮件常用开头") && !shows("在国外租房要注意什么"), 10000));
        assertEquals("最热", app.text("tv_right"));
    }

    @Test
    public void postCommentCarriesTextPhotoAndVoice() throws Exception {
        openTopicTab();
        app.tapText("商务邮件常用开头");
        assertTrue(app.runUntil(() -> app.find("mTvTeaName") != null, 10000));
        app.tap("mRlCom");
        // Sending with an empty text box is refused with a toast before anything else is filled
        // in.
        app.tap("mBtnCom");
        assertTrue(app.newToasts().contains("评论内容不能为空"));
        app.type("mEtText", "Nice tips");
        app.tap("mIvShowPic");
        app.tap("mTvCamera");
        app.photo();
        app.photo();
        assertNotNull(app.find("mIvPicDel"));
        app.tap("mIvShowRec");
        // A 0.5 s clip is refused as too short; the 2.5 s clip is kept and its length shows as 3".
        microphone(0.5);
        app.tap("mRlSendBg");
        assertTrue(app.runUntil(() -> app.newToasts().contains("时长太短，请重新录音"), 10000));
        microphone(2.5);
        app.tap("mRlSendBg");
        assertTrue(app.runUntil(() -> app.find("mTvTimeEnd") != null, 10000));
        assertEquals("3\"", app.text("mTvTimeEnd"));

        app.tap("mBtnCom");
        assertTrue(app.runUntil(() -> shows("Nice tips"), 10000));
        // The stored comment points at the opened post and carries uploaded photo and voice paths
        // and a length of 3, matching the shown duration.
        Map<String, Object> comment = last(backend.store().table("postComments"));
        assertEquals("7102", comment.get("postId"));
        assertTrue(comment.get("revImg").toString().startsWith("/upload/"));
        assertTrue(comment.get("revVoice").toString().startsWith("/upload/"));
        assertEquals(3, ((Number) comment.get("revTimeLength")).intValue());
    }

    @Test
    public void commentOfAPostGetsAReplyAndAReport() throws Exception {
        openTopicTab();
        app.tapText("三个开场白，让聊天不再冷场。");
        assertTrue(app.runUntil(() -> app.find("mTvTeaName") != null, 10000));
        app.tapText("＠Lily：加油，多开口就好。");
        app.tap("mRlReply");
        // Replying to a comment puts that comment's author in the hint, and the stored reply
        // records the same author as reviewedUid.
        assertEquals("@Jack Brown:", ((TextView) app.find("mEtText")).getHint().toString());
        app.type("mEtText", "Thanks!");
        app.tap("mBtnCom");
        // Waits for the table to reach three rows; the reply is the last of them.
        assertTrue(app.runUntil(() -> backend.store().table("postComments").size() == 3, 10000));
        assertEquals("2002", last(backend.store().table("postComments")).get("reviewedUid"));
        assertTrue(shows("＠Jack Brown：Thanks!"));

        app.tapText("＠Lily：加油，多开口就好。");
        app.tap("mRlReport");
        app.tapText("人身攻击");
        assertTrue(app.runUntil(() -> !backend.store().table("tipOffs").isEmpty(), 10000));
        assertEquals("7202", backend.store().table("tipOffs").get(0).get("commentId"));
        // String.valueOf lets the reason match whether the store keeps it as a number or as a
        // string.
        assertEquals("3", String.valueOf(backend.store().table("tipOffs").get(0).get("reason")));
    }

    @Test
    public void postLikeAndTeacherFollowReachTheServer() throws Exception {
        openTopicTab();
        app.tapText("商务邮件常用开头");
        // Either follow label means the post page has loaded.
        assertTrue(app.runUntil(() -> "+ 关注".equals(app.text("mTvFollow")) || "关注".equals(app.text("mTvFollow")), 10000));
        // The like count changes at once without waiting; the stored like is checked later.
        app.tap("mLlLike");
        assertEquals("赞 (1)", app.text("mTvLike"));
        app.tap("mLlFollow");
        assertTrue(app.runUntil(() -> app.text("mTvFollow").contains("已关注"), 10000));
        assertTrue(((List<?>) backend.store().find("posts", "id", "7102").get("likes")).contains("1001"));
        assertTrue(backend.store().table("follows").stream().anyMatch(f -> "1001".equals(f.get("from")) && "2002".equals(f.get("to"))));
    }

    @Test
    public void answerOfATopicGetsAVoiceComment() throws Exception {
        openTopicTab();
        app.tapMore("外教挑战");
        assertTrue(app.runUntil(() -> shows("机场值机"), 10000));
        app.tapText("机场值机");
        assertTrue(app.runUntil(() -> shows("Jack Brown"), 10000));
        assertTrue(shows("用英语办理值机并选一个靠窗的座位。"));
        // most liked first, then newest first
        assertTrue(above("Lily", "Jack Brown"));
        app.tap("mTvShowType2"); // the list has scrolled past its own sort bar: the pinned one
        app.tap("mTvNew");
        // After choosing newest first, the two answers swap places.
        assertTrue(app.runUntil(() -> above("Jack Brown", "Lily"), 10000));
        app.tapText("Jack Brown");
        assertTrue(app.runUntil(() -> app.find("mTvSofa") != null, 10000));

        app.tap("mTvSofa");
        app.type("mEtCom", "Great job");
        microphone(2.5);
        View record = app.find("mBtnRecord");
        long t = SystemClock.uptimeMillis();
        // The press lasts 3000 ms of event time: down, wait for the delete control that appears
        // while recording, then up. The clip fed just before is what the recorder hears.
        record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(app.runUntil(() -> app.find("mIvDelete") != null, 10000));
        record.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals("3\"", app.text("mTvTimes"));
        // the kept recording can be sent on its own, so clearing the text leaves send on
        app.type("mEtCom", "");
        assertTrue(app.find("tv_right").isEnabled());
        app.type("mEtCom", "Great job");

        app.tap("right");
        assertTrue(app.runUntil(() -> shows("Great job"), 10000));
        // The count header and the store both show the new comment on the answer that was opened.
        assertEquals("评论(1)", app.text("mTvAnserCount"));
        Map<String, Object> comment = last(backend.store().table("answerComments"));
        assertEquals("6102", comment.get("answerId"));
        assertTrue(comment.get("revVoice").toString().startsWith("/upload/"));

        app.tapText("Great job");
        // Deleting the only comment brings back the empty state and removes the row from the
        // store.
        app.tap("mRldelete");
        assertTrue(app.runUntil(() -> app.find("mTvSofa") != null, 10000));
        assertFalse(shows("Great job"));
        assertTrue(backend.store().table("answerComments").stream().noneMatch(c -> "Great job".equals(c.get("revContent"))));
    }

    @Test
    public void topicChallengePassedBecomesTheLearnersAnswer() throws Exception {
        // Every media source reports an 800 ms duration and no preparation delay, so playback
        // during the challenge ends quickly.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(800, 0));
        openTopicTab();
        app.tapMore("外教挑战");
        app.tapText("餐厅点餐");
        assertTrue(app.runUntil(() -> shows("Jack Brown") || shows("小明"), 10000));
        // Before the challenge the signed-in learner has no answer listed on this topic.
        assertFalse(shows("Lily"));
        app.tap("mTvDekaron");
        assertTrue(app.runUntil(() -> shows("Ordering Food"), 10000));
        app.tap("mRlStart");
        assertTrue(app.runUntil(() -> app.find("mRlOp") != null, 10000));
        // Gives the recorder AudioFocusManagerTest.speech(9) before the pass button is tapped.
        AudioFocusManagerTest.microphone(AudioFocusManagerTest.speech(9));
        app.tap("mTvPass");
        // Allows up to three minutes for the challenge to finish.
        assertTrue(app.runUntil(() -> app.find("mTvSourceHide") != null, 180000));

        // Three back steps return to the challenge list, and reopening the topic now lists the
        // learner's own answer.
        app.back();
        app.back();
        app.back();
        app.tapText("餐厅点餐");
        assertTrue(app.runUntil(() -> shows("Lily"), 10000));
        app.tapText("Lily");
        assertTrue(app.runUntil(() -> app.find("mTvSofa") != null, 10000));
    }

    @Test
    public void commentOnAnAnswerReachesItsAuthorsMessagesAndOpensTheAnswer() throws Exception {
        // 小明 comments on Lily's answer, then Lily is back
        ErrorCodes.reset();
        app.signIn("13900000503", "123456");
        assertEquals("评论成功", AccountTest.call(ApiUrls.commentUrl, "answerId", "6101", "revContent", "Nice one", "revType", 1).msg);
        ErrorCodes.reset();
        app.signIn("13800138000", "123456");
        app.tap("mRlPersonalCenter");
        app.tap("mIvRight");
        assertTrue(app.runUntil(() -> shows("小明评论了你的回答"), 10000));
        app.tapText("小明评论了你的回答");
        assertTrue(app.runUntil(() -> shows("Nice one"), 10000));
        assertEquals("机场值机", app.text("tv_title"));
    }
}
