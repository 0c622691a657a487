/*
 * Binds ReportTotal_Entity records to reporttotal_item rows: a heading with the date and its time
 * range, then seven values copied from the entity's getters into their own TextViews. Views are
 * looked up on every bind instead of through a holder, so the eight TextView fields only keep the
 * widgets of the last bound row. setListData swaps the list reference without notifying the list
 * view.
 */
package gps.toanthangtracking.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import gps.toanthangtracking.Entity.ReportTotal_Entity;
import gps.toanthangtracking.R;

import java.util.ArrayList;

public class ReportTotal_Adapter extends BaseAdapter {
	private ArrayList<ReportTotal_Entity> listData;
	LayoutInflater inflater;
	TextView tvdate;
	TextView tvquangduong;
	TextView tvnhienlieutieuhao;
	TextView tvquatocdo;
	TextView tvdungdo;
	TextView tvbattatmay;
	TextView tvbattatdieuhoa;
	TextView tvdongmocua;

	public ReportTotal_Adapter(ArrayList<ReportTotal_Entity> listData,
			Context context) {
		this.listData = listData;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public ArrayList<ReportTotal_Entity> getListData() {
		return listData;
	}

	public void setListData(ArrayList<ReportTotal_Entity> listData) {
		this.listData = listData;
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public ReportTotal_Entity getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a null view is inflated; every text of a recycled row is overwritten below.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.reporttotal_item, null);
		}
		tvdate = convertView.findViewById(R.id.tvdate_reporttotal);

		// tvquangduong is bound to the tvsubtotal_reporttotal id, and tvnhienlieutieuhao below to
		// the tvnhienlieutieuhoa id, so ids and field names differ.
		tvquangduong = convertView
				.findViewById(R.id.tvsubtotal_reporttotal);

		tvnhienlieutieuhao = convertView
				.findViewById(R.id.tvnhienlieutieuhoa_reporttotal);

		tvquatocdo = convertView
				.findViewById(R.id.tvquatocdo_reporttotal);

		tvdungdo = convertView
				.findViewById(R.id.tvdungdo_reporttotal);

		tvbattatmay = convertView
				.findViewById(R.id.tvbattatmay_reporttotal);

		tvbattatdieuhoa = convertView
				.findViewById(R.id.tvbattatdieuhoa_reporttotal);

		tvdongmocua = convertView
				.findViewById(R.id.tvdongmocua_reporttotal);

		ReportTotal_Entity item = getItem(position);

		// The heading joins date and range: date "X", from "06:00" and to "18:00" give "X (06:00 -
		// 18:00)".
		tvdate.setText(item.getDate() + " (" + item.getFromdatetime() + " - "
				+ item.getTodatetime() + ")");

		// Each value is shown as its getter returns it, with no formatting here.
		tvquangduong.setText(item.getQuangduong());
		tvnhienlieutieuhao.setText(item.getNhienlieutieuhao());
		tvquatocdo.setText(item.getQuatocdo());
		tvdungdo.setText(item.getDungdo());
		tvbattatmay.setText(item.getBattatmay());
		tvbattatdieuhoa.setText(item.getBattatdieuhoa());
		tvdongmocua.setText(item.getDongmocua());

		return convertView;
	}

}
