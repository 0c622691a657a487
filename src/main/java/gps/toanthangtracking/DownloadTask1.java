/*
 * Downloads a file with HTTP GET and writes it through MediaStore into the device's Movies
 * collection as a video/mp4 entry, then reports the outcome in a toast. The constructor stores its
 * arguments and starts the inner AsyncTask at once. doInBackground does the network and storage
 * work and records either success in isSave or the failure text in msg. onPostExecute reads those
 * on the UI thread and dismisses the optional progress dialog. On Android Q and later the entry is
 * inserted as pending and is published after the copy, while earlier releases give it an explicit
 * file path under the external Movies directory.
 */
package gps.toanthangtracking;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask1 {
    Activity activity;
    private Context context;
    private String downloadUrl = "";
    private String msg = "";
    private String filename = "";
    ProgressDialog progressBar;
    private static final String TAG = "Download Task";

    public DownloadTask1(Context context, Activity activity, String downloadUrl, String filename, ProgressDialog progressBar) {
        this.activity = activity;
        this.context = context;
        this.downloadUrl = downloadUrl;
        this.progressBar = progressBar;
        // Every field is assigned before execute starts the task, because doInBackground reads
        // downloadUrl and filename on another thread.
        this.filename = filename;
        //Start Downloading Task
        new DownloadingTask().execute();
    }

    private class DownloadingTask extends AsyncTask<Void, Void, Void> {

        File apkStorage = null;
        File outputFile = null;
        OutputStream output = null;
        /**
         * Set to true only at the end of doInBackground, after the copy and any pending-flag
         * update succeed. onPostExecute picks the success or failure toast from it.
         */
        boolean isSave = false;
        int SDK = 0;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(Void result) {
            try {

                // On success the first message is shown. Otherwise the second is shown with msg
                // appended, so the user sees the error text.
                if (isSave) {
                    Toast.makeText(context, "L\u01b0u file tha\u0300nh c\u00f4ng!", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, "L\u01b0u file th\u00e2\u0301t ba\u0323i:" + msg, Toast.LENGTH_LONG).show();
                }

                // The dialog may be null. It is dismissed only if it is showing, whether or not
                // the download succeeded.
                if (progressBar != null && progressBar.isShowing())
                    progressBar.dismiss();

            } catch (Exception e) {
                Log.e(TAG, "Download Failed with Exception - " + e.getLocalizedMessage());
            }

            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                URL url = new URL(downloadUrl);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.connect();

                //If Connection response is not OK then show Logs
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {

                    // A non-200 status is logged and fails the download before anything is saved.
                    Log.e(TAG, "Server returned HTTP " + c.getResponseCode()
                            + " " + c.getResponseMessage());
                    throw new IOException("HTTP " + c.getResponseCode());
                }
                ContentResolver resolver = activity.getContentResolver();
                ContentValues valuesvideos = new ContentValues();
                Log.e("SDK_INT", "SDK=" + String.valueOf(Build.VERSION.SDK_INT));
                SDK = Build.VERSION.SDK_INT;
                // Register the video with MediaStore and get its content Uri
                Uri uriSavedVideo;
                // From Q onward the entry is placed by RELATIVE_PATH and marked IS_PENDING=1,
                // which hides it from other apps until the flag is cleared after the bytes are
                // written.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    valuesvideos.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);
                    valuesvideos.put(MediaStore.Video.Media.TITLE, filename);
                    valuesvideos.put(MediaStore.Video.Media.DISPLAY_NAME, filename);
                    valuesvideos.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                    // DATE_ADDED is stored in seconds, hence the division by 1000, while
                    // DATE_TAKEN takes milliseconds.
                    valuesvideos.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
                    valuesvideos.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
                    valuesvideos.put(MediaStore.Video.Media.IS_PENDING, 1);
                    Uri collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                    uriSavedVideo = resolver.insert(collection, valuesvideos);
                } else {
                    // Before Q the entry needs an absolute file path in the DATA column, built
                    // here as the external storage root plus the Movies directory and filename.
                    String directory = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_MOVIES;
                    File createdvideo = new File(directory, filename);

                    valuesvideos.put(MediaStore.Video.Media.TITLE, filename);
                    valuesvideos.put(MediaStore.Video.Media.DISPLAY_NAME, filename);
                    valuesvideos.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                    valuesvideos.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
                    valuesvideos.put(MediaStore.Video.Media.DATA, createdvideo.getAbsolutePath());

                    uriSavedVideo = activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, valuesvideos);
                }

                try {
                    // Opens the new MediaStore entry for writing, so the HTTP body is streamed
                    // straight into it.
                    ParcelFileDescriptor pfd = activity.getContentResolver().openFileDescriptor(uriSavedVideo, "w");
                    FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor());
                    InputStream in = c.getInputStream();
                    final int BUFFER_SIZE = 1024 * 8;
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int len = 0;
                    // read returns -1 at end of stream, which ends the loop. Each pass copies up
                    // to 8192 bytes from the buffer.
                    while ((len = in.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }
                    out.close();
                    in.close();
                    pfd.close();
                } catch (Exception e) {
                    Log.e("ContentResolver", e.getMessage());
                    e.printStackTrace();
                    // Rethrowing sends the failure to the outer handler, which records msg and
                    // leaves isSave false, and skips the IS_PENDING update below.
                    throw e;
                }
                // Clearing IS_PENDING once the data is complete makes the entry visible to other
                // apps.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    valuesvideos.clear();
                    valuesvideos.put(MediaStore.Video.Media.IS_PENDING, 0);
                    activity.getContentResolver().update(uriSavedVideo, valuesvideos, null, null);
                }

                isSave = true;
            } catch (Exception e) {
                e.getMessage();
                Log.e("Error", e.getMessage());
                e.printStackTrace();
                isSave = false;
                Log.e(TAG, "Download Error Exception " + e.getMessage());
                // msg becomes the tail of the failure toast; for example, a 404 response gives
                // "HTTP 404".
                msg = e.getMessage();
            }

            return null;
        }

        /**
         * Returns true only when the external storage state equals MEDIA_MOUNTED, meaning it is
         * mounted with read and write access.
         */
        public boolean isExternalStorageWritable() {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                return true;
            }
            return false;
        }

    }
}
