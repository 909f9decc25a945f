/*
 * Shows the guide page in a WebView: once the layout is bound, loadPage turns on JavaScript, keeps
 * link navigation inside the view and loads an address tagged with the device language, while the
 * back button runs the normal back action.
 */
package com.mm.neopanicguard.neopg.activity;

import android.view.View;
import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.api.ApiRootUrl;

import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_web_view)
public class HowItWorksWebViewActivity extends Activity {

    // AndroidAnnotations' HasViews needs the plain View form of the platform's generic findViewById
    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }


    @ViewById(R.id.web_view)
    WebView webView;

    @Click(R.id.back_btn)
    void onBack() {
        onBackPressed();
    }

    @AfterViews
    void loadPage() {
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient makes followed links open in this WebView instead of being handed
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        String lang = Locale.getDefault().getLanguage();
        // The device language code (for example "en") is appended after the '?' of the address
        // given to ApiRootUrl.of along with the GUIDE key.
        webView.loadUrl(ApiRootUrl.of(ApiRootUrl.GUIDE, "http://203.0.113.10/guide.example/donotdelete/panicbutton-guide/?"+lang));
    }
}
