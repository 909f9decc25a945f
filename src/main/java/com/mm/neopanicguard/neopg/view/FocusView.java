/*
 * Draws one path over the whole view: a rectangle of full size and, when a focus view is set and
 * laid out, a circle around that view's centre. The even-odd fill leaves the circle clear.
 */
package com.mm.neopanicguard.neopg.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Tutorial backdrop: dims the screen except for a round hole over the view in focus.
 */
public class FocusView extends View {

    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final int[] location = new int[2];
    private View focusView;

    public FocusView(Context context) {
        this(context, null);
    }

    public FocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimPaint.setColor(0xB0000000);
        // Under EVEN_ODD, the area covered by both the rectangle and the circle is not filled,
        // which makes the hole.
        path.setFillType(Path.FillType.EVEN_ODD);
    }

    public void setFocusView(View view) {
        focusView = view;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        path.reset();
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        // A view that is not yet laid out has width 0, so the whole screen is dimmed.
        if (focusView != null && focusView.getWidth() > 0) {
            focusView.getLocationOnScreen(location);
            float cx = location[0] + focusView.getWidth() / 2f;
            float cy = location[1] + focusView.getHeight() / 2f;
            // Subtracting this view's own screen position turns the centre into local coordinates.
            getLocationOnScreen(location);
            // The radius is half the longer side, so a 100×40 view gets radius 50 and the hole
            // spans its full width.
            float radius = Math.max(focusView.getWidth(), focusView.getHeight()) / 2f;
            path.addCircle(cx - location[0], cy - location[1], radius, Path.Direction.CW);
        }
        canvas.drawPath(path, dimPaint);
    }
}
