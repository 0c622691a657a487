/*
 * Shows vehicles as list rows, each with the getCph text, a status line coloured by the expired
 * flag, and a running or stopped car icon. Filtering always searches a clone of the shared
 * Common.lsVehicle, not the rows now shown, so each query starts from the full set. The filter
 * pushes its result into the adapter held in Common.listVehicle_adapter through setListData, then
 * calls notifyDataSetChanged on the adapter that owns the filter.
 */
package gps.toanthangtracking.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import gps.toanthangtracking.Common;
import gps.toanthangtracking.R;
import gps.toanthangtracking.VehicleItem;

import java.util.ArrayList;

public class TrackingDetail_ListVehicle_Adapter  extends BaseAdapter implements Filterable{
	/**
	 * The list shown now; setListData replaces it by reference, and an empty query makes it the
	 * very Common.lsVehicle object.
	 */
	private ArrayList<VehicleItem> listData;
    private ItemFilter mFilter = new ItemFilter();

    LayoutInflater inflater;
	/**
	 * Row views are kept in fields and reassigned on every getView call, so they only point at the
	 * last row bound.
	 */
	TextView txtCph,txtStatus;
	ImageView imgCar;
	public TrackingDetail_ListVehicle_Adapter(ArrayList<VehicleItem> listData, Context context) {
		this.listData = listData;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public ArrayList<VehicleItem> getListData() {
        return listData;
    }

    public void setListData(ArrayList<VehicleItem> listData) {
        this.listData = listData;
    }
    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public VehicleItem getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when no recycled view is given; a recycled row is rebound below,
        // so any value set for one branch must also be set for the other, as colour and icon are.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.trackingdetail_listvehicle_item,
                    null);
        
        txtCph = convertView.findViewById(R.id.tvcar_cph_detail);
        txtStatus = convertView.findViewById(R.id.tvcar_status_detail);
        imgCar = convertView.findViewById(R.id.imgcar_detail);
        
        VehicleItem veh = getItem(position);
        int isRun = veh.getIsRun();
		int Expired = veh.getExpired();
		String strStatus = veh.getVehStatusApp();
        txtCph.setText(veh.getCph().toString());
        // Only Expired equal to 1 turns the status red; 0 or any other value gives black.
        if (Expired == 1)	txtStatus.setTextColor(Color.RED);
        else txtStatus.setTextColor(Color.BLACK);
        txtStatus.setText(strStatus);
        // Only isRun equal to 1 shows the running icon; any other value shows the stopped one.
        if (isRun == 1)	imgCar.setImageResource(R.drawable.car_run);
        else imgCar.setImageResource(R.drawable.car_stop);
        return convertView;
    }
    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private class ItemFilter extends Filter {

        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();
            // The query is lowercased and trimmed, so " AB " searches for "ab".
            String filterString = constraint.toString().toLowerCase().trim();
            if (!TextUtils.isEmpty(filterString)) {
                ArrayList<VehicleItem> nlist = new ArrayList<>();
                // The search runs on a clone of the shared list, so the loop runs over a separate
                // list even if Common.lsVehicle is changed meanwhile.
                ArrayList<VehicleItem> listDataFilter = (ArrayList<VehicleItem>) Common.lsVehicle.clone();
                for (VehicleItem item : listDataFilter) {
                    // Matching is a case-insensitive substring test on getCph_Search: query "12"
                    // keeps an item whose search text is "x12y".
                    if (item.getCph_Search().toLowerCase().contains(filterString))
                        nlist.add(item);
                }
                results.values = nlist;
                results.count = nlist.size();
            }
            // For an empty query the results keep count 0 and null values.
            return results;
        }

        protected void publishResults(CharSequence constraint, FilterResults results) {
            String filterString = constraint.toString().toLowerCase().trim();
            // Three cases: any match shows the matched list; a non-empty query with no match shows
            // an empty list; an empty query restores the full shared list itself.
            if (results != null && results.count > 0)
                Common.listVehicle_adapter.setListData((ArrayList<VehicleItem>) results.values);
            else if (filterString.length()>0)
                Common.listVehicle_adapter.setListData(new ArrayList<VehicleItem>());
            else
                Common.listVehicle_adapter.setListData(Common.lsVehicle);

            notifyDataSetChanged();
        }
    }
}
