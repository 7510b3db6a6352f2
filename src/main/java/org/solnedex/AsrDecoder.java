/*
 * Runs one microphone recognition session at a time on a private HandlerThread: start posts a
 * DecodeTask, whose run calls decodeLoop on that thread. decodeLoop prepares the native config
 * through the Builder, writes a JSGF grammar from the words set by setWords, then reads
 * 1024-sample frames until stop, timeout, a read error or a flat-signal check ends it. Each frame
 * can be encoded to an AAC file, is fed to the native core, and drives volume, progress,
 * speech-change and hypothesis callbacks. The final hypothesis is matched by NameMatcher and
 * delivered through onResult. The volatile running flag is the only stop signal shared between the
 * caller and the decoding thread.
 */
package org.solnedex;

import android.content.Context;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.sinaapp.bashell.VoAACEncoder;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import jni.i51talk.asr.Cfg;
import jni.i51talk.asr.Core;

public class AsrDecoder {
	static { System.loadLibrary("asr_core"); }
	
	/**
	 * Samples per processed frame; writeFrame turns exactly this many samples into 2048 bytes.
	 */
	private static final int FRAME_SIZE = 1024;

	/**
	 * Shared Builder whose core and cfg are used by decodeLoop and dropped by release.
	 */
	Builder params;

	private HandlerThread thread;
	private Handler handler;
	private Runnable decodeRunnable;

	private String audioPath;
	private String[] phones;
	private String[] words;
	
	private boolean enabled;
	/**
	 * Written by start, stop and release on the caller side and read by the loop on the decoder
	 * thread, hence volatile.
	 */
	private volatile boolean running;
	/**
	 * Interval in ms between onProgress calls; 0 turns progress reports off.
	 */
	private int delayMs;
	/**
	 * Stays 10 until start is given a positive sec.
	 */
	private int timeoutSec;

	private NameMatcher scorer;

	private Context context;
	private Listener listener;
	/**
	 * The HandlerThread starts here, so each instance keeps a thread alive until release quits it.
	 */
	public AsrDecoder(Builder params) {
		this.decodeRunnable = new DecodeTask(this);
		this.scorer = new NameMatcher();
		this.running = false;
		this.timeoutSec = 10;
		this.audioPath = null;
		this.delayMs = 0;
		this.context = null;
		this.listener = null;
		this.enabled = true;
		this.params = params;
		this.thread = new HandlerThread("AsrDecoderThread");
		this.thread.start();
		this.handler = new Handler(this.thread.getLooper());
	}

	public AsrDecoder setContext(Context context) {
		this.context = context;
		return this;
	}

	/**
	 * @return the params
	 */
	public Builder getParams() {
		return params;
	}

	/**
	 * @return the handler
	 */
	public Handler getHandler() {
		return handler;
	}

	public AsrDecoder setListener(Listener l) {
		listener = l;
		return this;
	}

	/**
	 * Ignored during a session; the dirty flag makes the next init apply the config again to the
	 * existing core.
	 */
	public void setVadThreshold(double threshold) {
		if (!running) {
			this.params.setVadThreshold(threshold);
			this.params.setConfigDirty(true);
		}
	}

	/**
	 * Read once when decodeLoop starts, so a change applies to the next session; null means no AAC
	 * file.
	 */
	public void setAudioPath(String audioPath) {

		this.audioPath = audioPath;
	}

	/**
	 * When false the session only records and reports, with no native decoding, and onResult gets
	 * 0 confidence and null arrays.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Ignored while running; removeCallbacks drops a still-queued task so at most one is pending.
	 * For example start(5, 500) gives a 5 s limit and a progress call every 500 ms.
	 */
	public void start(int sec, int delayMs) {
		params.log("start=" + this.running + ",sec=" + sec);
		if (!this.running) {
			this.running = true;
			this.delayMs = delayMs <= 0 ? 0 : delayMs;
			if (sec > 0) {
				this.timeoutSec = sec;
			}
			handler.removeCallbacks(this.decodeRunnable);
			handler.post(this.decodeRunnable);
		}
	}

	public void stop() {
		params.log("stop=" + this.running);
		// Only clears the flag; the loop finishes its current pass, releases the recorder and
		// still delivers onResult.
		if (this.running) {
			this.running = false;
		}

	}

	/**
	 * Runs on the same handler as DecodeTask, so it executes after any session already queued or
	 * running there.
	 */
	public void stopAsync() {
		handler.post(new StopTask(this));
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * 开始解码
	 * 
	 */
	final void decodeLoop() {
		// Read once so the whole session keeps one mode even if setEnabled is called meanwhile.
		boolean enabled = isEnabled();
		//准备识别
		if (enabled) {
			// Order matters: init creates or updates the core that prepareGrammar hands to
			// WordConverter, and the grammar file must exist before applySearch loads it; any
			// failure reports -2.
			if (!params.init()
					|| !prepareGrammar()
					|| !params.applySearch()) {
				this.running = false;
				if (this.listener != null) {
					this.listener.onResult(-2, 0,
							this.scorer.getNameTxts(), this.scorer.getMatchIdxs());
				}
				return;
			}
		}

		// With recognition on, the rate is the "-samprate" value read from cfg, cut to int;
		// otherwise 16000.
		int samplerate = enabled ? (int) this.params.cfg.d("-samprate") : 16000;
		long timeMillis = System.currentTimeMillis(); // start
		long reportTime = timeMillis + this.delayMs; // delay reporter
		// timeMillis now holds the deadline; with a 10 s timeout and a 500 ms delay, reports start
		// 500 ms after start and the loop ends at start + 10000.
		timeMillis += this.timeoutSec * 1000; // timeout
		this.params.log("procAsr:sr=" + samplerate + ",timeout=" + timeMillis);

		// A non-zero rate is passed, so the recorder stays open instead of taking the probe path;
		// null is reported as -1.
		AudioRecord recorder = ArrayUtils.createRecorder(samplerate);
		if (recorder == null) {
			this.running = false;
			if (this.listener != null) {
				if (enabled) {
					this.listener.onResult(-1,
						this.scorer.getScore(), this.scorer.getNameTxts(), this.scorer.getMatchIdxs());
				} else {
					this.listener.onResult(-1, 0, null, null);
				}
			}
			return;
		}

		if (enabled) {
			// 开始解码
			this.params.decode(null);
		}
		
		String lastHyp = null;
		AacFileWriter aacWriter = null;
		if (this.audioPath != null) {
			aacWriter = new AacFileWriter(samplerate, this.audioPath);
		}
		EnergyGate energyGate = new EnergyGate();
		
		short[] results = new short[FRAME_SIZE];
		// Count of samples already in results; reads fill the rest of the buffer until a full
		// frame is ready.
		int readIndex = 0; 
		// Despite its name this sums squared differences between neighbouring samples, a measure
		// of signal change.
		long silenceSamples = 0;
		// Samples covered by the flat-signal check; -1 marks that the check failed, which skips
		// the final hypothesis and reports -1 as the duration.
		int noiseChecked = 0;
		
		StringBuilder hypBuffer = new StringBuilder(FRAME_SIZE);
		boolean speech = enabled ? this.params.core.d() : false;
		long totalSamples = 0;
		if (this.listener != null) this.listener.onStart();
		while (this.running) {
			long now = System.currentTimeMillis();
			if (timeMillis <= now)
				break;

			if (this.delayMs > 0 && now > reportTime
					&& this.listener != null) { // report progress
				// now - timeMillis + timeoutSec * 1000 is the time elapsed since the session
				// began, in ms.
				reportTime += this.delayMs;
				// 定时上报已录音时长
				this.listener.onProgress((int) (now - timeMillis + this.timeoutSec * 1000));
			}
			// Asking only for the remaining space keeps readIndex from passing FRAME_SIZE.
			int read = recorder.read(results, readIndex, results.length - readIndex);
			if (read < 0)
				break;

			readIndex += read;
			// Frames are handled only when full, so each one below holds exactly FRAME_SIZE new
			// samples.
			if (readIndex >= FRAME_SIZE) {
				//录音信号检测：约一秒内信号几乎没有变化则判定无效并退出
				if (noiseChecked < samplerate) {
					// At 16000 Hz the first frame adds 1024 to noiseChecked; if the change sum
					// exceeds 512 it passes and adding samplerate pushes the counter past the
					// limit so checking stops, otherwise after 16 quiet frames (16384 samples) the
					// loop exits with -1.
					for (int i = 1, l = results.length; i < l; i++) {
						int d = results[i] - results[i - 1];
						silenceSamples += (d * d);
					}
					noiseChecked += FRAME_SIZE; //noise ckd
					if (silenceSamples > (noiseChecked >> 1)) {
						noiseChecked += samplerate;
					} else if (noiseChecked >= samplerate) {
						noiseChecked = -1;
						break;
					}
				}
				
				if (this.listener != null) {
					if (energyGate.isEnergyChanged(results)) {
						this.listener.onVolume(energyGate.lastEnergyDb);
					}
				}
				if (aacWriter != null) {
					aacWriter.writeFrame(results);
				}
				// readIndex equals FRAME_SIZE here, so totalSamples counts whole frames.
				totalSamples += readIndex;
				
				// The full frame goes to core.a, then core.d() is compared with the last value
				// seen and core.e() is polled for a new hypothesis.
				if (enabled) {
					// 输入结果用于解码
					this.params.core.a(results, 0, readIndex, false, false);

					// check vad
					if (this.params.core.d() != speech) { //vad
						// Flipping only on a change makes onSpeechChanged fire once per
						// transition.
						speech = !speech;
						if (this.listener != null) {
							this.listener.onSpeechChanged(speech);
						}
						this.params.log("procAsr:vad=" + speech);
					}
					lastHyp = this.updateResult(lastHyp, false);
				}
				readIndex = 0;
			} else {
				// No full frame yet, so the loop polls again after 10 ms; an interrupt ends the
				// session.
				try {
					//等待更多数据（每10ms检测一次）
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}

		}

		// The AAC file is closed before the recorder is stopped and released, whatever ended the
		// loop.
		if (aacWriter != null) {
			aacWriter.close();
		}
		// 停录音，关录音
		recorder.stop();
		recorder.release();

		if (enabled) {
			// A failed flat-signal check skips the final hypothesis, so the scorer keeps its
			// earlier state.
			if (noiseChecked > -1) {
				lastHyp = this.updateResult(lastHyp, true);
			}
			this.params.finish();
		}
		this.running = false;

		//return result
		if (this.listener != null) {
			// Duration of processed audio in ms: 32 frames at 16000 Hz give 32768 * 1000 / 16000 =
			// 2048.
			long timetick = noiseChecked < 0 ? -1 : totalSamples * 1000
					/ samplerate;
			if (enabled) {
				this.listener.onResult((int) timetick,
						this.scorer.getScore(), this.scorer.getNameTxts(), this.scorer.getMatchIdxs());
			} else {
				this.listener.onResult((int) timetick, 0, null, null);
			}
		}

		this.params.log("procAsr:end");
	}

	/**
	 * Every hypothesis reaches onHypothesis; only a final, non-null one is scored by NameMatcher
	 * and followed by a "score=" hypothesis.
	 */
	private void notifyResult(String hyp, boolean end) {
		//events
		if (this.listener != null)
			this.listener.onHypothesis(hyp, end);

		//report score
		if (hyp != null && end) {
			this.scorer.matchText(hyp);
			if(end) this.params.log(this.scorer.getDebugLog());
			if (this.listener != null) {
				this.listener.onHypothesis("score=" + this.scorer.getScore(), end);
			}
		}
	}

	/**
	 * Reports only a non-empty hypothesis that differs from lastHyp; when end is true and nothing
	 * new arrived, lastHyp is sent again as final, and clearing end after a new report stops a
	 * second final call.
	 */
	private String updateResult(String lastHyp, boolean end) {
		String hyp = null;
		if ((hyp = this.params.core.e()) != null && hyp.length() > 0
				&& (lastHyp == null || !hyp.equals(lastHyp))) {
			this.params.log("procAsr:res=" + hyp);
			lastHyp = hyp;

			this.notifyResult(hyp, end);
			end = false;
		}

		if (end) {
			this.notifyResult(lastHyp, end);
		}
		return lastHyp;
	}

	/**
	 * After this the handler is null, so start and stopAsync can no longer be used; core and cfg
	 * get b() and are nulled, so a later init builds new ones.
	 */
	public void release() {
		this.running = false;
		this.thread.quit();
		this.thread = null;
		this.handler = null;
		if (this.params.core != null) {
			this.params.core.b();
			this.params.core = null;
		}
		if (this.params.cfg != null) {
			this.params.cfg.b();
			this.params.cfg = null;
		}
		
	}

	/**
	 * Keeps the two parallel arrays for prepareGrammar; always returns true.
	 */
	public boolean setWords(String[] hzs, String[] phone) {
		this.words = hzs;
		this.phones = phone;

		return true;
	}

	/**
	 * 语法匹配
	 * 
	 * @return
	 */
	public boolean prepareGrammar() {
		// resolveWords gets a WordConverter over the current core, so init must have run; null
		// means no grammar can be built.
		String[] expected = this.scorer.resolveWords(this.words, this.phones,
				new WordConverter(this.params.core));
		if (expected == null) {
			return false;
		}

		return Grammars.JsgfGrammar.matches(expected,
				this.params.grammarPath);
	}

	public void setDebug(boolean debug) {
		this.params.debugLog = debug;
		this.scorer.setDebugLog(debug);
	}

	public String getResult() {
		return this.scorer.getDebugLog();
	}

	public void setScoreEnabled(boolean b) {
		this.scorer.strictMode = b;
	}

	/**
	 * Remembers the last reported level so onVolume fires only when the level moves.
	 */
	private static class EnergyGate {
		private double lastEnergyDb;

		EnergyGate() {
			super();
			this.lastEnergyDb = 0;
		}
		
		/**
		 * 能量变化
		 * @param samples
		 * @return
		 */
		private boolean isEnergyChanged(short[] samples) {

			// calc energy
			double energy = 0;
			for (int i = 0; i < samples.length; i++) {
				energy += samples[i] * samples[i];
			}
			// Mean square in dB: samples all equal to 100 give 10 * log10(10000) = 40; an all-zero
			// frame gives negative infinity and is rejected below, as are changes under 0.001 dB.
			energy = 10. * Math.log10(energy / samples.length);
			if (energy < 0.) {
				return false;
			} else if (energy - this.lastEnergyDb < 1e-3
					&& energy - this.lastEnergyDb > -1e-3) {
				return false;
			}
			this.lastEnergyDb = energy;
			return true;
		}
		
	}

	/**
	 * Called on the decoder thread: onStart, then volume, progress, speech and hypothesis events,
	 * and onResult last; setup or recorder failure skips onStart and reports -2 or -1.
	 */
	public interface Listener {
		
		void onStart();

		void onHypothesis(String text, boolean end);
		
		void onResult(int res, double confidence, String[] nameTxts, int[] matchIds);
		
		void onVolume(double energyOfDb);
		
		void onProgress(int time);
		
		void onSpeechChanged(boolean inVad);

	}
	
	/**
	 * Holds recognizer settings and the native Core and Cfg; the two dirty flags let init choose
	 * between building, reconfiguring and reloading.
	 */
	public static class Builder {

		static { System.loadLibrary("asr_core"); }
		
		//config
		private String hmmDir;
		private String dictPath;
		/**
		 * Starts true so the first init applies every setting.
		 */
		private boolean configDirty;
		/**
		 * 0 leaves "-samprate" unset in the config.
		 */
		private int sampleRate;
		private double vadThreshold;
		private boolean debugLog;
		

		private Core core;
		private Cfg cfg;
		
		//search
		private boolean searchDirty;
		private String grammarPath;

		public Builder() {
			super();
			this.configDirty = true;
			this.searchDirty = false;
			this.sampleRate = 0;
			this.vadThreshold = 3;
			this.debugLog = false;
		}

		/**
		 * Logs at error level, only when debug logging is on and the text is not empty.
		 */
		private void log(String str) {
			if(this.debugLog && !TextUtils.isEmpty(str)){
				Log.e("DecoderEx", str);
			}
		}
		
		private void applyConfig(Cfg cfg) {
			cfg.a("-hmm", this.hmmDir);
			cfg.a("-dict", this.dictPath);
			if (this.sampleRate > 0)
				cfg.a("-samprate", (double) this.sampleRate);
			
			cfg.a("-vad_threshold", this.vadThreshold);
		}
		
		/**
		 * Builds cfg and core once, later reapplies the config when configDirty, or else passes
		 * dictPath to core.a when searchDirty; the flags clear only on success, so a failed call
		 * retries the same work.
		 */
		final boolean init() {
			try {
				if (this.core == null) {

					this.cfg = new Cfg();

					this.cfg.a("-bestpath", false);
					this.cfg.a("-kws_threshold", (double) 1e-20f);
					this.cfg.a("-maxwpf", 10);//解码单词数每帧
					this.cfg.a("-pl_window", 2);
					this.cfg.a("-backtrace", true);
					this.cfg.a("-remove_noise", true);

					this.applyConfig(this.cfg);
					this.core = new Core(this.cfg);
				} else if (this.configDirty) {
					this.applyConfig(this.cfg);
					this.core.a(this.cfg);
				} else if (this.searchDirty) {
					this.core.a(this.dictPath);
				}
				this.searchDirty = false;
				this.configDirty = false;
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		/**
		 * Picks the call by file extension; any other extension loads nothing but still passes
		 * "work" to core.b, and a thrown exception, including a null path, yields false.
		 */
		private boolean applySearch() {
			log("setSearch=" + this.grammarPath);
			try {
				if (this.grammarPath.endsWith(".gram")) {
					this.core.a("work", this.grammarPath);
				} else if (this.grammarPath.endsWith(".lm")) {
					this.core.b("work", this.grammarPath);
				}
				this.core.b("work");
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
		
		public Builder setConfigDirty(boolean dirty) {
			this.configDirty = dirty;
			return this;
		}
		
		public Builder setDebug(boolean debugLog) {
			this.debugLog = debugLog;
			return this;
		}
		
		public Builder setSearchDirty(boolean dirty) {
			this.searchDirty = dirty;
			return this;
		}

		public Builder setHmmDir(String hmmDir) {
			log("cfgdir:" + hmmDir);
			this.hmmDir = hmmDir;
			return this;
		}

		public Builder setDictPath(String dictPath) {
			log("dic=" + dictPath);
			this.dictPath = dictPath;
			return this;
		}

		public Builder setSampleRate(int sampleRate) {
			this.sampleRate = sampleRate;
			return this;
		}

		public Builder setVadThreshold(double threshold) {
			this.vadThreshold = threshold;
			return this;
		}

		public Builder setGrammarPath(String filePath) {

			this.grammarPath = filePath;
			return this;
		}
		
		/**
		 * 建一个识别器
		 * @return
		 */
		public AsrDecoder build() {
			// Each call makes a new decoder around this same Builder, so such decoders share one
			// core and cfg.
			AsrDecoder decoder = new AsrDecoder(this);
			return decoder;
		}

		public void decode(String textGrammar) {
			this.core.d(textGrammar);
		}

		public void finish() {
			this.core.c();
		}
	}
	
	/**
	 * If the output file cannot be opened, outAACStream stays null and writeFrame does nothing.
	 */
	private static class AacFileWriter {
		private VoAACEncoder encoder;
		private FileOutputStream outAACStream;
		private byte[] outBuffer;
		
		private AacFileWriter(int sampleRate, String audioPath) {
			this.outBuffer = new byte[2048];
			this.encoder = null;
			this.outAACStream = null;
			
			this.encoder = new VoAACEncoder();
			this.encoder.Init(sampleRate, 16000, (short) 1, (short) 1);
			try {
				this.outAACStream = new FileOutputStream(FileUtil.openFile(audioPath));
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
		}

		private void writeFrame(short[] samples) {

			if (this.outBuffer == null
					|| this.outAACStream == null)
				return;

			// save audio
			int o = 0;
			// Low byte first, so 1024 samples fill the 2048-byte buffer exactly.
			for (int i = 0, l = FRAME_SIZE; i < l; i++) {
				short s = samples[i];
				this.outBuffer[o++] = (byte) (s & 0xff);
				this.outBuffer[o++] = (byte) (s >> 8 & 0xff);
			}

			byte[] out = this.encoder.Enc(this.outBuffer);
			if (out != null && out.length > 0) {
				try {
					this.outAACStream.write(out);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void finalize() throws Throwable {
			this.close();
			super.finalize();
		}

		/**
		 * Each field is nulled after closing, so a second call, such as from finalize, does
		 * nothing.
		 */
		private void close() {
			if (this.encoder != null) {
				this.encoder.Uninit();
				this.encoder = null;
			}
			if (this.outAACStream != null) {
				try {
					this.outAACStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				this.outAACStream = null;
			}
		}
	}

}
