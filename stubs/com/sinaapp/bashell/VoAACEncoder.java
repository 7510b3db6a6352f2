package com.sinaapp.bashell;

/**
 * Stand-in for the native AAC encoder (JNI over VisualOn's aacenc), which can't be had here and
 * has no pure-Java package that encodes AAC. It keeps the recorded audio playable without
 * compression: the first Enc call puts a WAV header before the 16-bit PCM, with the lengths left
 * open (0xFFFFFFFF) as a streaming writer does, since the file's size is known only to the writer.
 */
public class VoAACEncoder {
	private int sampleRate;
	private int channels;
	private boolean headerWritten;

	public void Init(int sampleRate, int bitrate, short channels, short adts) {
		this.sampleRate = sampleRate;
		this.channels = channels;
		this.headerWritten = false;
	}

	public byte[] Enc(byte[] pcm) {
		if (headerWritten) {
			return pcm;
		}
		headerWritten = true;
		byte[] out = new byte[44 + pcm.length];
		int blockAlign = channels * 2;
		putAscii(out, 0, "RIFF");
		putInt(out, 4, 0xFFFFFFFF);
		putAscii(out, 8, "WAVEfmt ");
		putInt(out, 16, 16);
		putInt(out, 20, 1 | channels << 16);
		putInt(out, 24, sampleRate);
		putInt(out, 28, sampleRate * blockAlign);
		putInt(out, 32, blockAlign | 16 << 16);
		putAscii(out, 36, "data");
		putInt(out, 40, 0xFFFFFFFF);
		System.arraycopy(pcm, 0, out, 44, pcm.length);
		return out;
	}

	public void Uninit() {
	}

	private static void putAscii(byte[] out, int at, String text) {
		for (int i = 0; i < text.length(); i++) {
			out[at + i] = (byte) text.charAt(i);
		}
	}

	private static void putInt(byte[] out, int at, int value) {
		for (int i = 0; i < 4; i++) {
			out[at + i] = (byte) (value >> (8 * i));
		}
	}
}
