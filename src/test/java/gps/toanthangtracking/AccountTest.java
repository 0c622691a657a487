/*
 * Drives the account screens end to end against the test server. Each test logs in, opens the
 * profile or change-password screen from the navigation menu, types into fields, clicks, and waits
 * for the toast each outcome shows. It then re-reads the stored profile through profile(), so a
 * toast is never the only evidence. The tests use the accounts demo/123456 and moi/abc123, and the
 * server helper can make a named request fail.
 */
package gps.toanthangtracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {
    private static EditText field(Activity a, int id) {
        return a.findViewById(id);
    }

    /** Clicks the button and waits for the toast it leads to. */
    private static void clickFor(Activity a, int button, String toast) {
        // Clearing old toasts first means a toast with the same text from an earlier click cannot
        // satisfy the wait; only a toast shown after this click counts.
        ShadowToast.reset();
        a.findViewById(button).performClick();
        waitFor(toast, () -> toast.equals(latestToast()));
    }

    /** The user's profile as the server has it now. */
    private static JSONObject profile() throws Exception {
        // Fetches through the same Common URL the app itself uses, so it sees whatever session
        // Common currently holds.
        return new JSONObject(Common.getDataFromInter(Common.GetUrlUserInfor()));
    }

    @Test
    public void userInforFillsUpdatesAndReloads() throws Exception {
        Activity main = login("demo", "123456");
        openScreen(main, R.id.nav_userinfor, "UserInfor");
        // The form fills asynchronously, so the test waits for the seeded name before reading any
        // other field.
        waitFor("form", () -> field(main, R.id.edfullname_userinfor).getText().toString().equals("Nguyễn Văn An"));
        assertEquals("demo", ((TextView) main.findViewById(R.id.tvusername_userinfor)).getText().toString());
        assertEquals("0312345678", field(main, R.id.edmst_userinfor).getText().toString());
        field(main, R.id.edfullname_userinfor).setText("Nguyễn Văn Bình");
        field(main, R.id.edplate_userinfor).setText("51A-999.99");
        field(main, R.id.edmst_userinfor).setText("0399999999");
        clickFor(main, R.id.btnchange_userinfor, main.getString(R.string.userinfor_success));

        // Switching to another screen and back makes UserInfor load again from the server, so the
        // checks below see stored values rather than the text just typed.
        openScreen(main, R.id.nav_changepassword, "ChangePassword");
        openScreen(main, R.id.nav_userinfor, "UserInfor");
        waitFor("reloaded form", () -> field(main, R.id.edfullname_userinfor).getText().toString().equals("Nguyễn Văn Bình"));
        assertEquals("51A-999.99", field(main, R.id.edplate_userinfor).getText().toString());
        assertEquals("0399999999", field(main, R.id.edmst_userinfor).getText().toString());
        // The phone was never edited, so it must come back unchanged after the update.
        assertEquals("0901234567", field(main, R.id.edphone_userinfor).getText().toString());

        // A refused update (the server takes no empty name) toasts the error
        field(main, R.id.edfullname_userinfor).setText("");
        clickFor(main, R.id.btnchange_userinfor, main.getString(R.string.userinfor_error));
        // The server still holds the earlier name, so the refused update changed nothing.
        assertEquals("Nguyễn Văn Bình", profile().getString("fullname"));

        // A profile that fails to load fills nothing and offers no update
        server.fail("UserInfor");
        openScreen(main, R.id.nav_changepassword, "ChangePassword");
        // The reset comes before reopening so that only the toast from the failed load can end the
        // wait.
        ShadowToast.reset();
        openScreen(main, R.id.nav_userinfor, "UserInfor");
        waitFor("load error", () -> main.getString(R.string.userinfor_error).equals(latestToast()));
        assertEquals(View.GONE, main.findViewById(R.id.btnchange_userinfor).getVisibility());
    }

    @Test
    public void leavingWhileARequestRunsDoesNotCrash() throws Exception {
        Activity main = login("demo", "123456");
        // Leaves for ChangePassword while the UserInfor request is still pending; its late answer
        // must not crash the app.
        leaveDuring("UserInfor", () -> openScreen(main, R.id.nav_userinfor, "UserInfor"), main, R.id.nav_changepassword, "ChangePassword");

        field(main, R.id.edPassword_cur).setText("123456");
        field(main, R.id.edPassword_new).setText("moi789");
        field(main, R.id.edPassword_newconfirm).setText("moi789");
        leaveDuring("ChangePassword", () -> main.findViewById(R.id.btnChangepassword).performClick(),
                main, R.id.nav_userinfor, "UserInfor");
        // the new token is kept although the screen was left
        assertEquals("OK", profile().getString("ok"));

        openScreen(main, R.id.nav_changepassword, "ChangePassword");
        openScreen(main, R.id.nav_userinfor, "UserInfor");
        // Any non-empty name shows the form has loaded before the update button is clicked.
        waitFor("form", () -> field(main, R.id.edfullname_userinfor).getText().length() > 0);

        leaveDuring("UpdateUserInfor", () -> main.findViewById(R.id.btnchange_userinfor).performClick(),
                main, R.id.nav_changepassword, "ChangePassword");
        // crashes gathers failures raised during the test; it is passed as the message so a
        // failing assertion names them.
        assertTrue(crashes.toString(), crashes.isEmpty());
    }

    @Test
    public void userInfoAfterLoginWithInvalidPhone() throws Exception {
        Activity form = login("moi", "abc123");
        // Because this account's stored phone is 12345, login lands on the profile form instead of
        // the main screen.
        assertTrue(form instanceof Activity_UserInfo);
        waitFor("form", () -> field(form, R.id.edfullname_userinfor).getText().toString().equals("Lê Thị Mới"));
        assertEquals("12345", field(form, R.id.edphone_userinfor).getText().toString());

        // Each click fixes the field reported by the previous toast, so the three toasts also fix
        // the order of the screen's checks: phone, then name, then address.
        field(form, R.id.edphone_userinfor).setText("09012345");
        clickFor(form, R.id.btnchange_userinfor, form.getString(R.string.userinfor_phone_unvalid));
        field(form, R.id.edphone_userinfor).setText("0907654321");
        field(form, R.id.edfullname_userinfor).setText("");
        clickFor(form, R.id.btnchange_userinfor, form.getString(R.string.userinfor_hoten_empty));
        field(form, R.id.edfullname_userinfor).setText("Lê Thị Mới");
        clickFor(form, R.id.btnchange_userinfor, form.getString(R.string.userinfor_diachi_empty));
        // None of the rejected saves reached the server, so the phone stays 12345.
        assertEquals("12345", profile().getString("phone"));
        assertFalse(form.isFinishing());

        // Nine characters pass the screen's check but not the server's: its message is shown
        field(form, R.id.edadress_userinfor).setText("7 Pasteur, Quận 3");
        field(form, R.id.edphone_userinfor).setText("123456789");
        clickFor(form, R.id.btnchange_userinfor, "Số điện thoại không hợp lệ");
        assertEquals("12345", profile().getString("phone"));

        field(form, R.id.edphone_userinfor).setText("0907654321");
        clickFor(form, R.id.btnchange_userinfor, form.getString(R.string.userinfor_success));
        // Only a successful save closes the form and moves on to MainActivity.
        assertTrue(form.isFinishing());
        assertTrue(next(form) instanceof MainActivity);
        assertEquals("7 Pasteur, Quận 3", profile().getString("address"));

        // With a valid phone now stored, the same login goes straight to the main screen.
        assertTrue(login("moi", "abc123") instanceof MainActivity);
    }

    @Test
    public void changePassword() throws Exception {
        Activity main = login("demo", "123456");
        openScreen(main, R.id.nav_changepassword, "ChangePassword");
        clickFor(main, R.id.btnChangepassword, main.getString(R.string.changepassword_passcurrentempty));
        field(main, R.id.edPassword_cur).setText("123456");
        clickFor(main, R.id.btnChangepassword, main.getString(R.string.changepassword_passnewempty));
        field(main, R.id.edPassword_new).setText("moi789");
        field(main, R.id.edPassword_newconfirm).setText("moi788");
        clickFor(main, R.id.btnChangepassword, main.getString(R.string.changepassword_passwordnewincorrect));
        field(main, R.id.edPassword_newconfirm).setText("moi789");
        field(main, R.id.edPassword_cur).setText("654321");
        // A wrong current password gives changepassword_nosucess, which differs from
        // changepassword_error, the toast shown when the request itself fails.
        clickFor(main, R.id.btnChangepassword, main.getString(R.string.changepassword_nosucess));

        // Kept so the test can prove that a successful change replaces the session token.
        String oldToken = Common.Token;
        field(main, R.id.edPassword_cur).setText("123456");
        clickFor(main, R.id.btnChangepassword, main.getString(R.string.changepassword_success));
        assertNotEquals(oldToken, Common.Token);
        // The app keeps the SHA-256 hash of the new password, not the typed text, both in Common
        // and in the userdata preferences.
        assertEquals(Common.GetHash256("moi789", "SHA-256"), Common.Password);
        assertEquals(Common.Password, main.getSharedPreferences("userdata", 0).getString("PasswordPref", ""));
        // The new token is the session's: the server answers with it
        assertEquals("OK", profile().getString("ok"));

        // A later change that fails is no success
        server.fail("ChangePassword");
        clickFor(main, R.id.btnChangepassword, main.getString(R.string.changepassword_error));
        // Passing null stops the injected failure, so the automatic login below can reach the
        // server.
        server.fail(null);

        // The next start logs in by itself with the kept password
        Activity login = launch().get();
        // A fresh launch finishes the login screen by itself when it logs in with the kept hash.
        waitFor("automatic login", login::isFinishing);
        Activity main2 = next(login);
        assertTrue(main2 instanceof MainActivity);

        // After logging out, the old password no longer logs in, the new one does
        ((NavigationView) main2.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        // Logging out from the menu leads back to the login screen, where the old password is then
        // refused.
        Activity failed = next(main2);
        field(failed, R.id.login_username).setText("demo");
        field(failed, R.id.login_password).setText("123456");
        clickFor(failed, R.id.login_btnLogin, failed.getString(R.string.login_msgLoginFail));
        assertTrue(login("demo", "moi789") instanceof MainActivity);
    }
}
