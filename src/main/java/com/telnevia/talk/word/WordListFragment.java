/*
 * Shows the saved words in a list grouped under header rows, either by day added or by first
 * letter; the right title button toggles between the two. loadWords rebuilds mWords as one flat
 * list. A header is a WordBase with a null id whose ts holds the count of words under it, and the
 * adapter, click handlers and deleteSelected all rely on that shape. Item ids are positions offset
 * by 10000. Long-pressing a word stores its index and shows a popup whose delete action removes
 * the word from the list and from WordDictManager.
 */
package com.telnevia.talk.word;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.CnDic;
import com.telnevia.talk.coin.WordDictManager;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.talk51.afast.view.RecycleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.frame.ActivityHost;
import app.frame.Analytics;
import app.frame.Closeables;

public class WordListFragment extends BaseTitleFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ParamKeys {
	
	public static final int MAX_WORDS = 6400;
	
	private LinearLayout mLlEmpty;
	private ListView     mLvWord;
	
	PopupWindow  mPopup;
	
	private TextView mTvTitle;
	private TextView mTvCount;
	private View     mIvRight;
	
	private int mSelectedPos;
	
	private WordAdapter mAdapter;
	private int mWordTotal;
	private ArrayList<CnDic.WordBase> mWords = new ArrayList<CnDic.WordBase>();
	private boolean mSortByTime = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is built once; later calls return the cached rootView without reloading words.
		if(rootView == null) {
			Analytics.onEvent("tj_my_word", "");
			rootView = inflater.inflate(R.layout.frag_word, null);
			
			mLvWord    = (ListView) findView(R.id.mLvWord);
			mTvTitle   = (TextView) findView(R.id.mTvTitle);
			mIvRight   = findView(R.id.mIvRight);
			
			initList();
			
			// The count text is shown only when mWordTotal is non-zero.
			mTvTitle.setText(mWordTotal == 0 ? "" : "" + mWordTotal + ")");
			
			// The right button is selected while words are sorted by letter.
			mIvRight.setSelected(!mSortByTime);
			setTitleText("");
		}
		
		return rootView;
	}

	/**
	 * The adapter and item listeners are attached only when words exist; an empty first load
	 * leaves the list without them.
	 */
	private void initList() {
		if(mAdapter == null) {
			mAdapter = new WordAdapter();
		}
		loadWords(mSortByTime);
		if(mWords.size() <= 0) {
			updateEmptyView(true);
		} else {
			updateEmptyView(false);
			mLvWord.setAdapter(mAdapter);
			mLvWord.setOnItemClickListener(this);
			mLvWord.setOnItemLongClickListener(this);
		}
	}

	/**
	 * The empty view is inflated once and added to the root, which must be a RelativeLayout; later
	 * calls only swap visibility between it and the list.
	 */
	private void updateEmptyView(boolean isEmpty) {
		if(mLlEmpty == null) {
			mLlEmpty = (LinearLayout)View.inflate(getActivity(), R.layout.frag_null, null);
			TextView tvNull = (TextView) mLlEmpty.findViewById(R.id.mTvNull);
			RecycleImageView riv = (RecycleImageView) mLlEmpty.findViewById(R.id.mIvNull);
			tvNull.setText("练习时可将单词添加至生词本哦~");
			riv.init(R.drawable.bg_lesson_null, null);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, -1);
			((RelativeLayout) rootView).addView(mLlEmpty, lp);
		}
		mLlEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
		mLvWord.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Each header is inserted before its group with ts 0 and is incremented once per word under
	 * it. mWordTotal is updated only when the dictionary returns words.
	 */
	private void loadWords(boolean sortByTime) {
		CnDic.WordBase wordEx = null;
		mWords.clear();
		
		ArrayList<CnDic.WordBase> ws = WordDictManager.listWordBases(sortByTime);
		if(ws != null && ws.size() > 0) {
			mWordTotal = ws.size();
			if(sortByTime) {
				int time = 0;
				Date date = new Date();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				for (CnDic.WordBase wb : ws) {
					if(!TextUtils.isEmpty(wb.wd)) {
						// Day number: add 28800 seconds, then divide by 86400 seconds per day, so
						// ts 57600 gives (57600+28800)/86400 = 1. A header is added whenever this
						// differs from the previous word's day.
						int time2 = (wb.ts+28800)/86400;
						if(time2 != time) {
							wordEx = new CnDic.WordBase();
							// The header title is that day's start in milliseconds, formatted as
							// yyyy-MM-dd in the default time zone.
							date.setTime(time2*86400000L);
							wordEx.wd = sdf.format(date);//title
							
							mWords.add(wordEx);
							time = time2;
						}
						// Carriage returns and newlines are stripped from ex in place, on the
						// object returned by WordDictManager.
						wb.ex = wb.ex.replaceAll("[\r\n]", "");
						mWords.add(wb);
						wordEx.ts++;//time--->count
					}
				}
			} else {
				char c = 0;
				for (CnDic.WordBase wb : ws) {
					if(!TextUtils.isEmpty(wb.wd)) {
						// A new header starts whenever the first character changes, compared
						// case-sensitively; the header shows that character upper-cased.
						if(wb.wd.charAt(0) != c) {
							wordEx = new CnDic.WordBase();
							wordEx.wd = wb.wd.substring(0, 1).toUpperCase();
							c = wb.wd.charAt(0);
							
							mWords.add(wordEx);
						}
						wb.ex = wb.ex.replaceAll("[\r\n]", "");
						mWords.add(wb);
						
						wordEx.ts++;//time--->count
					}
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Analytics.onEvent("tj_my_word", "");
		// getItemId returns position plus 10000, so id 10003 maps back to index 3.
		int index = (int) (id - 10000);
		if(index >= 0 && index < mWords.size()) {
			CnDic.WordBase wb = mWords.get(index);
			if(wb.id != null) {// IS_NOT_TITLE
				// The detail screen gets the word and type 2 when sorted by time, 1 when sorted by
				// letter.
				new ActivityHost.ActivityLauncher(this, new WordDetailFragment()).put("data", mWords.get(index).wd)//
						.put("type", mSortByTime ? 2 : 1).start();
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		boolean consumed = false;
		int index = (int) (id - 10000);
		if(index >= 0 && index < mWords.size()) {
			// Any row in range consumes the long press, but only word rows open the delete popup.
			consumed = true;
			if(mWords.get(index).id != null) {
				showDeletePopup(R.layout.pop_word_del);
				// deleteSelected later uses this index when the popup's delete row is clicked.
				mSelectedPos = index;
			}
		}
		return consumed;
	}
	
	private void showDeletePopup(int layId) {
		View container;
		container = View.inflate(getActivity(), layId, null);
		container.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_yiyue));
		container.setOnClickListener(new DeleteDialogListener(this));//cancel
				
		// The popup is built once and reused, and each show swaps in freshly inflated content.
		// With a background set and outside touch enabled, touching outside dismisses it.
		if(mPopup == null) {
			mPopup = new PopupWindow(getActivity());
			mPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			mPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			mPopup.setBackgroundDrawable(new BitmapDrawable());
			mPopup.setFocusable(true);
			mPopup.setOutsideTouchable(true);
		}
		mPopup.setContentView(container);
		
		mPopup.showAtLocation(mLvWord, Gravity.BOTTOM, 0, 0);
		mPopup.update();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_left:
				Analytics.onEvent("tj_my_word", "");
				close(true);
				break;
			case R.id.mIvRight://时间顺/字母顺
				Analytics.onEvent("tj_my_word", mSortByTime ? "" : "");
				mSortByTime = !mSortByTime;
				loadWords(mSortByTime);
				if(mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				
				mIvRight.setSelected(!mSortByTime);
				break;
			case R.id.mRlDel:
				Analytics.onEvent("tj_my_word", "");
				deleteSelected();
				// The count is decremented before the comparison; with one word left it reaches 0
				// and the count text is cleared.
				mTvTitle.setText(--mWordTotal <= 0 ? "" : "" + mWordTotal + ")");
			// mRlDel has no break, so after deleting it falls through and dismisses the popup, as
			// cancel does.
			case R.id.mBtnCancel:
				mPopup.dismiss();
				break;
		}
	}

	private void deleteSelected() {
		// mSelectedPos must still point at the long-pressed word; the list must not have been
		// reloaded in between.
		CnDic.WordBase wb = mWords.remove(mSelectedPos);
		
		// Walks back to the nearest header and decrements its count. A header whose count drops to
		// 0, such as a count of 1 when its only word is removed, is removed too.
		for (int i = mSelectedPos-1; i >= 0; i--) {
			CnDic.WordBase wb2 = mWords.get(i);
			if(wb2.id == null) {
				if(--wb2.ts <= 0) {
					mWords.remove(i);//首字母也要删除
				}
				break;
			}
		}
		if(wb != null) {
			WordDictManager.deleteWord(wb.id);
		}
		
		if(mWords.size() <= 0) {
			updateEmptyView(true);
		} else {
			updateEmptyView(false);
			if(mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	// ========== Holder + Adapter ==========
	class WordViewHolder {

		private View mRootView;
		private TextView mTvPrimary;
		private TextView mTvSecondary;

		public void inflateView(ViewGroup parent, boolean isTitle) {
			if(isTitle) {
				mRootView = View.inflate(parent.getContext(), R.layout.item_word_title, null);
				mTvPrimary = (TextView)mRootView.findViewById(R.id.mTvTitle);
				mTvSecondary = (TextView)mRootView.findViewById(R.id.mTvWordCount);
			} else {
				mRootView = View.inflate(parent.getContext(), R.layout.item_word_desc, null);
				mTvPrimary = (TextView)mRootView.findViewById(R.id.mTvWord);
				mTvSecondary = (TextView)mRootView.findViewById(R.id.mTvWordExp);
			}
			mRootView.setTag(this);
		}
		
		public void bind(CnDic.WordBase wb, boolean isFirst) {
			Closeables.ViewHelper.setVisibility(mRootView, R.id.line, isFirst ? View.INVISIBLE : View.VISIBLE);
			mTvPrimary.setText(wb.wd);
			if(wb.id == null) {
				// Header rows have no explanation; the secondary text is formatted from ts, the
				// header's word count.
				mTvSecondary.setText(String.format("", wb.ts));// Title no ex
			} else {
				mTvSecondary.setText(wb.ex);
			}
		}

	}
	
	/**
	 * Two view types, 1 for headers and 0 for words, so the ListView only passes back a
	 * convertView inflated for the same kind of row.
	 */
	class WordAdapter extends BaseAdapter {
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			return mWords.get(position).id == null ? 1 : 0;
		}

		@Override
		public int getCount() {
			return mWords.size();
		}

		@Override
		public Object getItem(int position) {
			return mWords.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position + 10000;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			WordViewHolder vh;
			CnDic.WordBase wb = mWords.get(position);
			// True for a word row followed by a header; bind then makes that row's divider line
			// invisible.
			boolean isBottomLine = wb.id != null && position < mWords.size()-1 && //
					mWords.get(position+1).id == null;
			if(convertView == null) {
				vh = new WordViewHolder();
				vh.inflateView(parent, wb.id == null);
			} else {
				vh = (WordViewHolder) convertView.getTag();
			}
			vh.bind(wb, isBottomLine);
			return vh.mRootView;
		}
		
	}

}
