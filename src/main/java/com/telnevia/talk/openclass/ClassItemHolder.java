/*
 * Builds one lesson-list card from an inflated layout and shows it in a list through a single-view
 * adapter. The constructor inflates the card, wraps it in itemHelper and caches its child views.
 * addClassItem appends the card's id to the caller's id list and then fills the cached views from
 * a class bean. One holder owns one view, so each call rebinds the same card.
 */
package com.telnevia.talk.openclass;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.frame.ActivityHost;
import app.frame.Closeables;
import com.dashe.tallkk.R;
import com.telnevia.talk.bean.openclass.LessonListClassBean;
import com.telnevia.talk.home.SingleViewAdapter;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.talk51.afast.view.RecycleImageView;
import app.adapter.ListCoordinator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public class ClassItemHolder implements Closeables {
    private ActivityHost host;

    private DisplayImageOptions coverOptions;

    private RecycleImageView coverView;
    private TextView titleView;
    private TextView timeView;
    private ProgressBar progressBar;
    private TextView progressText;

    public SingleViewAdapter itemHelper;

    public ClassItemHolder(ActivityHost host) {
        this.host = host;
        // The 3 dp radius is converted once and used for all four corners, with the same rounded
        // drawable passed for all three image states.
        int tempRound = AppHolder.dpToPx(3.0f);
        coverOptions = ImageLoaderHelper.buildOptions(R.drawable.bg_class_normal_round, R.drawable.bg_class_normal_round, R.drawable.bg_class_normal_round, tempRound, tempRound, tempRound, tempRound);

        LayoutInflater inflater = LayoutInflater.from(host.getContext());

        View rootView = inflater.inflate(R.layout.item_lesson_list_class, null);
        itemHelper = new SingleViewAdapter(rootView);
        bindViews(rootView);
    }

    private void bindViews(View rootView) {
        coverView = (RecycleImageView) rootView.findViewById(R.id.riv_cover);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        timeView = (TextView) rootView.findViewById(R.id.tv_time);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pb_progress);
        progressText = (TextView) rootView.findViewById(R.id.tv_progress);
    }


    public void addClassItem(ArrayList<Long> itemIds, LessonListClassBean classBean) {
        // The id is appended before the progress check, so the card stays in the list even when
        // its content is not bound.
        itemIds.add(ListCoordinator.makeId(itemHelper.adapterId, 0));
        // 没有总进度时不绑定内容
        if(classBean.progressTotal == 0){
            return;
        }
        // bindClass divides by progressTotal, so the early return above also keeps a zero total
        // out of that division.
        bindClass(classBean);
    }


    private void bindClass(LessonListClassBean classBean){
        coverView.init(classBean.cover, coverOptions);
        titleView.setText(classBean.name);
        timeView.setText(classBean.classTime);
        // Integer percentage, rounded down: 3 completed out of 8 gives 300 / 8 = 37.
        int progress = (classBean.progressComplete*100) / classBean.progressTotal;
        progressBar.setProgress(progress);
        if(progress == 0){
            progressText.setText("课程未开始");
        }else{
            progressText.setText("已完成"+progress+"%");
        }
    }
}
