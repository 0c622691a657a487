/*
 * Shows usernames from UserItem records in listuser_item rows and filters them by a
 * case-insensitive substring of the username. Filtering always reads the shared Common.lsUser
 * list, not this adapter's current data. publishResults writes its result into
 * Common.listUser_adapter, so the filter changes this adapter's rows only when this adapter is
 * that shared instance. A blank query restores the full Common.lsUser list.
 */
package gps.toanthangtracking.Adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import gps.toanthangtracking.Common;
import gps.toanthangtracking.R;
import gps.toanthangtracking.UserItem;

import java.util.ArrayList;

public class ListUser_Adapter extends BaseAdapter implements Filterable {
	private ArrayList<UserItem> listData;
	LayoutInflater inflater;
	/**
	 * One filter is created per adapter and returned by every getFilter call.
	 */
	private ItemFilter mFilter = new ItemFilter();
	TextView txtUsername;

	public ListUser_Adapter(ArrayList<UserItem> listData, Context context) {
		this.listData = listData;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public ArrayList<UserItem> getListData() {
		return listData;
	}

	public void setListData(ArrayList<UserItem> listData) {
		this.listData = listData;
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public UserItem getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listuser_item,
					null);
		}
		// Looked up on every bind because no holder is kept; the field holds only the last bound
		// row's TextView.
		txtUsername = convertView.findViewById(R.id.tv_username);

		UserItem user = getItem(position);

		txtUsername.setText(user.getUsername().toString());

		return convertView;
	}

	@Override
	public Filter getFilter() {
		return mFilter;
	}

	private class ItemFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			// The query is lower-cased and trimmed, so " AB " becomes "ab", which matches
			// usernames "Abc" and "xAb" but not "Bca". The constraint must be non-null because
			// toString is called on it.
			String filterString = constraint.toString().toLowerCase().trim();

			// A blank query leaves results with no values and count 0, which publishResults turns
			// into the full list.
			if (!TextUtils.isEmpty(filterString)) {
				final ArrayList<UserItem> nlist = new ArrayList<UserItem>();
				// Iterates a shallow copy of Common.lsUser, so the shared list itself is not
				// walked while filtering runs off the UI thread.
				final ArrayList<UserItem> listDataFilter = (ArrayList<UserItem>) Common.lsUser.clone();

				for (UserItem user : listDataFilter) {
					if (user.getUsername().toLowerCase()
							.contains(filterString)) {
						nlist.add(user);
					}
				}
				results.values = nlist;
				results.count = nlist.size();
			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			String filterString = constraint.toString().toLowerCase().trim();
			// There are three outcomes: matches found gives those matches, a non-blank query with
			// no match gives an empty list, and a blank query gives the full Common.lsUser.
			if (results != null && results.count > 0) {
				Common.listUser_adapter.setListData((ArrayList<UserItem>) results.values);
			} else if (filterString.length() > 0) {
				Common.listUser_adapter.setListData(new ArrayList<UserItem>());
			} else {
				Common.listUser_adapter.setListData(Common.lsUser);
			}
			notifyDataSetChanged();
		}
	}
}
