/*
 * Checks a ListCoordinator that merges several adapters into one list. A divider adapter and two
 * name adapters fill one shared id list, and the test expects the count, items, view types, views
 * and clicks to be resolved through each row's id back to the adapter that owns it and that
 * adapter's own index.
 */
package app.adapter;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ListCoordinatorTest {

	/**
	 * Minimal adapter whose rows are plain text views and which records the last clicked item, so
	 * the test can see which adapter and index a click reached.
	 */
	static class Names extends BaseListAdapter<String> {
		String clicked;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView v = new TextView(parent.getContext());
			v.setText(itemAt(position));
			return v;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index) {
			clicked = itemAt(index);
		}
	}

	@Test
	public void rowIdsNameTheAdapterAndIndexAcrossSections() {
		ListCoordinator list = new ListCoordinator();
		Names names = new Names(), more = new Names();
		DividerAdapter dividers = new DividerAdapter();
		list.addAdapter(dividers);
		list.addAdapter(names);
		list.addAdapter(more);
		ColorDrawable bar = new ColorDrawable(0xff000000);
		// The divider is added once and its id is reused for every bar row, so both bar rows map
		// to the same divider item and share a view type.
		long line = dividers.addItem(bar);

		ArrayList<Long> ids = list.getItems();
		// The expected order a, bar, b, bar, c means this call puts the bar between its two names,
		// and the second bar comes from the id added by hand right after.
		names.addItems(ids, new ArrayList<String>(Arrays.asList("a", "b")), line, true);
		ids.add(line);
		more.addItems(ids, new ArrayList<String>(Arrays.asList("c")), null);
		list.notifyDataSetChanged();

		assertEquals(5, list.getCount());
		// Row 2 is "b", the item at index 1 of the adapter added second (index 1), which is what
		// makeId(1, 1) names.
		assertEquals(ListCoordinator.makeId(1, 1), list.getItemId(2));
		assertEquals(Arrays.asList("a", bar, "b", bar, "c"),
				Arrays.asList(list.getItem(0), list.getItem(1), list.getItem(2), list.getItem(3), list.getItem(4)));
		assertEquals(list.getItemViewType(1), list.getItemViewType(3));

		ViewGroup parent = new FrameLayout(RuntimeEnvironment.getApplication());
		assertEquals("c", ((TextView) list.getView(4, null, parent)).getText().toString());
		// Position 2 belongs to the names adapter, so the click should reach it with that
		// adapter's own index 1 and record "b".
		list.onItemClick(new ListView(RuntimeEnvironment.getApplication()), null, 2, list.getItemId(2));
		assertEquals("b", names.clicked);

		list.clear();
		assertEquals(0, list.getCount());
	}
}
