/*
 * Builds the support list, one login_suport_item row per SupportInfo, each with a branch name,
 * address, hotline, email and tech-support line. Views are looked up again on every bind rather
 * than cached. Because a recycled view may carry a previous row's visibility, every line is set
 * visible or gone each time. The TextView fields only hold the widgets of the row bound last.
 */
package gps.toanthangtracking.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import gps.toanthangtracking.Entity.SupportInfo;
import gps.toanthangtracking.R;

import java.util.ArrayList;

public class Login_Support_Adapter extends BaseAdapter {
	private ArrayList<SupportInfo> listData;
	LayoutInflater inflater;
	/**
	 * These fields are set anew in every getView call and hold only the widgets of the row bound
	 * last.
	 */
	TextView tvTenChiNhanh;
	TextView tvAddress;
	TextView tvHotline;
	TextView tvEmail;
	TextView tvTechSupport;

	public Login_Support_Adapter(ArrayList<SupportInfo> listData,
			Context context) {
		this.listData = listData;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public ArrayList<SupportInfo> getListData() {
		return listData;
	}

	public void setListData(ArrayList<SupportInfo> listData) {
		this.listData = listData;
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public SupportInfo getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused as it is; all its texts and visibilities are overwritten
		// below.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.login_suport_item,
					null);
		}

		tvTenChiNhanh = convertView.findViewById(R.id.tvTenChiNhanh_Login);

		// Each field except the name sits in its own LinearLayout, found here so the whole
		// container can be hidden rather than just the text.
		LinearLayout ll_tvAddress = convertView.findViewById(R.id.llAddress_Login);
		tvAddress = convertView.findViewById(R.id.tvAddress_Login);

		LinearLayout ll_tvHotline = convertView.findViewById(R.id.llHotline_Login);
		tvHotline = convertView.findViewById(R.id.tvHotline_Login);

		LinearLayout ll_tvEmail = convertView.findViewById(R.id.llEmail_Login);
		tvEmail = convertView.findViewById(R.id.tvEmail_Login);

		LinearLayout ll_tvTechSupport = convertView.findViewById(R.id.llSupport_Login);
		tvTechSupport = convertView.findViewById(R.id.tvTechSupport_Login);

		SupportInfo support = getItem(position);

		// An empty value hides its row. For the name only the TextView is hidden; for the other
		// fields the whole LinearLayout holding the line goes; a filled value shows it again, as the
		// view may come from a hidden row. Each getter must return non-null,
		// because length() is called on it.
		if (support.getTenChiNhanh().length() == 0) {
			tvTenChiNhanh.setVisibility(View.GONE);
		} else {
			tvTenChiNhanh.setVisibility(View.VISIBLE);
		}
		// The text is set whether or not the view is hidden, so a hidden row never keeps the
		// previous row's value.
		tvTenChiNhanh.setText(support.getTenChiNhanh());

		if (support.getAddress().length() == 0) {
			ll_tvAddress.setVisibility(View.GONE);
		} else {
			ll_tvAddress.setVisibility(View.VISIBLE);
		}
		tvAddress.setText(support.getAddress());

		if (support.getHotline().length() == 0) {
			ll_tvHotline.setVisibility(View.GONE);
		} else {
			ll_tvHotline.setVisibility(View.VISIBLE);
		}
		tvHotline.setText(support.getHotline());

		if (support.getEmail().length() == 0) {
			ll_tvEmail.setVisibility(View.GONE);
		} else {
			ll_tvEmail.setVisibility(View.VISIBLE);
		}
		tvEmail.setText(support.getEmail());

		if (support.getTechSupport().length() == 0) {
			ll_tvTechSupport.setVisibility(View.GONE);
		} else {
			ll_tvTechSupport.setVisibility(View.VISIBLE);
		}
		tvTechSupport.setText(support.getTechSupport());


		return convertView;
	}

}
