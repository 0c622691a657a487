/*
 * Checks the vehicle list on the OnlineTracking screen that a demo login lands on. It covers row
 * texts, in-place updates from polling, the expired-vehicle popup and colours, taps that open
 * TrackingDetail, and a view rebuilt by newView. Rows are found by vehicle id through each adapter
 * item's VehicleItem, so their order on screen is never asserted. openList sets the shared main
 * and list fields, and list must be looked up again whenever the view is replaced.
 */
package gps.toanthangtracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import gps.toanthangtracking.Entity.VehicleExpire;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** A tall screen, so that the list shows all five rows of demo's vehicles. */
@Config(qualifiers = "h1000dp")
public class OnlineTrackingTest extends AppTestBase {
    /**
     * Set by openList; list is reassigned after newView because the old ListView belongs to the
     * discarded view.
     */
    private Activity main;
    private ListView list;

    /** Logs in as demo and waits until the vehicle list shows its five rows and their addresses. */
    private void openList() throws Exception {
        main = login("demo", "123456");
        list = main.findViewById(R.id.lvVehicleTracking);
        // Row 101's address is part of the wait because the address text can still be empty after
        // the five rows are laid out.
        waitFor("vehicle rows", () -> list.getAdapter() != null && list.getChildCount() == 5
                && text(row(101), R.id.txtAddress).length() > 0);
    }

    private View row(int vehId) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Adapter position i is used as child index i, which holds here because all five rows
            // fit from the first; returns null when the id has no row.
            if (((VehicleItem) list.getAdapter().getItem(i)).getVehID() == vehId) return list.getChildAt(i);
        }
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void tap(int vehId) {
        View row = row(vehId);
        // Clicks by the row's child index as position; waitFor with an always-true condition only
        // lets the resulting work run before the asserts.
        list.performItemClick(row, list.indexOfChild(row), 0);
        waitFor("tap", () -> true);
    }

    @Test
    public void listShowsVehiclesAndLaterPollUpdatesRowInPlace() throws Exception {
        openList();
        View row = row(101);
        assertEquals("51A-123.45", text(row, R.id.txtCph));
        // Only the dd/MM/yyyy HH:mm:ss shape of the time is checked, not its value.
        assertTrue(text(row, R.id.txtLastDateTime).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("Đang chạy 45 km/h", text(row, R.id.txtStatusStr));
        assertTrue(text(row, R.id.txtQuangDuong).endsWith(" km"));
        assertTrue(text(row, R.id.txtAddress).startsWith(main.getString(R.string.onl_Address) + " "));
        assertEquals("Dừng", text(row(102), R.id.txtStatusStr));
        assertEquals("Chưa có dữ liệu", text(row(104), R.id.txtStatusStr));

        // The adapter is kept so the next asserts can prove the poll updated it in place, still
        // with 5 rows, instead of installing a new one.
        Object adapter = list.getAdapter();
        // moveVehicle changes vehicle 102 on the server; the next poll must show its new speed,
        // and the new address follows later.
        server.moveVehicle(102, 10.8150, 106.7110, 40, 90);
        waitFor("next poll", () -> text(row(102), R.id.txtStatusStr).equals("Đang chạy 40 km/h"));
        assertSame(adapter, list.getAdapter());
        assertEquals(5, list.getAdapter().getCount());
        waitFor("new address", () -> text(row(102), R.id.txtAddress).endsWith("Bến xe Miền Đông, Quận Bình Thạnh, TP. Hồ Chí Minh"));
    }

    @Test
    public void expiredVehicleIsRedAndToastsItsStatusAndExpiredPopupOpens() throws Exception {
        openList();
        // The popup opens on its own after login, listing 2 expired vehicles; back closes it.
        assertTrue(Common.mPopupWindow != null && Common.mPopupWindow.isShowing());
        ListView expired = Common.mPopupWindow.getContentView().findViewById(R.id.lv_popup_vehexp);
        assertEquals(2, expired.getAdapter().getCount());
        assertEquals("Bi\u00ea\u0309n s\u00f4\u0301", ((VehicleExpire) expired.getAdapter().getItem(0)).getCph());
        assertEquals("60C-111.22", ((VehicleExpire) expired.getAdapter().getItem(1)).getCph());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(Common.mPopupWindow.isShowing());

        TextView status = row(103).findViewById(R.id.txtStatusStr);
        // ARGB values: opaque red for expired vehicle 103's status, opaque black for live vehicle
        // 101.
        assertEquals(0xFFFF0000, status.getCurrentTextColor());
        assertEquals(0xFF000000, ((TextView) row(101).findViewById(R.id.txtStatusStr)).getCurrentTextColor());
        // Tapping the expired vehicle only toasts its status and must not open TrackingDetail.
        tap(103);
        assertEquals("Hết hạn dịch vụ", latestToast());
        assertNull(((MainActivity) main).getSupportFragmentManager().findFragmentByTag("TrackingDetail"));
    }

    @Test
    public void tapOnLiveVehicleOpensItsTrackingDetail() throws Exception {
        openList();
        tap(101);
        Fragment detail = ((MainActivity) main).getSupportFragmentManager().findFragmentByTag("TrackingDetail");
        assertNotNull(detail);
        // Common.VehID holds the tapped vehicle, 101, which the detail screen then shows by plate.
        assertEquals(101, Common.VehID);
        waitFor("detail", () -> ((TextView) detail.getView().findViewById(R.id.txtCph_detail)).getText().toString().equals("51A-123.45"));
    }

    @Test
    public void screenGivenANewViewShowsTheListAndKeepsPolling() throws Exception {
        openList();
        // the same screen gets a new view after it was stopped, as on a return from the back stack
        newView(((MainActivity) main).getSupportFragmentManager().findFragmentByTag("OnlineTracking"));
        // The new view has its own ListView, so it is looked up again before polling is checked on
        // it.
        list = main.findViewById(R.id.lvVehicleTracking);
        server.moveVehicle(102, 10.8150, 106.7110, 40, 90);
        waitFor("rows on the new view", () -> list.getAdapter() != null && list.getChildCount() == 5
                && text(row(102), R.id.txtStatusStr).equals("Đang chạy 40 km/h"));
    }

    @Test
    public void leavingBeforeTheExpiredVehiclesReplyDoesNotCrash() throws Exception {
        // Holding the VehicleExpire reply keeps the popup data back until the user has moved to
        // UserInfor; the late reply must neither crash nor show the popup.
        server.hold("VehicleExpire");
        main = login("demo", "123456");
        settle(1000);
        openScreen(main, R.id.nav_userinfor, "UserInfor");
        server.release();
        settle(2000);
        assertTrue(crashes.isEmpty());
        assertTrue(Common.mPopupWindow == null || !Common.mPopupWindow.isShowing());
    }
}
