package app.frame.list;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * The "loading the next page" footer of a list. State 1 (more to load) shows it; 0 (idle) and 2
 * (no more pages) hide it.
 */
public class LoadMoreHelper {
	private View footer;

	public void attach(ListView list, int layoutRes) {
		FrameLayout holder = new FrameLayout(list.getContext());
		footer = View.inflate(list.getContext(), layoutRes, null);
		holder.addView(footer);
		list.addFooterView(holder, null, false);
		setState(0);
	}

	public void setState(int state) {
		if (footer != null)
			footer.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
	}
}
