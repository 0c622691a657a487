/*
 * Fills listvehicle_expire_item rows with a vehicle's cph, expiry date and status message from
 * VehicleExpire records, and shows the row at position 0 in bold. The list is held by reference,
 * and setListData swaps it without notifying the list view.
 */
package gps.toanthangtracking.Adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import gps.toanthangtracking.Entity.VehicleExpire;
import gps.toanthangtracking.R;

import java.util.ArrayList;

public class ListVehicle_Expire_Adapter extends BaseAdapter {
	private ArrayList<VehicleExpire> listData;
	LayoutInflater inflater;
	/**
	 * The three TextView fields are reassigned on every getView call and only point at the most
	 * recently bound row.
	 */
	TextView txtCph;
	TextView txtDateExpire;
	TextView txtStatus;

	public ListVehicle_Expire_Adapter(ArrayList<VehicleExpire> listData,
									  Context context) {
		this.listData = listData;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public ArrayList<VehicleExpire> getListData() {
		return listData;
	}

	public void setListData(ArrayList<VehicleExpire> listData) {
		this.listData = listData;
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public VehicleExpire getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a missing view is inflated; for a recycled one every text is set again below.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listvehicle_expire_item,
					null);
		}
		txtCph = convertView.findViewById(R.id.tvcph_vehexp);

		txtDateExpire = convertView
				.findViewById(R.id.tvdateexp_vehexp);

		txtStatus = convertView.findViewById(R.id.tvstatus_vehexp);

		VehicleExpire veh = getItem(position);

		// getCph is converted with toString before display, so it must not return null.
		txtCph.setText(veh.getCph().toString());

		txtDateExpire.setText(veh.getExpireDate());

		txtStatus.setText(veh.getMessage());

		// Only the row at position 0 has its three texts set to bold; a reused view is reset.
		if (position == 0) {
			txtCph.setTypeface(Typeface.DEFAULT_BOLD);
			txtDateExpire.setTypeface(Typeface.DEFAULT_BOLD);
			txtStatus.setTypeface(Typeface.DEFAULT_BOLD);
		} else {
			txtCph.setTypeface(Typeface.DEFAULT);
			txtDateExpire.setTypeface(Typeface.DEFAULT);
			txtStatus.setTypeface(Typeface.DEFAULT);
		}
		return convertView;
	}

}
