// Stand-in for DynamicGrid's org.askerov.dynamicgrid.BaseDynamicGridAdapter (was on JCenter only,
// not served now): a list adapter for DynamicGridView whose items a drag in edit mode reorders.
// Subclasses supply getView.
package org.askerov.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDynamicGridAdapter extends BaseAdapter {
	private final Context mContext;
	private final List<Object> mItems = new ArrayList<>();
	private final int mColumnCount;

	protected BaseDynamicGridAdapter(Context context, List<?> items, int columnCount) {
		mContext = context;
		mItems.addAll(items);
		mColumnCount = columnCount;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The library's adapter gives each item a stable id kept across reorders; this one uses
		// the position.
		return position;
	}

	public Context getContext() {
		return mContext;
	}

	/** A copy of the items in their current order. */
	public List<Object> getItems() {
		return new ArrayList<>(mItems);
	}

	/**
	 * set, add and remove do not call notifyDataSetChanged, unlike the library's adapter.
	 */
	public void set(List<?> items) {
		mItems.clear();
		mItems.addAll(items);
	}

	public void add(Object item) {
		mItems.add(item);
	}

	public void remove(Object item) {
		mItems.remove(item);
	}

	int getColumnCount() {
		return mColumnCount;
	}

	/** Moves the item at from to position to, shifting the ones between. */
	void reorderItems(int from, int to) {
		mItems.add(to, mItems.remove(from));
		notifyDataSetChanged();
	}
}
