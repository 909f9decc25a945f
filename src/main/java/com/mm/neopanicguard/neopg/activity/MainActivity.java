/*
 * Hosts the app's main screen: a side drawer and a bottom row of four tab buttons both route
 * through selectItem, which swaps fragments in content_frame or starts other activities, and the
 * class also answers callbacks from the meeting, journey, home and dialog fragments. A running
 * meeting is restored from a cached timer fragment or from hours, minutes and mandown values
 * persisted in the "meetingData" preferences by startMeetingFragment. previousPosition and
 * activeFragmentId record the last drawer choice. A "check phone" panel is hidden by an animation,
 * either by the delayed background task "cancellable_task_hide" or at once when the meeting or
 * journey tab is tapped.
 */
package com.mm.neopanicguard.neopg.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.adapter.SlideMenuAdapter;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.fragment.HomeFragment;
import com.mm.neopanicguard.neopg.fragment.JourneyFragment;
import com.mm.neopanicguard.neopg.fragment.MeetingFragment;
import com.mm.neopanicguard.neopg.fragment.MeetingNoteFragment;
import com.mm.neopanicguard.neopg.fragment.MeetingTimerFragment;
import com.mm.neopanicguard.neopg.fragment.ReportsFragment_;
import com.mm.neopanicguard.neopg.fragment.SettingsFragment;
import com.mm.neopanicguard.neopg.fragment.WebPageFragment;
import com.mm.neopanicguard.neopg.fragment.dialogs.NewAreYouSafeNowDialog;
import com.mm.neopanicguard.neopg.fragment.dialogs.NewPinCodeFragment;
import com.mm.neopanicguard.neopg.fragment.dialogs.StartAlertFragment;
import com.mm.neopanicguard.neopg.sensormanagment.FallingSensorManager;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.api.BackgroundExecutor;

@EActivity
public class MainActivity extends BaseActivity implements
        MeetingNoteFragment.OnMeetingStart,
        MeetingTimerFragment.OnMeetingTimerInteractionListener,
        HomeFragment.HomeFragmentInterface,
        HomeFragment.AvatarChangeListener,
		JourneyFragment.JourneyCancel,
		MeetingFragment.TimerSetListener,
		StartAlertFragment.OnUserAnswer,
		WebPageFragment.OnErrorListener,
		NewAreYouSafeNowDialog.OnUserAnswerListener,
		NewPinCodeFragment.OnPinEnterListener{

	private static final String TAG = MainActivity.class.getSimpleName();
	@ViewById(R.id.btn_home)
	Button btnHome;
	@ViewById(R.id.btn_exit)
	Button btnExit;
	@ViewById(R.id.btn_journey)
	Button btnJourney;
	@ViewById(R.id.btn_meeting)
	Button btnMeeting;
	@ViewById(R.id.drawer_layout)
	public DrawerLayout drawerLayout;
	@ViewById(R.id.left_drawer_layout)
	RelativeLayout drawerListLayout;
	@ViewById(R.id.left_drawerlist)
	ListView drawerListView;
    @ViewById(R.id.check_phone)
    LinearLayout checkPhone;

	private ActionBarDrawerToggle mDrawerToggle;
	private CharSequence mDrawerTitle;
	private CharSequence mTitle;
	public SlideMenuAdapter sideMenuAdapter;

	FallingSensorManager fallingSensorManager;
	Fragment fragmentMeetingTimer;
    /**
     * Stays true until hidePanel runs, so only the first meeting or journey tap cancels the
     * delayed hide task and hides the panel; later taps skip both.
     */
    boolean interruptHidePhoneIfRunning = true;
    /**
     * Extra filled in from the starting intent; it is passed unchanged to
     * JourneyFragment.newInstance when the journey item is chosen.
     */
    @Extra("message")
    String message = null;

	@AfterViews
	void showJourneyButton(){
		btnJourney.setVisibility(View.VISIBLE);
	}

	/**
	 * All four tab buttons share this handler and are told apart by the view tag set in the
	 * layout, not by id, so a button without a tag would throw here.
	 */
	@Click({R.id.btn_home, R.id.btn_journey, R.id.btn_meeting, R.id.btn_exit})
	void tabSelected(View b){
		String tag = b.getTag().toString();
		if(tag.equals("home")) {
			getSupportActionBar().show();
			selectItem(sideMenuAdapter.getHomeIndex());
		}else if(tag.equals("meeting")) {
            if (interruptHidePhoneIfRunning) {
                // The second argument is the flag itself, which is true at this point, so a hide
                // task that has already started is interrupted before the panel is hidden
                // directly.
                BackgroundExecutor.cancelAll("cancellable_task_hide", interruptHidePhoneIfRunning);
                hidePanel();
            }
			Log.d("TAGG", "select 3");
			selectItem(sideMenuAdapter.getMeetingIndex());
			getSupportActionBar().hide();
		}else if(tag.equals("journey")) {
            if (interruptHidePhoneIfRunning) {
                BackgroundExecutor.cancelAll("cancellable_task_hide", interruptHidePhoneIfRunning);
                hidePanel();
            }
            selectItem(sideMenuAdapter.getJourneyIndex());
			getSupportActionBar().hide();
		}else if(tag.equals("exit")) {
			// Unlike the other tabs, this one does not go through selectItem: it puts the reports
			// fragment on the back stack under "ReportsFragment" and leaves drawer selection and
			// activeFragmentId unchanged.
			if(!getSupportActionBar().isShowing())
				getSupportActionBar().show();
			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.beginTransaction()
					.replace(R.id.content_frame, new ReportsFragment_(), "ReportsFragment")
					.addToBackStack("ReportsFragment").commitAllowingStateLoss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
        // With AndroidAnnotations the annotated views are bound during setContentView, so these
        // buttons are usable only after the line above.
        Button[] buttons = new Button[]{btnHome, btnJourney, btnMeeting, btnExit};
        // The exit button gets the reports icon and label before the loop, so its new icon is
        // tinted along with the others.
        Drawable reports = getResources().getDrawable(R.drawable.ic_reports);
        btnExit.setCompoundDrawablesRelativeWithIntrinsicBounds(null, reports, null, null);
        btnExit.setText(R.string.report);
        for (Button button :
                buttons) {
            Drawable[] compoundDrawables = button.getCompoundDrawables();
            for (Drawable compoundDrawable:
                    compoundDrawables){
                // MULTIPLY blends each existing icon with menu_icon_color; slots without a
                // drawable are null and are skipped.
                if(compoundDrawable!=null)
                    compoundDrawable.setColorFilter(getResources().getColor(R.color.menu_icon_color), PorterDuff.Mode.MULTIPLY);
            }
            // Sets the tinted drawables back on the button so the color filter takes effect in
            // place of the originals.
            button.setCompoundDrawables(compoundDrawables[0], compoundDrawables[1],compoundDrawables[2],compoundDrawables[3]);
        }
		// Both titles start as the activity title; the drawer listener below swaps between them on
		// open and close.
		mTitle = mDrawerTitle = getTitle();
		sideMenuAdapter = new SlideMenuAdapter(this);

		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		drawerListView.setAdapter(sideMenuAdapter);

		sideMenuAdapter.setOnClickToItemListner(new SlideMenuAdapter.OnClickToItemListner() {
			@Override
			public void selectedItemPosition(int pos) {
				selectItem(pos);
			}
		});

		mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.drawable.ic_drawer, R.string.drawer_open,
                R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                getSupportActionBar().setTitle(mTitle);
            }
            public void onDrawerOpened(View drawerView) {
                getSupportActionBar().setTitle(mDrawerTitle);
            }
        };

		drawerLayout.addDrawerListener(mDrawerToggle);

		// Opens the meeting screen only on a fresh start from a notification, so recreating the
		// activity, for example after rotation, does not select it again.
		if (savedInstanceState == null && getIntent().getBooleanExtra("FROM_NOTIFICATION", false)) {
			Log.d("TAGG", "select 4");

			selectItem(sideMenuAdapter.getMeetingIndex());
		}
		initFallTraking();
	}

	private void initFallTraking() {
		fallingSensorManager = FallingSensorManager.getInstance(this);
	}

	// Fragment Interface mehtods
	@Override
	public void onMeetingStartEvent(int hours, int minutes,boolean mandown,String pinCode) {

	}

	@Override
	public void onTimerSet(int hours, int minutes , boolean mandown , String notes) {
        // The time is compared in total minutes: 0 h 0 m gives 0 and shows the error, while 1 h 30
        // m gives 90 and goes on to the note screen.
        if (hours*60 + minutes == 0) {
            showErrorDialog(getString(R.string.set_time));
        }else {

            // The notes argument is not passed on, and the note fragment replaces the content
            // without a back-stack entry.
            Fragment f = MeetingNoteFragment.newInstance(hours, minutes, mandown);
            FragmentManager manager = getSupportFragmentManager();
            manager.beginTransaction()
                    .replace(R.id.content_frame, f)
                    .commit();

        }
	}

	@Override
    public void onMeetingCancelEvent() {
        // Passes case 6 whenever a journey meeting is running; otherwise 1, while onJourneyCancel
        // uses 2 and the drawer exit item uses 3.
        if (Session.isJourneyMeetingRunning()){
            showNewAreYouSafeDialog(6);
        } else {
            showNewAreYouSafeDialog(1);
        }

    }

	@Override
    public void onMeetingGoToHome() {
        selectItem(sideMenuAdapter.getHomeIndex());
    }

	@Override
	public void onMeetingTimeOver( Boolean mandown) {
		stateChanged(mandown);
	}

	@Override
	public void onTimerUpdate(int seconds) {

	}

	@Override
	public void openMeetingFragment() {
		Log.d("TAGG", "select 5");

		selectItem(sideMenuAdapter.getMeetingIndex());
	}

	@Override
	public void openJourneyFragment() {
		selectItem(sideMenuAdapter.getJourneyIndex());
	}

	@Override
	public void avatarChose(Intent data){
	}

	@Override
	public void onJourneyCancel() {
        if (Session.isJourneyMeetingRunning()){
            showNewAreYouSafeDialog(6);
        } else {
            showNewAreYouSafeDialog(2);
        }
    }

	@Override
	public void startAlert(boolean testAlert) {

	}

	@Override
	public void goToHome(){
		selectItem(sideMenuAdapter.getHomeIndex());
	}

	@Override
	public void onPinListener(boolean isCorrectPin, boolean cancelCase,int result_case){
	}

	// END Fragment Interface mehtods

	protected void goToMeetingFragment() {
		Log.d("TAGG", "goToMeetingFragment");

		// Array of hours, minutes and mandown in that order, or null when nothing was ever
		// persisted; the casts below depend on that order.
		Object[] arr = getMeetingData();

		// A cached timer fragment is reused as is; the persisted values are read only to build one
		// when none is cached yet.
		if(fragmentMeetingTimer==null&&arr!=null){
			fragmentMeetingTimer = MeetingTimerFragment.newInstance((int) arr[0],(int) arr[1], (boolean) arr[2]);
		}
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.content_frame,fragmentMeetingTimer,"FragmentMeetingTimer")
				.commitAllowingStateLoss();
		// Closes the drawer on the right edge, while selectItem closes it by its list layout.
		drawerLayout.closeDrawer(Gravity.RIGHT);
	}

	/**
	 * Runs on the UI thread whatever thread calls it, because fragment transactions and drawer
	 * changes need it.
	 */
	@UiThread
	public void selectItem(int position) {
		Log.d("TAGG", "select item "+position);

		// Evidence is handled before previousPosition is updated, so previousPosition keeps the
		// last other item, which startEvidenceScreen marks as checked again.
		if(sideMenuAdapter.isEvidence(position)){
			startEvidenceScreen();
			return;
		}
		previousPosition = position;
		if(sideMenuAdapter.isExit(position)){
			showNewAreYouSafeDialog(3);
			return;
		}
		// Any item that gets this far counts as active; the contacts item resets it to -1 because
		// it leaves this activity.
		activeFragmentId = position;

		// While a meeting runs, the meeting item goes back to the running timer instead of making
		// a fresh setup screen.
		if (Session.isMeetingRunning && sideMenuAdapter.isMeeting(position)) {

			goToMeetingFragment();
			return;
		}
		Fragment f = null;
		String fragmentTag = null;
        if (sideMenuAdapter.isContacts(position)) {
            activeFragmentId = -1;
            drawerLayout.closeDrawer(Gravity.END);
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), ContactsActivity_.class);
            startActivity(intent);
            return;
        }
		if (sideMenuAdapter.isHome(position)){
			f = HomeFragment.newInstance();
			fragmentTag = "HomeFragment";
		} else if (sideMenuAdapter.isProfile(position)){
			// Reads the autologin link from the login response held in Session, so this branch
			// needs a prior login.
			f = WebPageFragment.newInstance(Session.getInstance().getLoginResponse().autologin_link);
			fragmentTag = "ProfileFragment";
		} else if (sideMenuAdapter.isJourney(position)) {
			f = JourneyFragment.newInstance(message);
			fragmentTag= "JourneyFragment";
		} else if (sideMenuAdapter.isMeeting(position)) {
			f = MeetingFragment.newInstance();
			fragmentTag = "MeetingFragment";
		} else if (sideMenuAdapter.isSettings(position)) {
			f = SettingsFragment.newInstance();
			fragmentTag = "SettingsFragment";
		} else if (sideMenuAdapter.isEvidence(position)) {
			startEvidenceScreen();
			return;
		} else if (sideMenuAdapter.isDynamic(position)){
			String url = sideMenuAdapter.getUrlForButton(position);
			// Phone links start a direct call through ACTION_CALL instead of opening a page; any
			// other URL loads in a web fragment.
			if (url.startsWith("tel:")) {
				Intent call = new Intent(Intent.ACTION_CALL, Uri.parse(url));
				startActivity(call);
				return;
			}
			// Dynamic pages reuse the "ProfileFragment" tag, so they share a back-stack name with
			// the profile page.
			f = WebPageFragment.newInstance(url);
			fragmentTag = "ProfileFragment";
		} else {
			Log.e(TAG, "No fragment found");
			return;
		}
		// Each choice adds a back-stack entry under its tag; state loss is allowed so a call after
		// onSaveInstanceState does not throw.
		FragmentManager manager = getSupportFragmentManager();
		manager.beginTransaction()
				.replace(R.id.content_frame, f, fragmentTag)
				.addToBackStack(fragmentTag).commitAllowingStateLoss();
		drawerListView.setItemChecked(position, true);
		drawerLayout.closeDrawer(drawerListLayout);
	}

	/**
	 * Last drawer position other than evidence; -1 until an item is chosen.
	 */
	int previousPosition = -1;
	/**
	 * Evidence opens as its own activity, so the list marks the previous item as checked again
	 * instead of the evidence row.
	 */
	private void startEvidenceScreen() {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), EvidenceActivity_.class);
		startActivity(intent);
		drawerListView.setItemChecked(previousPosition, true);
		drawerLayout.closeDrawer(drawerListLayout);
	}

	protected int activeFragmentId = -1;

	/**
	 * Keeps the title in mTitle so the drawer close listener puts it back after the drawer title
	 * was shown.
	 */
	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;
		getSupportActionBar().setTitle(mTitle);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The drawer toggle needs configuration changes forwarded to update its icon state.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Removes the fragment tagged "PIN_FRAGMENT_TAG" if it is present; nothing happens when none
	 * is found.
	 */
	protected void hideCancelFragment() {
		Fragment f = getSupportFragmentManager().findFragmentByTag("PIN_FRAGMENT_TAG");
		if (f!=null)
			getSupportFragmentManager().beginTransaction().remove(f).commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
        // Accelerometer tracking starts only when the shake-to-activate profile setting is on,
        // checked again on every resume.
        if (Session.PROFILE_SHAKE_TO_ACTIVATE){
            startAccelerometerTracking();
        }
	}

    /**
     * Runs on a background thread after 4000 ms under the id that tabSelected cancels, so tapping
     * meeting or journey first stops this delayed hide.
     */
    @Background(delay = 4000, id = "cancellable_task_hide")
    void delayToHide(){
        hidePanel();
    }
	@Override
	protected void onStart() {
		super.onStart();
		getSupportActionBar().setDisplayShowTitleEnabled(true);
	}

    @UiThread
    void hidePanel() {
        // Cleared before the animation starts, so tab taps stop cancelling and re-hiding once a
        // hide has begun.
        interruptHidePhoneIfRunning = false;
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hide_check_phone);
        anim.setAnimationListener(animationListener);
        checkPhone.startAnimation(anim);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // A view animation does not change the view's real visibility, so the panel is set to
            // GONE when it ends; otherwise it would show again.
            checkPhone.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };


    @UiThread
    void startMeetingFragment(int hours,int minutes, boolean mandownMode){
        try{
            // Persisted first so goToMeetingFragment can rebuild the timer from preferences when
            // no cached fragment exists.
            persistMeetingData(hours,minutes,mandownMode);

            fragmentMeetingTimer = MeetingTimerFragment.newInstance(hours,minutes, mandownMode);
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().replace(R.id.content_frame, fragmentMeetingTimer)
					.addToBackStack("meetingstart").commitAllowingStateLoss();
            // During a journey meeting a pop of the top back-stack entry is queued right after the
            // commit.
            if (Session.isJourneyMeetingRunning()){
                fm.popBackStack();
            }

        }catch (Exception e){
            // Any failure while starting is logged and swallowed, so the caller gets no signal
            // that the timer did not open.
            Log.e(TAG, "startMeetingFragment", e);
        }

    }

	/**
	 * apply writes asynchronously; the keys "h", "m" and "mandown" must match those read in
	 * getMeetingData.
	 */
	private void persistMeetingData(int hours,int minutes, boolean mandownMode){
		SharedPreferences sp = getSharedPreferences("meetingData",MODE_PRIVATE);
		sp.edit()
				.putInt("h",hours)
				.putInt("m",minutes)
				.putBoolean("mandown",mandownMode)
				.apply();
	}

	private Object[] getMeetingData(){

		SharedPreferences sp = getSharedPreferences("meetingData",MODE_PRIVATE);

		// The hours key marks whether data was saved; without it the method returns null instead
		// of zero defaults.
		if(!sp.contains("h")) return null;

		return new Object[]{sp.getInt("h",0),sp.getInt("m",0),sp.getBoolean("mandown",false)};
	}

	@Override
	public void onUserAnswer(boolean sure, int result_case) {
		Log.d("TAG", "onUserAnswer");
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopPulse();
    }
}
