// Stand-in for the Google Maps Android API (play-services-maps needs the Google Play services app,
// absent under Robolectric): the map of a SupportMapFragment, drawing nothing but keeping what is
// put on it (markers, polylines, circles), its camera, type, traffic and my-location layers and
// UI settings. Camera moves tell the camera listeners on the main looper as a real map does; with
// my location enabled, the device's fixes from LocationManager reach the my-location listener.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final int REASON_DEVELOPER_ANIMATION = 3;
    private static final String[] LOCATION_PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER};

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final LocationListener locationListener = this::onLocation;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private Animation animation;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled;
    private boolean myLocationEnabled;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMyLocationChangeListener onMyLocationChangeListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;
    private OnCameraMoveListener onCameraMoveListener;
    private OnCameraMoveCanceledListener onCameraMoveCanceledListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles);
        circles.add(circle);
        return circle;
    }

    /** Removes every marker, polyline and circle. */
    public void clear() {
        markers.clear();
        polylines.clear();
        circles.clear();
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public List<Circle> getCircles() {
        return new ArrayList<>(circles);
    }

    /** Where the camera is now, part way along a running animation. */
    public CameraPosition getCameraPosition() {
        return animation == null ? camera : animation.now();
    }

    /** Jumps the camera there; the move and idle listeners hear of it on the main looper. */
    public void moveCamera(CameraUpdate update) {
        stopAnimation();
        camera = update.apply(camera);
        if (onCameraMoveStartedListener != null) {
            onCameraMoveStartedListener.onCameraMoveStarted(REASON_DEVELOPER_ANIMATION);
        }
        handler.post(this::cameraMoved);
    }

    /**
     * Moves the camera there over durationMs; a later camera move cancels it where it has got to.
     * The callback, when given, hears of the end or the cancel.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        CameraPosition start = getCameraPosition();
        stopAnimation();
        animation = new Animation(start, update.apply(start), durationMs, callback);
        if (onCameraMoveStartedListener != null) {
            onCameraMoveStartedListener.onCameraMoveStarted(REASON_DEVELOPER_ANIMATION);
        }
        handler.postDelayed(animation, durationMs);
    }

    private void stopAnimation() {
        Animation stopped = animation;
        if (stopped == null) {
            return;
        }
        handler.removeCallbacks(stopped);
        camera = stopped.now();
        animation = null;
        if (onCameraMoveCanceledListener != null) {
            onCameraMoveCanceledListener.onCameraMoveCanceled();
        }
        if (stopped.callback != null) {
            stopped.callback.onCancel();
        }
    }

    private void cameraMoved() {
        if (onCameraMoveListener != null) {
            onCameraMoveListener.onCameraMove();
        }
        if (onCameraIdleListener != null) {
            onCameraIdleListener.onCameraIdle();
        }
    }

    private final class Animation implements Runnable {
        final CameraPosition start;
        final CameraPosition end;
        final long startTime = SystemClock.uptimeMillis();
        final int duration;
        final CancelableCallback callback;

        Animation(CameraPosition start, CameraPosition end, int duration, CancelableCallback callback) {
            this.start = start;
            this.end = end;
            this.duration = duration;
            this.callback = callback;
        }

        CameraPosition now() {
            float f = duration <= 0 ? 1 : Math.min(1, (SystemClock.uptimeMillis() - startTime) / (float) duration);
            return new CameraPosition(new LatLng(
                    start.target.latitude + (end.target.latitude - start.target.latitude) * f,
                    start.target.longitude + (end.target.longitude - start.target.longitude) * f),
                    start.zoom + (end.zoom - start.zoom) * f);
        }

        @Override
        public void run() {
            animation = null;
            camera = end;
            cameraMoved();
            if (callback != null) {
                callback.onFinish();
            }
        }
    }

    /** The view's current size and camera, for reading what the map shows. */
    public Projection getProjection() {
        return new Projection(getCameraPosition(), view.getWidth(), view.getHeight(),
                view.getResources().getDisplayMetrics().density);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * Turning it on listens to the GPS, network and fused providers on the main looper and hands
     * the last known location to the my-location listener; turning it off stops listening.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) {
            return;
        }
        myLocationEnabled = enabled;
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (!enabled) {
            manager.removeUpdates(locationListener);
            return;
        }
        for (String provider : LOCATION_PROVIDERS) {
            try {
                manager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException noPermissionOrProvider) {
            }
        }
        postLastKnownLocation();
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
        if (myLocationEnabled) {
            postLastKnownLocation();
        }
    }

    private void postLastKnownLocation() {
        handler.post(() -> {
            LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
            for (String provider : LOCATION_PROVIDERS) {
                try {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null) {
                        onLocation(location);
                        return;
                    }
                } catch (SecurityException | IllegalArgumentException noPermissionOrProvider) {
                }
            }
        });
    }

    private void onLocation(Location location) {
        if (myLocationEnabled && onMyLocationChangeListener != null) {
            onMyLocationChangeListener.onMyLocationChange(location);
        }
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    /**
     * What the map does when the user taps a marker: the click listener first, then, unless it
     * returns true, the default of showing the marker's info window and centring the camera on it.
     */
    public void clickMarker(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        marker.showInfoWindow();
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()), 300, null);
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener listener) {
        onCameraMoveCanceledListener = listener;
    }

    /** Runs a getMapAsync callback on the main looper. */
    void post(Runnable task) {
        handler.post(task);
    }

    /** The fragment's view is gone: location updates and pending camera events stop. */
    void destroy() {
        setMyLocationEnabled(false);
        animation = null;
        handler.removeCallbacksAndMessages(null);
    }
}
