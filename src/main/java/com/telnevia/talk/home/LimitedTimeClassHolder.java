/*
 * Builds one card for a time-limited class offer and drives its countdown. The constructor
 * inflates the layout, wraps it in a SingleViewAdapter and finds its views. Callers set a
 * ClassInfoBean with setBean and then call collectTimeIds, which adds the adapter's item id to the
 * list and binds the bean. Binding fills the text, images and tags, posts a TitleLayoutTask, and
 * queues this Runnable on the host one second later. Each run redraws hours, minutes and seconds
 * and queues the next tick, until saleEndTime passes and MSG_COUNTDOWN_END is broadcast.
 * cancelRefresh removes the pending tick.
 */
package com.telnevia.talk.home;

import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.activity.SentenceAct;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.openclass.ClassInfoBean;
import com.telnevia.talk.bean.openclass.GoodsListBean;
import com.telnevia.talk.openclass.RecommendAdapter;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.telnevia.talk.view.FlowLayout;
import com.talk51.afast.utils.NetUtil;
import com.talk51.afast.view.RecycleImageView;

import app.frame.ActivityHost;
import app.frame.ActivityHost.ActivityLauncher;
import app.frame.Analytics;
import app.frame.Closeables;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * 限时课程卡片
 */
public class LimitedTimeClassHolder implements View.OnClickListener, ParamKeys, Runnable, Closeables {
    /**
     * Event id broadcast through ActivityHost when the countdown reaches zero.
     */
    public static final int MSG_COUNTDOWN_END = 8270;
    private View rlRoot;
    private RecycleImageView rivCover;
    private RecycleImageView rivAvatar;
    private TextView tvTeacher;
    private TextView tvOriginalPrice;
    private TextView tvPrice;
    private TextView tvRmb;

    /**
     * Package-private so TitleLayoutTask can read the title's line count.
     */
    TextView tvTitle;

    private TextView tvTime;

    /**
     * Package-private so TitleLayoutTask can change this view's bottom margin.
     */
    FlowLayout flTag;

    private TextView tvClassCount;
    private View llTotal;
    private TextView tvTotalCount;
    private TextView tvNumBought;
    private TextView tvHour;
    private TextView tvMinute;
    private TextView tvSecond;

    /**
     * Either a plain ClassInfoBean or its GoodsListBean subclass; bindData and onClick take
     * different paths for each.
     */
    public ClassInfoBean bean;
    public SingleViewAdapter itemHolder;
    private String pageName;
    private ActivityHost host;
    /**
     * One shared Calendar, reset by bindData for each start and end time and by run.
     */
    private Calendar calendar;
    private DisplayImageOptions coverOptions;
    private DisplayImageOptions avatarOptions;

    public LimitedTimeClassHolder(ActivityHost host, String pageName) {
        this.host = host;
        this.pageName = pageName;
        this.calendar = Calendar.getInstance();
        // Cover corners all use a 3 dp radius.
        int radius = AppHolder.dpToPx(3f);
        coverOptions = ImageLoaderHelper.buildOptions(R.drawable.bg_nine_patch_all_round, R.drawable.bg_nine_patch_all_round, R.drawable.bg_nine_patch_all_round, radius, radius, radius, radius);
        avatarOptions = ImageLoaderHelper.buildOptions(R.drawable.bg_nologin_person, AppHolder.dpToPx(70f));

        View contentView = LayoutInflater.from(host.getContext()).inflate(R.layout.item_limited_time_class, null);
        itemHolder = new SingleViewAdapter(contentView);
        initViews(contentView);
    }

    public void setBean(ClassInfoBean bean) {
        this.bean = bean;
    }

    /**
     * @return 标识拍卖是否还在进行中
     */
    protected boolean isOnSale() {
        // saleEndTime is in seconds and is scaled by 1000L to compare with the clock in
        // milliseconds, using long arithmetic; a null bean counts as not on sale.
        return bean != null && bean.saleEndTime * 1000L > System.currentTimeMillis();
    }

    private void initViews(View convertView) {
        tvHour = (TextView) convertView.findViewById(R.id.tv_hour);
        tvMinute = (TextView) convertView.findViewById(R.id.tv_minute);
        tvSecond = (TextView) convertView.findViewById(R.id.tv_second);
        tvTotalCount = (TextView) convertView.findViewById(R.id.tv_total_count);

        tvNumBought = (TextView) convertView.findViewById(R.id.tv_num_bought);
        tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
        tvTime = (TextView) convertView.findViewById(R.id.tv_time);
        tvPrice = (TextView) convertView.findViewById(R.id.tv_price);
        tvTeacher = (TextView) convertView.findViewById(R.id.tv_teacher);
        rivCover = (RecycleImageView) convertView.findViewById(R.id.riv_cover);
        rivAvatar = (RecycleImageView) convertView.findViewById(R.id.riv_avatar);
        flTag = (FlowLayout) convertView.findViewById(R.id.fl_tag);
        tvClassCount = (TextView) convertView.findViewById(R.id.tv_class_count);
        tvRmb = (TextView) convertView.findViewById(R.id.tv_rmb);
        rlRoot = convertView.findViewById(R.id.rl_root);
        llTotal = convertView.findViewById(R.id.ll_total);
        tvOriginalPrice = (TextView) convertView.findViewById(R.id.tv_original_price);

        // The card root is the only clickable view; onClick matches it by id.
        rlRoot.setOnClickListener(this);
    }

    /**
     * Besides adding the card's item id to the list, this binds the bean and starts the countdown,
     * so setBean must come first.
     */
    public void collectTimeIds(ArrayList<Long> ids) {
        ids.add(itemHolder.itemId(0));
        bindData();
    }

    private void bindData() {
        if (bean != null) {
            // Goods show their total, sales, goods name and lesson count, and a count of 0 hides
            // the lesson count. Other beans hide the total row with INVISIBLE, which keeps its
            // space, and use appointNum and courseName.
            if (bean instanceof GoodsListBean) {
                llTotal.setVisibility(View.VISIBLE);
                tvTotalCount.setText(((GoodsListBean) bean).total + "");
                tvNumBought.setText(((GoodsListBean) bean).sales + "人购买");
                tvTitle.setText(((GoodsListBean) bean).goodsName);

                int lessonNum = ((GoodsListBean) bean).lessonNum;
                if (lessonNum == 0) {
                    tvClassCount.setVisibility(View.GONE);
                } else {
                    tvClassCount.setVisibility(View.VISIBLE);
                    tvClassCount.setText(lessonNum + "次课");
                }
            } else {
                llTotal.setVisibility(View.INVISIBLE);
                tvNumBought.setText(bean.appointNum + "人购买");
                tvTitle.setText(bean.courseName);
                tvClassCount.setVisibility(View.GONE);
            }

            rlRoot.setTag(R.id.key_bean, bean);
            rivCover.init(bean.cover, coverOptions);
            tvPrice.setText(bean.price + "");

            // The struck-through original price shows only for non-goods beans whose price parses
            // to 0, such as "0.00". A price that fails to parse or is null throws, and the catch
            // hides the original price.
            try {
                if (!(bean instanceof GoodsListBean) && Float.parseFloat(bean.price) == 0) {
                    tvOriginalPrice.setVisibility(View.VISIBLE);
                    tvOriginalPrice.setText("¥" + bean.originalPrice);
                    tvOriginalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG); // 中划线/删除线
                } else {
                    tvOriginalPrice.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                tvOriginalPrice.setVisibility(View.GONE);
            }

            // Posting runs the task after layout, when the title's line count reflects the real
            // wrapping.
            tvTitle.post(new TitleLayoutTask(this));
            // Builds "M月D日HH:mm-HH:mm" in the default time zone from the millisecond start and end
            // times. The month gets +1 because Calendar months count from 0, and only the time of
            // the end is shown.
            calendar.setTimeInMillis(bean.startTimeL);
            StringBuilder builder = new StringBuilder();
            builder.append(String.valueOf(calendar.get(Calendar.MONTH) + 1)).append("月").append(calendar.get(Calendar
                    .DAY_OF_MONTH)).append("日").append(String.format(Locale.getDefault(),"%02d",calendar.get(Calendar
                    .HOUR_OF_DAY))).append(":").append(String.format(Locale.getDefault(),"%02d",calendar.get(Calendar
                    .MINUTE)));

            calendar.setTimeInMillis(bean.endTimeL);
            builder.append("-").append(String.format(Locale.getDefault(),"%02d",calendar.get(Calendar.HOUR_OF_DAY))).append(":").append(String
                    .format(Locale.getDefault(),"%02d",calendar.get(Calendar.MINUTE)));
            tvTime.setText(builder.toString());
            if (bean.teacherInfo != null) {
                rivAvatar.init(bean.teacherInfo.avatar, avatarOptions);
                tvTeacher.setText(bean.teacherInfo.name);
            } else {
                rivAvatar.init(R.drawable.bg_nologin_person, avatarOptions);
                tvTeacher.setText("");
            }

            RecommendAdapter.bindTags(bean, flTag, bean instanceof GoodsListBean);
            // Starts the one-second countdown chain.
            scheduleRefresh();
        }
    }

    @Override
    public void run() {
        // A saleEndTime of 0 means no countdown, and no further tick is queued.
        if (bean != null && bean.saleEndTime != 0) {
            // Example: leftDiff 3,723,000 ms gives hour 1, minute (3,723,000 − 3,600,000) / 60,000
            // = 2 and second 3, which shows 01:02:03. Hours are not wrapped at 24.
            long leftDiff = bean.saleEndTime * 1000L - System.currentTimeMillis();
            if (leftDiff <= 0) {
                // At zero the event is broadcast and no tick is queued, so the labels keep their
                // last values.
                ActivityHost.broadcastEvent(MSG_COUNTDOWN_END, 0, null);
            } else {
                calendar.setTimeInMillis(leftDiff);
                int hour = (int) (leftDiff / 3600000L);
                int minute = (int) (leftDiff - hour * 3600000L) / (60 * 1000);
                int second = (int) (leftDiff - hour * 3600000L - minute * 60 * 1000) / 1000;


                tvHour.setText(String.format(Locale.getDefault(),"%02d", hour));
                tvMinute.setText(String.format(Locale.getDefault(),"%02d", minute));
                tvSecond.setText(String.format(Locale.getDefault(),"%02d", second));
                // Each tick queues the next one, which keeps the countdown running.
                scheduleRefresh();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_root:
                Analytics.onEvent(pageName, "限时抢购");
                if (!NetUtil.checkNet(v.getContext())) {
                    host.showToast(R.string.net_exception2);
                } else if (bean instanceof GoodsListBean) {
                    new ActivityLauncher(v.getContext(), SentenceAct.class, 8000).put("data", ((GoodsListBean) bean).buyUrl).put("title", "课程介绍").put("type", 1).put("id",((GoodsListBean) bean).goodsId).put("key_time",bean.startTimeL).start();
                } else {
                    new ActivityLauncher(v.getContext(), SentenceAct.class, 8300).put("data", bean.openClass2Msg(null)).start();
                }
                break;
        }
    }

    /**
     * The pending tick is removed before the new one is sent, so each holder has at most one
     * queued tick even if bindData runs again.
     */
    private void scheduleRefresh() {
        if (host != null) {
            host.removeMessage(ActivityHost.MSG_RUN, this);
            host.sendMessage(ActivityHost.MSG_RUN, 0, this, 1000);
        }
    }

    /**
     * 移除倒计时消息
     */
    public void cancelRefresh() {
        if (host != null) {
            host.removeMessage(ActivityHost.MSG_RUN, this);
        }
    }
}
