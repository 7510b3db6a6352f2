/*
 * Handles the confirm tap in the delete popup: if the fragment's deleteMode is 2, it deletes all
 * local dictionaries; otherwise it cancels downloads. Then it dismisses the popup.
 */
package com.telnevia.talk.home2;

import android.view.View;

class DeleteConfirmClickListener implements View.OnClickListener {

	DeleteConfirmClickListener(OfflineDictFragment context){
		this.owner=context;
	}
	final OfflineDictFragment owner;

	@Override
	public void onClick(View v) {
		owner.log("开始删除词典 >>> ");
		// 2: 已有本地词典
		if (owner.deleteMode == 2)
			owner.deleteAllLocal();
		else
			owner.cancelDownloads();
		owner.confirmPopup.dismiss();
	}
}
