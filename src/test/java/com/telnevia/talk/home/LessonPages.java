package com.telnevia.talk.home;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnevia.talk.activity.AppTest;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import app.frame.AudioFocusManager;
import app.frame.AudioFocusManagerTest;

/**
 * The lesson screens as Lily (13800138000) uses them, logged in, against the backend stand-in: the
 * device plays every clip for 0.8 s and its microphone hears what a test says.
 */
abstract class LessonPages extends AppTest {
    @Before
    public void logIn() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(800, 0));
        app.signIn("13800138000", "123456");
        app.launch();
        // the feed has my lesson's card and the recommendations
        assertTrue(app.runUntil(() -> !all("mTvStart").isEmpty() && texts("mTvSection").contains("为你推荐"), 10000));
    }

    @After
    public void tearDown() {
        AudioFocusManager.release();
        ShadowAudioRecord.clearSource();
    }

    /** The shown views with that id name, in the order of the screen. */
    List<View> all(String idName) {
        int id = app.top().getResources().getIdentifier(idName, "id", app.top().getPackageName());
        List<View> found = new ArrayList<>();
        collect(app.top().getWindow().getDecorView(), id, found);
        return found;
    }

    private static void collect(View v, int id, List<View> found) {
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new android.graphics.Rect()))
            return;
        if (v.getId() == id)
            found.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), id, found);
    }

    List<String> texts(String idName) {
        List<String> texts = new ArrayList<>();
        for (View v : all(idName))
            texts.add(((TextView) v).getText().toString().trim());
        return texts;
    }

    /** Picks the first platform on the share panel that is up. */
    void shareOnFirstPlatform() throws InterruptedException {
        org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        app.run(600);
    }

    boolean shows(String text) {
        return app.screen().contains("\"" + text + "\"");
    }

    /** Waits until the screen shows the text. */
    void await(String text, long ms) throws InterruptedException {
        assertTrue("no \"" + text + "\" on\n" + app.screen(), app.runUntil(() -> shows(text), ms));
    }

    /** From the home feed's "还不够？猛戳这" through the catalogue to the lesson's page. */
    void openLesson(String name) throws InterruptedException {
        app.tapText("还不够？猛戳这");
        await(name, 5000);
        app.tapText(name);
        assertTrue(app.runUntil(() -> app.find("mVpMiss") != null && app.find("mRlItem") != null, 5000));
    }

    /** Downloads the shown mission card until its buttons come up. */
    void download() throws InterruptedException {
        app.tap("mRlStart");
        assertTrue(app.runUntil(() -> app.find("mRlOp") != null, 10000));
    }

    /**
     * The microphone hears the words, one voiced burst each after a quiet lead, again at each
     * recording (the clip ends the recording).
     */
    static void say(int words) {
        AudioFocusManagerTest.microphone(AudioFocusManagerTest.speech(words));
    }

    /** The microphone hears speech without end, ten times as fast as a real one gives it. */
    static void speakOn() {
        final short[] clip = AudioFocusManagerTest.speech(4);
        final long start = System.nanoTime();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long given;

            @Override
            public int readInShortArray(short[] out, int offset, int size, boolean blocking) {
                long due = (System.nanoTime() - start) * 160 / 1000000;
                if (due - given < size)
                    return 0;
                for (int i = 0; i < size; i++)
                    out[offset + i] = clip[(int) ((given + i) % clip.length)];
                given += size;
                return size;
            }
        });
    }
}
