/*
 * Shows a system notification for each cloud message, built from the message's data payload rather
 * than its notification part. The payload keys title, body and notificationid supply the text and
 * the notification id, and tapping the notification opens LoginActivity with that id as the
 * NOTIFICATION_ID extra. New registration tokens are saved in the userdata preferences and copied
 * into Common.Firebase_Client_Token.
 */
package gps.toanthangtracking;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only getData() is read, so a message carrying just a notification payload produces
        // nothing here.
        sendNotification(remoteMessage.getData());
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token");
        sendRegistrationToServer(token);
    }
    /**
     * commit writes the token to disk synchronously before the static copy in Common is set; any
     * exception is swallowed.
     */
    private void sendRegistrationToServer(String token) {
        try {
            /**********Cache Firebase_Client_Token*********/
            SharedPreferences appPrefs = getSharedPreferences("userdata", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = appPrefs.edit();
            prefsEditor.putString("Firebase_Client_Token_Pref",token);
            prefsEditor.commit();
            Common.Firebase_Client_Token = token;

        }
        catch (Exception ex){
        }
    }
    private Intent createIntent(String action, int notificationId, String notificationName) {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(action);
        intent.putExtra("NOTIFICATION_ID", notificationId);
        intent.putExtra("NAME", notificationName);
        return intent;
    }
    private void sendNotification(Map data) {
        try {
            String notification_content_title_cloud_messaging = (String) data.get("title");
            String notification_content_text_cloud_messaging = (String) data.get("body");
            // A missing or non-numeric notificationid throws here; the catch below prints it and
            // no notification is shown.
            int notificationId = Integer.parseInt((String) data.get("notificationid"));

            /******************************************************************/
            Intent intent = new Intent(this, LoginActivity.class);
            // Add notification ID
            intent.putExtra("NOTIFICATION_ID", notificationId);
            // Every notification uses request code 0 and an intent that differs only in extras, so
            // they share one PendingIntent and FLAG_UPDATE_CURRENT overwrites its extras: tapping
            // any of them opens LoginActivity with the newest NOTIFICATION_ID. A mutability flag
            // is required on Android 12 and later.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String channelId = getString(R.string.project_id);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // The body is parsed as HTML for both the collapsed text and the expanded big-text
            // style; the channel id comes from the project_id string resource.
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setContentTitle(notification_content_title_cloud_messaging)
                            .setContentText(Html.fromHtml(notification_content_text_cloud_messaging))
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(notification_content_text_cloud_messaging)))
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentIntent(contentIntent)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setPriority(NotificationCompat.PRIORITY_HIGH);
            notificationBuilder.setSmallIcon(R.drawable.logogps365);
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel whose id already exists does not change its importance, so
                // doing this for every message is allowed.
                NotificationChannel channel = new NotificationChannel(channelId,
                        "Channel human readable title",
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }
            // The payload's id is the notification id, so a message with the same id replaces the
            // earlier notification while different ids stack.
            notificationManager.notify(notificationId, notificationBuilder.build());
            /******************************************************************/
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
