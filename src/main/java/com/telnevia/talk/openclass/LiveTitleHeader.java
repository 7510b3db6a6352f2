/*
 * Provides two section headers for a lesson list, one for live lessons and one for lessons not yet
 * started. Each is inflated from the same layout and wrapped in its own single-view adapter.
 * addLiveHeader or addNotStartHeader styles its header and appends that adapter's id to the
 * caller's id list. Below Lollipop, the live icon's animation starts later through a host message
 * instead of at once.
 */
package com.telnevia.talk.openclass;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.frame.ActivityHost;
import app.frame.Closeables;
import com.dashe.tallkk.R;
import com.telnevia.talk.home.SingleViewAdapter;
import com.telnevia.talk.util.AnimationHelper;
import app.adapter.ListCoordinator;

import java.util.ArrayList;

public class LiveTitleHeader implements Closeables {
    private ActivityHost host;

    private View liveView;
    private View notStartView;

    public SingleViewAdapter liveHolder;
    public SingleViewAdapter notStartHolder;

    public LiveTitleHeader(ActivityHost host) {
        this.host = host;
        LayoutInflater inflater = LayoutInflater.from(this.host.getContext());

        liveView = inflater.inflate(R.layout.item_lesson_list_title, null);
        notStartView = inflater.inflate(R.layout.item_lesson_list_title, null);

        liveHolder = new SingleViewAdapter(liveView);
        notStartHolder = new SingleViewAdapter(notStartView);
    }


    public void addLiveHeader(ArrayList<Long> itemIds, boolean isFirst) {
        bindHeader(liveView, true, isFirst);
        itemIds.add(ListCoordinator.makeId(liveHolder.adapterId, 0));
    }

    public void addNotStartHeader(ArrayList<Long> itemIds, boolean isFirst) {
        bindHeader(notStartView, false, isFirst);
        itemIds.add(ListCoordinator.makeId(notStartHolder.adapterId, 0));
    }

    private void bindHeader(View rootView, boolean live, boolean isFirst) {
        ImageView iconView = (ImageView) rootView.findViewById(R.id.iv_icon);
        TextView titleView = (TextView) rootView.findViewById(R.id.tv_title);
        // Only the first header shows the upper connector line, and INVISIBLE keeps that line's
        // space in the layout.
        rootView.findViewById(R.id.v_line_up).setVisibility(isFirst ? View.VISIBLE : View.INVISIBLE);

        if (live) {
            titleView.setText("正在直播");
            titleView.setTextColor(0xffaed346);
            iconView.setBackgroundResource(R.drawable.bg_buy_record_title_circle_green);
            int iconCircleSpace = AppHolder.dpToPx(2.0f);
            iconView.setPadding(iconCircleSpace, iconCircleSpace, iconCircleSpace, iconCircleSpace);
            iconView.setImageResource(R.drawable.animation_buyrecord_title_live);
            // Below Lollipop the animation starts from StartAnimationTask, which the host delivers
            // after a 50 ms delay; from Lollipop on it starts at once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                host.sendMessage(ActivityHost.MSG_RUN, 0, new StartAnimationTask(this,iconView), 50);
            } else {
                AnimationHelper.start(iconView);
            }
        } else {
            titleView.setText("未开始");
            titleView.setTextColor(0xff333333);
            // The not-started style drops the background and padding, which leaves a plain static
            // icon.
            iconView.setBackgroundColor(0);
            iconView.setImageResource(R.drawable.icon_not_start);
            iconView.setPadding(0, 0, 0, 0);
        }
    }
}
