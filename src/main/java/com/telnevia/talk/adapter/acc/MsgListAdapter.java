/*
 * Lists message entries, each with a title, content, relative time, unread dot and avatar, using
 * one inflated row layout per view. setMessages swaps in the whole list and refreshes the view.
 * getView reads each bean's fields into the row and chooses one of two avatar display options by
 * message type. Until setMessages is called the count is 0.
 */
package com.telnevia.talk.adapter.acc;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.bean.MsgBean;
import com.telnevia.talk.util.DateFormatter;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.talk51.afast.utils.DimensionPixelUtil;
import com.talk51.afast.utils.ViewHolder;
import com.talk51.afast.view.RecycleImageView;

import java.util.ArrayList;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class MsgListAdapter extends BaseAdapter {
	private Context context;
	private DisplayImageOptions defaultOptions = null;
	private DisplayImageOptions recommendOptions = null;
	private DateFormatter timeFormatter;
	
	private ArrayList<MsgBean> messages;
	public MsgListAdapter(Context context) {
		this.context = context;
		// Default avatar options pair a placeholder drawable with a size converted from 50 dp to
		// pixels for this context. The recommend options use only a drawable.
		defaultOptions = ImageLoaderHelper.buildOptions(R.drawable.bg_teacher_normal,
				DimensionPixelUtil.dip2px(context, 50));
		recommendOptions = ImageLoaderHelper.buildOptions(R.drawable.icon_recommend_bg);
		timeFormatter = new DateFormatter();
	}

	public void setMessages(ArrayList<MsgBean> messages) {
		this.messages = messages;
		notifyDataSetChanged();
	}

	/**
	 * Does no bounds check, unlike findMessage, which returns null for positions past the end.
	 */
	public MsgBean getMessage(int position) {
		if (messages != null)
			return messages.get(position);
		return null;
	}

	@Override
	public int getCount() {
		return messages == null ? 0 : messages.size();
	}

	@Override
	public Object getItem(int position) {
		return findMessage(position);
	}

	public MsgBean findMessage(int position) {
		if (messages != null && position < messages.size()) {
			return messages.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id.
		return 0;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		View v = convertView;
		// A new row is inflated only when there is no recycled view to reuse.
		if (null == v) {
			v = View.inflate(context, R.layout.item_acc_msg, null);
		}
		TextView tvTitle = ViewHolder.get(v, R.id.mTvtitle);
		TextView tvCotent = ViewHolder.get(v, R.id.mTvCotent);
		TextView tvDate = ViewHolder.get(v, R.id.mTvDate);
		ImageView ivDot = ViewHolder.get(v, R.id.mIvDot);
		RecycleImageView ivIcon = ViewHolder.get(v, R.id.mIvPhoto);

		MsgBean bean = messages.get(pos);
		String msgStatus = bean.msgStatus;
		// msgTime must hold a decimal number, because it is parsed as a long before the date label
		// is formatted.
		long time = Long.parseLong(bean.msgTime);
		timeFormatter.setRelativeTime(tvDate, time);
		// "n" 表示未读消息
		if ("n".equals(msgStatus)) {
			ivDot.setVisibility(View.VISIBLE);
		} else {
			ivDot.setVisibility(View.INVISIBLE);
		}
		
		tvTitle.setText(bean.msgTitle);
		tvCotent.setText(bean.msgContent);

		// Type 2 uses the recommend placeholder; every other type uses the default avatar options.
		switch (bean.msgType) {
		case 2:
			ivIcon.init(bean.avatar, recommendOptions);
			break;
		default:
			ivIcon.init(bean.avatar, defaultOptions);
			break;
		}
		return v;
	}



}
