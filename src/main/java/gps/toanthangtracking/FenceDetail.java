/*
 * Lets the user view and edit one geofence: a circle whose center is whatever map point sits under
 * the screen center when the camera stops, and whose radius comes from a text box. onCreate fills
 * the fields and form from the launching intent, then requests the map; onMapReady moves the
 * camera, installs the camera-idle listener that keeps Lat, Lng and the drawn circle in step, and
 * turns on the location layer. The save button reads the form, sends every fence field through
 * Common on a worker thread, and reports the server's Code and Msg back on the UI thread, closing
 * the screen on success.
 */
package gps.toanthangtracking;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONObject;

public class FenceDetail  extends AppCompatActivity implements OnMapReadyCallback, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Tags the location permission request so onRequestPermissionsResult can recognise its own
     * answer.
     */
    private final static int LOCATION_PERMISSION_REQUEST_CODE = 100;

    //region khai bao bien
    private int FenceID = 0;
    private int UserID = 0;
    private String Name = "";
    private int Type = 0;
    /**
     * Lat and Lng start from the extras but are overwritten on every camera idle, so the saved
     * center is the last screen-center point, not necessarily the one passed in.
     */
    private double Lat = 0;
    private double Lng = 0;
    /**
     * In meters, since it feeds CircleOptions.radius and Circle.setRadius; 100 is kept only when
     * the intent has no FenceID extra, otherwise the "R" extra replaces it.
     */
    private double Radius = 100;
    private String List_LatLng = "";
    /**
     * Alert_In, Alert_Out and Active are 1/0 flags: 1 ticks the matching checkbox, any other value
     * leaves it clear, and save writes back 1 or 0.
     */
    private int Alert_In = 0;
    private int Alert_Out = 0;
    private int Active = 1;
    //endregion

    protected GoogleMap mMap;

    private SupportMapFragment mapFragment;
    private boolean permissionDenied = false;
    private LatLng mapCenterLatLng;
    /**
     * At most one circle is kept on the map; CreateCircle removes this one before adding its
     * replacement.
     */
    private Circle CircleCenter = null;
    /**
     * One-shot guard: after EnableMyLocation resets it to false, only the next location fix moves
     * the camera, so later fixes don't pull the map away while the user positions the fence.
     */
    private boolean myLocationEnable = false;

    private EditText txtName;
    private CheckBox chkAlert_In;
    private CheckBox chkAlert_Out;
    private CheckBox chkActive;
    private EditText txtR;

    /**
     * Server reply shared between the save worker thread and the UI thread; a Code of 1 means the
     * update succeeded.
     */
    private int Code = 0;
    private String Msg = "";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fence_detail);

        // With no FenceID extra, FenceID stays 0 and the field defaults above (Radius 100, Active
        // 1) fill the form.
        if (getIntent().hasExtra("FenceID")) {
            FenceID = getIntent().getIntExtra("FenceID", 0);
            UserID = getIntent().getIntExtra("UserID", 0);
            Name = getIntent().getStringExtra("Name");
            Type = getIntent().getIntExtra("Type", 0);
            Lat = getIntent().getDoubleExtra("Lat", 0);
            Lng = getIntent().getDoubleExtra("Lng", 0);
            Radius = getIntent().getDoubleExtra("R", 0);
            List_LatLng = getIntent().getStringExtra("List_LatLng");
            Alert_In = getIntent().getIntExtra("Alert_In", 0);
            Alert_Out = getIntent().getIntExtra("Alert_Out", 0);
            Active = getIntent().getIntExtra("Active", 0);

            Log.e("FenceDetail", "FenceID=" + String.valueOf(FenceID));
        }

        Button btnMapType = findViewById(R.id.btnMapType_detail);
        btnMapType.setOnClickListener(maptype_click);

        //region save
        Button btnSave = findViewById(R.id.fence_save);
        btnSave.setOnClickListener(save_click);
        //endregion

        //region back
        Button btnBack = findViewById(R.id.fence_back);
        btnBack.setOnClickListener(back_click);
        //endregion

        txtName = findViewById(R.id.etName_fencedetail);
        chkAlert_In = findViewById(R.id.chk_Alert_In_fencedetail);
        chkAlert_Out = findViewById(R.id.chk_Alert_Out_fencedetail);
        chkActive = findViewById(R.id.chkActive_fencedetail);
        txtR = findViewById(R.id.etR_fencedetail);

        txtName.setText(Name);
        chkAlert_In.setChecked((Alert_In == 1) ? true : false);
        chkAlert_Out.setChecked((Alert_Out == 1) ? true : false);
        chkActive.setChecked((Active == 1) ? true : false);
        // Shown rounded to a whole number, e.g. 150.6 appears as "151". The watcher is attached
        // after this call, so filling the box here does not run afterTextChanged.
        txtR.setText(String.valueOf(Math.round(Radius)));

        //-- Bắt sự kiện textbox thay đổi
        txtR.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Text that isn't a number, e.g. "" or "abc", throws before Radius changes, so
                    // the previous radius stays and the toast asks for a positive integer.
                    Radius = Double.parseDouble(s.toString());
                    CircleCenter.setRadius(Radius);
                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), R.string.alert_nhapsonguyenduong, Toast.LENGTH_SHORT).show();
                }
            }
        });

        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // A fragment is created and attached only when none exists under R.id.map, e.g. not after
        // a rotation. onMapReady is registered on whichever fragment is there.
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.map, mapFragment).commit();
        }
        // onMapReady runs once the map is available; until then mMap is null.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        Button btnMapType = findViewById(R.id.btnMapType_detail);

        Common.SetMapType(btnMapType, mMap, false);

        // The camera starts zoomed to 17 on this fixed point, then moves to the fence or the
        // user's location below; the marker stays at HoGuom.
        LatLng HoGuom = new LatLng(21.027797, 105.852305);
        mMap.addMarker(new MarkerOptions().position(HoGuom).title("T\u00e2m ha\u0300ng ra\u0300o"));
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(HoGuom, 17));

        LinearLayout ll = findViewById(R.id.ll_f_detail);
        // Raises the form layout above the map view so its controls stay visible and clickable.
        ll.bringToFront();

        //region Vị trí hàng rào đang ở
        if (FenceID > 0)
            mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(Lat, Lng)), 1000, null);
        else
            mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

                @Override
                public void onMyLocationChange(Location location) {
                    LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());
                    if (myLocationEnable == false) {
                        mMap.animateCamera(CameraUpdateFactory.newLatLng(latlng), 1000, null);
                        myLocationEnable = true;
                    }
                }
            });
        //endregion

        ImageView imgHeart = findViewById(R.id.img_heart);
        imgHeart.bringToFront();

        //--------------- Bắt sự kiện di chuyển camera
        mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                //get latlng at the center
                mapCenterLatLng = mMap.getCameraPosition().target;
                Lat=mapCenterLatLng.latitude;
                Lng=mapCenterLatLng.longitude;

                //Draw circle radius
                CreateCircle(mapCenterLatLng);
            }
        });

        //--------------- Bắt sự kiện camera bắt đầu di chuyển
        mMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int i) {

            }
        });

        //--------------- Bắt sự kiện camera đang di chuyển
        mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {

            }
        });

        //--------------- Bắt sự kiện camera hủy di chuyển
        mMap.setOnCameraMoveCanceledListener(new GoogleMap.OnCameraMoveCanceledListener() {
            @Override
            public void onCameraMoveCanceled() {

            }
        });

        // Either enables the blue-dot layer now or asks for permission, which calls back into
        // EnableMyLocation when granted.
        EnableMyLocation();
    }

    //region Các sự kiện click
    //--------------- Sự kiện click nút đổi kiểu bản đồ
    private View.OnClickListener maptype_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button btnMapType = findViewById(R.id.btnMapType_detail);
            // Same helper as in onMapReady, but with true, which the initial call does not pass.
            Common.SetMapType(btnMapType, mMap, true);
        }
    };

    //--------------- Sự kiện click nút trở về vị trí
    private View.OnClickListener myLocation_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EnableMyLocation();
        }
    };

    //--------------- Sự kiện click nút quay lại
    private View.OnClickListener back_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FenceDetail.this.finish();
        }
    };

    //--------------- Sự kiện click nút lưu dữ liệu
    private View.OnClickListener save_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                Name = txtName.getText().toString();
                Alert_In = (chkAlert_In.isChecked()) ? 1 : 0;
                Alert_Out = (chkAlert_Out.isChecked()) ? 1 : 0;
                Active = (chkActive.isChecked()) ? 1 : 0;
                // A non-numeric radius throws here, so the outer catch shows the exception message
                // and nothing is sent.
                Radius = Double.parseDouble(txtR.getText().toString());

                // An empty name stops the save with a toast; any non-empty name, even spaces, is
                // sent.
                if (Name.length() > 0) {
                    // Hàm update hàng rào
                    AsyncTask.execute(new Runnable() {
                        public void run() {
                            try {
                                // Lat and Lng are the values from the last camera idle, and Radius
                                // was just parsed from the box.
                                String url = Common.GetUrl_FenceUpdate(FenceID, Name, Type, Lat, Lng, Radius, List_LatLng, Alert_In, Alert_Out, Active);
                                String json = Common.getDataFromInter(url);
                                // When parsing fails, Code keeps its earlier value, a failure (a
                                // success closes the screen), and Msg takes the error's message.
                                if (json != null) {
                                    JSONObject jsonObj = new JSONObject(json);
                                    Code = jsonObj.getInt("Code");
                                    Msg = jsonObj.getString("Msg");
                                }
                            } catch (Exception ex) {
                                Msg = ex.getMessage();
                            }

                            // Toasts and finish() must run on the main thread, so the result is
                            // posted back to it.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if (Code != 1)
                                        Toast.makeText(getApplicationContext(), Msg, Toast.LENGTH_LONG).show();
                                    else {
                                        Toast.makeText(getApplicationContext(), R.string.fence_detail_updatesuccsessfull, Toast.LENGTH_LONG).show();
                                        FenceDetail.this.finish();
                                    }
                                }
                            });
                        }
                    });
                } else {
                    Toast.makeText(getApplicationContext(), R.string.fence_name_empty, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    };
    //endregion

    //--------------- Vẽ hình tròn ở tâm
    private void CreateCircle(LatLng pos) {
        try {
            if (CircleCenter != null) {
                // Removing the previous circle before adding a new one keeps a single circle
                // instead of one per camera stop.
                CircleCenter.remove();
                CircleCenter = null;
            }

            // Fill alpha 34 of 255 gives a mostly transparent blue disc under a 5-pixel blue
            // outline.
            CircleCenter = mMap.addCircle(new CircleOptions()
                    .center(pos)
                    .radius(Radius)
                    .strokeColor(Color.BLUE)
                    .fillColor(Color.argb(34, 0, 0, 255))
                    .strokeWidth(5));
        } catch (Exception ex) {
        }
    }

    //--------------- Xác định tâm của map
    private LatLng getPositionCenter() {
        LatLng latlng_centerMap = null;

        try {
            // The center of the visible bounds; if the map isn't ready, the exception is swallowed
            // and null is returned.
            LatLngBounds curScreen = mMap.getProjection().getVisibleRegion().latLngBounds;
            latlng_centerMap = curScreen.getCenter();
        } catch (Exception ex) {
        }

        return latlng_centerMap;
    }

    //--------------- Hàm hiển thị vị trí hiện tại
    private void EnableMyLocation() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            if (mMap != null) {
                // Resetting the guard lets the next location fix recenter the camera once more.
                myLocationEnable = false;
                mMap.setMyLocationEnabled(false);
                mMap.setMyLocationEnabled(true);
            }
        } else {
            // Permission to access the location is missing. Request permission
            ActivityCompat.requestPermissions(FenceDetail.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    LOCATION_PERMISSION_REQUEST_CODE);
        }
    }

    //--------------- Sự kiện khi nhập kết quả truy cập quyền
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case LOCATION_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    EnableMyLocation();
                } else {
                    Toast.makeText(this, R.string.NotAccess_MyLocation, Toast.LENGTH_LONG).show();
                }
            }
            // Unknown request codes fall through to here and are ignored.
            break;
        }
    }

    @Override
    public void onResume() {
        // Nothing is refreshed on resume; form and map state live only in this activity's fields.
        super.onResume();
    }
}
