/*
 * Exercises the vehicle detail fragment end to end: each test logs in, uses open to tap one
 * vehicle in the live list and wait for the first poll, then drives the screen's buttons, the test
 * server (moving a vehicle, holding or stopping replies) and the device location. Results are read
 * from the detail's views, from the map's markers, camera and layers, from toasts, from popups and
 * from started activities. main and detail are shared between the helpers, and text, view, click
 * and vehicleMarker all resolve against the current detail. When a test's actions replace the
 * fragment under the "TrackingDetail" tag, detail must be looked up again before those helpers are
 * used.
 */
package gps.toanthangtracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** A tall screen, so that the vehicle list shows all five rows of demo's vehicles. */
@Config(qualifiers = "h1000dp")
public class TrackingDetailTest extends AppTestBase {
    /**
     * Set by open; every test calls open before anything else.
     */
    private MainActivity main;
    /**
     * Reassigned whenever the fragment under the "TrackingDetail" tag is replaced, because the
     * view helpers read only this instance.
     */
    private TrackingDetail detail;

    /** Logs in as demo, taps the vehicle in the live list and waits for its first poll. */
    private void open(int vehId) throws Exception {
        main = (MainActivity) login("demo", "123456");
        ListView list = main.findViewById(R.id.lvVehicleTracking);
        // The tall screen set on the class is what lets all five rows exist as child views;
        // performItemClick needs the row's child view, not just the adapter item.
        waitFor("vehicle rows", () -> list.getAdapter() != null && list.getChildCount() == 5);
        for (int i = 0; i < 5; i++) {
            // Only the row whose vehicle id matches is clicked; if no row matches, nothing is
            // clicked and the wait below can never be met.
            if (((VehicleItem) list.getAdapter().getItem(i)).getVehID() == vehId) list.performItemClick(list.getChildAt(i), i, 0);
        }
        // The fragment is looked up again on each check and kept in detail. The summed lengths
        // require at least one of last time or status to be non-empty: 0 + 0 keeps waiting, 0 + 12
        // passes.
        waitFor("first poll", () -> (detail = (TrackingDetail) main.getSupportFragmentManager().findFragmentByTag("TrackingDetail")) != null
                && detail.mMap != null && text(R.id.txtLastTime_detail).length() + text(R.id.txtStatus_detail).length() > 0);
        // The login screen's request for the notification permission is not this screen's
        while (shadowOf(main).getNextStartedActivity() != null) { }
    }

    private String text(int id) {
        // Reads from detail's current view, so detail must already be the fragment that is on
        // screen.
        return ((TextView) detail.getView().findViewById(id)).getText().toString();
    }

    private View view(int id) {
        return detail.getView().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        // The always-true wait gives waitFor a single pass after the click before the caller
        // checks its effects.
        waitFor("click", () -> true);
    }

    private Marker vehicleMarker() {
        for (Marker m : detail.mMap.getMarkers()) {
            // The vehicle's marker is found by its title matching Common.Cph; null means no such
            // marker is on the map.
            if (m.getTitle().equals(Common.Cph)) return m;
        }
        return null;
    }

    /** Lets the app use the device's location and sets the GPS fix there. */
    private static void deviceAt(double lat, double lng) {
        // Granting the permission is needed before the simulated fix can be read as a location by
        // the app and by the map.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Stamping the fix with the current time keeps it from being stale.
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(location);
    }

    @Test
    public void pollShowsDetailsAndMarkerMovesOnNextPoll() throws Exception {
        open(101);
        assertEquals("51A-123.45", text(R.id.txtCph_detail));
        // The last-update time must be in day/month/four-digit-year hour:minute:second form, for
        // example 05/03/2024 14:07:09.
        assertTrue(text(R.id.txtLastTime_detail).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("Đang chạy 45 km/h", text(R.id.txtStatus_detail));
        assertEquals("Bật", text(R.id.txtDongco_detail));
        assertTrue(text(R.id.txtQuangDuong_detail).endsWith(" km"));
        waitFor("address", () -> text(R.id.txtAddress_detail).length() > 0);
        Marker marker = vehicleMarker();
        assertNotNull(marker);
        assertEquals(11.008818, marker.getPosition().latitude, 1e-9);
        assertEquals(106.815111, marker.getPosition().longitude, 1e-9);
        for (int id : new int[]{R.id.btnRelay_detail, R.id.btnvehicle_lock, R.id.btnvehicle_camera}) {
            assertEquals(View.VISIBLE, view(id).getVisibility());
        }
        // Waiting for the icon lets the marker's setup after the first poll finish before the
        // vehicle is moved.
        waitFor("icon", () -> marker.getIcon() != null);
        // Only the longitude changes here, from 106.815111 to 106.83, with speed 30, which the
        // status text reports on the next poll.
        server.moveVehicle(101, 11.008818, 106.83, 30, 60);
        waitFor("next poll", () -> text(R.id.txtStatus_detail).equals("Đang chạy 30 km/h"));
        // Advancing the main looper by 3 s lets the marker's glide to the new position finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(106.83, marker.getPosition().longitude, 1e-9);
        server.moveVehicle(101, 11.02, 106.83, 40, 60);
        waitFor("next poll", () -> text(R.id.txtStatus_detail).equals("Đang chạy 40 km/h"));
        // the marker glides there in 3 s, the camera follows in 2 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(11.02, marker.getPosition().latitude, 1e-9);
        assertEquals(106.83, marker.getPosition().longitude, 1e-9);
        // The camera's 2 s follow has also ended within the same 3 s, so its target has reached
        // the new latitude.
        assertEquals(11.02, detail.mMap.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void detailPopupAndVehicleListPickShowsThatVehicle() throws Exception {
        open(101);
        waitFor("address", () -> text(R.id.txtAddress_detail).length() > 0);
        click(R.id.btnDetail_detail);
        String info = ((TextView) Common.mPopupWindow.getContentView().findViewById(R.id.tv_popup_vehicleinfo)).getText().toString();
        assertTrue(info.contains("51A-123.45"));
        assertTrue(info.contains(text(R.id.txtAddress_detail)));

        click(R.id.btnListCar_detail);
        ListView cars = Common.mPopupWindow.getContentView().findViewById(R.id.lv_popup_listvehicle);
        waitFor("vehicles", () -> cars.getAdapter().getCount() == 5);
        ((EditText) Common.mPopupWindow.getContentView().findViewById(R.id.ed_popup_listvehicle)).setText("51");
        // Typing "51" leaves 3 of the 5 vehicles.
        waitFor("filter", () -> cars.getAdapter().getCount() == 3);
        ((EditText) Common.mPopupWindow.getContentView().findViewById(R.id.ed_popup_listvehicle)).setText("29d555");
        // "29d555" is expected to match the plate 29D-555.66 even though its case differs and it
        // lacks the dash and dot.
        waitFor("filter", () -> cars.getAdapter().getCount() == 1);
        waitFor("row", () -> cars.getChildCount() == 1);
        cars.performItemClick(cars.getChildAt(0), 0, 0);
        waitFor("picked", () -> {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag("TrackingDetail");
            // Picking a vehicle puts a new fragment instance under the same tag; the old detail
            // still found there means the pick has not happened yet.
            return f != detail && f != null && f.getView() != null
                    && ((TextView) f.getView().findViewById(R.id.txtStatus_detail)).getText().length() > 0;
        });
        detail = (TrackingDetail) main.getSupportFragmentManager().findFragmentByTag("TrackingDetail");
        assertEquals("29D-555.66", text(R.id.txtCph_detail));
        // This vehicle has no data yet, so the control buttons below are hidden instead of shown.
        assertEquals("Chưa có dữ liệu", text(R.id.txtStatus_detail));
        for (int id : new int[]{R.id.btnRelay_detail, R.id.btnvehicle_lock, R.id.btnvehicle_camera}) {
            assertEquals(View.GONE, view(id).getVisibility());
        }
    }

    @Test
    public void mapTypeTrafficAndMyLocation() throws Exception {
        open(102);
        GoogleMap map = detail.mMap;
        String[] names = main.getResources().getStringArray(R.array.common_map_types);
        int first = map.getMapType();
        Set<Integer> seen = new HashSet<>();
        Set<String> shown = new HashSet<>();
        // Four taps are expected to step through four different map types, each label coming from
        // the map-type string array, and to land back on the starting type.
        for (int i = 0; i < 4; i++) {
            click(R.id.btnMapType_detail);
            seen.add(map.getMapType());
            shown.add(((Button) view(R.id.btnMapType_detail)).getText().toString());
        }
        assertEquals(4, seen.size());
        assertEquals(new HashSet<>(Arrays.asList(names)), shown);
        assertEquals(first, map.getMapType());

        click(R.id.btnTraffic);
        assertTrue(map.isTrafficEnabled());
        click(R.id.btnTraffic);
        assertFalse(map.isTrafficEnabled());

        // without the permission the button asks; the grant's answer turns my-location on
        click(R.id.btnMyLocation_detail);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // The fix is set before the grant is delivered, so a location already exists when
        // my-location is turned on.
        deviceAt(10.78, 106.70);
        // The permission reply is delivered straight to the activity, as the system would deliver
        // the user's answer.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(map.isMyLocationEnabled());
        // Advancing 2 s runs the posted last-known-location delivery and lets the camera move to
        // the device's position finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(10.78, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(106.70, map.getCameraPosition().target.longitude, 1e-6);
    }

    @Test
    public void directionsViewOnMapAndStreetViewCarryPositions() throws Exception {
        open(102);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        click(R.id.btnDirection_detail);
        // Having the permission but no fix yet yields the "unable to locate phone" toast and
        // starts no activity.
        assertEquals(main.getString(R.string.trackingdetail_unable_to_locate_phone), latestToast());
        deviceAt(10.78, 106.70);
        click(R.id.btnDirection_detail);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The directions URL goes from the device's fix to the vehicle; the device's 106.70 prints
        // as 106.7 in the path.
        assertEquals("https://www.google.com/maps/dir/10.78,106.7/10.7725,106.926607", intent.getDataString());
        click(R.id.btnMylocationOnMap_detail);
        // The geo URI centres the map on the vehicle at zoom 17 and drops a pin there through the
        // query.
        assertEquals("geo:10.7725,106.926607?z=17&q=10.7725,106.926607", shadowOf(main).getNextStartedActivity().getDataString());
        click(R.id.btnViewImageLocationInGoogle);
        assertEquals("google.streetview:cbll=10.7725,106.926607", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutPositionTheMapIntentsToast() throws Exception {
        // This vehicle has no position, so each map action must toast instead of starting an
        // activity.
        open(104);
        deviceAt(10.78, 106.70);
        for (int id : new int[]{R.id.btnDirection_detail, R.id.btnMylocationOnMap_detail, R.id.btnViewImageLocationInGoogle}) {
            // Clearing earlier toasts makes sure the checked toast came from this click.
            ShadowToast.reset();
            click(id);
            assertEquals(main.getString(R.string.trackingdetail_unable_to_locate), latestToast());
            assertNull(shadowOf(main).getNextStartedActivity());
        }
    }

    @Test
    public void relaySendsCommandAndReportsResult() throws Exception {
        open(101);
        click(R.id.btnRelay_detail);
        View popup = Common.mPopupWindow.getContentView();
        // The relay popup for this vehicle offers the find-car command.
        assertEquals(View.VISIBLE, popup.findViewById(R.id.btn_popup_relay_find_car).getVisibility());
        popup.findViewById(R.id.btn_popup_relay_engine_off).performClick();
        waitFor("sent", () -> main.getString(R.string.common_relay_sent).equals(latestToast()));
        // First the toast that the command was sent, then the result reported back, which the poll
        // of toasts must see in turn.
        waitFor("done", () -> "Đã tắt máy".equals(latestToast()));
    }

    @Test
    public void relayWithLostSignalToastsNotActive() throws Exception {
        open(105);
        // A vehicle with lost signal must refuse relay commands.
        assertEquals("Mất tín hiệu", text(R.id.txtStatus_detail));
        click(R.id.btnRelay_detail);
        assertEquals(main.getString(R.string.trackingdetail_relay_notactive), latestToast());
        // The popup may never have been created in this test, so a null one counts as not showing.
        assertTrue(Common.mPopupWindow == null || !Common.mPopupWindow.isShowing());
    }

    @Test
    public void lockAndUnlock() throws Exception {
        open(101);
        click(R.id.btnvehicle_lock);
        waitFor("locked", () -> main.getString(R.string.vehicle_lock).equals(latestToast()));
        // The server's own detail data confirms the lock was stored, not just that the screen
        // changed.
        assertEquals(1, new JSONObject(Common.getDataFromInter(Common.GetUrlTrackingDetail())).getInt("vehiclelock"));
        // After locking, the button shows the unlock picture, meaning its next tap unlocks.
        assertEquals(R.drawable.vehicle_unlock, shadowOf(view(R.id.btnvehicle_lock).getBackground()).getCreatedFromResId());
        click(R.id.btnvehicle_lock);
        waitFor("unlocked", () -> main.getString(R.string.vehicle_unlock).equals(latestToast()));
        assertEquals(R.drawable.vehicle_lock, shadowOf(view(R.id.btnvehicle_lock).getBackground()).getCreatedFromResId());
        // With the server stopped, the next lock request fails and must end in the error toast.
        server.stop();
        click(R.id.btnvehicle_lock);
        waitFor("refused", () -> main.getString(R.string.vehicle_lock_error).equals(latestToast()));
    }

    @Test
    public void cameraAndReviewOpenForThisVehicle() throws Exception {
        open(101);
        click(R.id.btnvehicle_camera);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("Camera") instanceof CameraND10);
        main.Action_Back();
        // Coming back creates a new detail fragment, so detail is looked up again before text is
        // used.
        waitFor("back to the detail", () -> (detail = (TrackingDetail) main.getSupportFragmentManager().findFragmentByTag("TrackingDetail")) != null
                && text(R.id.txtCph_detail).equals("51A-123.45"));
        click(R.id.btnReview_detail);
        Fragment review = main.getSupportFragmentManager().findFragmentByTag("Review");
        assertTrue(review instanceof Review);
        waitFor("plate", () -> ((TextView) review.getView().findViewById(R.id.tvcph_review)).getText().toString().equals("51A-123.45"));
    }

    @Test
    public void leavingBeforeTheLockReplyDoesNotCrash() throws Exception {
        open(101);
        // The lock reply is held so that it arrives only after the user has left for another
        // screen.
        server.hold("VehicleLock");
        click(R.id.btnvehicle_lock);
        openScreen(main, R.id.nav_userinfor, "UserInfor");
        server.release();
        settle(2000);
        // Anything thrown when the late reply reached the detail would be recorded in crashes.
        assertTrue(crashes.isEmpty());
    }

    @Test
    public void screenGivenANewViewKeepsDrawingTheVehicleOnItsMap() throws Exception {
        open(101);
        // the same screen gets a new view after it was stopped, as on a return from the back stack
        newView(detail);
        server.moveVehicle(101, 11.02, 106.83, 40, 60);
        waitFor("next poll", () -> text(R.id.txtStatus_detail).equals("Đang chạy 40 km/h"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The marker is looked up again through detail's map, so this checks the map used after
        // the new view, not the old one.
        assertEquals(11.02, vehicleMarker().getPosition().latitude, 1e-9);
        assertEquals(106.83, vehicleMarker().getPosition().longitude, 1e-9);
    }
}
