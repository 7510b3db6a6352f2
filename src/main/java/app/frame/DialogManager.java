package app.frame;

import android.app.Activity;
import android.app.Dialog;
import android.util.SparseArray;
import android.view.View;

/**
 * The dialogs an activity shows, each under an id; showing an id again replaces its dialog.
 */
public class DialogManager {
	/** The activity the dialogs belong to; null once it is destroyed. */
	public Activity host;
	private final SparseArray<Dialog> dialogs = new SparseArray<Dialog>();

	public DialogManager(Activity host) {
		this.host = host;
	}

	public Dialog get(int id) {
		return dialogs.get(id);
	}

	public View inflate(int layout) {
		return View.inflate(host, layout, null);
	}

	public Dialog show(int id, View content, boolean cancelable, int style) {
		dismiss(id);
		Dialog d = new Dialog(host, style);
		d.setContentView(content);
		d.setCancelable(cancelable);
		dialogs.put(id, d);
		d.show();
		return d;
	}

	public void dismiss(int id) {
		Dialog d = dialogs.get(id);
		if (d != null) {
			dialogs.remove(id);
			if (d.isShowing())
				d.dismiss();
		}
	}

	/** Closes every dialog and lets go of the activity. */
	void release() {
		for (int i = dialogs.size() - 1; i >= 0; i--)
			dismiss(dialogs.keyAt(i));
		host = null;
	}
}
