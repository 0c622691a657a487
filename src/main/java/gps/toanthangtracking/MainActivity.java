/*
 * Hosts every main screen of the app as a fragment in fmContent, behind a toolbar and a navigation
 * drawer. Drawer items, toolbar actions and the public helpers such as TrackingDetail and ReView
 * all go through callFragment, which swaps the fragment and records its tag in the history kept in
 * Common. Back and home are handled by Action_Back and Action_Home, which read that history to
 * choose the screen to rebuild. Launching with a positive NOTIFICATION_ID extra opens the
 * notification list instead of the live tracking screen. Logout and exit clear Common's history
 * before leaving the activity.
 */
package gps.toanthangtracking;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Notification id taken from the launch intent; it stays 0 when the extra is absent, and 0
     * selects the tracking screen in onCreate.
     */
    private int NOTIFICATION_ID = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Example: an intent carrying NOTIFICATION_ID 5 sets the field to 5, and onCreate then
        // opens NotificationCenter; no extra, or a value of 0 or below, opens OnlineTracking.
        if (getIntent().hasExtra("NOTIFICATION_ID")) {
            NOTIFICATION_ID = getIntent().getIntExtra("NOTIFICATION_ID", 0);
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle ties the drawer to the toolbar's menu button; syncState must follow so the
        // icon matches the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        if (NOTIFICATION_ID > 0) {
            callFragment(new NotificationCenter(), "NotificationCenter", true);
        }
        else {
            callFragment(new OnlineTracking(), "OnlineTracking", true);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public void onBackPressed() {
        // Back is handled in onKeyDown
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // Both custom actions still fall through to the superclass call below, and its result is
        // what gets returned.
        if (id == R.id.action_back) {
            Action_Back();
        }
        else if(id == R.id.action_home) {
            Action_Home();
        }
        return super.onOptionsItemSelected(item);
    }
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Each screen is opened under a fixed tag string, and Action_Back matches these same
        // strings to rebuild the previous screen, so a tag used here also needs a branch there.
        if (id == R.id.nav_tracing) {
            callFragment(new OnlineTracking(), "OnlineTracking", true);
        }
        else if (id == R.id.nav_review) {
            callFragment(new Review(), "Review", true);
        }
        else if (id == R.id.nav_baocaotonghop) {
            callFragment(new ReportTotal(), "ReportTotal", true);
        }
        else if (id == R.id.nav_thongkehanhtrinh) {
            callFragment(new ThongKeHanhTrinh(), "ThongKeHanhTrinh", true);
        }
        else if (id == R.id.nav_support) {
            // Support and logout open no fragment, but the drawer is still closed and the item
            // checked below, even after Logout has finished the activity.
            Common.ShowSupportInfo();
        }
        else if (id == R.id.nav_changepassword) {
            callFragment(new changepassword(), "ChangePassword", true);
        }
        else if (id == R.id.nav_userinfor) {
            callFragment(new UserInfor(), "UserInfor", true);
        }
        else if (id == R.id.nav_findvehicle) {
            callFragment(new FindVehicle(), "FindVehicle", true);
        }
        else if (id == R.id.nav_notification){
            callFragment(new NotificationCenter(), "NotificationCenter", true);
        }
        else if (id == R.id.nav_setting){
            callFragment(new Setting(), "Setting", true);
        }
        else if (id == R.id.nav_fence){
            callFragment(new Fence(), "Fence", true);
        }
        else if (id == R.id.nav_camerand10) {
            callFragment(new CameraND10(), "Camera", true);
        }
        else if (id == R.id.nav_logout){
            Logout();
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        item.setChecked(true);
        return true;
    }
    /**
     * Replaces the content area with fragment under tag and keeps Common's tag history in step.
     * When tag equals the last entry in that history, nothing is committed and the new fragment is
     * dropped; any other tag goes to Common.RemoveFragment, then the replace is committed and
     * Common.AddFragment stores the tag. Nothing is placed on the FragmentManager back stack, so
     * going back relies only on Common's history. Exceptions are only logged.
     */
    public void callFragment(Fragment fragment, String tag, boolean addToBack) {
        try
        {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            // An empty history means this is the first screen shown, so the history is reset
            // before the first tag is stored.
            if (Common.arrFragmentTag.size() == 0)
            {
                Common.ResetArrFragment();
                transaction.replace(R.id.fmContent, fragment, tag);
                transaction.commit();
                Common.AddFragment(tag);
            }
            else
            {
                // Example: with a history ending in "Review", calling with tag "Review" leaves the
                // current fragment and its arguments in place, even when the caller built a new
                // fragment with other arguments.
                if (Common.GetFragmentLast().equals(tag))
                {
                }
                else
                {
                    Common.RemoveFragment(tag);
                    transaction.replace(R.id.fmContent, fragment, tag);
                    transaction.commit();
                    Common.AddFragment(tag);
                }
            }
        }
        catch (Exception ex)
        {
            Log.i("Error: ", ex.getMessage());
        }
    }
    /**
     * Clears the saved login in "userdata" and resets Common's history and parameters before
     * opening LoginActivity and finishing this screen. commit() writes synchronously, so the
     * cleared values are on disk before the login screen starts.
     */
    private void Logout() {
        try{
            /**********Xóa cache -- đăng xuất*********/
            SharedPreferences appPrefs = getSharedPreferences("userdata", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = appPrefs.edit();
            prefsEditor.putBoolean("KeeploginPref", false);
            prefsEditor.putString("UsernamePref", "");
            prefsEditor.putString("PasswordPref", "");
            prefsEditor.putString("UseridPref", "0");
            prefsEditor.commit();
            Common.ResetArrFragment();
            Common.ResetParameter();
            /**********Chuyển sang màn hình đăng nhập*********/
            Intent i = new Intent(this, LoginActivity.class);
            startActivity(i);
            finish();
        }
        catch (Exception ex){
        }
    }
    /**
     * Clears the history, starts MainActivity again, then sends the home screen intent, finishes
     * this activity and ends the process with System.exit; exceptions are swallowed.
     */
    public void exit() {
        try {
            Common.ResetArrFragment();
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);

            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.putExtra("Exit me", true);
            startActivity(startMain);
            finish();
            System.exit(0);
        }
        catch (Exception ex)
        {
        }
    }
    /**
     * Opens the vehicle detail screen with its arguments in a Bundle under the keys VehID, Delay,
     * TrackerID, Cph and IconIdx; the receiving fragment must use the same key names.
     */
    public void TrackingDetail(int VehID, int Delay, String TrackerID, String Cph, int IconIdx) {
        Bundle bundle = new Bundle();
        bundle.putInt("VehID", VehID);
        bundle.putInt("Delay", Delay);
        bundle.putString("TrackerID", TrackerID);
        bundle.putString("Cph", Cph);
        bundle.putInt("IconIdx", IconIdx);
        Fragment frag = new TrackingDetail();
        frag.setArguments(bundle);
        callFragment(frag, "TrackingDetail", true);
    }
    /**
     * Same as TrackingDetail but without Delay, opening the Review screen for one vehicle under
     * the "Review" tag.
     */
    public void ReView(int VehID, String TrackerID, String Cph, int IconIdx)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("VehID", VehID);
        bundle.putString("TrackerID", TrackerID);
        bundle.putString("Cph", Cph);
        bundle.putInt("IconIdx", IconIdx);
        Fragment frag = new  Review();
        frag.setArguments(bundle);
        callFragment(frag, "Review", true);
    }
    public void Camera(){
        Fragment frag = new CameraND10();
        callFragment(frag, "Camera", true);
    }
    /**
     * Navigates one step back through Common's tag history. On the tracking screen the whole task
     * is sent to the background instead. When either tag is empty it falls back to OnlineTracking;
     * otherwise the current and previous tags are both passed to Common.RemoveFragment before
     * callFragment stores the previous tag again.
     */
    public void Action_Back()
    {
        try {
            //Lấy tag của Fragment hiện tại
            String tag_pre = Common.GetFragmentPrevious();
            String tag_cur = Common.GetFragmentLast();
            if (tag_cur.equals("OnlineTracking"))
            {
                moveTaskToBack(true);
            }
            else
            {
                if (tag_cur.length() == 0 || tag_pre.length() == 0)
                    tag_pre = "OnlineTracking";
                else {
                    // Example: with a history ending in Review then Setting, both tags are removed
                    // and callFragment below adds Review back as the last entry, so Setting is no
                    // longer listed.
                    Common.RemoveFragment(tag_cur);
                    Common.RemoveFragment(tag_pre);
                }
                // The previous screen is rebuilt as a fresh fragment with no arguments, so values
                // passed earlier through TrackingDetail or ReView are not restored. A tag matching
                // none of these branches shows nothing new, although its history entries were
                // already removed.
                if (tag_pre.equals("OnlineTracking")) {
                    callFragment(new OnlineTracking(), tag_pre, false);
                }
                else if (tag_pre.equals("Review")) {
                    callFragment(new Review(), tag_pre, false);
                }
                else if (tag_pre.equals("TrackingDetail")) {
                    callFragment(new TrackingDetail(), tag_pre, false);
                }
                else if (tag_pre.equals("ReportTotal")) {
                    callFragment(new ReportTotal(), tag_pre, false);
                }
                else if (tag_pre.equals("ThongKeHanhTrinh")) {
                    callFragment(new ThongKeHanhTrinh(), tag_pre, false);
                }
                else if (tag_pre.equals("ChangePassword")) {
                    callFragment(new changepassword(), tag_pre, false);
                }
                else if (tag_pre.equals("UserInfor")) {
                    callFragment(new UserInfor(), tag_pre, false);
                }
                else if (tag_pre.equals("FindVehicle")) {
                    callFragment(new FindVehicle(), tag_pre, false);
                }
                else if (tag_pre.equals("NotificationCenter")) {
                    callFragment(new NotificationCenter(), tag_pre, false);
                }
                else if (tag_pre.equals("Setting")){
                    callFragment(new Setting(), tag_pre, false);
                }
                else if (tag_pre.equals("Fence")){
                    callFragment(new Fence(), tag_pre, false);
                }
                else if (tag_pre.equals("Camera")){
                    callFragment(new CameraND10(), tag_pre, false);
                }
            }
        }
        catch (Exception ex){
            ex.getMessage();
        }
    }
    /**
     * Always returns to live tracking; callFragment does nothing if that tag is already last in
     * the history.
     */
    public void Action_Home()
    {
        try {
            callFragment(new OnlineTracking(), "OnlineTracking", false);
        }
        catch (Exception ex){
            ex.getMessage();
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open popup held in Common and only otherwise navigates; returning
        // true in both cases stops the default back handling, which would finish the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ( Common.mPopupWindow != null && Common.mPopupWindow.isShowing() ) {
                Common.DismissPopupWindow();
            }
            else {
                Action_Back();
            }
            return true;
        }
        return ( super.onKeyDown( keyCode, event ) );
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
