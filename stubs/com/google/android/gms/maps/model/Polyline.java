// Stand-in for Google Maps' Polyline: a line drawn on a GoogleMap.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final PolylineOptions options;

    public Polyline(PolylineOptions options) {
        this.options = options;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(options.getPoints());
    }

    public float getWidth() {
        return options.getWidth();
    }

    public int getColor() {
        return options.getColor();
    }
}
