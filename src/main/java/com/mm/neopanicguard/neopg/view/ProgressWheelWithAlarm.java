/*
 * Draws a ring whose red arc grows clockwise from the top by one degree per incrementProgress, up
 * to 360, and shrinks with decrementProgress or resetCount. The counter is guarded by the view's
 * own monitor, so callers on any thread and onDraw all read one consistent value. Each change asks
 * for a redraw with postInvalidate, and the step that reaches 360 posts a single listener callback
 * to the main looper.
 */
package com.mm.neopanicguard.neopg.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shake-to-alert wheel: a ring that fills one degree per incrementProgress. When it is full the
 * listener is told once, on the main thread. The progress methods may be called from any thread.
 */
public class ProgressWheelWithAlarm extends View {

    public interface OnAppStateListener {
        void appStateChange();
    }

    /**
     * Progress is counted in degrees, so 360 is a full circle and the cap for incrementProgress.
     */
    private static final int FULL = 360;

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /**
     * Bound to the main looper so the full-wheel callback runs on the UI thread, whatever thread
     * called incrementProgress.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * volatile because it is set on one thread and read inside the Runnable posted to the main
     * thread.
     */
    private volatile OnAppStateListener listener;
    private int progress = 0;

    public ProgressWheelWithAlarm(Context context) {
        this(context, null);
    }

    public ProgressWheelWithAlarm(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 8 * getResources().getDisplayMetrics().density;
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(stroke);
        rimPaint.setColor(0x55FFFFFF);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(stroke);
        barPaint.setColor(Color.RED);
    }

    public void setOnAppStateListener(OnAppStateListener listener) {
        this.listener = listener;
    }

    public void incrementProgress() {
        boolean full;
        synchronized (this) {
            // Once the wheel is full, further increments change nothing and post nothing, so the
            // listener fires once per fill; a decrement or reset below 360 arms it again.
            if (progress >= FULL) {
                return;
            }
            progress++;
            // Decided inside the lock, so only the one call that moves 359 to 360 sees true.
            full = progress == FULL;
        }
        // postInvalidate, unlike invalidate, may be called off the UI thread.
        postInvalidate();
        if (full) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Read once into a local, so a listener cleared between the null check and the
                    // call cannot cause a NullPointerException.
                    OnAppStateListener l = listener;
                    if (l != null) {
                        l.appStateChange();
                    }
                }
            });
        }
    }

    /**
     * Winds back by 1 + acceleration degrees.
     *
     * @return true once the wheel is empty
     */
    public boolean decrementProgress(int acceleration) {
        boolean empty;
        synchronized (this) {
            // Clamped at zero: with progress 5 and acceleration 10, 5 - 1 - 10 = -6 becomes 0 and
            // the method returns true.
            progress = Math.max(0, progress - 1 - acceleration);
            empty = progress == 0;
        }
        postInvalidate();
        return empty;
    }

    public void resetCount() {
        synchronized (this) {
            progress = 0;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the arc path, so the bounds are inset by half its width to keep
        // the whole ring inside the square.
        float half = barPaint.getStrokeWidth() / 2;
        // The ring uses the largest square that fits in the padded area, centred on the other
        // axis; a 300x200 content area gives size 200 and shifts left by (300 - 200) / 2 = 50.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        bounds.set(left + half, top + half, left + size - half, top + size - half);
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        int sweep;
        synchronized (this) {
            sweep = progress;
        }
        // Starts at -90 degrees, the top, and sweeps clockwise by progress degrees.
        canvas.drawArc(bounds, -90, sweep, false, barPaint);
    }
}
