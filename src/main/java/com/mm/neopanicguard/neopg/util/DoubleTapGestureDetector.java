package com.mm.neopanicguard.neopg.util;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Gesture listener that calls the click listener (with a null view) on a double tap.
 */
public class DoubleTapGestureDetector extends GestureDetector.SimpleOnGestureListener {

    private final View.OnClickListener listener;

    public DoubleTapGestureDetector(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // true, or the detector never sees the rest of the gesture
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        listener.onClick(null);
        return true;
    }
}
