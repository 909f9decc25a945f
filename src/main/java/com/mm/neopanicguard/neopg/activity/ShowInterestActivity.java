package com.mm.neopanicguard.neopg.activity;

import android.view.View;
import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.api.ApiRootUrl;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * Sign-up web page. The app has no sign-up call of its own. The login screen's register button
 * passes "isRegister" and opens the registration form; the logged-out screen opens the
 * "show interest" page.
 */
@EActivity(R.layout.activity_show_interest)
public class ShowInterestActivity extends Activity {

    // AndroidAnnotations' HasViews needs the plain View form of the platform's generic findViewById
    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }


    @Extra("isRegister")
    boolean isRegister;

    @ViewById(R.id.show_interest_web_view)
    WebView webView;

    @AfterViews
    void loadPage() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(ApiRootUrl.of(ApiRootUrl.GATEWAY, getString(isRegister ? R.string.register_url : R.string.show_interest_url)));
    }
}
