/*
 * List adapter that shows TalkProductBean rows of title, price and a new-user badge. getView
 * inflates a row once, keeps a ProductItemHolder as its tag and binds the bean at that position.
 * Each row's clickable container holds its bean under key_bean, and clicks go to the ActivityHost
 * given at construction. TalkProductListFragment passes itself and reads the bean back from the
 * tag in its own onClick.
 */
package com.telnevia.talk.openclass;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.frame.ActivityHost;
import com.dashe.tallkk.R;
import com.telnevia.talk.bean.openclass.TalkProductBean;
import app.adapter.BaseListAdapter;

import java.util.ArrayList;

/**
 * 购买详情适配类
 *
 */
public class TalkProductAdapter extends BaseListAdapter<TalkProductBean> {

    private ActivityHost mActivityHelper;
    
    public TalkProductAdapter(ActivityHost activityHelper){
        mActivityHelper = activityHelper;
        // Starts with an empty, non-null list so size checks in getView work before data arrives.
        items = new ArrayList<TalkProductBean>();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProductItemHolder holder = null;
        if(convertView == null){
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_talk_product, null);
            holder = new ProductItemHolder();
            holder.bindViews(convertView);
            convertView.setTag(holder);
        }else{
            holder = (ProductItemHolder) convertView.getTag();
        }
        // Out-of-range positions are not bound, so the recycled row keeps its old content.
        if(position >= 0 && position < items.size()){
            holder.bindData(items.get(position));
        }
        
        return convertView;
    }
    
    /**
     * 列表项vh
     *
     */
    private class ProductItemHolder {
        
        private View itemView;
        private TextView titleView;
        private TextView priceView;
        private TextView newUserView;
        private TalkProductBean bean;
        
        private void bindViews(View convertView){
            titleView = (TextView) convertView.findViewById(R.id.tv_title);
            priceView = (TextView) convertView.findViewById(R.id.tv_price);
            newUserView = (TextView) convertView.findViewById(R.id.tv_new_user);
            itemView = convertView.findViewById(R.id.ll_item_talk_product);
            // The host is the click listener, so a click reaches its onClick with the id
            // ll_item_talk_product.
            itemView.setOnClickListener(mActivityHelper);
        }
        
        private void bindData(TalkProductBean bean){
            if (bean != null) {
                this.bean = bean;
                // The bean tag lets the host find the clicked product without knowing the
                // position.
                itemView.setTag(R.id.key_bean, this.bean);
                titleView.setText(bean.name);
                priceView.setText(bean.price + "元");
                // The badge is hidden unless isNew is set, which also resets recycled rows.
                newUserView.setVisibility(bean.isNew ? View.VISIBLE : View.GONE);
            }
        }
    }
}
