/*
 * Exercises the notification center, the notification-type settings and the two Firebase messaging
 * services, using the server the tests share through AppTestBase. Date searches go through the
 * real DatePickerDialog. The list helper waits for an adapter with an exact row count and then has
 * Robolectric build the row views, so getChildAt reaches them. settle queues a marker task behind
 * the requests on AsyncTask.SERIAL_EXECUTOR, so it waits for all of them. The push test feeds raw
 * messaging intents to MyFirebaseService and MyFirebaseService1, then checks the posted
 * notifications, their tap intents and the token the server receives at login.
 */
package gps.toanthangtracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Every test starts from a demo login; the row counts, texts and switch states asserted below are
 * what the server returns for that account.
 */
public class NotificationTest extends AppTestBase {
    /** Picks the date in the field's date picker as a user does. */
    private static void pick(Activity main, int field, LocalDate date) {
        main.findViewById(field).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, hence getMonthValue() - 1: a date in March is
        // passed as month 2.
        dialog.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the OK click posted, so the field shows the date before
        // the next pick or the search reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void search(Activity main, LocalDate from, LocalDate to) {
        pick(main, R.id.tvfromdate_notification, from);
        pick(main, R.id.tvtodate_notification, to);
        // The toast record is cleared just before the click, so latestToast can only return a
        // message from this search, such as the over-seven-days refusal.
        ShadowToast.reset();
        main.findViewById(R.id.btnfind_notification).performClick();
    }

    /** Waits until the background requests queued so far have answered and been shown. */
    private static void settle() {
        // The serial executor runs tasks one at a time in order, so the marker runs only after
        // every task queued before it; tasks on other executors are not waited for.
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor("queued requests", done::get);
    }

    private static ListView list(Activity main, int id, int count) {
        ListView list = main.findViewById(id);
        // The exact count is awaited, not just any adapter, because the list keeps its earlier
        // rows until the reply arrives (5, then 4 after the first search); populateItems then
        // builds the child views so getChildAt can reach the rows.
        waitFor(count + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        shadowOf(list).populateItems();
        return list;
    }

    @Test
    public void notificationCenterListsChosenDates() throws Exception {
        Activity main = login("demo", "123456");
        openScreen(main, R.id.nav_notification, "NotificationCenter");
        // Before any search the screen lists 5 notifications.
        list(main, R.id.lvNotificationCenter, 5);

        LocalDate today = LocalDate.now();
        // Yesterday to today is within the limit and returns 4 rows; row 3's time and the HTML
        // loaded into its WebView are checked verbatim.
        search(main, today.minusDays(1), today);
        ListView lv = list(main, R.id.lvNotificationCenter, 4);
        // The expected date is formatted dd/MM/yyyy from the same yesterday the search used, so
        // the assert holds whatever day the test runs.
        assertEquals(today.minusDays(1).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) + " 08:05:00",
                ((TextView) lv.getChildAt(3).findViewById(R.id.tvdatetime_notification_item)).getText().toString());
        WebView content = lv.getChildAt(3).findViewById(R.id.wvcontent_notification_item);
        assertEquals("<p><b>Quá tốc độ</b></p><p>Xe 51A-123.45 chạy 85 km/h, vượt giới hạn 80 km/h.</p>",
                shadowOf(content).getLastLoadData().data);

        // More than 7 days: refused on the spot, no request
        search(main, today.minusDays(10), today);
        assertEquals(main.getString(R.string.notification_day_over), latestToast());
        // settle shows no request went out: if one had been queued, its reply would be applied
        // before the count of 4 is read.
        settle();
        assertEquals(4, lv.getAdapter().getCount());

        // Thirty to twenty-five days back is within the limit but has no data; the no-data message
        // arrives and the list empties to 0 rows.
        search(main, today.minusDays(30), today.minusDays(25));
        waitFor("no data message", () -> "Không có thông báo nào".equals(latestToast()));
        list(main, R.id.lvNotificationCenter, 0);
    }

    @Test
    public void screensGivenANewViewListAgain() throws Exception {
        Activity main = login("demo", "123456");
        // Each entry is drawer item, fragment tag and list id. After newView rebuilds the view,
        // both screens must fill the new list with 5 rows again, not only on first creation.
        for (Object[] screen : new Object[][] {{R.id.nav_notification, "NotificationCenter", R.id.lvNotificationCenter},
                {R.id.nav_setting, "Setting", R.id.lvNotificationType}}) {
            Fragment fragment = openScreen(main, (Integer) screen[0], (String) screen[1]);
            list(main, (Integer) screen[2], 5);
            newView(fragment);
            list(main, (Integer) screen[2], 5);
        }
    }

    @Test
    public void leavingWhileTheListLoadsDoesNotCrash() throws Exception {
        Activity main = login("demo", "123456");
        // leaveDuring is given the request name, the action that starts it and the screen to
        // switch to; afterwards the latest dialog, the loading one, must not be left showing.
        leaveDuring("NotificationCenter", () -> openScreen(main, R.id.nav_notification, "NotificationCenter"),
                main, R.id.nav_changepassword, "ChangePassword");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A finger's tap on the left of the list row. */
    private static void tap(ListView list, View row) {
        // The touch lands 10 px from the left at the row's vertical middle: for a row at top 60
        // and height 60, y is 90.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y, 0));
        // Advancing the looper 500 ms lets the list's delayed tap handling run, so the item click
        // reaches the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void settingFlipsAndSavesTypesInUse() throws Exception {
        Activity main = login("demo", "123456");
        openScreen(main, R.id.nav_setting, "Setting");
        ListView lv = list(main, R.id.lvNotificationType, 5);
        assertEquals("Cảnh báo mất tín hiệu", ((TextView) lv.getChildAt(2).findViewById(R.id.tv_setting)).getText().toString());
        // used holds each row's switch state as first loaded: rows 0, 1 and 3 on, rows 2 and 4
        // off.
        boolean[] used = {true, true, false, true, false};
        for (int i = 0; i < 5; i++) {
            assertEquals(used[i], ((CompoundButton) lv.getChildAt(i).findViewById(R.id.sw_setting)).isChecked());
        }
        // Two changes are made two ways: clicking row 2's switch turns it on and tapping row 0
        // turns its switch off, so saved differs from used at indices 0 and 2 only.
        lv.getChildAt(2).findViewById(R.id.sw_setting).performClick();
        tap(lv, lv.getChildAt(0));
        ShadowToast.reset();
        main.findViewById(R.id.btnsave_setting).performClick();
        waitFor("saved", () -> main.getString(R.string.setting_save_sucsess).equals(latestToast()));

        // Leaving and reopening Setting reloads the types, so saved checks what was stored, not
        // the old views.
        openScreen(main, R.id.nav_changepassword, "ChangePassword");
        openScreen(main, R.id.nav_setting, "Setting");
        ListView reloaded = list(main, R.id.lvNotificationType, 5);
        boolean[] saved = {false, true, true, true, false};
        for (int i = 0; i < 5; i++) {
            assertEquals(saved[i], ((CompoundButton) reloaded.getChildAt(i).findViewById(R.id.sw_setting)).isChecked());
        }

        // Leaving while the save, then the load, still runs
        leaveDuring("SettingSave", () -> main.findViewById(R.id.btnsave_setting).performClick(),
                main, R.id.nav_changepassword, "ChangePassword");
        leaveDuring("NotificationType", () -> openScreen(main, R.id.nav_setting, "Setting"),
                main, R.id.nav_changepassword, "ChangePassword");
        // crashes must still be empty after both leaves; its contents form the failure message.
        assertTrue(crashes.toString(), crashes.isEmpty());
    }

    private static Intent message(String id, String... extras) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", id);
        // extras are read as key-value pairs, so an odd count would throw at extras[i + 1].
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return intent;
    }

    private static Intent newToken(String token) {
        return new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token);
    }

    @Test
    public void pushMessagesPostNotificationsAndTokensReachTheServer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        MyFirebaseService service = Robolectric.buildService(MyFirebaseService.class).create().get();
        // A new token is stored at once in the userdata preferences under
        // Firebase_Client_Token_Pref.
        service.handleIntent(newToken("token-1"));
        assertEquals("token-1", app.getSharedPreferences("userdata", 0).getString("Firebase_Client_Token_Pref", ""));

        // notificationid 7 becomes the posted notification's id, and the body's bold tags are
        // stripped from the shown text.
        service.handleIntent(message("m1", "title", "Quá tốc độ", "body", "Xe <b>51A-123.45</b> chạy 85 km/h", "notificationid", "7"));
        Notification posted = notifications.getNotification(7);
        assertNotNull(posted);
        assertEquals("Quá tốc độ", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Xe 51A-123.45 chạy 85 km/h", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A message without a notification id posts nothing
        service.handleIntent(message("m2", "title", "x", "body", "y"));
        assertEquals(1, notifications.size());

        // The tap opens the login, which opens the notification center
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(7, tap.getIntExtra("NOTIFICATION_ID", 0));
        // Android 12+ refuses a PendingIntent without FLAG_IMMUTABLE or FLAG_MUTABLE (target 34)
        assertTrue(shadowOf(posted.contentIntent).isImmutable());
        // The tap intent is replayed into a real LoginActivity; after login MainActivity must open
        // NotificationCenter and cancel the notification, leaving 0 posted.
        Activity login = Robolectric.buildActivity(LoginActivity.class, tap).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText("demo");
        ((EditText) login.findViewById(R.id.login_password)).setText("123456");
        login.findViewById(R.id.login_btnLogin).performClick();
        waitFor("login", login::isFinishing);
        MainActivity main = (MainActivity) next(login);
        waitFor("notification center", () -> main.getSupportFragmentManager().findFragmentByTag("NotificationCenter") != null);
        assertEquals(0, notifications.size());
        // The token from the first message reached the server with this login.
        assertEquals("token-1", server.firebaseToken("demo"));

        // A token refreshed while the app is closed goes with the next automatic login
        service.handleIntent(newToken("token-2"));
        // With the cached Common token cleared, token-2 can only reach the server through what the
        // service stored in preferences.
        Common.Firebase_Client_Token = "";
        // launch starts the app with no credentials typed; the login screen finishing means the
        // saved login went through on its own.
        Activity next = launch().get();
        waitFor("automatic login", next::isFinishing);
        assertEquals("token-2", server.firebaseToken("demo"));

        // MyFirebaseService1 handles notification-style keys (gcm.notification.* with gcm.n.e
        // set): it posts under id 0 with the app's title_cloud_messaging rather than the sender's
        // title, and its tap intent carries from_firebase_message.
        MyFirebaseService1 service1 = Robolectric.buildService(MyFirebaseService1.class).create().get();
        service1.handleIntent(message("m3", "gcm.n.e", "1", "gcm.notification.title", "Tiêu đề",
                "gcm.notification.body", "Xe 51A-123.45 đã tắt máy."));
        Notification shown = notifications.getNotification(0);
        assertEquals(app.getString(R.string.title_cloud_messaging), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Xe 51A-123.45 đã tắt máy.", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("1", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("from_firebase_message"));
        assertTrue(shadowOf(shown.contentIntent).isImmutable());
    }
}
