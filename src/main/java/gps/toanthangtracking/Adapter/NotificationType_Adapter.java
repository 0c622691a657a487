/*
 * Lists notification types in notificationtype_item rows, each with its name and a switch showing
 * whether the type is in use. One click listener from the caller is attached to every switch. Each
 * switch carries its row position as tag, so the listener can map a click back to
 * getItem(position). Widgets are cached in a ViewHolder stored as the row view's tag.
 */
package gps.toanthangtracking.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Switch;
import android.widget.TextView;

import gps.toanthangtracking.Entity.NotificationType_Entity;
import gps.toanthangtracking.R;

import java.util.ArrayList;

public class NotificationType_Adapter extends BaseAdapter {
	private ArrayList<NotificationType_Entity> listData;
	LayoutInflater inflater;

	View.OnClickListener listener;

	public NotificationType_Adapter(ArrayList<NotificationType_Entity> listData , Context context,
			View.OnClickListener listener) {
		this.listData = listData;
		this.listener = listener;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public ArrayList<NotificationType_Entity> getListData() {
		return listData;
	}

	public void setListData(ArrayList<NotificationType_Entity> listData) {
		this.listData = listData;
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public NotificationType_Entity getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0; the switch's position tag is what identifies a row.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.notificationtype_item, null);
			
			viewHolder.txtNotificationType = convertView.findViewById(R.id.tv_setting);
			viewHolder.sw = convertView.findViewById(R.id.sw_setting);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}

		NotificationType_Entity obj = getItem(position);

		viewHolder.txtNotificationType.setText(obj.getNotificationType());
		// The switch state is reset from the entity on every bind, so a recycled row does not keep
		// the previous row's checked state.
		viewHolder.sw.setChecked(obj.isUse());
		// The position tag is refreshed on each bind because recycled switches move between rows.
		viewHolder.sw.setTag(position);
		viewHolder.sw.setOnClickListener(listener);
		// Storing the holder here, after both branches, is what gives a newly inflated row its tag
		// for later reuse.
		convertView.setTag(viewHolder);
		return convertView;
	}

	private static class ViewHolder{
		TextView txtNotificationType;
		Switch  sw;
		// khai báo các Widget sẽ nằm trong layout này
	}
}
