/*
 * Fills item_openclass_recommend rows from LessonListClassBean items, with one ViewHolder2 kept in
 * each recycled row's tag. Each bind sets the title, time, lesson count, cover, teacher and a
 * fixed "系统班" tag. It then posts a TagMarginAdjuster that sets the tag margin once the title is
 * laid out. Tapping the row logs an event under pageTag and opens BuyRecordFragment with the
 * lesson's name and classId.
 */
package com.telnevia.talk.openclass;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.bean.openclass.LessonListClassBean;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.telnevia.talk.view.FlowLayout;
import com.talk51.afast.view.RecycleImageView;

import java.util.ArrayList;

import app.adapter.BaseListAdapter;
import app.frame.ActivityHost;
import app.frame.Analytics;
import app.frame.Closeables;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/** 
 * 推荐课程适配器
 */
public class RecommendClassAdapter extends BaseListAdapter<LessonListClassBean> implements Closeables {
	
	
	private ActivityHost owner;
    private String pageTag;

	private DisplayImageOptions coverOptions;
	private DisplayImageOptions avatarOptions;
	
	/**
	 * Both image option sets are built once here and shared by every row.
	 */
	public RecommendClassAdapter(ActivityHost topFragment, String pageTag) {
		this.owner = topFragment;
		this.pageTag = pageTag;
		items = new ArrayList<LessonListClassBean>();
		int r = AppHolder.dpToPx(4);
		coverOptions = ImageLoaderHelper.buildOptions(
				R.drawable.bg_nine_patch_all_round, R.drawable.bg_nine_patch_all_round,
				R.drawable.bg_nine_patch_all_round, r, r, r, r);
		avatarOptions = ImageLoaderHelper.buildOptions(R.drawable.bg_nologin_person,
	                AppHolder.dpToPx(70));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder2 holder = null;
        // A new row gets a holder stored in its tag; a recycled row reuses the holder found there.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_openclass_recommend, null);
            holder = new ViewHolder2();
            holder.bindViews(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder2) convertView.getTag();
        }
        // An out-of-range index or a null item skips bind, so a recycled row keeps whatever it
        // showed before.
        if (position >= 0 && position < items.size()) {
        	if(items.get(position) != null)
        		holder.bind(items.get(position));
        }
        return convertView;
	}

	

	/**
	 * titleView and tagLayout are package-visible so TagMarginAdjuster can read them from the
	 * posted task.
	 */
	class ViewHolder2 implements View.OnClickListener, ParamKeys, ApiCallback {
		TextView titleView;
		private TextView classCountView, timeView, teacherView;
		private RecycleImageView coverView;
		private RecycleImageView avatarView;
		private View rootView;

		FlowLayout tagLayout;

		private ViewHolder2() {

		}

		private void bindViews(View convertView) {
			titleView = (TextView) convertView.findViewById(R.id.tv_title);
			classCountView = (TextView) convertView.findViewById(R.id.tv_class_count);
			timeView = (TextView) convertView.findViewById(R.id.tv_time);
			teacherView = (TextView) convertView.findViewById(R.id.tv_teacher);

			coverView = (RecycleImageView) convertView.findViewById(R.id.riv_cover);
			avatarView = (RecycleImageView) convertView.findViewById(R.id.riv_avatar);
			rootView = convertView.findViewById(R.id.rl_root);
			tagLayout = (FlowLayout) convertView.findViewById(R.id.mFlTag);

			rootView.setOnClickListener(this);

			// Every row shows the bought label and hides the price, currency and count views.
			convertView.findViewById(R.id.tv_bought).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.tv_price).setVisibility(View.GONE);
			convertView.findViewById(R.id.tv_rmb).setVisibility(View.GONE);
			convertView.findViewById(R.id.tv_num).setVisibility(View.GONE);
		}

		/**
		 * Replaced on each bind, so a recycled row opens the lesson it currently shows; it is null
		 * until the first bind.
		 */
		private LessonListClassBean lesson;

		private void bind(LessonListClassBean lesson) {
			this.lesson = lesson;
			titleView.setText(this.lesson.name);
			// Posted so the adjuster runs after layout, when the title's line count reflects the
			// new text.
			titleView.post(new TagMarginAdjuster(this));

			timeView.setText(this.lesson.classTime);

			// INVISIBLE keeps the view's space when there is no count; for example, 12 shows
			// "12次课".
			if (this.lesson.progressTotal <= 0) {
				classCountView.setVisibility(View.INVISIBLE);
			} else {
				classCountView.setVisibility(View.VISIBLE);
				classCountView.setText(this.lesson.progressTotal + "次课");
			}

			coverView.init(this.lesson.cover, coverOptions);

			if (this.lesson.teacherInfo != null) {
				avatarView.init(this.lesson.teacherInfo.avatar, avatarOptions);
				teacherView.setText(this.lesson.teacherInfo.name);
			} else {
				teacherView.setText("");
				// Without teacher info, the name is blanked and the placeholder avatar is shown.
				avatarView.init(R.drawable.bg_nologin_person, avatarOptions);
			}
			
			// Old tags are cleared first, so a recycled row ends up with exactly one tag.
			tagLayout.removeAllViews();
			TextView tv = (TextView) LayoutInflater.from(tagLayout.getContext())
					.inflate(R.layout.item_openclass_tag, tagLayout, false);
			tv.setText("系统班");
			tagLayout.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
				
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rl_root:
				Analytics.onEvent(pageTag, "系列课程");
				if(lesson != null)
					new ActivityHost.ActivityLauncher(owner, new BuyRecordFragment()).put("data", lesson.name).put("id", lesson.classId).start();
				break;
			default:
				break;
			}
		}

	}

}
