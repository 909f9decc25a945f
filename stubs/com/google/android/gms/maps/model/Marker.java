// Stand-in for Google Maps' Marker: a marker drawn on a GoogleMap; remove() takes it off the map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> drawn;
    private final MarkerOptions options;

    /** drawn is the map's list of markers, which holds this one while it is on the map. */
    public Marker(List<Marker> drawn, MarkerOptions options) {
        this.drawn = drawn;
        this.options = options;
    }

    public void remove() {
        drawn.remove(this);
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }
}
