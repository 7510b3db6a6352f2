/*
 * Click handler that only dismisses the owning fragment's confirmation popup; OfflineDictFragment
 * attaches it to the popup's cancel text.
 */
package com.telnevia.talk.home2;

import android.view.View;

class DismissClickListener2 implements View.OnClickListener {
	DismissClickListener2(OfflineDictFragment context){
	this.owner=context;
	}
	final OfflineDictFragment owner;

	@Override
	public void onClick(View v) {
		owner.confirmPopup.dismiss();
	}
}
