/*
 * Shows notification entries as notification_item rows, each with its creation time and its
 * content rendered as HTML in a WebView. No row is enabled, so the list does not treat rows as
 * selectable or clickable. Views are looked up on every bind, and the fields keep only the widgets
 * of the last bound row.
 */
package gps.toanthangtracking.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import gps.toanthangtracking.Entity.NotificationCenter;
import gps.toanthangtracking.R;

import java.util.ArrayList;

public class NotificationCenter_Adapter extends BaseAdapter {
	private ArrayList<NotificationCenter> listData;

	public ArrayList<NotificationCenter> getListData() {
		return listData;
	}

	public void setListData(ArrayList<NotificationCenter> listData) {
		this.listData = listData;
	}

	Context mcontext;
	LayoutInflater inflater;
	TextView tvdatetime;
	TextView tvcontent;
	WebView webView;
	TextView tvbody;

	public NotificationCenter_Adapter(ArrayList<NotificationCenter> listData,
			Context context) {
		this.listData = listData;
		mcontext = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public boolean isEnabled(int position) {
		// Returning false for every position disables click and selection on all rows.
		return false;
	}

	@Override
	public NotificationCenter getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Only a missing view is inflated; a recycled row gets new time and content below.
			convertView = inflater.inflate(R.layout.notification_item, null);
		}

		tvdatetime = convertView
				.findViewById(R.id.tvdatetime_notification_item);

		webView = convertView
				.findViewById(R.id.wvcontent_notification_item);

		NotificationCenter noti = getItem(position);
		tvdatetime.setText(noti.getCreateDate());

		webView.getSettings();
		// A null encoding tells loadData the content is not base64-encoded.
		webView.loadData(noti.getContent(), "text/html; charset=UTF-8", null);

		return convertView;
	}

}
