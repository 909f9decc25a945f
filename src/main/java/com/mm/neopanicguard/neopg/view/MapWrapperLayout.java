/*
 * Lets a host watch every touch aimed at the map without taking it: dispatchTouchEvent first hands
 * each MotionEvent to the listener set by setTouchListener, then runs the normal FrameLayout
 * dispatch.
 */
package com.mm.neopanicguard.neopg.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Map container that shows every touch to a listener before the map gets it.
 */
public class MapWrapperLayout extends FrameLayout {

    private OnTouchListener touchListener;

    public MapWrapperLayout(Context context) {
        super(context);
    }

    public MapWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchListener(OnTouchListener listener) {
        touchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (touchListener != null) {
            touchListener.onTouch(this, ev);
        }
        // The listener's return value is ignored, so it cannot consume an event; the children
        // still receive every touch.
        return super.dispatchTouchEvent(ev);
    }
}
