/*
 * Dismisses the message-center fragment's popup window whenever the view carrying this listener is
 * clicked.
 */
package com.telnevia.talk.home2;

import android.view.View;

class DismissClickListener implements View.OnClickListener {
final MsgCenterFragment onwer;
	DismissClickListener(MsgCenterFragment onwer) {
		this.onwer = onwer;
	}
	@Override
	public void onClick(View v) {
		onwer.popupWindow.dismiss();
	}
}
