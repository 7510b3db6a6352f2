/*
 * Drives the foreign-teacher special screens. openSpecial starts SentenceAct directly with kFID
 * 4600 and a uid, then goes through its mTvSpecial tab; one test enters through the topic page
 * instead. Each test checks the screen, then the backend's specialAnswers row that answer finds by
 * uid and special id. The recording test uses speakOn, which keeps the microphone supplying speech
 * at ten times real speed.
 */
package com.telnevia.talk.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RatingBar;

import com.telnevia.talk.activity.SentenceAct;
import com.telnevia.talk.cache.store.UserKeys.UserSession;
import com.telnevia.talk.core.AppCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import app.util.HashUtils;

/** The foreign-teacher specials, opened from a learner's records page or their topic. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class SpecialLessonTest extends LessonPages {

    /** From the records page of the learner with that id, its "挑战外教" tab, to the special. */
    private void openSpecial(String uid, String title) throws InterruptedException {
        app.top().startActivity(new Intent(app.top(), SentenceAct.class).putExtra("kFID", 4600).putExtra("uid", uid));
        // The one-second run gives the records page time to load before its tab is tapped.
        app.run(1000);
        app.tap("mTvSpecial");
        await(title, 5000);
        app.tapText(title);
        await("外教挑战", 5000);
    }

    /**
     * Returns the first row matching both uid and specialId, or null if none matches.
     */
    private Map<String, Object> answer(String uid, String specialId) {
        for (Map<String, Object> a : backend.store().table("specialAnswers"))
            if (uid.equals(a.get("uid")) && specialId.equals(a.get("specialId")))
                return a;
        return null;
    }

    @Test
    public void answerRecordedForThirtySecondsIsSent() throws Exception {
        // the special's topic on the English corner: 外教挑战, 更多, the topic, 立即挑战
        app.tap("mTvTopic");
        await("外教挑战", 10000);
        app.tapMore("外教挑战");
        app.tapText("周末做什么");
        assertTrue(app.runUntil(() -> app.find("mTvDekaron") != null, 10000));
        app.tap("mTvDekaron");
        await("外教挑战", 5000);
        assertEquals("外教正等待您的回复...", app.text("mTvAnswerStatus"));
        // The recording is written to a cache file named from the md5 of the special's id "9002".
        // The test watches that file's length grow.
        File recording = AppCore.getCacheFile(HashUtils.md5("9002") + ".aac");
        speakOn();
        app.tap("mRlSendBg");
        // 16-bit samples at 16 kHz: past 30 s of speech
        assertTrue(app.runUntil(() -> recording.length() > 31 * 32000, 180000));
        // This second tap stops the recording, and the button then offers "发送".
        app.tap("mRlSendBg");
        await("发送", 5000);
        app.tap("mRlSendBg");
        assertEquals("录音提交后无法更改哦，是否要发送", app.text("mTvTitle"));
        // This dialog button sends the recording, as the upload toast that follows shows.
        app.tap("mBtnReRec");
        assertTrue(app.runUntil(() -> app.newToasts().contains("上传录音成功"), 10000));
        assertEquals("外教点评", app.text("mTvSubmit"));
        // The sent answer is stored with status 7.
        assertEquals(7, ((Number) answer("1001", "9002").get("status")).intValue());
    }

    @Test
    public void teacherReviewIsExchangedForCoins() throws Exception {
        openSpecial("1001", "讲讲你最喜欢的一本书。");
        int gold = UserSession.getCurGold();
        app.tap("mTvSubmit");
        await("30金币兑换", 5000);
        // The reviewed answer shows 93 points before the exchange.
        assertEquals("93", app.text("mTvAswerPoint"));
        app.tap("mTvExchange");
        app.tap("mBtnExchange");
        assertTrue(app.runUntil(() -> app.newToasts().contains("兑换成功"), 5000));
        assertEquals("已兑换", app.text("mTvExchange"));
        // The exchange costs 30 gold, and the answer's status becomes 3.
        assertEquals(gold - 30, UserSession.getCurGold());
        assertEquals(3, ((Number) answer("1001", "9003").get("status")).intValue());

        app.back();
        // Going back shows the waiting text.
        await("正在等待外教回复...", 5000);
    }

    @Test
    public void reviewedAnswerRatesTheTeacherOnce() throws Exception {
        openSpecial("1001", "用英语介绍一下你的家乡。");
        assertEquals("85", app.text("mTvAswerPoint"));
        assertEquals("发音：元音发得很饱满", app.text("mTvPron"));
        app.tap("mTvRate");
        app.tap("btn_submit");
        // Submitting without any stars is refused with a toast.
        assertEquals(Arrays.asList("请选择星级分数"), app.newToasts());

        ((RatingBar) app.find("mRbMark")).setRating(4);
        app.run(100);
        // Four stars shows "还不错".
        assertEquals("还不错", app.text("mTvMarkDesc"));
        ((EditText) app.find("mEdtMark")).setText("讲得很清楚");
        app.tap("btn_submit");
        // After rating, the rate button is gone and the remark is stored with the answer.
        assertTrue(app.runUntil(() -> app.find("mTvRate") == null && app.find("mTvAswerPoint") != null, 5000));
        assertTrue(app.newToasts().contains("感谢你的评价！"));
        assertEquals("讲得很清楚", ((Map<?, ?>) answer("1001", "9001").get("remark")).get("content"));
    }

    @Test
    public void highScoreRecordingsListTheReviewedAnswersAndTakeALike() throws Exception {
        openSpecial("1001", "用英语介绍一下你的家乡。");
        app.tap("mLlHot");
        await("小雨", 5000);
        // Four users are listed, but there are only three praise counts.
        assertEquals(Arrays.asList("Emma Wilson", "小雨", "Tom", "Lily"), texts("mTvUser"));
        assertEquals(Arrays.asList("2", "1", "1"), texts("mTvPraiseNum"));
        app.tap(all("mRlPraise").get(0));
        // Liking the first entry raises its count from 2 to 3. The answer by "8002" then lists
        // "1001" among its likes.
        assertTrue(app.runUntil(() -> texts("mTvPraiseNum").get(0).equals("3"), 5000));
        assertTrue(answer("8002", "9001").get("likes").toString().contains("1001"));
    }
}
