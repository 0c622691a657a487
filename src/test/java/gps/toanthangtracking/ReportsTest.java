/*
 * Covers the ReportTotal and ThongKeHanhTrinh screens for vehicle 101, reusing ReviewTest's login,
 * vehicle and range helpers. search picks a from/to range on the four labels, clicks the screen's
 * search button and waits for the dialog it opened to close before returning the list. row
 * inflates a detached row through the adapter, so values are read without layout. Both screens
 * keep the same rules: a toast without a vehicle, an empty toast with zeroed totals when there is
 * no data, and a refusal without any dialog past 31 days.
 */
package gps.toanthangtracking;

import static gps.toanthangtracking.ReviewTest.DAY;
import static gps.toanthangtracking.ReviewTest.open;
import static gps.toanthangtracking.ReviewTest.pickRange;
import static gps.toanthangtracking.ReviewTest.pickVehicle;
import static gps.toanthangtracking.ReviewTest.string;
import static gps.toanthangtracking.ReviewTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The summary report (ReportTotal) and the journey statistics (ThongKeHanhTrinh) of vehicle 101. */
public class ReportsTest extends AppTestBase {
    /**
     * The report data lies on yesterday: 00:00 to 12:00 covers it, 00:00 to 06:00 ends before its
     * 07:00 start.
     */
    private static final LocalDate YESTERDAY = LocalDate.now().minusDays(1);
    /**
     * Label ids in the order pickRange expects: from date, from time, to date, to time.
     */
    private static final int[] TOTAL_RANGE = {R.id.tvfromdate_reporttotal, R.id.tvfromtime_reporttotal,
            R.id.tvtodate_reporttotal, R.id.tvtotime_reporttotal};
    private static final int[] TKHT_RANGE = {R.id.tvfromdate_tkht, R.id.tvfromtime_tkht, R.id.tvtodate_tkht, R.id.tvtotime_tkht};

    /** Searches the range on the screen and returns its list once the reply is shown. */
    private static ListView search(Fragment screen, int[] range, int searchId, int listId, LocalDate from, int fromHour,
                                   LocalDate to, int toHour) {
        View v = screen.getView();
        pickRange(v, range, from, fromHour, to, toHour);
        v.findViewById(searchId).performClick();
        // The latest dialog right after the click is the one the search opened, so waiting for it
        // to close waits for the reply.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor("reply", () -> !loading.isShowing());
        return v.findViewById(listId);
    }

    private static String row(ListView list, int position, int id) {
        // getView with a null convertView inflates a fresh row each call, so the row need not be
        // on screen.
        return text(list.getAdapter().getView(position, null, list), id);
    }

    @Test
    public void summaryReportShowsOneRowADayAndTotals() throws Exception {
        Fragment screen = open(this, R.id.nav_baocaotonghop, "ReportTotal");
        View v = screen.getView();
        pickVehicle(v.findViewById(R.id.tvcph_reporttotal), "51A-123.45");
        // One row for yesterday, 07:00 - 11:20; the page totals equal that single row's km and
        // fuel.
        ListView list = search(screen, TOTAL_RANGE, R.id.btnsearch_reporttotal, R.id.lvreporttotal, YESTERDAY, 0, YESTERDAY, 12);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(DAY + " (07:00 - 11:20)", row(list, 0, R.id.tvdate_reporttotal));
        assertEquals("68.1 km", row(list, 0, R.id.tvsubtotal_reporttotal));
        assertEquals("6.8 lít", row(list, 0, R.id.tvnhienlieutieuhoa_reporttotal));
        assertEquals("1", row(list, 0, R.id.tvquatocdo_reporttotal));
        assertEquals("3", row(list, 0, R.id.tvdungdo_reporttotal));
        assertEquals("4", row(list, 0, R.id.tvbattatmay_reporttotal));
        assertEquals("4", row(list, 0, R.id.tvbattatdieuhoa_reporttotal));
        assertEquals("5", row(list, 0, R.id.tvdongmocua_reporttotal));
        assertEquals("68.1 km", text(v, R.id.tvtotalkm_reporttotal));
        assertEquals("6.8 lít", text(v, R.id.tvtotalnlth_reporttotal));
    }

    @Test
    public void summaryReportRangeLimitNoDataAndNoVehicle() throws Exception {
        Fragment screen = open(this, R.id.nav_baocaotonghop, "ReportTotal");
        View v = screen.getView();
        // Searching before a vehicle is picked only toasts review_cph_empty.
        v.findViewById(R.id.btnsearch_reporttotal).performClick();
        assertEquals(string(R.string.review_cph_empty), latestToast());
        pickVehicle(v.findViewById(R.id.tvcph_reporttotal), "51A-123.45");

        // 31 days and a few hours still count as 31: yesterday and today come back, a row each
        LocalDate today = LocalDate.now();
        ListView list = search(screen, TOTAL_RANGE, R.id.btnsearch_reporttotal, R.id.lvreporttotal, today.minusDays(31), 0, today, 23);
        assertEquals(2, list.getAdapter().getCount());

        // no data: the rows and totals empty out
        search(screen, TOTAL_RANGE, R.id.btnsearch_reporttotal, R.id.lvreporttotal, YESTERDAY, 0, YESTERDAY, 6);
        assertEquals(string(R.string.thongkehanhtrinh_empty), latestToast());
        // list is the same ListView as before: the no-data reply empties its adapter rather than
        // leaving the previous 2 rows.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("0 km", text(v, R.id.tvtotalkm_reporttotal));

        // 32 days: refused at once, no request left running
        pickRange(v, TOTAL_RANGE, today.minusDays(32), 0, today, 23);
        v.findViewById(R.id.btnsearch_reporttotal).performClick();
        assertEquals(string(R.string.thongkehanhtrinh_search_over), latestToast());
        // The latest dialog is still the closed time picker, which proves no loading dialog was
        // opened for the refused search.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void leavingWhileTheReportLoadsDoesNotCrash() throws Exception {
        Activity main = open(this, R.id.nav_baocaotonghop, "ReportTotal").getActivity();
        // Each entry is drawer item, tag, plate label and search button; for each screen the
        // search is started and the user leaves for OnlineTracking during it.
        for (Object[] s : new Object[][] {{R.id.nav_baocaotonghop, "ReportTotal", R.id.tvcph_reporttotal, R.id.btnsearch_reporttotal},
                {R.id.nav_thongkehanhtrinh, "ThongKeHanhTrinh", R.id.tvcph_tkht, R.id.btnsearch_tkht}}) {
            Fragment screen = openScreen(main, (Integer) s[0], (String) s[1]);
            pickVehicle(screen.getView().findViewById((Integer) s[2]), "51A-123.45");
            leaveDuring((String) s[1], () -> screen.getView().findViewById((Integer) s[3]).performClick(),
                    main, R.id.nav_tracing, "OnlineTracking");
        }
    }

    /** Searches, gives the screen a new view as a return from the back stack does, and searches again. */
    private static void searchOnANewView(Fragment screen, int[] range, int cph, int searchId, int listId) {
        // Pass 0 searches on the first view; pass 1 rebuilds the view first, so the vehicle is
        // picked again on the new labels and the search must still give 1 row.
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 1) newView(screen);
            pickVehicle(screen.getView().findViewById(cph), "51A-123.45");
            assertEquals(1, search(screen, range, searchId, listId, YESTERDAY, 0, YESTERDAY, 12).getAdapter().getCount());
        }
    }

    @Test
    public void reportsGivenANewViewListAgain() throws Exception {
        Fragment screen = open(this, R.id.nav_baocaotonghop, "ReportTotal");
        searchOnANewView(screen, TOTAL_RANGE, R.id.tvcph_reporttotal, R.id.btnsearch_reporttotal, R.id.lvreporttotal);
        // openScreen reuses the logged-in activity instead of logging in again.
        screen = openScreen(screen.getActivity(), R.id.nav_thongkehanhtrinh, "ThongKeHanhTrinh");
        searchOnANewView(screen, TKHT_RANGE, R.id.tvcph_tkht, R.id.btnsearch_tkht, R.id.lvReportTkht);
    }

    @Test
    public void journeyStatisticsShowRowsTotalsAndTheSameRules() throws Exception {
        Fragment screen = open(this, R.id.nav_thongkehanhtrinh, "ThongKeHanhTrinh");
        View v = screen.getView();
        v.findViewById(R.id.btnsearch_tkht).performClick();
        assertEquals(string(R.string.review_cph_empty), latestToast());
        pickVehicle(v.findViewById(R.id.tvcph_tkht), "51A-123.45");
        ListView list = search(screen, TKHT_RANGE, R.id.btnsearch_tkht, R.id.lvReportTkht, YESTERDAY, 0, YESTERDAY, 12);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(DAY, row(list, 0, R.id.tvdate_tkht));
        assertEquals("07:00", row(list, 0, R.id.tvfrom_tkht));
        assertEquals("11:20", row(list, 0, R.id.tvto_tkht));
        assertEquals("68.1 km", row(list, 0, R.id.tvsubtotal_tkht));
        assertEquals("6.8 lít", row(list, 0, R.id.tvnhienlieutieuhoa_tkht));
        assertEquals("68.1 km", text(v, R.id.tvtotalkm_tkht));
        assertEquals("6.8 lít", text(v, R.id.tvtotal_nlth));

        // The 06:00 end misses the data, so the list empties and the fuel total drops to 0 lít.
        search(screen, TKHT_RANGE, R.id.btnsearch_tkht, R.id.lvReportTkht, YESTERDAY, 0, YESTERDAY, 6);
        assertEquals(string(R.string.thongkehanhtrinh_empty), latestToast());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("0 lít", text(v, R.id.tvtotal_nlth));

        LocalDate today = LocalDate.now();
        // Thirty-two days back gets the same refusal as on ReportTotal.
        pickRange(v, TKHT_RANGE, today.minusDays(32), 0, today, 23);
        v.findViewById(R.id.btnsearch_tkht).performClick();
        assertEquals(string(R.string.thongkehanhtrinh_search_over), latestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
