// Small replacement for the maker's own widget library: an adapter over a JSON array, with the
// item views left to subclasses. Part of stubs/.
package es.projectfarm.android.widget;

import android.widget.BaseAdapter;

import org.json.JSONArray;

public abstract class JSONArrayAdapter extends BaseAdapter {
	private JSONArray array = new JSONArray();

	/** Keeps the given array itself (null for an empty one) and refreshes the views. */
	public void setArray(JSONArray array) {
		this.array = array != null ? array : new JSONArray();
		notifyDataSetChanged();
	}

	/** The live array: items put into it show after notifyDataSetChanged(). */
	public JSONArray getArray() {
		return array;
	}

	@Override
	public int getCount() {
		return array.length();
	}

	/** The item at the position, null out of range. */
	@Override
	public Object getItem(int position) {
		return array.opt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
