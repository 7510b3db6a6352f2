/*
 * Turns a hypothesis string into word ids using a word-to-id map.
 */
package org.solnedex;

import java.util.HashMap;

public class WordIdMapper {
	private int[] wordIds;
	
	private void mapWords(String hyppath, HashMap<String, Integer> wordMap) {

		// Splitting "a  b" yields "a", "", "b"; empty pieces are skipped, so two ids result, and
		// unknown words get -1.
		String[] words = hyppath.split("[ ,.\t]");
		int count = 0;
		for (int i = 0; i < words.length; i++) {
			if (words[i].length() > 0) {
				count += 1;
			}
		}

		wordIds = new int[count];
		for (int i = 0,idx = 0; i < words.length; i++) {
			String word = words[i];
			if (word.length() <= 0) {
				continue;
			}
			Integer j = wordMap.get(word);
			wordIds[idx++] = j != null ? j : -1;
		}

	}

	public void loadWords(HashMap<String, Integer> wordMap, String hyp) {
		this.mapWords(hyp, wordMap);
	}

	public int[] getWordIds() {
		return this.wordIds;
	}
}
