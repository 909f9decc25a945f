/*
 * Drives a tappable status bar that shows whether a wearable is connected: it recolors the bar,
 * swaps the icon and text, and reports each state change to a ConnectionCallbacks listener. A tap
 * widens the bar to the full display width with a 500 ms animation and reveals the text and
 * settings icon when it finishes. Four seconds after the tap, the bar shrinks back to its earlier
 * width. The views and listeners passed to the constructor are shared by all these steps, and the
 * two width fields are static, so every instance shares them.
 */
package com.mm.neopanicguard.neopg.util;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mm.neopanicguard.neopg.R;

public class BluetoothMainBarController {

    /**
     * Static: the width the bar had just before its last expansion, restored by collapse and set
     * in expand from the container's current width.
     */
    private static int collapsedWidth;
    /**
     * Static: the default display's width in pixels, set by each constructor, so the most recently
     * built instance decides it for all of them.
     */
    private static int expandedWidth;
    private Context context;
    private boolean isConnected = false;
    private ImageView bluetoothImage;
    private ImageView settingsImage;
    private TextView connectionText;
    private RelativeLayout container;
    /**
     * True from the tap that starts an expansion until the delayed collapse runs, which blocks a
     * second expansion in between.
     */
    private boolean isExpanded = false;
    private Handler mHandler = new Handler();
    private OnExpandedClickInterface mOnClick;
    private ConnectionCallbacks connectionCallbacks;

    public BluetoothMainBarController(Context context, ConnectionCallbacks connectionCallbacks, ImageView settingsImage,
                                      ImageView bluetoothImage, TextView connectionText, RelativeLayout container,
                                      OnExpandedClickInterface onClick) {
        // The callback must be stored before init, because init calls setConnectedState, which
        // notifies it at once.
        this.connectionCallbacks = connectionCallbacks;
        this.context = context;
        this.settingsImage = settingsImage;
        this.bluetoothImage = bluetoothImage;
        this.connectionText = connectionText;
        this.container = container;
        this.mOnClick = onClick;
        mHandler = new Handler();
        // Runs while isConnected is still false, so the bar starts dark gray with the
        // not-connected text and the listener first hears false.
        init();
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        expandedWidth = size.x;
    }

    /**
     * The listener is told before any view changes; true turns the bar green with the connected
     * icon, false turns it dark gray with the disconnected icon.
     */
    public void setConnectedState(boolean isConnected) {
        connectionCallbacks.onConnectivityChange(isConnected);
        this.isConnected = isConnected;
        setConnectionStateText(isConnected);
        if (isConnected) {
            container.setBackgroundColor(context.getResources().getColor(R.color.green));
            bluetoothImage.setImageResource(R.drawable.wearable_connected);
        } else {
            container.setBackgroundColor(context.getResources().getColor(R.color.dark_gray));
            bluetoothImage.setImageResource(R.drawable.wearable_disconnected);
        }
    }

    /**
     * Differs from setConnectedState(false) only in the red background and the connection-lost
     * text; the icon, the flag and the listener call are the same.
     */
    public void setConnectionLostState() {
        connectionCallbacks.onConnectivityChange(false);
        isConnected = false;
        connectionText.setText(R.string.bluetooth_сonnection_lost_status);
        container.setBackgroundColor(context.getResources().getColor(R.color.arrow_red));
        bluetoothImage.setImageResource(R.drawable.wearable_disconnected);
    }

    private void init() {
        setConnectedState(isConnected);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener gets the state as it was before this tap is handled, so on the tap
                // that expands it receives false.
                mOnClick.onBarClick(isExpanded);
                if (!isExpanded) {
                    expand();
                    // The collapse is timed from the tap, not from the end of the expand
                    // animation, so with 500 ms animations the bar stays fully open for about 3.5
                    // s.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            collapse();
                            isExpanded = false;
                        }
                    }, 4000);
                    // Set in the same click handler that schedules the collapse, so a tap during
                    // the 4 s window only reaches the listener.
                    isExpanded = true;
                }
            }
        });
    }

    private void expand() {
        // Captured on every expansion, so collapse returns the bar to whatever width it had before
        // this tap.
        collapsedWidth = container.getWidth();
        ResizeWidthAnimation anim = new ResizeWidthAnimation(container, expandedWidth);
        anim.setDuration(500);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Shown only once the width reaches full size, so they never appear inside the
                // narrow bar.
                connectionText.setVisibility(View.VISIBLE);
                settingsImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        container.startAnimation(anim);
    }

    private void collapse() {
        // Hidden before the shrink starts, the reverse of the order in expand.
        connectionText.setVisibility(View.GONE);
        settingsImage.setVisibility(View.GONE);
        ResizeWidthAnimation anim = new ResizeWidthAnimation(container, collapsedWidth);
        anim.setDuration(500);
        container.startAnimation(anim);
    }

    private void setConnectionStateText(boolean isConnected) {
        if (isConnected) {
            connectionText.setText(R.string.connected);
        } else {
            connectionText.setText(R.string.bluetooth_not_сonnected_status);
        }
    }

    public interface OnExpandedClickInterface {
        void onBarClick(boolean isExpanded);
    }

    public interface ConnectionCallbacks {
        void onConnectivityChange(boolean connected);
    }

    /**
     * Animates a view's layout width linearly, from its width when the animation is built to a
     * target width, and requests a new layout on each frame.
     */
    private class ResizeWidthAnimation extends Animation {
        private int mWidth;
        private int mStartWidth;
        private View mView;

        private ResizeWidthAnimation(View view, int width) {
            mView = view;
            mWidth = width;
            mStartWidth = view.getWidth();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Example: going from 120 to 1080 at interpolatedTime 0.5 gives 120 + (960 × 0.5) =
            // 600.
            int newWidth = mStartWidth + (int) ((mWidth - mStartWidth) * interpolatedTime);
            mView.getLayoutParams().width = newWidth;
            mView.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            // Tells the framework that the view's bounds change while the animation runs.
            return true;
        }
    }
}
