package jni.i51talk.asr;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the native speech recogniser core (library asr_core), which can't be had here.
 * It works from the 16-bit PCM it is fed, in 10 ms frames: a frame is voiced when the natural log
 * of its energy over the noise floor exceeds -vad_threshold. Each voiced stretch (ended by
 * 150 ms of quiet) is heard as the next word of the active search, and kept when it lasted
 * 20 ms for each of that word's phones in the dictionary; so the hypothesis holds the grammar's
 * words that the learner voiced, in order, and silence gives none.
 */
public class Core {
	private static final double MIN_ENERGY = 100;
	private static final int GAP_FRAMES = 15;
	private static final int MS_PER_PHONE = 20;
	private static final Pattern GRAMMAR_WORD = Pattern.compile("\\(([^()<>|*\\s]+)\\)\\*");

	private final HashMap<String, String> dict = new HashMap<>();
	private final HashMap<String, String[]> searches = new HashMap<>();
	private String[] words = new String[0];
	private int frameLength;
	private double threshold;

	private final ArrayList<String> heard = new ArrayList<>();
	private double floor, frameEnergy;
	private int framePos, wordIndex, voicedFrames, quietFrames;
	private boolean inSpeech;

	public Core(Cfg cfg) throws IOException {
		a(cfg);
	}

	public void a(Cfg cfg) throws IOException {
		frameLength = Math.max(1, (int) cfg.d("-samprate") / 100);
		threshold = cfg.d("-vad_threshold");
		a((String) cfg.values.get("-dict"));
	}

	/** Loads a pronunciation dictionary: lines of "word PH ON ES", alternates as "word(2) ...". */
	public void a(String dictPath) throws IOException {
		dict.clear();
		if (dictPath == null) {
			return;
		}
		try (BufferedReader reader = new BufferedReader(new FileReader(dictPath))) {
			for (String line; (line = reader.readLine()) != null;) {
				String[] parts = line.trim().split("\\s+", 2);
				if (parts.length == 2) {
					dict.putIfAbsent(parts[0].replaceFirst("\\(\\d+\\)$", ""), parts[1]);
				}
			}
		}
	}

	/** Adds a JSGF grammar search: its words are the "(word)*" items, in order. */
	public void a(String name, String jsgfPath) throws IOException {
		ArrayList<String> found = new ArrayList<>();
		Matcher m = GRAMMAR_WORD.matcher(new String(Files.readAllBytes(Paths.get(jsgfPath)), "UTF-8"));
		while (m.find()) {
			found.add(m.group(1));
		}
		searches.put(name, found.toArray(new String[0]));
	}

	/** Adds a language-model search (ARPA): its words are the unigrams. */
	public void b(String name, String lmPath) throws IOException {
		ArrayList<String> found = new ArrayList<>();
		boolean unigrams = false;
		for (String line : Files.readAllLines(Paths.get(lmPath))) {
			if (line.startsWith("\\")) {
				unigrams = line.startsWith("\\1-grams:");
			} else if (unigrams && line.trim().split("\\s+").length > 1) {
				String word = line.trim().split("\\s+")[1];
				if (!word.startsWith("<")) {
					found.add(word);
				}
			}
		}
		searches.put(name, found.toArray(new String[0]));
	}

	public void b(String name) {
		if (!searches.containsKey(name)) {
			throw new IllegalArgumentException("no search " + name);
		}
		words = searches.get(name);
	}

	/** Starts an utterance. */
	public void d(String uttId) {
		heard.clear();
		floor = 0;
		frameEnergy = 0;
		framePos = wordIndex = voicedFrames = quietFrames = 0;
		inSpeech = false;
	}

	public void a(short[] pcm, int offset, int count, boolean noSearch, boolean fullUtterance) {
		for (int i = offset; i < offset + count; i++) {
			frameEnergy += (double) pcm[i] * pcm[i];
			if (++framePos == frameLength) {
				frame(Math.max(frameEnergy / frameLength, MIN_ENERGY));
				frameEnergy = 0;
				framePos = 0;
			}
		}
	}

	private void frame(double energy) {
		if (floor == 0 || energy < floor) {
			floor = energy;
		}
		if (Math.log(energy / floor) > threshold) {
			inSpeech = true;
			voicedFrames++;
			quietFrames = 0;
		} else {
			// the floor follows the quiet, so steady noise is not taken for speech
			floor += (energy - floor) * 0.05;
			if (inSpeech && ++quietFrames >= GAP_FRAMES) {
				endWord();
			}
		}
	}

	/** The word the current voiced stretch stands for, or null while it is too short for one. */
	private String currentWord() {
		if (!inSpeech || wordIndex >= words.length) {
			return null;
		}
		String phones = dict.get(words[wordIndex]);
		int needed = phones == null ? Integer.MAX_VALUE : phones.split("\\s+").length * MS_PER_PHONE;
		return voicedFrames * 10 >= needed ? words[wordIndex] : null;
	}

	private void endWord() {
		String word = currentWord();
		if (word != null) {
			heard.add(word);
		}
		if (inSpeech) {
			wordIndex++;
		}
		inSpeech = false;
		voicedFrames = quietFrames = 0;
	}

	/** In speech (voice activity). */
	public boolean d() {
		return inSpeech;
	}

	/** The hypothesis so far: the words heard, with the one being voiced once it is long enough. */
	public String e() {
		StringBuilder sb = new StringBuilder();
		for (String word : heard) {
			sb.append(sb.length() > 0 ? " " : "").append(word);
		}
		String current = currentWord();
		if (current != null) {
			sb.append(sb.length() > 0 ? " " : "").append(current);
		}
		return sb.toString();
	}

	/** The pronunciation of a word, null when the dictionary lacks it. */
	public String e(String word) {
		return dict.get(word);
	}

	/** Ends the utterance. */
	public void c() {
		endWord();
	}

	public void b() {
		dict.clear();
		searches.clear();
		words = new String[0];
	}
}
