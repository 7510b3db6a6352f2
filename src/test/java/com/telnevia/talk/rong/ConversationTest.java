/*
 * Drives the app from sign-in through the personal centre's ranking list into a private chat with
 * another learner. It then checks that the chat's right-hand menu can put that learner on the
 * blacklist and take him off again, and that each step is answered by exactly one toast.
 */
package com.telnevia.talk.rong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telnevia.talk.activity.AppTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

/** The private chat opened from a learner's page, with its blacklist menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class ConversationTest extends AppTest {
    @Test
    public void privateChatPutsTheOtherOnTheBlacklistAndOff() throws Exception {
        app.signIn("13800138000", "123456");
        app.home();
        app.tap("mRlPersonalCenter");
        app.tap("mRlRank");
        app.tapText("Tom");
        app.tap("mLlSns");
        assertTrue(app.top() instanceof ConversationActivity);
        assertEquals("Tom", app.text("tv_title"));

        app.tap("mTvRight");
        app.tap("tv_add");
        // The toasts are compared as a one-element list, so any extra toast fails the check as
        // surely as a wrong text.
        assertEquals(Collections.singletonList("添加黑名单成功"), app.newToasts());
        app.tap("mTvRight");
        app.tap("tv_delete");
        assertEquals(Collections.singletonList("移除黑名单成功"), app.newToasts());
        // Leaving the chat with the left button must land on a page whose middle title still names
        // the same learner.
        app.tap("mTvLeft");
        assertEquals("Tom", app.text("mTvMid"));
    }
}
