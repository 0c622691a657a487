/*
 * Signs a user in to the tracking service and routes them onward. On creation it asks for
 * notification permission and checks the server for a newer required app version. Only if no
 * update is forced does it try an automatic login from credentials stored in the "userdata"
 * preferences. It also fetches branch support contacts into a list. Typed and QR-code logins fill
 * Common.Username and Common.Password and run LoadData against Common.GetUrlLogin(); on success
 * LoadData saves the session and the known-user list, then opens MainActivity or
 * Activity_UserInfo.
 */
package gps.toanthangtracking;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;

import gps.toanthangtracking.Adapter.Login_Support_Adapter;
import gps.toanthangtracking.Entity.SupportInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps per-screen login state in instance fields and session data in Common's static fields. A
 * successful login response overwrites Common.UserID, Username, Password, Fullname and Token.
 */
public class LoginActivity extends AppCompatActivity {
    //region  Properties
    boolean Locked = false;
    /**
     * Set from the server's Valid_phonenumber on a successful login; false sends the user to
     * Activity_UserInfo instead of MainActivity.
     */
    boolean PhonenumberValid = true;// true: số điện thoại hợp lệ
    ProgressDialog progressBar;
    String status;
    /**
     * Whether credentials are reused on the next launch. CheckUserData loads it from
     * KeeploginPref, typed and QR logins take it from the checkbox, and a successful login saves
     * it back.
     */
    boolean keeplogin = true;
    /**
     * True when the attempt came from the login button, false when CheckUserData started it from
     * stored credentials. Only in the false case does a failed login copy the username back into
     * the form and clear the password.
     */
    boolean button_login_click = true;
    /**
     * Read from the launching intent's NOTIFICATION_ID extra and passed unchanged to MainActivity;
     * stays 0 when the extra is absent.
     */
    private int NOTIFICATION_ID = 0;
    /**
     * Request code for the notification permission prompt; onRequestPermissionsResult has no case
     * for it.
     */
    private int REQUEST_MESSAGE_NOTIFICATION = 3;
    private Login_Support_Adapter support_adapter;
    Button btnLogin,btnListUser,btnCancel,btnQRCode;
    EditText edtUsername;
    EditText edtPassword;
    CheckBox chkKeepLogin;
    /**
     * Request codes that pair the camera permission prompt and the scanner result with their
     * handlers below.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 201;
    int SELECT_QRCODE=101;

    //endregion

    private static int VersionCodeLast = 0, ActiveUpdate=0;
    static {
        // Runs once when the class loads, before any instance exists, so AppCompat can inflate
        // vector drawables referenced from resources on older platforms.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    //region Create Activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Publishes this activity as the shared context in Common.
        Common.thisContext = this;

        //Request POST_NOTIFICATIONS
        Request_POST_NOTIFICATIONS();

        // Only starts a background request. Its result is posted to the main thread and cannot run
        // before onCreate returns, so the views bound below exist by the time CheckUserData and a
        // possible LoadData use them.
        CheckAppVersionForUpdate();
        // A notification that opened this screen can pass its id, which is forwarded after login.
        if (getIntent().hasExtra("NOTIFICATION_ID"))
            NOTIFICATION_ID = getIntent().getIntExtra("NOTIFICATION_ID", 0);

        edtUsername = findViewById(R.id.login_username);
        edtPassword = findViewById(R.id.login_password);
        chkKeepLogin= findViewById(R.id.chkKeepLogin);

        btnLogin= findViewById(R.id.login_btnLogin);
        btnListUser= findViewById(R.id.btnListUser_login);
        btnQRCode= findViewById(R.id.btnQRCode_login);
        btnCancel= findViewById(R.id.btnCancel_login);

        //Remove tất cả các popup trong Util
        Common.DismissPopupWindow();
        //Get Support Info
        GetSupportInfo();

        //OnClick
        btnLogin.setOnClickListener(login_click);
        btnListUser.setOnClickListener(listuser_click);
        btnQRCode.setOnClickListener(qrcode_click);
        btnCancel.setOnClickListener(cancel_click);

        Common.setDrawableLeftForPreLollipop(edtUsername, R.drawable.username240, 60, 60, getBaseContext(), "DRAWABLE_LEFT");
        Common.setDrawableLeftForPreLollipop(edtPassword, R.drawable.password240, 60, 60, getBaseContext(), "DRAWABLE_LEFT");
    }
    /**
     * Looks the views up again rather than relying on the fields. Any exception is swallowed, so a
     * failed fill leaves the form as it was.
     */
    public void LoadUserInfo(String username,String password) {
        try {
            edtUsername = findViewById(R.id.login_username);
            edtPassword = findViewById(R.id.login_password);
            edtUsername.setText(username);
            edtPassword.setText(password);
        }catch (Exception ex){}
    }

    /**
     * Tries an automatic login from the "userdata" preferences. Offline it shows a toast and
     * returns false. Online it loads the saved data into Common, then returns false if keep-login
     * is off or either credential is empty. Otherwise it marks the attempt as automatic, starts
     * LoadData and returns true. A non-numeric UseridPref or a deserialize error is caught and
     * gives false.
     */
    private boolean CheckUserData(){
        try {
            if(Common.isOnline(getBaseContext())) {
                SharedPreferences appPrefs = getSharedPreferences("userdata", MODE_PRIVATE);
                // Common.lsUser is filled before the keep-login checks, defaulting to an empty
                // serialized list. The saved-user list and the upsert in LoadData therefore work
                // even when no automatic login follows.
                Common.lsUser = (ArrayList) ObjectSerializer.deserialize(appPrefs.getString("lsuser", ObjectSerializer.serialize(new ArrayList<UserItem>())));
                keeplogin = appPrefs.getBoolean("KeeploginPref", true);
                Common.Username = appPrefs.getString("UsernamePref", "");
                Common.Password = appPrefs.getString("PasswordPref", "");
                Common.UserID = Integer.parseInt(appPrefs.getString("UseridPref", "0"));
                Common.Token = appPrefs.getString("TokenPref", "");
                Common.Firebase_Client_Token = appPrefs.getString("Firebase_Client_Token_Pref", "");
                if (!keeplogin)
                    return false;
                if (Common.Username.length() == 0 || Common.Password.length() == 0)
                    return false;
                else {
                    // Must be set before LoadData runs so its failure branch restores the form
                    // from Common.Username.
                    button_login_click = false;

                    Common.GetUrlLogin();

                    new LoadData().execute(Common.GetUrlLogin());
                    return true;
                }
            }
            else {
                Common.ShowToast(getBaseContext(),getString(R.string.app_not_connected));
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Reads the whole body of a GET to strURL into one string, joining lines with no separator, so
     * a body with lines a and b comes back as ab. On IOException it logs the error and returns
     * whatever was read so far, possibly the empty string. Only a 60-second connect timeout is
     * set, and the reader is closed in finally.
     */
    private String getDataFromInter(String strURL) {
        String strResult = "";
        BufferedReader bufferedReader=null;
        try {
            URL url = new URL(strURL);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(60 * 1000);
            InputStream in = urlConnection.getInputStream();
            bufferedReader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                strResult += line;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return strResult;
    }

    /**
     * Fills Common.lsSupport from the support endpoint on a background thread, then shows the
     * company name and branch list on the main thread. The request is skipped when the list
     * already has entries, so the data is fetched once for as long as Common keeps it.
     */
    private void GetSupportInfo(){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObj;
                try {
                    if (Common.lsSupport==null || Common.lsSupport.size()<=0){
                        String json=Common.getDataFromInter(Common.GetUrlSupportInfo());
                        if (json!=null){
                            // The list is created before parsing. A malformed response leaves it
                            // empty, and the next call retries. A failure partway through the
                            // branch array keeps the entries added so far, which stops further
                            // fetches.
                            Common.lsSupport=new ArrayList<>();
                            jsonObj = new JSONObject(json);
                            String CompanyName= jsonObj.getString("CompanyName");
                            // Reading dsChiNhanh as a string and reparsing it accepts the branches
                            // whether they arrive as a nested array or as JSON text. Each branch
                            // becomes one SupportInfo that also carries the top-level CompanyName.
                            JSONArray arrChiNhanh=new JSONArray(jsonObj.getString("dsChiNhanh"));
                            if (arrChiNhanh.length()>0){
                                for (int i=0;i<arrChiNhanh.length();i++){
                                    jsonObj=arrChiNhanh.getJSONObject(i);
                                    SupportInfo obj = new SupportInfo();
                                    obj.setCompanyName(CompanyName);
                                    obj.setTenChiNhanh(jsonObj.getString("TenChiNhanh"));
                                    obj.setAddress(jsonObj.getString("DiaChi"));
                                    obj.setEmail(jsonObj.getString("Email"));
                                    obj.setHotline(jsonObj.getString("Hotline"));
                                    obj.setTechSupport(jsonObj.getString("TechSupport"));
                                    Common.lsSupport.add(obj);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.getMessage();
                }
                // Posted even when the fetch failed, so the check below handles the empty case.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing to show when the support info could not be loaded
                        if (Common.lsSupport==null || Common.lsSupport.size()<=0) return;
                        ListView lvSupport= findViewById(R.id.lvSupportInfo);
                        TextView tvCompany=findViewById(R.id.tvCompany_login);
                        // The header shows the company name of the first entry; every entry
                        // carries the same value.
                        tvCompany.setText(Common.lsSupport.get(0).getCompanyName());
                        support_adapter = new Login_Support_Adapter(Common.lsSupport, getBaseContext());
                        lvSupport.setAdapter(support_adapter);
                    }
                });
            }
        });
    }

    /**
     * Compares the installed versionCode with the server's VersionCode. When the server's is
     * higher and ActiveUpdate is 1, the Play Store page opens and this screen finishes without an
     * automatic login; otherwise CheckUserData runs. For example, installed 12 against server 13
     * with ActiveUpdate 1 opens the store. Server 13 with ActiveUpdate 0, or a failed first
     * request, continues to login.
     */
    private void CheckAppVersionForUpdate(){
        final String appPackageName = getPackageName();
        try
        {
            // If this lookup throws, neither the version check nor the automatic login starts, and
            // the user must log in by hand.
            PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(appPackageName, 0);
            final int versionCode = pInfo.versionCode;

            //Check version CH Play
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObj;
                    try {
                        String json=Common.getDataFromInter(Common.GetUrlAppVersion(appPackageName));
                        if (json!=null){
                            jsonObj = new JSONObject(json);
                            // VersionCodeLast and ActiveUpdate are static and start at 0. A failed
                            // request therefore keeps the values of an earlier check in this
                            // process, or 0 if none ran, and 0 never forces an update.
                            VersionCodeLast=jsonObj.getInt("VersionCode");
                            ActiveUpdate=jsonObj.getInt("ActiveUpdate");
                        }
                    } catch (Exception ex) {
                        ex.getMessage();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (versionCode < VersionCodeLast && ActiveUpdate==1){// Có phiên bản mới
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName))); //Go to Google Play
                                finish();
                            }
                            else CheckUserData();
                        }});
                }});

        }
        catch (ActivityNotFoundException anfe) {}
        catch (PackageManager.NameNotFoundException e) {}
    }

    /**
     * On API 33 and later, posting notifications needs a runtime grant. The prompt is shown each
     * time this screen is created while the permission is not granted; older versions skip it.
     */
    private void Request_POST_NOTIFICATIONS(){
        //Request POST_NOTIFICATIONS
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if(ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED){
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, REQUEST_MESSAGE_NOTIFICATION);
                }
            }
        }catch (Exception ex){}
    }
    //endregion

    //region OnClick Event

    private View.OnClickListener login_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only an empty username is rejected here; an empty password is still sent to the
            // server.
            if(Common.isOnline(getBaseContext())) {
                Common.Username = edtUsername.getText().toString();
                Common.Password = edtPassword.getText().toString();
                // Marks a manual attempt so a failure keeps what the user typed.
                button_login_click = true;
                keeplogin = chkKeepLogin.isChecked();

                if (Common.Username.length() == 0){
                    Toast.makeText(LoginActivity.this, R.string.login_username_empty, Toast.LENGTH_LONG).show();
                }
                else {
                    new LoadData().execute(Common.GetUrlLogin());
                }
            }
            else
                Common.ShowToast(getBaseContext(),getString(R.string.app_not_connected));
        }
    };

    private View.OnClickListener qrcode_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // With camera access the scanner opens at once. Otherwise permission is requested,
                // and onRequestPermissionsResult opens the scanner if it is granted.
                if(ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    startActivityForResult(new Intent(LoginActivity.this, BarcodeScanner.class), SELECT_QRCODE);
                }
                else{
                    ActivityCompat.requestPermissions(LoginActivity.this, new String[]{android.Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                }
            }catch (Exception ex){
                String s=ex.getMessage();
            }
        }
    };

    private View.OnClickListener listuser_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Errors while building the saved-user popup are swallowed, so the button then
                // does nothing.
                View view = findViewById(R.id.activity_login).getRootView();
                Common.ShowListUserPopup(LoginActivity.this, view, "activity_login");
            }catch (Exception ex) {}
        }
    };

    private View.OnClickListener cancel_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // finish is requested first, then moveTaskToBack sends the whole task to the
                // background.
                finish();//FINISH THE FIRST ACTIVITY
                moveTaskToBack(true);
            }catch (Exception ex) {}
        }
    };


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION:
                // An empty result array, which a cancelled prompt can produce, is ignored, as is a
                // denial.
                if (grantResults.length >= 1) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        startActivityForResult(new Intent(LoginActivity.this, BarcodeScanner.class), SELECT_QRCODE);
                }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == SELECT_QRCODE) {
                if (resultCode == RESULT_OK) {
                    // Expects the scanned text to be a username and a password. The text is
                    // trimmed, split on single spaces, and only the first two parts are used. A
                    // null data intent or missing extra throws, and the exception is swallowed.
                    // button_login_click keeps its last value here, so failure handling follows
                    // whichever path set it before.
                    String result = data.getStringExtra("qr_code").trim();
                    if (Common.isOnline(getBaseContext())) {
                        // Text that is empty after trimming is ignored with no message.
                        if (result.length()>0) {
                            String[] arrUserInfo = result.split(" ");
                            // For example "alice secret" logs in as alice, and "alice secret
                            // extra" ignores extra. "alice  secret" with two spaces yields an
                            // empty second part and the empty-field toast.
                            if (arrUserInfo.length>=2){
                                String Username=arrUserInfo[0];
                                String Password=arrUserInfo[1];
                                Common.Username = Username;
                                Common.Password = Password;
                                keeplogin = chkKeepLogin.isChecked();
                                if (Username.length() == 0 || Password.length() == 0)
                                    Toast.makeText(LoginActivity.this, R.string.login_username_empty, Toast.LENGTH_LONG).show();
                                else new LoadData().execute(Common.GetUrlLogin());
                            }
                            else Toast.makeText(LoginActivity.this, R.string.login_qrcode_invalid, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                        Common.ShowToast(getBaseContext(),getString(R.string.app_not_connected));
                }
            }
        }catch (Exception ex) {}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the app to the background instead of finishing this screen, and the event is
        // consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    //endregion

    //region Class
    @SuppressLint("StaticFieldLeak")
    private class LoadData extends AsyncTask<String, Void, String> {

        @SuppressLint("InflateParams")
        @Override
        protected void onPreExecute() {
            // The spinner is cancelable, but cancelling only hides it; the request and its result
            // handling still run.
            progressBar =new ProgressDialog(LoginActivity.this);
            progressBar.setCancelable(true);
            progressBar.setMessage("Loading ...");
            progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressBar.show();
        }

        //Interface with internet
        @Override
        protected String doInBackground(final String... params) {
            // Only the first URL is used; the body is returned as a string to onPostExecute on the
            // main thread.
            final String strURL = params[0];
            return Common.getDataFromInter(strURL);
        }
        //End Interface with internet

        //Update screen
        @Override
        protected void onPostExecute(String s) {
            try {
                // A null or empty body counts as a failed login, the same as a Status other than
                // OK.
                if (s!=null && s.length()>0){
                    JSONObject json = new JSONObject(s);
                    // A missing Status, or any missing field in the success branch, throws
                    // JSONException, which dismisses the spinner and shows the failure toast.
                    // Common fields set before the missing one keep their new values.
                    if (json.getString("Status").equals("OK")){
                        Common.UserID = json.getInt("Userid");
                        Common.Username = json.getString("Username");
                        Common.Password = json.getString("Password");
                        Common.Fullname = json.getString("Fullname");
                        status = json.getString("Status");
                        Locked = json.getBoolean("Locked");
                        Common.Token = json.getString("Token");
                        PhonenumberValid=json.getBoolean("Valid_phonenumber");
                        // A locked account gets only a toast; nothing is saved and this screen
                        // stays open.
                        if (!Locked) {
                            //region Set Var
                            SharedPreferences appPrefs = getSharedPreferences("userdata", MODE_PRIVATE);
                            SharedPreferences.Editor prefsEditor = appPrefs.edit();
                            // The session is saved even when keeplogin is false; CheckUserData
                            // reads the flag and skips the automatic login in that case.
                            prefsEditor.putBoolean("KeeploginPref", keeplogin);
                            prefsEditor.putString("UsernamePref", Common.Username);
                            prefsEditor.putString("PasswordPref", Common.Password);
                            prefsEditor.putString("UrlServicePref", Common.urlService);
                            prefsEditor.putString("TokenPref", Common.Token);
                            prefsEditor.putString("Firebase_Client_Token_Pref", Common.Firebase_Client_Token);
                            prefsEditor.putString("UseridPref", Integer.toString(Common.UserID));
                            //Lưu thông tin user đã đăng nhập
                            boolean userexits=false;
                            // Upserts the user in Common.lsUser by exact username. A matching
                            // entry is replaced, carrying the new password; otherwise the user is
                            // appended. Entries added here therefore stay unique per username.
                            UserItem userItem = new UserItem();
                            userItem.setUsername(Common.Username);
                            userItem.setPassword(Common.Password);
                            for (int i=0;i<Common.lsUser.size();i++){
                                if (Common.lsUser.get(i).getUsername().equals(Common.Username)){
                                    Common.lsUser.set(i,userItem);
                                    userexits = true;
                                    break;
                                }
                            }
                            if (!userexits) Common.lsUser.add(userItem);
                            String value = ObjectSerializer.serialize(Common.lsUser);
                            prefsEditor.putString("lsuser", value);
                            // commit writes synchronously, so the preferences are stored before
                            // this activity finishes.
                            prefsEditor.commit();

                            //endregion

                            if (PhonenumberValid){// Chuyển vào trang main
                                // Both success paths finish this activity after starting the next
                                // one, so Back from there does not return to login.
                                Intent mainActivity = new Intent(getApplicationContext(), MainActivity.class);

                                //Put NOTIFICATION_ID to Main Activity
                                mainActivity.putExtra("NOTIFICATION_ID", NOTIFICATION_ID);

                                startActivity(mainActivity);
                                finish();
                            }
                            else {
                                Intent intent = new Intent(getApplicationContext(), Activity_UserInfo.class);
                                startActivity(intent);
                                finish();
                            }
                        }
                        else{
                            Toast.makeText(LoginActivity.this, R.string.login_userlocked, Toast.LENGTH_LONG).show();
                        }
                    }
                    else{
                        Toast.makeText(LoginActivity.this, R.string.login_msgLoginFail, Toast.LENGTH_LONG).show();
                        // Only an automatic attempt refills the form: username from Common,
                        // password cleared, checkbox from the stored flag. A manual attempt keeps
                        // what was typed.
                        if (!button_login_click) {
                            edtUsername.setText(Common.Username);
                            edtPassword.setText("");
                            chkKeepLogin.setChecked(keeplogin);
                        }
                    }
                }
                else {
                    Toast.makeText(LoginActivity.this, R.string.login_msgLoginFail, Toast.LENGTH_LONG).show();
                    if (!button_login_click) {
                        edtUsername.setText(Common.Username);
                        edtPassword.setText("");
                        chkKeepLogin.setChecked(keeplogin);
                    }
                }
                // Reached on every outcome that throws no exception, including a locked account.
                if (progressBar != null && progressBar.isShowing())progressBar.dismiss();
            } catch (JSONException e) {
                if (progressBar != null && progressBar.isShowing()) progressBar.dismiss();
                Toast.makeText(LoginActivity.this, R.string.login_msgLoginFail, Toast.LENGTH_LONG).show();
            } catch (IOException e) { String strErr = e.getMessage(); }
        }
        //Update screen
    }
    //endregion
}
