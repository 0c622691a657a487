// Stand-in for the Google Maps Android API (play-services-maps needs the Google Play services app,
// absent under Robolectric): a circle on a GoogleMap, keeping its centre and radius in metres.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> mapCircles;
    private final LatLng center;
    private double radius;

    /** Made by GoogleMap.addCircle; mapCircles is the map's list of circles. */
    public Circle(CircleOptions options, List<Circle> mapCircles) {
        this.mapCircles = mapCircles;
        center = options.center;
        radius = options.radius;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    /** Takes the circle off its map. */
    public void remove() {
        mapCircles.remove(this);
    }
}
