/*
 * Opens the lyrics of a listening lesson, taps words in them and checks the dictionary pop-up. For
 * a known word, the pop-up shows its meaning and US phonetics and plays a pronunciation that lands
 * in the audio cache. The word can then be added to the word book, which lists it with its example
 * sentence and lets it be deleted again. For a word the dictionary lacks, the pop-up shows a
 * not-found message. Every media source gets a fixed length, so playback never stalls the screens.
 */
package com.telnevia.talk.word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.dashe.tallkk.R;

import com.telnevia.talk.activity.AppTest;
import com.telnevia.talk.core.AppCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.Collections;

/** The dictionary pop-up of the listening lyrics and the word book it fills. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class WordBookTest extends AppTest {
    @Before
    public void setUp() throws Exception {
        // Every media source reports 5000 ms of duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        app.signIn("13800138000", "123456");
        app.home();
    }

    /** Taps the word in the lyrics shown. */
    private void tapWord(String word) throws InterruptedException {
        // Only the lyric rows currently laid out are searched; a row scrolled out of view has no
        // child view and is skipped.
        ListView lyrics = (ListView) app.find("mLvLyric");
        for (int i = 0; i < lyrics.getChildCount(); i++) {
            TextView line = lyrics.getChildAt(i).findViewById(R.id.mTvEn);
            Spanned text = (Spanned) line.getText();
            for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class))
                if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().startsWith(word))
                    span.onClick(line);
        }
        // Leaves 600 ms for the pop-up's lookup to start before the caller polls for its views.
        app.run(600);
    }

    private void openLyrics() throws InterruptedException {
        app.tap("mTvMid2");
        // Opens the lesson titled "asking the way", whose lyrics contain both words the tests tap.
        app.tapText("问路");
        app.tap("mRlGuide");
        assertTrue(app.runUntil(() -> app.find("mTvEn") != null, 5000));
    }

    @Test
    public void wordOfTheLyricsGoesIntoTheWordBook() throws Exception {
        openLyrics();
        tapWord("station");
        assertTrue(app.runUntil(() -> app.find("tvCN") != null, 5000));
        assertEquals("n. 车站", app.text("tvCN"));
        assertEquals("[美][ˈsteɪʃən]", app.text("tvUS"));
        // its pronunciation comes from where the daily request says
        app.tap("mIvUS");
        File audio = new File(AppCore.getAudioCacheDir(), "");
        // Tapping the US pronunciation must leave exactly one file in the audio cache directory
        // within five seconds.
        assertTrue(app.runUntil(() -> audio.list().length == 1, 5000));
        app.tap("mIvAdd");
        assertEquals(Collections.singletonList("已添加到单词本"), app.newToasts());
        // The pop-up is closed and two back steps leave the lesson before the word book is opened
        // from the personal centre.
        app.tap("rlArrows");
        app.back();
        app.back();

        app.tap("mRlPersonalCenter");
        app.tap("mRlMyWord");
        assertEquals("n. 车站", app.text("mTvWordExp"));
        app.tapText("station");
        assertEquals("station", app.text("mTvWord"));
        assertEquals("How do I get to the station?", app.text("mTvSentenceF"));
        app.back();

        app.longPress("station");
        app.tap("mRlDel");
        // Deleting the only word empties the book, which then shows its empty hint about adding
        // words during practice.
        assertEquals("练习时可将单词添加至生词本哦~", app.text("mTvNull"));
    }

    @Test
    public void wordTheDictionaryLacksIsToldSo() throws Exception {
        openLyrics();
        // The word straight, from the same lyrics, has no dictionary entry, yet the pop-up still
        // shows the word itself beside the not-found text.
        tapWord("straight");
        assertTrue(app.runUntil(() -> app.find("tvWordNull") != null, 5000));
        assertEquals("词典里暂未收录这个单词", app.text("tvWordNull"));
        assertNotNull(app.find("tvWord"));
    }
}
