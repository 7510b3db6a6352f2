/*
 * Turns sentences into word ids, using a WordConverter to get each spelling's pronunciation.
 * Spellings with the same pronunciation share one id and the first spelling seen, and the
 * cumulative word count after each sentence is kept as its offset. Sentences that add no word are
 * listed as unmatched.
 */
package org.solnedex;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class WordIndexer {
	private final WordConverter lexicon;
	private HashMap<String, Integer> wordToIndex;
	private ArrayList<String> uniqueWords;
	private ArrayList<String> words;
	private ArrayList<String> unmatched;
	private ArrayList<Integer> wordIds;
	private int[] sentenceOffsets;
	private HashMap<String, Integer> phoneToIndex;
	private HashMap<String, String> spellings;

	public WordIndexer(WordConverter lexicon) {
		wordToIndex = new HashMap<>();
		uniqueWords = new ArrayList<>(32);
		words = new ArrayList<>(32);
		unmatched = new ArrayList<>(32);
		wordIds = new ArrayList<>(32);
		phoneToIndex = new HashMap<>();
		spellings = new HashMap<>();
		this.lexicon = lexicon;
	}

	/**
	 * Lists are never cleared, so repeated calls accumulate. Sentences yielding 2, 0 and 3 words
	 * give offsets 2, 2, 5, with the second marked unmatched; true only when none is.
	 */
	public boolean loadSentences(String[] sentences, String[] pinyins) {
		sentenceOffsets = new int[sentences.length];
		int count = 0;
		for (int i = 0; i < sentences.length; i++) {
			String sentence = sentences[i];
			String word = pinyins[i];
			// An empty pinyin entry falls back to the sentence text itself.
			if (word == null || word.length() == 0) {
				word = sentence;
			}
			if (!TextUtils.isEmpty(word)) {
				addText(word);
			}
			if (wordIds.size() == count) {
				unmatched.add(word);
			}
			count = wordIds.size();
			sentenceOffsets[i] = count;
		}
		if (unmatched.size() == 0) {
			return true;
		}
		return false;
	}

	public String[] getUniqueWords() {
		return ArrayUtils.toStringArray(uniqueWords);
	}

	public String[] getWords() {
		return ArrayUtils.toStringArray(words);
	}

	public HashMap<String, Integer> getWordIndex() {
		return wordToIndex;
	}

	public int[] getWordIds() {
		return ArrayUtils.toIntArray(wordIds);
	}

	public int[] getOffsets() {
		return sentenceOffsets;
	}

	public String[] getUnmatched() {
		return ArrayUtils.toStringArray(unmatched);
	}

	/**
	 * Each digit becomes its English word with spaces around it, so "a1b" becomes "a one b".
	 */
	private static String digitsToWords(String sentence) {
		StringBuilder sb = new StringBuilder(128);
		for (int i = 0; i < sentence.length(); i++) {
			char ch = sentence.charAt(i);
			if (ch >= '0' && ch <= '9') {
				sb.append(' ');
				switch (ch) {
				case '0':
					sb.append("zero");
					break;
				case '1':
					sb.append("one");
					break;
				case '2':
					sb.append("two");
					break;
				case '3':
					sb.append("three");
					break;
				case '4':
					sb.append("four");
					break;
				case '5':
					sb.append("five");
					break;
				case '6':
					sb.append("six");
					break;
				case '7':
					sb.append("seven");
					break;
				case '8':
					sb.append("eight");
					break;
				case '9':
					sb.append("nine");
					break;
				}
				sb.append(' ');
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns false and records nothing when the spelling is new and has no pronunciation;
	 * otherwise the id's first spelling and the id are appended.
	 */
	private boolean addWord(String word) {
		Integer idx = wordToIndex.get(word);
		if (idx == null) {
			String ph = this.lexicon.convert(word);
			if (ph == null) {
				return false;
			}
			idx = phoneToIndex.get(ph);
			if (idx == null) {
				// put returns null for a new key, so the id is set on the next line as size - 1,
				// the next free id.
				idx = phoneToIndex.put(ph, phoneToIndex.size());
				idx = phoneToIndex.size() - 1;
				uniqueWords.add(word);
				wordToIndex.put(word, idx);
			} else {
				wordToIndex.put(word, idx);
				word = uniqueWords.get(idx);
			}
		}
		words.add(uniqueWords.get(idx));
		wordIds.add(idx);
		return true;
	}

	/**
	 * replacePattern is used as a set of characters, not a regex, so brackets and '+' are trimmed
	 * too; "\"Hi!\"" becomes "Hi". The same instance is returned when nothing is trimmed.
	 */
	public static String trimChars(String text, String replacePattern) {
		if (text == null || text.length() == 0 || replacePattern == null
				|| replacePattern.length() == 0) {
			return text;
		}
		int from = 0, to = text.length();
		while (from < to && replacePattern.indexOf(text.charAt(from)) > -1) {
			from++;
		}
		while (from < to && replacePattern.indexOf(text.charAt(to - 1)) > -1) {
			to--;
		}
		if (from == to) {
			return "";
		} else if (from != 0 || to != text.length()) {
			return text.substring(from, to);
		} else {
			return text;
		}
	}

	/**
	 * Tries the trimmed text, then lower case (default locale), then splits it into single words
	 * with digits spelled out; pieces with no pronunciation are dropped silently.
	 */
	@SuppressLint("DefaultLocale")
	private void addText(String word) {
		word = trimChars(word, "[ ,.?!:;\t\"-]+");
		if (addWord(word)) {
			return;
		}
		String w = word.toLowerCase();
		if (addWord(w)) {
			return;
		}
		w = digitsToWords(w);
		// Here the pattern is a real regex, so a run of separators splits as one.
		String[] words = w.split("[ ,.?!:;\t\"-]+");
		if (words != null) {
			for (int i = 0; i < words.length; i++) {
				w = words[i];
				if (w.length() > 0) {
					addWord(w);
				}
			}
		}
	}
}
