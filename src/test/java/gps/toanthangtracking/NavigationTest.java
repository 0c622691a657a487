/*
 * Drives MainActivity's drawer, toolbar actions and back key after a demo login. Each step is
 * checked two ways: which fragment is visible under a given tag, and the tag history in
 * Common.arrFragmentTag. The open helper fires a drawer item, waits until that tag's fragment is
 * visible, and requires the tag to be last in the history. The back helper sends a back key-down
 * and then calls waitFor with a condition that already holds. The first test visits every entry,
 * the support popup, logout and the login screen's Cancel. The second pops the history with back
 * keys and toolbar actions.
 */
package gps.toanthangtracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.Menu;

import com.google.android.material.navigation.NavigationView;

import java.util.Arrays;

import org.junit.Test;

/** MainActivity's shell: the drawer, the toolbar's back and home, the back key, logout; Cancel on the login screen. */
public class NavigationTest extends AppTestBase {
    @Test
    public void drawerItemsOpenTheirScreensAndLogoutShowsLogin() throws Exception {
        // login returns the activity shown after signing in; it is cast to MainActivity, and the
        // history then holds only OnlineTracking, as the second test's first list shows.
        MainActivity main = (MainActivity) login("demo", "123456");
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // items and tags are parallel arrays of 11 entries each: items[i] must open the fragment
        // tagged tags[i], so both keep the same order and length.
        int[] items = {R.id.nav_review, R.id.nav_baocaotonghop, R.id.nav_thongkehanhtrinh, R.id.nav_findvehicle,
            R.id.nav_fence, R.id.nav_camerand10, R.id.nav_notification, R.id.nav_setting, R.id.nav_userinfor,
            R.id.nav_changepassword, R.id.nav_tracing};
        String[] tags = {"Review", "ReportTotal", "ThongKeHanhTrinh", "FindVehicle", "Fence", "Camera",
            "NotificationCenter", "Setting", "UserInfor", "ChangePassword", "OnlineTracking"};
        for (int i = 0; i < items.length; i++) {
            open(main, menu, items[i], tags[i]);
        }
        // OnlineTracking, opened again, moved to the end of the history instead of standing twice
        assertEquals(tags.length, Common.arrFragmentTag.size());
        // Support shows Common.mPopupWindow instead of opening a tagged fragment, so the history
        // is not rechecked after it.
        menu.performIdentifierAction(R.id.nav_support, 0);
        assertTrue(Common.mPopupWindow.isShowing());

        // Logout must rewrite the saved credentials, empty the history and finish MainActivity.
        // The defaults true and null make the asserts fail if a key were removed rather than set
        // to false or an empty string.
        menu.performIdentifierAction(R.id.nav_logout, 0);
        SharedPreferences prefs = main.getSharedPreferences("userdata", Context.MODE_PRIVATE);
        assertFalse(prefs.getBoolean("KeeploginPref", true));
        assertEquals("", prefs.getString("UsernamePref", null));
        assertEquals("", prefs.getString("PasswordPref", null));
        assertTrue(Common.arrFragmentTag.isEmpty());
        assertTrue(main.isFinishing());
        // next returns the activity main started, here the login screen; LoginTest.settle lets its
        // start-up finish before Cancel is pressed, and Cancel must finish it.
        LoginActivity login = (LoginActivity) next(main);
        LoginTest.settle();
        assertFalse(login.isFinishing());
        login.findViewById(R.id.btnCancel_login).performClick();
        assertTrue(login.isFinishing());
    }

    @Test
    public void backAndHomeFollowTheHistory() throws Exception {
        MainActivity main = (MainActivity) login("demo", "123456");
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        open(main, menu, R.id.nav_review, "Review");
        open(main, menu, R.id.nav_setting, "Setting");
        // The popup is opened over Setting so that the first back only closes it and leaves the
        // three-tag history untouched.
        menu.performIdentifierAction(R.id.nav_support, 0);
        assertTrue(Common.mPopupWindow.isShowing());
        back(main);
        assertFalse(Common.mPopupWindow.isShowing());
        assertEquals(Arrays.asList("OnlineTracking", "Review", "Setting"), Common.arrFragmentTag);

        // Each further back drops the last tag and shows the one before it; the toolbar's
        // action_back does the same for the next step.
        back(main);
        waitFor("Review", () -> shown(main, "Review"));
        assertEquals(Arrays.asList("OnlineTracking", "Review"), Common.arrFragmentTag);
        shadowOf(main).clickMenuItem(R.id.action_back);
        waitFor("OnlineTracking", () -> shown(main, "OnlineTracking"));
        assertEquals(Arrays.asList("OnlineTracking"), Common.arrFragmentTag);
        // On the first screen back leaves the app in the background, still on that screen
        back(main);
        assertFalse(main.isFinishing());
        assertTrue(shown(main, "OnlineTracking"));

        // From [OnlineTracking, Fence], home shows OnlineTracking and moves its tag to the end,
        // giving [Fence, OnlineTracking] rather than a shorter history.
        open(main, menu, R.id.nav_fence, "Fence");
        shadowOf(main).clickMenuItem(R.id.action_home);
        waitFor("OnlineTracking", () -> shown(main, "OnlineTracking"));
        assertEquals(Arrays.asList("Fence", "OnlineTracking"), Common.arrFragmentTag);
    }

    /**
     * Opens a drawer entry by id, waits until the fragment under tag is visible, and requires
     * Common.GetFragmentLast to report that same tag.
     */
    private static void open(MainActivity main, Menu menu, int item, String tag) {
        menu.performIdentifierAction(item, 0);
        waitFor(tag, () -> shown(main, tag));
        assertEquals(tag, Common.GetFragmentLast());
    }

    private static void back(MainActivity main) {
        // onKeyDown must return true, meaning the activity consumed back itself, even on the first
        // screen where the app only goes to the background.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        waitFor("back", () -> true);
    }

    /**
     * A fragment counts as shown only if one exists under that tag and isVisible holds; a missing
     * or hidden one gives false.
     */
    private static boolean shown(MainActivity main, String tag) {
        androidx.fragment.app.Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isVisible();
    }
}
