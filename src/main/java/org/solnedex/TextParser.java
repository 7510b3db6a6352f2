/*
 * Splits a space-separated text into words. Characters inside [] or {} before a # join the current
 * word, and characters after the # are stored per word, [] into subWords and {} into extras. parse
 * drives a character loop that hands groups to parseBrackets and parseBraces; these call each
 * other for nesting and return the index of the last character they consumed. flushWord closes a
 * word at each top-level space and at the end, so the three lists stay index-aligned. clear runs
 * at the start of parse, which lets one instance handle many texts.
 */
package org.solnedex;

import java.util.ArrayList;
import java.util.List;

/**
 * 文本解析器,该类的实例可被重用去处理多个文本
 */
public class TextParser {
	private StringBuilder		wordBuf			= new StringBuilder(32);	//原文词缓冲
	private StringBuilder		partBuf			= new StringBuilder(32);	//[]中#后的内容缓冲
	private StringBuilder		tailBuf			= new StringBuilder(64);	//{}中#后的内容缓冲
	private ArrayList<String>	words			= new ArrayList<String>();	//用于存放解析的词的集合(原文)
	private ArrayList<String>	subWords		= new ArrayList<String>();	//各词[]中#后的内容
	private ArrayList<String>	extras			= new ArrayList<String>();	//各词{}中#后的内容

	public void clear() {
		wordBuf.setLength(0);
		partBuf.setLength(0);
		tailBuf.setLength(0);
		words.clear();
		subWords.clear();
		extras.clear();
	}

	/**
	 * 解析以空格分隔的文本,[]和{}中#前的字符归入词本身,#后的字符分别另存
	 * @param text		要解析的文本
	 */
	public void parse(String text) {
		clear();
		char[]	chars	= text.toCharArray();
		int		len		= chars.length;
		for (int i = 0; i < len; i++) {
			char c = chars[i];
			switch (c) {
				case '[': {
					// The helper returns the index of the closing bracket, or the last index when
					// the bracket is unclosed, and the loop's i++ moves past it.
					i = parseBrackets(chars, i);
					break;
				}
				case '{': {
					i = parseBraces(chars, i);
					break;
				}
				// Closers outside a group are dropped.
				case '}':
				case ']': {
					break;
				}
				// A space inside a group is copied as an ordinary character, so only top-level
				// spaces split words.
				case ' ': {
					flushWord();
					break;
				}
				default: {
					wordBuf.append(c);
				}
			}
		}
		flushWord();
	}

	private int parseBraces(char[] chars, int offset) {
		int				i		= offset + 1;
		int				len		= chars.length;
		StringBuilder	target	= wordBuf;
		while (i < len) {
			char c = chars[i];
			switch (c) {
				case ']':
				case '{': {
					break;
				}
				case '[': {
					i = parseBrackets(chars, i);
					break;
				}
				case '}': {
					// Zeroing len ends the loop after this i++, which leaves i one past the brace,
					// so the returned i - 1 points at the brace itself.
					len = 0;
					break;
				}
				case '#': {
					// The switch to tailBuf lasts until the group ends; a nested [] starts again
					// with wordBuf.
					target = tailBuf;
					break;
				}
				default: {
					target.append(c);
				}
			}
			i++;
		}
		return i - 1;
	}

	private int parseBrackets(char[] chars, int offset) {
		int				i		= offset + 1;
		int				len		= chars.length;
		StringBuilder	target	= wordBuf;
		while (i < len) {
			char c = chars[i];
			switch (c) {
				case '}':
				case '[': {
					break;
				}
				case '{': {
					i = parseBraces(chars, i);
					break;
				}
				case ']': {
					len = 0;
					break;
				}
				case '#': {
					target = partBuf;
					break;
				}
				default: {
					target.append(c);
				}
			}
			i++;
		}
		return i - 1;
	}

	private void flushWord() {
		// Side text with no word characters is discarded, so "[#x]" alone adds nothing, while
		// "ab[c#d]" gives word "abc" with subword "d".
		if (wordBuf.length() > 0) {
			String word = wordBuf.toString();
			words.add(word);
			subWords.add(partBuf.length() > 0 ? partBuf.toString() : null);
			extras.add(tailBuf.length() > 0 ? tailBuf.toString() : null);
		}
		wordBuf.setLength(0);
		partBuf.setLength(0);
		tailBuf.setLength(0);
	}
	
	/**
	 * 返回原文词序列
	 * @return	原文词序列
	 */
	public String[] getWords() {
		return ArrayUtils.toStringArray(words);
	}

	/**
	 * 返回各词[]中#后的内容
	 * @return	子词序列
	 */
	public String[] getSubWords() {
		return ArrayUtils.toStringArray(subWords);
	}

	/**
	 * 返回各词{}中#后的内容
	 * @return	附加信息序列
	 */
	public String[] getExtras() {
		return ArrayUtils.toStringArray(extras);
	}

	/**
	 * 收集带有非空子词的词及其子词
	 * @param outWords		输出词[out]
	 * @param outSubwords	输出子词[out]
	 * @param isFull		是否去掉词中的标点
	 */
	public void collectWords(List<String> outWords, List<String> outSubwords, boolean isFull) {
		// Only words that have a subword are collected. With isFull the listed punctuation is
		// removed from the word but not from the subword.
		for (int i = 0; i < words.size(); i++) {
			String subword = subWords.get(i);
			if (subword != null && subword.length() > 0) {
				String word = words.get(i);
				if (isFull) {
					word = word.replaceAll("[,.:;?!\"]", "");
				}
				outWords.add(word);
				outSubwords.add(subword);
			}
		}
	}
}
