/*
 * Shows a list of class entries and lets the user enter a class or book and cancel a seat from
 * each row. getView inflates or reuses a row, and each row's view holder formats the bean and
 * handles its clicks. A tap on the row opens SetEnglishNameFragment with the bean's message data.
 * A tap on the enter button opens the same fragment or sends a reserve or cancel request. The
 * holder is the listener for that request, so its callbacks update the bean the request was sent
 * for. One shared Calendar serves every row for date formatting, and markAppointed lets callers
 * flag a course by id.
 */
package com.telnevia.talk.openclass;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.openclass.ClassInfoBean;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.util.AnimationHelper;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.talk51.afast.utils.NetUtil;
import com.talk51.afast.view.RecycleImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import app.adapter.BaseListAdapter;
import app.frame.ActivityHost;
import app.frame.Analytics;
import app.frame.Closeables;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * 课堂信息
 */
public class ClassInfoAdapter extends BaseListAdapter<ClassInfoBean> implements Closeables {

    /**
     * Request ids that tell the two callbacks whether a reply belongs to a reservation or to a
     * cancellation; onRequestError reads them from which, onResponse from data.requestId.
     */
    private static final int APPOINT_REQUEST_CODE = 1017;
    private static final int CANCEL_APPOINT_REQUEST_CODE = 1018;

    /**
     * Shared by every holder; each bindData calls setTimeInMillis before reading any field, so no
     * row depends on what an earlier row left in it.
     */
    private Calendar calendar = Calendar.getInstance();
    private ActivityHost host;
    private String pageName;
    private DisplayImageOptions imageOptions;
    private boolean showBoughtMark;
    private boolean showEnterButton;

    /**
     *
     * @param host 主Activity
     * @param pageName 统计类型
     * @param showBoughtMark 是否显示已购买标记
     * @param showEnterButton 是否显示Enter按钮
     */
    public ClassInfoAdapter(ActivityHost host, String pageName, boolean showBoughtMark, boolean showEnterButton) {
        this.host = host;
        this.pageName = pageName;

        // 3 dp converted to pixels and passed as all four padding values; the same rounded
        // nine-patch is passed for each of the three drawable arguments.
        int padding = AppHolder.dpToPx(3.0F);
        imageOptions = ImageLoaderHelper.buildOptions(R.drawable.bg_nine_patch_all_round,
                R.drawable.bg_nine_patch_all_round,R.drawable.bg_nine_patch_all_round,
                padding,padding,padding,padding);
        // Starts empty so getView and markAppointed can iterate before any data is set.
        items = new ArrayList<>();

        this.showBoughtMark = showBoughtMark;
        this.showEnterButton = showEnterButton;
    }

    /**
     * Scans items in order and sets appointId to 1 on the first bean whose courseId matches,
     * returning true; a null or empty id, or no match, returns false and changes nothing. Nothing
     * here redraws the rows.
     */
    public boolean markAppointed(String courseId) {
        if(!TextUtils.isEmpty(courseId)) {
            for(ClassInfoBean bean : items) {
                if(courseId.equals(bean.courseId)) {
                    bean.appointId = 1;
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ClassViewHolder holder;
        // A new row inflates the layout and stores its holder in the view tag; a recycled row
        // reuses the holder found there.
        if (null == convertView) {
            Context context = parent.getContext();
            convertView = View.inflate(context, R.layout.item_home_class_tea, null);
            holder = new ClassViewHolder();
            convertView.setTag(holder);
            holder.bindViews(convertView);
        } else {
            holder = (ClassViewHolder) convertView.getTag();
        }
        // An out-of-range position or a null entry skips binding, so a recycled row keeps the
        // content of the item it showed before.
        if (items != null && position < items.size() && items.get(position) != null) {
            holder.bindData(items.get(position));
        }
        return convertView;
    }

    /**
     * The holder is also the request listener; responses update the bean the request was sent for.
     */
    private class ClassViewHolder implements View.OnClickListener,ParamKeys,RequestBuilder.RequestListener2,ApiCallback {
        //课程图标
        private RecycleImageView coverView;
        //课堂介绍
        private TextView titleView;
        //原价
        private TextView originalPriceView;
        //开始时间
        private TextView timeView;
        //已购买图标
        private ImageView boughtIcon;
        //现价
        private TextView priceView;
        //是否上课图标
        private ImageView classIngIcon;

        //根布局, 参数key: bean
        private View rootView;
        //是否上课布局
        private View classIngLayout;
        //state
        private int status = 0;
        //已购买状态
        private TextView boughtTextView;
        //背景布局(遮挡)
        private View maskView;
        //bean
        private ClassInfoBean bean;
        //bean of the reservation request in flight
        private ClassInfoBean pendingBean;

        /**
         * Called once per inflated row; the root layout and the enter button both route to
         * onClick, which tells them apart by view id.
         */
        private void bindViews(View parent) {
            rootView = parent.findViewById(R.id.rl_root);
            classIngLayout = parent.findViewById(R.id.ll_class_ing);
            coverView = (RecycleImageView) parent.findViewById(R.id.riv_cover);
            titleView = (TextView) parent.findViewById(R.id.tv_title);
            originalPriceView = (TextView) parent.findViewById(R.id.mTvOp);
            timeView = (TextView) parent.findViewById(R.id.tv_time);
            classIngIcon = (ImageView) parent.findViewById(R.id.iv_class_ing);
            priceView = (TextView) parent.findViewById(R.id.tv_price);
            boughtIcon = (ImageView) parent.findViewById(R.id.iv_bought);
            boughtTextView = (TextView) parent.findViewById(R.id.tv_bought);
            maskView = parent.findViewById(R.id.mViewM);
            rootView.setOnClickListener(this);
            ViewHelper.setClickListener(parent, R.id.mRlEnter, this);
        }

        /**
         * Stores the bean in the holder and also in the root view's key_bean tag, so other code
         * can read it from the view; a null argument leaves the previous binding in place.
         */
        private void bindData(ClassInfoBean data) {
            if (data != null) {
                bean = data;
                rootView.setTag(R.id.key_bean,bean);

                coverView.init(data.cover, imageOptions);
                titleView.setText(data.courseName);

                // The start time must be loaded first because the date and start hour below are
                // read from it before the calendar is moved to the end time.
                calendar.setTimeInMillis(data.startTimeL);

                // The original price is shown only when it is non-empty; otherwise it is set to
                // GONE, so a recycled row does not keep another item's price.
                if (!TextUtils.isEmpty(data.originalPrice)) {
                    originalPriceView.setVisibility(View.VISIBLE);
                    originalPriceView.setText("¥" + data.originalPrice);//原始价格
                    // setFlags replaces the whole paint flag set with strike-through plus
                    // anti-aliasing.
                    originalPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                } else {
                    originalPriceView.setVisibility(View.GONE);
                }

                priceView.setText("¥" + data.price);//当前价格

                StringBuilder sb = new StringBuilder();
                // MONTH is zero-based, hence the +1; the day is not padded, but hours and minutes
                // are padded to two digits. For example, a class starting March 5 at 09:07 and
                // ending at 10:30 gives "3月5日09:07-10:30".
                sb.append(String.valueOf(calendar.get(Calendar.MONTH) + 1)).append("月")
                        .append(calendar.get(Calendar.DAY_OF_MONTH)).append("日")
                        .append(String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.HOUR_OF_DAY)))
                        .append(":").append(String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.MINUTE)));
                // Only the end's hour and minute are appended, so a class that ends on another day
                // still shows just the time.
                calendar.setTimeInMillis(data.endTimeL);
                sb.append("-").append(String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.HOUR_OF_DAY))).append(":")
                        .append(String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.MINUTE)));
                timeView.setText(sb.toString());//上课时间

                // The live indicator is hidden and its animation stopped on every bind, so a
                // recycled row never keeps a running animation.
                classIngLayout.setVisibility(View.GONE);//是否上课
                AnimationHelper.stop(classIngIcon);
            }
        }

        /**
         * appointId > 0 means the class is booked, so the cancel request is sent with that
         * appointId; otherwise a reserve request is sent with the itemId. The current bean is
         * copied to pendingBean first, so a reply updates the bean the request was for even if the
         * row has been rebound by then.
         */
        private void toggleAppoint() {
            host.showLoading(true);
            pendingBean = bean;
            RequestBuilder builder = new RequestBuilder();
            builder.addParam("courseId",bean.courseId);
            if(bean.appointId > 0) {
                builder.addParam("appointId",bean.appointId);
                builder.setUrl(ApiUrls.cancleOrderUrl).setRequestId(CANCEL_APPOINT_REQUEST_CODE);
            } else {
                builder.addParam("itemId",bean.itemId);
                builder.setUrl(ApiUrls.orderOpenCourseUrl).setRequestId(APPOINT_REQUEST_CODE);
            }
            builder.setListener(this).send((Object) this);
        }

        @Override
        public void onClick(View v) {
            // Both branches log an analytics event and then call registerEvent(8001) before
            // launching the fragment. The row tap also checks the network first and shows a toast
            // instead when there is none.
            switch (v.getId()) {
                case R.id.rl_root:
                    Analytics.onEvent(pageName, "我的课程整条&进入教室");
                    if (NetUtil.checkNet(v.getContext())) {
                        host.registerEvent(8001);
                        new ActivityHost.ActivityLauncher(host, new SetEnglishNameFragment())
                                .put("data", bean.openClass2Msg(null)).start();
                    } else {
                        host.showToast("无网络连接");
                    }
                    break;
                case R.id.mRlEnter:
                    // When status is 1 or showEnterButton is set, the button enters the class;
                    // only with status 0 does it toggle the reservation, and the analytics label
                    // is chosen by whether appointId is positive.
                    if (status == 1 || showEnterButton){
                        Analytics.onEvent(pageName, "进入教室");
                        host.registerEvent(8001);
                        new ActivityHost.ActivityLauncher(host, new SetEnglishNameFragment())
                                .put("data", bean.openClass2Msg(null)).start();
                    } else if(status == 0) {
                        Analytics.onEvent(pageName, (bean.appointId > 0)?"已预约":"预约");
                        toggleAppoint();
                    }
                    break;
            }
        }

        @Override
        public void onRequestError(int which, int httpStatusCode, String errorMessage, Throwable error) {
            // Loading is hidden first in both callbacks, so the spinner from toggleAppoint closes
            // on failure and on success; an unknown id only hides it.
            host.hideLoading();
            switch (which) {
                case APPOINT_REQUEST_CODE:
                    host.showToast("预约失败");
                    break;
                case CANCEL_APPOINT_REQUEST_CODE:
                    host.showToast("取消失败");
                    break;
            }
        }

        @Override
        public boolean onResponse(String tag, ResponseData data) {
            // A reservation stores res.appointId, or -1 when it is absent, so a later tap would
            // try to reserve again. It then sets appointStatus to 1 and raises appointNum, for
            // example from 12 to 13. A cancellation resets appointId to -1 and appointStatus to 0
            // and lowers the count. Both broadcast event 7508 with the course id, and the method
            // returns false.
            host.hideLoading();
            switch (data.requestId) {
                case APPOINT_REQUEST_CODE:
                    pendingBean.appointId = data.getInt(-1, new String[]{"res", "appointId"});
                    pendingBean.appointStatus = 1;
                    ++pendingBean.appointNum;
                    ActivityHost.broadcastEvent(7508, 0, pendingBean.courseId);
                    break;
                case CANCEL_APPOINT_REQUEST_CODE:
                    pendingBean.appointId = -1;
                    pendingBean.appointStatus = 0;
                    --pendingBean.appointNum;
                    ActivityHost.broadcastEvent(7508, 0, pendingBean.courseId);
                    break;
            }
            return false;
        }
    }
}
