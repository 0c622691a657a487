/*
 * Shows a map that routes the phone's current location to the last reported position of a selected
 * vehicle. The map loads asynchronously, and onMapReady sets up the map type, the starting camera,
 * the vehicle label and a location listener. The search button checks permission and a selected
 * vehicle, then calls GetLastPosition. That method fetches the vehicle position on a background
 * thread and hands off on the UI thread to GetDirection, which fetches and draws the route and
 * distance. After the first search, the location listener repeats that chain once enough movement
 * has added up. Vehicle id, context, URLs and network calls come from the static Common.
 */
package gps.toanthangtracking;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.GeoApiContext;
import com.google.maps.model.DirectionsResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class FindVehicle extends Fragment implements OnMapReadyCallback {
    protected GoogleMap mMap;
    private Marker currentMarker = null;
    /**
     * VehID and Cph are the vehicle shown in the label; LoadParameter sets them.
     */
    private int VehID = 0, VehID_Cur = 0;
    private String TrackerID = "";
    private String Cph = "";
    /**
     * lat_last and lng_last hold the vehicle position, written on a background thread. lat_cur and
     * lng_cur hold the phone's latest fix from the location listener. A 0 coordinate is treated as
     * no position.
     */
    private double lat_last = 0, lng_last = 0, lat_cur = 0, lng_cur = 0;
    /**
     * Status from the last-position reply, read on the UI thread; "FAIL" and "NODATA" are the
     * values branched on.
     */
    private String Ok = "OK";
    /**
     * False until the camera has moved to a fix; SetMyLocation clears it so the next fix
     * recenters.
     */
    private boolean myLocationEnable = false;
    /**
     * Written by GetDirection's background thread and read by its UI runnable.
     */
    private JSONObject jsonObj = null;
    /**
     * Set by the first search and not cleared here; while true, phone movement triggers a refresh.
     */
    private boolean isDirection = false;
    /**
     * Distance summed across fixes since the last refresh, in whatever units Common.Distance
     * returns.
     */
    private double totalDistance = 0;
    /**
     * Holds only the dialog from the latest ShowLoading call.
     */
    ProgressDialog progressBar;
    private SupportMapFragment mapFragment;
    private DirectionsResult directionsResult;

    private View.OnClickListener maptype_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button is looked up at click time; until onMapReady has run, mMap is still null
            // here.
            Button btnMapType = getView().findViewById(R.id.btnMapType_findvehicle);
            Common.SetMapType(btnMapType, mMap, true);
        }
    };

    private View.OnClickListener myLocation_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SetMyLocation();
        }
    };

    private View.OnClickListener Car_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Common.ShowListVehiclePopup(getActivity(), getView(), getActivity().getSupportFragmentManager(), "findvehicle");
        }
    };

    /**
     * The result fields are reset first, so a click-started request that throws or gets no reply
     * ends in the "FAIL" branch instead of reusing an earlier position.
     */
    private View.OnClickListener findvehicle_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            lat_last = 0;
            lng_last = 0;
            Ok = "FAIL";

            // Permission is only checked here; asking for it is left to SetMyLocation.
            if (!checkPermission()) {
                Toast.makeText(Common.thisContext, R.string.findvehicle_not_right_mylocation, Toast.LENGTH_LONG).show();
            } else {
                // Tests the global Common.VehID, not this fragment's VehID field.
                if (Common.VehID == 0) {
                    Common.ShowToast(Common.thisContext, getString(R.string.findvehicle_not_found_vehicle));
                } else {
                    try {
                        ShowLoading();
                        mMap.clear();
                        // Turns on route refreshing from later location fixes.
                        isDirection = true;
                        GetLastPosition();
                    } catch (Exception ex) {
                        ex.getMessage();
                        HideLoading();
                    }
                }
            }
        }
    };

    public FindVehicle() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Toasts elsewhere in this fragment use this stored context.
        Common.thisContext = container.getContext();
        View rootView = inflater.inflate(R.layout.fragment_find_vehicle, container, false);
        // A SupportMapFragment is created and attached only when none exists under this id. The
        // map callback is registered on whichever instance is there, new or restored.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_findvehicle);

        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            getChildFragmentManager().beginTransaction().replace(R.id.map_findvehicle, mapFragment).commit();
        }
        // onMapReady runs later; until then mMap is null.
        mapFragment.getMapAsync(this);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button btnMapType = view.findViewById(R.id.btnMapType_findvehicle);
        btnMapType.setOnClickListener(maptype_click);

        Button btnMyLocation = view.findViewById(R.id.btnMyLocation_findvehicle);
        btnMyLocation.setOnClickListener(myLocation_click);

        TextView tvCph = view.findViewById(R.id.tvcph_findvehicle);
        tvCph.setOnClickListener(Car_click);

        Button btnSearch = view.findViewById(R.id.btnsearch_findvehicle);
        btnSearch.setOnClickListener(findvehicle_click);

        // Records this screen in Common as the current one; getView() already returns the view
        // created above.
        Common.framelayout_current = "findvehicle";
        Common.viewCurrent = getView();

        Common.DismissPopupWindow();

        // Puts a 60 by 60 dropdown icon on the vehicle label, which opens the vehicle list through
        // Car_click.
        Common.setDrawableLeftForPreLollipop(tvCph, R.drawable.dropdown, 60, 60, Common.thisContext, "DRAWABLE_RIGHT");
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The click handlers and the location listener all depend on this field being set.
        mMap = googleMap;
        Button btnMapType = getView().findViewById(R.id.btnMapType_findvehicle);
        Common.SetMapType(btnMapType, mMap, false);

        // Fixed starting view at zoom 18, kept until the first fix animates the camera away.
        LatLng HoGuom = new LatLng(21.027797, 105.852305);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(HoGuom, 18));

        // An id of 0 makes LoadParameter take the vehicle from Common.
        LoadParameter(0, "");

        LinearLayout ll = getView().findViewById(R.id.ll_f_findvehicle);
        // Keeps the control panel drawn above the map.
        ll.bringToFront();

        mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());
                // The camera follows only the first fix after SetMyLocation, animating over 1000
                // ms; later fixes leave it where it is.
                if (!myLocationEnable) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLng(latlng), 1000, null);
                    myLocationEnable = true;
                }

                // While a route is shown, refresh it after moving 100 or more
                if (latlng.latitude != lat_cur || latlng.longitude != lng_cur) {
                    if (isDirection) {
                        // Measured from the previous fix, so totalDistance sums the path
                        // travelled. For example, steps of 40, 35 and 30 give totals of 40, 75 and
                        // 105, so the third fix refreshes the route and resets the total to 0.
                        double distance = Common.Distance(lat_cur, lng_cur, latlng.latitude, latlng.longitude);
                        totalDistance += distance;
                        if (totalDistance >= 100) {
                            GetLastPosition();
                            totalDistance = 0;
                        }
                    }
                }

                // Updated after the comparison, so the next fix is measured against this one.
                lat_cur = latlng.latitude;
                lng_cur = latlng.longitude;
            }
        });

        // Either turns on the location layer or asks for permission.
        SetMyLocation();
    }

    private boolean checkPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    private void askPermission() {
        // Request code 123 is matched in onRequestPermissionsResult.
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 123);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 123:
                // Only the first result is checked, since only one permission is requested. On
                // grant, the layer is enabled the same way as in SetMyLocation.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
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
     * Clears myLocationEnable so the next fix recenters the camera. Any exception is swallowed,
     * such as mMap still being null before the map is ready.
     */
    private void SetMyLocation() {
        try {
            myLocationEnable = false;
            if (checkPermission()) {
                // The layer is switched off and on again. The map's own my-location button is
                // hidden because btnMyLocation calls this method instead.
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
     * A positive _VehID uses the arguments; otherwise Common.VehID and Common.Cph are used. The
     * label changes only when the resulting VehID is above 0. For example, LoadParameter(0, "")
     * with Common.VehID 5 shows Common.Cph.
     */
    public void LoadParameter(int _VehID, String _Cph) {
        if (_VehID > 0) {
            VehID = _VehID;
            Cph = _Cph;
        } else {
            VehID = Common.VehID;
            Cph = Common.Cph;
        }

        if (VehID > 0) {
            TextView tvCph = getView().findViewById(R.id.tvcph_findvehicle);
            tvCph.setText(Cph);
        }
    }

    private GeoApiContext getGeoContext() {
        GeoApiContext geoApiContext = new GeoApiContext();
        return geoApiContext.setQueryRateLimit(3)
                .setApiKey(getString(R.string.google_maps_key_directions))
                .setConnectTimeout(1, TimeUnit.SECONDS)
                .setReadTimeout(1, TimeUnit.SECONDS)
                .setWriteTimeout(1, TimeUnit.SECONDS);
    }

    /**
     * origin and destination are "lat,lng" strings. The route is fetched on a pool thread and
     * drawn on the UI thread.
     */
    private void GetDirection(final String origin, final String destination) {
        // An earlier request's reply must not be drawn for this one
        jsonObj = null;
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String urlwhole = Common.GetUrlDirections(origin, destination);
                    // If anything here throws, jsonObj stays null and the UI step shows the
                    // failure toast.
                    String json = Common.getDataFromInter(urlwhole);
                    jsonObj = new JSONObject(json);
                } catch (Exception ex) {
                    ex.getMessage();
                    HideLoading();
                }

                Activity activity = getActivity();
                // Nothing is drawn once the fragment has been detached from its activity.
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skips drawing if the view was destroyed while the request ran.
                        if (getView() == null) return;
                        try {
                            if (jsonObj != null) {
                                // A status other than "OK" draws nothing and shows no toast.
                                if (jsonObj.getString("status").equals("OK")) {
                                    DirectionsJSONParser parser = new DirectionsJSONParser();
                                    List<List<HashMap<String, String>>> routes = parser.parse(jsonObj);

                                    // The distance text comes from the first leg of the first
                                    // route.
                                    JSONArray jRoutes = jsonObj.getJSONArray("routes");
                                    JSONObject first = (JSONObject) jRoutes.get(0);
                                    JSONArray jLegs = first.getJSONArray("legs");
                                    JSONObject firstLeg = (JSONObject) jLegs.get(0);
                                    JSONObject jDistance = new JSONObject(firstLeg.getString("distance"));
                                    String kc = jDistance.getString("text");
                                    TextView tvdistance = getView().findViewById(R.id.tvdistance_findvehicle);
                                    tvdistance.setText(kc);

                                    // Each parsed route gets markers at its first and last points
                                    // and a polyline through all of them.
                                    for (int i = 0; i < routes.size(); i++) {
                                        com.google.android.gms.maps.model.LatLng position = null;
                                        ArrayList<LatLng> points = new ArrayList<LatLng>();
                                        PolylineOptions lineOptions = new PolylineOptions();
                                        List<HashMap<String, String>> path = routes.get(i);

                                        for (int j = 0; j < path.size(); j++) {
                                            HashMap<String, String> point = path.get(j);

                                            double lat = Double.parseDouble(point.get("lat"));
                                            double lng = Double.parseDouble(point.get("lng"));
                                            position = new LatLng(lat, lng);
                                            // A 5-point path gets markers at j=0 and j=4. A
                                            // 1-point path gets a single marker, because the
                                            // else-if is skipped when j is 0.
                                            if (j == 0) {
                                                mMap.addMarker(new MarkerOptions().position(position));
                                            } else if (j == (path.size() - 1)) {
                                                mMap.addMarker(new MarkerOptions().position(position));
                                            }
                                            points.add(position);
                                        }

                                        lineOptions.addAll(points);
                                        lineOptions.width(20);
                                        lineOptions.color(getResources().getColor(R.color.c00B3FD));
                                        lineOptions.geodesic(true);
                                        mMap.addPolyline(lineOptions);

                                        // The first pass through the loop dismisses the dialog;
                                        // later passes find it no longer showing and do nothing.
                                        HideLoading();
                                    }
                                }
                            } else {
                                Toast.makeText(Common.thisContext, R.string.findvehicle_fail, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception ex) {
                            Toast.makeText(Common.thisContext, R.string.findvehicle_fail, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }

    private void GetLastPosition() {
        // Runs on the calling thread, so the old route is removed before the request starts.
        mMap.clear();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String urlwhole = Common.GetUrlLastPosition();
                    String json = Common.getDataFromInter(urlwhole);
                    // A null reply leaves lat_last, lng_last and Ok as they were.
                    if (json != null) {
                        // This local shadows the field, so it cannot disturb the jsonObj that
                        // GetDirection reads.
                        JSONObject jsonObj = new JSONObject(json);
                        lat_last = jsonObj.getDouble("lat");
                        lng_last = jsonObj.getDouble("lng");
                        Ok = jsonObj.getString("ok");
                    }
                } catch (Exception ex) {
                    ex.getMessage();
                    HideLoading();
                }

                Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getView() == null) return;
                        // The branches are tested in order: server failure, then no data or a 0
                        // vehicle coordinate, then no phone fix, then routing.
                        if (Ok.equals("FAIL")) {
                            HideLoading();
                            Toast.makeText(Common.thisContext, R.string.findvehicle_fail, Toast.LENGTH_LONG).show();
                            mMap.clear();
                        } else if (Ok.equals("NODATA") || lat_last == 0 || lng_last == 0) {
                            HideLoading();
                            Toast.makeText(Common.thisContext, R.string.findvehicle_nodata, Toast.LENGTH_LONG).show();
                            mMap.clear();
                        } else if (lat_cur == 0 && lng_cur == 0) {
                            // No fix yet; the first one asks for the route again
                            HideLoading();
                            Toast.makeText(Common.thisContext, R.string.trackingdetail_unable_to_locate_phone, Toast.LENGTH_LONG).show();
                        } else {
                            // For a phone at 21.03 and 105.85, origin becomes "21.03,105.85"; the
                            // route runs from the phone to the vehicle.
                            String origin = lat_cur + "," + lng_cur;
                            String destination = lat_last + "," + lng_last;
                            GetDirection(origin, destination);
                        }
                    }
                });
            }
        });
    }

    /**
     * Creates a new cancelable dialog on each call and replaces the field's reference to the
     * previous one.
     */
    private void ShowLoading() {
        progressBar = new ProgressDialog(getActivity());
        progressBar.setCancelable(true);
        progressBar.setMessage("Loading ...");
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.show();
    }

    /**
     * Does nothing if no dialog was ever shown or it is already dismissed.
     */
    private void HideLoading() {
        if (progressBar != null) {
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Clears and drops the map, then removes a map fragment found through the activity's platform
     * fragment manager; any exception is ignored.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            mMap.clear();
            mMap = null;
            MapFragment fragment = (MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.map_findvehicle);
            if (fragment != null)
                getActivity().getFragmentManager().beginTransaction().remove(fragment).commit();
        } catch (Exception ex) {
        }
    }

    /**
     * Does the same through the activity's support fragment manager, which leaves mMap null for
     * any later callback; errors are ignored.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            mMap.clear();
            mMap = null;
            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.map_findvehicle);
            if (fragment != null) {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.remove(fragment);
                ft.commit();
            }
        } catch (Exception ex) {
        }
    }
}
