/*
 * Lists a teacher's recorded missions, with playback, likes, PK challenges and opening the lesson.
 * Playback and the item list come from AudioListAdapter; each row's RecordHolder handles the play,
 * like and PK buttons. The PK button checks the record's unlock flag and the user's coins before
 * it launches the passing screen. After a mission is unlocked elsewhere, markUnlocked updates the
 * matching rows.
 */
package com.telnevia.talk.profile;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dashe.tallkk.R;
import com.telnevia.talk.adapter.acc.RecordViewHolder;
import com.telnevia.talk.bean.acc.RecordBean;
import com.telnevia.talk.bean.lesson.MissionBean;
import com.telnevia.talk.cache.store.UserKeys.UserSession;
import com.telnevia.talk.home.LessonDetailFragment;
import com.telnevia.talk.home.PassingFragment;
import com.telnevia.talk.util.AnimationHelper;
import com.telnevia.talk.util.AudioListAdapter;
import com.telnevia.talk.util.DialogHelper;
import z.load.ImageRequest;
import app.frame.ActivityHost;
import app.frame.ActivityHost.ActivityLauncher;
import app.frame.Analytics;

import java.util.ArrayList;

public class TeacherRecordAdapter extends AudioListAdapter<RecordBean> {

	private static final String PAGE_NAME = "tj_teacher_info";

	private String lessonId;
	private int mode = 0;
	private ActivityHost host;
	/**
	 * Set to the locked record whose PK was tapped, before the unlock dialog is shown.
	 */
	public RecordBean pendingRecord;

	private class RecordHolder extends RecordViewHolder {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.mIvPlay:
				Analytics.onEvent(PAGE_NAME, "录音-播放");
				TeacherRecordAdapter.this.play(record.missionVoice, position, v);
				break;
			case R.id.mRlPraise:
				// 如果赞过则取消，否则加一
				Analytics.onEvent(PAGE_NAME, "录音-赞");
				// p is the change in the like count and is sent to the server. For example, a
				// liked record with 5 likes goes to 4 and is sent -1.
				int p = 0;
				if (record.likeStatus) {
					p = -1;
					AnimationHelper.switchImage(praiseIcon, R.drawable.icon_praise_big_press, R.drawable.icon_praise_normal);
				} else {
					AnimationHelper.switchImage(praiseIcon, R.drawable.icon_praise_normal, R.drawable.icon_praise_big_press);

					p = 1;
				}
				record.likeStatus = !record.likeStatus;
				record.likeNum = record.likeNum + p;
				// A count of zero or less shows the word "赞" instead of a number.
				likeNumView.setText(record.likeNum <= 0 ? "赞" : (record.likeNum + " "));
				submitScore(p);
				break;
			case R.id.mLlPK:
				Analytics.onEvent(PAGE_NAME, "录音-PK");

				// An unlock value of 0 shows the unlock dialog, and 1 starts a PK; any other value
				// does nothing.
				if (record.unlock == 0) {
					// 需要先解锁关卡
					pendingRecord = record;
					if (host != null) {
						host.showDialog(8506, DialogHelper.createDialog(host.getContext(), "取消",
								"去解锁", "亲~您还没有解锁关卡《" + record.cnName + "》，解锁后再来找我PK吧！", 3000),
								false, R.style.SpecialDialog);
					}
				} else if (record.unlock == 1) {
					// 学币不足时提示
					if (UserSession.getUser().curGold < 10) {
						if (host != null) {
							host.showToast(host.getResources().getString(R.string.cannot_pk));
						}
						return;
					}

					MyRecordFragment.markRecordStarted();

					// Only a TeacherInfoFragment host also opens the record player before the
					// passing screen starts.
					if (host instanceof TeacherInfoFragment) {
						((TeacherInfoFragment) host).showRecordPlayer(record);
					}

					new ActivityLauncher(host, new PassingFragment()).put("missionId", record.missionId)
							.put("pass_mode", 1).start();
				}
				break;
			}
		}

	}

	/**
	 * Items start as an empty list with capacity 8; pageLoader is kept as the adapter's listener.
	 */
	public TeacherRecordAdapter(ActivityHost host, ImageRequest pageLoader) {
		this.host = host;
		this.listener = pageLoader;
		items = new ArrayList<RecordBean>(8);
	}

	public void setLessonId(String lessonId) {
		this.lessonId = lessonId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RecordHolder holder;
		// New rows get a new holder; recycled rows reuse the holder stored as the view's tag.
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(), R.layout.item_tea_myrecord, null);
			holder = new RecordHolder();
			holder.bindViews(convertView, mode, lessonId);
		} else
			holder = (RecordHolder) convertView.getTag();
		holder.bind(position, itemAt(position));
		// The playing row may be a recycled one, so its views are handed over on every bind.
		if (position == this.playingIndex) {
			playerViews.setViews((ImageView) convertView.findViewById(R.id.mIvLoading),
					(ImageView) convertView.findViewById(R.id.mIvPlay),
					(ProgressBar) convertView.findViewById(R.id.mPbPlay),
					convertView.findViewById(R.id.mRedPb)).setResIds(R.drawable.icon_ranking_stop,
					R.drawable.icon_ranking_play);
		}
		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position) {
		Analytics.onEvent(PAGE_NAME, "录音Item");
		if (host == null) {
			return;
		}

		Object item = items.get(position);
		// The null and type checks ignore clicks on empty slots.
		if (item == null || !(item instanceof RecordBean)) {
			return;
		}

		RecordBean record = (RecordBean) item;
		// 跳转到课程详情
		new ActivityLauncher(host, new LessonDetailFragment()).put("lessonId", record.lessonId)
				.put("missionId", record.missionId).start();
	}

	/**
	 * 把该关卡的录音标记为已解锁
	 * 
	 * @param mission 已解锁的关卡
	 */
	public void markUnlocked(MissionBean mission) {
		if (mission == null) {
			return;
		}
		RecordBean item;
		// Every locked record for the mission is flipped to 1, so a later PK tap starts the
		// challenge instead of showing the dialog. The list is refreshed after each match.
		for (int i = 0; i < items.size(); i++) {
			item = items.get(i);
			if (item.unlock == 0 && item.missionId.equals(mission.missionId)) {
				items.get(i).unlock = 1;
				adapter.notifyDataSetChanged();
			}
		}
	}

}
