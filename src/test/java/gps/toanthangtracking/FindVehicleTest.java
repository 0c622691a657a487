/*
 * Robolectric tests for FindVehicle. They place the phone through the shadow LocationManager, pick
 * a vehicle by plate and press search, then check that one polyline runs from the phone to the
 * vehicle's last position, with a marker at each end and a distance in km. The same flow is also
 * checked for its toasts: without permission, without a vehicle, without position data, when the
 * server refuses, and before the phone has a location. A final test shows that leaving during the
 * LastPosition or directions request does not crash. The helpers open, pickVehicle, string and
 * text come by static import from another test class.
 */
package gps.toanthangtracking;

import static gps.toanthangtracking.ReviewTest.open;
import static gps.toanthangtracking.ReviewTest.pickVehicle;
import static gps.toanthangtracking.ReviewTest.string;
import static gps.toanthangtracking.ReviewTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The route from the phone to the last position of a vehicle (FindVehicle). */
public class FindVehicleTest extends AppTestBase {

    private static void phoneAt(double lat, double lng) {
        // A GPS-provider location stamped with the current time is handed to the shadow of the
        // app's LocationManager, which passes it on to any registered listeners.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
    }

    private static boolean routeFrom(FindVehicle screen, LatLng from) {
        List<Polyline> lines = screen.mMap.getPolylines();
        // True only with exactly one polyline, so a stale route left beside a new one fails the
        // check; LatLng.equals compares the doubles exactly.
        return lines.size() == 1 && lines.get(0).getPoints().get(0).equals(from);
    }

    @Test
    public void searchDrawsRouteFromPhoneToVehicleAndFollowsThePhone() throws Exception {
        // The permission is granted before the screen opens, so the map can switch on my-location
        // by itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        FindVehicle screen = (FindVehicle) open(this, R.id.nav_findvehicle, "FindVehicle");
        waitFor("map", () -> screen.mMap != null && screen.mMap.isMyLocationEnabled());
        phoneAt(10.7769, 106.7009);
        View v = screen.getView();
        pickVehicle(v.findViewById(R.id.tvcph_findvehicle), "51A-123.45");
        v.findViewById(R.id.btnsearch_findvehicle).performClick();
        // The route must begin exactly at the simulated phone position.
        waitFor("route", () -> routeFrom(screen, new LatLng(10.7769, 106.7009)));

        // vehicle 101's last position on a fresh server
        List<LatLng> route = screen.mMap.getPolylines().get(0).getPoints();
        assertEquals(new LatLng(11.00882, 106.81511), route.get(route.size() - 1));
        // There are two markers, the phone at index 0 and the vehicle at index 1, matching the
        // route's first and last points.
        assertEquals(2, screen.mMap.getMarkers().size());
        assertEquals(route.get(0), screen.mMap.getMarkers().get(0).getPosition());
        assertEquals(route.get(route.size() - 1), screen.mMap.getMarkers().get(1).getPosition());
        // The distance is shown with one decimal: "12.5 km" matches but "12 km" does not.
        assertTrue(text(v, R.id.tvdistance_findvehicle).matches("\\d+\\.\\d km"));

        // 150 m further north the route is asked for again from there
        phoneAt(10.7783, 106.7009);
        // Still one polyline, now starting at the new point, so the old route was replaced rather
        // than kept.
        waitFor("new route", () -> routeFrom(screen, new LatLng(10.7783, 106.7009)));
        assertEquals(2, screen.mMap.getMarkers().size());
    }

    @Test
    public void searchWithoutPermissionVehicleOrPositionToasts() throws Exception {
        // No permission is granted in this test, so search first fails on the phone's location.
        FindVehicle screen = (FindVehicle) open(this, R.id.nav_findvehicle, "FindVehicle");
        waitFor("map", () -> screen.mMap != null);
        View v = screen.getView();
        v.findViewById(R.id.btnsearch_findvehicle).performClick();
        assertEquals(string(R.string.findvehicle_not_right_mylocation), latestToast());

        // the screen asked for the permission; once granted, the answer turns the phone's location on
        ShadowActivity.PermissionsRequest asked = shadowOf(screen.getActivity()).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is delivered by calling onRequestPermissionsResult with the captured request
        // code, as the system would after the user accepts.
        screen.getActivity().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor("my location", () -> screen.mMap.isMyLocationEnabled());
        v.findViewById(R.id.btnsearch_findvehicle).performClick();
        // With location available but no vehicle picked, search stops at the vehicle check.
        assertEquals(string(R.string.findvehicle_not_found_vehicle), latestToast());

        // vehicle 104 has never sent a position
        pickVehicle(v.findViewById(R.id.tvcph_findvehicle), "29D-555.66");
        v.findViewById(R.id.btnsearch_findvehicle).performClick();
        // The loading dialog is captured right after the click, so it can be checked as hidden
        // once the answer comes back.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor("no data", () -> string(R.string.findvehicle_nodata).equals(latestToast()));
        assertFalse(loading.isShowing());
        // vehicle 103's subscription has expired: the server refuses
        pickVehicle(v.findViewById(R.id.tvcph_findvehicle), "60C-111.22");
        v.findViewById(R.id.btnsearch_findvehicle).performClick();
        waitFor("refused", () -> string(R.string.findvehicle_fail).equals(latestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A refused request draws neither a route nor markers.
        assertTrue(screen.mMap.getPolylines().isEmpty() && screen.mMap.getMarkers().isEmpty());

        // no fix from the phone yet: said so, and the first fix asks for the route from there
        pickVehicle(v.findViewById(R.id.tvcph_findvehicle), "51A-123.45");
        v.findViewById(R.id.btnsearch_findvehicle).performClick();
        // Permission was granted but no location was ever simulated in this test, so search cannot
        // start the route.
        waitFor("no fix", () -> string(R.string.trackingdetail_unable_to_locate_phone).equals(latestToast()));
        assertTrue(screen.mMap.getPolylines().isEmpty());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        phoneAt(10.7769, 106.7009);
        // The first location delivered afterwards requests the route without another search click.
        waitFor("route", () -> routeFrom(screen, new LatLng(10.7769, 106.7009)));
    }

    @Test
    public void leavingWhileThePositionOrRouteIsAskedDoesNotCrash() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = (MainActivity) login("demo", "123456");
        // Each pass holds one of the two requests search makes: the vehicle's position or the
        // route from the directions service.
        for (String call : new String[]{"LastPosition", "maps/api/directions/json"}) {
            // The screen is opened afresh each pass, since the previous pass moved to
            // OnlineTracking.
            FindVehicle screen = (FindVehicle) openScreen(main, R.id.nav_findvehicle, "FindVehicle");
            waitFor("map", () -> screen.mMap != null && screen.mMap.isMyLocationEnabled());
            phoneAt(10.7769, 106.7009);
            pickVehicle(screen.getView().findViewById(R.id.tvcph_findvehicle), "51A-123.45");
            // The held call gets no reply until release(), so the navigation below happens while
            // the request is still open.
            server.hold(call);
            screen.getView().findViewById(R.id.btnsearch_findvehicle).performClick();
            settle(500);
            openScreen(main, R.id.nav_tracing, "OnlineTracking");
            server.release();
            settle(1000);
            // The call name is the assertion message, showing which held request led to a crash.
            assertTrue(call, crashes.isEmpty());
        }
    }
}
