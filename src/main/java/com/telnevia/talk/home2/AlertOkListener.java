/*
 * Click listener for the alert dialog's confirm button. Each click dismisses the dialog that
 * HomeFragment showed under EVENT_SHOW_ALERT.
 */
package com.telnevia.talk.home2;

import android.view.View;

class AlertOkListener implements View.OnClickListener {
	final HomeFragment homeFragment;

	AlertOkListener(HomeFragment homeFragment) {
		this.homeFragment = homeFragment;
	}

	@Override
	public void onClick(View v) {
		homeFragment.dismissDialog(HomeFragment.EVENT_SHOW_ALERT);
	}
}
