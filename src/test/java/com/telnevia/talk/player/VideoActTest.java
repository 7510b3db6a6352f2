package com.telnevia.talk.player;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.telnevia.talk.activity.AppDriver;
import com.telnevia.talk.activity.HomeAct;
import com.telnevia.talk.core.ErrorCodes;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.http.HttpCenter;
import backend.BackendServer;

/** The class replay, whose video host is outside: it fails and closes, as its code handles that. */
@RunWith(RobolectricTestRunner.class)
public class VideoActTest {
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
    public void replayWhoseVideoAddressCannotBeFetchedCloses() throws Exception {
        AppDriver app = new AppDriver(backend);
        app.signIn("13800138000", "123456");
        app.launch();
        assertTrue(app.runUntil(() -> app.find("mTvHome") != null, 5000));
        // as the bought class's "回看" starts it
        app.top().startActivity(new Intent(app.top(), VideoAct.class).putExtra(VideoAct.KEY_VIDEO_SOURCE, "cc3201")
                .putExtra(VideoAct.KEY_VIDEO_TITLE, "第1课：开会用语"));
        assertTrue(app.runUntil(() -> app.top() instanceof VideoAct, 2000));
        assertTrue(app.runUntil(() -> app.top() instanceof HomeAct, 10000));
    }
}
