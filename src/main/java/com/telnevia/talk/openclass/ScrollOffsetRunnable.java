/*
 * Computes the owner's per-percent scroll step downWidth from screenWidth minus 100 dp plus half
 * the label width, then scrolls downLayout to the bar's start.
 */
package com.telnevia.talk.openclass;

import app.frame.Closeables.AppHolder;

class ScrollOffsetRunnable implements Runnable {
	final OpenClassFragment owner;

	ScrollOffsetRunnable(OpenClassFragment this_) {
		this.owner = this_;
	}

	@Override
	public void run() {
		// 按下载进度条宽度计算每 1% 的滚动距离，并把进度文字移到起点
		int offset = AppHolder.dpToPx(100);
		int half = owner.downPercentText.getMeasuredWidth() / 2;
		owner.downWidth = ((owner.screenWidth - offset) + half) / 100;
		owner.downLayout.scrollTo(-offset / 2 + half + AppHolder.dpToPx(15), 0);
	}
}
