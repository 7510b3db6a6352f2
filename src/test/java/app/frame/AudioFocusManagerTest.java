/*
 * Feeds a synthetic clip to AudioFocusManager through Robolectric's AudioRecord source. One test
 * loads a small pronunciation dictionary and expects spoken words to score at least 90 and silence
 * to give -1 with zero scores. The other expects a plain recording to save exactly the whole
 * 1024-sample frames of the clip after a 44-byte header. AppDriver.idleUntil runs the main looper
 * until the callback fills in a result.
 */
package app.frame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.telnevia.talk.activity.AppDriver;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class AudioFocusManagerTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** Keeps what the screen would be told. */
	static class Result extends AudioFocusManager.RecordCallback {
		/**
		 * Null until onResult runs, so it also serves as the done flag the tests wait on.
		 */
		Integer duration;
		double score;
		int[] wordScores;
		boolean onUiThread;

		@Override
		public void onResult(int res, double confidence, String[] words, int[] scores) {
			// Records whether the callback arrived on the main thread, which the scored test
			// requires.
			onUiThread = Looper.myLooper() == Looper.getMainLooper();
			duration = res;
			score = confidence;
			wordScores = scores;
		}
	}

	/** Quiet room noise, then one voiced burst (two tones under a rise and fall) per word. */
	public static short[] speech(int words) {
		// At 16 kHz a word lasts 4000 samples, each gap 3200, the lead-in 4800 and the tail 8000;
		// four words give 4800 + 4 * 7200 + 8000 = 41600 samples, 2.6 s.
		int rate = 16000, wordLen = rate / 4, gap = rate / 5, lead = rate * 3 / 10;
		short[] pcm = new short[lead + words * (wordLen + gap) + rate / 2];
		Random noise = new Random(1);
		for (int i = 0; i < pcm.length; i++) {
			// Noise between -20 and 20 keeps the background far below the voiced bursts.
			pcm[i] = (short) (noise.nextInt(41) - 20);
		}
		for (int w = 0; w < words; w++) {
			int start = lead + w * (wordLen + gap);
			for (int i = 0; i < wordLen; i++) {
				double t = (double) i / rate;
				double voice = Math.sin(2 * Math.PI * 220 * t) + 0.5 * Math.sin(2 * Math.PI * 660 * t);
				// A half-sine envelope lifts each burst from 0 up to 6000 times the tone mix and
				// back, over a 220 Hz tone plus a 660 Hz tone at half strength.
				pcm[start + i] += (short) (6000 * Math.sin(Math.PI * i / wordLen) * voice);
			}
		}
		return pcm;
	}

	/** The microphone gives the clip, then closes; it gives it again at the next recording. */
	public static void microphone(final short[] clip) {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int pos;

			@Override
			public int readInShortArray(short[] out, int offset, int size, boolean blocking) {
				// Once the clip is used up it reports the end with -1 and rewinds, so the next
				// recording reads the same clip again from the start.
				if (pos >= clip.length) {
					pos = 0;
					return -1;
				}
				// Copies no more than the reader asked for or the clip has left.
				int n = Math.min(size, clip.length - pos);
				System.arraycopy(clip, pos, out, offset, n);
				pos += n;
				return n;
			}
		});
	}

	@After
	public void tearDown() {
		AudioFocusManager.release();
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void scoredRecordingScoresSpokenWordsAndNotSilence() throws Exception {
		File dict = dir.newFile("mission.dic");
		Files.write(dict.toPath(), "hope HH OW P\nyou Y UW\nlike L AY K\nit IH T\n".getBytes());
		AudioFocusManager.getInstance().loadDictionary(dict.getPath());
		String[] words = { "hope", "you", "like", "it" };

		microphone(speech(4));
		Result spoken = new Result();
		// The 2.6 s spoken clip is well over the 1500 ms the result must exceed.
		AudioFocusManager.startRecord(words, new String[4], spoken, dir.getRoot() + "/s1.aac", 10, 100);
		assertTrue("no result", AppDriver.idleUntil(() -> spoken.duration != null, 10000));
		assertTrue(spoken.onUiThread);
		assertTrue(spoken.duration > 1500);
		assertEquals(4, spoken.wordScores.length);
		for (int s : spoken.wordScores) {
			assertTrue("word score " + s, s >= 90);
		}
		assertTrue(spoken.score > 90);

		// Two seconds of all-zero samples serve as silence.
		microphone(new short[16000 * 2]);
		Result silent = new Result();
		AudioFocusManager.startRecord(words, new String[4], silent, dir.getRoot() + "/s2.aac", 10, 100);
		assertTrue("no result", AppDriver.idleUntil(() -> silent.duration != null, 10000));
		assertEquals(-1, (int) silent.duration);
		assertEquals(0, silent.score, 0);
		assertArrayEquals(new int[4], silent.wordScores);
	}

	@Test
	public void plainRecordingWritesTheAudio() throws Exception {
		short[] clip = speech(2);
		microphone(clip);
		File file = new File(dir.getRoot(), "reply/voice.aac");
		Result cb = new Result();
		AudioFocusManager.startRecord(file.getPath(), 5, 100, cb);
		assertTrue("no result", AppDriver.idleUntil(() -> cb.duration != null, 10000));

		// Rounds the clip down to whole 1024-sample frames: speech(2) has 4800 + 14400 + 8000 =
		// 27200 samples, so 26 frames or 26624 samples, and 26624 * 1000 / 16000 = 1664 ms.
		int frames = clip.length / 1024 * 1024;
		assertEquals(frames * 1000 / 16000, (int) cb.duration);
		byte[] bytes = Files.readAllBytes(file.toPath());
		// Skips the 44-byte header and reads the rest as little-endian 16-bit samples.
		short[] saved = new short[(bytes.length - 44) / 2];
		ByteBuffer.wrap(bytes, 44, saved.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(saved);
		short[] expected = new short[frames];
		System.arraycopy(clip, 0, expected, 0, frames);
		assertArrayEquals(expected, saved);
	}
}
