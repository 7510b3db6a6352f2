package app.frame;

import android.os.Handler;
import android.os.Looper;

import org.solnedex.ArrayUtils;
import org.solnedex.AsrDecoder;

import java.util.function.Consumer;

/**
 * The screens' way to the microphone: a scored recording of a sentence through the speech
 * decoder, a plain voice recording, and the pronunciation dictionary the decoder scores against.
 * One recording at a time; what the decoder reports reaches the screen's RecordCallback on the UI
 * thread.
 */
public class AudioFocusManager implements AsrDecoder.Listener {
	private static AudioFocusManager instance;

	private final Handler ui = new Handler(Looper.getMainLooper());
	private AsrDecoder decoder;
	private volatile RecordCallback callback;
	private String dictPath;

	public static AudioFocusManager getInstance() {
		if (instance == null) {
			instance = new AudioFocusManager();
		}
		return instance;
	}

	/** Builds the decoder (its thread starts at once). */
	public static void init() {
		getInstance().decoder();
	}

	private AsrDecoder decoder() {
		if (decoder == null) {
			decoder = new AsrDecoder.Builder().setDictPath(dictPath).setGrammarPath(grammarPath(dictPath))
					.build().setListener(this);
		}
		return decoder;
	}

	private static String grammarPath(String dictPath) {
		return dictPath == null ? null : dictPath + ".gram";
	}

	/** Points the decoder at a pronunciation dictionary; the sentence grammar is written beside it. */
	public void loadDictionary(String path) {
		dictPath = path;
		if (decoder != null) {
			decoder.getParams().setDictPath(path).setGrammarPath(grammarPath(path)).setSearchDirty(true);
		}
	}

	/**
	 * Records and scores the words (phones: the form to score for each word, or null), saving the
	 * audio to audioPath; progress every progressMs, stopping after timeoutSec.
	 */
	public static void startRecord(String[] words, String[] phones, RecordCallback cb, String audioPath,
			int timeoutSec, int progressMs) {
		AsrDecoder decoder = getInstance().begin(cb);
		decoder.setWords(words, phones);
		decoder.setAudioPath(audioPath);
		decoder.setEnabled(true);
		decoder.start(timeoutSec, progressMs);
	}

	/** Records to audioPath without scoring; onResult gets the length in ms. */
	public static void startRecord(String audioPath, int maxSec, int progressMs, RecordCallback cb) {
		AsrDecoder decoder = getInstance().begin(cb);
		decoder.setAudioPath(audioPath);
		decoder.setEnabled(false);
		decoder.start(maxSec, progressMs);
	}

	private AsrDecoder begin(RecordCallback cb) {
		callback = cb;
		return decoder();
	}

	/** Ends the recording; its result is still reported. */
	public static void stopRecord() {
		AudioFocusManager manager = instance;
		if (manager != null && manager.decoder != null) {
			manager.decoder.stop();
		}
	}

	/** Ends the recording and drops its callback. */
	public static void cancelRecord() {
		if (instance != null) {
			instance.callback = null;
		}
		stopRecord();
	}

	/** Cancels any recording and frees the decoder once its loop is done; the next start builds one. */
	public static void release() {
		cancelRecord();
		if (instance != null && instance.decoder != null) {
			final AsrDecoder old = instance.decoder;
			instance.decoder = null;
			old.getHandler().post(old::release);
		}
	}

	public static boolean canRecord() {
		return ArrayUtils.createRecorder(0) != null;
	}

	/** Runs the check later on the UI thread, where it reports. */
	public static void checkRecord(Runnable check) {
		getInstance().ui.post(check);
	}

	private void post(final Consumer<RecordCallback> event) {
		final RecordCallback cb = callback;
		if (cb != null) {
			ui.post(() -> {
				if (cb == callback) {
					event.accept(cb);
				}
			});
		}
	}

	@Override
	public void onStart() {
		post(cb -> cb.onStart());
	}

	@Override
	public void onHypothesis(String text, boolean end) {
		post(cb -> cb.onHypothesis(text, end));
	}

	@Override
	public void onResult(int res, double confidence, String[] nameTxts, int[] matchIds) {
		post(cb -> cb.onResult(res, confidence, nameTxts, matchIds));
	}

	@Override
	public void onVolume(double energyOfDb) {
		post(cb -> cb.onVolume(energyOfDb));
	}

	@Override
	public void onProgress(int time) {
		post(cb -> cb.onProgress(time));
	}

	@Override
	public void onSpeechChanged(boolean inVad) {
		post(cb -> cb.onSpeechChanged(inVad));
	}

	/**
	 * What a screen hears of a recording, on the UI thread: onResult gets the length in ms (-1
	 * when the microphone gave nothing usable, -2 when the words could not be prepared), the total
	 * score, the words and each word's score.
	 */
	public abstract static class RecordCallback implements AsrDecoder.Listener {
		@Override
		public void onStart() {
		}

		@Override
		public void onHypothesis(String text, boolean end) {
		}

		@Override
		public void onResult(int res, double confidence, String[] nameTxts, int[] matchIds) {
		}

		@Override
		public void onVolume(double energyOfDb) {
		}

		@Override
		public void onProgress(int time) {
		}

		@Override
		public void onSpeechChanged(boolean inVad) {
		}
	}
}
