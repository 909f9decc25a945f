package com.mm.neopanicguard.neopg.objects;

import com.google.android.gms.maps.model.LatLng;

/**
 * A point on the map: id is the saved place's server id, or -1 for a place not saved.
 */
public class Place {
    public int id = -1;
    public String name;
    public String address;
    public LatLng latLng = new LatLng(0, 0);

    public void setPlace(int id, String name, String address, LatLng latLng) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.latLng = latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    /**
     * "lat,lng", the form the Google APIs take.
     */
    public String latLngToString() {
        return latLng.latitude + "," + latLng.longitude;
    }
}
