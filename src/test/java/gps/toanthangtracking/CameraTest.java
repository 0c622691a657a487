/*
 * Drives the dashcam screen end to end the way a user would. A test logs in as demo and reaches
 * CameraND10 either from the drawer or from a vehicle's tracking detail. It then switches the
 * screen's three pager tabs, fills the date-time pickers and taps buttons. Results are checked
 * through toasts, video view state, the activities started, Common's static fields and the media
 * store's rows. The server's hold, release and fail controls from the base class shape the
 * replies, so tests can reach failure paths and leave a tab while a request is running. The
 * instance helpers read main, so a test must set it first.
 */
package gps.toanthangtracking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import gps.toanthangtracking.Entity.FileList;
import gps.toanthangtracking.Entity.Image_Entity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/** The dashcam screen (CameraND10) of vehicle 101, the only one of demo's vehicles with a camera. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest extends AppTestBase {
    /**
     * The order range walks these pickers: from date, from time, to date, to time; even indexes
     * open date pickers and odd ones open time pickers.
     */
    private static final int[] PLAYBACK_RANGE = {R.id.tvfromdate_camera_playback, R.id.tvfromtime_camera_playback,
            R.id.tvtodate_camera_playback, R.id.tvtotime_camera_playback};
    /**
     * The same four-picker order, for the picture tab.
     */
    private static final int[] IMAGE_RANGE = {R.id.tvfromdate_camera_image, R.id.tvfromtime_camera_image,
            R.id.tvtodate_camera_image, R.id.tvtotime_camera_image};
    /**
     * Both are fixed when the test instance is built; yesterday is exactly one day before now.
     */
    private final LocalDateTime now = LocalDateTime.now(), yesterday = now.minusDays(1);
    /**
     * Set by openCamera or by a test's own login; drawer, fragment, detail, camera and fullScreen
     * read it.
     */
    private MainActivity main;

    private void drawer(int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // waitFor with an always-true condition skips its loop and only idles the main looper
        // once, which lets the drawer's fragment transaction commit.
        waitFor("screen", () -> true);
    }

    private Fragment fragment(String tag) {
        // Null while no fragment with that tag is attached, which the wait conditions below rely
        // on to keep polling.
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Taps the vehicle in the vehicle list (the drawer's first item) and returns its detail's camera button. */
    private View detail(int vehId) {
        drawer(R.id.nav_tracing);
        // Picking the drawer's tracing item is what shows this list.
        ListView list = main.findViewById(R.id.lvVehicleTracking);
        // The demo account is expected to list exactly 5 vehicles; waiting for all of them keeps
        // the loop below from reading rows that have not arrived.
        waitFor("vehicle rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
        for (int i = 0; i < 5; i++) {
            // Clicks every row whose VehID matches; with no match nothing is clicked and the next
            // wait fails after 30 s.
            if (((VehicleItem) list.getAdapter().getItem(i)).getVehID() == vehId) list.performItemClick(null, i, 0);
        }
        // The detail counts as loaded only once its plate text is filled, which comes later than
        // the view itself.
        waitFor("tracking detail", () -> fragment("TrackingDetail") != null && fragment("TrackingDetail").getView() != null
                && ((TextView) fragment("TrackingDetail").getView().findViewById(R.id.txtCph_detail)).getText().length() > 0);
        // The button's visibility is not checked here: openCamera waits for VISIBLE, and a vehicle
        // without a camera shows it GONE.
        return fragment("TrackingDetail").getView().findViewById(R.id.btnvehicle_camera);
    }

    private CameraND10 camera() {
        // Waits for a fragment tagged Camera that has a view, then casts it to CameraND10.
        waitFor("camera screen", () -> fragment("Camera") != null && fragment("Camera").getView() != null);
        return (CameraND10) fragment("Camera");
    }

    /** Logs in as demo and opens vehicle 101's camera screen with its tracking detail's camera button. */
    private CameraND10 openCamera() throws Exception {
        // Each test that calls this starts from a fresh login.
        main = (MainActivity) login("demo", "123456");
        View button = detail(101);
        // The button can turn visible after the detail reply, so the click waits for it.
        waitFor("camera button", () -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        return camera();
    }

    /** Selects the tab and returns the fragment the pager shows for it. */
    private static Fragment tab(CameraND10 camera, int position) {
        ((TabLayout) camera.getView().findViewById(R.id.tabs_camerand10)).getTabAt(position).select();
        // Idles the looper once so the pager follows the tab selection.
        waitFor("tab", () -> true);
        // Confirms the pager itself moved, not just the tab strip.
        assertEquals(position, ((ViewPager) camera.getView().findViewById(R.id.viewpager_camerand10)).getCurrentItem());
        // Pager pages are found by the FragmentPagerAdapter tag form android:switcher:<pager
        // id>:<position>.
        Fragment shown = camera.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager_camerand10 + ":" + position);
        // Requires the page to be resumed and on screen, so a test never acts on an offscreen page
        // that the pager keeps alive.
        assertTrue(shown.isResumed() && shown.getView().isShown());
        return shown;
    }

    private static void click(View root, int id) {
        // Only the main looper is idled afterwards; background replies are not awaited here.
        root.findViewById(id).performClick();
        waitFor("click", () -> true);
    }

    /** Sets the date-time range with the screen's date and time pickers. */
    private static void range(View root, int[] ids, LocalDateTime from, LocalDateTime to) {
        // For example, from two days ago to now gives {from, from, to, to}: entries 0 and 1 set
        // the date and time of from, and entries 2 and 3 those of to.
        LocalDateTime[] at = {from, from, to, to};
        for (int i = 0; i < 4; i++) {
            click(root, ids[i]);
            // Each tap opens a new dialog, so the latest dialog is the one this tap opened.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // DatePickerDialog months run from 0 while getMonthValue runs from 1, so March (3) is
            // passed as 2.
            if (i % 2 == 0) ((DatePickerDialog) dialog).updateDate(at[i].getYear(), at[i].getMonthValue() - 1, at[i].getDayOfMonth());
            else ((TimePickerDialog) dialog).updateTime(at[i].getHour(), at[i].getMinute());
            // The positive button makes the screen's listener write the chosen value into its text
            // view.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    /** Searches the recorded files of the range and returns their list once it shows. */
    private static ListView searchFiles(View playback, LocalDateTime from, LocalDateTime to) {
        range(playback, PLAYBACK_RANGE, from, to);
        click(playback, R.id.btn_playback_find);
        ListView files = playback.findViewById(R.id.lvListFile_playback);
        // The adapter is set once the reply arrives; an empty list still ends the wait.
        waitFor("file list", () -> files.getAdapter() != null);
        return files;
    }

    /** The full-screen video the camera screen started (past the permission requests made before it). */
    private Activity fullScreen() throws Exception {
        // An intent without a component does not count, so the wait holds until the next started
        // intent names an activity class.
        waitFor("full screen", () -> shadowOf(main).peekNextStartedActivity() != null
                && shadowOf(main).peekNextStartedActivity().getComponent() != null);
        // next consumes that intent and builds the activity from it.
        Activity full = next(main);
        assertEquals(VideoFullscreen.class, full.getClass());
        return full;
    }

    /** What the video view plays (null when it plays nothing). */
    private static String playing(VideoView video) {
        // Only the START state counts as playing; paused or stopped views give null.
        return shadowOf(video).getCurrentVideoState() == ShadowVideoView.START ? shadowOf(video).getVideoPath() : null;
    }

    /** Taps the button FullScreenMediaController adds to the video's controller. */
    private static void controllerButton(VideoView video) {
        // Reads VideoView's private mMediaController field; its last child is taken as the button
        // FullScreenMediaController adds.
        ViewGroup controller = ReflectionHelpers.getField(video, "mMediaController");
        controller.getChildAt(controller.getChildCount() - 1).performClick();
    }

    private static int head(String url) {
        try {
            // Uses a HEAD request so only the status is fetched; the tests read 200 as the video
            // still served and 404 as closed.
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("HEAD");
            return c.getResponseCode();
        } catch (Exception e) {
            // The checked exception is wrapped so head can run inside waitFor's BooleanSupplier
            // lambdas.
            throw new RuntimeException(e);
        }
    }

    private static Bitmap shown(ImageView view) {
        // Null when the view has no drawable or the drawable is not a bitmap.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    /** The bytes of the one file saved into the media store's collection, with its name and type. */
    private static byte[] saved(Uri collection, String name, String mime) throws Exception {
        // Reads every row of the collection, so the count check below fails on a second saved file
        // as well as on none.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(collection, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(name, c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
            assertEquals(mime, c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)));
            // The row's URI is the collection URI with its _ID appended.
            Uri item = Uri.withAppendedPath(collection, c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)));
            try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(item)) {
                return in.readAllBytes();
            }
        }
    }

    // job 1; the live tab without a chosen vehicle and for a vehicle without a camera (job 2)
    @Test
    public void cameraScreenFromDrawerAndDetailShowsThreeTabs() throws Exception {
        main = (MainActivity) login("demo", "123456");
        drawer(R.id.nav_camerand10);
        CameraND10 camera = camera();
        TabLayout tabs = camera.getView().findViewById(R.id.tabs_camerand10);
        assertEquals(3, tabs.getTabCount());
        int[] titles = {R.string.camera_tab_live, R.string.camera_tab_playback, R.string.camera_tab_image};
        Class<?>[] screens = {CameraND10_Live.class, CameraND10_PlayBack.class, CameraND10_Image.class};
        // Walks from the last tab to the first, so each page is reached by a real switch rather
        // than being the pager's first page.
        for (int i = 2; i >= 0; i--) {
            assertEquals(main.getString(titles[i]), tabs.getTabAt(i).getText().toString());
            assertEquals(screens[i], tab(camera, i).getClass());
        }
        // Opened from the drawer with no vehicle chosen, the live button only toasts
        // review_cph_empty.
        click(tab(camera, 0).getView(), R.id.btnLiveStream_cam1);
        assertEquals(main.getString(R.string.review_cph_empty), latestToast());

        // Vehicle 102's detail hides the camera button.
        assertEquals(View.GONE, detail(102).getVisibility());
        drawer(R.id.nav_camerand10);
        // After vehicle 102 is viewed, the camera screen opened from the drawer requests that
        // vehicle's stream.
        click(tab(camera(), 0).getView(), R.id.btnLiveStream_cam1);
        // The refusal arrives with the reply, so it is polled rather than asserted at once.
        waitFor("refusal", () -> "Xe không hỗ trợ chức năng này".equals(latestToast()));

        View button = detail(101);
        waitFor("camera button", () -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        // Opening through the detail button lands on the live tab and sets Common.VehID to 101.
        assertEquals(CameraND10_Live.class, tab(camera(), 0).getClass());
        assertEquals(101, Common.VehID);
    }

    // job 2; job 6 from the live video: its exit leaves the stream open
    @Test
    public void liveStreamPlaysOnceReadyAndOpenStreamAtOnce() throws Exception {
        View live = tab(openCamera(), 0).getView();
        VideoView video = live.findViewById(R.id.video_cam);
        click(live, R.id.btnLiveStream_cam1);
        waitFor("live video", () -> playing(video) != null);
        String url = Common.Video_Url;
        assertEquals(url, playing(video));
        // The stream path carries vehicle id 101.
        assertTrue(url.endsWith("/live_101_0.mp4"));
        assertEquals(View.VISIBLE, video.getVisibility());

        // The controller's added button opens the full-screen activity, which must play the same
        // URL.
        controllerButton(video);
        Activity full = fullScreen();
        VideoView fullVideo = full.findViewById(R.id.video_fullscreen);
        assertEquals(url, playing(fullVideo));
        controllerButton(fullVideo);
        // The same button in full screen finishes that activity.
        assertTrue(full.isFinishing());
        // The live stream still answers after leaving full screen.
        assertEquals(200, head(url));

        // With Video_Url cleared, asking again must set the same URL for the stream that is
        // already open.
        Common.Video_Url = "";
        click(live, R.id.btnLiveStream_cam1);
        waitFor("open video", () -> Common.Video_Url.equals(url));
    }

    // job 2: a stream whose video never answers (closed meanwhile) gives up after 30 s
    @Test
    public void liveStreamWithoutVideoToastsAfterLimit() throws Exception {
        View live = tab(openCamera(), 0).getView();
        click(live, R.id.btnLiveStream_cam2);
        // Closing the stream right after the request leaves a video that never answers.
        new Common().CloseRTMP(main);
        long end = System.currentTimeMillis() + 60000;
        // Polls for up to 60 s, idling the looper and sleeping 200 ms each round, which leaves
        // room for the screen's 30 s limit.
        while (!main.getString(R.string.camera_not_displayvideo).equals(latestToast()) && System.currentTimeMillis() < end) {
            waitFor("poll", () -> true);
            Thread.sleep(200);
        }
        assertEquals(main.getString(R.string.camera_not_displayvideo), latestToast());
        // After giving up, the live view plays nothing.
        assertNull(playing(live.findViewById(R.id.video_cam)));
    }

    // job 3; job 6 from the playback: its exit closes the vehicle's stream
    @Test
    public void playbackListsFilesAndPlaysUpToFiveFullScreen() throws Exception {
        CameraND10 camera = openCamera();
        // A live stream is opened first so the test can later see its URL still served and then
        // closed.
        click(tab(camera, 0).getView(), R.id.btnLiveStream_cam1);
        waitFor("live video", () -> Common.Video_Url.length() > 0);
        // isLiveOrPlayback is 0 while live video is shown.
        assertEquals(0, Common.isLiveOrPlayback);
        String liveUrl = Common.Video_Url;

        View playback = tab(camera, 1).getView();
        range(playback, PLAYBACK_RANGE, now.minusDays(2), now);
        click(playback, R.id.btn_playback_find);
        // A two-day range is refused with FindData_Than1day.
        waitFor("range refused", () -> main.getString(R.string.FindData_Than1day).equals(latestToast()));

        // Unlike the two-day range, this range from yesterday's current time to today at 23:59 is
        // accepted.
        ListView files = searchFiles(playback, yesterday, now.withHour(23).withMinute(59));
        assertTrue(files.getAdapter().getCount() >= 7);
        // Names are CH0 or CH1, then 8 digits, 6 digits and .mp4.
        assertTrue(((FileList) files.getAdapter().getItem(0)).Filename.matches("CH[01]_\\d{8}_\\d{6}\\.mp4"));
        View play = playback.findViewById(R.id.btn_playback);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        // Play with no file chosen only toasts camera_playback_notselected.
        assertEquals(main.getString(R.string.camera_playback_notselected), latestToast());
        // Six rows are chosen, one more than the five that play allows.
        for (int i = 0; i < 6; i++) files.performItemClick(null, i, 0);
        play.performClick();
        assertEquals(main.getString(R.string.camera_playback_max_file_selected), latestToast());
        // Clicking row 0 a second time deselects it and leaves five chosen, which play accepts.
        files.performItemClick(null, 0, 0);
        play.performClick();
        Activity full = fullScreen();
        assertTrue(Common.Video_Url.matches(".*/video/\\d+/playback_\\d+\\.mp4"));
        assertEquals(Common.Video_Url, playing(full.findViewById(R.id.video_fullscreen)));
        // isLiveOrPlayback turns 1 for playback, while the earlier live URL still answers 200.
        assertEquals(1, Common.isLiveOrPlayback);
        assertEquals(200, head(liveUrl));
        controllerButton(full.findViewById(R.id.video_fullscreen));
        assertTrue(full.isFinishing());
        // Leaving the playback's full screen closes the vehicle's stream; the close is
        // asynchronous, so the 404 is polled.
        waitFor("stream closed", () -> head(liveUrl) == 404);
    }

    // job 4
    @Test
    public void downloadSavesRecordedFileIntoMovies() throws Exception {
        // Granting storage permission up front keeps the save from stopping at a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        View playback = tab(openCamera(), 1).getView();
        ListView files = searchFiles(playback, yesterday.withHour(0).withMinute(0), yesterday.withHour(23).withMinute(59));
        // All of yesterday holds 3 recorded files on the server.
        assertEquals(3, files.getAdapter().getCount());
        // The row is built straight from the adapter, and its download icon is tapped.
        files.getAdapter().getView(1, null, files).findViewById(R.id.img_download).performClick();
        waitFor("saved", () -> "L\u01b0u file tha\u0300nh c\u00f4ng!".equals(latestToast()));
        // The saved video must match the served file byte for byte, under the file list's name and
        // type video/mp4.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/placeholder.mp4")),
                saved(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                        ((FileList) files.getAdapter().getItem(1)).Filename, "video/mp4"));
    }

    // job 5
    @Test
    public void picturesListShowPopupAndSave() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        View image = tab(openCamera(), 2).getView();
        range(image, IMAGE_RANGE, now.minusDays(2), now);
        click(image, R.id.btn_image_find);
        // Unlike the playback tab's, the picture tab's refusal is there as soon as the click's
        // idle ends.
        assertEquals(main.getString(R.string.FindData_Than1day), latestToast());

        range(image, IMAGE_RANGE, yesterday.withHour(0).withMinute(0), yesterday.withHour(23).withMinute(59));
        click(image, R.id.btn_image_find);
        ListView list = image.findViewById(R.id.lvImage);
        waitFor("pictures", () -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        // The expected time is day/month/year, each zero-padded, at 09:20:00; day 5 shows as 05.
        String time = String.format("%02d/%02d/%04d 09:20:00", yesterday.getDayOfMonth(), yesterday.getMonthValue(), yesterday.getYear());
        assertEquals(time, ((TextView) row.findViewById(R.id.tvcamera_image_time)).getText().toString());
        assertEquals("Cam 1", ((TextView) row.findViewById(R.id.tvcamera_image_camid)).getText().toString());
        // Thumbnails load after the list, so the bitmap is polled.
        waitFor("thumbnail", () -> shown(row.findViewById(R.id.img_camera)) != null);

        list.performItemClick(row, 1, 0);
        // The row click opens a popup that Common.mPopupWindow holds.
        View popup = Common.mPopupWindow.getContentView();
        assertEquals(main.getString(R.string.common_info_time) + " " + time,
                ((TextView) popup.findViewById(R.id.tv_popup_image_time)).getText().toString());
        assertEquals(main.getString(R.string.common_info_camera) + " 1",
                ((TextView) popup.findViewById(R.id.tv_popup_image_camera)).getText().toString());
        TextView address = popup.findViewById(R.id.tv_popup_image_address);
        // The address label starts with the onl_Address text plus one more character and counts as
        // loaded once it grows past that.
        waitFor("address", () -> address.getText().length() > main.getString(R.string.onl_Address).length() + 1);
        waitFor("picture", () -> shown(popup.findViewById(R.id.img_popup_image)) != null);

        row.findViewById(R.id.img_download).performClick();
        waitFor("saved", () -> latestToast().startsWith(main.getString(R.string.common_image_saved)));
        String url = ((Image_Entity) list.getAdapter().getItem(1)).getUrl();
        // The saved name is the image URL's last path segment, with type image/png.
        byte[] mine = saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, url.substring(url.lastIndexOf('/') + 1), "image/png");
        Bitmap saved = BitmapFactory.decodeByteArray(mine, 0, mine.length);
        Bitmap served = BitmapFactory.decodeStream(new URL(url).openStream());
        // Compares three pixels of the saved and served pictures; getPixel at 319,239 requires
        // both to be at least 320 by 240.
        for (int[] at : new int[][] {{5, 5}, {160, 120}, {319, 239}}) {
            assertEquals(served.getPixel(at[0], at[1]), saved.getPixel(at[0], at[1]));
        }
    }

    // a stream or command request that fails acts on no earlier request's reply
    @Test
    public void failedRequestsActOnNoEarlierReply() throws Exception {
        CameraND10 camera = openCamera();
        View live = tab(camera, 0).getView();
        click(live, R.id.btnLiveStream_cam1);
        waitFor("live video", () -> Common.Video_Url.length() > 0);
        Common.Video_Url = "";
        // Only the stream request fails; the earlier URL must not be set again from its old reply.
        server.fail("RequestStreamVideo");
        click(live, R.id.btnLiveStream_cam1);
        settle(2000);
        assertEquals("", Common.Video_Url);

        // Failing is turned off before the search so the file list loads.
        server.fail(null);
        View playback = tab(camera, 1).getView();
        ListView files = searchFiles(playback, yesterday, now);
        Object shown = files.getAdapter();
        // Each failing call is checked in turn; assertSame requires the list to keep the very
        // adapter it had, named by the call on failure.
        for (String call : new String[] {"RequestCommandPlayback", "CheckCommandStatus"}) {
            server.fail(call);
            click(playback, R.id.btn_playback_find);
            settle(3000);
            assertSame(call, shown, files.getAdapter());
        }
    }

    // a request still running when the user leaves the live, playback or picture tab (the file list after its command)
    @Test
    public void leavingTabsWhileRequestsRunCrashesNothing() throws Exception {
        openCamera();
        // Each case holds one server call, starts it from its tab, leaves for the tracing screen,
        // then releases the reply.
        String[] calls = {"CheckCommandStatus", "RequestCommandPlayback", "GetFileList", "GetImage"};
        int[] tabs = {0, 1, 1, 2}, buttons = {R.id.btnLiveStream_cam2, R.id.btn_playback_find, R.id.btn_playback_find, R.id.btn_image_find};
        for (int i = 0; i < 4; i++) {
            server.hold(calls[i]);
            click(tab(camera(), tabs[i]).getView(), buttons[i]);
            // GetFileList runs only after the playback command finishes, so that case waits 5 s
            // before leaving.
            settle(i == 2 ? 5000 : 500);
            drawer(R.id.nav_tracing);
            server.release();
            settle(1500);
            // Crashes are collected by the base class's uncaught-exception handler.
            assertTrue(calls[i], crashes.isEmpty());
            // Returns to the camera screen so the next case starts from it.
            drawer(R.id.nav_camerand10);
        }
    }

    // the picture tab's view made anew (the pager drops it two tabs away) shows a new search
    @Test
    public void picturesShowAfterTabViewIsMadeAnew() throws Exception {
        CameraND10 camera = openCamera();
        // On the second pass the picture tab's view is new, since moving to tab 0 puts it two
        // pages away and the pager drops it.
        for (int pass = 0; pass < 2; pass++) {
            View image = tab(camera, 2).getView();
            range(image, IMAGE_RANGE, yesterday.withHour(0).withMinute(0), yesterday.withHour(23).withMinute(59));
            click(image, R.id.btn_image_find);
            ListView list = image.findViewById(R.id.lvImage);
            waitFor("pictures", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
            tab(camera, 0);
        }
    }

    // video checks that queue up while the video is slow to answer open the full screen once
    @Test
    public void slowVideoChecksOpenFullScreenOnce() throws Exception {
        Fragment playback = tab(openCamera(), 1);
        ListView files = searchFiles(playback.getView(), yesterday, now);
        files.performItemClick(null, 0, 0);
        click(playback.getView(), R.id.btn_playback);
        // Url_Video is private to the playback fragment and is filled once play has its URL.
        waitFor("video url", () -> ((String) ReflectionHelpers.getField(playback, "Url_Video")).length() > 0);
        // Stripping the server's base URL leaves the path that hold matches, so the video checks
        // hang on it.
        server.hold(((String) ReflectionHelpers.getField(playback, "Url_Video")).substring(server.url().length()));
        // isLiveOrPlayback turning 1 shows the checks have begun.
        waitFor("video checks", () -> Common.isLiveOrPlayback == 1);
        settle(3000);
        server.release();
        settle(2000);
        int started = 0;
        // Drains every started intent and counts those that open VideoFullscreen; exactly one must
        // be found.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(VideoFullscreen.class.getName())) started++;
        }
        assertEquals(1, started);
    }

    // a download the server fails saves nothing and is told as failed
    @Test
    public void failedDownloadSavesNothing() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Fragment playback = tab(openCamera(), 1);
        ListView files = searchFiles(playback.getView(), yesterday.withHour(0).withMinute(0), yesterday.withHour(23).withMinute(59));
        // SerialNumber after the list request; the download sends a new command that changes it.
        int listSerial = ReflectionHelpers.getField(playback, "SerialNumber");
        files.getAdapter().getView(1, null, files).findViewById(R.id.img_download).performClick();
        waitFor("download command", () -> (int) ReflectionHelpers.getField(playback, "SerialNumber") != listSerial);
        // Fails the video path built from the new serial and the file's name, so the download's
        // fetch fails.
        server.fail("video/" + ReflectionHelpers.getField(playback, "SerialNumber") + "/" + ((FileList) files.getAdapter().getItem(1)).Filename);
        // String.valueOf keeps the condition from throwing while no toast has been shown yet.
        waitFor("download ended", () -> String.valueOf(latestToast()).startsWith("L\u01b0u file"));
        assertTrue(latestToast().startsWith("L\u01b0u file th\u00e2\u0301t ba\u0323i"));
        Uri movies = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(movies, null, null, null, null)) {
            // The video collection must stay empty after the failed download.
            assertEquals(0, c.getCount());
        }
    }
}
