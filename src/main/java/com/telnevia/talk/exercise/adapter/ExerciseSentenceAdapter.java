/*
 * Lists the current lesson's sentences from the LessonManager singleton. One selected row hosts
 * the shared ExerciseItemView. getView recycles rows through SentenceHolder and records in holders
 * which holder shows which position. bindHolder then binds the selected row with the manager's
 * current sentence and every other row with data loaded for its own position. type picks the score
 * set: 2 uses the hard fields and anything else the exercise ones. setExerciseView must be called
 * before any row is bound or setType runs, because both use exerciseView without a null check.
 */
package com.telnevia.talk.exercise.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.bean.lesson.SentenceBean;
import com.telnevia.talk.core.LessonManager;
import com.telnevia.talk.core.LessonManager.SentenceData;
import com.telnevia.talk.view.ExerciseItemView;
import com.telnevia.talk.view.customtextview.KeyWordTextView;
import com.telnevia.talk.view.customtextview.KeyWordTextView.DicListener;
import app.frame.Closeables;

/**
 * 共用的绘制句子列表的adapter
 */
public abstract class ExerciseSentenceAdapter extends BaseAdapter {

	public final static int ROLE_MAN_WOMAN = 1;
	public final static int ROLE_MAN_MAN = 2;
	public final static int ROLE_WOMAN_WOMAN = 3;
	public final static int ROLE_MAN_WOMAN_B = 4;
	public final static int ROLE_WOMAN_MAN = 5;
	public final static int ROLE_MAN_WOMAN_C = 6;
	public final static int ROLE_WOMAN_MAN_B = 7;
	public final static int ROLE_CHILD_MAN = 8;
	public final static int ROLE_CHILD_WOMAN = 9;
	public final static int ROLE_MAN_CHILD = 10;
	public final static int ROLE_WOMAN_CHILD = 11;
	public final static int ROLE_CHILD_CHILD = 12;
	public final static int ROLE_ANIMAL_MAN = 13;
	public final static int ROLE_ANIMAL_WOMAN = 14;
	public final static int ROLE_MAN_ANIMAL = 15;
	public final static int ROLE_WOMAN_ANIMAL = 16;
	public final static int ROLE_ANIMAL_CHILD = 17;
	public final static int ROLE_CHILD_ANIMAL = 18;
	public final static int ROLE_ANIMAL_ANIMAL = 19;
	public final static int ROLE_NONE = 20;

	/**
	 * Writes the two speakers' avatar drawables into avatarIds[0] and avatarIds[1], so the array
	 * needs at least two slots. ROLE_NONE writes zeros, which getView and bindSentence read as "no
	 * photos". Any value outside 1..20 falls back to the man and woman pair.
	 */
	public static void fillAvatarIds(int dialogRole, int[] avatarIds) {
		switch (dialogRole) {
		case ExerciseSentenceAdapter.ROLE_MAN_WOMAN:
			avatarIds[0] = R.drawable.icon_man1;
			avatarIds[1] = R.drawable.icon_women1;
			break;
		case ExerciseSentenceAdapter.ROLE_MAN_MAN:
			avatarIds[0] = R.drawable.icon_man1;
			avatarIds[1] = R.drawable.icon_man2;
			break;
		case ExerciseSentenceAdapter.ROLE_WOMAN_WOMAN:
			avatarIds[0] = R.drawable.icon_women1;
			avatarIds[1] = R.drawable.icon_women2;
			break;
		case ExerciseSentenceAdapter.ROLE_MAN_WOMAN_B:
			avatarIds[0] = R.drawable.icon_man1;
			avatarIds[1] = R.drawable.icon_women1;
			break;
		case ExerciseSentenceAdapter.ROLE_WOMAN_MAN:
			avatarIds[0] = R.drawable.icon_women1;
			avatarIds[1] = R.drawable.icon_man1;
			break;
		case ExerciseSentenceAdapter.ROLE_MAN_WOMAN_C:
			avatarIds[0] = R.drawable.icon_man1;
			avatarIds[1] = R.drawable.icon_women1;
			break;
		case ExerciseSentenceAdapter.ROLE_WOMAN_MAN_B:
			avatarIds[0] = R.drawable.icon_women1;
			avatarIds[1] = R.drawable.icon_man1;
			break;
		case ExerciseSentenceAdapter.ROLE_CHILD_MAN:
			avatarIds[0] = R.drawable.icon_child_wm;
			avatarIds[1] = R.drawable.icon_man1;
			break;
		case ExerciseSentenceAdapter.ROLE_CHILD_WOMAN:
			avatarIds[0] = R.drawable.icon_child_wm;
			avatarIds[1] = R.drawable.icon_women1;
			break;
		case ExerciseSentenceAdapter.ROLE_MAN_CHILD:
			avatarIds[0] = R.drawable.icon_man1;
			avatarIds[1] = R.drawable.icon_child_wm;
			break;
		case ExerciseSentenceAdapter.ROLE_WOMAN_CHILD:
			avatarIds[0] = R.drawable.icon_women1;
			avatarIds[1] = R.drawable.icon_child_wm;
			break;
		case ExerciseSentenceAdapter.ROLE_CHILD_CHILD:
			avatarIds[0] = R.drawable.icon_child_wm;
			avatarIds[1] = R.drawable.icon_child_man;
			break;
		case ExerciseSentenceAdapter.ROLE_ANIMAL_MAN:
			avatarIds[0] = R.drawable.icon_animal01;
			avatarIds[1] = R.drawable.icon_man1;
			break;
		case ExerciseSentenceAdapter.ROLE_ANIMAL_WOMAN:
			avatarIds[0] = R.drawable.icon_animal01;
			avatarIds[1] = R.drawable.icon_women1;
			break;
		case ExerciseSentenceAdapter.ROLE_MAN_ANIMAL:
			avatarIds[0] = R.drawable.icon_man1;
			avatarIds[1] = R.drawable.icon_animal01;
			break;
		case ExerciseSentenceAdapter.ROLE_WOMAN_ANIMAL:
			avatarIds[0] = R.drawable.icon_women1;
			avatarIds[1] = R.drawable.icon_animal01;
			break;
		case ExerciseSentenceAdapter.ROLE_ANIMAL_CHILD:
			avatarIds[0] = R.drawable.icon_animal01;
			avatarIds[1] = R.drawable.icon_child_wm;
			break;
		case ExerciseSentenceAdapter.ROLE_CHILD_ANIMAL:
			avatarIds[0] = R.drawable.icon_child_wm;
			avatarIds[1] = R.drawable.icon_animal01;
			break;
		case ExerciseSentenceAdapter.ROLE_ANIMAL_ANIMAL:
			avatarIds[0] = R.drawable.icon_animal01;
			avatarIds[1] = R.drawable.icon_animal02;
			break;
		case ExerciseSentenceAdapter.ROLE_NONE:
			avatarIds[0] = 0;
			avatarIds[1] = 0;
			break;
		default:
			avatarIds[0] = R.drawable.icon_man1;
			avatarIds[1] = R.drawable.icon_women1;
			break;
		}
	}

	private static final String TAG = ExerciseSentenceAdapter.class
			.getSimpleName();

	private Context context;

	/**
	 * Filled only in the constructor, so a later change of dialog role is not reflected.
	 */
	private int[] avatarIds = new int[2];

	/**
	 * Index of the selected sentence, whose row gets exerciseView. Starts at 0.
	 */
	private int position = 0;

	private float textSize;
	private int greenColor;
	private int blackColor;
	private int redColor;
	private LessonManager core;
	private ExerciseItemView exerciseView = null;

	/**
	 * Maps each position to the holder last bound to it. A holder's entry is removed when the
	 * holder is reused for another position.
	 */
	private SparseArray<SentenceHolder> holders = new SparseArray<SentenceHolder>();
	private int type = 1;
	private DicListener dicListener = null;

	public static class SentenceHolder {
		public KeyWordTextView contentText;
		public TextView cnText;
		public TextView scoreText;
		public TextView coinText;
		public ImageView photoView;
		public RelativeLayout opLayout;
		public ImageView scoreIcon;
		public RelativeLayout sentenceLayout;
		public int position;
		public View itemView;

		public void bindViews(View convertView) {
			itemView = convertView;
			opLayout = (RelativeLayout) convertView.findViewById(R.id.rl_op);
			contentText = (KeyWordTextView) convertView
					.findViewById(R.id.mTvEn);
			cnText = (TextView) convertView.findViewById(R.id.mTvCn);
			scoreText = (TextView) convertView.findViewById(R.id.mTVScore);
			coinText = (TextView) convertView.findViewById(R.id.mTVCoin);
			photoView = (ImageView) convertView
					.findViewById(R.id.mIvExephoto);
			scoreIcon = (ImageView) convertView
					.findViewById(R.id.mIVScore);
			sentenceLayout = (RelativeLayout) convertView
					.findViewById(R.id.mRlSentence);
		}

		/**
		 * @param listener
		 * @param highLight
		 *            关键词标绿
		 * @param dicWord
		 *            关键词点击
		 * @param bad
		 *            未识别
		 */
		public void setDicAndColors(DicListener listener, int highLight,
				int dicWord, int bad) {
			contentText.setOnDicListener(listener);
			contentText.setColors(highLight, dicWord, bad);
		}

		/**
		 * Moves the shared view into this row. If the view sits in another row, all children of
		 * that parent are removed first, because a view can have only one parent. A row with the
		 * view gets a white background and text movement; a row without it gets the gray
		 * background and no movement. opView's parent must be a RelativeLayout or null.
		 */
		public void attachPhoto(View opView, boolean down) {
			if (opView != null) {
				RelativeLayout p = (RelativeLayout) opView.getParent();
				if (p != opLayout) {
					if (p != null)
						p.removeAllViews();
					opLayout.addView(opView);
				}
				sentenceLayout.setBackgroundResource(R.color.white);
				contentText.setMovementEnabled(true);
			} else {
				opLayout.removeAllViews();
				sentenceLayout.setBackgroundResource(R.color.gray_main_back);
				contentText.setMovementEnabled(false);
			}
		}

		public void setCoin(int coin) {
			// The coin shown is 5 minus the gold already earned, so gold 2 shows 3, and gold 5 or
			// more hides it. INVISIBLE keeps the slot's space.
			if (coin > 0) {
				coinText.setText(coin + "");
				coinText.setVisibility(View.VISIBLE);
			} else {
				coinText.setVisibility(View.INVISIBLE);
			}
		}

		public void setScore(int score) {
			// A negative score means not scored and hides both views. Scores of 80 and up show in
			// green and 60 to 79 in deep yellow; for example, 75 shows "75" in deep yellow. Below
			// 60, the failure icon replaces the number.
			if (score > -1) {
				if (score >= 60) {
					int colorid = score >= 80 ? R.color.green3
							: (score >= 60 ? R.color.bg_ty_yellow_deep
									: R.color.red7);
					Closeables.ViewHelper.setTextColor(scoreText,
							colorid);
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
				scoreIcon.setVisibility(View.INVISIBLE);
			}
		}

		public void setScores(int[] scores, int type) {
			contentText.setScore(scores);
			contentText.renderHighlighted(type == 2);
		}

		public void bindSentence(View opView, SentenceBean bean,
				SentenceData data, int avatarIds[], int type) {
			// With ROLE_NONE both ids are 0, so the photo is left unchanged; getView hides its
			// column instead. Rows 0, 2 and 4 get the first speaker.
			if (avatarIds[0] != 0) {
				// 奇偶行交替显示两个角色的头像
				photoView.setImageResource(avatarIds[position & 1]);
			}
			contentText.setData(data.words, null);
			cnText.setText(bean.sentenceCn);
			// Attaches the shared view when opView is given and clears the slot otherwise, so the
			// row's styling follows selection.
			attachPhoto(opView, false);
			bindGold(bean, data, type);
		}

		public void bindGold(SentenceBean bean, SentenceData data, int type) {
			if (type == 2) {
				setCoin(5 - bean.hardGold);
				setScore(data.hardScore);
				setScores(data.hardScores, type);
			} else {
				setCoin(5 - bean.curGold);
				setScore(data.exeScore);
				setScores(data.exeScores, type);
			}
		}
	}

	public ExerciseSentenceAdapter(Context context, DicListener dicListener) {
		this.context = context;
		// 12 dp in pixels, used as left padding when photos are hidden: at density 2.0 this is 24
		// px.
		textSize = 12.0f * this.context.getResources().getDisplayMetrics().density;
		greenColor = context.getResources().getColor(R.color.green3);
		blackColor = 0xff000000;
		redColor = context.getResources().getColor(R.color.red7);
		core = LessonManager.getInstance();
		this.dicListener = dicListener;
		fillAvatarIds(core.getDialogRole(), avatarIds);
	}

	public SentenceHolder getHolder(int position) {
		return holders.get(position);
	}

	public void setExerciseView(ExerciseItemView view) {
		exerciseView = view;
	}

	public void setPosition(int position) {
		// Only a change is forwarded to the manager. Rows change on screen only when getView next
		// runs, for example after notifyDataSetChanged.
		if (this.position != position) {
			this.position = position;
			core.selectSentence(position);
		}
	}

	public int getPosition() {
		return position;
	}

	@Override
	public int getCount() {
		return core.getSentenceCount();
	}

	@Override
	public Object getItem(int position) {
		return core.getSentence(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SentenceHolder holder;
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(),
					R.layout.item_sentence_exe, null);
			holder = new SentenceHolder();
			convertView.setTag(holder);
			holder.bindViews(convertView);
			// When the role has no avatars, this hides the photo column and indents the sentence.
			// It is done once per inflated view, since avatarIds does not change after
			// construction.
			if (avatarIds[0] == 0) {
				Closeables.ViewHelper.setVisibility(convertView, R.id.mLlPhoto,
						View.GONE);
				convertView
						.findViewById(R.id.mLlSen)
						.setPadding((int) textSize, 0, 0, 0);
			}
			holder.setDicAndColors(dicListener, greenColor, blackColor, redColor);
		} else {
			holder = (SentenceHolder) convertView.getTag();
			// A recycled holder that moves to a new position drops its old mapping, so no two
			// positions point at one holder.
			if (position != holder.position) {
				holders.remove(holder.position);
			}
		}
		holder.position = position;
		holders.put(position, holder);
		bindHolder(this.position == position, holder);
		return convertView;
	}

	/**
	 * @param isInterested
	 *            (是否当前句子)
	 * @param holder
	 */
	protected void bindHolder(boolean isInterested, SentenceHolder holder) {
		// The selected row binds the manager's current sentence and data and takes exerciseView
		// into its slot. Every other row loads data for its own position and is released from
		// exerciseView, which covers a holder that showed the selected row before it was recycled.
		if (isInterested) {
			exerciseView.markHelpShown();
			exerciseView.setHolders(holder);
			holder.bindSentence(exerciseView, core.getCurrentSentence(),
					core.getCurrentSentenceData(), avatarIds, type);
		} else {
			holder.bindSentence(null, core.getSentence(holder.position),
					core.loadSentenceData(holder.position, true), avatarIds,
					type);
			exerciseView.releaseHolder(holder);

		}
	}

	public void setType(int type) {
		// Type 1 selects lesson key "exe" and any other value selects "hard". The full redraw then
		// rebinds every row with the matching gold and score fields.
		ExerciseItemView view = exerciseView;
		this.type = type;
		view.setType(type);
		core.setLessonKey(type == 1 ? "exe" : "hard");
		notifyDataSetChanged();
	}

	protected abstract void onItemReady(int position, View item);

}
