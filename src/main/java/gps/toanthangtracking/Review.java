/*
 * Plays back a vehicle's recorded route on a Google map for a date and time range the user picks.
 * Search reads the four date and time fields, builds a URL through Common, fetches JSON in an
 * AsyncTask and parses it into lsReview, whose last entry is a status and summary record rather
 * than a point. If that record passes CheckDataValid, the route is drawn as a blue polyline with
 * stop and lost-signal markers. Run starts a java.util.Timer that posts ChayLoTrinh to the UI
 * thread, and each tick moves a playback marker one point along. The tick period delay, the index
 * posArr and the flags running and dangvelai are shared by the buttons and by the lifecycle
 * methods that pause and resume playback.
 */
package gps.toanthangtracking;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import gps.toanthangtracking.Entity.Review_Entity;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that hosts a child SupportMapFragment and receives the map through OnMapReadyCallback,
 * so every map operation waits until onMapReady has stored mMap.
 */
@SuppressWarnings("deprecation")
public class Review extends Fragment implements OnMapReadyCallback {

    private SupportMapFragment mapFragment;
    /**
     * Null until onMapReady runs, and set back to null in onDestroyView and onDestroy.
     */
    protected GoogleMap mMap;
    /**
     * Playback marker. While it is null, the next tick creates a fresh marker and zooms to it
     * instead of animating from the previous point; a playback reset sets it back to null.
     */
    private Marker currentMarker = null;
    /**
     * Vehicle whose route is shown; 0 means none chosen, and LoadParameter fills it together with
     * Cph.
     */
    private int VehID = 0;
    private String Cph = "";
    /**
     * Null before the first reply and after a parse failure; otherwise route points followed by
     * one trailing status record.
     */
    private ArrayList<Review_Entity> lsReview = null;
    /**
     * True only while the timer is ticking; a pause or a reset clears it.
     */
    private boolean running = false;
    /**
     * Milliseconds between ticks, also used as the length of each marker and camera animation. It
     * starts at 200, and the speed buttons scale it up or down by a third.
     */
    private int delay = 200;
    /**
     * Index of the next point to play. Playback ends when it reaches size - 1, so the trailing
     * status record is never played.
     */
    private int posArr = 0;
    private Timer myTimer;
    /**
     * True when playback should restart in onResume; it is cleared on pause, finish, search, reset
     * or a tick error.
     */
    private boolean dangvelai = false;
    private Polyline line;
    private Geocoder geocoder;
    ProgressDialog progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container's context is stored in shared state and used by every toast and picker in
        // this file, so the container must not be null here.
        Common.thisContext = container.getContext();
        // The child fragment manager is used, so the map fragment belongs to this fragment and is
        // looked up inside its layout.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_review);
        // A map fragment may already be attached under R.id.map_review, for example after the
        // fragment is recreated. A new one is created and committed only when none is found; the
        // map is asked for either way, since onDestroyView dropped the earlier one.
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            getChildFragmentManager().beginTransaction().replace(R.id.map_review, mapFragment).commit();
        }
        mapFragment.getMapAsync(this);
        return inflater.inflate(R.layout.fragment_review, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final TextView tvCph = view.findViewById(R.id.tvcph_review);
        tvCph.setOnClickListener(Car_click);

        Button btnSearch = view.findViewById(R.id.btnsearch_review);
        btnSearch.setOnClickListener(search_click);

        Button btnRun = view.findViewById(R.id.btnrun_review);
        btnRun.setOnClickListener(run_click);

        final Button btnMapType = view.findViewById(R.id.btnMapType_review);
        btnMapType.setOnClickListener(maptype_click);

        TextView tvfromdate = view.findViewById(R.id.tvfromdate_review);
        tvfromdate.setOnClickListener(fromdate_click);

        TextView tvfromtime = view.findViewById(R.id.tvfromtime_review);
        tvfromtime.setOnClickListener(fromtime_click);

        TextView tvtodate = view.findViewById(R.id.tvtodate_review);
        tvtodate.setOnClickListener(todate_click);

        TextView tvtotime = view.findViewById(R.id.tvtotime_review);
        tvtotime.setOnClickListener(totime_click);

        // Default range runs from midnight today to the current time today.
        tvfromtime.setText("00:00");
        tvfromdate.setText(Common.GetDateCurrent("dd/MM/yyyy"));
        tvtodate.setText(Common.GetDateCurrent("dd/MM/yyyy"));
        tvtotime.setText(Common.GetTimeCurrent());

        Button btnDes = view.findViewById(R.id.btnDes_review);
        btnDes.setOnClickListener(des_click);

        Button btnInc = view.findViewById(R.id.btnInc_review);
        btnInc.setOnClickListener(inc_click);

        // Both panels start hidden: a successful search shows the info panel, and Run shows the
        // speed panel.
        ShowHideInfoReview(0);
        ShowHideSpeed(0);

        // Publishes this screen's key and root view in Common's shared state.
        Common.framelayout_current = "review";
        Common.viewCurrent = getView();

        Common.DismissPopupWindow();

        Common.setDrawableLeftForPreLollipop(tvCph, R.drawable.dropdown, 60, 60, Common.thisContext, "DRAWABLE_RIGHT");
    }

    /**
     * Runs once the map is available and reads views through getView(), so the fragment's view
     * must still exist. It applies the map type, opens on a wide view at zoom 5, loads the default
     * vehicle and raises the overlay panels.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        Button btnMapType = getView().findViewById(R.id.btnMapType_review);
        // Passes false here, while the map-type button passes true.
        Common.SetMapType(btnMapType, mMap, false);

        //Camera focus to CAU HIEN LUONG
        LatLng CauHienLuong = new LatLng(17.004191, 107.051362);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(CauHienLuong, 5));

        // A zero id makes LoadParameter take the vehicle already selected in Common.
        LoadParameter(0, "");

        //Bring lên trên map
        LinearLayout ll = getView().findViewById(R.id.ll_info_review);
        // The map is attached after the layout is inflated, so the overlay panels are raised again
        // to stay drawn above it.
        ll.bringToFront();

        LinearLayout ll_f_review = getView().findViewById(R.id.ll_f_review);
        ll_f_review.bringToFront();
    }

    /**
     * Registers a global layout listener that is never removed, so the split between map and info
     * table is recomputed on every layout pass of the frame.
     */
    private void Resize(final int heightTblInfo) {
        final FrameLayout layout = getView().findViewById(R.id.ReView);
        ViewTreeObserver observer = layout.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ResizeTableInfo(getView(), layout, heightTblInfo);
            }
        });
    }

    /**
     * Splits the frame between map and table by layout weight. For example, a 300 px table in a
     * 1200 px frame gives an info weight of 0.25 and a map weight of 0.75. heighView is a double,
     * so the division is done in floating point. Any exception leaves the old layout unchanged.
     */
    private void ResizeTableInfo(View view, FrameLayout layout, int heightTblInfo) {
        try {
            double heighView = layout.getHeight();
            double heightInfo = Common.Round(heightTblInfo / heighView, 2);
            double heightMap = 1 - heightInfo;

            LinearLayout fl = view.findViewById(R.id.mapInfo_review);
            fl.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 0, (float) heightMap));

            LinearLayout lila_param = view.findViewById(R.id.tblInfo_review);
            lila_param.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 0, (float) heightInfo));

        } catch (Exception ex) { }
    }

    /**
     * A positive _VehID replaces the vehicle with the one passed in; any other value falls back to
     * Common.VehID and Common.Cph. The label is updated only when the resulting id is positive, so
     * with no vehicle it keeps its previous text.
     */
    public void LoadParameter(int _VehID, String _Cph) {
        if (_VehID > 0) { //Ban duoc thay doi cph trong lan nhan Ao sau no khac cph hien tai (VD Cph vua Click Ao khong phai la Cph mac dinh VehID - Cph In Common.class)
            VehID = _VehID;
            Cph = _Cph;
        } else { //Khong thay doi cph trong lan nhan Ao sau, su dung cph hien tai (VD Cph hien tai la cph mac dinh VehID - Cph In Common.class ban dau)
            VehID = Common.VehID;
            Cph = Common.Cph;
        }

        if (VehID > 0) {
            TextView tvCph = getView().findViewById(R.id.tvcph_review);
            tvCph.setText(Cph);
        }
    }

    /**
     * Joins each date field, converted by Common.ConvertDateBack, with its time field and a space,
     * then starts the download. Any exception is swallowed, and in that case no request starts.
     */
    private void GetData() {
        try {
            TextView tvfromdate = getView().findViewById(R.id.tvfromdate_review);
            TextView tvfromtime = getView().findViewById(R.id.tvfromtime_review);

            TextView tvtodate = getView().findViewById(R.id.tvtodate_review);
            TextView tvtotime = getView().findViewById(R.id.tvtotime_review);


            String fromDateTime = tvfromdate.getText().toString();
            fromDateTime = Common.ConvertDateBack(fromDateTime) + " " + tvfromtime.getText().toString();

            String toDateTime = tvtodate.getText().toString();
            toDateTime = Common.ConvertDateBack(toDateTime) + " " + tvtotime.getText().toString();

            Common.GetUrlReView(fromDateTime, toDateTime);

            //Load data online
            new LoadDataReView().execute(Common.GetUrlReView(fromDateTime, toDateTime));

        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    /**
     * Checks the trailing status record in this order: no search yet, empty reply, Auth not "OK",
     * ResultAccess not 1, NoData equal to 1. The first failure shows a toast and returns false.
     * The Run and speed buttons also call it, so they act only on a validated route. A reply that
     * holds only the status record passes but has no points to draw or play.
     */
    private boolean CheckDataValid() {
        boolean result = true;
        try {
            if (lsReview != null) {
                if (lsReview.size() > 0) {
                    Review_Entity objRv = lsReview.get(lsReview.size() - 1);
                    String Auth = objRv.getAuth();
                    String msg = objRv.getStatus();
                    if (Auth.equals("OK") == true) {
                        int ResultAccess = objRv.getResultAccess();
                        if (ResultAccess == 1) {
                            int NoData = objRv.getNoData();
                            if (NoData == 1) {
                                result = false;
                                Common.ShowToast(Common.thisContext, getString(R.string.review_empty));
                            }
                        } else {
                            result = false;
                            Common.ShowToast(Common.thisContext, msg);
                        }
                    } else {
                        result = false;
                        Common.ShowToast(Common.thisContext, msg);
                    }
                } else {
                    result = false;
                    Common.ShowToast(Common.thisContext, getString(R.string.review_error));
                }
            } else {
                result = false;
                Common.ShowToast(Common.thisContext, getString(R.string.review_not_search));
            }
        } catch (Exception exc) {}
        return  result;
    }

    private void ShowDataOnMap() {
        double lat_first = 0;
        double lng_first = 0;

        try {
            ShowHideInfoReview(1);
            // Time, status and location rows stay hidden until a marker is tapped or playback
            // starts.
            ShowHideFieldInfo(0, 0, 0);
            // Removes the previous route, its markers and any playback marker left from an earlier
            // search.
            mMap.clear();
            if (lsReview.size() > 0) {

                PolylineOptions options_line = new PolylineOptions().width(6).color(Color.BLUE).geodesic(true);

                // The last entry carries the status/summary, not a point on the route
                for (int i = 0; i < lsReview.size()-1; i++) {
                    Review_Entity objRv = lsReview.get(i);

                    final double lat = objRv.getLatitude();
                    final double lng = objRv.getLongitude();

                    // The first point is kept so the camera can centre on the start of the route.
                    if (i == 0) {
                        lat_first = lat;
                        lng_first = lng;
                    }

                    int type = objRv.getType();
                    String status = objRv.getStatus();
                    //Hien thi mac dinh Marker tai cac vi tri stop, lost signal

                    LatLng point = new LatLng(lat, lng);

                    options_line.add(point);

                    // Type 1 gets a stop icon and type 2 a lost-signal icon; any other type only
                    // extends the polyline.
                    if (type == 1) {
                        MarkerOptions marker_option_stop = new MarkerOptions().position(point)
                                .anchor(0.5f, 0.5f)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.vehiclestop));

                        Marker marker_stop = mMap.addMarker(marker_option_stop);
                        // The tag is the entry's index in lsReview, which the click handler uses
                        // to look the entry up.
                        marker_stop.setTag(i);
                    } else if (type == 2) {
                        MarkerOptions marker_option_lost_signal = new MarkerOptions().position(point)
                                .anchor(0.5f, 0.5f)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.vehiclelostsignal));

                        Marker marker_lost_signal = mMap.addMarker(marker_option_lost_signal);
                        marker_lost_signal.setTag(i);
                    }

                    if (type == 1 || type == 2){
                        // A map holds one marker-click listener, so each call replaces the
                        // previous one. Every stop and lost-signal marker is handled through its
                        // tag; the playback marker has none.
                        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker marker) {
                                if (marker.getTag() == null) return false;

                                int position = (int) marker.getTag();

                                DisplayInfoMarkerClick(position);

                                return false;
                            }
                        });
                    }
                }
                line = mMap.addPolyline(options_line);

                // The camera moves only when both coordinates of the first point are positive. A
                // start at zero or at negative coordinates keeps the current camera.
                if (lat_first > 0 && lng_first > 0) {
                    LatLng point = new LatLng(lat_first, lng_first);
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 10));
                }

                TextView tvQuangDuong = getView().findViewById(R.id.tvquangduong_review);
                // The distance text comes from the trailing status record.
                tvQuangDuong.setText(lsReview.get(lsReview.size()-1).getRunmile());
            }
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    /**
     * doInBackground fetches the reply on a worker thread, and onPostExecute parses and draws it
     * on the UI thread.
     */
    private class LoadDataReView extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            String strURL = params[0];
            return Common.getDataFromInter(strURL);
        }

        @Override
        protected void onPostExecute(String s) {
            // The user may have left the screen while the route loaded.
            if (getView() == null) {
                HideLoading();
                return;
            }
            // An empty reply string is treated as a failed download.
            if (s.length() > 0) {
                try {
                    JSONArray arrReview = new JSONArray(s);
                    // The list is replaced by every reply, so an empty one keeps no earlier route.
                    lsReview = new ArrayList<Review_Entity>();
                    if (arrReview.length() > 0) {
                        for (int i = 0; i < arrReview.length(); i++) {
                            JSONObject jsonObj = arrReview.getJSONObject(i);

                            Review_Entity rv = new Review_Entity();

                            // Keys are case-sensitive and must match the server's mixed casing
                            // exactly ("IconURL", "Engine", "Air", "ResultAccess", "NoData",
                            // "Auth"). A missing key throws JSONException, which skips validation
                            // and drawing; the catch drops the partial list and reports the error.
                            rv.setDatetime(jsonObj.getString("datetime"));
                            rv.setLatitude(jsonObj.getDouble("latitude"));
                            rv.setLongitude(jsonObj.getDouble("longitude"));
                            rv.setVelocity(jsonObj.getInt("velocity"));

                            rv.setAngle(jsonObj.getInt("angle"));
                            rv.setIconURL(jsonObj.getString("IconURL"));
                            rv.setRunmile(jsonObj.getString("runmile"));
                            rv.setType(jsonObj.getInt("type"));
                            rv.setStatus(jsonObj.getString("status"));
                            rv.setEngine(jsonObj.getString("Engine"));
                            rv.setAir(jsonObj.getString("Air"));
                            rv.setResultAccess(jsonObj.getInt("ResultAccess"));
                            rv.setNoData(jsonObj.getInt("NoData"));
                            rv.setAuth(jsonObj.getString("Auth"));

                            lsReview.add(rv);
                        }
                    }

                    // The dialog is closed before validation, so the toasts from CheckDataValid
                    // appear without it.
                    HideLoading();

                    if (CheckDataValid() == true) {
                        ShowDataOnMap();
                    }
                } catch (JSONException ex) {
                    ex.getMessage();
                    lsReview = null;
                    HideLoading();
                    Common.ShowToast(Common.thisContext, getString(R.string.review_error));
                }
            } else {
                HideLoading();
                Common.ShowToast(Common.thisContext, getString(R.string.review_error));
            }
        }
    }

    /**
     * Each call creates a new dialog and replaces the stored reference. Cancelling with Back only
     * closes the dialog; the AsyncTask keeps running and still draws its result.
     */
    private void ShowLoading() {
        progressBar = new ProgressDialog(getActivity());
        progressBar.setCancelable(true);//you can cancel it by pressing back button
        progressBar.setMessage("Loading ...");
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.show();//displays the progress bar
    }

    /**
     * Does nothing when no dialog exists or when it is already closed, so every reply path can
     * call it.
     */
    private void HideLoading() {
        if (progressBar != null) {
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
        }
    }

    /**
     * 1 shows the panel and any other value hides it; ShowHideSpeed follows the same rule.
     */
    private void ShowHideInfoReview(int show_hide) {
        LinearLayout ll_info_review = getView().findViewById(R.id.ll_info_review);

        if (show_hide == 1) {
            ll_info_review.setVisibility(View.VISIBLE);
        } else {
            ll_info_review.setVisibility(View.GONE);
        }
    }

    private void ShowHideSpeed(int show_hide) {
        LinearLayout llSpeed_review = getView().findViewById(R.id.llSpeed_review);

        if (show_hide == 1) {
            llSpeed_review.setVisibility(View.VISIBLE);
        } else {
            llSpeed_review.setVisibility(View.GONE);
        }
    }

    /**
     * Each flag controls one row (time, status, location), where 1 shows it and any other value
     * hides it. For example, (1, 1, 0) shows time and status without the address.
     */
    private void ShowHideFieldInfo(int thoidiem, int trangthai, int vitri) {
        LinearLayout ll_thoidiem_review = getView().findViewById(R.id.ll_thoidiem_review);
        LinearLayout ll_trangthai_review = getView().findViewById(R.id.ll_trangthai_review);
        LinearLayout ll_vitri_review = getView().findViewById(R.id.ll_vitri_review);

        if (thoidiem == 1) {
            ll_thoidiem_review.setVisibility(View.VISIBLE);
        } else {
            ll_thoidiem_review.setVisibility(View.GONE);
        }

        if (trangthai == 1) {
            ll_trangthai_review.setVisibility(View.VISIBLE);
        } else {
            ll_trangthai_review.setVisibility(View.GONE);
        }

        if (vitri == 1) {
            ll_vitri_review.setVisibility(View.VISIBLE);
        } else {
            ll_vitri_review.setVisibility(View.GONE);
        }
    }

    /**
     * i is a marker tag and therefore an index into lsReview. All three rows are shown, and the
     * address comes from reverse geocoding the point through Common. Any exception leaves the rows
     * with their previous text.
     */
    private void DisplayInfoMarkerClick(int i) {
        try {
            Review_Entity objRv = lsReview.get(i);

            ShowHideFieldInfo(1, 1, 1);

            String thoidiem = objRv.getDatetime();
            String trangthai = objRv.getStatus();

            double lat = objRv.getLatitude();
            double lng = objRv.getLongitude();
            geocoder = new Geocoder(getView().getContext(), Locale.getDefault());
            String address = Common.getCompleteAddressString(geocoder, lat, lng);

            TextView tvthoidiem_review = getView().findViewById(R.id.tvthoidiem_review);
            TextView tvtrangthai_review = getView().findViewById(R.id.tvtrangthai_review);
            TextView tvvitri_review = getView().findViewById(R.id.tvvitri_review);

            tvthoidiem_review.setText(thoidiem);
            tvtrangthai_review.setText(trangthai);
            tvvitri_review.setText(address);
        } catch (Exception e) { }
    }

    /**
     * With setDefault false it toggles play and pause: the first click starts the timer, and the
     * next click stops it but keeps posArr, so a later click resumes from the same point. With
     * true it rewinds playback to the start.
     */
    private void ChangeStatusWhenBtnrunClick(boolean setDefault) {
        Button btnrun = getView().findViewById(R.id.btnrun_review);

        if (setDefault == false) {
            if (running == false) {
                btnrun.setText(getString(R.string.review_pause));
                SetTimer();
                running = true;
                dangvelai = true;
            } else {
                btnrun.setText(getString(R.string.review_run_next));
                RemoveTimer();
                running = false;
                dangvelai = false;
            }
        } else {
            // Resetting posArr to 0 and currentMarker to null makes the next run create a new
            // marker and zoom to the first point.
            dangvelai = false;
            btnrun.setText(getString(R.string.review_run));
            RemoveTimer();
            currentMarker = null;
            posArr = 0;
            running = false;
        }
    }

    /**
     * Shows the time and status rows but not the address. Any running timer is cancelled before a
     * new one is made, so only one timer ever ticks. The first tick fires immediately and the rest
     * follow every delay ms.
     */
    private void SetTimer() {
        try {
            ShowHideFieldInfo(1, 1, 0);
            TimerTask doAsynchronousTask = new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the timer's own thread. Map and view updates are posted to
                    // the UI thread, unless the user has left the screen.
                    Activity activity = getActivity();
                    if (activity == null) return;
                    activity.runOnUiThread(ChayLoTrinh);
                }
            };
            if (myTimer != null) {
                myTimer.cancel();
                myTimer.purge();
                myTimer = null;
            }
            myTimer = new Timer();
            myTimer.schedule(doAsynchronousTask, 0, delay);
        } catch (Exception ex){ }
    }

    /**
     * Plays one tick. Entries before the last are points, so with five entries points 0 to 3 are
     * played, and when posArr reaches 4 playback finishes and rewinds.
     */
    private void runReview() {
        try {
            if (lsReview != null && lsReview.size() > 0) {
                if (posArr < lsReview.size() - 1) {

                    Review_Entity objRv = lsReview.get(posArr);

                    final double lat = objRv.getLatitude();
                    final double lng = objRv.getLongitude();

                    int angle = objRv.getAngle();
                    int velocity = objRv.getVelocity();
                    //Update url cho icon tren map khi chay den vi tri
                    String IconUrl = objRv.getIconURL();

                    //Cap nhat Time, status theo tung vi tri chay
                    String thoidiem = objRv.getDatetime();
                    String trangthai = objRv.getStatus();
                    final TextView tvthoidiem_review = getView().findViewById(R.id.tvthoidiem_review);
                    final TextView tvtrangthai_review = getView().findViewById(R.id.tvtrangthai_review);

                    tvthoidiem_review.setText(thoidiem);
                    tvtrangthai_review.setText(trangthai);

                    LatLng point = new LatLng(lat, lng);

                    // posArr - 1 in the other branch is valid because currentMarker is set only by
                    // a tick that then advanced posArr, and both are reset together.
                    if (currentMarker == null) {
                        MarkerOptions markerOptions = new MarkerOptions().position(point)
                                .title(Cph)
                                .anchor(0.5f, 0.5f);

                        currentMarker = mMap.addMarker(markerOptions);

                        // The marker icon is reloaded on every tick from the entry's icon URL,
                        // without blocking the tick.
                        new CreateIconOfMarkerFromUrl(currentMarker).execute(IconUrl);

                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 13));
                    } else {
                        new CreateIconOfMarkerFromUrl(currentMarker).execute(IconUrl);

                        LatLng point_pre = new LatLng(lsReview.get(posArr - 1).getLatitude(), lsReview.get(posArr - 1).getLongitude());
                        // Animates the marker from the previous point over delay ms, so the motion
                        // lasts one tick.
                        Common.animatedMarker(point_pre, point, currentMarker, delay);
                        mMap.animateCamera(CameraUpdateFactory.newLatLng(point), delay, null);
                    }

                    posArr++;

                } else {
                    // Route finished: the reset clears running and posArr, so the next Run starts
                    // over from the first point.
                    dangvelai = false;
                    Common.ShowToast(Common.thisContext, getString(R.string.review_success));
                    posArr = 0;
                    ChangeStatusWhenBtnrunClick(true);
                    RemoveTimer();
                }
            } else {
                // No route loaded, so the timer is stopped.
                dangvelai = false;
                RemoveTimer();
            }
        } catch (Exception ex) {
            ex.getMessage();
            dangvelai = false;
        }

    }

    /**
     * purge drops the cancelled tasks, and the null reference lets later checks see that no timer
     * is running.
     */
    private void RemoveTimer() {
        if (myTimer != null) {
            myTimer.cancel();
            myTimer.purge();
            myTimer = null;
        }
    }

    /**
     * One Runnable is reused for every tick; the timer task posts it to the UI thread.
     */
    final Runnable ChayLoTrinh = new Runnable() {
        public void run() {
            runReview();
        }
    };

    private View.OnClickListener Car_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Common.ShowListVehiclePopup(getActivity(), getView(), getActivity().getSupportFragmentManager(), "review");
        }
    };

    private View.OnClickListener fromdate_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // v is the clicked field itself; findViewById on a view returns that view when its own
            // id matches, so this picker edits the field that was tapped.
            TextView tvfromdate = v.findViewById(R.id.tvfromdate_review);
            Common.showDatePickerDialog(Common.thisContext, tvfromdate);
        }
    };

    private View.OnClickListener fromtime_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView tvfromtime = v.findViewById(R.id.tvfromtime_review);
            Common.showTimePickerDialog(Common.thisContext, tvfromtime);
        }
    };


    private View.OnClickListener todate_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView tvtodate = v.findViewById(R.id.tvtodate_review);
            Common.showDatePickerDialog(Common.thisContext, tvtodate);
        }
    };

    private View.OnClickListener totime_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView tvtotime = v.findViewById(R.id.tvtotime_review);
            Common.showTimePickerDialog(Common.thisContext, tvtotime);
        }
    };

    /**
     * Checks Common.VehID, the app-wide selection, and not this fragment's VehID. It stops and
     * rewinds any playback before fetching, so an old timer cannot play over the new route.
     */
    private View.OnClickListener search_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dangvelai = false;
            if (Common.VehID == 0) {
                Common.ShowToast(Common.thisContext, getString(R.string.review_cph_empty));
            } else {
                ShowLoading();
                ShowHideInfoReview(0);
                ShowHideSpeed(0);
                ChangeStatusWhenBtnrunClick(true);
                GetData();
            }
        }
    };

    /**
     * Each valid click toggles play and pause through ChangeStatusWhenBtnrunClick and shows the
     * speed panel.
     */
    private View.OnClickListener run_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (CheckDataValid() == true) {
                dangvelai = true;
                ChangeStatusWhenBtnrunClick(false);
                ShowHideSpeed(1);
            }
        }
    };

    private View.OnClickListener maptype_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Button btnMapType = getView().findViewById(R.id.btnMapType_review);
            Common.SetMapType(btnMapType, mMap, true);
        }
    };

    /**
     * Slows playback by adding a third of delay, using integer division: 200 becomes 266, then
     * 354. No more steps are allowed once delay reaches 1000.
     */
    private View.OnClickListener des_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (CheckDataValid() == true) {

                if (delay < 1000) {
                    delay = delay + delay / 3;
                    // While playing, SetTimer restarts the timer so the new period takes effect. A
                    // paused playback takes it when it resumes.
                    if (running) SetTimer();
                } else {
                    Common.ShowToast(Common.thisContext, getString(R.string.review_speed_min));
                }
            }
        }
    };

    /**
     * Speeds playback by removing a third of delay: 200 becomes 134, then 90. At 90, which is
     * below 100, no more steps are allowed.
     */
    private View.OnClickListener inc_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (CheckDataValid() == true) {
                if (delay >= 100) {
                    delay = delay - delay / 3;
                    if (running) SetTimer();
                } else {
                    Common.ShowToast(Common.thisContext, getString(R.string.review_speed_max));
                }
            }
        }
    };

    /**
     * Restarts the timer when playback was running before onStop; posArr is kept, so it continues
     * from the same point.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            //Continue Run
            if (dangvelai == true) {
                SetTimer();
            }
        } catch (Exception ex) { }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Cancels the timer but leaves running and dangvelai unchanged, so onResume can continue
     * playback.
     */
    @Override
    public void onStop() {
        super.onStop();
        try {
            //Pause
            if (myTimer != null) {
                myTimer.cancel();
                myTimer.purge();
                myTimer = null;
            }
        } catch (Exception ex) { }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Clears and drops the map and stops the timer, then removes any framework MapFragment
     * registered under R.id.map_review in the activity's fragment manager. Any exception ends
     * these steps early and is ignored.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {

            mMap.clear();
            mMap = null;

            //Destroy Timer
            if (myTimer != null) {
                myTimer.cancel();
                myTimer.purge();
                myTimer = null;
            }

            android.app.FragmentManager fmgr =  getActivity().getFragmentManager();
            final MapFragment mapFragment = (MapFragment) fmgr.findFragmentById(R.id.map_review);

            if (mapFragment != null) {
                getActivity().getFragmentManager().beginTransaction().remove(mapFragment).commit();
            }
        } catch (Exception ex) { }
    }

    /**
     * Clears and drops the map, stops the timer, then removes the fragment found under
     * R.id.map_review in the activity's support fragment manager. onCreateView asks for the map
     * again when the view is rebuilt.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {

            mMap.clear();
            mMap = null;

            //Destroy Timer
            if (myTimer != null) {
                myTimer.cancel();
                myTimer.purge();
                myTimer = null;
            }

            FragmentManager fmgr = getActivity().getSupportFragmentManager();
            final Fragment mapFragment = fmgr.findFragmentById(R.id.map_review);

            if (mapFragment != null) {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.remove(mapFragment);
                ft.commit();
            }
        } catch (Exception ex) { }
    }
}
