/*
 * Checks that the launch intent opens LoginActivity with all of its controls visible, its support
 * list loaded and a non-empty company name.
 */
package gps.toanthangtracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class LaunchTest extends AppTestBase {
    @Test
    public void launchIntentShowsLoginScreen() throws Exception {
        Activity activity = launch().get();
        assertTrue(activity instanceof LoginActivity);
        // All seven controls must be VISIBLE, not only present in the layout.
        for (int id : new int[]{R.id.login_username, R.id.login_password, R.id.chkKeepLogin, R.id.login_btnLogin,
                R.id.btnListUser_login, R.id.btnQRCode_login, R.id.btnCancel_login}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        ListView branches = activity.findViewById(R.id.lvSupportInfo);
        // The support list gets its adapter only once its data has loaded, so the company text is
        // checked after that.
        waitFor("support info", () -> branches.getAdapter() != null);
        assertTrue(((TextView) activity.findViewById(R.id.tvCompany_login)).getText().length() > 0);
    }
}
