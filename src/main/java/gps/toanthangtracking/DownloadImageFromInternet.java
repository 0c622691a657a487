/*
 * Fetches one image from a URL on a background thread and decodes it to a Bitmap. On the UI thread
 * it then shows the image in the given ImageView, if there is one. When isSave is set, it also
 * stores the image through Common.saveImage, named after the last path segment of the URL.
 * doInBackground keeps the URL in imageURL so that onPostExecute can derive the file name.
 */
package gps.toanthangtracking;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class DownloadImageFromInternet extends AsyncTask<String, Void, Bitmap> {
    Activity activity;
    ImageView imageView;
    boolean isSave = false;
    String imageURL = "";
    public DownloadImageFromInternet(Activity activity, ImageView imageView, boolean isSave) {
        this.activity = activity;
        this.imageView = imageView;
        this.isSave = isSave;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        imageURL = urls[0];
        Bitmap bimage = null;
        try {
            InputStream in = new URL(imageURL).openStream();
            // Any failure while opening or decoding leaves bimage null, and that null still
            // reaches the view and the save call.
            bimage = BitmapFactory.decodeStream(in);
            in.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return bimage;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        try {
            if(imageView !=null)
                imageView.setImageBitmap(result);
            if(isSave){
                int idx = imageURL.lastIndexOf("/");
                // For "a/b/photo.jpg" idx points at the last slash, so filename is "photo.jpg".
                // With no slash idx is -1 and the whole URL becomes the name.
                String filename = imageURL.substring(idx +1);
                Common cm = new Common();
                cm.saveImage(activity, result, filename);
            }
        }catch (Exception ex){}
    }

}
