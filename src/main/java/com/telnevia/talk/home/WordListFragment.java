/*
 * Shows the words of one cached sentence as a list with dictionary meaning, phonetics, per-word
 * scores and a record button. initData strips punctuation and splits the sentence with TextParser.
 * It keeps only words (or the sub-words of multi-word entries) that have a non-empty dictionary
 * meaning, filling three parallel lists that the adapter reads by row. WordAdapter draws the
 * currentPosition row with one dedicated view whose widgets it keeps, so recording, volume and
 * sound animation always update that row. Recording goes through AudioFocusManager, and its
 * results come back through WordRecordCallback. onPause stops recording, and onDestroy releases
 * the dictionary, the popup and any recording.
 */
package com.telnevia.talk.home;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.bean.CnDic;
import com.telnevia.talk.bean.lesson.SentenceBean;
import com.telnevia.talk.base.FontHelper;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.cache.store.SentenceCache;
import com.telnevia.talk.coin.WordDictManager;
import com.telnevia.talk.core.AppCore;
import com.telnevia.talk.core.LessonManager;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.word.WordDetailFragment;
import com.telnevia.talk.util.MediaPlayerHelper;
import com.telnevia.talk.view.DictFloatView;
import com.telnevia.talk.view.RoundProgressBar;
import com.telnevia.talk.view.customtextview.KeyWordTextView;
import com.telnevia.talk.view.customtextview.TipPopup;

import app.database.RemoteDb.RemoteValues;
import app.frame.ActivityHost;
import app.frame.Analytics;
import app.frame.AudioFocusManager;

import org.solnedex.TextParser;

import java.util.ArrayList;

public class WordListFragment extends BaseTitleFragment implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, ParamKeys
{
	public static final String KEY_WORD_LIST = "wordlist";

	public static final int MSG_BASE = 6700;
	/**
	 * onEvent shows pronounceHelper above the View passed as obj.
	 */
	public static final int MSG_PLAY_HINT = 6701;
	/**
	 * Sent from bindPosition with a TextAutoSizer as obj, and onEvent calls its run.
	 */
	public static final int MSG_RUN_TASK = 6702;

	private ListView listView;
	private WordAdapter wordAdapter;
	private LessonManager readEngine;

	/**
	 * Index i of wordTexts, wordPhonetics and wordScores all describe list row i. wordTexts and
	 * wordScores are package-visible because WordRecordCallback reads and writes them.
	 */
	ArrayList<String[]> wordTexts = new ArrayList<String[]>();
	private ArrayList<String[]> wordPhonetics = new ArrayList<String[]>();
	/**
	 * An entry is null for every row when the sentence has no extra scores.
	 */
	ArrayList<int[]> wordScores = new ArrayList<int[]>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// rootView is kept across calls, so the list and its data are built only once per fragment
		// instance.
		if (rootView == null)
		{
			Analytics.onEvent("tj_word_list", "进入");
			rootView = inflater.inflate(R.layout.frag_lesson_wordlist, null);
			setPageName("单词列表页面");
			setTitles("返回", "词", null);
			initListView();
			initData();
		}
		return rootView;
	}

	private void initListView()
	{
		listView = (ListView) rootView.findViewById(R.id.mLv);
	}

	private int colorGreen;
	private int colorBlack;
	private int colorRed;
	private String sentenceId;
	private String lessonId;
	private String missionId;
	private String dictPath = null;

	private void initData()
	{
		// Each holder's bindViews passes these colors to KeyWordTextView.setColors, so they must
		// be set before setAdapter below.
		colorGreen = getResources().getColor(R.color.green3);
		colorBlack = Color.BLACK;
		colorRed = getResources().getColor(R.color.red7);

		Bundle params = getArguments();

		lessonId = params.getString("lessonId");
		missionId = params.getString("missionId");
		sentenceId = params.getString("sentenceId");
		// Persisted flag that playAccent checks before offering the dictionary download popup.
		isShowDic = RemoteValues.getBoolean("WordListFrag", "isShowDic");

		SentenceBean bean = SentenceCache.getSentence(sentenceId);
		if (bean == null)
		{
			// Closes the page before any adapter exists, leaving wordAdapter null, which onPause
			// checks.
			close(true);
			return;
		}

		readEngine = LessonManager.getInstance();
		int type = params.getInt("type");
		TextParser parser = new TextParser();
		// Removes , . : ; ? ! and double quotes so they do not end up inside parsed words. The
		// field is reassigned on the cached bean.
		bean.sentenceEn = bean.sentenceEn.replaceAll("[,.:;?!\"]", "");
		parser.parse(bean.sentenceEn);

		String[] words = parser.getWords();
		String[] phonetic = parser.getExtras();
		// words, phonetic and wordsOption are all indexed by the same word index i in the loop
		// below.
		String[] wordsOption = parser.getSubWords();
		
		int[] scores = null;
		if (bean.extra != null)
		{
			// Type 1 picks exeArr and any other type picks hardArr. When bean.extra is null,
			// scores stays null.
			if(type == 1) {
				scores = bean.extra.exeArr;
			} else {
				scores = bean.extra.hardArr;
			}
		}

		// loadDict loads this mission dictionary into wordBookManager before the lookups in the
		// loop.
		dictPath = AppCore.getMissionFile(lessonId, missionId, "dict.json");
		loadDict();
		CnDic.Word wordBean = new CnDic.Word();
		// Row position of the first row kept for each word index, or -1 when none was kept.
		int[] rowOf = new int[words.length];
		for (int i = 0; i < words.length; i++)
		{
			int start = wordTexts.size();
			// An entry with a non-empty sub-word option and a space is parsed again. Each of its
			// sub-words that has a meaning becomes its own row with a null phonetic.
			if (!TextUtils.isEmpty(wordsOption[i]) && words[i].contains(" "))
			{
				parser.parse(words[i]);
				String[] subWords = parser.getWords();
				for (int j = 0; j < subWords.length; j++)
				{
					if (wordBookManager.lookupWord(subWords[j], wordBean) && !TextUtils.isEmpty(wordBean.ex))
					{
						wordTexts.add(new String[] { subWords[j] });
						wordPhonetics.add(new String[] { null });
						// Every sub-word of entry i shares scores[i], falling back to 0 when
						// scores is shorter, for example 0 for i = 2 with scores {80}.
						wordScores.add((scores == null) ? null : new int[] { scores.length > i ? scores[i] : 0 });
					}
				}

			}
			else
			{
				if (wordBookManager.lookupWord(words[i], wordBean) && !TextUtils.isEmpty(wordBean.ex))
				{
					wordTexts.add(new String[] { words[i] });
					wordPhonetics.add(new String[] { phonetic[i] });
					wordScores.add((scores == null) ? null : new int[] { scores.length > i ? scores[i] : 0 });
				}
			}
			// For words {a, b, c} where only b is dropped, rowOf becomes {0, -1, 1}, so score
			// indices map to row positions.
			rowOf[i] = wordTexts.size() > start ? start : -1;
		}

		wordAdapter = new WordAdapter();
		listView.setAdapter(wordAdapter);
		listView.setOnItemClickListener(this);

		// Choose the first row to focus. Only words kept as rows count. p1 is the first score below 55, and p2 is the first score
		// below 75 seen before p1. For {80, 70, 50}, p1 = 2 wins; for {90, 60, 80}, p1 = -1 and p2
		// = 1. A result of 0 changes nothing, since currentPosition already starts at 0.
		if (scores != null)
		{
			int p1 = -1, p2 = -1;
			for (p1 = 0; p1 < scores.length; p1++)
			{
				// Word indices that produced no row can never become p1 or p2. Score indices past
				// the end of words are skipped the same way.
				if (p1 >= rowOf.length || rowOf[p1] < 0)
				{
					continue;
				}
				int score = scores[p1];
				if (score < 55)
				{
					break;
				}
				if (p2 < 0 && score < 75)
				{
					p2 = p1;
				}
			}
			// 没有低于55分的单词
			if (p1 >= scores.length)
			{
				p1 = -1;
			}

			if (p1 > 0)
			{
				// Making the row current draws it with the record view, and the list scrolls so
				// that row sits 80 pixels from the top.
				wordAdapter.currentPosition = rowOf[p1];
				listView.setSelectionFromTop(rowOf[p1], 80);
			}
			else if (p2 > 0)
			{
				wordAdapter.currentPosition = rowOf[p2];
				listView.setSelectionFromTop(rowOf[p2], 80);
			}
		}

	}

	private void loadDict()
	{
		if (!wordBookManager.loadWords(dictPath, true))
		{	
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// getItemId adds 10000, so subtracting it gives the row position back. The tapped word
		// then opens WordDetailFragment with type 0.
		int p = (int) (id - 10000);
		if (p >= 0 && p <= wordTexts.size())
		{
			new ActivityHost.ActivityLauncher(this, new WordDetailFragment()).put("data", wordTexts.get(position)[0]).put("type", 0).start();
		}
	}

	/**
	 * Only the currentPosition row uses recordView. Other rows are recycled through convertView,
	 * and each holder is found through the view tag.
	 */
	class WordAdapter extends BaseAdapter
	{
		/**
		 * Starts at 0 and is moved by the focus choice in initData or by taps on a row's record or
		 * sound buttons.
		 */
		public int currentPosition = 0;
		/**
		 * WordRecordCallback.onVolume also reads this flag to decide whether to move scoreBar.
		 */
		boolean isRecording = false;

		/**
		 * A single callback is created with the adapter and passed to every recording started by
		 * playWord.
		 */
		private AudioFocusManager.RecordCallback recordCallback = new WordRecordCallback(WordListFragment.this, this);

		private WordAdapter()
		{
		}

		@Override
		public int getCount()
		{
			return wordTexts.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position + 10000;
		}

		@Override
		public int getItemViewType(int position)
		{
			// Giving the current row its own view type keeps it apart from the recycled views of
			// ordinary rows.
			return currentPosition == position ? 1 : 0;
		}

		@Override
		public int getViewTypeCount()
		{
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// recordView is built once, on the first getView. Its record widgets are kept as
			// adapter fields so updateRecordView, playSound and WordRecordCallback can change the
			// current row directly.
			if (recordView == null)
			{
				recordView = View.inflate(parent.getContext(), R.layout.item_wordlist, null);
				new WordItemHolder().bindViews(recordView);
				recordLayout = (RelativeLayout) recordView.findViewById(R.id.mRlRec);
				backImage = (ImageView) recordView.findViewById(R.id.mIvBack);
				recImage = (ImageView) recordView.findViewById(R.id.mIvRec);
				recText = (TextView) recordView.findViewById(R.id.mTvRec);
				scoreBar = (RoundProgressBar) recordView.findViewById(R.id.mPbRec);
				keyWordText = (KeyWordTextView) recordView.findViewById(R.id.mTvEn);
				usImage = (ImageView) recordView.findViewById(R.id.mIvUS);
				ukImage = (ImageView) recordView.findViewById(R.id.mIvUK);
			}

			// The current row always gets recordView, whatever convertView is passed in.
			View view = (position == currentPosition) ? recordView : convertView;
			WordItemHolder holder;
			if (view == null)
			{
				view = View.inflate(parent.getContext(), R.layout.item_wordlist, null);
				holder = new WordItemHolder();
				holder.bindViews(view);
			}
			else
				holder = (WordItemHolder) view.getTag();
			// Rebinding an existing holder to a new position refreshes its text, score, meaning
			// and word-book state.
			holder.bindPosition(position);
			return view;
		}

		/**
		 * Called before switching rows and from onPause, and it only acts while a recording is
		 * running.
		 */
		public void stopRecording()
		{
			if (isRecording)
			{
				updateRecordView(false);
				AudioFocusManager.stopRecord();
				isRecording = false;
			}
		}

		public void toggleRecording(boolean isStart, boolean isError)
		{
			// The button look is refreshed on every call, even when the state does not change.
			updateRecordView(isStart);
			// Only a real change starts or ends a recording. For example, after stopRecording has
			// cleared isRecording, a later toggleRecording(false, true) only refreshes the view.
			if (isStart != isRecording)
			{
				if (isStart)
				{
					log("开始录音  " + isRecording);
					playWord(recordCallback);
					isRecording = true;
				}
				else
				{
					log("结束录音  " + isRecording);
					// An error cancels the recording, and a normal end stops it.
					if (isError)
					{
						AudioFocusManager.cancelRecord();
					}
					else
					{
						AudioFocusManager.stopRecord();
					}
					isRecording = false;
				}
			}
		}

		private RelativeLayout recordLayout;
		private ImageView backImage;
		private ImageView recImage;
		
		private View recordView;
		private TextView recText;
		RoundProgressBar scoreBar;
		KeyWordTextView keyWordText;

		private ImageView usImage;
		private ImageView ukImage;

		private void updateRecordView(boolean isRecord)
		{
			// recText stays null until the first getView creates recordView, so earlier calls
			// change nothing.
			if (recText != null)
			{
				if (isRecord)
				{
					recText.setVisibility(View.VISIBLE);
					recImage.setVisibility(View.GONE);
					backImage.setImageResource(R.drawable.circle_color_green);
				}
				else
				{
					recText.setVisibility(View.INVISIBLE);
					recImage.setVisibility(View.VISIBLE);
					backImage.setImageResource(R.drawable.icon_exe_record_normal);
				}
			}
		}

		public void playWord(AudioFocusManager.RecordCallback callback)
		{
			if (wordPhonetics == null || wordTexts == null)
				return;

			String pron = wordPhonetics.get(currentPosition)[0];
			String sentence = wordTexts.get(currentPosition)[0];
			float time = 0;

			// The phonetic length is used when present, and the word length otherwise, since
			// sub-word rows have no phonetic. For example, "elephant" with no phonetic has length
			// 8, which gives 8 × 0.16667 ≈ 1.33, and (int)(3 + 1.33) = 4. Any length of 3 or less
			// adds 0.5, which gives 3.
			int length = (pron == null) ? sentence.length() : pron.length();
			time += length > 3 ? (length * 0.16667f) : 0.5f;

			AudioFocusManager.startRecord(wordTexts.get(currentPosition), wordPhonetics.get(currentPosition), callback,
					readEngine.getCurrentAacPath(), (int) (3 + time), 1000);
		}

		/**
		 * One holder exists per inflated row view and is stored as its tag. It keeps the
		 * dictionary word last looked up for its row, which is used for word-book changes and
		 * sound.
		 */
		public class WordItemHolder implements View.OnClickListener
		{
			private RelativeLayout recordLayout;
			private ImageView addImage;
			private ImageView backImage;
			private ImageView recImage;

			private TextView recText;
			private TextView cnText;
			private TextView usText;
			private TextView ukText;
			private KeyWordTextView keyWordText;
			private RoundProgressBar scoreBar;
			private int position;
			private CnDic.Word word = new CnDic.Word();

			private String wordText = null;
			public WordDetailFragment.TextAutoSizer soundPlayer;
			private LinearLayout usLayout;
			private LinearLayout ukLayout;

			private LinearLayout soundLayout;
			private ImageView usImage;
			private ImageView ukImage;

			public void bindViews(View view)
			{
				view.setTag(this);
				recordLayout = (RelativeLayout) view.findViewById(R.id.mRlRec);
				addImage = (ImageView) view.findViewById(R.id.mIvAdd);
				backImage = (ImageView) view.findViewById(R.id.mIvBack);
				recImage = (ImageView) view.findViewById(R.id.mIvRec);
				usImage = (ImageView) view.findViewById(R.id.mIvUS);  
				ukImage = (ImageView) view.findViewById(R.id.mIvUK);

				keyWordText = (KeyWordTextView) view.findViewById(R.id.mTvEn);
				recText = (TextView) view.findViewById(R.id.mTvRec);
				cnText = (TextView) view.findViewById(R.id.mTvCN);
				usText = (TextView) view.findViewById(R.id.mTvUS);
				ukText = (TextView) view.findViewById(R.id.mTvUK);

				usLayout = (LinearLayout) view.findViewById(R.id.mLlUS);
				ukLayout = (LinearLayout) view.findViewById(R.id.mLlUK);

				soundLayout = (LinearLayout) view.findViewById(R.id.ll_sound);//美音  英音 横向布局 

				FontHelper.applyFont(usText);
				FontHelper.applyFont(ukText);
				scoreBar = (RoundProgressBar) view.findViewById(R.id.mPbRec);
				keyWordText.setColors(colorGreen, colorBlack, colorRed);

				recordLayout.setOnClickListener(this);
				addImage.setOnClickListener(this);
				usLayout.setOnClickListener(this);
				ukLayout.setOnClickListener(this);
			}

			public void bindPosition(int position)
			{
				this.position = position;
				wordText = wordTexts.get(position)[0];

				keyWordText.setData(wordTexts.get(position), null);
				// Rows past the end of wordScores keep their view's previous score.
				if (wordScores.size() > position) {
					keyWordText.setScore(wordScores.get(position));
				}
				keyWordText.renderHighlighted(false);

				if (wordBookManager.lookupWord(wordText, word))
				{
					// Line breaks are removed from the meaning and full-width characters are
					// converted before it is shown.
					cnText.setText(toHalfWidth(word.ex.replace("\r\n", "")));
					DictFloatView.setPhoneticText(usText, "美 ", word.us);
					DictFloatView.setPhoneticText(ukText, "英 ", word.uk);
				}
				else
				{
					cnText.setText("中文翻译：暂无");
				}
				// The add button's selected state shows whether the word's id is already in the
				// word book.
				if (WordDictManager.existsById(word.id))
				{
					addImage.setSelected(true);
				}
				else
					addImage.setSelected(false);

				// The sizer is created once per holder from that holder's own text, layout and
				// image views.
				if (soundPlayer == null)
				{
					soundPlayer = new WordDetailFragment.TextAutoSizer(usText, ukText, 32,soundLayout,usImage);
				}

				sendMessage(MSG_RUN_TASK, 0, this.soundPlayer, 0);
			}

			/*-----------------------------------------
			 *  全角字符转成半角
			 */
			public String   toHalfWidth(String input) {  
		        // Full-width space U+3000 becomes an ASCII space. Characters from U+FF01 to U+FF5E
		        // map to ASCII 0x21 to 0x7E.
		        char c[] = input.toCharArray();  
		        for (int i = 0; i < c.length; i++) {  
		            if (c[i] == '\u3000') {  // 全角空格  
		                c[i] = ' ';  
		            } else if (c[i] > '\uFF00' && c[i] < '\uFF5F') {  
		                // 65248 is 0xFEE0. For example, 0xFF21 minus 0xFEE0 gives 0x41, which is
		                // 'A'.
		                c[i] = (char) (c[i] - 65248);  
		            }  
		        }  
		        return new String(c);  
		    }  
			@Override
			public void onClick(View v)
			{
				// This local shadows the adapter field, so the field is read through
				// WordAdapter.this below.
				boolean isRecording;
				switch (v.getId())
				{
					case R.id.mRlRec:
						Analytics.onEvent("tj_word_list", "录音");
						// Tapping record on another row first stops any running recording, then
						// makes the tapped row current and redraws. The toggle below then sees
						// false and starts a new recording.
						if (position != currentPosition)
						{
							stopRecording();
							currentPosition = position;
							notifyDataSetChanged();
						}

						isRecording = WordAdapter.this.isRecording;
						toggleRecording(!isRecording, false);
						break;
					case R.id.mLlUS:
						playAccent(true);
						break;
					case R.id.mLlUK:
						playAccent(false);
						break;
					case R.id.mIvAdd:
						// Each tap toggles the word-book state, and the redraw updates other rows
						// that show the same word.
						if (WordDictManager.existsById(word.id))
						{
							Analytics.onEvent("tj_word_list", "已从单词本移除");
							WordDictManager.deleteWord(word.id);
							showToast("已从单词本移除");
							addImage.setSelected(false);
						}
						else
						{
							Analytics.onEvent("tj_word_list", "已添加到单词本");
							showToast("已添加到单词本");
							WordDictManager.saveWord(word);
							addImage.setSelected(true);
						}
						notifyDataSetChanged();
						break;
					default:
						break;
				}
			}

			private void playAccent(boolean isUS)
			{
				Analytics.onEvent("tj_word_list", "音频播放");
				// openDb is only tried while the popup has never been shown. If it fails, the
				// popup appears and isShowDic is set, so later taps go straight to playback.
				if (!isShowDic && !wordBookManager.openDb(isUS))
				{
					isShowDic = true;
					showDictPopup();
				}
				else
				{
					// An empty id means no dictionary entry was found, so nothing plays.
					if (!TextUtils.isEmpty(word.id))
					{
						// The tapped row is made current because playSound animates the images of
						// recordView.
						if (position != currentPosition)
						{
							currentPosition = position;
							notifyDataSetChanged();
						}
						playSound(isUS);
					}
				}
			}

			public void playSound(boolean isOpenUS)
			{
				// 单词播放的时候停止所有语音播放及评测
				AudioFocusManager.cancelRecord();
				MediaPlayerHelper.stopWithReport(false);

				ImageView view;
				if (isOpenUS)
				{
					// The animation always runs on the current row's recordView images, not on
					// this holder's own images.
					view = wordAdapter.usImage;
				}
				else
				{
					view = wordAdapter.ukImage;
				}

				if (view != null)
				{
					view.setImageResource(R.drawable.animation_list_word_sound);
					AnimationDrawable drawable = (AnimationDrawable) view.getDrawable();
					wordBookManager.playWord(word.id, isOpenUS, drawable);
					updateRecordView(false);
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
	}

	@Override
	public void onEvent(int msgid, int param, Object obj)
	{
		switch (msgid)
		{
			case MSG_PLAY_HINT:
				View hintFlag = (View) obj;
				pronounceHelper.showAbove("点此播放发音", hintFlag);
				break;
			case MSG_RUN_TASK:
				((WordDetailFragment.TextAutoSizer) obj).run();
				break;
		}
	}

	private void release()
	{
	}

	private DictFloatView dictPopup;
	private boolean isShowDic = false;

	public void showDictPopup()
	{
		if (dictPopup == null)
		{
			dictPopup = new DictFloatView(this, "tj_word_list");
			// The popup is created once with the same dict.json path that initData loaded.
			dictPopup.setWord(AppCore.getMissionFile(lessonId, missionId, "dict.json"));
		}
		dictPopup.showDownload((RelativeLayout) rootView);
		// Persisted, so initData reads isShowDic as true on later visits and the popup is not
		// offered again.
		RemoteValues.putBoolean("WordListFrag", "isShowDic", true);
	}
	
	
	public TipPopup pronounceHelper = null;

	private WordDictManager wordBookManager = WordDictManager.getInstance();

	@Override
	public void onPause()
	{
		super.onPause();
		// wordAdapter is null when initData closed the page for a missing sentence.
		if (wordAdapter != null)
		{
			wordAdapter.stopRecording();
		}
	}

	@Override
	public void onDestroy()
	{
		wordBookManager.release(false);
		if (dictPopup != null)
		{
			dictPopup.release();
			dictPopup = null;
		}
		// Any recording still running is cancelled before super.onDestroy.
		AudioFocusManager.cancelRecord();
		super.onDestroy();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.left:
				Analytics.onEvent("tj_word_list", "返回");
				break;
		}
		// Only R.id.left logs an event, and every click is still passed to super.onClick.
		super.onClick(v);
	}
}
