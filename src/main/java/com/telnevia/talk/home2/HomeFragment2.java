/*
 * Hosts a two-page home screen: a ViewPager switching between a topic page and a listen page, plus
 * a header icon that mirrors music playback state. findViews must run before setupPager, because
 * the adapter needs the tab views and the pager. Both run only on the first onCreateView. While
 * resumed, the icon's PlayIconState is registered with the shared ListenManager, and onPause
 * removes it. Header clicks either switch pages or launch screens. Any other click is forwarded to
 * the page fragment currently shown.
 */
package com.telnevia.talk.home2;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dashe.tallkk.R;
import com.telnevia.talk.activity.SentenceAct;
import com.telnevia.talk.home.HomeTopicFragment;
import com.telnevia.talk.listen.ListenHomeFragment;
import com.telnevia.talk.listen.ListenManager;
import com.telnevia.talk.player.PlayIconState;
import z.load.RequestState;
import app.frame.ActivityHost;
import app.frame.ActivityHost.ActivityLauncher;
import app.frame.Analytics;

public class HomeFragment2 extends BaseTitleFragment {
	
	private ImageView rightIcon;
	
	private View[] tabViews = new View[2];
	private ViewPager viewPager;
	private HomePagerAdapter pagerAdapter;
	/**
	 * Index 0 holds the topic page and index 1 the listen page, matching tabViews and the pager
	 * positions.
	 */
	private ActivityHost[] pageFragments = new ActivityHost[2];

	private ListenManager musicManager;
	private PlayIconState musicPlayer = new PlayIconState();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated hierarchy is kept, so a later onCreateView returns the same views and pages
		// without rebuilding them.
		if(rootView == null) {
			rootView = inflater.inflate(R.layout.frag_main_home, null);
			findViews();
			setupPager();
		}
		return rootView;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		log("setUserVisibleHint"+isVisibleToUser);
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		log("onHiddenChanged"+hidden);
	}
	
	private void setupPager() {
		pageFragments[0] = new HomeTopicFragment();	// 口语课
		pageFragments[1] = new ListenHomeFragment();// 听英语
		
		pagerAdapter = new HomePagerAdapter(getChildFragmentManager(), pageFragments, tabViews);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(pagerAdapter);
		musicManager = ListenManager.getInstance();
		musicPlayer.setIconRes(rightIcon, R.drawable.animation_list_music, R.drawable.icon_muisc06);
	}

	private void findViews() {
		tabViews[0] = findView(R.id.mTvMid1);
		tabViews[1] = findView(R.id.mTvMid2);
		viewPager = (ViewPager)findView(R.id.mVpHome);
		rightIcon = (ImageView)findView(R.id.mIvRight);
	}
	
	 @Override
	 public void onEvent(int target, int position,Object data){
		 // For target 1910, position 4 selects pager item 1 and position 6 selects item 0. Other
		 // positions are ignored, and other targets go to the base class.
		 if(target==1910){
			switch (position) {
			case 4:
				if (viewPager != null) {
					viewPager.setCurrentItem(1);
				}
				break;
			case 6:
				if (viewPager != null) {
					viewPager.setCurrentItem(0);
				}
				break;
			}
		 }else{
			 super.onEvent(target, position, data);
		 }
	}
	
	@Override
	public void onPause() {
		super.onPause();
		musicManager.remove(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The icon is first synced to the manager's current url and status, so it is correct
		// before updates resume.
		RequestState state = musicManager.state;
		musicPlayer.onStatus(state.url, state.status);
		// Then follow it while resumed; onPause removes this entry.
		musicManager.put(this, musicPlayer);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mIvLeft:
			Analytics.onEvent("tj_home", "首页搜索");
			new ActivityLauncher(v.getContext(),SentenceAct.class,6500).start();
			break;
		// The right icon relies on setupPager having placed a ListenHomeFragment at index 1 for
		// this cast.
		case R.id.mIvRight:
			Analytics.onEvent("tj_home", "播放");
			((ListenHomeFragment)pageFragments[1]).gotoSentence(0,null,0);
			break;
		case R.id.mTvMid1:
			Analytics.onEvent("tj_home", "口语课");
			if (viewPager != null) {
				viewPager.setCurrentItem(0);
			}
			break;
		case R.id.mTvMid2:
			Analytics.onEvent("tj_home", "听英语");
			if (viewPager != null) {
				viewPager.setCurrentItem(1);
			}
			break;
		default:
			// Unhandled clicks go to the page the adapter reports as current. They are dropped
			// when currentPosition is negative or not below getCount().
			if(pagerAdapter.currentPosition > -1 && pagerAdapter.currentPosition < pagerAdapter.getCount()) {
				pageFragments[pagerAdapter.currentPosition].onClick(v);
			}
			break;
		}
		
	}
}
