/*
 * Binds a list of Image_Entity records to camera_image_item rows, each showing the time, a "Cam N"
 * label, the picture at the entity's URL and a download icon. The caller's single click listener
 * is attached to every download icon, and that icon's tag holds the row's URL so the listener can
 * tell which image was tapped. Widget lookups are cached in a ViewHolder stored as the row view's
 * tag, so recycled rows skip findViewById. setListData only swaps the list reference and does not
 * call notifyDataSetChanged.
 */
package gps.toanthangtracking.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import gps.toanthangtracking.DownloadImageFromInternet;
import gps.toanthangtracking.Entity.Image_Entity;
import gps.toanthangtracking.R;

import java.util.ArrayList;

public class Image_Adapter extends BaseAdapter {
    private ArrayList<Image_Entity> listData;
    LayoutInflater inflater;

    /**
     * Shared by all download icons; the view it receives is the tapped ImageView, whose tag is the
     * image URL.
     */
    View.OnClickListener listener;

    public Image_Adapter(ArrayList<Image_Entity> listData , Context context,
                         View.OnClickListener listener) {
        this.listData = listData;
        this.listener = listener;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ArrayList<Image_Entity> getListData() {
        return listData;
    }

    public void setListData(ArrayList<Image_Entity> listData) {
        this.listData = listData;
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Image_Entity getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row inflates the layout and caches its four widgets; a recycled row reads them
        // back from its tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.camera_image_item, null);

            viewHolder.tvTime = convertView.findViewById(R.id.tvcamera_image_time);
            viewHolder.tvCamID = convertView.findViewById(R.id.tvcamera_image_camid);
            viewHolder.img_camera = convertView.findViewById(R.id.img_camera);
            viewHolder.imgDownload = convertView.findViewById(R.id.img_download);

            // Widget = findViewById(resource object)
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Image_Entity it = getItem(position);

        String pImg = it.getUrl();

        viewHolder.tvTime.setText(it.getTime());
        viewHolder.tvCamID.setText("Cam " + String.valueOf(it.getCamid()));
        viewHolder.imgDownload.setTag(pImg);
        viewHolder.imgDownload.setOnClickListener(listener);
        // A new DownloadImageFromInternet is built and run with the URL on every bind, recycled
        // rows included, with img_camera as the view passed to it.
        DownloadImageFromInternet down = new DownloadImageFromInternet(null,
                viewHolder.img_camera, false);
        down.execute(pImg);

        convertView.setTag(viewHolder);
        return convertView;
    }

    private static class ViewHolder {
        TextView tvTime;
        TextView tvCamID;
        ImageView img_camera;
        ImageView imgDownload;
        // khai báo các Widget sẽ nằm trong layout này
    }
}
