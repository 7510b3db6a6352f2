/*
 * Mutable decoding position with per-token state and score arrays, cleared by reset and
 * overwritten by copyFrom.
 */
package org.solnedex;

import java.util.Arrays;

/**
 * 搜索状态
 *
 */
public class SearchState {
	/**
	 * 段内帧索引
	 */
	public int segmentIndex;
	/**
	 * 词汇状态
	 */
	public int nodeIndex;
	/**
	 * 词汇索引(在整个字典里面的索引顺序)
	 */
	public int wordIndex;
	/**
	 * 帧索引
	 */
	public int frameIndex;
	/**
	 * 总帧数
	 */
	public int totalFrames;
	/**
	 * 词汇音素状态
	 */
	public int[] tokenStates;
	/**
	 *词汇音素得分
	 */
	public int[] scores;
	
	/**
	 * 重置
	 */
	public void reset() {
		this.segmentIndex = 0;
		this.nodeIndex = 0;
		this.wordIndex = 0;
		this.frameIndex = 0;
		// totalFrames is kept, and both arrays must be allocated before reset.
		Arrays.fill(this.tokenStates, -1);
		Arrays.fill(this.scores, 0);
	}
	
	/**
	 * 重新设置状态
	 * @param state
	 */
	public void copyFrom(SearchState state) {
		this.frameIndex = state.frameIndex;
		this.wordIndex = state.wordIndex;
		this.nodeIndex = state.nodeIndex;
		this.segmentIndex = state.segmentIndex;
		this.totalFrames = state.totalFrames;
		// Copies this.tokenStates.length elements, so the source arrays must be at least as long
		// as this object's.
		System.arraycopy(state.tokenStates, 0, this.tokenStates, 0, this.tokenStates.length);
		System.arraycopy(state.scores, 0, this.scores, 0, this.scores.length);
	}
	
}
