/*
 * Public fields only, with no methods: word lists, id and offset arrays, scores, a threshold,
 * recognised text and a SearchState.
 */
package org.solnedex;

import java.util.HashMap;

public class DecoderParams {
	public String[] words;
	public String[] pronunciations;
	//词汇id
	public int[] wordIdList;
	public String[] grammarWords;

	//词汇在整个词汇列表的偏移列表
	public int[] offsets;
	//每个词的开始
	public int[] wordStarts;
	//每个词的结束
	public int[] wordLengths;
	
	public HashMap<String,Integer> wordMap;
	public float[] scores;
	public float threshold;
	//识别出来的结果
	public String text;
	//解码器状态
	public SearchState searchState;
}
