package com.mm.neopanicguard.neopg.objects;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class DirectionGson {

    @SerializedName("routes")
    public ArrayList<Routes> routes;

    public class Routes {
        @SerializedName("overview_polyline")
        public OverviewPolyline overview_polyline;
    }

    public class OverviewPolyline {
        @SerializedName("points")
        public String points;
    }

    public ArrayList<LatLng> getRoutSteps() {
        return routes != null && routes.size() != 0 ? decodePoly(routes.get(0).overview_polyline.points) : new ArrayList<LatLng>();

    }

    private ArrayList<LatLng> decodePoly(String overview_polyline) {
        ArrayList<LatLng> poly = new ArrayList<LatLng>();
        if (overview_polyline != null) {
            int index = 0, len = overview_polyline.length();
            int lat = 0, lng = 0;
            while (index < len) {
                int b, shift = 0, result = 0;
                do {
                    b = overview_polyline.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
                lat += dlat;

                shift = 0;
                result = 0;
                do {
                    b = overview_polyline.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
                lng += dlng;

                LatLng p = new LatLng((((double) lat / 1E5)),
                        (((double) lng / 1E5)));
                poly.add(p);
            }
        }
        return poly;
    }
}
