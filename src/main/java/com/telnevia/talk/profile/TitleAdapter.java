/*
 * Serves section title rows inside a ListCoordinator list. addSection adds a TitleBean and records
 * its coordinator id in the caller's index list, and getView binds the title text and sends clicks
 * on it to the ActivityHost.
 */
package com.telnevia.talk.profile;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.lesson.TitleBean;
import com.telnevia.talk.net.ApiCallback;

import java.util.ArrayList;

import app.adapter.BaseListAdapter;
import app.adapter.ListCoordinator;
import app.frame.ActivityHost;

public class TitleAdapter extends BaseListAdapter<TitleBean> implements ParamKeys, ApiCallback {

    /**
     * Receives clicks on every title text; each text view's tag carries its bean's clickId.
     */
    private ActivityHost clickListener;

    /**
     * 构造函数
     *
     * @param l 活动的主机
     */
    public TitleAdapter(ActivityHost l) {
        clickListener = l;
        items = new ArrayList<>();
    }

    public TitleBean addSection(ArrayList<Long> indexList, String title) {
        TitleBean bean = new TitleBean();
        bean.mid = title;
        // The id is built from adapterId and the new item's position, taken before the add, so the
        // third section gets index 2.
        indexList.add(ListCoordinator.makeId(adapterId, items.size()));
        items.add(bean);
        return bean;
    }

    /**
     * 获取view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TitleBean bean = items.get(position);
        TextView mTvSecMid;
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.item_section_mid, null);
            mTvSecMid = (TextView) convertView.findViewById(R.id.mTvSecMid);
            // The TextView is kept in the row's tag so that a recycled row skips findViewById.
            convertView.setTag(mTvSecMid);
        } else {
            mTvSecMid = (TextView) convertView.getTag();
        }
        if (mTvSecMid != null) {
            mTvSecMid.setText(bean.mid);
            // The text view's tag is set to clickId so that the host can tell which title was
            // clicked.
            mTvSecMid.setTag(bean.clickId);
            mTvSecMid.setOnClickListener(clickListener);
        }
        return convertView;
    }

}
