// Stand-in for the Google Maps Android API (play-services-maps needs the Google Play services app,
// absent under Robolectric): a marker image, keeping the drawable resource or bitmap it was made
// from.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /** The drawable it was made from, 0 when it was made from a bitmap. */
    public int getResourceId() {
        return resourceId;
    }

    /** The bitmap it was made from, null when it was made from a resource. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
