/*
 * Robolectric tests for the geofence screens. They log in as demo and open the fence list from the
 * drawer. Then they add a fence in FenceDetail by panning the map and typing a radius, edit one,
 * and delete one behind a confirmation dialog. They also check that leaving a screen while
 * GetFence or FenceDelete runs does not crash, and that the map is set up again when the detail
 * screen is recreated. fences() is the shared entry point, rows() makes list children reachable,
 * and listed() reads the Fence fragment's own list, so checks see what the screen holds.
 */
package gps.toanthangtracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;

import gps.toanthangtracking.Entity.Fence_Entity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FenceTest extends AppTestBase {
    /** Logs demo in and opens the fence list from the drawer; the controller pauses and resumes MainActivity. */
    private ActivityController<MainActivity> fences() throws Exception {
        // The app launches on the login screen, so the fence list is reached by typing the demo
        // credentials and pressing Login.
        Activity login = launch().get();
        ((EditText) login.findViewById(R.id.login_username)).setText("demo");
        ((EditText) login.findViewById(R.id.login_password)).setText("123456");
        login.findViewById(R.id.login_btnLogin).performClick();
        // Login finishing is the sign that it has started the next screen; reading that intent
        // earlier would give null.
        waitFor("login", login::isFinishing);
        // setup() drives the new MainActivity through create, start and resume, so the drawer and
        // its fragments exist before the menu action below.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(login).getNextStartedActivity()).setup();
        ((NavigationView) main.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_fence, 0);
        // A fresh server holds two fences, and the first row is checked by name so later tests can
        // rely on that order.
        ListView lv = rows(main.get(), 2);
        assertEquals("Kho Tân Thuận", ((TextView) lv.getChildAt(0).findViewById(R.id.tvName_fence)).getText().toString());
        return main;
    }

    private static ListView rows(Activity main, int count) {
        // The list view or its adapter can still be missing while the Fence fragment loads, hence
        // the null checks before comparing the row count.
        waitFor(count + " fences", () -> {
            ListView lv = main.findViewById(R.id.lvfence);
            return lv != null && lv.getAdapter() != null && lv.getAdapter().getCount() == count;
        });
        ListView lv = main.findViewById(R.id.lvfence);
        // Without populateItems a Robolectric ListView has no child views, and getChildAt used by
        // the tests would return null.
        shadowOf(lv).populateItems();
        return lv;
    }

    private static List<Fence_Entity> listed(MainActivity main) {
        // The cast fails if the fragment tagged "Fence" is of another type; the result is the
        // fragment's own lsFence field, not a copy.
        return ((Fence) main.getSupportFragmentManager().findFragmentByTag("Fence")).lsFence;
    }

    private static Circle circle(FenceDetail detail) {
        List<Circle> circles = detail.mMap.getCircles();
        // The newest circle is the one taken as the current fence; the call throws on an empty
        // list, so callers first wait for at least one circle.
        return circles.get(circles.size() - 1);
    }

    private static void click(Activity a, int id, String toast) {
        // Resetting first means a toast left from an earlier step cannot satisfy the wait below.
        ShadowToast.reset();
        a.findViewById(id).performClick();
        waitFor(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void addFenceWhereTheMapRests() throws Exception {
        ActivityController<MainActivity> main = fences();
        // MainActivity is paused while FenceDetail sits on top of it, and resumed at the end to
        // mimic coming back from that screen.
        main.pause();
        main.get().findViewById(R.id.btn_addfence).performClick();
        FenceDetail detail = (FenceDetail) next(main.get());
        // The map arrives asynchronously; the first circle shows the detail screen has finished
        // drawing the default fence.
        waitFor("map", () -> detail.mMap != null && !detail.mMap.getCircles().isEmpty());
        assertEquals("100", ((TextView) detail.findViewById(R.id.etR_fencedetail)).getText().toString());

        // The user pans the map: the centre follows the camera
        detail.mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(10.8143, 106.7112)));
        // Running the main looper delivers the camera-move callbacks that move the circle to the
        // new centre.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10.8143, circle(detail).getCenter().latitude, 1e-9);
        EditText radius = detail.findViewById(R.id.etR_fencedetail);
        radius.setText("250");
        // No looper run is needed here: the asserted radius follows the typed text at once.
        assertEquals(250, circle(detail).getRadius(), 1e-9);

        // An empty name is refused before the radius is looked at.
        click(detail, R.id.fence_save, detail.getString(R.string.fence_name_empty));
        ((EditText) detail.findViewById(R.id.etName_fencedetail)).setText("Bến xe Miền Đông");
        radius.setText("abc");
        // The bad radius is reported by a toast as soon as the text changes, before any save.
        assertEquals(detail.getString(R.string.alert_nhapsonguyenduong), ShadowToast.getTextOfLatestToast());
        // Saving with the bad radius shows the number-parse exception message, and the activity
        // stays open.
        click(detail, R.id.fence_save, "For input string: \"abc\"");
        assertFalse(detail.isFinishing());

        radius.setText("250");
        click(detail, R.id.fence_save, detail.getString(R.string.fence_detail_updatesuccsessfull));
        assertTrue(detail.isFinishing());
        main.resume();
        // After resuming, the list should reload with three rows, the new fence appended as the
        // third.
        rows(main.get(), 3);
        Fence_Entity added = listed(main.get()).get(2);
        assertEquals("Bến xe Miền Đông", added.getName());
        // The stored position is the camera centre set by moveCamera above, not the default
        // position shown first.
        assertEquals(10.8143, added.getLat(), 1e-9);
        assertEquals(106.7112, added.getLng(), 1e-9);
        assertEquals(250, added.getR(), 1e-9);
    }

    @Test
    public void editAndDeleteFence() throws Exception {
        ActivityController<MainActivity> main = fences();
        ListView lv = rows(main.get(), 2);
        main.pause();
        // Pressing Edit on the first row opens FenceDetail filled with that fence: name, radius
        // 300 and Alert In checked.
        lv.getChildAt(0).findViewById(R.id.btnEdit_fence).performClick();
        FenceDetail detail = (FenceDetail) next(main.get());
        assertEquals("Kho Tân Thuận", ((TextView) detail.findViewById(R.id.etName_fencedetail)).getText().toString());
        assertEquals("300", ((TextView) detail.findViewById(R.id.etR_fencedetail)).getText().toString());
        assertTrue(((CheckBox) detail.findViewById(R.id.chk_Alert_In_fencedetail)).isChecked());
        // The check box state is read at once, but the map centre is waited on, because the circle
        // moves to the fence only after the map is ready.
        waitFor("fence centre", () -> detail.mMap != null && !detail.mMap.getCircles().isEmpty()
                && Math.abs(circle(detail).getCenter().latitude - 10.7560) < 1e-9);
        assertEquals(300, circle(detail).getRadius(), 1e-9);

        ((EditText) detail.findViewById(R.id.etName_fencedetail)).setText("Kho Tân Thuận mới");
        // The click toggles the checked box off, so the saved fence should have Alert_In 0.
        detail.findViewById(R.id.chk_Alert_In_fencedetail).performClick();
        click(detail, R.id.fence_save, detail.getString(R.string.fence_detail_updatesuccsessfull));
        main.resume();
        // The list reloads after resume; the wait ends when row 0 carries the new name.
        waitFor("edited fence", () -> listed(main.get()).get(0).getName().equals("Kho Tân Thuận mới"));
        Fence_Entity edited = listed(main.get()).get(0);
        assertEquals(0, edited.getAlert_In());
        // Longitude and radius are unchanged by editing only the name and the check box.
        assertEquals(106.7370, edited.getLng(), 1e-9);
        assertEquals(300, edited.getR(), 1e-9);

        // Delete asks first: "Không" keeps the fence, "Có" deletes it
        lv = rows(main.get(), 2);
        lv.getChildAt(1).findViewById(R.id.btnDel_fence).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button only dismisses the dialog; the two-row list is left as it was.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(confirm.isShowing());
        // A second Delete click shows a new dialog, so the latest dialog is read again.
        lv.getChildAt(1).findViewById(R.id.btnDel_fence).performClick();
        confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        ShadowToast.reset();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("deleted", () -> main.get().getString(R.string.fence_del_success).equals(ShadowToast.getTextOfLatestToast()));
        // Row 1 is gone, leaving the edited fence as the only row.
        lv = rows(main.get(), 1);
        assertEquals("Kho Tân Thuận mới", listed(main.get()).get(0).getName());

        // A later delete that fails is not shown as done
        server.fail("FenceDelete");
        lv.getChildAt(0).findViewById(R.id.btnDel_fence).performClick();
        ShadowToast.reset();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Any toast ends the wait; it must not be the success text.
        waitFor("failed delete", () -> latestToast() != null);
        assertNotEquals(main.get().getString(R.string.fence_del_success), latestToast());
    }

    @Test
    public void leavingWhileRequestsRunDoesNotCrash() throws Exception {
        Activity main = login("demo", "123456");
        // leaveDuring receives the request name, the action that starts it, and the drawer item
        // and tag of the screen to switch to while the request runs.
        leaveDuring("GetFence", () -> openScreen(main, R.id.nav_fence, "Fence"), main, R.id.nav_changepassword, "ChangePassword");

        openScreen(main, R.id.nav_fence, "Fence");
        ListView lv = rows(main, 2);
        // The Delete button only opens the confirmation dialog; the FenceDelete request starts
        // with the positive button clicked inside leaveDuring.
        lv.getChildAt(0).findViewById(R.id.btnDel_fence).performClick();
        leaveDuring("FenceDelete", () -> ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(),
                main, R.id.nav_changepassword, "ChangePassword");
        // crashes must stay empty once both interrupted requests have completed.
        assertTrue(crashes.isEmpty());
    }

    @Test
    public void mapIsSetUpAgainAfterRotation() throws Exception {
        ActivityController<MainActivity> main = fences();
        main.get().findViewById(R.id.btn_addfence).performClick();
        // Unlike the other tests, the detail screen is built here from the started intent with its
        // own controller, so it can be recreated.
        ActivityController<FenceDetail> detail = Robolectric.buildActivity(FenceDetail.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        waitFor("map", () -> detail.get().mMap != null);
        // recreate() replaces the activity as a rotation does; detail.get() then returns the new
        // instance, so the lambda below reads it each time instead of keeping the old one.
        detail.recreate();
        waitFor("map after rotation", () -> detail.get().mMap != null && !detail.get().mMap.getCircles().isEmpty());
    }
}
