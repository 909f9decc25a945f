/*
 * Alert screen whose look depends on the current Session profile. In the "stealth" profile it
 * hides the alert text and the add-image hint, shows a double-tap cancel control, and uses either
 * a bundled background or a named image from the emergency folder. In the "personal" profile it
 * shows a single-tap cancel button and, when an image name is set, uses that image as the
 * background. A second after-views hook starts or stops accelerometer tracking from the Session
 * alarm flag, and both cancel controls call onBackPressed.
 */
package com.mm.neopanicguard.neopg.activity;

import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.util.DoubleTapGestureDetector;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_personal_alert)
public class PersonalStealthAlertActivity extends BaseAlertActivity {

	@ViewById(R.id.alert_in_progress) TextView alert;
	@ViewById(R.id.alert_bg) RelativeLayout backgrondsLayout;
	@ViewById(R.id.addimage_textview) TextView addimageTextview;
	@ViewById(R.id.btnTapToCancel) TextView btnTapToCancel;
	@ViewById(R.id.btnDoubleTapToCancel) TextView btnDoubleTapToCancel;

	@AfterViews
	void setupImage() {
		// Called before the Session profile fields are read below.
		updateGlobalAppSettings();

		// Profile names are compared ignoring case; a profile matching neither name leaves the
		// layout as inflated.
		if (Session.PROFILE_CURRENT.equalsIgnoreCase("stealth")) {
			alert.setVisibility(View.INVISIBLE);
			intiStealthProfileUI();
		}

		if (Session.PROFILE_CURRENT.equalsIgnoreCase("personal")) {
			initPersonalProfileUI();
		}
	}

	@AfterViews void checkAlarmStatus(){
		if(Session.PROFILE_ALARM)
			startAccelerometerTracking();
		else
			stopAccelerometerTracking();
	}

	private void intiStealthProfileUI() {
		addimageTextview.setVisibility(View.GONE);
		btnTapToCancel.setVisibility(View.GONE);
		btnDoubleTapToCancel.setVisibility(View.VISIBLE);

		// The detector decides when a double tap happened; this listener then leaves the screen
		// through onBackPressed.
		DoubleTapGestureDetector doubleTapDetector = new DoubleTapGestureDetector(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		final GestureDetector detector = new GestureDetector(this, doubleTapDetector);
		// Every touch on the cancel text goes to the gesture detector, and its return value says
		// whether the touch was consumed.
		btnDoubleTapToCancel.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return detector.onTouchEvent(motionEvent);
			}
		});

		// With no screen name set, the bundled stealth background is used; otherwise the named
		// file under emergency on external storage is loaded as the background.
		if (Session.PROFILE_ALERT_SCREEN_NAME.equals("")) {
			backgrondsLayout.setBackgroundResource(R.drawable.stealth_bg);
		} else {

			String path = Environment.getExternalStorageDirectory() + "/emergency/" + Session.PROFILE_ALERT_SCREEN_NAME;
			Drawable d = Drawable.createFromPath(path);
			backgrondsLayout.setBackgroundDrawable(d);
		}
	}

	private void initPersonalProfileUI() {
		if(btnTapToCancel != null)
			btnTapToCancel.setVisibility(View.VISIBLE);
		if(btnDoubleTapToCancel != null)
			btnDoubleTapToCancel.setVisibility(View.GONE);
		// Only when an image name is set are the hint hidden and the background replaced;
		// otherwise the layout's default hint and background stay.
		if (!Session.PROFILE_ALERT_SCREEN_NAME.equals("")) {
			addimageTextview.setVisibility(View.GONE);

			String path = Environment.getExternalStorageDirectory() + "/emergency/" + Session.PROFILE_ALERT_SCREEN_NAME;
			Drawable d = Drawable.createFromPath(path);
			backgrondsLayout.setBackgroundDrawable(d);

		}
	}

	@Click(R.id.btnTapToCancel) void cancelAlert(){
		onBackPressed();
	}
}
