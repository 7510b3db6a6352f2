/*
 * Click handler that only dismisses the owning fragment's confirmation popup; OfflineDictFragment
 * attaches it to the popup's whole content view.
 */
package com.telnevia.talk.home2;

import android.view.View;

class DismissPopupClickListener implements View.OnClickListener {

	DismissPopupClickListener(OfflineDictFragment context){
		this.owner=context;
	}
	final OfflineDictFragment owner;

	@Override
	public void onClick(View v) {
		owner.confirmPopup.dismiss();
	}

}
