/*
 * Robolectric tests of listening: the album lists, the audio player with its highlighted lyrics,
 * the download queue, and the player notification. setUp makes every MediaPlayer source report a
 * 5000 ms track, so tracks end within test time, and then signs in. Tests that must download
 * without a confirm dialog switch to wifi first. playing() and highlightedLyric() read the
 * ListenManager singleton and the laid-out lyric rows on each call, so runUntil can poll them.
 */
package com.telnevia.talk.listen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.activity.AppDriver;
import com.telnevia.talk.activity.AppTest;
import com.telnevia.talk.activity.SentenceAct;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.core.AppCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import app.database.LocalDb;
import app.util.HashUtils;

/** Listening: albums, the player with its lyrics, downloads and the player notification. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class ListenTest extends AppTest {
    /**
     * MediaInfo's second argument is the prepare delay, set here to 0 ms, so playback can start as
     * soon as a source is set.
     */
    @Before
    public void setUp() throws Exception {
        // the stand-in's audios are five seconds long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        app.signIn("13800138000", "123456");
    }

    /**
     * Compares the singleton ListenManager's status with 6 each time it is called; any other
     * status, including the 7 seen after a pause, counts as not playing.
     */
    private boolean playing() {
        return ListenManager.getInstance().state.status == 6;
    }

    /** The lyric line shown highlighted, or null. */
    private String highlightedLyric() {
        // Only rows currently laid out as children are checked, so a highlighted line scrolled off
        // screen gives null. The highlight is recognised by the English text colour matching
        // bg_ty_yellow.
        ListView lyrics = (ListView) app.find("mLvLyric");
        for (int i = 0; i < lyrics.getChildCount(); i++) {
            TextView en = lyrics.getChildAt(i).findViewById(R.id.mTvEn);
            if (en.getCurrentTextColor() == app.top().getResources().getColor(R.color.bg_ty_yellow))
                return en.getText().toString().trim();
        }
        return null;
    }

    @Test
    public void albumsShowOnceTheFirstLessonGuideIsClosed() throws Exception {
        // the lesson guide lays over the learn page while the listening home loads
        LocalDb.LocalValues.putBoolean("guide", "lesson", false);
        // launch starts from the app's entry rather than from home, so the guide flow runs, and
        // its dismiss button can take up to 10 s to appear.
        app.launch();
        assertTrue(app.runUntil(() -> app.find("mBtnDismiss") != null, 10000));
        // mBtnDismiss and then mRIvGui close the guide layers. Only after that does the listening
        // tab's grid lay out both albums as children.
        app.tap("mBtnDismiss");
        app.tap("mRIvGui");
        app.tap("mTvMid2");
        assertEquals(2, ((GridView) app.find("mGvAlbum")).getChildCount());
    }

    @Test
    public void hotAudioPlaysWithItsLyricsFollowingThePlayer() throws Exception {
        AppDriver.wifi();
        app.home();
        app.tap("mTvMid2");
        app.tapText("问路");
        assertTrue(app.top() instanceof SentenceAct);
        assertEquals("问路", app.text("tv_title"));
        // Playback starts by itself when the page opens, and the time label shows the 5000 ms
        // duration as 00:05.
        assertTrue(app.runUntil(this::playing, 10000));
        assertEquals("00:05", app.text("mTvAudioTime"));
        // a tapped line plays from its start (once the next one plays: a tap on the line playing leaves it be)
        assertTrue(app.runUntil(() -> "Go straight and turn left.".equals(highlightedLyric()), 10000));
        app.tapText("打扰一下，去车站怎么走？");
        assertEquals("Excuse me, how do I get to the station?", highlightedLyric());
        assertTrue(app.runUntil(() -> "Go straight and turn left.".equals(highlightedLyric()), 10000));
        assertTrue(ListenManager.getInstance().getPosition() >= 3070);

        // the end of the track goes on to the next one of the hot list
        assertTrue(app.runUntil(() -> "周末计划".equals(app.text("tv_title")), 10000));
        // mIvPre steps back to the previous track of the hot list.
        app.tap("mIvPre");
        assertEquals("问路", app.text("tv_title"));
    }

    @Test
    public void lyricFileWithATitleTagKeepsItsTimedLines() throws Exception {
        // loadLyricFile splits each timed line at #**# into English and Chinese and skips the
        // [ti:] tag line, which leaves two entries. The second line's time 00:01.50 becomes 1 ×
        // 1000 + 50 × 10 = 1500 ms.
        File lyric = new File(AppCore.getCacheDir(), "titled.txt");
        Files.write(lyric.toPath(), ("[ti:问路]\n"
                + "[00:00.00]Excuse me.#**#打扰一下。\n"
                + "[00:01.50]Go straight.#**#直走。\n").getBytes(StandardCharsets.UTF_8));
        AudioListenFragment player = new AudioListenFragment();
        player.loadLyricFile(lyric);
        assertEquals(2, player.lyricList.size());
        assertEquals("Go straight.", player.lyricList.get(1).en);
        assertEquals(1500, player.lyricList.get(1).time);
    }

    @Test
    public void aLyricAlreadyOnTheDeviceDoesNotHoldUpTheNextLyricDownload() throws Exception {
        AppDriver.wifi();
        app.home();
        ListenManager manager = ListenManager.getInstance();
        DownloadManager downloads = manager.getDownloadManager();
        URI server = URI.create(ApiUrls.baseUrl);
        // Lyric files are named by the MD5 of the full URL plus .txt in lyricDir, so writing that
        // file marks au701 as already present.
        String had = server.resolve("/static/lesson/au701.txt").toString(), next = server.resolve("/static/lesson/au702.txt").toString();
        Files.write(new File(downloads.lyricDir, HashUtils.md5(had) + ".txt").toPath(), new byte[] {'x'});
        // The present lyric is queued and started first, then the next one is queued and started
        // again. The second lyric must still arrive, which requires the queue to move past the
        // entry it skipped.
        downloads.lyricQueue.add(had);
        downloads.startDownloads(manager);
        downloads.lyricQueue.add(next);
        downloads.startDownloads(manager);
        File nextLyric = new File(downloads.lyricDir, HashUtils.md5(next) + ".txt");
        assertTrue(app.runUntil(nextLyric::exists, 10000));
    }

    @Test
    public void onMobileDataThePlayerAsksBeforeDownloading() throws Exception {
        app.home();
        app.tap("mTvMid2");
        app.tapText("问路");
        // Without wifi, starting playback through mRlGuide and mIvPlay raises a confirm dialog
        // before any download.
        app.tap("mRlGuide");
        app.tap("mIvPlay");
        assertEquals("确定", app.text("mBtnDlgLeft"));
        assertEquals("取消", app.text("mBtnDlgRight"));
        // The left button, 确定, confirms the download, and playback then starts.
        app.tap("mBtnDlgLeft");
        assertTrue(app.runUntil(this::playing, 10000));
    }

    @Test
    public void albumAudiosDownloadedAreDeletedInEditModeOrPlayFromMyDownloads() throws Exception {
        AppDriver.wifi();
        app.home();
        app.tap("mTvMid2");
        app.tap("mTvMore");
        app.tapText("每日一句");
        assertEquals("每日一句", app.text("tv_title"));
        // Each row is found by its title and walked up to the ListView's direct child, because
        // mRlDownState is in the row and not inside the title view. Each tap must yield exactly
        // the added-to-list toast.
        for (String name : new String[] {"天气", "周末计划"}) {
            View row = app.findText(name);
            while (!(row.getParent() instanceof ListView))
                row = (View) row.getParent();
            app.tap(row.findViewById(R.id.mRlDownState));
            assertEquals(Collections.singletonList("已加入下载列表"), app.newToasts());
        }
        File downloads = new File(AppCore.getDataDir(), "res");
        // Both downloads land in the data directory's res folder, and File.list() returns null
        // until that folder exists.
        assertTrue(app.runUntil(() -> downloads.list() != null && downloads.list().length == 2, 10000));

        // Two backs leave the album page and the more page to get back to home.
        app.back();
        app.back();
        app.tap("mRlPersonalCenter");
        app.tap("mRlMyAudio");
        // In edit mode, selecting 天气 and pressing delete removes it from the list, and tapping the
        // remaining download plays it from the device.
        app.tap("mTvEdit");
        app.tapText("天气");
        app.tap("mBtn_del");
        assertTrue(app.runUntil(() -> app.findText("天气") == null, 5000));
        app.tapText("周末计划");
        assertTrue(app.runUntil(this::playing, 10000));
        assertEquals("周末计划", app.text("tv_title"));
    }

    @Test
    public void leavingThePlayerShowsTheNotificationWhoseButtonsControlIt() throws Exception {
        AppDriver.wifi();
        app.home();
        app.tap("mTvMid2");
        app.tapText("问路");
        assertTrue(app.runUntil(this::playing, 10000));
        // Leaving the player while it plays posts a notification with id 200.
        app.back();
        NotificationManager nm = (NotificationManager) app.top().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(app.runUntil(() -> shadowOf(nm).getNotification(200) != null, 2000));
        // the home page's music icon shows the playing state
        ImageView music = (ImageView) app.find("mIvRight");
        assertEquals(R.drawable.animation_list_music, shadowOf(music.getDrawable()).getCreatedFromResId());

        // The notification's pause button sets the status to 7 and switches the home icon to a
        // still drawable.
        app.notification("btn_custom_pause");
        assertTrue(app.runUntil(() -> ListenManager.getInstance().state.status == 7, 2000));
        assertEquals(R.drawable.icon_muisc06, shadowOf(music.getDrawable()).getCreatedFromResId());
        // the notification itself opens the player
        app.notification("");
        assertTrue(app.runUntil(() -> app.find("mIvPlay") != null, 2000));
        app.back();

        // Close removes the notification, and the home tabs stay on screen.
        app.notification("btn_custom_close");
        assertTrue(app.runUntil(() -> shadowOf(nm).getNotification(200) == null, 2000));
        assertNotNull(app.find("mTvMid2"));
    }
}
