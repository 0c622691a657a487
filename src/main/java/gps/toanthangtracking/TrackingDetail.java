/*
 * Shows one vehicle on a Google map and keeps it current. The fragment reads the vehicle
 * parameters from its arguments or from Common, waits for the map, then polls a tracking URL on a
 * Timer every Delay seconds. Each poll runs a LoadData task. Its result refreshes the text fields,
 * shows or hides the feature buttons, and moves or animates a single vehicle marker. isRunning and
 * myTimer are the shared switches: a failed or non-OK response, onStop, onDestroyView and
 * onDestroy stop polling, and onResume restarts it only after the map has started it once.
 */
package gps.toanthangtracking;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the map as a child SupportMapFragment and acts as its OnMapReadyCallback, so nothing that
 * draws on mMap runs before onMapReady.
 */
public class TrackingDetail extends Fragment implements OnMapReadyCallback {

    /**
     * Set in onMapReady and set back to null in onDestroyView and onDestroy; the click listeners
     * use it without a null check.
     */
    protected GoogleMap mMap;
    /**
     * The single marker for the tracked vehicle; it is created on the first usable fix and then
     * moved or animated on later polls.
     */
    private Marker currentMarker = null;
    private DrawerLayout drawer;
    private SupportMapFragment mapFragment;

    /**
     * The polling timer; null means no polling is scheduled, which onResume checks before
     * restarting.
     */
    private Timer myTimer;
    /**
     * VehID_Cur takes the value of VehID after every parsed response, so a VehID that differs from
     * the previous poll's makes the next fix jump the marker instead of animating it.
     */
    private int VehID = 0, VehID_Cur = 0;
    private String TrackerID = "", Cph = "";
    /**
     * Poll period in seconds, multiplied by 1000 for the Timer; a missing "Delay" argument reads
     * as 0, and Timer.schedule rejects a period of 0 with an exception that TrackingTimer
     * swallows, so no polling starts.
     */
    private int Delay = 10;
    private int IconIdx = 0;
    /**
     * Becomes true the first time TrackingTimer runs; onResume restarts polling only when it is
     * set, so polling never starts before the map is ready.
     */
    private boolean loader = false;
    /**
     * Gate read by GetData and LoadData; cleared on lifecycle stops, on a failed fetch or parse,
     * and on a non-OK status.
     */
    private boolean isRunning = true;

    /**
     * The *_cur values hold the last drawn position and stay 0 until the first fix drawn on this
     * view's map.
     */
    private double latitude = 0, latitude_cur = 0;
    private double longitude = 0, longitude_cur = 0;

    /**
     * The phone's position; it is filled by the map's my-location listener or from the last known
     * GPS fix, and only the directions button reads it.
     */
    private LatLng myLocation = null;
    private int Angle = 0;
    private String IconURL = "", address = "";

    /**
     * The most recently started LoadData; an earlier task still running is not referenced here, so
     * cancelling affects only this one.
     */
    private AsyncTask Task;
    private Geocoder geocoder;
    /**
     * Duration in milliseconds passed to Common.animatedMarker when the marker glides between two
     * fixes of the same vehicle.
     */
    private int animateDelay = 3000;
    private String TrangThaiXe = "";
    /**
     * False until the first my-location update has moved the camera; SetMyLocation resets it so
     * the next update recentres the camera once more.
     */
    private boolean myLocationEnable = false;
    /**
     * vehiclelock is -1 until the first OK response supplies it; after that, only a lock request
     * answered "OK" changes it. A nonzero use_vehcile_lock shows the lock button.
     */
    private int find_alarm_car = 0, vehiclelock = -1, use_vehcile_lock = 0;
    /**
     * Written on the background thread of the lock request and read afterwards in the posted UI
     * runnable.
     */
    private String resultVehicleLock = "";

    private PopupWindow mPopupWindow;
    private View customView;
    /**
     * Server flag: 0 hides the camera button, any other value shows it.
     */
    private int CameraND10 = 0;
    /**
     * 0 while the traffic layer is off, 1 while it is on.
     */
    private int TrafficeType = 0;

    LocationManager locationManager;
    private static Animator animator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any exception while reading arguments or inflating makes onCreateView return a null
        // view; the framework then skips onViewCreated, and no buttons are wired.
        try {

            // The container's context is stored globally, and several click listeners later cast
            // it to MainActivity; a null container throws here and ends in the catch.
            Common.thisContext = container.getContext();

            // With arguments, the values are also pushed into Common, so a later re-creation
            // without arguments reads the same vehicle; getInt yields 0 for any missing key.
            if (getArguments() != null) {

                VehID = getArguments().getInt("VehID");
                Delay = getArguments().getInt("Delay");
                TrackerID = getArguments().getString("TrackerID");
                Cph = getArguments().getString("Cph");
                IconIdx = getArguments().getInt("IconIdx");
                Common.SetParameterVehicle(VehID, Delay, TrackerID, Cph, IconIdx);
            } else {
                VehID = Common.VehID;
                Delay = Common.Delay;
                TrackerID = Common.TrackerID;
                Cph = Common.Cph;
                IconIdx = Common.IconIdx;
            }

            View rootView = inflater.inflate(R.layout.fragment_tracking_detail, container, false);
            // An existing map fragment (a view made again) is reused. Either way getMapAsync leads
            // to onMapReady, which takes the map of this view and starts polling.
            if ((mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map)) == null) {
                mapFragment = SupportMapFragment.newInstance();
                mapFragment.getMapAsync(this);
                getChildFragmentManager().beginTransaction().replace(R.id.map, mapFragment).commit();
            } else {
                mapFragment.getMapAsync(this);
            }
            return rootView;
        } catch (Exception ex) {
            ex.getMessage();
            return null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every button id must exist in the inflated layout, because a missing one makes
        // findViewById return null and the setOnClickListener call throw.
        Button btnReview = view.findViewById(R.id.btnReview_detail);
        btnReview.setOnClickListener(Review_click);

        Button btnDetail = view.findViewById(R.id.btnDetail_detail);
        btnDetail.setOnClickListener(Detail_click);

        Button btnListCar = view.findViewById(R.id.btnListCar_detail);
        btnListCar.setOnClickListener(listcar_click);

        Button btnMapType = view.findViewById(R.id.btnMapType_detail);
        btnMapType.setOnClickListener(maptype_click);

        Button btnMyLocation = view.findViewById(R.id.btnMyLocation_detail);
        btnMyLocation.setOnClickListener(myLocation_click);

        Button btnRelay = view.findViewById(R.id.btnRelay_detail);
        btnRelay.setOnClickListener(relay_click);

        Button btnlock_unlock = view.findViewById(R.id.btnvehicle_lock);
        btnlock_unlock.setOnClickListener(lock_unlock_click);

        Button btncamera = view.findViewById(R.id.btnvehicle_camera);
        btncamera.setOnClickListener(camera_click);

        Button btnDirection = view.findViewById(R.id.btnDirection_detail);
        btnDirection.setOnClickListener(direction_click);

        Button btnMyLocationOnMap = view.findViewById(R.id.btnMylocationOnMap_detail);
        btnMyLocationOnMap.setOnClickListener(mylocationonmap_click);

        Button btnViewImageLocationInGoogle = view.findViewById(R.id.btnViewImageLocationInGoogle);
        btnViewImageLocationInGoogle.setOnClickListener(ImageLocationOnGoogle_click);

        Button btnTraffic = view.findViewById(R.id.btnTraffic);
        btnTraffic.setOnClickListener(btnTraffic_click);

        // Marks this screen as current in Common and closes any popup still open from an earlier
        // screen.
        Common.framelayout_current = "trackingdetail";
        Common.viewCurrent = this.getView();
        Common.DismissPopupWindow();
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        Button btnMapType = getView().findViewById(R.id.btnMapType_detail);
        // Applies the map type with false here, while the map type button passes true on each tap.
        Common.SetMapType(btnMapType, mMap, false);

        // Fixed starting marker and camera position at zoom 15; the marker stays on the map until
        // mMap.clear, and the first vehicle fix moves the camera away.
        LatLng HoGuom = new LatLng(21.027797, 105.852305);
        mMap.addMarker(new MarkerOptions().position(HoGuom).title("Hồ Hoàn Kiếm"));
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(HoGuom, 15));

        // Every update stores the phone position; only the first one after myLocationEnable was
        // cleared animates the camera to it, at zoom 14 over 2000 ms.
        mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {

                myLocation = new LatLng(location.getLatitude(), location.getLongitude());
                if (!myLocationEnable) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 14), 2000, null);
                    myLocationEnable = true;
                }
            }
        });

        //để icon ở phía trên
        LinearLayout ll = getView().findViewById(R.id.ll_f_detail);
        ll.bringToFront();

        LinearLayout ll_l = getView().findViewById(R.id.ll_fl_detail);
        ll_l.bringToFront();
        geocoder = new Geocoder(getView().getContext(), Locale.getDefault());

        // Polling starts here, after mMap exists, because LoadData draws the marker on it.
        TrackingTimer();
    }

    /**
     * Cancels and drops any existing timer first, so repeated calls leave one timer. The new timer
     * runs GetData at once and then every Delay*1000 ms; for example, Delay 10 gives a period of
     * 10000 ms. Any exception is swallowed.
     */
    private void TrackingTimer() {
        try {
            if (myTimer != null) {
                myTimer.cancel();
                myTimer.purge();
                myTimer = null;
            }

            myTimer = new Timer();
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread, not the UI thread.
                    GetData();
                }
            }, 0, Delay * 1000);

            if (!loader) {
                loader = true;
            }
        } catch (Exception e1) {
        }
    }

    /**
     * While isRunning is set, each tick starts a new LoadData even if the previous one has not
     * finished. Once isRunning is cleared, each tick cancels the last task instead, and the timer
     * keeps ticking until something cancels it.
     */
    private void GetData() {
        if (isRunning)
            Task = new LoadData().execute(Common.GetUrlTrackingDetail());
        else {
            if (Task != null)
                Task.cancel(true);
        }
    }

    /**
     * Downloads an image on AsyncTask's shared executor, scales it into the shared Common.bitmap,
     * then sets it as the marker icon on the UI thread. The icon is applied only when
     * Common.bitmap and the marker are both non-null.
     */
    public static void setIconForMarker(final String iconUrl, final Marker marker, final Activity context) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(iconUrl);
                    InputStream in = url.openConnection().getInputStream();
                    Bitmap image = BitmapFactory.decodeStream(in);
                    in.close();

                    // Scales to a 100 by 100 pixel square without filtering, so a non-square
                    // source image is stretched.
                    int size = 100;
                    Common.bitmap = Bitmap.createScaledBitmap(image, size, size, false);
                } catch (Exception ex) {
                    ex.getMessage();
                }

                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (Common.bitmap != null && marker != null)
                            marker.setIcon(BitmapDescriptorFactory.fromBitmap(Common.bitmap));
                    }
                });
            }
        });
    }

    /**
     * Fetches the tracking JSON in the background and applies it in onPostExecute. An OK response
     * must carry every key read below, because any missing key throws JSONException, which stops
     * polling.
     */
    private class LoadData extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {

            // A task started just before polling stopped returns without touching the network.
            if (!isRunning) {
                if (Task != null)
                    Task.cancel(true);

                return null;
            }

            String strURL = params[0];
            return Common.getDataFromInter(strURL);
        }

        @Override
        protected void onPostExecute(String s) {
            // A result that arrives after polling stopped is dropped before any view lookup,
            // because getView may already be null.
            if (!isRunning) {
                if (Task != null)
                    Task.cancel(true);

                return;
            }

            if (s != null) {
                try {
                    JSONObject json = new JSONObject(s);
                    // The whole response is kept in Common before the status check, so it is
                    // stored even when the status is not OK.
                    Common.VehicleRealTime = json;
                    TextView txtCph = getView().findViewById(R.id.txtCph_detail);
                    txtCph.setText(Cph);

                    // Only the status "OK" updates the screen. Any other status clears isRunning,
                    // so later ticks cancel instead of fetching.
                    if (json.getString("Status").equals("OK")) {

                        TextView txtLastTime = getView().findViewById(R.id.txtLastTime_detail);
                        txtLastTime.setText(json.getString("LastTime"));

                        TextView txtStatus = getView().findViewById(R.id.txtStatus_detail);
                        TrangThaiXe = json.getString("TrangThaiXe");
                        txtStatus.setText(TrangThaiXe);

                        TextView txtDongco = getView().findViewById(R.id.txtDongco_detail);
                        txtDongco.setText(json.getString("Engine"));

                        TextView txtQuangDuong = getView().findViewById(R.id.txtQuangDuong_detail);
                        txtQuangDuong.setText(json.getString("QuangDuongDiTrongNgay"));

                        latitude = json.getDouble("Latitude");
                        longitude = json.getDouble("Longitude");
                        Angle = json.getInt("Angle");
                        IconURL = json.getString("IconURL");

                        // Server flags: relay 0 hides the relay button, and find_alarm_car is kept
                        // for the relay popup.
                        final int relay = json.getInt("relay");
                        find_alarm_car = json.getInt("find_alarm_car");
                        CameraND10 = json.getInt("CameraND10");

                        Button btnRelay = getView().findViewById(R.id.btnRelay_detail);

                        if (relay == 0) {
                            btnRelay.setVisibility(View.GONE);
                        } else {
                            btnRelay.setVisibility(View.VISIBLE);
                        }

                        Button btnCamera = getView().findViewById(R.id.btnvehicle_camera);
                        if (CameraND10 == 0) {
                            btnCamera.setVisibility(View.GONE);
                        } else {
                            btnCamera.setVisibility(View.VISIBLE);
                        }

                        // Any positive "isRunning" value maps to velocity 10 and anything else to
                        // 0; for example, 3 gives 10 and 0 gives 0.
                        int vehicle_Running = json.getInt("isRunning");
                        int velocity = vehicle_Running > 0 ? 10 : 0;
                        Common.GetCarID(Common.thisContext, "drawable", velocity, Angle, Common.IconIdx);

                        // The marker changes only when both coordinates are strictly positive, so
                        // a fix at 0,0 or with a negative value leaves it as it was, while the
                        // address lookup below still runs.
                        if (latitude > 0 && longitude > 0) {

                            // The marker moves when latitude or longitude differs from the last
                            // drawn fix; if both are unchanged, the else branch only refreshes the
                            // title and icon. The else branch always finds currentMarker set,
                            // because latitude_cur starts at 0 and latitude is above 0 here, so the
                            // first fix always takes this branch.
                            if (latitude != latitude_cur || longitude != longitude_cur) {
                                LatLng latlng = new LatLng(latitude, longitude);
                                // On the first fix this is 0,0, but it is only used in the
                                // animation branch, which needs an existing marker.
                                LatLng latlng_cur = new LatLng(latitude_cur, longitude_cur);

                                // The first fix creates a marker centred on the point, starts its
                                // icon download and jumps the camera to zoom 15.
                                if (currentMarker == null) {
                                    MarkerOptions markerOptions = new MarkerOptions().position(latlng).title(Cph).anchor(0.5f, 0.5f);
                                    currentMarker = mMap.addMarker(markerOptions);
                                    new CreateIconOfMarkerFromUrl(currentMarker).execute(IconURL);

                                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 15));
                                } else {
                                    // The icon is downloaded again on every poll in which the
                                    // position changed.
                                    new CreateIconOfMarkerFromUrl(currentMarker).execute(IconURL);
                                    // After a VehID change the marker jumps to the new fix. For
                                    // the same vehicle it glides from the last drawn fix to the
                                    // new one over animateDelay; with the default 3000 ms, the
                                    // move ends well before a 10 s poll.
                                    if (VehID != VehID_Cur) {
                                        currentMarker.setPosition(latlng);
                                        currentMarker.setTitle(Cph);
                                        mMap.moveCamera(CameraUpdateFactory.newLatLng(latlng));
                                    } else {
                                        Common.animatedMarker(latlng_cur, latlng, currentMarker, animateDelay);
                                    }
                                }

                                // Both branches end by showing the info window and animating the
                                // camera over 2000 ms. The new fix is then stored as last drawn,
                                // so the next poll can compare against it.
                                currentMarker.showInfoWindow();
                                mMap.animateCamera(CameraUpdateFactory.newLatLng(latlng), 2000, null);
                                latitude_cur = latitude;
                                longitude_cur = longitude;
                            } else {
                                // With an unchanged position, only the title and icon are
                                // refreshed; the camera stays where the user left it.
                                currentMarker.setTitle(Cph);
                                new CreateIconOfMarkerFromUrl(currentMarker).execute(IconURL);
                            }
                        }

                        TextView txtAddress = getView().findViewById(R.id.txtAddress_detail);
                        // Geocoding is constructed with the address view and the current
                        // coordinates on every OK response, whatever the coordinate check above
                        // decided.
                        new Geocoding(txtAddress, "", latitude, longitude, 0);

                        use_vehcile_lock = json.getInt("use_vehcile_lock");
                        Button btnVehicleLock = getView().findViewById(R.id.btnvehicle_lock);

                        if (use_vehcile_lock == 0) {
                            btnVehicleLock.setVisibility(View.GONE);
                        } else {
                            btnVehicleLock.setVisibility(View.VISIBLE);
                        }

                        // The lock state is taken from the server only once per fragment instance;
                        // later polls ignore "vehiclelock", so the lock click handler keeps the
                        // state from then on.
                        if(vehiclelock == -1) {
                            vehiclelock = json.getInt("vehiclelock");
                            if (vehiclelock == 1) {
                                // State 1 shows the vehicle_unlock image and 0 shows vehicle_lock,
                                // the same mapping the lock click handler applies after a change.
                                btnVehicleLock.setBackground(getResources().getDrawable(R.drawable.vehicle_unlock));
                            } else {
                                btnVehicleLock.setBackground(getResources().getDrawable(R.drawable.vehicle_lock));
                            }
                        }
                    } else {
                        isRunning = false;
                    }

                    // Runs after any parsed response, OK or not, so the next fix compares against
                    // the vehicle polled this time.
                    VehID_Cur = VehID;
                } catch (JSONException e) {
                    e.getMessage();
                    if (myTimer != null) {
                        myTimer.cancel();
                        myTimer.purge();
                        myTimer = null;
                    }

                    isRunning = false;
                }

            } else {
                // A null body stops polling the same way, and onResume can restart it.
                if (myTimer != null) {
                    myTimer.cancel();
                    myTimer.purge();
                    myTimer = null;
                }

                isRunning = false;
            }
        }
    }

    /**
     * Registers a global layout listener on the root frame. The listener is never removed, so
     * ResizeTableInfo runs after every layout pass of that tree.
     */
    private void Resize(final int heightTblInfo) {
        final FrameLayout layout = this.getView().findViewById(R.id.TrackingDetail);
        final LinearLayout layouttblinfo = this.getView().findViewById(R.id.tblInfo);
        ViewTreeObserver vto = layout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ResizeTableInfo(getView(), layout, layouttblinfo, heightTblInfo);
            }
        });
    }

    /**
     * Gives the map area the frame height minus the info table's current height, and pins the
     * table to that measured height; for example, a 1200 px frame and a 300 px table leave 900 px
     * for the map. Any exception leaves the layout unchanged.
     */
    private void ResizeTableInfo(View view, FrameLayout layout, LinearLayout tblinfo, int heightTblInfo) {

        try {
            int h = tblinfo.getHeight();
            double heighView = layout.getHeight();
            double heightInfo = Common.Round(heightTblInfo / heighView, 2);
            double remainingRatio = 1 - heightInfo;
            double heightMap = heighView -h;

            LinearLayout fl = view.findViewById(R.id.mapInfo);
            fl.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,(int) heightMap));

            LinearLayout lila_param = view.findViewById(R.id.tblInfo);
            lila_param.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, h));

        } catch (Exception ex) {

        }
    }

    private boolean checkPermission() {
        return (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    private void askPermission() {
        // Request code 123 is the one matched in onRequestPermissionsResult.
        requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 123);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permission[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permission, grantResults);
        switch (requestCode) {
            case 123:
                // When fine location is granted, this runs the same off-then-on my-location
                // sequence as SetMyLocation and hides the map's built-in location button.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (checkPermission()) {
                        mMap.setMyLocationEnabled(false);
                        mMap.setMyLocationEnabled(true);
                        mMap.getUiSettings().setMyLocationButtonEnabled(false);
                    }
                }
                break;
        }
    }

    /**
     * The cast works only when Common.thisContext is a MainActivity; any failure is ignored
     * silently.
     */
    private View.OnClickListener Review_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                ((MainActivity) Common.thisContext).ReView(VehID, TrackerID, Cph, IconIdx);
            } catch (Exception ex) {
            }
        }
    };

    private View.OnClickListener Detail_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The key joins the two String.valueOf forms with an underscore; for example, 21.5 and
            // 105.25 give "21.5_105.25". An entry stored under any other formatting is not found,
            // and the popup then gets an empty address.
            String address = "";
            String key = String.valueOf(latitude) + '_' + String.valueOf(longitude);
            if (Common.hash_Address.containsKey(key)) {
                address = Common.hash_Address.get(key);
            }
            Common.ShowVehicleInfoPopup(getActivity(), getView(), address);
        }
    };

    private View.OnClickListener listcar_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes the screen tag that onViewCreated also stores in Common.framelayout_current.
            Common.ShowListVehiclePopup(getActivity(), getView(), getActivity().getSupportFragmentManager(), "trackingdetail");
        }
    };

    private View.OnClickListener myLocation_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SetMyLocation();
        }
    };

    private View.OnClickListener maptype_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button btnMapType = getView().findViewById(R.id.btnMapType_detail);
            Common.SetMapType(btnMapType, mMap, true);
        }
    };

    private View.OnClickListener btnTraffic_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button btnTraffic = getView().findViewById(R.id.btnTraffic);
            // The button shows the traffic_off image while the layer is on, and the traffic_on
            // image while it is off.
            if(TrafficeType == 0) {
                mMap.setTrafficEnabled(true);
                btnTraffic.setBackgroundResource(R.drawable.traffic_off);
                TrafficeType = 1;
            } else {
                mMap.setTrafficEnabled(false);
                btnTraffic.setBackgroundResource(R.drawable.traffic_on);
                TrafficeType = 0;
            }
        }
    };

    private View.OnClickListener relay_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // When TrangThaiXe equals the fixed status text compared here, only a toast is shown.
            // Otherwise the relay popup opens only when no shared popup is showing, so repeated
            // taps do not stack popups.
            if (TrangThaiXe.equals("Mất tín hiệu")) {
                Toast.makeText(getActivity(), R.string.trackingdetail_relay_notactive, Toast.LENGTH_LONG).show();
            } else if(Common.mPopupWindow == null || !Common.mPopupWindow.isShowing()) {
                Common.RelayPopup(getActivity(), getView(), getActivity().getSupportFragmentManager(), "trackingdetail", find_alarm_car);
            }
        }
    };

    private View.OnClickListener lock_unlock_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The request runs on a background thread and asks for the opposite of the current
            // state: 1 requests 0, and 0 or the initial -1 request 1.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // An earlier click's "OK" must not count for this request
                    resultVehicleLock = "";
                    try {
                        // A null body, a parse failure or a missing "result" leaves the result
                        // empty, which takes the error path below.
                        String data = Common.getDataFromInter(Common.GetUrlVehicleLock(VehID, vehiclelock == 1 ? 0 : 1));
                        if(data != null){
                            JSONObject jsonObj = new JSONObject(data);
                            resultVehicleLock  = jsonObj.getString("result");
                        }
                    } catch (Exception ex) {
                        ex.getMessage();
                    }

                    // A detached fragment has no activity, so the result is dropped without any UI
                    // update.
                    Activity activity = getActivity();
                    if (activity == null) return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getView() == null) return;
                            if(resultVehicleLock.equals("OK")) {
                                // The local state is flipped only after the server answers "OK",
                                // so it follows confirmed changes.
                                vehiclelock = vehiclelock == 1 ? 0 : 1;
                                Button btnVehicleLock = getView().findViewById(R.id.btnvehicle_lock);

                                if(vehiclelock == 1) {
                                    Toast.makeText(getActivity(), R.string.vehicle_lock, Toast.LENGTH_LONG).show();
                                    btnVehicleLock.setBackground(getResources().getDrawable(R.drawable.vehicle_unlock));
                                }else {
                                    Toast.makeText(getActivity(), R.string.vehicle_unlock, Toast.LENGTH_LONG).show();
                                    btnVehicleLock.setBackground(getResources().getDrawable(R.drawable.vehicle_lock));
                                }
                            } else {
                                // The state is still unchanged here, so 0 means the failed request
                                // tried to set 1, and the lock error is shown.
                                if(vehiclelock == 0) {
                                    Toast.makeText(getActivity(), R.string.vehicle_lock_error, Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getActivity(), R.string.vehicle_unlock_error, Toast.LENGTH_LONG).show();
                                }

                            }
                        }
                    });
                }
            });
        }
    };

    /**
     * The cast to MainActivity is not guarded here, unlike Review_click.
     */
    private View.OnClickListener camera_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            ((MainActivity) Common.thisContext).Camera();
        }
    };

    private View.OnClickListener direction_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try {

                // Refreshes myLocation from the last known GPS fix when permitted. Without a fix,
                // or while permission is being requested, the value the map listener stored
                // earlier is used.
                getMyLocation();

                if (latitude > 0 && longitude > 0) {
                    if(myLocation != null) {
                        // Both points are written as "lat,lng" with String.valueOf and used as the
                        // origin and destination path segments of a directions URL.
                        String fromLocation = String.valueOf(myLocation.latitude) + ',' + String.valueOf(myLocation.longitude);
                        String toLocation = String.valueOf(latitude) + ',' + String.valueOf(longitude);
                        String url = "https://www.google.com/maps/dir/" + fromLocation + "/" + toLocation;
                        Uri gmmIntentUri = Uri.parse(url);

                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        // The Maps app package is preferred. When nothing resolves the intent, the
                        // package is cleared so any app handling the URI may open it, and a
                        // failing startActivity ends in the toast with the exception message.
                        mapIntent.setPackage("com.google.android.apps.maps");

                        if (mapIntent.resolveActivity(getActivity().getPackageManager()) == null) {
                            mapIntent.setPackage(null);
                        }

                        startActivity(mapIntent);
                    } else {
                        Toast.makeText(getActivity(), R.string.trackingdetail_unable_to_locate_phone, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.trackingdetail_unable_to_locate, Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    };

    private View.OnClickListener mylocationonmap_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try {
                if (latitude > 0 && longitude > 0) {

                    String q = String.valueOf(latitude) + ',' + String.valueOf(longitude);
                    // Opens a geo URI centred on the vehicle at zoom 17, with the same coordinates
                    // as the search query.
                    Uri gmmIntentUri = Uri.parse("geo:" + q + "?z=17&q=" + q);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");

                    if (mapIntent.resolveActivity(getActivity().getPackageManager()) == null) {
                        mapIntent.setPackage(null);
                    }

                    startActivity(mapIntent);
                } else {
                    Toast.makeText(getActivity(), R.string.trackingdetail_unable_to_locate, Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    };

    private View.OnClickListener ImageLocationOnGoogle_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try {

                if (latitude > 0 && longitude > 0) {
                    String q = String.valueOf(latitude) + ',' + String.valueOf(longitude);
                    // Opens a street view URI at the vehicle's coordinates, with the same package
                    // fallback as the other map buttons.
                    Uri gmmIntentUri = Uri.parse("google.streetview:cbll=" + q);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");

                    if (mapIntent.resolveActivity(getActivity().getPackageManager()) == null) {
                        mapIntent.setPackage(null);
                    }

                    startActivity(mapIntent);
                } else {
                    Toast.makeText(getActivity(), R.string.trackingdetail_unable_to_locate, Toast.LENGTH_LONG).show();
                }

            } catch (Exception ex) {
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    };

    private void SetMyLocation() {
        try {
            // Cleared first, so the next my-location update animates the camera to the phone
            // again.
            myLocationEnable = false;
            if (checkPermission()) {

                // Turns the my-location layer off and on again and hides the built-in button.
                // Without permission, the request result handler runs the same steps once it is
                // granted.
                mMap.setMyLocationEnabled(false);
                mMap.setMyLocationEnabled(true);
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
            } else {
                askPermission();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Reads only the GPS provider's last known fix; a null fix leaves myLocation unchanged.
     * Without permission it asks and returns at once, so the caller goes on with the old value.
     */
    private void getMyLocation() {
        try {
            if (checkPermission()) {

                locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                Location locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (null != locationGPS) {
                    myLocation = new LatLng(locationGPS.getLatitude(), locationGPS.getLongitude());
                }
            } else {
                askPermission();
            }
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Restarts polling only when it was started before and has since been stopped. Before
            // the map is ready loader is false, and onMapReady starts it instead.
            if (loader && myTimer == null) {
                isRunning = true;
                TrackingTimer();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStop() {
        // Stops the timer, clears the gate, cancels the last fetch and removes the relay timer in
        // Common, so no poll touches the view while the fragment is not visible.
        super.onStop();
        try {

            if (myTimer != null) {
                myTimer.cancel();
                myTimer.purge();
                myTimer = null;
            }
            isRunning = false;
            if (Task != null)
                Task.cancel(true);
            Common.RemoveRelayTimer();

        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each step sits in one try block, so the first exception skips every remaining step
        // silently.
        try {
            mMap.clear();
            mMap = null;
            SupportMapFragment mapFragment =
                    (SupportMapFragment) getActivity().getSupportFragmentManager()
                            .findFragmentById(R.id.map);
            if (mapFragment != null)
                getActivity().getSupportFragmentManager().beginTransaction().remove(mapFragment).commit();

            if (myTimer != null) {
                myTimer.cancel();
                myTimer.purge();
                myTimer = null;
            }

            isRunning = false;
            Common.RemoveRelayTimer();
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clears the map and stops polling along with the view. A later view gets a fresh map
        // through onCreateView and onMapReady.
        try {
            mMap.clear();
            mMap = null;
            // The cleared map took the vehicle's marker; a new view's map draws it again
            currentMarker = null;
            // Zeroing the last drawn fix means the next usable fix differs from it and takes the
            // creation branch.
            latitude_cur = longitude_cur = 0;
            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.map);
            if (fragment != null) {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.remove(fragment);
                ft.commit();
            }

            if (myTimer != null) {
                myTimer.cancel();
                myTimer.purge();
                myTimer = null;
            }
            isRunning = false;
            Common.RemoveRelayTimer();
        } catch (Exception e) {
        }
    }
}
