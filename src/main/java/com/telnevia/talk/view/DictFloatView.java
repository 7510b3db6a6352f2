/*
 * Shows a dictionary popup inside a caller's RelativeLayout. When the word lists load, it shows a
 * word card; otherwise the caller can show a panel that downloads two dictionaries. The word card
 * looks a word up locally first. On a miss it sends one network request and looks the word up
 * again after feeding the response to the dictionary store. The download panel registers download
 * tasks and polls their progress every 500 ms by reposting itself on a view until both finish or
 * one fails. Both panels share the outer closeable resource, the pending request and the
 * long-press flag, and release() should be called when the host goes away.
 */
package com.telnevia.talk.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.FontHelper;
import com.telnevia.talk.bean.CnDic;
import com.telnevia.talk.coin.WordDictManager;
import com.telnevia.talk.download.DownloadTaskFactory;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.util.AnimationHelper;
import com.telnevia.talk.util.DialogHelper;
import com.telnevia.talk.util.MediaPlayerHelper;
import com.talk51.afast.log.Logger;
import com.talk51.afast.utils.NetUtil;
import com.talk51.afast.utils.ToastUtils;

import java.io.Closeable;

import app.download.DownloadController;
import app.frame.ActivityHost;
import app.frame.Analytics;
import app.frame.NetLis;

/**
 * Coordinates the two popups and the shared state they use. It also listens to the confirm
 * dialog's buttons, watches touches on the transparent area outside a popup, and acts as the
 * delayed task that hides the popups after such a touch.
 */
public class DictFloatView implements View.OnClickListener, View.OnTouchListener, Runnable {
	/**下载词典确认*/
	public static final int REQ_DOWNLOAD_CONFIRM = 6600;
	/**
	 * Passed as the first argument of the host event sent before a pronunciation plays, together
	 * with REQ_DOWNLOAD_CONFIRM.
	 */
	public static final int REQ_DOWNLOAD_RETRY = 6601;

	private static final String TAG = DictFloatView.class.getSimpleName();
	
	/**
	 * Set on ACTION_DOWN in the transparent area and cleared by showWord and hide. The delayed
	 * run() hides the popups only if it is still true, so showing a new word within 100 ms cancels
	 * the pending hide.
	 */
	private boolean longPressing = false;
	
	private DownloadFloat downloadFloat = null;
	private WordFloat wordFloat = null;
	private String word = null;
	
	/**
	 * Singleton store that is shared with the rest of the app; release() calls its release(false).
	 */
	public WordDictManager dictStore = WordDictManager.getInstance();
	
	/**
	 * Owned by this view once passed to showWord. It is closed when a different resource replaces
	 * it or when either popup hides.
	 */
	private Closeable resource = null;
	
	private ActivityHost host;
	/**
	 * At most one word-detail request is tracked. A newer lookup or release() clears its listener
	 * and cancels it.
	 */
	private RequestBuilder pendingRequest;
	/**
	 * Page name passed to every Analytics event fired from the word card.
	 */
	private String statPage;
	
	public DictFloatView(ActivityHost host, String statPage) {
		super();
		this.host = host;
		this.statPage = statPage;
	}

	public void setWord(String word) {
		this.word = word;
	}

	private boolean playWord() {
		dictStore.loadWords(word, true);
		return true;
	}
	
	/**
	 * The card appears only when dictStore.loadWords succeeds for the word set through setWord.
	 * Otherwise nothing is shown and the resource is still kept. The card is built once and
	 * reused, and an open download panel is dismissed and dropped, so the next showDownload
	 * inflates a fresh one.
	 */
	public void showWord(RelativeLayout rlRoot, String word, String kwEn, String kwCn, Closeable resource) {
		longPressing = false;
		// Compared by identity, so passing the same resource again keeps it open instead of
		// closing it.
		if (this.resource != null && this.resource != resource)
			try {
				this.resource.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		this.resource = resource;
		// Uses the field set by setWord, not the word parameter, so setWord must be called first.
		if (dictStore.loadWords(this.word, true)) {
			if (wordFloat == null) {
				wordFloat = new WordFloat();
				wordFloat.init(rlRoot.getContext());
			}
			wordFloat.showWord(word, kwEn, kwCn);
			wordFloat.attach(rlRoot);
			if (downloadFloat != null) {
				downloadFloat.dismiss();
				downloadFloat = null;
			}
		}
	}
	
	/**
	 * The panel is attached only when both dictionary records loaded. refreshVisibility then picks
	 * between the download button and the progress view, and may resume tracking downloads already
	 * marked as running.
	 */
	public void showDownload(RelativeLayout rlRoot) {
		if (downloadFloat == null) {
			downloadFloat = new DownloadFloat();
			downloadFloat.inflateViews(rlRoot.getContext());
		}
		// If either dictionary record failed to load, the panel stays detached; refreshVisibility
		// would fail on a null record.
		if (downloadFloat.dictPrimary != null && downloadFloat.dictSecondary != null) {
			downloadFloat.refreshVisibility();
			downloadFloat.attach(rlRoot);
		}
	}
	
	/**
	 * Each popup's hide closes the shared resource and sets the popup to GONE, leaving it in the
	 * layout so attach can show it again.
	 */
	public void hide() {
		longPressing = false;
		if (wordFloat != null) {
			wordFloat.hide();
		}
		if (downloadFloat != null) {
			downloadFloat.hide();
		}
	}
	
	/**
	 * Returns false so the touch still reaches other handlers. It only schedules run() 100 ms
	 * later.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			longPressing = true;
			v.postDelayed(this, 100);
		}
		return false;
	}
	
	@Override
	public void run() {
		if (longPressing) hide();
	}
	
	/**
	 * Stops the download panel's polling and drops the panel. The listener is cleared before
	 * cancel so that a late result cannot reach the word card.
	 */
	public void release() {
		if (downloadFloat != null) {
			downloadFloat.reset();
			downloadFloat = null;
		}
		if (pendingRequest != null) {
			pendingRequest.setListener((RequestBuilder.RequestCallback) null);
			pendingRequest.cancel(true);
			pendingRequest = null;
		}
		dictStore.release(false);
	}
	
	/**
	 * Does nothing until showDownload has created the panel. It is reached from the mobile-data
	 * dialog's left button.
	 */
	public void startDownload() {
		if (downloadFloat != null) downloadFloat.startDownload();
	}
	
	/**
	 * The dialog uses this object as its click listener, so its buttons arrive in onClick below.
	 */
	private void promptMobileData() {
		if (host == null || host.getActivity() == null) return;
		host.showDialog(REQ_DOWNLOAD_CONFIRM,
				DialogHelper.createDialogWithListener(host.getActivity(), null, 
				"取消下载", "继续", "现在是非WiFi网络，下载将产生流量费用，是否继续？", 
				3000, this), false, R.style.SpecialDialog);
	}
	
	private void requestDialog() {
		if (host != null) host.sendEvent(REQ_DOWNLOAD_RETRY, REQ_DOWNLOAD_CONFIRM, this);
	}
	
	/**
	 * Handles the mobile-data confirm dialog's buttons.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// There is no break here, so the left button starts the download and then falls into the
		// right button's case, which dismisses the dialog.
		case R.id.mBtnDlgLeft:
			startDownload();
		case R.id.mBtnDlgRight:
			if (host != null) {
				host.dismissDialog(REQ_DOWNLOAD_CONFIRM);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Builds "word[phonetic]", leaving the word uncolored and coloring the brackets and the
	 * phonetic. For example, "cat" and "kæt" give "cat[kæt]", with spans over 3–4, 4–7 and 7–8.
	 */
	public static void setPhoneticText(TextView view, String word, String phonetic) {
		SpannableStringBuilder ssb = null;
		int phoneticColor;
		// An empty or null phonetic is replaced by a placeholder drawn in the bracket color
		// instead of the phonetic color.
		if (TextUtils.isEmpty(phonetic)) {
			phoneticColor = 0xBB777777;
			phonetic = "暂无音标";
		}
		else phoneticColor = 0xFFFF8200;
		
		ForegroundColorSpan fcsBracket = new ForegroundColorSpan(0xBB777777);
		ForegroundColorSpan fcsPhonetic = new ForegroundColorSpan(phoneticColor);
		ForegroundColorSpan fcsBracketEnd = new ForegroundColorSpan(0xBB777777);
		
		// Each span starts at the length recorded before its segment is appended.
		ssb = new SpannableStringBuilder(word);
		int start = ssb.length();
		ssb.append("[");
		ssb.setSpan(fcsBracket, start, ssb.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_INCLUSIVE);
		start = ssb.length();
		ssb.append(phonetic);
		ssb.setSpan(fcsPhonetic, start, ssb.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_INCLUSIVE);
		start = ssb.length();
		ssb.append("]");
		ssb.setSpan(fcsBracketEnd, start, ssb.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_INCLUSIVE);
		
		view.setText(ssb);
	}
	
	/**
	 * Shared inflate, attach and hide logic for both popups. Clicks on the arrow area go to the
	 * subclass's onClick.
	 */
	private abstract class FloatBase implements View.OnClickListener {
		public RelativeLayout rlRoot;
		public RelativeLayout rlArrows;
		
		/**
		 * Inflates without a parent and with full-size params. The layout must contain rlArrows,
		 * or the listener call fails.
		 */
		public void inflate(Context context, int resId) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);		
			rlRoot = (RelativeLayout)View.inflate(context, resId, null);		
			rlRoot.setLayoutParams(params);
			rlArrows = (RelativeLayout)rlRoot.findViewById(R.id.rlArrows);		
			rlArrows.setOnClickListener(this);
		}
		
		public void attach(RelativeLayout rlTarget) {
			// Adds the root only when it has no parent, because adding a view that already has one
			// throws. A root still attached elsewhere is not moved.
			if (rlRoot.getParent() == null) {
				rlTarget.addView(rlRoot);
			}
			if (rlRoot.getVisibility() != View.VISIBLE) {
				rlRoot.setVisibility(View.VISIBLE);
			}
		}
		
		public void hide() {
			if (resource != null) {
				try {
					resource.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				resource = null;
			}
			// Setting the root to GONE instead of removing it lets a later attach reshow it
			// without adding it again.
			rlRoot.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The word card. It receives the network lookup result through the request listener methods at
	 * the end.
	 */
	private class WordFloat extends FloatBase implements RequestBuilder.RequestListener2 {
		private ImageView mIvAdd;
		private TextView tvWord, tvUS, tvUK, tvCN, tvWordNull;
		private TextView kwEN, kwCN;
		private ImageView mIvUS, mIvUK;
		private ImageView mIvLoading;
		
		private FontSizeFitter sizer;
		private ScrollView mScrollView;
		private RelativeLayout mRlDicDesc;
		private boolean usEnabled, ukEnabled;
		private LinearLayout llPhone;
		private float density;
		
		/**
		 * Both heights are in pixels and computed once in init. The short height is the scroll
		 * area's height without the keyword lines; the full height adds them.
		 */
		private int shortHeight;
		private int fullHeight;
		
		private Context context;
		/**
		 * Reused for each word. lookupWord fills it, and its id drives playback and the add/remove
		 * toggle.
		 */
		private CnDic.Word wd = new CnDic.Word();
		
		/** Shrinks the phonetic texts so that both fit into one line. */
		private class FontSizeFitter implements Runnable {
			private static final int DEFAULT_SIZE = 0;
			
			private TextPaint paint = new TextPaint();
			
			/**
			 * All three widths are in pixels and are measured in run(); before that they are 0.
			 */
			private int itemWidth = DEFAULT_SIZE;
			private int usWidth = DEFAULT_SIZE;
			private int ukSpace = DEFAULT_SIZE;
			
			/**
			 * Subtracts the US icon width once for each visible icon, so the UK icon is assumed to
			 * be as wide. For example, a 600 px row with two 50 px icons and a 10 px UK margin
			 * leaves 490 px.
			 */
			public int availableWidth() {
				int width = itemWidth;
				if (mIvUS.getVisibility() != View.GONE) width -= usWidth;
				if (mIvUK.getVisibility() != View.GONE) width -= usWidth;
				if (tvUK.getVisibility() != View.GONE) width -= ukSpace;
				return width;
			}
			
			/**
			 * Posted once after the first bind so the row has been laid out and its visible rect
			 * has a real width.
			 */
			@Override
			public void run() {
				// Copies the paint of the current tvUS, capturing its text size as the base size
				// for every later fit.
				paint.set(wordFloat.tvUS.getPaint());
				Rect rect = new Rect();
				llPhone.getLocalVisibleRect(rect);
				itemWidth = rect.width();
				
				// measure(0, 0) asks for the icon's unconstrained natural width.
				mIvUS.measure(0, 0);
				usWidth = mIvUS.getMeasuredWidth();
				usWidth += ((LinearLayout.LayoutParams)mIvUS.getLayoutParams()).leftMargin;
				
				ukSpace = 0;
				ukSpace += ((LinearLayout.LayoutParams)tvUK.getLayoutParams()).leftMargin;
				
				fitTextSize();
			}
			
			/**
			 * Scales both phonetic texts by the ratio of available to measured width, truncating
			 * to an integer pixel size. For example, at a 30 px base with 500 px of text in 400
			 * px, 30*400/500 gives 24. If 24 px still measures wider than 400, 23 is used.
			 */
			public void fitTextSize() {
				CharSequence us = null;
				CharSequence uk = null;
				
				float fontSize = paint.getTextSize();
				int width = availableWidth();
				if (tvUS.getVisibility() != View.GONE) {
					us = tvUS.getText();
				}
				if (tvUK.getVisibility() != View.GONE) {
					uk = tvUK.getText();
				}
				
				float totalWidth = 0.0f;
				if (us != null) totalWidth += paint.measureText(us, 0, us.length());
				if (uk != null) totalWidth += paint.measureText(uk, 0, uk.length());
				
				// When the texts fit, the else branch restores the base size, undoing any shrink
				// left from an earlier, longer word.
				if (totalWidth > width) {
					float newSize = (int)(fontSize * width / totalWidth);
					paint.setTextSize(newSize);
						
					totalWidth = 0.0f;
					if (us != null) totalWidth += paint.measureText(us, 0, us.length());
					if (uk != null) totalWidth += paint.measureText(uk, 0, uk.length());
						
					// Only one extra pixel is taken off, and the result is not measured again.
					if (totalWidth > width) newSize -= 1.0f;
						
					tvUS.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
					tvUK.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
					// The paint goes back to the base size so the next call measures from the same
					// starting point.
					paint.setTextSize(fontSize);
				} else {
					// Only tvUS is checked, because both views are always given the same size
					// together.
					float oldSize = tvUS.getTextSize();
					if (oldSize != fontSize) {
						tvUS.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
						tvUK.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
					}
				}
			}
		}
		
		/**
		 * Must run before showWord. It binds the views, sends transparent-area touches to the
		 * outer onTouch, and derives the two heights. For example, at density 2 the short height
		 * is 254 px, and the full height adds both keyword heights plus 4 px.
		 */
		private void init(Context context) {
			this.context = context;
			
			inflate(context, R.layout.dic_exe_float);
			
			rlRoot.findViewById(R.id.transSpace).setOnTouchListener(DictFloatView.this);
			
			this.kwEN = (TextView)rlRoot.findViewById(R.id.tvKWEN);
			this.kwCN = (TextView)rlRoot.findViewById(R.id.tvKWCN);
			this.tvWord = (TextView)rlRoot.findViewById(R.id.tvWord);
			this.tvUS = (TextView)rlRoot.findViewById(R.id.tvUS);
			FontHelper.applyFont(this.tvUS);
			this.tvUK = (TextView)rlRoot.findViewById(R.id.tvUK);
			FontHelper.applyFont(this.tvUK);
			this.tvCN = (TextView)rlRoot.findViewById(R.id.tvCN);
			this.tvWordNull = (TextView)rlRoot.findViewById(R.id.tvWordNull);
			this.mIvUS = (ImageView)rlRoot.findViewById(R.id.mIvUS);
			this.mIvUK = (ImageView)rlRoot.findViewById(R.id.mIvUK);
			
			this.mIvAdd = (ImageView)rlRoot.findViewById(R.id.mIvAdd);
			
			this.mScrollView = (ScrollView)rlRoot.findViewById(R.id.mScrollView);
			this.mRlDicDesc = (RelativeLayout)rlRoot.findViewById(R.id.mRlDicDesc);
			this.llPhone = (LinearLayout)mRlDicDesc.findViewById(R.id.llPhone);
			
			mIvLoading = (ImageView) rlRoot.findViewById(R.id.mIvLoading);
			
			this.mIvUS.setOnClickListener(this);
			this.mIvUK.setOnClickListener(this);
			this.mIvAdd.setOnClickListener(this);
			
			// Measured with unspecified specs because the views are not laid out yet.
			this.kwEN.measure(0, 0);
			this.kwCN.measure(0, 0);
			density = context.getResources().getDisplayMetrics().density;
			shortHeight = (int)(127 * density);
			fullHeight = shortHeight + kwEN.getMeasuredHeight() + 
					kwCN.getMeasuredHeight() + 
					(int)(2 * density);
		}
		
		/**
		 * Plays nothing until a looked-up word has an id. It notifies the host through
		 * requestDialog and stops any current playback first.
		 */
		private void playPronunciation(boolean isUS) {
			if (!TextUtils.isEmpty(wd.id)) {
				requestDialog();
				MediaPlayerHelper.stopWithReport(false);
				ImageView imageView = isUS ? mIvUS : mIvUK;
				// The icon's drawable must be an AnimationDrawable; playWord receives it,
				// presumably to animate the icon during playback.
				AnimationDrawable drawable = (AnimationDrawable)imageView.getDrawable();
				dictStore.playWord(wd.id, isUS, drawable);
			}
		}
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.mIvAdd:
				// Toggles membership in the word book by id, and the icon's selected state mirrors
				// the result.
				if (WordDictManager.existsById(wd.id)) {
					WordDictManager.deleteWord(wd.id);
					if (rlRoot != null) {
						ToastUtils.showShortToast("已从单词本移除");
					}
					mIvAdd.setSelected(false);
				} else {
					WordDictManager.saveWord(wd);
					Analytics.onEvent(statPage, "添加到生词本");
					if (rlRoot != null) {
						ToastUtils.showShortToast("已添加到单词本");
					}
					mIvAdd.setSelected(true);
				}
				break;
			case R.id.mIvUS:
				Analytics.onEvent(statPage, "底部弹框音频播放");
				playPronunciation(true);
				break;
			case R.id.mIvUK:
				Analytics.onEvent(statPage, "底部弹框音频播放");
				playPronunciation(false);
				break;
			// The arrow area hides the card and closes the shared resource.
			case R.id.rlArrows:
				hide();
				break;
			}
		}
		
		/**
		 * Expects a non-null word. A local hit binds at once. A miss cancels any earlier request,
		 * then either shows a connection error or sends a new request and shows the loading
		 * animation. Either way the scroll area is resized and scrolled to the top.
		 */
		public void showWord(String word, String kwEn, String kwCn) {
			int scrollViewHeight;
			RelativeLayout.LayoutParams params;
			params = (RelativeLayout.LayoutParams)llPhone.getLayoutParams();
			// The keyword lines are hidden when kwEn is null or equals the word. For example, word
			// "run" with kwEn "run" uses the short height.
			if (kwEn == null || word.equals(kwEn)) {
				scrollViewHeight = shortHeight;
				kwEN.setVisibility(View.GONE);
				kwCN.setVisibility(View.GONE);
				// The dp value is scaled before the int cast. At density 1.5 the margin is 30px.
				params.topMargin = (int)(20 * density);
			} else {
				scrollViewHeight = fullHeight;
				kwEN.setVisibility(View.VISIBLE);
				kwCN.setVisibility(View.VISIBLE);
				kwEN.setText(kwEn);
				kwCN.setText(kwCn);
				params.topMargin = (int)(1 * density);
			}
			llPhone.setLayoutParams(params);
			tvWord.setText(word);
			if (dictStore.lookupWord(word, wd)) bindWord(word);
			else {
				// Cancelling the older request keeps its late response from binding the wrong word
				// into wd.
				if (pendingRequest != null) {
					pendingRequest.setListener((RequestBuilder.RequestCallback)null);
					pendingRequest.cancel(true);
					pendingRequest = null;
				}
				// A network type of 0 is treated as offline, so the error shows without a request.
				if (NetLis.getNetworkType(context) == 0) {
					showEmpty();
					tvWordNull.setText("连接失败，请检查网络");
					return;
				}
				// The original case is kept in wd.wd for the lookup in onResponse, while the
				// request sends the lowercased word.
				wd.wd = word;
				pendingRequest = new RequestBuilder().addParam("word", word.toLowerCase()).setListener(this).
						setUrl(ApiUrls.getWordDetailUrl);
				pendingRequest.send(this);
				setLoadingState(true);
				AnimationHelper.start(mIvLoading);
			}
			
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) 
					mScrollView.getLayoutParams();
			// The params are written back only on change, to avoid a needless relayout.
			if (lp.height != scrollViewHeight) {
				lp.height = scrollViewHeight;
				mScrollView.setLayoutParams(lp);
			}
			mScrollView.scrollTo(0, 0);
		}
		
		/**
		 * Switches between the loading animation and the content views. Each view is touched only
		 * when its visibility actually changes.
		 */
		private void setLoadingState(boolean showLoading) {
			if (showLoading) {
				if (mIvLoading.getVisibility() != View.VISIBLE) 
					mIvLoading.setVisibility(View.VISIBLE);
				if (tvWordNull.getVisibility() != View.GONE) 
					tvWordNull.setVisibility(View.GONE);
				if (mRlDicDesc.getVisibility() != View.GONE) 
					mRlDicDesc.setVisibility(View.GONE);
				if (mIvAdd.getVisibility() != View.GONE) 
					mIvAdd.setVisibility(View.GONE);
			} else {
				if (mIvLoading.getVisibility() != View.GONE) 
					mIvLoading.setVisibility(View.GONE);
				if (tvWordNull.getVisibility() != View.VISIBLE) 
					tvWordNull.setVisibility(View.VISIBLE);
				if (mRlDicDesc.getVisibility() != View.VISIBLE) 
					mRlDicDesc.setVisibility(View.VISIBLE);
				if (mIvAdd.getVisibility() != View.VISIBLE) 
					mIvAdd.setVisibility(View.VISIBLE);
			}
		}
		
		/**
		 * setLoadingState(false) shows every content view, so the description and add icon are
		 * hidden again afterwards, leaving just the message.
		 */
		private void showEmpty() {
			setLoadingState(false);
			tvWordNull.setVisibility(View.VISIBLE);
			mRlDicDesc.setVisibility(View.GONE);
			mIvAdd.setVisibility(View.GONE);
		}
		
		/**
		 * Fills the card from wd and starts the phonetic fitting. The word parameter is not read.
		 */
		private void bindWord(String word) {
			setLoadingState(false);
			tvWordNull.setVisibility(View.GONE);
			
			if (WordDictManager.existsById(wd.id)) {
				mIvAdd.setSelected(true);
			} else {
				mIvAdd.setSelected(false);
			}
			
			boolean fonting = false;
			// With only a UK phonetic, it is shown in the tvUS slot and tvUK stays hidden. For
			// example, us "" and uk "kæt" give tvUS "[英][kæt]" with only the UK icon visible.
			if (TextUtils.isEmpty(wd.us)) {
				tvUS.setVisibility(View.GONE);
				mIvUS.setVisibility(View.GONE);
			} else {
				tvUS.setText("[美][" + wd.us + "]");
				tvUS.setVisibility(View.VISIBLE);
				fonting = true;
				
				usEnabled = true;
				if (usEnabled) {
					mIvUS.setVisibility(View.VISIBLE);
					mIvUS.setOnClickListener(this);
				} else {
					mIvUS.setVisibility(View.GONE);
					mIvUS.setOnClickListener(null);
				}
			}
			
			if (TextUtils.isEmpty(wd.uk)) {
				tvUK.setVisibility(View.GONE);
				mIvUK.setVisibility(View.GONE);
			} else {
				// fonting is true here only when a US phonetic was shown, which decides which slot
				// the UK text uses.
				if (fonting) {
					tvUK.setText("[英][" + wd.uk + "]");
					tvUK.setVisibility(View.VISIBLE);
				} else {
					tvUK.setVisibility(View.GONE);
					tvUS.setText("[英][" + wd.uk + "]");
					tvUS.setVisibility(View.VISIBLE);
					fonting = true;
				}
				
				ukEnabled = true;
				if (ukEnabled) {
					mIvUK.setVisibility(View.VISIBLE);
					mIvUK.setOnClickListener(this);
				} else {
					mIvUK.setVisibility(View.GONE);
					mIvUK.setOnClickListener(null);
				}
			}
			
			// A null definition shows as empty text.
			tvCN.setText(wd.ex != null ? wd.ex : "");
			mIvAdd.setVisibility(wd.ex != null ? View.VISIBLE : View.GONE);
			// The first fit is posted so that it measures after layout. Later binds refit at once,
			// using widths from that first measurement.
			if (fonting) { 
				if (sizer != null) sizer.fitTextSize();
				else {
					sizer = new FontSizeFitter();
					rlRoot.post(sizer);
				}
			}
			
			mRlDicDesc.setVisibility(View.VISIBLE);
			mIvAdd.setVisibility(View.VISIBLE);
		}

		/**
		 * Shows the connection error and stops the loading animation.
		 */
		@Override
		public void onRequestError(int methodid, int errorid, String errormsg, Throwable throwable) {
			showEmpty();
			tvWordNull.setText("连接失败，请检查网络");
			
			AnimationHelper.stop(mIvLoading);
			mIvLoading.setVisibility(View.GONE);
		}

		/**
		 * Passes the response's "res"/"list" string to loadWords with false, then looks up the
		 * stored request word again.
		 */
		@Override
		public boolean onResponse(String url, ResponseData response) {
			String word = response.getString("res", "list");
			AnimationHelper.stop(mIvLoading);
			mIvLoading.setVisibility(View.GONE);
			
			// Any failure shows the not-found message: the load fails, the stored word is empty,
			// or the lookup misses.
			if (!dictStore.loadWords(word, false)
					|| TextUtils.isEmpty(wd.wd) 
					|| !dictStore.lookupWord(wd.wd, wd)) {
				showEmpty();
				tvWordNull.setText("词典里暂未收录这个单词");
			} else bindWord(wd.wd);
			
			return false;
		}
	}
	
	/**
	 * Download panel for dictionaries "1" and "2". It is itself the polling task, posted on
	 * tvTitle.
	 */
	private class DownloadFloat extends FloatBase implements Runnable {
		private TextView tvTitle;
		private TextView mTvDown, mTvDownHide;
		private TextView mTvDownDesc, mTvDownPro;
		private Button mBtnDown, mBtnCancel, mBtnComplete;
		private RelativeLayout mRlDowning;
		private ProgressBar progressBar;
		
		/**
		 * Loaded when the panel is inflated. isDowning, localTime and update_time drive the panel
		 * state, and changes are persisted with CnDic.saveDictBean.
		 */
		private CnDic.DictBean dictSecondary;
		private CnDic.DictBean dictPrimary;
		/**
		 * A non-null task URL means this panel is polling that download. The URL is cleared on
		 * finish, failure, cancel or reset.
		 */
		private String taskUrlSecondary = null;
		/**
		 * Percent from 0 to 100. A negative value is read as failure, and a dictionary not being
		 * downloaded counts as 100.
		 */
		private int progressSecondary = 0;
		private String taskUrlPrimary = null;
		private int progressPrimary = 0;
		
		/**
		 * Inflates and binds only while rlRoot is null.
		 */
		private void inflateViews(Context context) {
			if (rlRoot == null) {
				inflate(context, R.layout.dic_down_float);
				
				// Either record may come back null; showDownload checks both before attaching the
				// panel.
				dictPrimary = CnDic.loadDict("1");
				dictSecondary = CnDic.loadDict("2");
				
				tvTitle = (TextView)rlRoot.findViewById(R.id.tvTitle);
				mTvDown = (TextView)rlRoot.findViewById(R.id.mTvDown);
				mTvDownHide = (TextView)rlRoot.findViewById(R.id.mTvDownHide);
				
				mTvDownDesc = (TextView)rlRoot.findViewById(R.id.mTvDownDesc);
				mTvDownPro = (TextView)rlRoot.findViewById(R.id.mTvDownPro);
				mBtnDown = (Button)rlRoot.findViewById(R.id.mBtnDown);
				mBtnCancel = (Button)rlRoot.findViewById(R.id.mBtnCancel);
				mBtnComplete = (Button)rlRoot.findViewById(R.id.mBtnComplete);
				mRlDowning = (RelativeLayout)rlRoot.findViewById(R.id.mRlDowning);
				
				progressBar = (ProgressBar)rlRoot.findViewById(R.id.mPbDown);
				
				rlRoot.findViewById(R.id.transSpace).setOnTouchListener(DictFloatView.this);
				mBtnDown.setOnClickListener(this);
				mBtnCancel.setOnClickListener(this);
				mBtnComplete.setOnClickListener(this);
			}
		}
		
		/**
		 * If either dictionary is marked downloading, it registers a task once for each such
		 * dictionary, counts the other as 100 so the average works, and starts polling. Otherwise
		 * it shows the title and download button. The complete button is hidden in both cases.
		 */
		private void refreshVisibility() {
			boolean downloading = dictPrimary.isDowning || dictSecondary.isDowning;
			int viewVis1;
			int viewVis2;
			if (downloading) {
				// The URL guard keeps repeated calls from adding the same task twice.
				if (dictPrimary.isDowning && taskUrlPrimary == null) {
					taskUrlPrimary = DownloadTaskFactory.addTask(dictPrimary.id, dictPrimary.url, 
							new WordDictManager.DictDownloadTask(dictPrimary.id));
				} else if (!dictPrimary.isDowning) progressPrimary = 100;
				if (dictSecondary.isDowning && taskUrlSecondary == null) {
					taskUrlSecondary = DownloadTaskFactory.addTask(dictSecondary.id, dictSecondary.url, 
							new WordDictManager.DictDownloadTask(dictSecondary.id));
				} else if (!dictSecondary.isDowning) progressSecondary = 100;
				
				viewVis1 = View.GONE;
				viewVis2 = View.VISIBLE;
				scheduleProgress(0);
				// The size shown is the sum of both files, even when one is already current.
				mTvDownDesc.setText("正在下载 (" + (dictPrimary.filesize + dictSecondary.filesize) + "M)");
			} else {
				viewVis1 = View.VISIBLE;
				viewVis2 = View.GONE;
			}
			mBtnCancel.setVisibility(viewVis2);
			mRlDowning.setVisibility(viewVis2);
			mBtnComplete.setVisibility(View.GONE);
			tvTitle.setVisibility(viewVis1);
			mBtnDown.setVisibility(viewVis1);
		}
		
		/**
		 * Removing the pending callback first keeps at most one poll queued. With no task tracked
		 * it only cancels, which is how cancel and reset stop polling.
		 */
		private void scheduleProgress(int delay) {
			// tvTitle serves only as the handler for the posted polls.
			tvTitle.removeCallbacks(this);
			if (taskUrlPrimary != null || taskUrlSecondary != null) {
				if (delay < 1) tvTitle.post(this);
				else tvTitle.postDelayed(this, delay);
			}
		}
		
		/**
		 * Reads both progress values, then repeats every 500 ms while updateProgress asks for
		 * more.
		 */
		@Override
		public void run() {
			if (taskUrlPrimary == null && taskUrlSecondary == null) return;
			
			if (taskUrlPrimary != null) 
				progressPrimary = DownloadController.getProgress(taskUrlPrimary);
			if (taskUrlSecondary != null) 
				progressSecondary = DownloadController.getProgress(taskUrlSecondary);
			boolean schedule = updateProgress();
			if (schedule) scheduleProgress(500);
		}
		
		/**
		 * Returns true to keep polling. A failure or an average of 100 returns false.
		 */
		private boolean updateProgress() {
			// A failure on either side stops both. Both records are saved as not downloading, and
			// the panel returns to the download button with a retry title.
			if (progressPrimary < 0 || progressSecondary < 0) {
				Logger.i( TAG, "下载失败");
				taskUrlPrimary = null;
				taskUrlSecondary = null;
				dictPrimary.isDowning = false;
				dictSecondary.isDowning = false;
				CnDic.saveDictBean(dictSecondary);
				CnDic.saveDictBean(dictPrimary);
				refreshVisibility();
				tvTitle.setText("网络不太好，下载失败了，重试一下?");
				if (rlRoot != null && rlRoot.getVisibility() != View.VISIBLE) {
					ToastUtils.showShortToast("网络不太好，下载失败了，重试一下?");
				}
				return false;
			}
			
			// Setting localTime to update_time marks the dictionary current, so startDownload
			// skips it next time.
			if (progressPrimary == 100 && dictPrimary.isDowning) {
				Logger.i( TAG, "下载完成 >>> ");
				dictPrimary.localTime = dictPrimary.update_time;
				dictPrimary.isDowning = false;
				CnDic.saveDictBean(dictPrimary);
				taskUrlPrimary = null;
			}
			if (progressSecondary == 100 && dictSecondary.isDowning) {
				Logger.i( TAG, "下载完成 >>> ");
				dictSecondary.localTime = dictSecondary.update_time;
				dictSecondary.isDowning = false;
				CnDic.saveDictBean(dictSecondary);
				taskUrlSecondary = null;
			}
			// Example: primary at 100 and secondary at 40 give 70%.
			final int progress = (progressPrimary + progressSecondary) / 2;
			if (progressBar.getProgress() != progress) {
				progressBar.setProgress(progress);
				mTvDownPro.setText(progress + "%");
			}
			if (progress < 100) return true;
			// If the panel is hidden the user gets a toast instead of the completion text.
			if (rlRoot != null && rlRoot.getVisibility() != View.VISIBLE) {
				ToastUtils.showShortToast("词典下载完成");
			} else {
				mTvDown.setText("下载完成！");
				mTvDownHide.setText("( 点击单词即可查看词典解释 )");
				mBtnComplete.setVisibility(View.VISIBLE);
				mBtnCancel.setVisibility(View.INVISIBLE);
			}
			return false;
		}
		
		/**
		 * Detaches the panel and drops its root so the next inflateViews builds a new one.
		 */
		private void dismiss() {
			if (rlRoot != null) {
				RelativeLayout rlTemp = (RelativeLayout) rlRoot.getParent();
				if (rlTemp != null) rlTemp.removeView(rlRoot);
				rlRoot.findViewById(R.id.transSpace).setOnTouchListener(null);
				rlRoot = null;
			}
		}
		
		/**
		 * Cancel stops and removes both tracked tasks, then falls through to hide.
		 */
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.mBtnCancel:
				Analytics.onEvent("tj_word_list", "取消下载");
				if (taskUrlPrimary != null) {
					dictPrimary.isDowning = false;
					CnDic.saveDictBean(dictPrimary);
					DownloadController.remove(taskUrlPrimary);
					taskUrlPrimary = null;
				}
				if (taskUrlSecondary != null) {
					dictSecondary.isDowning = false;
					CnDic.saveDictBean(dictSecondary);
					DownloadController.remove(taskUrlSecondary);
					taskUrlSecondary = null;
				}
				// Both URLs are null by now, so this only removes a queued poll.
				scheduleProgress(0);
			// The complete and arrow buttons only hide the panel.
			case R.id.mBtnComplete:
			case R.id.rlArrows:
				hide();
				break;
			// Starts at once on WiFi and asks first on mobile data; with no connection only a
			// toast shows.
			case R.id.mBtnDown:
				Analytics.onEvent("tj_word_list", "立即下载");
				Context context = mBtnDown.getContext();
				if (NetUtil.isWIFIConnection(context)) {
					startDownload();
				} else if (NetUtil.isMobileConnection(context)) {
					promptMobileData();
				} else {
					ToastUtils.showShortToast(R.string.download_net_err);
				}
				break;
			}
		}
		
		/**
		 * Stops polling without removing the downloads from DownloadController.
		 */
		public void reset() {
			taskUrlPrimary = null;
			taskUrlSecondary = null;
			scheduleProgress(0);
		}
		
		/**
		 * Marks a dictionary for download only when its local time differs from the server's
		 * update time; a current one counts as 100. If both are current, refreshVisibility shows
		 * the download button again.
		 */
		public void startDownload() {
			if (dictPrimary.localTime != dictPrimary.update_time) {
				dictPrimary.isDowning = true;
				CnDic.saveDictBean(dictPrimary);
			} else progressPrimary = 100;
			if (dictSecondary.localTime != dictSecondary.update_time) {
				dictSecondary.isDowning = true;
				CnDic.saveDictBean(dictSecondary);
			} else progressSecondary = 100;
			refreshVisibility();
		}
	}
}
