/*
 * Serves GuidanceFragment's prebuilt page views to its ViewPager: the count and views come from
 * the host's pages list, and each view is added to or removed from the container as the pager
 * asks.
 */
package com.telnevia.talk.login;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

class GuidePagerAdapter extends PagerAdapter {

    final GuidanceFragment host;
    
    GuidePagerAdapter(GuidanceFragment host) {
        this.host = host;
    }
    
    @Override
    public int getCount() {
        return host.pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == (View) object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Returns the page's view itself as the key, which isViewFromObject compares by identity.
        View view = host.pages.get(position).view;
        container.addView(host.pages.get(position).view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
