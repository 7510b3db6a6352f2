/*
 * Plays voice clips through the ShareManager singleton on Robolectric's shadow media player, each
 * clip lasting 3000 ms, and checks what its listeners are told. The first test drives one clip
 * through an ImageRequest bound to a progress bar and a play/pause icon, covering the start, a
 * pausing tap, a resuming tap and the end. The second starts one clip, then another, and checks
 * that the first clip's listener is set back to its load status. Each test registers its listener
 * with put before playing and removes it at the end.
 */
package z.load;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareManagerTest implements LoadConstants {
	/**
	 * Every status the listener receives, in order, compared whole at the end of the first test.
	 */
	private final List<Integer> statuses = new ArrayList<>();
	/**
	 * The last progress report: position, secondary and max.
	 */
	private final int[] progress = new int[3];

	private final Listener voiceView = new Listener() {
		@Override
		public boolean onStatus(String url, int status) {
			statuses.add(status);
			return true;
		}

		@Override
		public boolean onProgress(String url, int position, int secondary, int max) {
			progress[0] = position;
			progress[1] = secondary;
			progress[2] = max;
			return true;
		}
	};

	/**
	 * Advances the main looper's clock by ms, running any playback callbacks that fall due.
	 */
	private static void play(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void voiceClipReportsItsStates() {
		String clip = RuntimeEnvironment.getApplication().getFilesDir() + "/answer.aac";
		// MediaInfo(3000, 100) gives a 3000 ms clip that takes 100 ms to prepare.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(3000, 100));
		ShareManager player = ShareManager.getInstance();
		player.put(voiceView, voiceView);
		ImageRequest voice = new ImageRequest().attach(player);
		ProgressBar bar = new ProgressBar(RuntimeEnvironment.getApplication(), null, android.R.attr.progressBarStyleHorizontal);
		ImageView icon = new ImageView(RuntimeEnvironment.getApplication());
		ImageRequest.Options views = new ImageRequest.Options().setViews(new ImageView(RuntimeEnvironment.getApplication()), icon, bar)
				.setResIds(android.R.drawable.ic_media_pause, android.R.drawable.ic_media_play);

		voice.load(clip, 7, views);
		play(1000);
		// After one second, max and secondary are both the full 3000, the bar is shown, and the
		// icon shows pause while the clip plays.
		assertEquals(3000, progress[2]);
		assertEquals(3000, progress[1]);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(android.R.drawable.ic_media_pause, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// tapping the playing clip pauses it, tapping again resumes it
		assertEquals(1, voice.load(clip, 7, views));
		assertEquals(android.R.drawable.ic_media_play, shadowOf(icon.getDrawable()).getCreatedFromResId());
		play(1000);
		assertEquals(2, voice.load(clip, 7, views));
		// Five more seconds run the remaining two seconds of the clip to its end.
		play(5000);
		// The list pins the whole status sequence of play, pause, resume and finish, and the final
		// position equals the clip's length.
		assertEquals(List.of(MODE_LOAD, MODE_PAUSED, MODE_SHOW_LOADING, MODE_HIDE, MODE_SHOW_LOADING, MODE_ABORT), statuses);
		assertEquals(3000, progress[0]);
		// At the end the bar is hidden but keeps its space, INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, bar.getVisibility());
		voice.detach();
		player.remove(voiceView);
	}

	@Test
	public void startingAnotherClipEndsTheFirstOnesStatus() {
		String first = RuntimeEnvironment.getApplication().getFilesDir() + "/first.aac";
		String second = RuntimeEnvironment.getApplication().getFilesDir() + "/second.aac";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first), new ShadowMediaPlayer.MediaInfo(3000, 100));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(second), new ShadowMediaPlayer.MediaInfo(3000, 100));
		List<Integer> firstStatuses = new ArrayList<>();
		Listener firstView = new Listener() {
			@Override
			public boolean onStatus(String url, int status) {
				// Only statuses for the first clip's url are kept, so reports about the second
				// clip don't mix in.
				if (first.equals(url))
					firstStatuses.add(status);
				return true;
			}

			@Override
			public boolean onProgress(String url, int position, int secondary, int max) {
				return true;
			}
		};
		ShareManager player = ShareManager.getInstance();
		player.put(firstView, firstView);

		player.start(first, MODE_LOAD);
		play(1000);
		assertEquals(Integer.valueOf(MODE_SHOW_LOADING), firstStatuses.get(firstStatuses.size() - 1));
		// the second clip replaces the first, which no longer shows as playing
		player.start(second, MODE_LOAD);
		play(100);
		// Within 100 ms of the second clip starting, the first clip's listener must be sent
		// MODE_LOAD, the status the clip started from.
		assertEquals(Integer.valueOf(MODE_LOAD), firstStatuses.get(firstStatuses.size() - 1));
		player.stop(false);
		player.remove(firstView);
	}
}
