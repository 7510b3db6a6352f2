/*
 * Builds and binds a single timetable card outside any list adapter. The constructor inflates the
 * layout, wraps it in the public SingleViewAdapter baseHolder, sends card clicks to the host and
 * looks up the child views. bindWithTimestamps appends the holder's row id to a caller's list and
 * then binds a bean. The bean's data gives the title, the teacher, a completion percentage, and
 * one of three time states: more than an hour away, within the hour, or in progress.
 */
package com.telnevia.talk.openclass;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.bean.openclass.TimeTableBean;
import com.telnevia.talk.home.SingleViewAdapter;
import com.telnevia.talk.util.AnimationHelper;
import com.telnevia.talk.util.DateFormatter;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.talk51.afast.view.RecycleImageView;

import java.util.ArrayList;

import app.adapter.ListCoordinator;
import app.frame.ActivityHost;
import app.frame.Closeables;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * 时间表布局
 */
public class TimeTableViewHolder implements Closeables {

    /**
     * Public so a caller can place the inflated card into an adapter-driven list.
     */
    public SingleViewAdapter baseHolder;
    private ActivityHost host;
    //上课时间
    private TextView timeView;
    //进入教室按钮
    private TextView enterButton;
    //进度
    private TextView progressText;
    //老师
    private TextView teacherView;
    //背景布局是否上课
    private View classIngLayout;
    //是否上课
    private ImageView classIngIcon;
    //根布局-背景
    private View rootLayout;
    //课程图标
    private RecycleImageView coverView;
    //课堂名称
    private TextView titleView;
    //进度条
    private ProgressBar progressBar;
    //时间表bean
    private TimeTableBean bean;
    //加载图片
    private DisplayImageOptions imageOptions;
    //根布局
    private View itemView;

    public TimeTableViewHolder(ActivityHost host) {
        this.host = host;
        itemView = LayoutInflater.from(this.host.getContext()).inflate(R.layout.item_live_class_time_table, null);
        baseHolder = new SingleViewAdapter(itemView);
        // The host is the click listener for the whole card; bindData puts the bean under key_bean
        // on itemView so the host can read which class was tapped.
        itemView.setOnClickListener(this.host);

        int padding = AppHolder.dpToPx(3.0F);
        // The same drawable is passed for all three drawable arguments; only the first two padding
        // values are 3 dp and the last two are 0.
        imageOptions = ImageLoaderHelper.buildOptions(com.dashe.tallkk.R.drawable.bg_class_normal_round,
                com.dashe.tallkk.R.drawable.bg_class_normal_round,
                com.dashe.tallkk.R.drawable.bg_class_normal_round,
                padding, padding, 0, 0);

        // Must run after inflation because every later bind uses the fields it fills.
        bindViews();
    }

    private void bindViews() {
        rootLayout = itemView.findViewById(R.id.rl_time_table_root);
        coverView = (RecycleImageView) itemView.findViewById(R.id.mIvClass);
        titleView = (TextView) itemView.findViewById(R.id.mTvClassTitile);
        enterButton = (TextView) itemView.findViewById(R.id.mTvEnterTimeTable);
        teacherView = (TextView) itemView.findViewById(R.id.mTvClassTea);
        timeView = (TextView) itemView.findViewById(R.id.mTvClassTime);
        classIngIcon = (ImageView) itemView.findViewById(R.id.mIvClassIng);
        classIngLayout = itemView.findViewById(R.id.mLlClassTime);
        progressText = (TextView) itemView.findViewById(R.id.mTvProgress);
        progressBar = (ProgressBar) itemView.findViewById(R.id.mPbProgress);
    }

    public void bindWithTimestamps(ArrayList<Long> timestamps, TimeTableBean bean) {
        // Appends the holder row's id to the caller's list before binding; the list
        // must accept additions.
        timestamps.add(baseHolder.itemId(0));
        bindData(bean);
    }

    //绑定时间到页面
    private void bindData(TimeTableBean data) {
        // A null bean hides the root layout and leaves the child views with whatever they showed
        // before.
        this.bean = data;
        if (null == this.bean) {
            rootLayout.setVisibility(View.GONE);
        } else {
            rootLayout.setVisibility(View.VISIBLE);
            itemView.setTag(R.id.key_bean, this.bean);
            titleView.setText(this.bean.nameCn);
            teacherView.setText("主讲：" + this.bean.teacherName);//老师
            coverView.init(this.bean.cover, imageOptions);

            //已完成节数、总共多少节课
            int progressNum = this.bean.totalNum == 0 ? 0 : this.bean.completeNum * 100 / this.bean.totalNum;//完成百分比
            progressText.setText(this.bean.completeNum + "/" + this.bean.totalNum + "节 完成" + progressNum + "%");
            progressBar.setProgress(progressNum);//进度条

            // With a start time of 0, no time branch runs, so the time text, button and background
            // keep their previous or layout values.
            if (this.bean.startTimeL != 0) {

                long timestamp = System.currentTimeMillis();
                //还没有开课
                if (this.bean.startTimeL > timestamp) {
                    long interval = this.bean.startTimeL - timestamp;
                    classIngIcon.setVisibility(View.GONE);//是否上课的图标
                    AnimationHelper.stop(classIngIcon);

                    // 距开课超过一个小时
                    if (this.bean.startTimeL - timestamp > 3600L * 1000L) {
                        timeView.setText(DateFormatter.formatChatTime(this.bean.startTimeL, timestamp));//上课时间
                        classIngLayout.setBackgroundResource(R.drawable.btn_half_rectangle_gray2);
                        enterButton.setVisibility(View.INVISIBLE);
                    } else { //一小时内还没上课
                        enterButton.setVisibility(View.VISIBLE);
                        enterButton.setText("进入教室");
                        enterButton.setTextColor(0xFFFFFFFF);
                        enterButton.setBackgroundResource(R.drawable.btn_rectangle_oval_yellow);
                        //时间
                        long min = (interval / 1000 / 60 == 0) ? 1 : interval / 1000 / 60;
                        timeView.setText(min + "分钟后开课");
                        classIngLayout.setBackgroundResource(R.drawable.btn_half_rectangle_yellow2);
                    }
                }
                else if (this.bean.startTimeL <= timestamp && timestamp < this.bean.endTimeL) { // 正在上课
                    enterButton.setVisibility(View.VISIBLE);
                    enterButton.setText("进入教室");
                    enterButton.setTextColor(0xFFFFFFFF);
                    enterButton.setBackgroundResource(R.drawable.btn_rectangle_oval_yellow);

                    classIngIcon.setVisibility(View.VISIBLE);
                    AnimationHelper.start(classIngIcon);
                    timeView.setText("正在上课");
                    classIngLayout.setBackgroundResource(R.drawable.btn_half_rectangle_green);
                }
            }

        }
    }
}
