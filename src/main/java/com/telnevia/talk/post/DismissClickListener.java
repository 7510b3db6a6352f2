/*
 * Dismisses the PostDetailFragment's popup menu on click; when popupMenu is null, the click does
 * nothing.
 */
package com.telnevia.talk.post;

import android.view.View;

class DismissClickListener implements View.OnClickListener {
    final PostDetailFragment dialog;
	DismissClickListener(PostDetailFragment dialog) {
		this.dialog = dialog;
	}

	@Override
    public void onClick(View view) {
		if (dialog.popupMenu != null) {
			dialog.popupMenu.dismiss();
		}
	}
}
