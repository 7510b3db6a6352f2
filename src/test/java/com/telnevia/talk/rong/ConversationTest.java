package com.telnevia.talk.rong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.telnevia.talk.activity.AppDriver;
import com.telnevia.talk.core.ErrorCodes;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

import app.http.HttpCenter;
import backend.BackendServer;

/** The private chat opened from a learner's page, with its blacklist menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class ConversationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = AppDriver.startBackend(tmp.newFolder());
    }

    @After
    public void tearDown() {
        backend.stop();
        ErrorCodes.reset();
        HttpCenter.getInstance().release();
        HttpCenter.destroyInstance();
    }

    @Test
    public void privateChatPutsTheOtherOnTheBlacklistAndOff() throws Exception {
        AppDriver app = new AppDriver(backend);
        app.signIn("13800138000", "123456");
        app.launch();
        assertTrue(app.runUntil(() -> app.find("mTvHome") != null, 5000));
        app.tap("mRlPersonalCenter");
        app.tap("mRlRank");
        app.tapText("Tom");
        app.tap("mLlSns");
        assertTrue(app.top() instanceof ConversationActivity);
        assertEquals("Tom", ((TextView) app.find("tv_title")).getText().toString());

        app.tap("mTvRight");
        app.tap("tv_add");
        assertEquals(Collections.singletonList("添加黑名单成功"), app.newToasts());
        app.tap("mTvRight");
        app.tap("tv_delete");
        assertEquals(Collections.singletonList("移除黑名单成功"), app.newToasts());
        app.tap("mTvLeft");
        assertEquals("Tom", ((TextView) app.find("mTvMid")).getText().toString());
    }
}
