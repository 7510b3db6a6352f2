package app.adapter;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import app.frame.Closeables;

/**
 * Rows of one kind inside a ListCoordinator; subclasses give getView. Each row's id (itemId)
 * carries this adapter's id and the row's index, so the coordinator's id list decides which rows
 * show and in what order.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter implements Closeables {
	public ArrayList<T> items = new ArrayList<T>();
	/** Set by ListCoordinator.addAdapter. */
	public int adapterId;
	public ListCoordinator adapter;

	/** A click on row index of this adapter. */
	public void onItemClick(AdapterView<?> parent, View view, int index) {
	}

	public T itemAt(int index) {
		return index >= 0 && index < items.size() ? items.get(index) : null;
	}

	public long itemId(int index) {
		return ListCoordinator.makeId(adapterId, index);
	}

	/** Appends the item and returns its row id. */
	public long addItem(T item) {
		items.add(item);
		return itemId(items.size() - 1);
	}

	public void addItems(ArrayList<Long> ids, ArrayList<T> list, Long divider) {
		addItems(ids, list, divider, false);
	}

	/**
	 * Appends the rows to the adapter and their ids to ids, each followed by the divider's id (a
	 * null divider adds none); betweenOnly leaves it out after the last row.
	 */
	public void addItems(ArrayList<Long> ids, ArrayList<T> list, Long divider, boolean betweenOnly) {
		for (int i = 0; i < list.size(); i++) {
			ids.add(addItem(list.get(i)));
			if (divider != null && (!betweenOnly || i < list.size() - 1))
				ids.add(divider);
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return itemAt(position);
	}

	@Override
	public long getItemId(int position) {
		return itemId(position);
	}
}
