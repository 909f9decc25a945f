// Stand-in for Google Maps' BitmapDescriptorFactory: wraps a bitmap for a marker icon (what the
// app's Utils.convertToBitmap(Drawable) needs).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
