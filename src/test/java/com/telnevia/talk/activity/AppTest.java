package com.telnevia.talk.activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import app.database.LocalDb;

import backend.BackendServer;

/** A test that drives the app's screens against the backend stand-in, started afresh with its data in a folder of the test's own. */
public abstract class AppTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected File data;
    protected BackendServer backend;
    protected AppDriver app;
    /** The seed's float layer of the day, taken down here: it covers the first home screen until closed. */
    protected Object floatLayer;

    @Before
    public void startApp() throws Exception {
        data = tmp.newFolder();
        backend = AppDriver.startBackend(data);
        floatLayer = backend.store().map("appConfig").remove("floatLayer");
        app = new AppDriver(backend);
        // new learners come with their learning tags picked (ProfileTest has one pick them)
        backend.store().map("newUser").put("learnTagStatus", "302,");
        // the learner has seen the lesson guide on this device (HomeLessonsTest shows it)
        LocalDb.LocalValues.putBoolean("guide", "lesson", true);
    }

    @After
    public void closeApp() {
        backend.stop();
        app.close();
    }
}
