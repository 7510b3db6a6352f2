/*
 * Builds one pager block for a host list by inflating a layout that holds a ViewPager, attaching a
 * FocusBannerAdapter to it and wrapping the root view in a SingleViewAdapter. The constructor must
 * run first. load then hands banner data and the dot container to the adapter. release stops
 * auto-scroll and drops the adapter, after which containsItem returns false and load only stores
 * its fields.
 */
package com.telnevia.talk.home;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.dashe.tallkk.R;
import com.telnevia.talk.bean.openclass.FocusBean;
import com.telnevia.talk.listen.ListenHomeFragment;
import com.telnevia.talk.view.FocusBannerAdapter;

import app.frame.ActivityHost;

import java.util.ArrayList;

public class FocusPager {

	/**
	 * Wraps rootView as a single-item adapter so the host can show the whole pager as one item.
	 */
	public SingleViewAdapter pageHolder;
	private View rootView;
	private ActivityHost host;
	
	private ArrayList<FocusBean> focusBeans;
	private boolean hasDots;
	private FocusBannerAdapter pagerAdapter;
	private ListenHomeFragment focusListener;
	private String pageTag;
	private String pageKey;

	public FocusPager(ActivityHost host, String pageTag, String pageKey) {
		this.pageTag = pageTag;
		this.pageKey = pageKey;
		this.host = host;
		rootView = View.inflate(this.host.getContext() ,
				R.layout.common_viewpager_facy, null);
		ViewPager vp = (ViewPager) rootView
				.findViewById(R.id.mVp);
		pagerAdapter = new FocusBannerAdapter(this.host ,
				vp, pageTag, pageKey);
		vp.setAdapter(pagerAdapter);
		pageHolder = new SingleViewAdapter(rootView);
	}

	public boolean containsItem(String courseId)
	{
		// Delegates to markCourseAppointed while the adapter exists, so after release every id
		// gives false.
		return (pagerAdapter != null) ? pagerAdapter.markCourseAppointed(courseId)
				: false;
	}

	public void load(ArrayList<Long> viewTypes, ArrayList<FocusBean> focusBeans,
			boolean hasDots, ListenHomeFragment focudListener) {
		// Appends the holder's only item id to the caller's list on every call, so calling load
		// twice adds the id twice.
		viewTypes.add(pageHolder.getItemId(0));

		this.focusBeans = focusBeans;
		this.hasDots = hasDots;
		this.focusListener = focudListener;
		
		if(pagerAdapter != null)
		{
			LinearLayout dots = (LinearLayout) rootView.findViewById(R.id.mLlDots);
			pagerAdapter.setData(this.focusBeans, this.hasDots, dots, this.focusListener);
		}
	}

	public void release() {
		if (pagerAdapter != null) {
			pagerAdapter.stopAutoScroll();			
			pagerAdapter = null;
		}
	}
}
