/*
 * Shows the alert screen. On view setup it tints the start icons of the alert, GPS and video lines
 * black, shows the video line only when Session.PROFILE_VIDEORECORDING is set, and fills in the
 * avatar and account first name. While resumed it runs accelerometer tracking when
 * Session.PROFILE_ALARM is set and listens for UploadVideoService.VIDEO_UPLOADED broadcasts, which
 * switch the sending text to the sent text. onStop undoes both, and the cancel button takes the
 * Back path.
 */
package com.mm.neopanicguard.neopg.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.objects.LoginResponseBean;
import com.mm.neopanicguard.neopg.service.UploadVideoService;
import com.mm.neopanicguard.neopg.util.Utils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_alert)
public class DeterrentAlertActivity extends BaseAlertActivity {

    @ViewById(R.id.gps_text_view)
    TextView gps_text_view;

    @ViewById(R.id.alert_text_view)
    TextView alert_text_view;

    @ViewById(R.id.video_text_view)
    TextView video_text_view;

    @ViewById(R.id.video_text_layout)
    LinearLayout video_text_layout;

    @ViewById(R.id.video_sending_text_view)
    TextView videoSendingTextView;

    @ViewById(R.id.account_name_text_view)
    TextView account_name_text_view;

    @ViewById(R.id.avatarImageView)
    ImageView avatarImageView;

    /**
     * Non-null exactly while the receiver is registered, so onResume and onStop use it as the
     * registration flag.
     */
    VideoUploaderReceiver uploaderReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void redrawIcons(){
        Drawable[] alertTvDrawables = alert_text_view.getCompoundDrawables();
        Drawable[] gpsTvDrawables = gps_text_view.getCompoundDrawables();
        Drawable[] videoTvDrawables = video_text_view.getCompoundDrawables();

        // Index 0 of getCompoundDrawables is the left icon, which keeps the bounds that
        // setCompoundDrawables needs; the other three slots are set to null.
        Drawable singleIcon = alertTvDrawables[0];
        // MULTIPLY with opaque black keeps the icon's alpha and zeroes every colour channel,
        // giving a black silhouette.
        singleIcon.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.MULTIPLY);
        alert_text_view.setCompoundDrawables(singleIcon,null,null,null);

        singleIcon = gpsTvDrawables[0];
        singleIcon.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.MULTIPLY);
        gps_text_view.setCompoundDrawables(singleIcon,null,null,null);

        // The video icon is tinted only when its line is shown.
        if(Session.PROFILE_VIDEORECORDING) {
            singleIcon = videoTvDrawables[0];
            singleIcon.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.MULTIPLY);
            video_text_view.setCompoundDrawables(singleIcon, null, null, null);
            video_text_layout.setVisibility(View.VISIBLE);
        }else{
            video_text_layout.setVisibility(View.GONE);
        }
    }

    @AfterViews
    void updateAvatar(){
        Drawable avatar = Utils.getAvatarDrawable(this);
        // Without an avatar the layout's default image stays.
        if(avatar!=null) avatarImageView.setImageDrawable(avatar);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Matched by stopAccelerometerTracking in onStop.
        if(Session.PROFILE_ALARM) startAccelerometerTracking();

        // Registered here once and unregistered in onStop, which clears the field, so a resume
        // after a plain pause registers no second receiver.
        if(Session.PROFILE_VIDEORECORDING && uploaderReceiver == null) {
            uploaderReceiver = new VideoUploaderReceiver();

            IntentFilter intentFilter = new IntentFilter(UploadVideoService.VIDEO_UPLOADED);
            registerReceiver(uploaderReceiver, intentFilter);
        }
    }

    @AfterViews
    void initViews() {
        // Null names are replaced by empty strings and saved back to Session, so later reads get
        // text rather than null.
        if (Session.getInstance().getLoginResponse().userdetails.firstname==null){
            LoginResponseBean lb = Session.getInstance().getLoginResponse();
            lb.userdetails.firstname="";
            Session.getInstance().setLoginResponse(lb);
        }

        if (Session.getInstance().getLoginResponse().userdetails.lastname ==null){
            LoginResponseBean lb = Session.getInstance().getLoginResponse();
            lb.userdetails.lastname ="";
            Session.getInstance().setLoginResponse(lb);
        }
        try {
        account_name_text_view.setText(Session.getInstance().getLoginResponse().userdetails.firstname);
    } catch (Exception e){}
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stopped on every stop, whether or not PROFILE_ALARM started it.
        stopAccelerometerTracking();

        if(uploaderReceiver!=null){unregisterReceiver(uploaderReceiver); uploaderReceiver = null;}
    }

    @Click(R.id.cancel_button)
    void cancelAlert(){
        // Takes the same path as the Back key.
        onBackPressed();
    }

    public class VideoUploaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // As an inner class registered at runtime, it can update this activity's view
            // directly, and its broadcasts arrive on the main thread.
            videoSendingTextView.setText(getResources().getString(R.string.sent_text));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        onCrash();
    }

}
