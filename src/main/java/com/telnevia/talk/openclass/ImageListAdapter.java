/*
 * Adapts a list of image URLs into full-width image views whose height follows a width-to-height
 * ratio. Callers set the display options, ratio and view id through the chained setters before the
 * list is drawn. getView then creates or recycles a RecycleImageView, sizes it and loads the URL
 * through a small holder. Every image view gets the same id and sends its clicks to the host.
 */
package com.telnevia.talk.openclass;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import app.frame.ActivityHost;
import app.frame.Closeables;
import com.talk51.afast.view.RecycleImageView;
import app.adapter.BaseListAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public class ImageListAdapter extends BaseListAdapter<String> implements Closeables {
    /**
     * Width divided by height; it must be set to a positive value, since getView divides by it.
     */
    private double ratio = 0;
    private int viewId;
    private DisplayImageOptions displayOptions;

    private ActivityHost clickListener;

    public ImageListAdapter(ActivityHost selector) {
        clickListener = selector;
        items = new ArrayList<>();
    }

    public ImageListAdapter setDisplayOptions(DisplayImageOptions options) {
        this.displayOptions = options;
        return this;
    }

    public ImageListAdapter setRatio(double ratio) {
        this.ratio = ratio;
        return this;
    }

    public ImageListAdapter setViewId(int viewId) {
        this.viewId = viewId;
        return this;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageHolder holder;
        View retView = convertView;
        if (null == retView) {
            retView = new RecycleImageView(parent.getContext());
            retView.setId(viewId);
            holder = new ImageHolder();
            holder.bindView((RecycleImageView) retView);

            retView.setTag(holder);
        } else {
            holder = (ImageHolder) retView.getTag();
        }

        // For a parent measured at 1080 px wide and a ratio of 2.0, the row is 540 px tall; a
        // parent not yet measured gives a height of 0.
        double h = parent.getMeasuredWidth() / ratio;
        AbsListView.LayoutParams ps = (AbsListView.LayoutParams) retView.getLayoutParams();
        if (ps == null) ps = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
        if (ps.height != h) {
            ps.height = (int) h;
        }

        retView.setLayoutParams(ps);

        // A null URL leaves the holder untouched, so a recycled view keeps the image it showed
        // before.
        if (position >= 0 && position < items.size()) {
            if (null != items.get(position)) {
                holder.bindUrl(items.get(position));
            }
        }

        return retView;
    }

    private class ImageHolder {
        private RecycleImageView imageView;

        private String url;
        private void bindView(RecycleImageView imageView) {
            this.imageView = imageView;
            this.imageView.setOnClickListener(clickListener);
        }
        private void bindUrl(String url) {
            this.url = url;
            imageView.init(url, displayOptions);
        }
    }

}
