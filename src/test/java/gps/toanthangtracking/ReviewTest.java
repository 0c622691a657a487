/*
 * Tests route playback on the Review screen and holds the helpers ReportsTest imports. open logs
 * in and opens a drawer screen, and pickVehicle chooses a plate from Common.mPopupWindow.
 * pickRange drives the date and time pickers, while text and string read views and resources.
 * searchYesterday picks vehicle 101 and yesterday 00:00 to 12:00, then waits for a single
 * polyline. The drawing, playback and marker tests all start from that search. The playback test
 * measures pace from camera move-start and idle times, so its expected milliseconds hold only
 * within a tolerance.
 */
package gps.toanthangtracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Route playback (Review) on vehicle 101's fixed day yesterday; its helpers serve the report tests too. */
public class ReviewTest extends AppTestBase {
    static final int[] REVIEW_RANGE = {R.id.tvfromdate_review, R.id.tvfromtime_review, R.id.tvtodate_review, R.id.tvtotime_review};
    /**
     * DAY is yesterday in the dd/MM/yyyy form the screens print, computed once when the class
     * loads.
     */
    static final String DAY = LocalDate.now().minusDays(1).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));

    /** Logs in as demo and opens the drawer entry; returns its screen once the view is there. */
    static Fragment open(AppTestBase test, int navId, String tag) throws Exception {
        MainActivity main = (MainActivity) test.login("demo", "123456");
        return openScreen(main, navId, tag);
    }

    /** Opens the vehicle popup from the plate label and picks the vehicle with that plate. */
    static void pickVehicle(TextView label, String plate) {
        label.performClick();
        // The plate list sits in the shared popup's content view and may still be empty right
        // after the click, hence the wait for any row.
        ListView list = Common.mPopupWindow.getContentView().findViewById(R.id.lv_popup_listvehicle);
        waitFor("vehicles", () -> list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((VehicleItem) list.getAdapter().getItem(i)).getCph().equals(plate)) {
                // The row is clicked by adapter position with no view; the popup must then close
                // and the label show the chosen plate.
                list.performItemClick(null, i, 0);
                waitFor("pick", () -> !Common.mPopupWindow.isShowing());
                assertEquals(plate, label.getText().toString());
                return;
            }
        }
        // Reaching here means no row had the plate.
        throw new AssertionError("no vehicle " + plate);
    }

    /** Sets from/to dates and hours through the pickers opened by the labels ids (from date, from time, to date, to time). */
    static void pickRange(View root, int[] ids, LocalDate from, int fromHour, LocalDate to, int toHour) {
        LocalDate[] dates = {from, to};
        int[] hours = {fromHour, toHour};
        // For i 0 then 1, ids[2i] is the date label and ids[2i+1] the time label: indices 0 and 1
        // for from, 2 and 3 for to.
        for (int i = 0; i < 2; i++) {
            root.findViewById(ids[2 * i]).performClick();
            DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
            date.updateDate(dates[i].getYear(), dates[i].getMonthValue() - 1, dates[i].getDayOfMonth());
            date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            root.findViewById(ids[2 * i + 1]).performClick();
            TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
            // Minutes are always set to 0, so only whole hours can be chosen.
            time.updateTime(hours[i], 0);
            time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only the from date and the to time are checked: toHour 12 must read 12:00, and 6 must
        // read 06:00.
        assertEquals(dates[0].format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), text(root, ids[0]));
        assertEquals(String.format("%02d:00", toHour), text(root, ids[3]));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Review with vehicle 101 picked and yesterday 00:00-12:00 searched: 33 points, 3 stops, 1 lost signal. */
    private Review searchYesterday() throws Exception {
        Review review = (Review) open(this, R.id.nav_review, "Review");
        // mMap may still be null right after the screen opens, and the search draws on it.
        waitFor("map", () -> review.mMap != null);
        View v = review.getView();
        pickVehicle(v.findViewById(R.id.tvcph_review), "51A-123.45");
        LocalDate yesterday = LocalDate.now().minusDays(1);
        pickRange(v, REVIEW_RANGE, yesterday, 0, yesterday, 12);
        v.findViewById(R.id.btnsearch_review).performClick();
        waitFor("route", () -> review.mMap.getPolylines().size() == 1);
        return review;
    }

    private static Marker markerAt(Review review, double lat) {
        for (Marker m : review.mMap.getMarkers()) {
            if (m.getPosition().latitude == lat) return m;
        }
        throw new AssertionError("no marker at " + lat);
    }

    @Test
    public void searchDrawsRouteWithStopAndLostSignalMarkersAndDistance() throws Exception {
        Review review = searchYesterday();
        View v = review.getView();
        // The polyline has 33 points starting at the first stop; the camera ends at zoom 10
        // exactly.
        assertEquals(33, review.mMap.getPolylines().get(0).getPoints().size());
        assertEquals(new LatLng(10.756, 106.737), review.mMap.getPolylines().get(0).getPoints().get(0));
        assertEquals(4, review.mMap.getMarkers().size());
        assertEquals("68.1 km", text(v, R.id.tvquangduong_review));
        assertEquals(View.VISIBLE, v.findViewById(R.id.ll_info_review).getVisibility());
        assertEquals(10f, review.mMap.getCameraPosition().zoom, 0);
    }

    @Test
    public void searchWithoutVehicleDataOrAccessToasts() throws Exception {
        Review review = (Review) open(this, R.id.nav_review, "Review");
        waitFor("map", () -> review.mMap != null);
        View v = review.getView();
        v.findViewById(R.id.btnsearch_review).performClick();
        assertEquals(string(R.string.review_cph_empty), latestToast());

        pickVehicle(v.findViewById(R.id.tvcph_review), "51A-123.45");
        LocalDate yesterday = LocalDate.now().minusDays(1);
        pickRange(v, REVIEW_RANGE, yesterday, 0, yesterday, 6);
        v.findViewById(R.id.btnsearch_review).performClick();
        // Yesterday 00:00 to 06:00 ends before the route starts, so review_empty shows, nothing is
        // drawn and the info panel stays hidden.
        waitFor("no data", () -> string(R.string.review_empty).equals(latestToast()));
        assertTrue(review.mMap.getPolylines().isEmpty());
        assertEquals(View.GONE, v.findViewById(R.id.ll_info_review).getVisibility());

        // vehicle 103's subscription has expired: the server's own message shows
        pickVehicle(v.findViewById(R.id.tvcph_review), "60C-111.22");
        // The range picked before is kept; only the vehicle changes.
        v.findViewById(R.id.btnsearch_review).performClick();
        waitFor("refused", () -> "Hết hạn dịch vụ".equals(latestToast()));
        assertTrue(review.mMap.getPolylines().isEmpty());
    }

    @Test
    public void runPausesResumesChangesPaceAndEnds() throws Exception {
        Review review = searchYesterday();
        View v = review.getView();
        TextView btnRun = v.findViewById(R.id.btnrun_review);
        TextView time = v.findViewById(R.id.tvthoidiem_review);
        // the pace, read off the playback's camera moves: when the last one started, and how long it took to
        // end (-1 while moving), to within waitFor's looper steps
        long[] move = {0, -1};
        review.mMap.setOnCameraMoveStartedListener(reason -> {
            move[0] = SystemClock.uptimeMillis();
            move[1] = -1;
        });
        review.mMap.setOnCameraIdleListener(() -> move[1] = SystemClock.uptimeMillis() - move[0]);

        // Run turns the button into pause, shows the speed controls and hides the place panel
        // while playing.
        btnRun.performClick();
        assertEquals(string(R.string.review_pause), btnRun.getText().toString());
        assertEquals(View.VISIBLE, v.findViewById(R.id.llSpeed_review).getVisibility());
        waitFor("playing", () -> time.getText().toString().compareTo(DAY + " 07:20:00") >= 0);
        assertTrue(text(v, R.id.tvtrangthai_review).length() > 0);
        assertEquals(View.GONE, v.findViewById(R.id.ll_vitri_review).getVisibility());

        btnRun.performClick();
        assertEquals(string(R.string.review_run_next), btnRun.getText().toString());
        // Pausing lets the step in progress finish; its camera move takes the starting 200 ms
        // pace, within 25 ms.
        waitFor("last step", () -> move[1] >= 0);
        assertEquals(200, move[1], 25);
        String paused = time.getText().toString();
        // Both looper time (300 ms) and wall time (600 ms) pass, so neither kind of timer may
        // advance a paused playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(paused, time.getText().toString());

        btnRun.performClick();
        // Resuming goes on forward in time from the paused point; the playing car adds a fifth
        // marker to the four.
        waitFor("resumed", () -> !time.getText().toString().equals(paused));
        assertTrue(time.getText().toString().compareTo(paused) > 0);
        assertEquals(5, review.mMap.getMarkers().size());

        // slower: 200 -> 266 -> 354 -> 472 -> 629 -> 838 -> 1117, then the slowest
        for (int i = 0; i < 6; i++) v.findViewById(R.id.btnDes_review).performClick();
        assertNotEquals(string(R.string.review_speed_min), latestToast());
        v.findViewById(R.id.btnDes_review).performClick();
        assertEquals(string(R.string.review_speed_min), latestToast());
        // faster: 1117 -> 745 -> 497 -> 332 -> 222 -> 148 -> 99, then the fastest
        for (int i = 0; i < 6; i++) v.findViewById(R.id.btnInc_review).performClick();
        assertNotEquals(string(R.string.review_speed_max), latestToast());
        v.findViewById(R.id.btnInc_review).performClick();
        assertEquals(string(R.string.review_speed_max), latestToast());

        // The run ends at the fastest pace: review_success, the last camera move about 99 ms, the
        // button back to run and the time at the last point.
        waitFor("end", () -> string(R.string.review_success).equals(latestToast()) && move[1] >= 0);
        assertEquals(99, move[1], 25);
        assertEquals(string(R.string.review_run), btnRun.getText().toString());
        assertEquals(DAY + " 11:20:00", time.getText().toString());
        Marker car = null;
        for (Marker m : review.mMap.getMarkers()) {
            if ("51A-123.45".equals(m.getTitle())) car = m;
        }
        // car is reassigned in the loop, so a final copy is needed for the lambda.
        Marker playing = car;
        waitFor("car at the end", () -> playing.getPosition().equals(new LatLng(10.887067, 106.686415)));

        // Run after the end starts again from the first point
        btnRun.performClick();
        waitFor("restart", () -> time.getText().toString().equals(DAY + " 07:00:00"));
        // The second click pauses the restarted playback.
        btnRun.performClick();
    }

    @Test
    public void tapOnStopOrLostSignalMarkerShowsTimeStatusAndAddress() throws Exception {
        Review review = searchYesterday();
        View v = review.getView();
        // A stop marker fills the place panel with its time, the stop's length and its address;
        // the lost-signal marker does the same.
        review.mMap.clickMarker(markerAt(review, 10.756));
        assertEquals(View.VISIBLE, v.findViewById(R.id.ll_vitri_review).getVisibility());
        assertEquals(DAY + " 07:00:00", text(v, R.id.tvthoidiem_review));
        assertEquals("Dừng 50 phút", text(v, R.id.tvtrangthai_review));
        assertEquals("Khu chế xuất Tân Thuận, Quận 7, TP. Hồ Chí Minh", text(v, R.id.tvvitri_review));

        review.mMap.clickMarker(markerAt(review, 11.062929));
        assertEquals(DAY + " 09:40:00", text(v, R.id.tvthoidiem_review));
        assertEquals("Mất tín hiệu 55 phút", text(v, R.id.tvtrangthai_review));
        assertEquals("Thành phố Thủ Dầu Một, Bình Dương", text(v, R.id.tvvitri_review));

        // the playing car has no stop behind it: a tap on it shows its title as on any map
        v.findViewById(R.id.btnrun_review).performClick();
        // A one-element array lets the lambda hand back the marker it finds.
        Marker[] car = {null};
        waitFor("car", () -> {
            for (Marker m : review.mMap.getMarkers()) {
                if ("51A-123.45".equals(m.getTitle())) car[0] = m;
            }
            return car[0] != null;
        });
        review.mMap.clickMarker(car[0]);
        assertTrue(car[0].isInfoWindowShown());
    }

    @Test
    public void leavingWhileTheRouteLoadsDoesNotCrash() throws Exception {
        Review review = (Review) open(this, R.id.nav_review, "Review");
        waitFor("map", () -> review.mMap != null);
        pickVehicle(review.getView().findViewById(R.id.tvcph_review), "51A-123.45");
        // the request fails, after the user has left
        server.fail("ReView");
        leaveDuring("ReView", () -> review.getView().findViewById(R.id.btnsearch_review).performClick(),
                review.getActivity(), R.id.nav_tracing, "OnlineTracking");
    }

    @Test
    public void mapScreensGivenANewViewGetTheirMapAgain() throws Exception {
        Review review = (Review) open(this, R.id.nav_review, "Review");
        waitFor("map", () -> review.mMap != null);
        // Both map screens must get a map again for the rebuilt view; FindVehicle is opened in the
        // same activity.
        newView(review);
        waitFor("map of the new view", () -> review.mMap != null);

        FindVehicle find = (FindVehicle) openScreen(review.getActivity(), R.id.nav_findvehicle, "FindVehicle");
        waitFor("map", () -> find.mMap != null);
        newView(find);
        waitFor("map of the new view", () -> find.mMap != null);
    }
}
