package app.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * One list made of several BaseListAdapters: getItems() holds the row ids in display order, each
 * naming its adapter and the row's index in it (makeId). Row views of one adapter are recycled
 * only for that adapter, for up to MAX_ADAPTERS adapters.
 */
public class ListCoordinator extends BaseAdapter implements AdapterView.OnItemClickListener {
	public static final int MAX_ADAPTERS = 32;
	private final ArrayList<BaseListAdapter<?>> adapters = new ArrayList<BaseListAdapter<?>>();
	private final ArrayList<Long> items = new ArrayList<Long>();

	/** The id of row index of adapter adapterId: the adapter in the high 32 bits. */
	public static long makeId(int adapterId, int index) {
		return ((long) adapterId << 32) | (index & 0xffffffffL);
	}

	/** Adds the ids of count rows of the adapter, from row start on. */
	public static void coordinate(ArrayList<Long> ids, int adapterId, int start, int count) {
		for (int i = 0; i < count; i++)
			ids.add(makeId(adapterId, start + i));
	}

	public void addAdapter(BaseListAdapter<?> sub) {
		sub.adapterId = adapters.size();
		sub.adapter = this;
		adapters.add(sub);
	}

	/** The row ids shown, in order; callers fill it, then call notifyDataSetChanged. */
	public ArrayList<Long> getItems() {
		return items;
	}

	/** Empties the row ids. */
	public void clear() {
		items.clear();
	}

	private BaseListAdapter<?> adapterOf(int position) {
		int id = (int) (items.get(position) >> 32);
		return id >= 0 && id < adapters.size() ? adapters.get(id) : null;
	}

	private static int indexOf(long id) {
		return (int) id;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		BaseListAdapter<?> sub = adapterOf(position);
		return sub == null ? null : sub.itemAt(indexOf(items.get(position)));
	}

	@Override
	public long getItemId(int position) {
		return items.get(position);
	}

	@Override
	public int getViewTypeCount() {
		return MAX_ADAPTERS;
	}

	@Override
	public int getItemViewType(int position) {
		int id = (int) (items.get(position) >> 32);
		return id < MAX_ADAPTERS ? id : IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return adapterOf(position).getView(indexOf(items.get(position)), convertView, parent);
	}

	/** Hands a click to the row's adapter with the row's index there. */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent instanceof android.widget.ListView)
			position -= ((android.widget.ListView) parent).getHeaderViewsCount();
		if (position >= 0 && position < items.size())
			adapterOf(position).onItemClick(parent, view, indexOf(items.get(position)));
	}
}
