/*
 * Lists the lesson's sentences from the shared LessonManager, highlighting the selected one and
 * showing its score and per-word scores. holders maps visible positions to view holders so
 * playback callbacks can find the selected row's progress bar, and getView keeps that map current
 * as rows are recycled. playSentence selects a sentence, scrolls it near the top and posts
 * PlayAfterScrollTask, whose player reports back through PlaybackListener. One ProgressAnimator
 * follows the playing row between recycled bars. Subclasses handle keyword touches and the end of
 * playback.
 */
package com.telnevia.talk.exercise.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.frame.Closeables;

import com.dashe.tallkk.R;
import com.telnevia.talk.bean.lesson.SentenceBean;
import com.telnevia.talk.core.LessonManager;
import com.telnevia.talk.util.MediaPlayerHelper;
import com.telnevia.talk.view.ProgressAnimator;
import com.telnevia.talk.view.customtextview.KeyWordTextView;

public abstract class SentenceAdapter extends BaseAdapter {
    /**
     * The current sentence's player, cleared on finish and in stopAll. getView uses it to decide
     * whether to attach the progress animator.
     */
    MediaPlayer player = null;
    //cus:列表循环播放
    public boolean autoPlay = false;

	private int highlightColor, normalColor, wrongColor;
    Context context;
	/**
	 * Position-to-holder map for on-screen rows. An entry is removed when its holder is reused for
	 * another position.
	 */
	SparseArray<SentenceViewHolder> holders = new SparseArray<>();
	private KeyWordTextView.KeywordListener keywordListener = new KeywordListenerAdapter(this);

	MediaPlayerHelper.PlayCallback playbackListener = new PlaybackListener(this);
	protected abstract void onKeywordTouch(View v, Rect info, String word);
	LessonManager engine;
	private ListView listView;


    /**
     * 播放完毕.
     */
    public abstract void onAllDone();


	public SentenceAdapter(Context context) {
		super();
		this.context = context;
		highlightColor = context.getResources().getColor(R.color.green3);
		normalColor = 0xFF000000;
		wrongColor = context.getResources().getColor(R.color.red7);
		engine = LessonManager.getInstance();
        //cus：选择第0即可
		engine.selectSentence(0);
    }

    public int getCount() {
		return engine.getSentenceCount();
	}

	public Object getItem(int position) {
		return engine.getSentence(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		SentenceViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_sentence_pass_through, null);
			holder = new SentenceViewHolder();
			convertView.setTag(holder);
			holder.bindItemViews(convertView);
			holder.setKeywordStyle(keywordListener, highlightColor, normalColor, wrongColor);
		} else {
			holder = (SentenceViewHolder) convertView.getTag();
			// A recycled holder that showed the playing sentence loses the animator before it
			// displays another row.
			if (position != holder.position) {
				if (player != null && holder.position == engine.getSentenceIndex()) {
					playController.detach();
				}
	            //cus:清理老的复用位置.
				holders.remove(holder.position);
			}
		}
		// Only the selected row shows a bar: live progress while playing, otherwise 0.
		if (position == engine.getSentenceIndex()) {
			if (player != null) {
				playController.attach(holder.playProgress);
			} else {
				holder.playProgress.setProgress(0);
			}
			holder.playProgress.setVisibility(View.VISIBLE);
			holder.itemLayout.setBackgroundResource(R.color.white);
		} else {
			holder.playProgress.setVisibility(View.GONE);
			holder.itemLayout.setBackgroundResource(android.R.color.transparent);
		}
        //cus:复写位置
        holder.position = position;
        //cus:绑定新的位置
		holders.put(position, holder);
        //cus:绑定此view 的句子数据.
		holder.bindSentence(null, engine.getSentence(holder.position), engine.loadSentenceData(holder.position, false), engine.getDialogRole());
		return convertView;
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	/**
	 * Passing -1 replays the current sentence, wrapping from the last to the first. With 5
	 * sentences, current 4 gives 0 and current 2 gives 2.
	 */
	public void playSentence(int index, boolean autoPlay) {


        //cus:自动播放，1 恰巧是最后一个位置？， 自动切换到0
		if (index == -1) {
			index = engine.getSentenceIndex();
			if (index == engine.getSentenceCount() - 1) {
				index = 0;
			}
		}

        //cus：2 取消定时器
		if (playController != null) {
			playController.stop();
		}

        //播放结束
		if (index == engine.getSentenceCount()) {
			this.autoPlay = false;
			onAllDone();
			return;
		}
		// Selecting and refreshing before the scroll highlights the new row. Playback is posted so
		// it runs after the list has handled the scroll.
		engine.selectSentence(index);
		notifyDataSetChanged();
        //cus: 3  赋值
		this.autoPlay = autoPlay;
        //cus:4 滑动.  该方法从第一个显示的条目，滑动到index,距离顶部200px
		listView.setSelectionFromTop(index, 200);
        //cus:post 滑动完毕后，再执行播放操作.
		listView.post(new PlayAfterScrollTask(this));
	}

    /**
     * The player's duration sizes the progress animation. If starting fails, the animator stops,
     * and auto-play ends with onAllDone.
     */
    void startPlayback(MediaPlayer mp, ProgressBar mPbPlay) {
        try {
            int duration = mp.getDuration();
            playController.start(mPbPlay, duration);
            mp.start();
        } catch (Exception e) {
            Log.w("SentenceAdapter", "Sentence playback could not start", e);
            playController.stop();
            if (autoPlay) {
                autoPlay = false;
                onAllDone();
            }
        }
    }

    /**
     * Clears the player and auto-play before stopping media, so a later finish callback does not
     * chain on to another sentence.
     */
    public void stopAll() {
        player = null;
        autoPlay = false;
        if (playController != null) {
            playController.stop();
        }
        MediaPlayerHelper.stopPlayback(true);
    }

	public static class SentenceViewHolder {
		public View itemView;
        public int position;
		public LinearLayout sentenceLayout;
		public RelativeLayout itemLayout;
		public KeyWordTextView enText;
		public TextView cnText;
		public ImageView scoreIcon;
		public TextView scoreText;
		public ProgressBar playProgress;

		public void bindItemViews(View convertView) {
			this.itemView = convertView;
			enText = (KeyWordTextView) convertView.findViewById(R.id.mTvEn);
			cnText = (TextView) convertView.findViewById(R.id.mTvCn);
			scoreText = (TextView) convertView.findViewById(R.id.mTVScore);
			scoreIcon = (ImageView) convertView.findViewById(R.id.mIVScore);
			playProgress = (ProgressBar) convertView.findViewById(R.id.mPbPlay);
			sentenceLayout = (LinearLayout) convertView.findViewById(R.id.ll_sentence);
			itemLayout = (RelativeLayout) convertView.findViewById(R.id.mRlItem);
		}

		public void setKeywordStyle(KeyWordTextView.KeywordListener keywordListener, int highlightColor, int normalColor, int wrongColor) {
			enText.setOnKeywordListener(keywordListener);
			enText.setColors(highlightColor, normalColor, wrongColor);
		}

		/**
		 * For example, 85 shows green text, 70 yellow text, and 45 the failure icon. Any negative
		 * score hides the text but keeps its space.
		 */
		public void setScoreText(int score) {
			if (score > -1) {
				if (score >= 60) {
					int res = R.color.bg_ty_yellow_deep;
					if (score < 60) {
						res = R.color.red7;
					} else if (score >= 80) {
						res = R.color.green3;
					}
					Closeables.ViewHelper.setTextColor(scoreText, res);
					scoreText.setText(score + "");
					scoreText.setVisibility(View.VISIBLE);
					scoreIcon.setVisibility(View.GONE);
				} else {
					scoreText.setVisibility(View.GONE);
					scoreIcon.setVisibility(View.VISIBLE);
					scoreIcon.setImageResource(R.drawable.icon_sentence_failed);
				}
			} else {
				scoreText.setVisibility(View.INVISIBLE);
			}
		}

		public void setScores(int[] scores) {
			enText.setScore(scores);
			enText.renderPlain();
		}

		public void showScore(SentenceBean bean, LessonManager.SentenceData story) {
			setScoreText(story.exeScore);
			setScores(story.exeScores);
		}

		public void bindSentence(View convertView, SentenceBean entity, LessonManager.SentenceData story, int engineStatus) {
			enText.setData(story.words, null);
			cnText.setText(entity.sentenceCn);
			showScore(entity, story);
		}
	}

	/**
	 * Shared progress animator for whichever row is playing, created along with the adapter.
	 */
	ProgressAnimator playController = new ProgressAnimator();
}
