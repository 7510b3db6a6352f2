/*
 * Checks the scoring pieces on small hand-made inputs. TextParser must split a marked-up sentence
 * into words, sub-words and extras, and IdxMatcher must find an ordered match of tokens.
 * ScoreCalculator must give per-position and total scores. NameMatcher must resolve written words
 * through a WordConverter and score each word of a spoken text.
 */
package org.solnedex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScoringTest {

	@Test
	public void textParserSplitsWordsFromTheirMarkup() {
		TextParser parser = new TextParser();
		// Traced from the checks: [cd#x] adds cd to the word and x as its sub-word, {e#y} adds e
		// and y as an extra, and spaces separate words, so ab[cd#x]{e#y} gives abcde with sub-word
		// x and extra y.
		parser.parse("ab[cd#x]{e#y} f g[h,#i]");
		assertArrayEquals(new String[] { "abcde", "f", "gh," }, parser.getWords());
		assertArrayEquals(new String[] { "x", null, "i" }, parser.getSubWords());
		assertArrayEquals(new String[] { "y", null, null }, parser.getExtras());
		List<String> words = new ArrayList<>(), subWords = new ArrayList<>();
		// With true, only abcde and gh are collected here: f, which has no sub-word, is left out,
		// and gh, loses its trailing comma.
		parser.collectWords(words, subWords, true);
		assertEquals(Arrays.asList("abcde", "gh"), words);
		assertEquals(Arrays.asList("x", "i"), subWords);
	}

	@Test
	public void idxMatcherFindsTheLongestOrderedMatch() {
		IdxMatcher matcher = new IdxMatcher();
		// Tokens 1, 2 and 3 are found at positions 1, 3 and 4 of the five, the only match of all
		// three that keeps their order, and wordIndex is 3.
		matcher.match(new int[] { 1, 2, 3 }, new int[] { 2, 1, 9, 2, 3 }, 5);
		assertArrayEquals(new int[] { 1, 3, 4 }, matcher.getBestState().tokenStates);
		assertEquals(3, matcher.getBestState().wordIndex);
	}

	@Test
	public void scoreCalculatorPenalisesGapsAndMisses() {
		SearchState state = new SearchState();
		state.tokenStates = new int[] { 2, 5 };
		state.segmentIndex = 3;
		ScoreCalculator calculator = new ScoreCalculator();
		// The total before any bonus is the mean of the two position scores, (70 + 67.5) / 2 =
		// 68.75, and the mapped positions truncate 67.5 to 67.
		calculator.score(state, 10, new int[] { 1, 2 });
		assertArrayEquals(new float[] { 70f, 67.5f }, calculator.getPositionScores(), 0.001f);
		assertArrayEquals(new int[] { 70, 67 }, calculator.getMappedPositions());
		// above 60 a clock-derived bonus of a quarter to all of (3 / 10 * 2 + 4) is added
		assertTrue(calculator.getTotalScore() >= 68.75f + 1.15f && calculator.getTotalScore() <= 68.75f + 4.6f);

		state.tokenStates = new int[] { -1, -1 };
		calculator.score(state, 3, new int[] { 1, 2 });
		// With both tokens missed the total is exactly 40, below the 60 where the bonus starts, so
		// the check needs no range.
		assertEquals(40f, calculator.getTotalScore(), 0);
	}

	@Test
	public void nameMatcherScoresEachWordOfTheSentence() {
		final List<String> lexicon = Arrays.asList("i", "like", "two");
		// The converter knows only three words and returns null for any other.
		WordConverter converter = new WordConverter(null) {
			@Override
			public String convert(String word) {
				return lexicon.contains(word) ? word.toUpperCase() : null;
			}
		};
		NameMatcher matcher = new NameMatcher();
		assertArrayEquals(new String[] { "i", "like", "two" },
				matcher.resolveWords(new String[] { "I", "Like", "2" }, new String[3], converter));
		matcher.matchText("i like two");
		assertArrayEquals(new int[] { 92, 92, 92 }, matcher.getMatchIdxs());
		matcher.matchText("i two");
		// A missed middle word scores 40, while matched words score 92.
		assertArrayEquals(new int[] { 92, 40, 92 }, matcher.getMatchIdxs());

		// A word the converter can't resolve makes resolveWords return null.
		assertNull(matcher.resolveWords(new String[] { "I", "ok" }, new String[2], converter));
	}
}
