package gps.toanthangtracking.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import gps.toanthangtracking.Entity.Fence_Entity;
import gps.toanthangtracking.R;

import java.util.ArrayList;

/**
 * Rows of the fence list: the fence's name with an edit and a delete button. Both buttons carry
 * the FenceID (an Integer) as their tag, so one listener of each kind serves every row.
 */
public class FenceAdapter extends BaseAdapter {
    private ArrayList<Fence_Entity> listData;
    LayoutInflater inflater;
    View.OnClickListener edit_listener;
    View.OnClickListener del_listener;

    public FenceAdapter(ArrayList<Fence_Entity> listData, Context context,
                        View.OnClickListener edit_listener, View.OnClickListener del_listener) {
        this.listData = listData;
        this.edit_listener = edit_listener;
        this.del_listener = del_listener;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Fence_Entity getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getFenceID();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = inflater.inflate(R.layout.fence_item, parent, false);

        TextView tvName = convertView.findViewById(R.id.tvName_fence);
        Button btnEdit = convertView.findViewById(R.id.btnEdit_fence);
        Button btnDel = convertView.findViewById(R.id.btnDel_fence);

        Fence_Entity fence = getItem(position);
        tvName.setText(fence.getName());
        // Rewritten on every bind, so a recycled row never keeps the previous fence's id.
        btnEdit.setTag(fence.getFenceID());
        btnEdit.setOnClickListener(edit_listener);
        btnDel.setTag(fence.getFenceID());
        btnDel.setOnClickListener(del_listener);
        return convertView;
    }
}
