/*
 * Renders class info beans as list rows and handles row clicks. getView inflates a row once,
 * stores a ClassItemHolder as its tag and calls bindData for each position. bindData derives the
 * row's time text, teacher block, price and status from the bean, the current clock and the two
 * constructor flags. A row or "know more" click checks the network and opens
 * SetEnglishNameFragment with the bound bean. The holder also handles appoint and cancel responses
 * by updating the bean's counts and broadcasting event 7508. markAppointed flips the flags of the
 * item whose courseId matches.
 */
package com.telnevia.talk.openclass;

import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.frame.ActivityHost;
import app.frame.Analytics;
import app.frame.Closeables;
import com.dashe.tallkk.R;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.openclass.ClassInfoBean;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.util.AnimationHelper;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.telnevia.talk.view.FlowLayout;
import com.talk51.afast.utils.NetUtil;
import com.talk51.afast.view.RecycleImageView;
import app.adapter.BaseListAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

/**
 * 首页课程适配器
 */
public class HomeClassAdapter extends BaseListAdapter<ClassInfoBean> implements Closeables {
    /**
     * Host used to hide the loading indicator, show toasts and launch the next screen from row
     * clicks.
     */
    private ActivityHost mActivityHelper;
    /**
     * One Calendar shared by every holder of this adapter; bindData sets it to the start time and
     * then to the end time, so each value must be read before the next setTimeInMillis.
     */
    private Calendar calendar = Calendar.getInstance();
    private DisplayImageOptions mCoverOptions;
    private DisplayImageOptions mAvatarOptions;
    /**
     * mShowStats picks between the count/price block and the plain bought text; mShowKnowMore adds
     * the "know more" button and masks and disables rows whose class has ended.
     */
    private boolean mShowStats, mShowKnowMore;
    /**
     * Passed to Analytics as the event source on each row click.
     */
    private String mSource;
    
    public HomeClassAdapter(ActivityHost activityHelper,String source,boolean showStats, boolean showKnowMore) {
        this.mActivityHelper = activityHelper;
        this.mSource = source;
        // 3dp turned into pixels and used as the radius of all four cover corners.
        int angle = AppHolder.dpToPx(3.0F);
        this.mCoverOptions = ImageLoaderHelper.buildOptions(R.drawable.bg_nine_patch_all_round, R.drawable.bg_nine_patch_all_round, R.drawable.bg_nine_patch_all_round, angle, angle, angle, angle);
        this.mAvatarOptions = ImageLoaderHelper.buildOptions(R.drawable.bg_nologin_person, AppHolder.dpToPx(70.0F));
        // Starts with an empty, non-null list so markAppointed can iterate before any data
        // arrives.
        this.items = new ArrayList<ClassInfoBean>();
        this.mShowStats = showStats;
        this.mShowKnowMore = showKnowMore;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ClassItemHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.item_home_class, null);
            holder = new ClassItemHolder();
            convertView.setTag(holder);
            holder.bindViews(convertView);
        } else {
            holder = (ClassItemHolder) convertView.getTag();
        }
        // Null or out-of-range entries are skipped, so a recycled row keeps whatever the previous
        // bind left in its views.
        if (items != null && position < items.size() && (items.get(position) != null)) {
            holder.bindData(items.get(position));
        }
        return convertView;
    }
    
    /**
     * One holder per inflated row; it is the click listener for the row and the "know more"
     * button, and the callback for appoint requests.
     */
    class ClassItemHolder implements View.OnClickListener, ParamKeys, RequestBuilder.RequestListener2, ApiCallback {
        private View itemRoot;
        private View classIngLayout;
        private RecycleImageView coverView;
        private RecycleImageView avatarView;
        TextView titleView;
        private TextView teacherView;
        private TextView timeView;
        private ImageView classIngIcon;
        private TextView numBoughtView;
        private TextView priceView;
        private TextView rmbView;
        private TextView originalPriceView;
        private ImageView boughtIcon;
        private TextView boughtText;
        private TextView knowMoreView;
        private View maskView;
        FlowLayout tagLayout;
        /**
         * Replaced on every bindData, so the click and response handlers always act on the bean
         * bound most recently.
         */
        private ClassInfoBean bean;
        private final int colorOrange = Color.rgb(0xff, 0x82, 0x00);
        private final int colorGray = Color.rgb(0x99, 0x99, 0x99);
        
        private ClassItemHolder() {}
        
        private void bindViews(View convertView) {
            itemRoot = convertView.findViewById(R.id.rl_root);
            classIngLayout = convertView.findViewById(R.id.ll_class_ing);
            coverView = (RecycleImageView) convertView.findViewById(R.id.riv_cover);
            avatarView = (RecycleImageView) convertView.findViewById(R.id.riv_avatar);
            titleView = (TextView) convertView.findViewById(R.id.tv_title);
            teacherView = (TextView) convertView.findViewById(R.id.tv_teacher);
            timeView = (TextView) convertView.findViewById(R.id.tv_time);
            classIngIcon = (ImageView) convertView.findViewById(R.id.iv_class_ing);
            knowMoreView = (TextView) convertView.findViewById(R.id.mTvKnowMore);
            numBoughtView = (TextView) convertView.findViewById(R.id.tv_num_bought);
            priceView = (TextView) convertView.findViewById(R.id.tv_price);
            rmbView = (TextView) convertView.findViewById(R.id.tv_rmb);
            originalPriceView = (TextView) convertView.findViewById(R.id.tv_original_price);
            boughtIcon = (ImageView) convertView.findViewById(R.id.iv_bought);
            boughtText = (TextView) convertView.findViewById(R.id.tv_bought);
            maskView = convertView.findViewById(R.id.mViewM);
            tagLayout = (FlowLayout) convertView.findViewById(R.id.mFlTag);
            itemRoot.setOnClickListener(this);
            knowMoreView.setOnClickListener(this);
        }
        
        @SuppressWarnings("deprecation")
        private void bindData(ClassInfoBean bean) {
            if (bean != null) {
                this.bean = bean;
                // The bean is also stored on the root view under key_bean so code holding only the
                // view can read it.
                itemRoot.setTag(R.id.key_bean, this.bean);
                // 课程封面
                coverView.init(bean.cover, mCoverOptions);
                // 课程名称
                titleView.setText(bean.courseName);
                // Posted so the line count is read after the new title has been laid out;
                // TagLineRunnable then sets the tag row's bottom margin from it.
                titleView.post(new TagLineRunnable(this));
                // 上课时间
                calendar.setTimeInMillis(bean.startTimeL);
                StringBuilder builder = new StringBuilder();
                // Calendar.MONTH is zero-based, hence the +1; day of month follows with no
                // padding.
                builder.append(String.valueOf(calendar.get(Calendar.MONTH) + 1)).append("月").append(calendar.get(Calendar.DATE)).append("日");
                // Hour and minute are zero-padded, so a start at 9:05 gives "09:05".
                builder.append(String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.HOUR_OF_DAY))).append(":").append(String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.MINUTE)));
                calendar.setTimeInMillis(bean.endTimeL);
                // Only the end's hour and minute are appended, so a class from 9:05 to 10:30 shows
                // "…09:05-10:30" and the end date is never shown.
                builder.append("-").append(String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.HOUR_OF_DAY))).append(":").append(String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.MINUTE)));
                timeView.setText(builder.toString());
                // 老师信息
                if (bean.teacherInfo != null) {
                    avatarView.init(bean.teacherInfo.avatar, mAvatarOptions);
                    teacherView.setText(bean.teacherInfo.name);
                } else {
                    // With no teacher info, the avatar falls back to the placeholder and the name
                    // is cleared, so a recycled row does not show the previous teacher.
                    avatarView.init(R.drawable.bg_nologin_person, mAvatarOptions);
                    teacherView.setText("");
                }
                //课程标签
                RecommendAdapter.bindTags(this.bean , tagLayout , false);
                // 课程状态
                long currentTimeMillis = System.currentTimeMillis();
                // isPastEnd is strictly after endTimeL; isClassIng covers the half-open range
                // [startTimeL, endTimeL). At exactly endTimeL neither flag is true.
                boolean isPastEnd = (currentTimeMillis > bean.endTimeL);
                boolean isClassIng = (bean.startTimeL <= currentTimeMillis && currentTimeMillis < this.bean.endTimeL);
                // 统计人数
                if (mShowStats) {
                    numBoughtView.setVisibility(View.VISIBLE);
                    priceView.setVisibility(View.VISIBLE);
                    // During class the count shows online users; otherwise it shows appointNum
                    // with "人购买".
                    numBoughtView.setText(isClassIng ? bean.onlineNum + "人在线" : bean.appointNum + "人购买");
                    priceView.setText(bean.price);
                    rmbView.setVisibility(View.VISIBLE);
                    boughtText.setVisibility(View.GONE);
                    // An ended class with "know more" enabled gets the mask, a disabled root and
                    // the bought icon in its selected state.
                    if(mShowKnowMore && isPastEnd){
                        boughtIcon.setSelected(true);
                        maskView.setVisibility(View.VISIBLE);
                        itemRoot.setEnabled(false);
                        boughtIcon.setVisibility(View.VISIBLE);
                    }else{
                        // Every state is set again in this branch because the row may be a
                        // recycled ended row.
                        itemRoot.setEnabled(true);
                        boughtIcon.setSelected(false);
                        maskView.setVisibility(View.INVISIBLE);
                        // The bought icon shows when buyStatus is 1, or when the price is the
                        // string "0" and appointId is positive.
                        boughtIcon.setVisibility(bean.buyStatus == 1 || ("0".equals(bean.price) && bean.appointId > 0) ? View.VISIBLE : View.GONE);
                    }
                } else {
                    // Without stats, the count, price, currency and icon are hidden and only the
                    // bought text remains.
                    numBoughtView.setVisibility(View.GONE);
                    priceView.setVisibility(View.GONE);
                    rmbView.setVisibility(View.GONE);
                    boughtIcon.setVisibility(View.GONE);
                    boughtText.setVisibility(View.VISIBLE);
                }
                // 了解更多
                RelativeLayout.LayoutParams priceLayoutParams = (RelativeLayout.LayoutParams) priceView.getLayoutParams();
                if (mShowKnowMore) {
                    knowMoreView.setVisibility(View.VISIBLE);
                    knowMoreView.setSelected(isPastEnd);
                    // Once the class has ended, the button is marked selected for its look and
                    // disabled for clicks.
                    knowMoreView.setEnabled(isPastEnd ? false : true);
                    int bottom = 0,right = AppHolder.dpToPx(97.0F);
                    priceLayoutParams.setMargins(0, 0, right, bottom);
                } else {
                    knowMoreView.setVisibility(View.GONE);
                    priceLayoutParams.setMargins(0, 0, AppHolder.dpToPx(12.0F), 0);
                }
                priceView.setLayoutParams(priceLayoutParams);
                
                // 上课中
                if (isClassIng) {
                    classIngLayout.setVisibility(View.VISIBLE);
                    AnimationHelper.start(classIngIcon);
                } else {
                    classIngLayout.setVisibility(View.GONE);
                    AnimationHelper.stop(classIngIcon);
                }
                // 原价
                try {
                    // The struck-through original price shows only while the price view is
                    // visible, the price is non-empty and isFree equals "免费".
                    if (priceView.getVisibility() == View.VISIBLE
                            && (!TextUtils.isEmpty(this.bean.price))
                            && "免费".equals(this.bean.isFree)) {
                        originalPriceView.setVisibility(View.VISIBLE);
                        originalPriceView.setText("¥" + this.bean.originalPrice);
                        // setFlags replaces all paint flags with strike-through plus anti-alias.
                        originalPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                    } else {
                        originalPriceView.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    // Any exception while building the original price just hides it.
                    originalPriceView.setVisibility(View.GONE);
                }
            }
        }
        
        @Override
        public void onRequestError(int action, int flag, String msg, Throwable tr) {
            // 请求服务器错误的统一处理
            mActivityHelper.hideLoading();
            // Only the two appoint actions show a toast; any other action only hides the loading
            // indicator.
            switch (action) {
                case REQUEST_APPOINT:
                    mActivityHelper.showToast("预约失败");
                    break;
                case REQUEST_CANCEL_APPOINT:
                    mActivityHelper.showToast("取消失败");
                    break;
            }
        }
        
        @Override
        public boolean onResponse(String data, ResponseData rData) {
            mActivityHelper.hideLoading();
            // An appoint reads res.appointId (defaulting to -1), sets status 1 and adds one to the
            // count; a cancel resets appointId to -1 and status to 0 and subtracts one. Both
            // rewrite the count text and broadcast 7508 with the courseId. Returns false.
            switch (rData.requestId) {
                case REQUEST_APPOINT:
                    bean.appointId = rData.getInt(-1 , new String[]{"res", "appointId"});
                    bean.appointStatus = 1;
                    bean.appointNum = bean.appointNum + 1;
                    numBoughtView.setText(bean.appointNum + "人报名");
                    ActivityHost.broadcastEvent(7508 , 0 , bean.courseId);
                    break;
                case REQUEST_CANCEL_APPOINT:
                    bean.appointId = -1;
                    bean.appointStatus = 0;
                    bean.appointNum = bean.appointNum - 1;
                    numBoughtView.setText(bean.appointNum + "人报名");
                    ActivityHost.broadcastEvent(7508 , 0 , bean.courseId);
                    break;
            }
            return false;
        }
        
        @Override
        public void onClick(View v) {
            // The root and the know-more button share this path. It logs the event, stops with a
            // toast when there is no network, and otherwise opens SetEnglishNameFragment with
            // bean.openClass2Msg(null) under "data". Disabled views from ended classes do not
            // reach here.
            switch (v.getId()) {
                case R.id.rl_root:
                case R.id.mTvKnowMore:
                    Analytics.onEvent(mSource, "我的课程整条&进入教室");
                    if(!NetUtil.checkNet(v.getContext())){
                        mActivityHelper.showToast("无网络连接");
                        break;
                    }
                    // 进入教室
                    new ActivityHost.ActivityLauncher(mActivityHelper, new SetEnglishNameFragment())
                    .put("data", bean.openClass2Msg(null))
                    .start();
                    break;
            }
        }
    }
    
    /**
     * 更新预约状态
     */
    public boolean markAppointed(String courseId){
        // Linear search for the first item whose courseId matches; it sets appointId and buyStatus
        // to 1 and returns true. A null or empty courseId, or no match, returns false. The views
        // are not refreshed here.
        boolean result = false;
        if(!TextUtils.isEmpty(courseId)){
            ClassInfoBean tempBean;
            Iterator<ClassInfoBean> iterator = items.iterator();
            while (iterator.hasNext()) {
                tempBean = iterator.next();
                if(courseId.equals(tempBean.courseId)){
                    result = true;
                    tempBean.appointId = 1;
                    tempBean.buyStatus = 1;
                    break;
                }
            }
        }
        return result;
    }
    
    /**
     * Request ids that the holder's callbacks switch on.
     */
    public static final int REQUEST_APPOINT        = 1017;
    public static final int REQUEST_CANCEL_APPOINT = 1018;
    
}
