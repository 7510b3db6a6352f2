/*
 * Matches a list of names against recognized text. resolveWords builds a dictionary of word ids,
 * the source id sequence and the end offset of each name. matchText then maps each recognized text
 * onto ids, runs IdxMatcher to find the best alignment and hands that alignment to ScoreCalculator
 * for an overall score and per-name scores. resolveWords must run before matchText, which reads
 * dictMap, orgIdxs and nameLens. Debug text is collected only while debugLog is non-null.
 */
package org.solnedex;

import java.util.Arrays;
import java.util.HashMap;

/**
 * 该类实现对特定词语(通常是姓名)的匹配
 */
public class NameMatcher {
	private HashMap<String, Integer>	dictMap;	//字典映射
	private int[]	orgIdxs;	//待查词的分解序号
	private int[]	nameLens;	//各姓名在分解序列中的结束下标
	private String[]	nameTxts;	//姓名原文
	private int[]	matchIdxs;	//各姓名的得分
	private float	score;		//最优匹配的平均得分
	public StringBuilder debugLog	= null;
	/**
	 * When true, a failed load makes resolveWords return null and leaves the dictionary fields
	 * null. When false, whatever the indexer produced is still used.
	 */
	public boolean strictMode		= true;

	/**
	 * 启用调试,输出调试数据
	 * @param enabled
	 */
	public void setDebugLog(boolean enabled) {
		if (enabled) {
			if (debugLog == null) {
				debugLog = new StringBuilder(1024);
			}
		} else {
			// Setting null disables every log call, since each one is guarded by a null check.
			debugLog = null;
		}
	}

	/**
	 * 读取调试日志
	 * @return
	 */
	public String getDebugLog() {
		return debugLog != null ? debugLog.toString() : null;
	}
	
	/**
	 * 日志打印 String[]
	 * @param label
	 * @param items
	 */
	private void logStrings(String label, String[] items) {
		logLine(label, Arrays.toString(items));
	}
	
	/**
	 * 日志打印 int[]
	 * @param label
	 * @param items
	 */
	private void logInts(String label, int[] items) {
		logLine(label, Arrays.toString(items));
	}
	
	/**
	 * 日志打印 float[]
	 * @param label
	 * @param items
	 */
	private void logFloats(String label, float[] items) {
		logLine(label, Arrays.toString(items));
	}
	
	/**
	 * 日志打印每行
	 * @param label
	 * @param value
	 */
	private void logLine(String label, String value) {
		// Appends without a null check, so callers must test debugLog first.
		debugLog.append(label);
		debugLog.append(value);
		debugLog.append('\n');
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * 重置匹配状态
	 */
	public void reset() {
		dictMap = null;
		orgIdxs = null;
		nameLens = null;
		nameTxts = null;
		matchIdxs = null;
		score = 0;
	}

	/**
	 * 解析所有姓名,返回用于后处理的完整正文序列表
	 * @param names		原文中的特定词语(姓名)
	 * @param rawWords	待查词序列
	 * @param core		核心转换工具类
	 * @return			完整词序列,严格模式下解析失败时返回null
	 */
	public String[] resolveWords(String[] names, String[] rawWords, WordConverter core) {
		reset(); 
		nameTxts = names; 								// 首先保存一份姓名原文
		if (debugLog != null) {
			// The log is cleared on each resolveWords call, so it holds one resolve plus the
			// matchText runs that follow it.
			debugLog.setLength(0);
			logStrings("nameTxts=", names);
			logStrings("orgWords=", rawWords);
		}
		WordIndexer	elem = new WordIndexer(core); 		// 先解析正文
		if (!elem.loadSentences(names, rawWords)) {
			if (debugLog != null)
				logStrings("errWords=", elem.getUnmatched());
			if (strictMode) { 							// 有异常
				return null;
			}
		}
		dictMap = elem.getWordIndex(); 				// 映射
		orgIdxs = elem.getWordIds(); 					// 转格式并保存
		nameLens = elem.getOffsets();
		String[] wfWords = elem.getWords(); 			// 单字拆分
		if (debugLog != null) {
			logInts("nameLens=", nameLens);
			logInts("orgIdxs=", orgIdxs);
			logLine("dicMap=", dictMap.toString());
			logStrings("fullWords=", wfWords);
		}
		return wfWords;
	}

	/**
	 * 获取最优匹配后的最新得分,该分数随每次调用 matchText而改变
	 * @return	得分,越大越好
	 */
	public float getScore() {
		return score;
	}

	/**
	 * 获取各姓名得分, 最近一次调用 matchText的结果
	 * @return 
	 */
	public int[] getMatchIdxs() {
		// Before any matchText the fallback is one zero per name. It reads nameTxts, so
		// resolveWords must have run first.
		return matchIdxs != null ? matchIdxs : new int[nameTxts.length];
	}

	/**
	 * 获取姓名原文
	 * @return
	 */
	public String[] getNameTxts() {
		return nameTxts;
	}
	
	// ---------------------------------------------------------------------------------------------

	/**
	 * 对识别结果做姓名匹配并计算得分
	 * @param	resTxt			识别结果文本
	 */
	public void matchText(String resTxt) {
		WordIdMapper elem = new WordIdMapper();
		elem.loadWords(dictMap, resTxt);
		int[]	resIdxs = elem.getWordIds(); 	// 原目标信息
		if (debugLog != null) {
			logLine("score beg=", "" + System.currentTimeMillis());
		}
		IdxMatcher search = new IdxMatcher();
		// The result length doubles as the maximum gap, so gaps are capped at the length of the
		// recognized text.
		search.match(orgIdxs, resIdxs, resIdxs.length);
		SearchState searchResult	= search.getBestState();
		ScoreCalculator calculator	= new ScoreCalculator();						// 计算匹配结果的得分
		calculator.score(searchResult, resIdxs.length, nameLens);
		float[] funcRes = calculator.getPositionScores();
		// score is the average position score, possibly raised by the time factor. matchIdxs holds
		// one truncated average per name, or -1 for a name with no positions.
		score = calculator.getTotalScore();
		matchIdxs = calculator.getMappedPositions();
	
		if (debugLog != null) {
			logLine("score end=", "" + System.currentTimeMillis());
			logLine("resTxt=", resTxt);
			logInts("resIdxs=", resIdxs);
			logLine("match=", "hit:" + searchResult.wordIndex + ",cont:" + searchResult.nodeIndex + 
					",dist:" + searchResult.segmentIndex + ",space:" + searchResult.totalFrames + 
					",seq:" + searchResult.frameIndex);
			logInts("selPos=", searchResult.tokenStates);
			logInts("spaces=", searchResult.scores);
			logFloats("orgScore=", funcRes);
			logInts("nameScores=", matchIdxs);
			logLine("sumScore=", String.format("%1.4f", score));
		}
	}
}
