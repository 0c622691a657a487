/*
 * Supplies the rows of a vehicle list from a list of VehicleItem. Each row is reused or inflated
 * from item_vehicletracking, then filled with the item's Cph, last date-time, status text, run
 * mile and an address line. The list is held by reference, and setListData only swaps that
 * reference.
 */
package gps.toanthangtracking;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class VehicleTracingAdapter extends BaseAdapter {
    ArrayList<VehicleItem> listData;
    LayoutInflater inflater;
    Activity _activity;

    /**
     * These are reassigned on every getView call, so they always point at the widgets of the row
     * bound last, not at any single row.
     */
    TextView
            txtCph, txtLastDateTime, txtQuangduongtrongngay, txtAddress;
    TextView txtStatusStr;
    ImageView imgDetail;

    public VehicleTracingAdapter(ArrayList<VehicleItem> listData, Context c, Activity ac) {
        super();
        this.listData = listData;
        this._activity = ac;
        // The Context is used only to get this inflater. The Activity is kept, but no shown code
        // reads it.
        inflater = (LayoutInflater) c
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
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows skip inflation. Every widget below is still looked up and rewritten, so no
        // value from a row's earlier item stays behind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_vehicletracking,
                    null);
        }
        txtCph = convertView
                .findViewById(R.id.txtCph);
        txtLastDateTime = convertView
                .findViewById(R.id.txtLastDateTime);
        txtStatusStr = convertView
                .findViewById(R.id.txtStatusStr);
        txtAddress = convertView
                .findViewById(R.id.txtAddress);

        txtQuangduongtrongngay = convertView
                .findViewById(R.id.txtQuangDuong);


        final VehicleItem veh = getItem(position);

        int Expired = veh.getExpired();
        String strStatus = veh.getVehStatusApp();
        final double Lat = veh.getLatitude();
        final double Lng = veh.getLongitude();

        txtCph.setText(veh.getCph().toString());
        txtLastDateTime.setText(veh.getLastDateTime());

        // Both branches are needed because recycled rows keep their old color: an expired value of
        // 1 gives red, and any other value, such as 0 or 2, gives black.
        if (Expired == 1) {
            txtStatusStr.setTextColor(Color.RED);
        } else {
            txtStatusStr.setTextColor(Color.BLACK);
        }

        txtStatusStr.setText(strStatus);
        txtQuangduongtrongngay.setText(veh.getRunMile());

        // The prefix is the onl_Address string plus one space. It is passed with the row's address
        // view, latitude, longitude and 0 to Geocoding, which is created for each row bound.
        String prefix = convertView.getResources().getString(
                R.string.onl_Address)
                + " ";
        new Geocoding(txtAddress, prefix, Lat,
                Lng, 0);

        return convertView;
    }

    private View.OnClickListener detail_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

}
