/*
 * Turns a best alignment into scores. scorePositions scores each source position from whether it
 * was hit and how long the empty stretches on either side are, then averages the results.
 * mapIndexes splits those position scores into per-name averages using end offsets. score must be
 * called before the getters, which return the arrays from the last call.
 */
package org.solnedex;

import java.util.Arrays;

/**
 * In a word, the method generates word correlation score.
 */
public class ScoreCalculator {
	private int[]	mappedPositions;
	private float[]	positionScores;
	private float	totalScore;
	private static final int	BASE_SCORE		= 96;
	private static final int	THRESHOLD_LOW	= 55;
	private static final int	THRESHOLD_HIGH	= 75;
	private static final int	BREAK_SCORE		= 92;	// 命中字基础得分
	private static final int	SPAN_LIMIT		= 40;	// 未命中字得分
	private static final float PENALTY_A = -8.5f;	// 空隙扣分基准
	private static final float PENALTY_B = -17.0f;	// 空隙扣分基准
	private static final float PENALTY_C = -2.5f;	// 空隙扣分基准
	private static final int	MIN_RATIO		= 4;
	/**
	 * @param searchState	最优匹配状态
	 * @param matches1len	目标词个数
	 * @param matches2lens	各姓名在位置序列中的结束下标
	 */
	public void score(SearchState searchState,int matches1len,int[] matches2lens) {
        scorePositions(searchState,matches1len);
        mapIndexes(matches2lens);
    }
	public float[] getPositionScores() {
        return positionScores;
    }
    public float getTotalScore() {
        return totalScore;
    }
    public int[] getMappedPositions() {
        return mappedPositions;
    }

	/**
	 * 根据命中字前后两侧空段长度计算扣分
	 * @param len		较长的空段长度
	 * @param prevLen	较短的空段长度
	 * @return 扣分(非正数)
	 */
	private static float gapPenalty(int len, int prevLen) {
		// The larger stretch is always passed first, and pairs outside the table fall to a linear
		// rule. Example: stretches 5 and 2 give 5-3+2=4, so the penalty is -17+4*-2.5=-27. The
		// adjusted length is capped at 8, so that rule bottoms out at -37.
		float penalty = -22;
		if (len == 0) {
			penalty = 0;
		} else if (len == 1 && prevLen == 0) {
			penalty = PENALTY_A;
		} else if (len == 1 && prevLen == 1) {
			penalty = PENALTY_B;
		} else if (len == 2 && prevLen == 0) {
			penalty = -12.75f;
		} else if (len == 2 && prevLen == 1) {
			penalty = -19.5f;
		} else if (len == 2 && prevLen == 2) {
			penalty = -22;
		} else if (len == 3 && prevLen == 0) {
			penalty = -17;
		} else if (len == 3 && prevLen == 1) {
			penalty = -22;
		} else if (len == 3 && prevLen == 2) {
			penalty = -24.5f;
		} else if (len == 3 && prevLen == 3) {
			penalty = -27;
		} else {
			len = len - 3;
			len = len + prevLen;
			if (len > 8) {
				len = 8;
			}
			penalty = -17.0f + len * PENALTY_C;
		}
		return penalty;
	}
	/**
	 * 依据当前时间取1~4倍随机权重的时间因子
	 * @param gap	首末命中字的距离
	 * @param dist	目标词个数
	 * @return 时间因子
	 */
	private static float timeFactor(int gap, int dist) {
		float weight = (gap / (float) dist) * 2.0f + 4;
		// rw is the current millisecond count modulo 4 plus 1, so it lies between 1 and 4 and
		// varies from call to call. Example: a gap of 5 over 10 positions gives weight 5 and a
		// factor between 1.25 and 5.
		float rw = System.currentTimeMillis() % 4 + 1;
		return rw * weight / 4.0f;
	}
	/**
	 * 计算每个源词位置的得分及平均总分
	 * @param searchState	最优匹配状态
	 * @param matches1len	目标词个数
	 */
	private  void scorePositions(SearchState searchState,int matches1len) {
	    int[] mapIndexes = searchState.tokenStates;
		positionScores = new float[mapIndexes.length];
		Arrays.fill(positionScores, 0);
		totalScore = 0;
		/**********************评分计算(非简单线性计算)****************/
		int prevLen = -1;	// 前一命中位置
		for (int i = 0; i < positionScores.length; i++) {
			float curScore = 0;
			if (mapIndexes[i] >= 0) {
				int curLen =  mapIndexes[i];
				// l is the empty stretch since the previous hit; prevLen starts at -1, so a first
				// hit at 0 gives 0. r is the stretch up to the next hit found after i, or up to
				// matches1len when none is found.
				int l = mapIndexes[i] - prevLen - 1;
				int r = ArrayUtils.indexOfOther(mapIndexes, i + 1, -1);
				r = r > -1 ? mapIndexes[r] : matches1len;
				r = r - mapIndexes[i] - 1;		            // 后续空段长r
				curScore = BREAK_SCORE;				            // 单次命中得分
				// Example with target length 5 and positions [1,-1,2]: 92-8.5=83.5, then 40, then
				// 92-12.75=79.25. The average is 67.58, which is above 60, so the time factor is
				// added.
				if (r > l) {
					curScore += gapPenalty(r, l);	// 依据前,后相邻命中距离的差距变化得分
				} else {
					curScore += gapPenalty(l, r);	// 依据前,后相邻命中距离的差距变化得分
				}
				prevLen = curLen;
			} else {								// 非命中点
				curScore = SPAN_LIMIT;
			}
			positionScores[i] = curScore;
			totalScore += curScore;
		}
		totalScore = totalScore / positionScores.length;

		if (totalScore > 60.0f) { 			// 此处应该开始计算时间因子
			totalScore += timeFactor(searchState.segmentIndex, matches1len);
		}
	}
	/**
	 * Each offset is an exclusive end into positionScores, and pos carries over, so names take
	 * consecutive ranges; offsets [2,5] average positions 0-1 and 2-4. A name whose offset does
	 * not pass the previous one gets -1.
	 */
	private void mapIndexes(int[] gfuncList) {
		int len = gfuncList.length;
		mappedPositions = new int[gfuncList.length];
		int pos = 0;
		for (int i = 0; i < len; i++) {
			int cnt = 0;					//有效得分命中点计数
			double score = 0;
			for (; pos < gfuncList[i]; pos++) {
				score += positionScores[pos];
				cnt++;
			}
			mappedPositions[i] = (int) (cnt > 0 ? (score / cnt) : -1);
		}
	}
}
