/*
 * Gson fills these nested classes from the Places JSON by their SerializedName keys: results, each
 * with name, formatted_address and geometry.location.
 */
package com.mm.neopanicguard.neopg.objects;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Google Places text search answer.
 */
public class AdressesGson {

    @SerializedName("results")
    public ArrayList<Result> results;

    public class Result {
        @SerializedName("name")
        public String name;
        @SerializedName("formatted_address")
        public String current_address;
        @SerializedName("geometry")
        public Geometry geometry;
    }

    public class Geometry {
        @SerializedName("location")
        public Location location;
    }

    public class Location {
        @SerializedName("lat")
        public double lat;
        @SerializedName("lng")
        public double lng;

        /**
         * Builds a new Maps LatLng on each call from the parsed coordinates; a lat or lng missing
         * from the JSON stays 0.0.
         */
        public LatLng getlatLng() {
            return new LatLng(lat, lng);
        }
    }
}
