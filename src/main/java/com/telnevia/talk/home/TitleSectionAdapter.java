/*
 * Builds section header rows, each with a left title, an optional left icon and an optional right
 * link text. addTitle appends a TitleBean and records an id made from the adapter's id and the row
 * index into the caller's list. getView inflates a row once, caches its child views in a View
 * array tag, and reapplies every bean field on reuse. Taps on the right text go to the host, with
 * the bean as that view's tag.
 */
package com.telnevia.talk.home;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.bean.lesson.TitleBean;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.net.ApiCallback;
import app.frame.ActivityHost;
import app.frame.Closeables;
import app.adapter.BaseListAdapter;
import app.adapter.ListCoordinator;

import java.util.ArrayList;

/**
 * 由TitleBean的left,right组成
 *
 */
public class TitleSectionAdapter extends BaseListAdapter<TitleBean> implements
        ParamKeys, ApiCallback, Closeables {


    /**
     * Receives clicks on each row's right text.
     */
    private ActivityHost clickListener;

    /**
     * Left margin of the section text as the layout defines it, read from a freshly inflated row.
     */
    private int sectionDefaultLeftMargin;

    public TitleSectionAdapter(ActivityHost clickListener) {
        this.clickListener = clickListener;
        this.items = new ArrayList<TitleBean>();
    }

    public TitleBean addTitle(ArrayList<Long> idList, String left, String right) {
        // Uses no icon and the layout's default text margin.
        return addTitle(idList, left, right, 0, -1);
    }

    /**
     * leftDrawable 0 hides the icon; leftMarginPx -1 gives the section text the layout's default margin.
     * The new row's id is appended to idList.
     */
    public TitleBean addTitle(ArrayList<Long> idList, String left,
                              String right, int leftDrawable, int leftMarginPx) {
        TitleBean bean = new TitleBean();
        bean.right = right;
        bean.left = left;
        bean.leftResId = leftDrawable;
        bean.leftPaddingInPx = leftMarginPx;
        // The index is taken before adding, so it equals the new row's position: with two rows
        // present, the new id uses index 2.
        idList.add(ListCoordinator.makeId(adapterId, items.size()));
        items.add(bean);
        return bean;
    }

    @Override
    public View getView(int p, View vg2, ViewGroup parent) {
        TitleBean bean = items.get(p);
        View[] holders;
        int offset;
        if (vg2 == null) {
            vg2 = View.inflate(parent.getContext(),
                    R.layout.item_recommend, null);
            //点击更多的那个而已mTvMore mTvSection是左边的那个文字
            holders = new View[]{(TextView) vg2
                    .findViewById(R.id.mTvSection),
                    (TextView) vg2.findViewById(R.id.mTvMore),
                    vg2.findViewById(R.id.rl_title_header),
                    (ImageView) vg2.findViewById(R.id.iv_left)};//holders[3]是左侧那个icon
            // The array order matters: 0 section text, 1 right text, 2 header container, 3 left
            // icon. Reused rows read the views back in this order.
            vg2.setTag(holders);
            // Read from the freshly inflated row before any margin is changed.
            sectionDefaultLeftMargin = ((RelativeLayout.LayoutParams) holders[0].getLayoutParams()).leftMargin;
        } else {
            holders = (View[]) vg2.getTag();
        }


        //给左侧文字的icon赋值的一段
        View l = holders[2];
        //给了上下边距
        offset = AppHolder.dpToPx(17);
        // The top padding is always 17 dp; the bottom gets the same unless the bean hides it.
        if (bean.hideBottomPadding) {
            l.setPadding(0, offset, 0, 0);
        } else {
            l.setPadding(0, offset, 0, offset);
        }

        TextView sectionView = (TextView) holders[0];
        ImageView imageView = (ImageView) holders[3];
        if (bean.leftResId != 0) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(bean.leftResId);
        } else {
            imageView.setVisibility(View.GONE);
        }
        // -1 restores the layout's default left margin, so a recycled row does not keep the one it last had.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) sectionView.getLayoutParams();
        if (bean.leftPaddingInPx != -1) {
            layoutParams.setMargins(bean.leftPaddingInPx, 0, 0, 0);
        } else {
            layoutParams.leftMargin = sectionDefaultLeftMargin;
        }
        sectionView.setLayoutParams(layoutParams);
        //给右侧文字的icon赋值的一段
        TextView textView = (TextView) holders[1];
        if (TextUtils.isEmpty(bean.right)) {
            textView.setVisibility(View.GONE);
        } else {
            // showType 0 clears the drawables, 1 puts resId on the right and 2 on the left; any
            // other value keeps whatever the recycled view already had.
            switch (bean.showType) {
                case 0:
                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    break;
                case 1:
                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, bean.resId, 0);
                    break;
                case 2:
                    textView.setCompoundDrawablesWithIntrinsicBounds(bean.resId, 0, 0, 0);
                    break;
            }
            textView.setText(bean.right);
            // The bean is kept on the view so the click handler can tell which row was tapped.
            textView.setTag(bean);
            textView.setVisibility(View.VISIBLE);
            textView.setOnClickListener(clickListener);
        }
        sectionView.setText(bean.left);
        return vg2;
    }
}
