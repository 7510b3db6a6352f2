/*
 * Finds the best way to assign each source id to a strictly increasing position in the destination
 * id sequence, or to no position. match runs an iterative depth-first search in which search
 * advances one SearchNode and returns either a child for the next source word or the parent to
 * resume, so parent links replace recursion. Each complete assignment in curState is scored by
 * measure and ranked by updateBest, which copies it into bestState when it ranks higher. Callers
 * read the result through getBestState after match.
 */
package org.solnedex;

import android.util.Log;

import java.util.Arrays;

/**
 * 在目标词序列中为源词序列寻找最优的匹配子序列
 */
public class IdxMatcher {
	private int[]		dstIndexes; //目标词序号
	private int[]		srcIndexes; //源词序号
	private int			srcLen; 	//源词个数
	private int			dstLen; 	//目标宿词个数
	private int			maxSpace;	//最大停顿
	private SearchState bestState	= new SearchState(); //最优节点
	private SearchState curState	= new SearchState(); //当前节点
	/**
	 * Counts the ancestor nodes on the current path that have committed a hit. Added to the
	 * positions or words still open, it gives the most hits the path could still reach.
	 */
	private int			branches	= 0; //当前选择的分支点个数
	public SearchState getBestState() {
		return bestState;
	}

	private static class SearchNode {
		private SearchNode	parent		= null; //搜索树父节点
		private boolean		ready		= true; //可用状态
		private int			wordIdx		= 0;	//源词序号
		private int			charIdx		= 0;	//目标词序号
		private int			startIdx	= 0;	//第一个可用于目标节点查找的字符节点

		/**
		 * A node returning from a child is not ready and keeps charIdx at the position it handed
		 * down, so the loop can clear that choice and step past it. A ready node rewinds to
		 * startIdx, which also restarts the scan when the node moves on to the next source word.
		 */
		private void resetStart() {
			if (ready) {
				this.charIdx = this.startIdx;
			}
		}

		private boolean isReady() {
			return ready;
		}
	}
	public void match(int[] srcWords, int[] dstWords, int maxSpace) {
		srcIndexes = srcWords;
		dstIndexes = dstWords;
		// Both states are reallocated on every call, sized by source length and maxSpace, so one
		// instance can be reused for another pair of sequences.
		allocate(srcIndexes.length, dstIndexes.length, maxSpace);
		reset();
		SearchNode	curNode = new SearchNode();
		// The root's parent is null, so returning to it ends the search.
		while (null != curNode) {
			curNode = search(curNode);
		}
	}

	/**
	 * 从给定节点继续深度优先搜索,每找到一个完整匹配即更新curState/bestState
	 * 当剩余候选不可能超过最优命中数时提前剪枝
	 * @param newNode 搜索节点
	 * @return 下一个要继续搜索的节点(新的子节点或父节点),为null时搜索结束
	 */
	private SearchNode search(SearchNode newNode) {
		int wordLen = srcLen;
		while (newNode.wordIdx < wordLen) {//////////////////遍历一个字所对应的候选
			newNode.resetStart();//////////////////////首次或无效节点
			while (newNode.charIdx < dstLen) //////////遍历同一目标宿词的每一个候选
			{
				if (newNode.isReady()) {
					// Scanning continues only while the hits already on the path plus the
					// destination positions left could still reach the best hit count. Equality
					// continues because ties are decided by later criteria.
					if (bestState.wordIndex <= (branches + (dstLen - newNode.charIdx))) {//剩余候选仍可能超过最优命中数
						// The returned position replaces charIdx. A value of -1 records the word
						// as unmatched and moves the node on to the next source word.
						int hitIdx = ArrayUtils.indexOf(dstIndexes, newNode.charIdx, srcIndexes[newNode.wordIdx]);//找到某个字符下标
						newNode.charIdx = hitIdx;
						if (hitIdx > -1) {////////////////找到一个目标词
							curState.tokenStates[newNode.wordIdx] = newNode.charIdx;//队列指向该宿词
							if ((newNode.wordIdx + 1) != wordLen) {///////////////////新开一个分支
								SearchNode	tmpNode = new SearchNode();
								tmpNode.wordIdx = newNode.wordIdx + 1;
								tmpNode.charIdx = newNode.charIdx + 1;
								tmpNode.startIdx = newNode.charIdx + 1;
								tmpNode.parent = newNode;
								// Marking the parent not ready makes its next visit take the
								// backtrack branch below instead of starting a new search.
								newNode.ready = false;
								branches++;
								return tmpNode;
							} else {////////////////////////最后一个源词已匹配,得到一个完整子序列
								updateBest();
							}
						} else {////////////////////////后续目标词中不再有该源词
							curState.tokenStates[newNode.wordIdx] = -1;
							break;
						}
					} else {
						break;
					}
				} else {/////////////////////////////////从子分支返回,清除其后的选择
					// Clearing from this word to the end drops the choices made in the finished
					// subtree, so the next candidate position starts from a clean tail.
					Arrays.fill(curState.tokenStates, newNode.wordIdx, wordLen, -1);
					newNode.ready = true;
					branches--;
				}
				newNode.charIdx++;
			}
			// Even if every remaining source word matched, this path could not beat the best hit
			// count, so the whole node is abandoned.
			if (bestState.wordIndex > (branches + (wordLen - newNode.wordIdx))) {////剩余源词不可能超过最优命中数,返回父节点
				return newNode.parent;
			}
			newNode.wordIdx++;
		}
		// Reached when the trailing source words were skipped as misses. That assignment is still
		// a complete candidate and gets ranked.
		updateBest();
		return newNode.parent;
	}

	private void allocate(int srcLen, int dstLen, int maxSpace) {
		this.srcLen = srcLen;
		this.dstLen = dstLen;
		this.maxSpace = maxSpace;
		bestState.tokenStates = new int[srcLen];
		bestState.scores = new int[maxSpace];
		curState.tokenStates = new int[srcLen];
		curState.scores = new int[maxSpace];
	}

	private void reset() {
		branches = 0;
		bestState.reset();
		curState.reset();
	}

	@SuppressWarnings("unused")
	private void logState(SearchState state,String typo) {
		StringBuilder	buf = new StringBuilder(256);
		buf.append(typo+String.format(":[%05d,%02d]", state.frameIndex,branches));
		int[] words = dstIndexes;
		int w_len =dstLen;
		for (int i = 0; i < w_len; i++) {
			if (ArrayUtils.indexOf(state.tokenStates, 0, i) > -1) {
				buf.append('(');
				buf.append(words[i]);
				buf.append(')');
			} else {
				buf.append(' ');
				buf.append(words[i]);
				buf.append(' ');
			}
		}
		buf.append(String.format("\thit=%d,dist=%d,cont=%d,maxspace=%d:", state.wordIndex, state.segmentIndex, state.nodeIndex, state.totalFrames));
		for (int i = 0; i < state.totalFrames; i++) {
			buf.append(state.scores[i]);
			buf.append(' ');
		}
		if (buf.charAt(buf.length() - 1) == ' ') {
			buf.setLength(buf.length() - 1);
		}
		buf.append("\r\n");
		Log.e("IdxMatch", buf.toString());
	}

	private boolean commit(boolean timeFactor) {
		if (timeFactor) {
			bestState.copyFrom(curState);
		}
		return timeFactor;
	}

	/**
	 * More hits win, then a higher nodeIndex, then a smaller segmentIndex, then the scores arrays
	 * compared element by element with the smaller value winning, and finally a smaller
	 * totalFrames. A full tie keeps the existing best, so the earliest assignment found survives.
	 */
	private boolean updateBest() {
		measure(curState);
		// Counts every candidate ranked, including the ones that lose.
		curState.frameIndex++;

		if (curState.wordIndex > bestState.wordIndex) {
			return commit(true);
		} else if (curState.wordIndex < bestState.wordIndex) {
			return commit(false);
		} else {
			if (curState.nodeIndex > bestState.nodeIndex) {
				return commit(true);
			} else if (curState.nodeIndex < bestState.nodeIndex) {
				return commit(false);
			} else if (curState.segmentIndex < bestState.segmentIndex) {
				return commit(true);
			} else if (curState.segmentIndex > bestState.segmentIndex) {
				return commit(false);
			} else {
				int len = bestState.totalFrames > curState.totalFrames ? curState.totalFrames : bestState.totalFrames;
				int[] curSpaceScores = curState.scores;
				int[] bestSpaceScores = bestState.scores;
				for (int i = 0; i < len; i++) {
					if (curSpaceScores[i] < bestSpaceScores[i]) {
						return commit(true);
					} else if (curSpaceScores[i] > bestSpaceScores[i]) {
						return commit(false);
					}
				}
				return bestState.totalFrames > curState.totalFrames ? commit(true) : commit(false);
			}
		}
	}

	private void measure(SearchState state) {
		int[]	wordIndex	= state.tokenStates;
		state.totalFrames = 0;
		Arrays.fill(state.scores, 0);
		state.wordIndex = 0;
		state.nodeIndex = 0;
		state.segmentIndex = 0;
		for (int i = 0; i < srcLen; i++) //计算命中个数/////////////////////////////////////////////////////////
		{
			if (wordIndex[i] > -1) {
				state.wordIndex++;
			}
		}
		// With no hits, the gap, contiguity and span values stay zero.
		if (state.wordIndex != 0) //命中个数为0时後续数据无实际意义////////////////////////////////////////////
		{
			int nodeLeft = 0, nodeRight = srcLen;
			for (int i = 0; i < srcLen; i++) //分析时间距离///////////////////////////////////////////////////////
			{
				if (wordIndex[i] >= 0) {
					// Example: positions [0,-1,3] give no gap before 0. nodeLeft then becomes 1,
					// and the hit at 3 adds a gap of 2, so totalFrames is 2. Each gap is capped at
					// maxSpace before being recorded in scores.
					if (wordIndex[i] > nodeLeft) {
						int val = wordIndex[i] - nodeLeft;
						if (val > maxSpace) {
							val = maxSpace;
						}
						if (val > state.totalFrames) {
							state.totalFrames = val;
						}
						ArrayUtils.addToPrefix(state.scores, val, 1);
					}
					nodeLeft = wordIndex[i] + 1;
				}
			}
			for (int i = 0; i < srcLen; i++) //计算分段连续字数////////////////////////////////////////////////////
			{
				if (wordIndex[i] >= 0) {
					// A hit word counts when its neighbours' positions differ by exactly 2. A
					// missing left neighbour counts as -1, and a last word or a right value below
					// 1 counts as srcLen. For [0,1,2] with srcLen 3 the pairs are (-1,1), (0,2)
					// and (1,3), so nodeIndex is 3.
					nodeLeft = (i > 0) ? state.tokenStates[i - 1] : -1;
					nodeRight = (i < (srcLen - 1)) ? state.tokenStates[i + 1] : srcLen;
					if ((nodeRight < 1 ? srcLen : nodeRight) == (nodeLeft + 2)) {
						state.nodeIndex++;
					}
				}
			}
			for (int i = 0; i < srcLen; i++) //分析第一个字///////////////////////////////////////////////////////
			{
				if (wordIndex[i] > -1) {
					nodeLeft = wordIndex[i];
					break;
				}
			}
			for (int i = srcLen - 1; i > -1; i--) //分析最后一个字/////////////////////////////////////////////////
			{
				if (wordIndex[i] > -1) {
					nodeRight = wordIndex[i];
					break;
				}
			}
			// Span from the first hit position to the last; for [0,-1,3] it is 3.
			state.segmentIndex = nodeRight - nodeLeft;
		}
	}
}
