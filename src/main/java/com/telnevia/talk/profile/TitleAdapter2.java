/*
 * An adapter whose every row shows the same text string. setText replaces that string and calls
 * notifyDataSetChanged on the inherited adapter field so the rows redraw.
 */
package com.telnevia.talk.profile;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.frame.Closeables;

import com.dashe.tallkk.R;
import com.telnevia.talk.bean.lesson.TitleBean;
import app.adapter.BaseListAdapter;

public class TitleAdapter2 extends BaseListAdapter<TitleBean> {

    public String text;
    private boolean showExpand;
    public TextView titleView;

    public TitleAdapter2(String text) {
        this.text = text;
    }


    public void setText(String str){
        this.text = str;
        adapter.notifyDataSetChanged();
    }

    public void setShowExpand(boolean showExpand) {
        this.showExpand = showExpand;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // showExpand is read only when a row is inflated, so changing it later affects only new
        // rows. titleView keeps the TextView of the latest inflated row, and that is the view
        // updated below.
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.item_acc_null, null);

            titleView = (TextView) convertView.findViewById(R.id.mTvLiveHide);
            Closeables.ViewHelper.setVisibility(convertView, R.id.mBtnEx, showExpand?View.VISIBLE:View.GONE);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
        return convertView;
    }
}
