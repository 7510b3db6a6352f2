/*
 * Shows goods (course bundles) in a list, each row with an optional "荐" badge, a date range, the
 * price, a lesson count, a cover and a state icon. The icon and a mask depend on whether the start
 * time has passed and on the buy status, under three constructor flags. Tapping a row opens
 * PayWebFragment with the goods' buy URL when there is a network connection. One Calendar shared
 * by all rows formats the dates.
 */
package com.telnevia.talk.openclass;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.openclass.GoodsListBean;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.telnevia.talk.util.RoundedBackgroundSpan;
import com.talk51.afast.view.RecycleImageView;

import java.util.ArrayList;
import java.util.Calendar;

import app.adapter.BaseListAdapter;
import app.frame.ActivityHost;
import app.frame.Analytics;
import app.frame.Closeables;
import app.frame.NetLis;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * 课程商品列表
 */
public class RecommendGoodsAdapter extends BaseListAdapter<GoodsListBean> implements Closeables {

    private ActivityHost host;
    private String pageName;
    private Calendar calendar = Calendar.getInstance();
    private DisplayImageOptions imageOptions;
    /**
     * showRecommendTag adds the badge to the title. showBoughtMark masks and disables rows whose
     * start time has passed, and showBoughtIcon allows the bought icon on goods that have not
     * started.
     */
    private boolean showRecommendTag;
    private boolean showBoughtMark;
    private boolean showBoughtIcon;

    /**
     * @param host           主Activity
     * @param pageName       友盟的页面名称, 统计不要求可以传null
     * @param showRecommend  是否显示推荐标记
     * @param showBoughtMark 是否显示已经过期标记
     * @param showBought     是否显示已购买标记
     */
    public RecommendGoodsAdapter(ActivityHost host, String pageName, boolean showRecommend,
                                 boolean showBoughtMark, boolean showBought) {
        this.host = host;
        this.pageName = pageName;
        this.showRecommendTag = showRecommend;
        this.showBoughtMark = showBoughtMark;
        this.showBoughtIcon = showBought;

        // Starts empty so size checks in getView work before data arrives.
        items = new ArrayList<>();
        int padding = AppHolder.dpToPx(3.0F);
        // A single rounded nine-patch drawable with 3 dp of padding on all four sides.
        imageOptions = ImageLoaderHelper.buildOptions(R.drawable.bg_nine_patch_all_round, padding, padding, padding, padding);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecommendViewHolder holder;
        if (null == convertView) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_openclass_recommend_tea, null);
            holder = new RecommendViewHolder();
            holder.bindViews(convertView);
            convertView.setTag(holder);
        } else {
            holder = (RecommendViewHolder) convertView.getTag();
        }

        // An out-of-range position skips binding, and a recycled row then keeps its old content.
        if (position >= 0 && position < items.size()) {
            holder.bindData(position);
        }

        return convertView;
    }

    private class RecommendViewHolder implements View.OnClickListener, ParamKeys {
        //根布局
        private View rootView;
        //遮罩
        private View maskView;
        //课程介绍
        private TextView titleView;
        //是否结束
        private ImageView boughtIcon;
        //课程时间
        private TextView timeView;
        //原价
        private TextView opView;
        //现价
        private TextView priceView;
        //课程数量
        private TextView durationView;
        //课程图标
        private RecycleImageView coverView;
        //goods对象
        private GoodsListBean goods;

        /**
         * opView is hidden once at inflation and bindData never shows it, so the original price
         * never appears in this list.
         */
        private void bindViews(View parent) {
            titleView = (TextView) parent.findViewById(R.id.tv_title);
            timeView = (TextView) parent.findViewById(R.id.tv_time);
            durationView = (TextView) parent.findViewById(R.id.tv_duration);
            opView = (TextView) parent.findViewById(R.id.mTvOp);
            priceView = (TextView) parent.findViewById(R.id.tv_price);
            boughtIcon = (ImageView) parent.findViewById(R.id.iv_bought);
            maskView = parent.findViewById(R.id.mViewM);
            coverView = (RecycleImageView) parent.findViewById(R.id.riv_cover);
            rootView = parent.findViewById(R.id.rl_root);
            rootView.setOnClickListener(this);

            opView.setVisibility(View.GONE);//原价
        }

        /**
         * The bound goods is kept in the holder because onClick reads it to build the launch
         * arguments.
         */
        private void bindData(int position) {
            goods = items.get(position);

            if (showRecommendTag) {//是否显示推荐标记
                // The span covers only the one-character badge, from length - 1 to length, which
                // is 0..1. EXCLUSIVE_EXCLUSIVE keeps the style from spreading onto the goods name
                // appended after it.
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                ssb.append("荐");
                //圆角背景,带边距
                int round = Closeables.AppHolder.dpToPx(3.0F);
                RoundedBackgroundSpan span = new RoundedBackgroundSpan(round, Color.WHITE, 0xFFFF5556, 11)
                        .setPadding(15, 15)
                        .setMargins(0, 0, Closeables.AppHolder.dpToPx(2.0F), 0);
                ssb.setSpan(span, ssb.length() - "荐".length(), ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.append(goods.goodsName);

                titleView.setText(ssb);
            } else {
                titleView.setText(goods.goodsName);
            }

            // This runs on every bind because rows are recycled. Once the start time has passed
            // and showBoughtMark is set, the icon and the mask show and the row is disabled so it
            // ignores taps; otherwise all three are reset.
            if (System.currentTimeMillis() > goods.startTimeL && showBoughtMark) {
                boughtIcon.setVisibility(View.VISIBLE);//状态图标
                maskView.setVisibility(View.VISIBLE);//遮罩
                rootView.setEnabled(false);//禁用
            } else {//未开课
                rootView.setEnabled(true);//可点击
                boughtIcon.setVisibility(View.INVISIBLE);
                maskView.setVisibility(View.INVISIBLE);
            }

            //设置上课时间
            calendar.setTimeInMillis(goods.startTimeL);
            StringBuilder sb = new StringBuilder();
            // Only month and day are shown, with no year. For example, a start on January 3 and an
            // end on February 14 give "1月3日-2月14日".
            sb.append(String.valueOf(calendar.get(Calendar.MONTH) + 1)).append("月").append(calendar.get(Calendar.DAY_OF_MONTH)).append("日");
            calendar.setTimeInMillis(goods.endTimeL);
            sb.append("-").append(String.valueOf(calendar.get(Calendar.MONTH) + 1)).append("月").append(calendar.get(Calendar.DAY_OF_MONTH)).append("日");
            timeView.setText(sb.toString());

            priceView.setText("¥" + goods.price);

            coverView.init(goods.cover, imageOptions);

            // A lesson count of 0 hides the label; 8 shows "8次课".
            if (goods.lessonNum == 0) {//课程
                durationView.setVisibility(View.GONE);
            } else {
                durationView.setVisibility(View.VISIBLE);
                durationView.setText(goods.lessonNum + "次课");
            }

            // This second pass picks the icon image. Started goods get the end image and keep the
            // visibility set above. Unstarted bought goods get the bought image, made visible only
            // with showBoughtIcon, so they stay INVISIBLE otherwise. Unstarted goods that are not
            // bought are set to GONE.
            if (boughtIcon != null) {
                if (System.currentTimeMillis() > goods.startTimeL) {//课程结束
                    boughtIcon.setImageResource(R.drawable.icon_class_end);
                } else {//未开课
                    if (goods.buyStatus == 1) {//已购买
                        if (showBoughtIcon) {
                            boughtIcon.setVisibility(View.VISIBLE);
                        }
                        boughtIcon.setImageResource(R.drawable.icon_class_bought);
                    } else {
                        boughtIcon.setVisibility(View.GONE);
                    }
                }
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_root:
                    Analytics.onEvent(pageName, "系列课程卡片");
                    // The analytics event is logged before this check, so it is counted even when
                    // the network type is 0 and only the toast is shown.
                    if (NetLis.getNetworkType(v.getContext()) == 0) {
                        host.showToast("网络连接失败,请检查你的网络");
                        return;
                    }

                    // goods is null until the first bind, and then nothing is launched.
                    if (goods != null) {
                        // Passes the buy URL, the goods id and the start time, the last under
                        // "key_time".
                        new ActivityHost.ActivityLauncher(host, new PayWebFragment())
                                .put("data", goods.buyUrl)
                                .put("title", "课程介绍")
                                .put("type", 1)
                                .put("id", goods.goodsId)
                                .put("key_time", goods.startTimeL)
                                .start();
                    }

                    break;
            }

        }
    }
}
