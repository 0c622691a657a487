// Stand-in for the Google Maps Android API (play-services-maps needs the Google Play services app,
// absent under Robolectric): a snapshot of what the map's view shows, taken from the camera and
// the view's size with a linear mapping (256 dp span the 360 degrees of longitude at zoom 0).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final double degreesPerPixel;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.degreesPerPixel = 360 / (256 * density * Math.pow(2, camera.zoom));
    }

    public VisibleRegion getVisibleRegion() {
        double halfWidth = width / 2.0 * degreesPerPixel;
        double halfHeight = height / 2.0 * degreesPerPixel;
        LatLng target = camera.target;
        return new VisibleRegion(new LatLngBounds(
                new LatLng(target.latitude - halfHeight, target.longitude - halfWidth),
                new LatLng(target.latitude + halfHeight, target.longitude + halfWidth)));
    }
}
