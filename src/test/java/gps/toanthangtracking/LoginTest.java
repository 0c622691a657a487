/*
 * Robolectric tests for LoginActivity. They cover wrong, empty and locked logins; login by itself
 * with keep login on, and how it behaves after a password change; the store intent for a forced
 * update; the support info on the login screen and in the drawer popup; picking saved accounts
 * through a filterable popup; and logging in by scanning a QR code. settle() blocks until queued
 * AsyncTask work is done and the main looper is idle, so toasts and finishing state can be read
 * straight after a click. scan() builds a camera preview frame with a real QR image and feeds it
 * to BarcodeScanner.
 */
package gps.toanthangtracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The login screen: log in, keep login and the version check, support info, saved accounts, QR code. */
public class LoginTest extends AppTestBase {
    /**
     * Expected company name both on the login screen and in the drawer's support popup.
     */
    private static final String COMPANY = "Công ty TNHH Định vị Toàn Thắng";

    @Test
    public void loginOpensMainOrTellsWhyNot() throws Exception {
        LoginActivity login = (LoginActivity) launch().get();
        // Lets the work the screen starts on launch finish before typing, so its toasts cannot mix
        // with those of the submits.
        settle();
        assertEquals(login.getString(R.string.login_msgLoginFail), submit(login, "demo", "654321"));
        assertEquals(login.getString(R.string.login_username_empty), submit(login, "", "123456"));
        // The account khoa is locked on the test server, so correct credentials are still refused.
        assertEquals(login.getString(R.string.login_userlocked), submit(login, "khoa", "123456"));
        assertFalse(login.isFinishing());
        ((CheckBox) login.findViewById(R.id.chkKeepLogin)).setChecked(false);
        submit(login, "moi", "abc123");
        waitFor("login of moi", login::isFinishing);
        // The account moi opens Activity_UserInfo instead of the main screen.
        assertTrue(next(login) instanceof Activity_UserInfo);

        MainActivity main = (MainActivity) login("demo", "123456");
        waitFor("OnlineTracking", () -> shown(main, "OnlineTracking"));
        // Common.UserID is a static field set by the login; demo's id is 1.
        assertEquals(1, Common.UserID);
    }

    @Test
    public void keepLoginLogsInByItselfAndNewVersionOpensStore() throws Exception {
        // A newer version without ActiveUpdate does not stop the app
        server.setAppVersion(103, 0);
        LoginActivity first = (LoginActivity) launch().get();
        settle();
        ((CheckBox) first.findViewById(R.id.chkKeepLogin)).setChecked(false);
        submit(first, "demo", "123456");
        waitFor("login", first::isFinishing);
        LoginActivity second = (LoginActivity) launch().get();
        settle();
        assertFalse(second.isFinishing());

        // The third launch finishing by itself relies on this login having kept the login.
        assertTrue(login("demo", "123456") instanceof MainActivity);
        LoginActivity third = (LoginActivity) launch().get();
        waitFor("login by itself", third::isFinishing);
        assertTrue(next(third) instanceof MainActivity);

        // The password changed elsewhere: the login by itself fails and leaves the username to retype the password
        assertTrue(Common.getDataFromInter(Common.GetUrlChangePassword("123456", "654321")).contains("\"Status\":0"));
        ShadowToast.reset();
        LoginActivity stale = (LoginActivity) launch().get();
        settle();
        assertFalse(stale.isFinishing());
        assertEquals(stale.getString(R.string.login_msgLoginFail), latestToast());
        // The stored username is filled back in and the password is cleared, ready to type the new
        // one.
        assertEquals("demo", ((EditText) stale.findViewById(R.id.login_username)).getText().toString());
        assertEquals("", ((EditText) stale.findViewById(R.id.login_password)).getText().toString());

        // The second argument now turns ActiveUpdate on, so the newer version makes the login
        // screen open the store and finish.
        server.setAppVersion(103, 1);
        LoginActivity fourth = (LoginActivity) launch().get();
        waitFor("store", fourth::isFinishing);
        settle();
        Intent store = shadowOf(fourth).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link carries the app's package name in its id query parameter.
        assertEquals(fourth.getPackageName(), store.getData().getQueryParameter("id"));
    }

    @Test
    public void supportInfoOnLoginScreenAndInDrawer() throws Exception {
        Activity login = launch().get();
        ListView branches = login.findViewById(R.id.lvSupportInfo);
        waitFor("support info", () -> branches.getAdapter() != null);
        assertEquals(COMPANY, ((TextView) login.findViewById(R.id.tvCompany_login)).getText().toString());
        // The server lists four branches, and row 1 is checked field by field.
        assertEquals(4, branches.getAdapter().getCount());
        assertEquals("Chi nhánh Hà Nội", rowText(branches.getAdapter(), 1, R.id.tvTenChiNhanh_Login));
        assertEquals("1900 6869", rowText(branches.getAdapter(), 1, R.id.tvHotline_Login));
        // A row without an e-mail hides that line; its view reused for a row with one shows it
        View row = branches.getAdapter().getView(3, null, branches);
        assertEquals(View.GONE, row.findViewById(R.id.llEmail_Login).getVisibility());
        // Passing the row as the convertView for row 1 checks that the adapter turns the e-mail
        // line back on when it reuses a view.
        branches.getAdapter().getView(1, row, branches);
        assertEquals(View.VISIBLE, row.findViewById(R.id.llEmail_Login).getVisibility());

        MainActivity main = (MainActivity) login("demo", "123456");
        // the expired-vehicle list comes up by itself first
        waitFor("expired vehicles", () -> Common.mPopupWindow != null
                && Common.mPopupWindow.getContentView().findViewById(R.id.lv_popup_vehexp) != null);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_support, 0);
        waitFor("support popup", () -> Common.mPopupWindow != null && Common.mPopupWindow.isShowing());
        TextView company = Common.mPopupWindow.getContentView().findViewById(R.id.tv_popup_support_company);
        ListView list = Common.mPopupWindow.getContentView().findViewById(R.id.lv_popup_support);
        assertEquals(COMPANY, company.getText().toString());
        assertEquals("hanoi@example.com", rowText(list.getAdapter(), 1, R.id.tvEmail_Login));
    }

    @Test
    public void savedAccountsAreListedFilteredAndPicked() throws Exception {
        // Each account logs in once with keep login off, which leaves both saved for the account
        // list below.
        for (String[] account : new String[][] {{"demo", "123456"}, {"moi", "abc123"}}) {
            LoginActivity login = (LoginActivity) launch().get();
            settle();
            ((CheckBox) login.findViewById(R.id.chkKeepLogin)).setChecked(false);
            submit(login, account[0], account[1]);
            waitFor("login", login::isFinishing);
        }
        LoginActivity login = (LoginActivity) launch().get();
        settle();
        login.findViewById(R.id.btnListUser_login).performClick();
        // The popup is checked without waiting: it shows during the click.
        assertTrue(Common.mPopupWindow.isShowing());
        EditText search = Common.mPopupWindow.getContentView().findViewById(R.id.ed_popup_listuser);
        ListView users = Common.mPopupWindow.getContentView().findViewById(R.id.lv_popup_listuser);
        assertEquals(2, users.getAdapter().getCount());
        search.setText("x");
        waitFor("no match", () -> users.getAdapter().getCount() == 0);
        search.setText("");
        waitFor("all accounts", () -> users.getAdapter().getCount() == 2);
        // A leading space and upper case still match demo, so the filter ignores both.
        search.setText(" DE");
        waitFor("demo alone", () -> users.getAdapter().getCount() == 1);
        // Clicking a row closes the popup and copies that username into the form.
        users.performItemClick(users.getAdapter().getView(0, null, users), 0, 0);
        assertFalse(Common.mPopupWindow.isShowing());
        assertEquals("demo", ((EditText) login.findViewById(R.id.login_username)).getText().toString());
        // The saved password is the form the server returned, and it logs in.
        login.findViewById(R.id.login_btnLogin).performClick();
        waitFor("login", login::isFinishing);
        assertTrue(next(login) instanceof MainActivity);
    }

    @Test
    public void qrCodeLogsIn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        LoginActivity login = (LoginActivity) launch().get();
        settle();
        ShadowToast.reset();
        // Text holding only a username is rejected as an invalid code.
        scan(login, "demo");
        assertEquals(login.getString(R.string.login_qrcode_invalid), latestToast());
        assertFalse(login.isFinishing());
        // Username and password separated by a space log in as typing them would.
        scan(login, "demo 123456");
        waitFor("login", login::isFinishing);
        assertTrue(next(login) instanceof MainActivity);
    }

    /** Clicks the QR button, shows the scanner's camera a frame holding the text and hands the result back. */
    private static void scan(LoginActivity login, String text) throws Exception {
        login.findViewById(R.id.btnQRCode_login).performClick();
        Intent request = shadowOf(login).getNextStartedActivity();
        assertEquals(BarcodeScanner.class.getName(), request.getComponent().getClassName());
        BarcodeScanner scanner = Robolectric.buildActivity(BarcodeScanner.class, request).setup().get();
        // The scanner keeps its Camera in a private field, read by reflection so the frame can
        // reach that camera's preview callback.
        Field field = BarcodeScanner.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scanner);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code fills three quarters of the shorter preview side, for example 480 * 3 / 4 = 360
        // on a 640x480 preview.
        int side = Math.min(size.width, size.height) * 3 / 4;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // A YUV 4:2:0 preview frame holds width*height luma bytes plus half as many chroma bytes,
        // e.g. 640*480*3/2 = 460800.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Chroma 128 is neutral colour, and luma 255 makes the whole image white before the code
        // is drawn.
        Arrays.fill(frame, (byte) 128);
        Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
        // Centres the code, e.g. (640 - 360) / 2 = 140 from the left when the matrix is 360 wide.
        int left = (size.width - code.getWidth()) / 2, top = (size.height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                // Each dark module sets one luma byte to black at row top+y and column left+x.
                if (code.get(x, y)) frame[(top + y) * size.width + left + x] = 0;
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // The scanner finishes as soon as it decodes the frame, or this assertion fails.
        assertTrue(scanner.isFinishing());
        // The scanner's result code and intent are handed back to the login screen for the request
        // it started.
        shadowOf(login).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // Running the main looper lets the login screen act on the scanned result before the
        // caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the credentials, clicks Login and returns the toast it gives (null when none). */
    private static String submit(LoginActivity login, String username, String password) throws InterruptedException {
        // Only toasts raised by this click are returned.
        ShadowToast.reset();
        ((EditText) login.findViewById(R.id.login_username)).setText(username);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_btnLogin).performClick();
        settle();
        return latestToast();
    }

    /** Waits until the app's background tasks are done and the main looper has run what they posted. */
    static void settle() throws InterruptedException {
        while (true) {
            CountDownLatch done = new CountDownLatch(1);
            // SERIAL_EXECUTOR runs tasks one at a time in the order given, so this countdown runs
            // only after every task queued before it.
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            // A task still running after 15 seconds fails the test instead of hanging it.
            assertTrue(done.await(15, TimeUnit.SECONDS));
            // Returning only with an idle looper matters, because the messages run below can start
            // further background tasks, which the loop then waits for again.
            if (shadowOf(Looper.getMainLooper()).isIdle()) return;
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static boolean shown(MainActivity main, String tag) {
        androidx.fragment.app.Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment that was added but is hidden or detached does not count as shown.
        return fragment != null && fragment.isVisible();
    }

    private static String rowText(ListAdapter adapter, int row, int id) {
        // Each call builds a fresh row view with no convertView and no parent, so earlier rows
        // cannot leak their state.
        return ((TextView) adapter.getView(row, null, null).findViewById(id)).getText().toString();
    }
}
