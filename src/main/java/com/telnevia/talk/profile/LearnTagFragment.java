/*
 * Lets the user pick an education level and a set of learning tags for it, then submits both to
 * the server. Tags for all five levels come from the cached user extra state, grouped by level in
 * tagsByLevel; picking a level copies that level's tags into levelTags for the grid and resets the
 * selection to the tags flagged as default. Grid clicks add or remove tags in selectedTags and
 * recolour the confirm button. Confirming sends the 1-based level and a comma-joined tag id
 * string; on success the cached tags are dropped, the returned learnTags value is stored and the
 * screen closes.
 */
package com.telnevia.talk.profile;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.bean.acc.UserExtra;
import com.telnevia.talk.cache.store.UserKeys;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.view.NoScrollGridView;
import app.database.RemoteDb;
import app.frame.ActivityHost;
import app.frame.Analytics;

import java.util.ArrayList;

/**
 * 用户初始化提交的学习标签界面
 *
 */
public class LearnTagFragment extends ActivityHost implements AdapterView.OnItemClickListener, RequestBuilder.RequestListener2 {
	public final static int REQUEST_CODE_LEARN_TAG = 0x2008;
	/** 提交标签请求的 id */
	private static final int NETWORK_ERROR_CODE = 0;
	/** 统计页面标识 */
	private static final String STAT_PAGE_KEY = "tj_learnning_tag";
	/** 当前选中等级 */
	private int selectedLevel;
	/** 设置等级的控件 */
	private TextView[] levelViews;
	/** 等级文字 */
	private String[] levelNames = {"小学", "初中", "高中", "大学", "上班族"};
	/** 单个等级的标签列表 */
	private ArrayList<UserExtra.LearnTag> levelTags;
	/** 用来服务，标签按等级对照的列表 */
	private ArrayList<ArrayList<UserExtra.LearnTag>> tagsByLevel;
	/** 用户选中的标签列表 */
	private ArrayList<UserExtra.LearnTag> selectedTags;
	/** 当前等级单个标签展示列表 */
	private NoScrollGridView tagGrid;
	private TextView confirmButton;
	private TagAdapter tagAdapter;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_learnning_tag, container, false);
			setPageName("兴趣选择");

			// 等级视图
			levelViews = new TextView[]{
					(TextView) findView(R.id.tv_level_0),
					(TextView) findView(R.id.tv_level_1),
					(TextView) findView(R.id.tv_level_2),
					(TextView) findView(R.id.tv_level_3),
					(TextView) findView(R.id.tv_level_4)
			};
			// Each level view's tag holds its index 0 to 4, which onClick uses to index
			// levelViews, tagsByLevel and levelNames.
			for (int i = 0; i < levelViews.length; i++) {
				levelViews[i].setTag(i);
			}
			tagGrid = (NoScrollGridView) findView(R.id.gv_tag);
			confirmButton = (TextView) findView(R.id.tv_confirm);

			levelTags = new ArrayList<>();
			selectedTags = new ArrayList<>();
			tagAdapter = new TagAdapter();

			tagGrid.setOnItemClickListener(this);
			tagGrid.setAdapter(tagAdapter);

			// 加载标签
			loadTags();

		}
		return rootView;
	}

	private void loadTags() {
		// 整个页面的缓存
		UserKeys.UserExtraState userExtraState = UserKeys.UserSession.getExtra(false);
		// The stored level is 1-based; an unset level (0 or less) defaults to index 2, e.g. level
		// 0 gives -1 and falls back to "高中".
		selectedLevel = userExtraState.studyData.level - 1;
		if (selectedLevel < 0) selectedLevel = 2;
		// 组织标签数据
		tagsByLevel = new ArrayList<>();
		tagsByLevel.add(userExtraState.learnTags.tag1);
		tagsByLevel.add(userExtraState.learnTags.tag2);
		tagsByLevel.add(userExtraState.learnTags.tag3);
		tagsByLevel.add(userExtraState.learnTags.tag4);
		tagsByLevel.add(userExtraState.learnTags.tag5);

		levelViews[selectedLevel].setSelected(true);

		showLevelTags(selectedLevel);
	}

	@Override
	public boolean onBackPressed() {
		showToast("请选择你感兴趣的标签，并点击完成");
		return true;
	}

	private void selectLevel(int level) {
		// Reselecting the current level is ignored, so the user's picks on it are not reset.
		if (selectedLevel != level) {
			levelViews[selectedLevel].setSelected(false);
			selectedLevel = level;
			levelViews[selectedLevel].setSelected(true);
			showLevelTags(selectedLevel);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_level_0:
			case R.id.tv_level_1:
			case R.id.tv_level_2:
			case R.id.tv_level_3:
			case R.id.tv_level_4:
				Integer level = (Integer) v.getTag();
				selectLevel(level);
				Analytics.onEvent(STAT_PAGE_KEY, levelNames[level]);
				break;
			case R.id.tv_confirm:
				Analytics.onEvent(STAT_PAGE_KEY, "完成");
				if (selectedTags != null && !selectedTags.isEmpty()) {
					String tags = "";
					for (UserExtra.LearnTag tag : selectedTags) {
						// Every id is followed by a comma, e.g. ids 5 and 9 give "5,9,".
						tags +=  tag.tagId+",";
					}
					// selectedLevel + 1 converts the index back to the 1-based level stored in the
					// study data.
					new RequestBuilder().setRequestId(NETWORK_ERROR_CODE).setUrl(ApiUrls.setLearnTagUrl).addParam("eduLevel", String.valueOf(selectedLevel + 1)).addParam("learnTags",tags).setListener(this).send(this);
				} else {
					showToast("请先选择兴趣标签");
				}
				break;
			default:
				super.onClick(v);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Reverses getItemId's offset of 1000, e.g. id 1003 gives index 3.
		int index = (int) (id - 1000);
		if (index >= 0 && index < tagAdapter.getCount()) {
			TagAdapter.TagViewHolder holder = (TagAdapter.TagViewHolder) view.getTag();
			// The tag bean is read from the key_bean tag that TagViewHolder.bind sets.
			UserExtra.LearnTag tag = (UserExtra.LearnTag) view.getTag(R.id.key_bean);
			Analytics.onEvent(STAT_PAGE_KEY, tag.tagName);
			// The holder's own flag decides add or remove, and toggle then flips that flag and
			// redraws the cell.
			if (holder.isSelected()) {
				selectedTags.remove(tag);
			} else {
				selectedTags.add(tag);
			}
			holder.toggle();
			if (selectedTags != null && !selectedTags.isEmpty()) {
				updateConfirmButton(true);
			} else {
				updateConfirmButton(false);
			}
		}
	}

	private void updateConfirmButton(boolean enabled) {
		confirmButton.setBackgroundResource(enabled ? R.drawable.btn_rectangle_oval_yellow : R.drawable.btn_rectangle_oval_gray);
	}

	@Override
	public void onRequestError(int rqid, int statusCode, String error, Throwable err) {
		switch (rqid) {
			case NETWORK_ERROR_CODE:showToast("网络异常，请稍候再试");break;
		}
	}
	@Override
	public boolean onResponse(String tag, ResponseData data) {
		switch (data.requestId) {
			case 0:
				// Runs before close, after which the cached tag lists are dropped and the returned
				// status is kept in memory and in RemoteDb.
				sendEvent(8203, 1, null);
				UserKeys.UserExtraState extra = UserKeys.UserSession.getExtra(false);
				extra.learnTags = null;
				extra.learnTagStatus = data.params.get("learnTags");
				RemoteDb.RemoteValues.putString("UserExt", "learnTagStatus", extra.learnTagStatus);
				close(true);
				break;
			default:
				break;
		}
		return false;
	}

	private void showLevelTags(int level) {
		levelTags.clear();
		// Selections do not carry over between levels; switching level starts from that level's
		// default tags.
		selectedTags.clear();

		ArrayList<UserExtra.LearnTag> list = tagsByLevel.get(level);

		if (list != null) {
			levelTags.addAll(list);
			for (UserExtra.LearnTag t : list) {
				if (t.isDefault) {
					selectedTags.add(t);
				}
			}
		}

		tagAdapter.notifyDataSetChanged();
		if (selectedTags != null && !selectedTags.isEmpty()) {
			updateConfirmButton(true);
		} else {
			updateConfirmButton(false);
		}
	}

	private class TagAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if (levelTags == null || levelTags.size() < 0) return 0;
			return levelTags.size();
		}

		@Override
		public Object getItem(int position) {
			if (levelTags == null || position < 0 || position >= levelTags.size()) return null;
			return levelTags.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The offset of 1000 is undone in onItemClick to get the position back.
			return 1000 + position;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TagViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_learnning_tag, null);
				holder = new TagViewHolder();
				holder.bindViews(convertView);
				convertView.setTag(holder);
			} else {
				holder = (TagViewHolder) convertView.getTag();
			}
			if (position >= 0 && position < levelTags.size()) {
				UserExtra.LearnTag tag = levelTags.get(position);
				holder.bind(tag, selectedTags.contains(tag));
			}
			return convertView;
		}

		private class TagViewHolder {
			private TextView tagText;
			private View rootView;
			private UserExtra.LearnTag tag;
			private boolean selected;

			private void bindViews(View convertView) {
				rootView = convertView.findViewById(R.id.fl_root);
				tagText = (TextView) convertView.findViewById(R.id.tv_tag);
			}

			private void bind(UserExtra.LearnTag tag, boolean selected) {
				this.tag = tag;
				this.selected = selected;;
				rootView.setTag(R.id.key_bean, tag);
				tagText.setText(tag.tagName);
				// Selected tags use white text on the yellow background, unselected ones grey text
				// on the white outlined one.
				tagText.setTextColor(selected ? 0xffffffff : 0xff8d8d8d);
				tagText.setBackgroundResource(selected ? R.drawable.btn_rectangle_oval_yellow : R.drawable.btn_rectangle_oval_solid_white_stroke_gray);
			}

			private void toggle() {
				bind(tag, !selected);
			}

			private boolean isSelected() {
				return selected;
			}
		}
	}

}
