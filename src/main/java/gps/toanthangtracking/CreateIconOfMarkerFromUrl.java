/*
 * Downloads an image from a URL on a background thread, then on the UI thread scales it to 90 by
 * 90 pixels and sets it as the given map marker's icon. A failed load or decode leaves the bitmap
 * null; the exception that follows in onPostExecute is swallowed, so the marker keeps its current
 * icon.
 */
package gps.toanthangtracking;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

import java.io.InputStream;
import java.net.URL;

public class CreateIconOfMarkerFromUrl extends AsyncTask<String, Void, Bitmap> {
    String imageURL = "";
    Marker marker;

    public CreateIconOfMarkerFromUrl(Marker marker) {
        this.marker = marker;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        imageURL = urls[0];
        Bitmap bimage = null;
        try {
            URL url = new URL(imageURL);
            InputStream in = url.openConnection().getInputStream();
            bimage = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bimage;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        try{
            if(marker!=null) {
                result.getWidth();
                result.getHeight();
                // Scales to a fixed 90 by 90 without filtering, so the aspect ratio is not kept.
                Bitmap smallMarker = Bitmap.createScaledBitmap(result, 90, 90, false);

                marker.setIcon(BitmapDescriptorFactory.fromBitmap(smallMarker));
            }
        }
        catch (Exception ex){
        }

    }
}
