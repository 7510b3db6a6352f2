/*
 * Runnable posted to a decor view that reads the window's visible frame and stores its top and
 * height into the DeviceInfo.
 */
package app.frame;

import android.graphics.Rect;
import android.view.View;

class ViewportUpdater implements Runnable {
	final DeviceInfo owner;
	final View view;

	ViewportUpdater(DeviceInfo o, View v) {
		owner = o;
		view = v;
	}

	@Override
	public void run() {
		if (owner.contentTop <= 0) {
			Rect rect = new Rect();
			view.getWindowVisibleDisplayFrame(rect);
			// A zero top leaves contentTop unset, so a later updateScreenSize posts another
			// attempt.
			if(rect.top > 0) {
				owner.contentTop = rect.top;
				owner.visibleHeight = rect.height();
			}
		}
	}
}
