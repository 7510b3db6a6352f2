/*
 * Lists goods as cards showing title, tags, dates, lesson count, sales, price, teacher and cover,
 * and opens the purchase page when a card is tapped. getView recycles rows through ItemHolder.
 * ItemHolder's bind fills a row from the item at its position and posts a TagMarginRunnable that
 * adjusts spacing once the title is laid out. The constructor flags decide whether the title gets
 * a badge, whether the know-more view and end mask appear, and whether bought items show an icon.
 * The static bindTags reuses tag views inside a FlowLayout, and markBought sets an item's
 * buyStatus by goods id.
 */
package com.telnevia.talk.openclass;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.bean.openclass.ClassInfoBean;
import com.telnevia.talk.bean.openclass.GoodsListBean;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.telnevia.talk.util.RoundedBackgroundSpan;
import com.telnevia.talk.view.FlowLayout;
import com.talk51.afast.view.RecycleImageView;

import java.util.ArrayList;
import java.util.Calendar;

import app.adapter.BaseListAdapter;
import app.frame.ActivityHost;
import app.frame.Analytics;
import app.frame.Closeables;
import app.frame.NetLis;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class RecommendAdapter extends BaseListAdapter<GoodsListBean> implements Closeables {

    private boolean showRecommend;
    private boolean showKnowMore;
    private String pageName;
    private boolean showBoughtIcon;
    private ActivityHost host;
    private DisplayImageOptions coverOptions;
    private DisplayImageOptions avatarOptions;

    public RecommendAdapter(ActivityHost host, String pageName, boolean showRecommend,boolean showKnowMore,boolean showBoughtIcon) {
        this.host = host;
        this.pageName = pageName;
        this.showRecommend = showRecommend;
        this.showKnowMore = showKnowMore;
        this.showBoughtIcon = showBoughtIcon;
        items = new ArrayList<GoodsListBean>();

        // Both option sets are built once per adapter: covers get 3dp corners on all four sides,
        // and avatars a 70dp rounding value.
        int roundSize = AppHolder.dpToPx(3.0F);
        coverOptions = ImageLoaderHelper.buildOptions(R.drawable.bg_nine_patch_all_round,roundSize,roundSize,roundSize,roundSize);
        avatarOptions = ImageLoaderHelper.buildOptions(R.drawable.bg_nologin_person,AppHolder.dpToPx(70.0F));
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder holder;
        // A new row gets its holder stored as the view tag; a recycled row reuses that holder, so
        // bind must reset every view it may have changed.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_openclass_recommend, null);
            holder = new ItemHolder();
            holder.findViews(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }
        // Out-of-range positions return the row unchanged, without binding.
        if (position >= 0 && position < items.size()) {
            holder.bind(position);
        }
        return convertView;
    }

    /**
     * Keeps one row's views and the item last bound to them, so a click opens that item even after
     * the row is recycled.
     */
    class ItemHolder implements View.OnClickListener,ParamKeys {
        private View rootView;
        private View maskView;
        private ImageView boughtIcon;
        private TextView classCountView;
        TextView titleView;
        FlowLayout tagLayout;
        private TextView teacherView;
        private TextView timeView;
        private TextView salesView;
        private TextView knowMoreView;
        private TextView priceView;
        private RecycleImageView avatarImage;
        private RecycleImageView coverImage;

        private ItemHolder() {
        }

        private void findViews(View convertView) {
            titleView = (TextView) convertView.findViewById(R.id.tv_title);
            classCountView = (TextView) convertView.findViewById(R.id.tv_class_count);
            timeView = (TextView) convertView.findViewById(R.id.tv_time);
            teacherView = (TextView) convertView.findViewById(R.id.tv_teacher);
            salesView = (TextView) convertView.findViewById(R.id.tv_num);
            knowMoreView = (TextView) convertView.findViewById(R.id.mTvKnowMore);
            priceView = (TextView) convertView.findViewById(R.id.tv_price);
            boughtIcon = (ImageView) convertView.findViewById(R.id.iv_bought);
            maskView = convertView.findViewById(R.id.mViewM);

            coverImage = (RecycleImageView) convertView.findViewById(R.id.riv_cover);
            avatarImage = (RecycleImageView) convertView.findViewById(R.id.riv_avatar);
            rootView = convertView.findViewById(R.id.rl_root);
            tagLayout = (FlowLayout) convertView.findViewById(R.id.mFlTag);

            rootView.setOnClickListener(this);
            knowMoreView.setOnClickListener(this);
        }

        private void bind(int position) {
            // Stored for onClick, which launches the goods of the row's current binding.
            goods = items.get(position);
            if(showRecommend){
                SpannableStringBuilder builder = new SpannableStringBuilder();
                builder.append("荐");
                int padding = AppHolder.dpToPx(3.0F);
                // The span covers only the one badge character just appended, so the goods name
                // that follows keeps plain styling.
                RoundedBackgroundSpan span = new RoundedBackgroundSpan(padding,Color.WHITE,0xffff5556,11)
                    .setPadding(15, 15).setMargins(0, 0, AppHolder.dpToPx(2.0F), 0);
                builder.setSpan(span,builder.length()-"荐".length(),builder.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append(goods.goodsName);
                titleView.setText(builder);
            }else {
                titleView.setText(goods.goodsName);
            }

            // Posted so it runs after the title is laid out; before layout the line count is not
            // yet known.
            titleView.post(new TagMarginRunnable(this));


            // True once the current time has passed the start time, even if the end time is still
            // ahead.
            boolean ended = System.currentTimeMillis()>goods.startTimeL;

            // The mask and disabled row appear only when the know-more view is in use; otherwise
            // the row is reset to enabled, since a recycled row may carry the earlier state.
            if (ended && showKnowMore) {
                boughtIcon.setVisibility(View.VISIBLE);
                maskView.setVisibility(View.VISIBLE);
                rootView.setEnabled(false);
            }else {
                rootView.setEnabled(true);
                boughtIcon.setVisibility(View.INVISIBLE);
                maskView.setVisibility(View.INVISIBLE);
            }

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) priceView.getLayoutParams();

            // The price's right margin is 97dp while the know-more view is visible and 12dp when
            // it is gone.
            if(showKnowMore){
                knowMoreView.setVisibility(View.VISIBLE);
                knowMoreView.setSelected(ended);
                knowMoreView.setEnabled(!ended);

                lp.setMargins(0, 0, AppHolder.dpToPx(97.0F), 0);
            }else {
                knowMoreView.setVisibility(View.GONE);
                lp.setMargins(0, 0, AppHolder.dpToPx(12.0F), 0);
            }
            priceView.setLayoutParams(lp);


            // One Calendar serves both dates; Calendar months start at 0, hence the +1. A start on
            // 5 March and end on 9 April give 3月5日-4月9日.
            calendar.setTimeInMillis(goods.startTimeL);
            StringBuilder timeBuild = new StringBuilder();
            timeBuild.append(String.valueOf(calendar.get(Calendar.MONTH) + 1)).append("月").append(calendar.get(Calendar.DAY_OF_MONTH)).append("日");
            calendar.setTimeInMillis(goods.endTimeL);
            timeBuild.append("-").append(String.valueOf(calendar.get(Calendar.MONTH) + 1)).append("月").append(calendar.get(Calendar.DAY_OF_MONTH)).append("日");
            timeView.setText(timeBuild.toString());
            // A lesson count of zero or less hides the count but keeps its space (INVISIBLE).
            if (goods.lessonNum <= 0) {
                classCountView.setVisibility(View.INVISIBLE);
            } else {
                classCountView.setVisibility(View.VISIBLE);
                classCountView.setText(goods.lessonNum + "次课");
            }

            salesView.setText(goods.sales + "人购买");
            priceView.setText(goods.price);

            coverImage.init(goods.cover,coverOptions);

            if (goods.teacherInfo != null) {
                avatarImage.init(goods.teacherInfo.avatar,avatarOptions);
                teacherView.setText(goods.teacherInfo.name);
            } else {
                // With no teacher info the avatar falls back to the placeholder and the name is
                // cleared, so a recycled row shows no stale teacher.
                avatarImage.init(null,avatarOptions);
                teacherView.setText("");
            }
            bindTags(goods,tagLayout,true);

            if (boughtIcon != null) {
                // After the start time only the image switches to the end icon; whether it shows
                // was already decided above. Before the start, a bought item shows the bought icon
                // only with showBoughtIcon (otherwise it stays INVISIBLE), and an unbought item
                // hides it with GONE.
                if (System.currentTimeMillis() > goods.startTimeL) {
                    boughtIcon.setImageResource(R.drawable.icon_class_end);
                } else {
                    if (goods.buyStatus == 1) {
                        if(showBoughtIcon){
                            boughtIcon.setVisibility(View.VISIBLE);
                        }
                        boughtIcon.setImageResource(R.drawable.icon_class_bought);
                    } else {
                        boughtIcon.setVisibility(View.GONE);
                    }
                }
            }
        }

        private GoodsListBean goods;

        @Override public void onClick(View v) {
            switch (v.getId()) {
            case R.id.rl_root:
            case R.id.mTvKnowMore:
                Analytics.onEvent(pageName, "系列课程卡片");
                // Network type 0 is treated as offline: a toast is shown and nothing opens.
                if (NetLis.getNetworkType(v.getContext()) == 0) {
                    host.showToast("网络连接失败,请检查你的网络");
                    return;
                }
                if (goods != null) {
                    // Type 1 makes PayWebFragment keep the goods id, and KEY_TIME lets it check
                    // after payment whether the class is today.
                    new ActivityHost.ActivityLauncher(host, new PayWebFragment())
                        .put("data", goods.buyUrl)
                        .put("title", "课程介绍")
                        .put("type",1)
                        .put("id",goods.goodsId)
                        .put(PayWebFragment.KEY_TIME,goods.startTimeL)
                        .start();
                }
                break;
            }
        }
    }

    private Calendar calendar = Calendar.getInstance();
    /**
     * With showSystem the system-class label always comes first: an empty tag gives one label, and
     * tag "A B" gives three.
     */
    public static void bindTags(ClassInfoBean goods, FlowLayout tagLayout,boolean showSystem) {
        String tag;
        if (showSystem && TextUtils.isEmpty(goods.tag)) {
            tag = "系统班";
        }else if(showSystem){
            tag = "系统班 " + goods.tag;
        } else {
            tag = goods.tag == null ? "" : goods.tag;
        }
        // An empty tag string, possible only without showSystem, returns early and leaves existing
        // tag views as they were.
        if (!TextUtils.isEmpty(tag)) {
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(-2, -1);
            ViewGroup.MarginLayoutParams lp_ = new ViewGroup.MarginLayoutParams(-2, -1);
            lp_.leftMargin = AppHolder.dpToPx(5.0F);

            int tagBg = tagLayout.getResources().getColor(R.color.bg_ty_yellow);
            // Splits on single spaces; the empty pieces that double spaces produce are skipped and
            // do not use a slot.
            String[] tags = tag.trim().split(" ");
            int childCount = tagLayout.getChildCount();
            int i = 0;
            int padding = AppHolder.dpToPx(2.0F);
            for (String s : tags) {
                if (s.trim().isEmpty()) {
                    continue;
                }

                // Reuse existing tag views before creating new ones
                if (i < childCount) {
                    TextView text = (TextView) tagLayout.getChildAt(i);
                    text.setVisibility(View.VISIBLE);
                    text.setText(s);

                } else {
                    TextView text = new TextView(tagLayout.getContext());
                    text.setText(s);
                    text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                    text.setGravity(Gravity.CENTER);
                    text.setBackgroundResource(R.drawable.btn_rectangle_transparent);
                    text.setTextColor(tagBg);
                    text.setPadding(padding,0,padding,0);
                    // The first tag has no left margin and later ones get 5dp.
                    tagLayout.addView(text,i > 0 ? lp_ : lp);
                }
                i++;
            }
            // Children beyond the tags used this time are hidden rather than removed, so later
            // bindings can reuse them.
            while(i<childCount){
                tagLayout.getChildAt(i).setVisibility(View.GONE);
                i++;
            }
        }
    }


    /**
     * Marks only the first item with a matching id and returns true; an empty id or no match
     * returns false and changes nothing.
     */
    public boolean markBought(String goodsId) {
        if(!TextUtils.isEmpty(goodsId)){
            for(GoodsListBean goods : items){
                if(goodsId.equals(goods.goodsId)){
                    goods.buyStatus = 1;
                    return true;
                }
            }
        }
        return false;
    }
}
