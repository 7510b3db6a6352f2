package app.adapter;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

/**
 * Fixed rows between sections: each item is a View shown as it is, or a Drawable shown as a strip
 * of its intrinsic height.
 */
public class DividerAdapter extends BaseListAdapter<Object> {

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object item = itemAt(position);
		if (item instanceof View)
			return (View) item;
		Drawable d = (Drawable) item;
		View v = convertView != null && !items.contains(convertView) ? convertView : new View(parent.getContext());
		v.setBackgroundDrawable(d);
		v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Math.max(d.getIntrinsicHeight(), 0)));
		return v;
	}
}
