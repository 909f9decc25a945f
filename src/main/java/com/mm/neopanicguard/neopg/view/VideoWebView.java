/*
 * Wraps a JavaScript-enabled WebView in a FrameLayout that the host places on screen through
 * getLayout. When the page asks for a full-screen view such as a playing video, the chrome client
 * hides the WebView and lays the supplied view over the whole frame. onHideCustomView removes that
 * view, shows the WebView again and tells the page. Load errors call the listener's goToHome, and
 * the other methods pass straight through to the WebView.
 */
package com.mm.neopanicguard.neopg.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.mm.neopanicguard.neopg.fragment.WebPageFragment;

/**
 * A WebView in a frame that can play page videos full screen (the video view covers the page
 * until it is closed). A page that fails to load sends the host home.
 */
public class VideoWebView {

    private final FrameLayout layout;
    private final WebView webView;
    /**
     * Non-null exactly while a full-screen view is shown; customViewCallback is the one that must
     * be told when that view goes away.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    @SuppressLint("SetJavaScriptEnabled")
    public VideoWebView(Context context, final WebPageFragment.OnErrorListener onErrorListener) {
        layout = new FrameLayout(context);
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The listener may be null, in which case load errors are ignored.
                if (onErrorListener != null) {
                    onErrorListener.goToHome();
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one full-screen view at a time: a second request is refused at once by
                // telling its own callback that it is hidden.
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                customView = view;
                customViewCallback = callback;
                // The page is hidden while the full-screen view covers the frame.
                webView.setVisibility(View.GONE);
                layout.addView(view, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            @Override
            public void onHideCustomView() {
                // A hide without a matching show is ignored, which also keeps the stored callback
                // from being called twice.
                if (customView == null) {
                    return;
                }
                layout.removeView(customView);
                customView = null;
                webView.setVisibility(View.VISIBLE);
                // The page is told last, after the frame is back to showing only the WebView.
                customViewCallback.onCustomViewHidden();
            }
        });
        // Added as the frame's first child, so a full-screen view added later draws above it.
        layout.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public View getLayout() {
        return layout;
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void saveState(Bundle state) {
        webView.saveState(state);
    }

    public void restoreState(Bundle state) {
        webView.restoreState(state);
    }

    public void reload() {
        webView.reload();
    }
}
