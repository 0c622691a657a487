/*
 * Shows playback FileList entries in playback_item rows, each with a checkbox from the entry's
 * checked flag, its display name and a download icon. The caller's click listener serves every
 * download icon. Each icon carries the entry's Filename as tag, not its display name. The same
 * list is passed to ArrayAdapter and kept in dataSet, and getCount and getItem read dataSet
 * directly.
 */
package gps.toanthangtracking.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import gps.toanthangtracking.Entity.FileList;
import gps.toanthangtracking.R;

import java.util.ArrayList;

public class PlaybackAdapter extends ArrayAdapter {
    private ArrayList<FileList> dataSet;
    Context mContext;
    View.OnClickListener listener;


    public PlaybackAdapter(ArrayList<FileList> data,Context context, View.OnClickListener listener) {
        super(context, R.layout.playback_item, data);
        this.dataSet = data;
        this.mContext=context;
        this.listener = listener;

    }

    @Override
    public int getCount() {
        return dataSet.size();
    }

    @Override
    public FileList getItem(int position) {
        return dataSet.get(position);
    }

    /**
     * Holds the three row widgets so that a recycled row skips findViewById.
     */
    private static class ViewHolder {
        CheckBox checkBox;
        TextView txtFilename_Display;
        ImageView imgDownload;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Inflated against the parent with attachToRoot false, so the row gets the parent's
            // layout params without being added to it here.
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.playback_item, parent, false);
            viewHolder.checkBox= convertView.findViewById(R.id.checkBox);
            viewHolder.txtFilename_Display = convertView.findViewById(R.id.txtFilename_Display);
            viewHolder.imgDownload = convertView.findViewById(R.id.img_download);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        FileList item = getItem(position);

        // Set from item.checked on each bind so a recycled row shows this entry's state.
        viewHolder.checkBox.setChecked(item.checked);
        viewHolder.txtFilename_Display.setText(item.Filename_display);
        // The listener reads this tag to learn which file the tapped icon belongs to.
        viewHolder.imgDownload.setTag(item.Filename);
        viewHolder.imgDownload.setOnClickListener(listener);

        convertView.setTag(viewHolder);

        return convertView;
    }
}
