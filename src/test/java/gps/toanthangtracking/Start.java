/*
 * Captures the app's screens for a look without a device: launches the app, waits until support
 * info has loaded, and saves the login screen as a PNG plus a text file of its visible texts. When
 * a start.user property is given, it fills in the credentials, taps login, waits for the login
 * activity to finish and saves the activity that follows in the same way. save draws the window's
 * decor view into a bitmap, and collect walks the view tree to list the texts.
 */
package gps.toanthangtracking;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not part of the test suite): starts the stand-in server, then the
 * app through its launch intent, pointed at the server, and leaves in target/start/ a PNG of each
 * screen and the texts on it. With -Dstart.user and -Dstart.password it also logs in.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start extends AppTestBase {
    @Test
    public void start() throws Exception {
        Activity login = launch().get();
        waitFor("support info", () -> Common.lsSupport.size() > 0);
        save(login, "login");
        String user = System.getProperty("start.user", "");
        // An empty user name ends the run after the login screen, so the password property is only
        // read when a user is given.
        if (user.isEmpty()) return;
        ((TextView) login.findViewById(R.id.login_username)).setText(user);
        ((TextView) login.findViewById(R.id.login_password)).setText(System.getProperty("start.password", ""));
        login.findViewById(R.id.login_btnLogin).performClick();
        // Login leaves its screen by finishing the login activity, so the started activity is only
        // fetched once that is seen.
        waitFor("the next screen", login::isFinishing);
        Activity main = next(login);
        // A real-time sleep gives the main screen's background loading time to finish before the
        // capture; the always-true wait then returns on its first check.
        Thread.sleep(3000);
        waitFor("the screen", () -> true);
        save(main, "main");
    }

    private static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap rejects a width or height
        // of zero, so the window must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/start");
        // The result of mkdirs is not checked; an existing directory is reused and same-named
        // files are overwritten.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter texts = new PrintWriter(new File(dir, name + ".txt"), "UTF-8")) {
            collect(root, texts);
        }
        System.out.println("start: " + name + " screen in target/start/" + name + ".png and .txt");
    }

    private static void collect(View view, PrintWriter texts) {
        // A view that is invisible or gone is skipped along with its whole subtree, so hidden
        // texts never reach the file.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Children are visited depth-first in child order, so the texts come out in the order
            // of the view hierarchy.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
