package com.mm.neopanicguard.neopg.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.mm.neopanicguard.neopg.R;

/**
 * Opened by tapping a push notification that has no link. Shows the title and body it is given
 * in EXTRA_TITLE and EXTRA_BODY, or the app name and a plain line when they are missing.
 */
public class NotificationActivity extends Activity {

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_BODY = "body";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        String body = getIntent().getStringExtra(EXTRA_BODY);
        ((TextView) findViewById(R.id.notification_title)).setText(title != null ? title : getString(R.string.app_name));
        ((TextView) findViewById(R.id.notification_body)).setText(body != null ? body : getString(R.string.notification_default));
    }
}
