/*
 * Pager adapter over a fixed array of page fragments. As the page-change listener, it keeps the
 * matching tab view selected and records currentPosition, which HomeFragment reads to forward
 * clicks. tabViews must have an entry for every page position.
 */
package com.telnevia.talk.home2;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import app.frame.ActivityHost;

public class HomePagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
	public ActivityHost[] fragments;
	public View[] tabViews;
	/**
	 * Starts at 0 to match the tab selected in the constructor.
	 */
	public int currentPosition = 0;

	public HomePagerAdapter(FragmentManager fm,ActivityHost[] fragments,View[] tabViews) {
		super(fm);
		this.fragments = fragments;
		this.tabViews = tabViews;
		if(tabViews!=null && tabViews[0]!=null)
			tabViews[0].setSelected(true);
	}

	@Override
	public Fragment getItem(int n) {
		return fragments[n];
	}

	@Override
	public int getCount() {
		return fragments.length;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {}

	@Override
	public void onPageSelected(int position) {
		// On a real change, the previous tab is deselected and the new one selected, so at most
		// one tab shows as selected. Null entries are skipped.
		if(currentPosition!=position && tabViews!=null){//不是当前页时
			if(tabViews[currentPosition]!=null )
				tabViews[currentPosition].setSelected(false);
			
			if(tabViews[position]!=null)
				tabViews[position].setSelected(true);
			currentPosition = position;
		}
	}

}
