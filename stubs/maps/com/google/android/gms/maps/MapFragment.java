// Stand-in for the Google Maps Android API (play-services-maps needs the Google Play services app,
// absent under Robolectric): the platform-fragment map type, which the app only looks up and
// removes; its maps are SupportMapFragments.
package com.google.android.gms.maps;

public class MapFragment extends android.app.Fragment {
}
