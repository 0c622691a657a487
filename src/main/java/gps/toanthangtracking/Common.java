/*
 * Keeps the session in static fields that every screen reads and writes: the signed-in user and
 * token, the current vehicle, the screen-tag history, one shared popup, and caches of addresses
 * and vehicles. The GetUrl builders read UserID, Token and, for vehicle calls, VehID when they are
 * called, so SetParameterVehicle must run before a vehicle request is built. getDataFromInter is a
 * blocking GET; the methods here call it only from AsyncTask, a Timer or their own thread, and
 * they return to the UI thread through runOnUiThread before touching views. Every popup goes
 * through ShowPopup, which closes the previous one first. A relay command passes from RelayPopup
 * to SendCommand, then to RelayTimer's polling, and ends in ToastOnUi.
 */
package gps.toanthangtracking;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import gps.toanthangtracking.Adapter.ListUser_Adapter;
import gps.toanthangtracking.Adapter.ListVehicle_Expire_Adapter;
import gps.toanthangtracking.Adapter.Login_Support_Adapter;
import gps.toanthangtracking.Adapter.TrackingDetail_ListVehicle_Adapter;
import gps.toanthangtracking.Entity.SupportInfo;
import gps.toanthangtracking.Entity.VehicleExpire;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared state of the session (user, current vehicle, screen history, popup), the addresses of
 * the server calls, and the helpers and popups the screens use.
 */
public class Common {
    //region Properties
    public static Context thisContext;
    /**
     * Root view of the current screen, set by the screens as they appear (CameraND10 sets it in
     * onViewCreated).
     */
    public static View viewCurrent;
    public static String framelayout_current = "";
    /**
     * The only popup these helpers keep; DismissPopupWindow and ShowPopup act on whatever it
     * points to.
     */
    public static PopupWindow mPopupWindow;

    // Server addresses: system properties let a run point them at a local server
    public static String urlService = System.getProperty("gps.urlService", "http://127.0.0.1:8086/");
    public static String urlDirections = System.getProperty("gps.urlDirections", "http://127.0.0.1:8086/maps/api/directions/json");

    /**
     * Auth reads UserID and Token each time a URL is built, so a request built before login
     * carries the empty defaults.
     */
    public static String Username = "", Password = "", Fullname = "", Token = "", Firebase_Client_Token = "";
    public static int UserID = 0;

    // Current vehicle (SetParameterVehicle / ResetParameter)
    public static int VehID = 0, Delay = 10, IconIdx = 0;
    public static String TrackerID = "", Cph = "";
    /**
     * The last realtime details of the current vehicle; when it is null, ShowVehicleInfoPopup
     * shows empty fields.
     */
    public static JSONObject VehicleRealTime;

    public static Bitmap bitmap;
    public static String Video_Url = "";
    public static int isLiveOrPlayback = 0;
    /**
     * Resolved addresses keyed by lat and lng joined by "_", as Geocoding stores them.
     */
    public static HashMap<String, String> hash_Address = new HashMap<>();

    /**
     * Lists the popups bind to; lsVehicle doubles as a cache that ShowListVehiclePopup fills only
     * while it is empty.
     */
    public static ArrayList<UserItem> lsUser = new ArrayList<>();
    public static ArrayList<SupportInfo> lsSupport = new ArrayList<>();
    public static ArrayList<VehicleExpire> lsVehExp = new ArrayList<>();
    public static ArrayList<VehicleItem> lsVehicle = new ArrayList<>();
    /**
     * Kept static so the background vehicle load can refilter the adapter after the popup method
     * has returned.
     */
    public static TrackingDetail_ListVehicle_Adapter listVehicle_adapter;
    public static ListUser_Adapter listUser_adapter;

    /**
     * Screen history of MainActivity: tags in the order the screens were opened, last = current.
     */
    public static ArrayList<String> arrFragmentTag = new ArrayList<>();

    /**
     * The index into this array also selects the label in R.array.common_map_types, so that array
     * must list at least four names in this order.
     */
    private static final int[] MapTypes = {GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_SATELLITE,
            GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_TERRAIN};
    /**
     * Shared by every map screen, so a type picked on one map is applied on the next one that
     * calls SetMapType.
     */
    private static int MapTypeIdx = 0;
    /**
     * At most one relay poll runs; RelayTimer cancels the previous one before it starts a new one.
     */
    private static Timer relayTimer;
    // Status polls of a relay command: every 2 s, at most one minute
    private static final int RELAY_POLL_MAX = 30;
    //endregion

    //region Screen history
    public static void ResetArrFragment() {
        arrFragmentTag.clear();
    }

    public static void AddFragment(String tag) {
        arrFragmentTag.add(tag);
    }

    public static void RemoveFragment(String tag) {
        // Removes every copy of the tag, not only the last one: ["A","B","A"] with "A" leaves
        // ["B"].
        arrFragmentTag.removeAll(Collections.singleton(tag));
    }

    public static String GetFragmentLast() {
        int size = arrFragmentTag.size();
        // An empty history gives "" rather than an index error.
        return size > 0 ? arrFragmentTag.get(size - 1) : "";
    }

    public static String GetFragmentPrevious() {
        int size = arrFragmentTag.size();
        // Needs at least two entries: ["Main","Review"] gives "Main", and a single entry gives "".
        return size > 1 ? arrFragmentTag.get(size - 2) : "";
    }

    public static void SetParameterVehicle(int _VehID, int _Delay, String _TrackerID, String _Cph, int _IconIdx) {
        // Vehicle URLs built after this call carry the new VehID through AuthVehicle; builders
        // called earlier keep the old one.
        VehID = _VehID;
        Delay = _Delay;
        TrackerID = _TrackerID;
        Cph = _Cph;
        IconIdx = _IconIdx;
    }

    public static void ResetParameter() {
        // Back to no vehicle, with the default Delay of 10.
        SetParameterVehicle(0, 10, "", "", 0);
        // The next user's vehicles are loaded again
        lsVehicle = new ArrayList<>();
    }
    //endregion

    //region Helpers
    public static void ShowToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public static boolean isOnline(Context context) {
        // Gives false when the system reports no active network, as well as when one exists but is
        // not connected.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * GET of the address; the body with its line breaks left out, or "" when the request fails.
     */
    public static String getDataFromInter(String strURL) {
        // Blocks until the whole body is read, so callers must run it off the main thread, where
        // Android refuses network access. readLine drops the line breaks, and HttpURLConnection
        // throws on an error status, which also ends in "".
        StringBuilder strResult = new StringBuilder();
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(strURL).openConnection();
            // Only the connect timeout is set, to 60 s; reading uses the connection's default
            // timeout.
            urlConnection.setConnectTimeout(60 * 1000);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    strResult.append(line);
                }
            } finally {
                bufferedReader.close();
            }
        } catch (Exception e) {
            return "";
        }
        return strResult.toString();
    }

    public static String GetDateCurrent(String pattern) {
        // Locale.US keeps the digits ASCII whatever the phone's language is.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    public static String GetTimeCurrent() {
        return GetDateCurrent("HH:mm");
    }

    /**
     * "dd/MM/yyyy" (as the screens show dates) to "yyyy-MM-dd" (as the server takes them).
     */
    public static String ConvertDateBack(String date) {
        try {
            // SimpleDateFormat is lenient by default, so an out-of-range day rolls into the next
            // month instead of failing; text that cannot be parsed at all is returned unchanged.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new SimpleDateFormat("dd/MM/yyyy", Locale.US).parse(date));
        } catch (ParseException ex) {
            return date;
        }
    }

    /**
     * Whole days between two "yyyy-MM-dd HH:mm" or "yyyy-MM-dd HH:mm:ss" values, truncated; 0 when
     * one of them cannot be read.
     */
    public static int GetDaysBetweenTwoDateStr(String from, String to) {
        try {
            // The millisecond difference is divided by 86,400,000 and cast, which truncates toward
            // zero: from 10:00 on one day to 09:00 on the next is 23 h and gives 0. When to lies
            // before from, the result is negative.
            return (int) ((ParseDateTime(to).getTime() - ParseDateTime(from).getTime()) / (24 * 60 * 60 * 1000L));
        } catch (ParseException ex) {
            return 0;
        }
    }

    private static Date ParseDateTime(String value) throws ParseException {
        // "yyyy-MM-dd HH:mm" is exactly 16 characters, so a longer trimmed value, such as a
        // 19-character one with seconds, is read with the seconds pattern.
        SimpleDateFormat format = new SimpleDateFormat(value.trim().length() > 16 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm", Locale.US);
        // Days without daylight saving shifts
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(value.trim());
    }

    /**
     * Date picker opened on the TextView's date (today when it holds none); the pick is written
     * back as dd/MM/yyyy.
     */
    public static void showDatePickerDialog(Context context, final TextView textView) {
        Calendar calendar = Calendar.getInstance();
        try {
            // When the text does not parse, the calendar stays at now, so the dialog opens on
            // today.
            calendar.setTime(new SimpleDateFormat("dd/MM/yyyy", Locale.US).parse(textView.getText().toString()));
        } catch (ParseException ex) { }
        new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months run 0 to 11, hence the +1 for the shown month.
                textView.setText(String.format(Locale.US, "%02d/%02d/%04d", dayOfMonth, month + 1, year));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * 24-hour time picker opened on the TextView's time; the pick is written back as HH:mm.
     */
    public static void showTimePickerDialog(Context context, final TextView textView) {
        Calendar calendar = Calendar.getInstance();
        try {
            // Only the hour and minute of the parsed value are read below; the date part that
            // parsing sets is ignored.
            calendar.setTime(new SimpleDateFormat("HH:mm", Locale.US).parse(textView.getText().toString()));
        } catch (ParseException ex) { }
        new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                textView.setText(String.format(Locale.US, "%02d:%02d", hourOfDay, minute));
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
    }

    /**
     * Puts the drawable, drawn at width x height px, on the left ("DRAWABLE_LEFT") or on the right
     * ("DRAWABLE_RIGHT") of the TextView.
     */
    public static void setDrawableLeftForPreLollipop(TextView textView, int drawableRes, int width, int height, Context context, String position) {
        Drawable drawable = AppCompatResources.getDrawable(context, drawableRes);
        // setCompoundDrawables draws a drawable only at the bounds it carries, so these bounds set
        // its size in pixels.
        drawable.setBounds(0, 0, width, height);
        Drawable[] drawables = textView.getCompoundDrawables();
        // Any position other than "DRAWABLE_RIGHT" puts the drawable on the left, and the other
        // three sides keep their current drawables.
        if (position.equals("DRAWABLE_RIGHT")) {
            textView.setCompoundDrawables(drawables[0], drawables[1], drawable, drawables[3]);
        } else {
            textView.setCompoundDrawables(drawable, drawables[1], drawables[2], drawables[3]);
        }
    }

    /**
     * The address of a position from the server's GeoCoding call (the Geocoder is not used),
     * cached in hash_Address. Returns "" when it is unknown. The request runs on its own thread,
     * since screens also ask from the UI thread.
     */
    public static String getCompleteAddressString(Geocoder geocoder, final double lat, final double lng) {
        // The key joins the Double strings as they are, so 10.5 and 106.7 give "10.5_106.7";
        // positions that differ in any digit are cached separately.
        final String key = String.valueOf(lat) + "_" + String.valueOf(lng);
        if (hash_Address.containsKey(key)) {
            return hash_Address.get(key);
        }
        // A one-element array lets the worker thread write a result that this method reads after
        // join.
        final String[] address = {""};
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    address[0] = new JSONObject(getDataFromInter(GetUrl_GeoCoding(lat, lng, 0))).getString("Result");
                } catch (Exception ex) { }
            }
        });
        thread.start();
        try {
            // The caller waits for the reply anyway, for up to the connect timeout and any read
            // time; the separate thread keeps the network call off the UI thread.
            thread.join();
        } catch (InterruptedException ex) { }
        // An empty answer is not cached, so the same position is asked for again next time.
        if (address[0].length() > 0) {
            hash_Address.put(key, address[0]);
        }
        return address[0];
    }

    /**
     * Great-circle distance in metres (haversine).
     */
    public static double Distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // 6371000 m is the mean Earth radius; one degree of latitude along a meridian gives about
        // 111,195 m.
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public static double Round(double value, int places) {
        double factor = Math.pow(10, places);
        // Round(1.2345, 2) gives 123.45 after scaling, which Math.round turns into 123, so the
        // result is 1.23.
        return Math.round(value * factor) / factor;
    }

    /**
     * Hex digest (lowercase) of the UTF-8 text; "" when the algorithm is unknown.
     */
    public static String GetHash256(String text, String algorithm) {
        try {
            StringBuilder hex = new StringBuilder();
            // With a Byte argument, %02x prints negative values as unsigned, so -1 becomes "ff"
            // and every byte gives two characters.
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"))) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (Exception ex) {
            // Any failure, including an unknown algorithm name, gives "".
            return "";
        }
    }

    /**
     * Drawable id of the car icon: running (velocity above 0) or stopped.
     */
    public static int GetCarID(Context context, String defType, int velocity, int angle, int IconIdx) {
        // Only the sign of velocity chooses the icon: 0 or less gives car_stop.
        return velocity > 0 ? R.drawable.car_run : R.drawable.car_stop;
    }

    /**
     * toggle false applies the map type kept here; true steps to the next of normal, satellite,
     * hybrid and terrain. The button shows the type's name.
     */
    public static void SetMapType(Button button, GoogleMap map, boolean toggle) {
        if (toggle) {
            // Wraps around: from index 3 (terrain) the next step goes back to 0 (normal).
            MapTypeIdx = (MapTypeIdx + 1) % MapTypes.length;
        }
        // With no map only the button label changes, and the index is still kept for the next map.
        if (map != null) {
            map.setMapType(MapTypes[MapTypeIdx]);
        }
        button.setText(button.getResources().getStringArray(R.array.common_map_types)[MapTypeIdx]);
    }

    /**
     * Moves the marker in a straight line from one position to the other over duration ms.
     */
    public static void animatedMarker(final LatLng from, final LatLng to, final Marker marker, final int duration) {
        // The handler runs on the main looper because Maps markers must be moved on the main
        // thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        final long start = SystemClock.uptimeMillis();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // t is the elapsed fraction of duration, capped at 1: after 250 ms of 1000 the
                // marker is a quarter of the way. A duration of 0 or less jumps straight to the
                // end.
                float t = duration > 0 ? Math.min(1f, (float) (SystemClock.uptimeMillis() - start) / duration) : 1f;
                marker.setPosition(new LatLng(from.latitude + (to.latitude - from.latitude) * t,
                        from.longitude + (to.longitude - from.longitude) * t));
                if (t < 1f) {
                    // About 16 ms between steps gives close to 60 updates a second, until t
                    // reaches 1.
                    handler.postDelayed(this, 16);
                }
            }
        });
    }

    public static void RemoveRelayTimer() {
        if (relayTimer != null) {
            // A cancelled Timer cannot schedule again, so the field is cleared and RelayTimer
            // creates a new one.
            relayTimer.cancel();
            relayTimer.purge();
            relayTimer = null;
        }
    }

    public static void DismissPopupWindow() {
        // Dismissing only a showing popup lets this be called at any time, even when nothing is
        // open.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * Saves the picture into the shared Pictures collection (PNG when the name ends in .png, else
     * JPEG) and tells the user.
     */
    public void saveImage(Activity activity, Bitmap image, String filename) {
        try {
            // The extension check ignores case, so ".PNG" also saves as PNG.
            boolean png = filename.toLowerCase(Locale.US).endsWith(".png");
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
            values.put(MediaStore.Images.Media.MIME_TYPE, png ? "image/png" : "image/jpeg");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // RELATIVE_PATH exists only from Android 10 (Q); older versions let MediaStore
                // choose the folder.
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            }
            // If insert returns no Uri, opening the stream fails and the catch shows the error
            // toast instead.
            Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            OutputStream out = activity.getContentResolver().openOutputStream(uri);
            try {
                // Quality 100 matters only for JPEG; PNG compression is lossless and ignores it.
                image.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
            } finally {
                out.close();
            }
            ShowToast(activity, activity.getString(R.string.common_image_saved) + " " + filename);
        } catch (Exception ex) {
            ShowToast(activity, activity.getString(R.string.common_image_save_error));
        }
    }

    /**
     * Tells the server to close the vehicle's live stream; the reply is not needed.
     */
    public void CloseRTMP(Activity activity) {
        // The URL is built on the calling thread, so it carries the VehID current at the moment of
        // the call.
        final String url = urlService + "CloseStream?" + Auth() + "&vehid=" + Encode(VehID);
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                getDataFromInter(url);
            }
        });
    }
    //endregion

    //region Popups
    private static void ShowPopup(View content, View anchor) {
        // Closing the previous popup first means mPopupWindow never loses track of an open one.
        DismissPopupWindow();
        // Focusable, with a background: Back and a touch outside close it
        mPopupWindow = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOutsideTouchable(true);
        // The anchor only supplies the window; the popup is centred in that window, not on the
        // anchor.
        mPopupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }

    private static void FilterOnTyping(EditText editText, final Filterable adapter) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change of the text reruns the adapter's filter with the whole current text.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });
    }

    /**
     * Saved accounts; a pick fills the login form.
     */
    public static void ShowListUserPopup(final Activity activity, View view, final String screen) {
        View content = LayoutInflater.from(activity).inflate(R.layout.popup_listuser, null);
        ListView lvUser = content.findViewById(R.id.lv_popup_listuser);
        listUser_adapter = new ListUser_Adapter(lsUser, activity);
        lvUser.setAdapter(listUser_adapter);
        FilterOnTyping(content.findViewById(R.id.ed_popup_listuser), listUser_adapter);
        lvUser.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                UserItem user = listUser_adapter.getItem(position);
                // Only the login screen acts on a pick; from any other screen a pick just closes
                // the popup.
                if (screen.equals("activity_login")) {
                    ((LoginActivity) activity).LoadUserInfo(user.getUsername(), user.getPassword());
                }
                DismissPopupWindow();
            }
        });
        ShowPopup(content, view);
    }

    /**
     * The company's branches with their contacts, over the current screen.
     */
    public static void ShowSupportInfo() {
        // thisContext must hold an Activity at this point; the screens set it in onCreateView.
        Activity activity = (Activity) thisContext;
        View content = LayoutInflater.from(activity).inflate(R.layout.popup_support, null);
        // The company name comes from the first entry; with an empty list the layout's own text
        // stays.
        if (lsSupport.size() > 0) {
            ((TextView) content.findViewById(R.id.tv_popup_support_company)).setText(lsSupport.get(0).getCompanyName());
        }
        ((ListView) content.findViewById(R.id.lv_popup_support)).setAdapter(new Login_Support_Adapter(lsSupport, activity));
        // The decor view serves as the anchor, so the popup is centred on the whole window.
        ShowPopup(content, activity.getWindow().getDecorView());
    }

    public static void ShowListVehicleExpirePopup(Activity activity, View view, FragmentManager fragmentManager, String screen) {
        View content = LayoutInflater.from(activity).inflate(R.layout.popup_listvehicle_expire, null);
        ((ListView) content.findViewById(R.id.lv_popup_vehexp)).setAdapter(new ListVehicle_Expire_Adapter(lsVehExp, activity));
        ShowPopup(content, view);
    }

    /**
     * The user's vehicles, filtered by plate; a pick becomes the current vehicle of the screen
     * that opened the list (screenKey).
     */
    public static void ShowListVehiclePopup(final Activity activity, View view, final FragmentManager fragmentManager, final String screenKey) {
        View content = LayoutInflater.from(activity).inflate(R.layout.popup_listvehicle, null);
        ListView lvVehicle = content.findViewById(R.id.lv_popup_listvehicle);
        final EditText edSearch = content.findViewById(R.id.ed_popup_listvehicle);
        listVehicle_adapter = new TrackingDetail_ListVehicle_Adapter(lsVehicle, activity);
        lvVehicle.setAdapter(listVehicle_adapter);
        FilterOnTyping(edSearch, listVehicle_adapter);
        lvVehicle.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                VehicleItem item = listVehicle_adapter.getItem(position);
                // The item's OwnNo becomes TrackerID of the current vehicle.
                SetParameterVehicle(item.getVehID(), item.getDelay(), item.getOwnNo(), item.getCph(), item.getIconIdx());
                DismissPopupWindow();
                // Runs after SetParameterVehicle, because the screens below read the new VehID and
                // Cph from these fields.
                SelectVehicle(activity, fragmentManager, screenKey);
            }
        });
        ShowPopup(content, view);

        // The server is asked only when nothing is cached; otherwise the popup shows the list
        // loaded earlier.
        if (lsVehicle.size() == 0) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    final ArrayList<VehicleItem> list = new ArrayList<>();
                    try {
                        // A missing key or bad JSON ends the loop, but the items already added
                        // stay: if the third element lacks "Delay", the first two are still shown.
                        JSONArray arrVeh = new JSONArray(getDataFromInter(GetUrlOnlineTracking()));
                        for (int i = 0; i < arrVeh.length(); i++) {
                            JSONObject jsonObj = arrVeh.getJSONObject(i);
                            VehicleItem obj = new VehicleItem();
                            obj.setVehID(jsonObj.getInt("VehID"));
                            obj.setCph(jsonObj.getString("Cph"));
                            obj.setOwnNo(jsonObj.getString("OwnNo"));
                            obj.setExpired(jsonObj.getInt("Expire"));
                            obj.setVehStatusApp(jsonObj.getString("strStatus"));
                            obj.setDelay(jsonObj.getInt("Delay"));
                            obj.setIconIdx(jsonObj.getInt("IconIdx"));
                            obj.setIsRun(jsonObj.getInt("isRun"));
                            list.add(obj);
                        }
                    } catch (Exception ex) {
                        ex.getMessage();
                    }
                    // Adapters and views may only change on the UI thread, so the result is handed
                    // over there.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An empty result leaves lsVehicle empty, so the next opening of the
                            // popup asks again.
                            if (list.size() > 0) {
                                lsVehicle = list;
                                // Shows the loaded list through the text already typed
                                listVehicle_adapter.getFilter().filter(edSearch.getText().toString());
                            }
                        }
                    });
                }
            });
        }
    }

    private static void SelectVehicle(Activity activity, FragmentManager fragmentManager, String screenKey) {
        // Each key reaches its screen through the fragment tag; an unknown key, or a screen that
        // is no longer found, leaves only the new current vehicle set.
        if (screenKey.equals("trackingdetail")) {
            // A new TrackingDetail for the picked vehicle replaces the current one
            RemoveFragment("TrackingDetail");
            ((MainActivity) activity).TrackingDetail(VehID, Delay, TrackerID, Cph, IconIdx);
        } else if (screenKey.equals("review")) {
            Review fragment = (Review) fragmentManager.findFragmentByTag("Review");
            if (fragment != null) fragment.LoadParameter(VehID, Cph);
        } else if (screenKey.equals("reporttotal")) {
            ReportTotal fragment = (ReportTotal) fragmentManager.findFragmentByTag("ReportTotal");
            if (fragment != null) fragment.LoadParameter(VehID, Cph);
        } else if (screenKey.equals("thongkehanhtrinh")) {
            ThongKeHanhTrinh fragment = (ThongKeHanhTrinh) fragmentManager.findFragmentByTag("ThongKeHanhTrinh");
            if (fragment != null) fragment.LoadParameter(VehID, Cph);
        } else if (screenKey.equals("findvehicle")) {
            FindVehicle fragment = (FindVehicle) fragmentManager.findFragmentByTag("FindVehicle");
            if (fragment != null) fragment.LoadParameter(VehID, Cph);
        }
    }

    /**
     * The last details TrackingDetail received (VehicleRealTime) with the given address.
     */
    public static void ShowVehicleInfoPopup(Activity activity, View view, String address) {
        View content = LayoutInflater.from(activity).inflate(R.layout.popup_vehicleinfo, null);
        // optString on the empty object gives "" for each field, so the text is still built.
        JSONObject json = VehicleRealTime != null ? VehicleRealTime : new JSONObject();
        String info = activity.getString(R.string.common_info_cph) + " " + Cph
                + "\n" + activity.getString(R.string.common_info_time) + " " + json.optString("LastTime")
                + "\n" + activity.getString(R.string.common_info_status) + " " + json.optString("TrangThaiXe")
                + "\n" + activity.getString(R.string.common_info_engine) + " " + json.optString("Engine")
                + "\n" + activity.getString(R.string.common_info_distance) + " " + json.optString("QuangDuongDiTrongNgay")
                + "\n" + activity.getString(R.string.onl_Address) + " " + address;
        ((TextView) content.findViewById(R.id.tv_popup_vehicleinfo)).setText(info);
        ShowPopup(content, view);
    }

    /**
     * A camera picture with its time, camera and address; the picture and the address are
     * fetched in the background.
     */
    public void ShowImagePopup(Activity activity, View view, String time, int camId, double lat, double lng, String url) {
        View content = LayoutInflater.from(activity).inflate(R.layout.popup_image, null);
        ((TextView) content.findViewById(R.id.tv_popup_image_time)).setText(activity.getString(R.string.common_info_time) + " " + time);
        ((TextView) content.findViewById(R.id.tv_popup_image_camera)).setText(activity.getString(R.string.common_info_camera) + " " + camId);
        // Geocoding writes the prefix and the address into the TextView once it has the address.
        new Geocoding(content.findViewById(R.id.tv_popup_image_address), activity.getString(R.string.onl_Address) + " ", lat, lng, 0);
        new DownloadImageFromInternet(activity, content.findViewById(R.id.img_popup_image), false).execute(url);
        // The popup is shown at once; the picture and the address fill in when their requests
        // finish.
        ShowPopup(content, view);
    }

    /**
     * Engine off / engine on, and the find-car alarm when find_alarm_car is 1.
     */
    public static void RelayPopup(final Activity activity, View view, FragmentManager fragmentManager, String screen, int find_alarm_car) {
        View content = LayoutInflater.from(activity).inflate(R.layout.popup_relay, null);
        View.OnClickListener command_click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DismissPopupWindow();
                // The tag holds the command name that is sent as the command parameter.
                SendCommand(activity, (String) v.getTag());
            }
        };
        Button btnOff = content.findViewById(R.id.btn_popup_relay_engine_off);
        btnOff.setTag("engine_off");
        btnOff.setOnClickListener(command_click);
        Button btnOn = content.findViewById(R.id.btn_popup_relay_engine_on);
        btnOn.setTag("engine_on");
        btnOn.setOnClickListener(command_click);
        Button btnFind = content.findViewById(R.id.btn_popup_relay_find_car);
        btnFind.setTag("find_car");
        btnFind.setOnClickListener(command_click);
        // GONE also removes the button's space from the layout.
        btnFind.setVisibility(find_alarm_car == 1 ? View.VISIBLE : View.GONE);
        ShowPopup(content, view);
    }

    /**
     * Sends the command to the current vehicle, then polls its status every 2 s until the device
     * answers (4 done, 0 or 2 failed) or RELAY_POLL_MAX polls went by.
     */
    private static void SendCommand(final Activity activity, final String command) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // If Code is not 1, the server's Msg is shown; an exception, including an empty
                // reply, shows the relay error instead.
                String msg = "";
                try {
                    JSONObject json = new JSONObject(getDataFromInter(urlService + "SendCommand?" + Auth()
                            + "&vehid=" + Encode(VehID) + "&command=" + Encode(command)));
                    msg = json.getString("Msg");
                    if (json.getInt("Code") == 1) {
                        msg = activity.getString(R.string.common_relay_sent);
                        // Only an accepted command starts polling, with the TrackerID and
                        // SerialNumber taken from the reply.
                        RelayTimer(activity, json.getString("TrackerID"), json.getInt("SerialNumber"));
                    }
                } catch (Exception ex) {
                    msg = activity.getString(R.string.common_relay_error);
                }
                // This runs on a background thread, so the toast must go through the UI thread.
                ToastOnUi(activity, msg);
            }
        });
    }

    private static void RelayTimer(final Activity activity, final String trackerId, final int serial) {
        // A new command's polling replaces an older one that is still running.
        RemoveRelayTimer();
        relayTimer = new Timer();
        relayTimer.schedule(new TimerTask() {
            // The counter lives in the task, so each command starts again from zero.
            int polls = 0;

            @Override
            public void run() {
                polls++;
                try {
                    JSONObject json = new JSONObject(getDataFromInter(GetUrlCheckCommandStatus(trackerId, serial)));
                    int status = json.getInt("Status");
                    // 4, 0 and 2 end the polling; any other status waits for the next tick.
                    if (status == 4 || status == 0 || status == 2) {
                        RemoveRelayTimer();
                        ToastOnUi(activity, json.getString("Result"));
                        return;
                    }
                } catch (Exception ex) {
                    // A failed or unreadable poll still counts toward RELAY_POLL_MAX.
                    ex.getMessage();
                }
                // The 30th poll comes about 60 s after the command was sent.
                if (polls >= RELAY_POLL_MAX) {
                    RemoveRelayTimer();
                    ToastOnUi(activity, activity.getString(R.string.common_relay_timeout));
                }
            }
        }, 2000, 2000);
    }

    private static void ToastOnUi(final Activity activity, final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ShowToast(activity, msg);
            }
        });
    }
    //endregion

    //region Url
    private static String Encode(Object value) {
        try {
            // String.valueOf lets numbers go in as well: 10.5 becomes "10.5", and a space in text
            // becomes "+".
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return "";
        }
    }

    private static String Auth() {
        return "userid=" + Encode(UserID) + "&token=" + Encode(Token);
    }

    private static String AuthVehicle() {
        // Carries the VehID current when the URL is built.
        return Auth() + "&vehid=" + Encode(VehID);
    }

    public static String GetUrlLogin() {
        // Username, Password and Firebase_Client_Token must be set before this is built.
        return urlService + "Login?username=" + Encode(Username) + "&password=" + Encode(Password)
                + "&firebasetoken=" + Encode(Firebase_Client_Token);
    }

    public static String GetUrlSupportInfo() {
        return urlService + "SupportInfo";
    }

    public static String GetUrlAppVersion(String packageName) {
        return urlService + "AppVersion?package=" + Encode(packageName);
    }

    public static String GetUrlOnlineTracking() {
        return urlService + "OnlineTracking?" + Auth();
    }

    public static String GetUrlVehicleExpire() {
        return urlService + "VehicleExpire?" + Auth();
    }

    public static String GetUrl_GeoCoding(double lat, double lng, int type) {
        return urlService + "GeoCoding?" + Auth() + "&lat=" + Encode(lat) + "&lng=" + Encode(lng) + "&type=" + Encode(type);
    }

    public static String GetUrlTrackingDetail() {
        return urlService + "TrackingDetail?" + AuthVehicle();
    }

    public static String GetUrlVehicleLock(int _VehID, int lock) {
        // Uses the VehID passed in, not the current vehicle.
        return urlService + "VehicleLock?" + Auth() + "&vehid=" + Encode(_VehID) + "&lock=" + Encode(lock);
    }

    public static String GetUrlReView(String from, String to) {
        return urlService + "ReView?" + AuthVehicle() + "&from=" + Encode(from) + "&to=" + Encode(to);
    }

    public static String GetUrlReportTotal(String from, String to) {
        return urlService + "ReportTotal?" + AuthVehicle() + "&from=" + Encode(from) + "&to=" + Encode(to);
    }

    public static String GetUrlThongKeHanhTrinh(String from, String to) {
        return urlService + "ThongKeHanhTrinh?" + AuthVehicle() + "&from=" + Encode(from) + "&to=" + Encode(to);
    }

    public static String GetUrlNotificationType() {
        return urlService + "NotificationType?" + Auth();
    }

    public static String GetUrlSettingSave(String ids) {
        return urlService + "SettingSave?" + Auth() + "&ids=" + Encode(ids);
    }

    public static String GetUrlNotificationCenter(String from, String to) {
        return urlService + "NotificationCenter?" + Auth() + "&from=" + Encode(from) + "&to=" + Encode(to);
    }

    public static String GetUrlUserInfor() {
        return urlService + "UserInfor?" + Auth();
    }

    public static String GetUrlUpdateUserInfor(String fullname, String email, String phone, String mst, String address, String plate) {
        return urlService + "UpdateUserInfor?" + Auth() + "&fullname=" + Encode(fullname) + "&email=" + Encode(email)
                + "&phone=" + Encode(phone) + "&mst=" + Encode(mst) + "&address=" + Encode(address) + "&plate=" + Encode(plate);
    }

    public static String GetUrlChangePassword(String passwordCur, String passwordNew) {
        return urlService + "ChangePassword?" + Auth() + "&oldpassword=" + Encode(passwordCur) + "&newpassword=" + Encode(passwordNew);
    }

    public static String GetUrlLastPosition() {
        return urlService + "LastPosition?" + AuthVehicle();
    }

    /**
     * origin and destination are "lat,lng".
     */
    public static String GetUrlDirections(String origin, String destination) {
        // The key is read through thisContext, so a screen must have set it first.
        return urlDirections + "?origin=" + Encode(origin) + "&destination=" + Encode(destination)
                + "&key=" + Encode(thisContext.getString(R.string.google_maps_key_directions));
    }

    /**
     * FenceID 0 gives all of the user's fences.
     */
    public static String GetUrl_GetFence(int FenceID) {
        return urlService + "GetFence?" + Auth() + "&fenceid=" + Encode(FenceID);
    }

    public static String GetUrl_FenceDelete(int FenceID) {
        return urlService + "FenceDelete?" + Auth() + "&fenceid=" + Encode(FenceID);
    }

    /**
     * FenceID 0 adds a new fence.
     */
    public static String GetUrl_FenceUpdate(int FenceID, String Name, int Type, double Lat, double Lng, double R,
                                            String List_LatLng, int Alert_In, int Alert_Out, int Active) {
        // Doubles are encoded by their string form, so R of 500 is sent as "500.0".
        return urlService + "FenceUpdate?" + Auth() + "&fenceid=" + Encode(FenceID) + "&name=" + Encode(Name)
                + "&type=" + Encode(Type) + "&lat=" + Encode(Lat) + "&lng=" + Encode(Lng) + "&r=" + Encode(R)
                + "&listlatlng=" + Encode(List_LatLng) + "&alertin=" + Encode(Alert_In) + "&alertout=" + Encode(Alert_Out)
                + "&active=" + Encode(Active);
    }

    public static String GetUrlRequestStreamVideo(int CamID, int type) {
        return urlService + "RequestStreamVideo?" + AuthVehicle() + "&camid=" + Encode(CamID) + "&type=" + Encode(type);
    }

    public static String GetUrlCheckCommandStatus(String trackerId, int serial) {
        // trackerId and serial are the values SendCommand received when the command was accepted.
        return urlService + "CheckCommandStatus?" + Auth() + "&trackerid=" + Encode(trackerId) + "&serial=" + Encode(serial);
    }

    public static String GetUrl_RequestCommandPlayback(int type, String filenames) {
        return urlService + "RequestCommandPlayback?" + AuthVehicle() + "&type=" + Encode(type) + "&filenames=" + Encode(filenames);
    }

    public static String GetUrlGetFileList(String trackerId, String from, String to) {
        return urlService + "GetFileList?" + Auth() + "&trackerid=" + Encode(trackerId) + "&from=" + Encode(from) + "&to=" + Encode(to);
    }

    public static String GetUrl_GetImage(String from, String to) {
        return urlService + "GetImage?" + AuthVehicle() + "&from=" + Encode(from) + "&to=" + Encode(to);
    }
    //endregion
}
