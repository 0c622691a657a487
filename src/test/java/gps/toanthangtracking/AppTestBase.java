package gps.toanthangtracking;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Starts the stand-in server on a free loopback port for each test, points Common at it and
 * clears Common's static state, which outlives a test inside Robolectric's sandbox.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubServer server;
    /** What ended a background thread: on a device, each of these crashes the app. */
    protected final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        Common.urlService = server.url();
        Common.urlDirections = server.url() + "maps/api/directions/json";
        Common.lsUser = new ArrayList<>();
        Common.lsSupport = new ArrayList<>();
        Common.lsVehExp = new ArrayList<>();
        Common.lsVehicle = new ArrayList<>();
        Common.hash_Address = new HashMap<>();
        Common.ResetArrFragment();
        Common.ResetParameter();
        Common.mPopupWindow = null;
        Common.Username = Common.Password = Common.Token = Common.Firebase_Client_Token = "";
        Common.UserID = 0;
        Common.Video_Url = "";
        Common.isLiveOrPlayback = 0;
        // the device's media store, which Robolectric lacks (stand-in in stubs/media)
        Robolectric.setupContentProvider(stubmedia.MediaProvider.class, "media");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the activity the launcher starts: the package's launch intent. */
    protected ActivityController<? extends Activity> launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Builds and starts the activity that the given one started last (null when none). */
    protected static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) return null;
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Logs in through the login screen as a user does and returns the screen it opens. */
    protected Activity login(String username, String password) throws Exception {
        Activity login = launch().get();
        ((EditText) login.findViewById(R.id.login_username)).setText(username);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_btnLogin).performClick();
        waitFor("login", login::isFinishing);
        return next(login);
    }

    /** Picks the drawer item as a user does and returns its screen once its view is there. */
    protected static Fragment openScreen(Activity main, int item, String tag) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        FragmentManager fm = ((MainActivity) main).getSupportFragmentManager();
        waitFor(tag, () -> fm.findFragmentByTag(tag) != null && fm.findFragmentByTag(tag).getView() != null);
        return fm.findFragmentByTag(tag);
    }

    /** Gives the screen a new view, as a return from the back stack does. */
    protected static void newView(Fragment screen) {
        screen.getParentFragmentManager().beginTransaction().detach(screen).commitNow();
        screen.getParentFragmentManager().beginTransaction().attach(screen).commitNow();
    }

    /** The user starts a request whose reply the server holds, then leaves for another drawer
     *  item before the reply comes. */
    protected void leaveDuring(String call, Runnable request, Activity main, int item, String tag) {
        server.hold(call);
        request.run();
        openScreen(main, item, tag);
        server.release();
        settle(1000);
    }

    protected static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Runs the main looper for the given time while background work goes on. */
    protected static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the main looper (and lets background work go on) until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
