/*
 * Holds a saved place as strings and converts them to typed values only when the getters are
 * called.
 */
package com.mm.neopanicguard.neopg.objects;

import com.google.android.gms.maps.model.LatLng;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A saved place in the places answer; id is numeric, lat/lng decimal strings.
 */
@Root(strict = false)
public class PlaceFromXml {
    @Element(required = false)
    public String id;
    @Element(required = false)
    public String customer_id;
    @Element(required = false)
    public String name;
    @Element(required = false)
    public String address;
    @Element(required = false)
    public String lat;
    @Element(required = false)
    public String lng;

    public int getId() {
        // Integer.parseInt throws NumberFormatException when id is missing or is not a whole
        // number.
        return Integer.parseInt(id);
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        // Double.parseDouble throws NullPointerException on a missing lat or lng, and
        // NumberFormatException on a non-numeric one.
        return new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
    }
}
