// Stand-in for the Google Maps Android API (play-services-maps needs the Google Play services app,
// absent under Robolectric): the callback through which a map fragment hands over its map.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
