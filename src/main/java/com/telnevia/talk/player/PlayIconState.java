/*
 * Keeps an ImageView's icon in step with the inherited request status: each status change goes
 * through onStatus to refreshIcon, which picks the normal resource for status 6 and the paused
 * resource otherwise. setIconRes must run first because it supplies the view.
 */
package com.telnevia.talk.player;

import android.widget.ImageView;

import app.frame.Closeables;
import z.load.RequestState;

/** 切换图标状态管理 */
public class PlayIconState extends RequestState implements Closeables {

	private ImageView mIvIcon;

	private int mNormalRes;
	private int mPausedRes;
	/**
	 * Starts at 0, so the first refresh applies any non-zero resource; later refreshes skip
	 * setImageResource when the choice has not changed.
	 */
	private int mAppliedRes;// 当前显示图标id

	public void refreshIcon() {
		int resId;
		switch (status) {
			case 6:
				resId = mNormalRes;
				break;
			default:
				resId = mPausedRes;
				break;
		}
		if (resId != mAppliedRes) {
			ViewHelper.setImageResource(mIvIcon, resId);
			mAppliedRes = resId;
		}
	}

	public void setIconRes(ImageView ivIcon, int normalRes, int pausedRes) {
		mIvIcon = ivIcon;
		mNormalRes = normalRes;
		mPausedRes = pausedRes;
	}

	/**
	 * New resources take effect only at the next refreshIcon, which the next status change
	 * triggers.
	 */
	public void setStateRes(int normalRes, int pausedRes) {
		mNormalRes = normalRes;
		mPausedRes = pausedRes;
	}

	@Override
	public boolean onStatus(String id, int changedStatus) {
		super.onStatus(id, changedStatus);
		refreshIcon();
		return true;
	}

}
