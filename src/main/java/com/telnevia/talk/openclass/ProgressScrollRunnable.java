/*
 * Runs after the download bar is laid out, deriving the owner's per-percent scroll step from
 * screen width and half the label width, then moving the bar to its start.
 */
package com.telnevia.talk.openclass;

class ProgressScrollRunnable implements Runnable {
	final OpenClassFullFragment owner;

	ProgressScrollRunnable(OpenClassFullFragment this_) {
		this.owner = this_;
	}

	@Override
	public void run() {
		// 按下载进度条宽度计算每 1% 的滚动距离，并把进度文字移到起点
		float dp2 = owner.getResources().getDisplayMetrics().density;
		int offset = (int) (dp2 * 100);
		int half = owner.downloadPercent.getMeasuredWidth() / 2;
		owner.progressOffset = (owner.videoParentWidth - offset + half) / 100;
		owner.downloadContainer.scrollTo((int) (-offset / 2 + half + dp2 * 15), 0);
	}
}
