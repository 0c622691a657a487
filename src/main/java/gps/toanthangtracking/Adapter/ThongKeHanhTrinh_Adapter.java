/*
 * Binds ThongKeHanhTrinh records to thongkehanhtrinh_item rows, showing the date, the from and to
 * times, and the values of getQuangduong and getNhienlieutieuhao, each copied straight into its
 * own TextView. Views are found again on every bind, so the fields hold only the last row's
 * widgets. setListData swaps the list without notifying the list view.
 */
package gps.toanthangtracking.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import gps.toanthangtracking.Entity.ThongKeHanhTrinh;
import gps.toanthangtracking.R;

import java.util.ArrayList;

public class ThongKeHanhTrinh_Adapter extends BaseAdapter {
	private ArrayList<ThongKeHanhTrinh> listData;
	LayoutInflater inflater;
	TextView tvdate;
	TextView tvfromdatetime;
	TextView tvtodatetime;
	TextView tvquangduong;
	TextView tvnhienlieutieuhao;

	public ThongKeHanhTrinh_Adapter(ArrayList<ThongKeHanhTrinh> listData,
			Context context) {
		this.listData = listData;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public ArrayList<ThongKeHanhTrinh> getListData() {
		return listData;
	}

	public void setListData(ArrayList<ThongKeHanhTrinh> listData) {
		this.listData = listData;
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public ThongKeHanhTrinh getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view keeps its layout; all five texts are overwritten below.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.thongkehanhtrinh_item, null);
		}
		tvdate = convertView.findViewById(R.id.tvdate_tkht);
		tvfromdatetime = convertView.findViewById(R.id.tvfrom_tkht);
		tvtodatetime = convertView.findViewById(R.id.tvto_tkht);
		// Field tvquangduong maps to the tvsubtotal_tkht id.
		tvquangduong = convertView
				.findViewById(R.id.tvsubtotal_tkht);
		tvnhienlieutieuhao = convertView
				.findViewById(R.id.tvnhienlieutieuhoa_tkht);

		ThongKeHanhTrinh item = getItem(position);
		tvdate.setText(item.getDate());
		tvfromdatetime.setText(item.getFromdatetime());
		tvtodatetime.setText(item.getTodatetime());
		tvquangduong.setText(item.getQuangduong());
		tvnhienlieutieuhao.setText(item.getNhienlieutieuhao());
		return convertView;
	}

}
