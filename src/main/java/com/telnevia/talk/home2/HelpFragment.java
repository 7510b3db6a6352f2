/*
 * Local help screen that shows five fixed question titles as the groups of an expandable list.
 * Each group has a single child holding the matching answer string. The titleIds and contentIds
 * arrays are paired by index, and the adapter reads both by group position. startHelp chooses
 * between this local screen and a web help page, depending on whether the network check passes.
 * The adapter is also registered as the group-expand listener, so expanding one group collapses
 * any other group that is open.
 */
package com.telnevia.talk.home2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ApiUrls;
import com.talk51.afast.utils.NetUtil;

import app.frame.ActivityHost;

public class HelpFragment extends BaseTitleFragment implements View.OnClickListener {

	public static final int REQUEST_CODE_HELP = 4200;

	private ExpandableListView listView;

	/**
	 * Group titles; index i here must describe the answer at index i of contentIds, and the array
	 * length sets the group count.
	 */
	private int[] titleIds = new int[] {
		R.string.help_title_1,
		R.string.help_title_2,
		R.string.help_title_3,
		R.string.help_title_4,
		R.string.help_title_5,
	};
	
	/**
	 * Answers shown as the single child of each group, in the same order as titleIds.
	 */
	private int[] contentIds = new int[] {
		R.string.help_content_1,
		R.string.help_content_2,
		R.string.help_content_3,
		R.string.help_content_4,
		R.string.help_content_5,
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view and adapter are built only the first time; later calls return the cached
		// rootView unchanged.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_help, null);
			setPageName("帮助页面");
			setTitles("返回", "帮 助", null);
			listView = (ExpandableListView) findView(R.id.mElist);
			HelpListAdapter adapter = new HelpListAdapter();
			listView.setAdapter(adapter);
			listView.setOnGroupExpandListener(adapter);
		}
		return rootView;
	}

	/** 有网络时打开网页版帮助,否则打开本地帮助页 */
	public static void startHelp(ActivityHost f) {
		boolean netOk = NetUtil.checkNet(f.getActivity());
		ActivityHost h = netOk ? BaseWebFragment.newInstance("帮助", ApiUrls.helpUrl, 0) : new HelpFragment();
		f.pushFragment(h, 2);
	}

	private static class HelpItemHolder {
		public TextView titleView;
		public ImageView iconView;
		public ImageView arrowView;
		public View dividerView;
	}
	
	private class HelpListAdapter extends BaseExpandableListAdapter implements
			ExpandableListView.OnGroupExpandListener {

		// 同一时间只展开一组
		@Override
		public void onGroupExpand(int groupPosition) {
			// Walks every group rather than tracking the last expanded one, so any number of open
			// groups is reduced to just the new one.
			for(int i = 0; i < HelpListAdapter.this.getGroupCount(); i++){
				if(i != groupPosition && listView.isGroupExpanded(i))
					listView.collapseGroup(i);
			}

		}

		@Override
		public int getGroupCount() {
				return titleIds.length;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			
			// Each help question has exactly one child row, which holds its whole answer.
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {

			if(groupPosition > titleIds.length)
				return 0;

			return titleIds[groupPosition];
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			if(groupPosition > titleIds.length)
				return 0;
			
			if(childPosition > contentIds.length)
				return 0;
			
			// The child position is ignored and the answer is picked by group, since each group
			// has one child.
			return contentIds[groupPosition];
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Positions double as ids; hasStableIds returning true relies on the title and content
			// arrays never being reordered.
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			HelpItemHolder holder;
			// Recycled rows keep their HelpItemHolder in the view tag, so findViewById runs only
			// when a row is first inflated.
			if (convertView == null) {
				holder = new HelpItemHolder();
				convertView = View.inflate(parent.getContext(),
						R.layout.item_expandlist_group, null);
				holder.titleView = (TextView) convertView.findViewById(R.id.mTvTitle);
				holder.arrowView = (ImageView) convertView.findViewById(R.id.mIvArrow);
				holder.dividerView = convertView.findViewById(R.id.mLine);
				convertView.setTag(holder);
			} else
				holder = (HelpItemHolder) convertView.getTag();
			holder.titleView.setText(titleIds[groupPosition]);
			// Expanded groups show the up arrow and hide the divider, and collapsed groups show
			// the down arrow and the divider. Both branches set both values because recycled rows
			// keep their previous state.
			if (isExpanded) {
				holder.arrowView.setImageResource(R.drawable.icon_up);
				holder.dividerView.setVisibility(View.INVISIBLE);
			} else {
				holder.arrowView.setImageResource(R.drawable.icon_down);
				holder.dividerView.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			TextView holder;
			if (convertView == null) {
				convertView = View.inflate(parent.getContext(),
						R.layout.item_expandlist_child, null);
				holder = (TextView) convertView.findViewById(R.id.mTvContent);
				convertView.setTag(holder);
			} else
				holder = (TextView) convertView.getTag();
			
			// The answer text is taken from the group position, matching getChild.
			holder.setText(contentIds[groupPosition]);
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
}
