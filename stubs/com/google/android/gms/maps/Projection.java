// Stand-in for Google Maps' Projection: converts between screen pixels of the map view and
// LatLng with a plain linear mapping (256 px for 360 degrees at zoom 0) around the camera target,
// which sits at the centre of the view.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    /** Pixels per degree at the given zoom. */
    static double scale(float zoom) {
        return 256.0 * Math.pow(2, zoom) / 360.0;
    }

    public LatLng fromScreenLocation(Point point) {
        double s = scale(camera.zoom);
        return new LatLng(camera.target.latitude - (point.y - height / 2.0) / s,
                camera.target.longitude + (point.x - width / 2.0) / s);
    }

    public Point toScreenLocation(LatLng location) {
        double s = scale(camera.zoom);
        return new Point((int) Math.round(width / 2.0 + (location.longitude - camera.target.longitude) * s),
                (int) Math.round(height / 2.0 - (location.latitude - camera.target.latitude) * s));
    }
}
