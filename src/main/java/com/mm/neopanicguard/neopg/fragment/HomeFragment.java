/*
 * Drives the home map screen: it centres the map on the user, reflects the journey and meeting
 * state held in Session, and hosts the slide-to-activate bar that starts an alert. Journey
 * distance and meeting time arrive as broadcasts. Their receivers are registered in onResume and
 * removed in onStop, and the values go into whichever status views the Session flags select. A
 * Bluetooth LE service is bound once the views exist. The paired device is reread from shared
 * preferences on each resume and reconnected when the service is bound, and its state is shown
 * through a BluetoothMainBarController that GATT broadcasts keep current between onResume and
 * onPause. The avatar is loaded from a stored file when the stored URL matches the login response,
 * and is otherwise downloaded in the background.
 */
package com.mm.neopanicguard.neopg.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.gson.Gson;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.activity.ActionActivity;
import com.mm.neopanicguard.neopg.activity.BluetoothConnectWizardActivity_;
import com.mm.neopanicguard.neopg.activity.BluetoothSettingsActivity_;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.objects.LoginResponseBean;
import com.mm.neopanicguard.neopg.util.BluetoothMainBarController;
import com.mm.neopanicguard.neopg.util.TutorialHelper;
import com.mm.neopanicguard.neopg.util.Utils;
import com.soundcloud.android.crop.Crop;
import com.solrenex.vsnconnect.adapter.ScannedDevice;
import com.solrenex.vsnconnect.service.BluetoothLeService;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.SeekBarProgressChange;
import org.androidannotations.annotations.SeekBarTouchStop;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_home)
public class HomeFragment extends BaseMapFragment
{

    @ViewById(R.id.account_name_text_view)
    TextView nameTextView;

    @ViewById(R.id.journey_small_text_view)
    TextView journeySmallTextView;
    @ViewById(R.id.meeting_small_text_view)
    TextView meetingSmallTextView;
    @ViewById(R.id.tracking_activation_text_view)
    TextView trackingStatusTextView;
    @ViewById(R.id.activated_both)
    LinearLayout activatedBothLinearLayout;
    @ViewById(R.id.activated_one)
    LinearLayout activatedOneLinearLayout;

    @ViewById(R.id.destination_text_view)
    TextView destinationTextView;
    @ViewById(R.id.journey_edittext_container)
    LinearLayout edJourneyContainer;

    /**
     * Cleared after the camera makes its first zoom to the current location, either on a location
     * fix or when the blank-map overlay is tapped. After that, fixes only zoom again while a
     * journey is running.
     */
    boolean firstTimeZoom = true;

    @ViewById(R.id.bg_bg)
    LinearLayout bg_bg;

    @ViewById(R.id.blank_map)
    RelativeLayout blank_map;

    @ViewById(R.id.fragment_home_bluetooth_icon)
    ImageView bluetoothImageBtn;
    @ViewById(R.id.fragment_home_panic_settings_btn)
    ImageView bluetoothSettingsImageBtn;
    @ViewById(R.id.connection_state_txt)
    TextView connectionStateTxt;
    @ViewById(R.id.home_bluetooth_bar)
    RelativeLayout bluetoothBar;
    @ViewById(R.id.start_edit_text)
    EditText startEditText;
    @ViewById(R.id.start_button)
    Button startButton;
    @ViewById(R.id.slide_to_activate_linearlayout)
    View slider;

    @ViewById(R.id.shake_to_activate_textview)
    View shakeToActivateTextview;

    /**
     * Shows the slide bar or the shake hint according to the shake-to-activate profile flag, and
     * shows the user's first name when a login response exists. onResume and the Bluetooth
     * connectivity callback call it again, so it only sets visibility and text and can run
     * repeatedly.
     */
    @AfterViews
    void initLoginTextView()
    {
        if (!Session.PROFILE_SHAKE_TO_ACTIVATE)
        {
            slideToActivateBar.bringToFront();
            slider.setVisibility(View.VISIBLE);
            shakeToActivateTextview.setVisibility(View.GONE);
        }
        else
        {
            slider.setVisibility(View.GONE);
            shakeToActivateTextview.setVisibility(View.VISIBLE);
        }
        if(Session.getInstance().getLoginResponse() != null) {
        nameTextView.setText(Session.getInstance().getLoginResponse().userdetails.firstname);
        }
    }

    @ViewById(R.id.slide_to_activate_seekbar)
    SeekBar slideToActivateBar;
    @ViewById(R.id.slide_to_activate_title)
    TextView slide_to_activate_title;


    /**
     * Creates the bar controller before anything else can call it, then binds the BLE service. The
     * binding completes later in mServiceConnection, so on a first creation the flag is still
     * false here.
     */
    @AfterViews
    void initConnectionState()
    {
        mBluetoothBarController = new BluetoothMainBarController(getActivity(), mBluetoothConnections,
                bluetoothSettingsImageBtn, bluetoothImageBtn, connectionStateTxt, bluetoothBar, onExpandedBluetoothBarClickListener);
        // If the view is rebuilt while the service is still bound, the bar shows the real
        // connection state of the paired MAC at once. Otherwise it starts disconnected until the
        // service callback updates it.
        if (isBLEServiceConnected && mPairedBluetoothDevice != null)
        {
            mBluetoothBarController.setConnectedState(BluetoothLeService.checkConnectionState(mPairedBluetoothDevice.getDeviceMac()));
        }
        else
        {
            mBluetoothBarController.setConnectedState(false);
        }

        // BIND_AUTO_CREATE starts the service if it is not already running. onDestroy unbinds only
        // when onServiceConnected has set the connected flag.
        Intent gattServiceIntent = new Intent(getActivity(), BluetoothLeService.class);
        getActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Returns the generated subclass, which performs the view injection; a plain HomeFragment
     * would leave the annotated fields null.
     */
    public static Fragment newInstance()
    {
        return new HomeFragment_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("TAG", toString());
    }

    /**
     * Set in onAttach from the host activity and used by the click handlers to switch to the
     * journey or meeting screen.
     */
    HomeFragmentInterface homeFragmentInterface;

    public interface HomeFragmentInterface
    {
        public void openJourneyFragment();

        public void openMeetingFragment();
    }

    public interface AvatarChangeListener
    {
        public void avatarChose(Intent data);
    }

    AvatarChangeListener avatarChangeListener;

    /**
     * Each cast throws ClassCastException if the activity does not implement that interface.
     */
    @Override
    public void onAttach(Activity ac)
    {
        super.onAttach(ac);
        homeFragmentInterface = (HomeFragmentInterface) ac;
        avatarChangeListener = (AvatarChangeListener) ac;
    }

    /**
     * Tapping the blank-map overlay zooms to the current location at level 15, marks the first
     * zoom as done, hides the activity's background view and refreshes the journey/meeting panels.
     * With a journey running, it also calls animateToPoints.
     */
    @Click(R.id.blank_map)
    void hideMainScreenBG()
    {

        Log.e("map", Session.myCurrentLocation.latLng + "128 line " + getClass().getSimpleName());
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(Session.myCurrentLocation.latLng, 15));
        firstTimeZoom = false;
        getActivity().findViewById(R.id.homescreen_background).setVisibility(View.INVISIBLE);
        setupUIMeetingJourney();
        if (Session.isJourneyStart)
        {
            animateToPoints();
        }
    }

    /**
     * Each fix first refreshes the zero-coordinate overlay, then moves the camera, and finally
     * hands the fix to drawOnMap.
     */
    @Override
    public void onLocationChanged(Location location)
    {
        super.onLocationChanged(location);

        checkZeroZeroCoordinates();

        // Without a journey, only the first fix zooms. During a journey, every fix recentres at
        // zoom 15 so the map follows the user.
        if (firstTimeZoom)
        {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(Session.myCurrentLocation.latLng, 15));
            firstTimeZoom = false;
        }
        if (Session.isJourneyStart)
        {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(Session.myCurrentLocation.latLng, 15));
        }

        drawOnMap(location);
    }

    /**
     * An exact 0,0 position is treated as no valid fix: the blank-map overlay covers the map and
     * the status line reports bad coordinates. Any other position hides the overlay.
     */
    void checkZeroZeroCoordinates()
    {
        if (Session.myCurrentLocation.latLng.latitude == 0 && Session.myCurrentLocation.latLng.longitude == 0)
        {
            blank_map.setVisibility(View.VISIBLE);
            trackingStatusTextView.setText(R.string.bad_coordinates);
        }
        else
        {
            blank_map.setVisibility(View.GONE);
            // The tracking text is reset only when neither a journey nor a meeting owns the status
            // line, so their labels and progress values are not overwritten.
            if (!Session.isMeetingRunning && !Session.isJourneyStart)
                trackingStatusTextView.setText(R.string.tracking_activated);
        }
    }

    /**
     * Refreshes everything that may have changed while the fragment was away: overlay, camera,
     * panels, progress receivers, paired device and bar state. It then shows the main tutorial if
     * TutorialHelper says it is due.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        checkZeroZeroCoordinates();
        // Any exception from the camera move is only logged, and the rest of resume still runs.
        try
        {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(Session.myCurrentLocation.latLng, 15));
        }
        catch (Exception ex)
        {
            Log.e(TAG, "onResume", ex);
        }
        setupUIMeetingJourney();

        // A receiver still registered from before a pause is kept, so onStop unregisters that one.
        if (journeyProgressReceiver == null)
            journeyProgressReceiver = new JourneyProgressReceiver();
        if (meetingProgressReceiver == null)
            meetingProgressReceiver = new MeetingProgressReceiver();

        // The flags stop each receiver from being registered twice when onResume runs again
        // without an onStop in between; onStop clears them.
        if (!isjourneyProgressReceiverRegistered)
        {
            getActivity().registerReceiver(journeyProgressReceiver, new IntentFilter(JOURNEY_INTENT));
            isjourneyProgressReceiverRegistered = true;
        }
        if (!ismeetingProgressReceiverRegistered)
        {
            getActivity().registerReceiver(meetingProgressReceiver, new IntentFilter(MEETING_INTENT));
            ismeetingProgressReceiverRegistered = true;
        }

        initLoginTextView();

        /**************************Bluetooth****************************/

        getActivity().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

        // The GATT receiver registered just above is balanced by the unregister in onPause. The
        // paired device is stored as Gson JSON under a fixed key in a private preferences file,
        // and a missing key means no device is paired.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(
                "com.mm.neopanicguard.neopg.activity.PAIRED_DEVICE_PREF",
                Context.MODE_PRIVATE);

        if (!sharedPreferences.contains("com.mm.neopanicguard.neopg.activity.PAIRED_DEVICE_EXTRA"))
        {
            mPairedBluetoothDevice = null;
        }
        else
        {
            String pairedDeviceString = getActivity().getSharedPreferences("com.mm.neopanicguard.neopg.activity.PAIRED_DEVICE_PREF",
                    Context.MODE_PRIVATE).getString("com.mm.neopanicguard.neopg.activity.PAIRED_DEVICE_EXTRA", "");
            Gson gson = new Gson();
            mPairedBluetoothDevice = gson.fromJson(pairedDeviceString, ScannedDevice.class);
        }

        // Reconnects only when both a paired device and a bound service exist. If the service has
        // not bound yet, onServiceConnected does the pairing instead.
        if (mPairedBluetoothDevice != null && mBluetoothLeService != null)
        {
            if (!BluetoothLeService.checkConnectionState(mPairedBluetoothDevice.getDeviceMac()))
                mBluetoothLeService.connect(mPairedBluetoothDevice.getDeviceMac());
        }

        // The bar shows connected only when a device is paired, the service is bound and that
        // device's MAC reports connected. If any of these is missing, it shows disconnected.
        mBluetoothBarController.setConnectedState(mPairedBluetoothDevice != null && mBluetoothLeService != null && BluetoothLeService.checkConnectionState(mPairedBluetoothDevice.getDeviceMac()));

        if (TutorialHelper.needShowTutorial(getActivity(), TutorialHelper.TutorialType.MAIN))
        {
            TutorialHelper helper = new TutorialHelper(getActivity(), TutorialHelper.TutorialType.MAIN);
            helper.showTutorial();
        }
    }

    JourneyProgressReceiver journeyProgressReceiver;
    boolean isjourneyProgressReceiverRegistered = false;

    /**
     * Action for journey progress broadcasts. Each carries a float "distance" extra, which the
     * receiver formats as metres.
     */
    public static final String JOURNEY_INTENT = "com.mm.neopanicguard.neopg.JOURNEY_INTENT";
    private static final String TAG = HomeFragment.class.getSimpleName();

    /**
     * Formats the distance in the unit chosen in Storage. It writes the result to the large status
     * line when only a journey runs, or to the small journey label when a meeting runs too.
     */
    public class JourneyProgressReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A missing extra reads as 0, which is shown as "0m" or "0ft".
            float distance = intent.getFloatExtra("distance", 0.0f);

            String dist = "";
            if (Storage.getInstance(getActivity()).getUOMIsMetric())
            {
                // Metric: from 1000 upward the value is rounded to whole kilometres but printed as
                // a float, so 1530 becomes 1.53, rounds to 2 and shows "2.0km". Below 1000 the
                // metres are truncated, so 850.7 shows "850m".
                if (distance >= 1000f)
                {
                    distance = (float) Math.round( distance/1000f);
                    dist=String.valueOf(distance)+"km";
                }
                else
                dist = String.valueOf((int)distance) + "m";
            }
            else
            {
                // Imperial: miles are truncated, so 2000 × 0.000621371 ≈ 1.24 shows "1mi". Under
                // one mile it falls back to feet, so 500 × 3.28084 ≈ 1640.4 shows "1640ft".
                int mil = (int) (distance * 0.000621371);
                if( mil >=1 ){
                    dist = String.valueOf(mil)+"mi";
                }
                else{
                    int feet = (int) (distance * 3.28084);
                    dist = String.valueOf(feet)+"ft";
                }
            }

            // With no journey running, the text is computed but neither view is updated.
            if (!Session.isMeetingRunning && Session.isJourneyStart)
                trackingStatusTextView.setText(dist);
            if (Session.isMeetingRunning && Session.isJourneyStart)
            {
                journeySmallTextView.setText(dist);
            }
        }

    }

    MeetingProgressReceiver meetingProgressReceiver;

    boolean ismeetingProgressReceiverRegistered = false;
    public static final String MEETING_INTENT = "com.mm.neopanicguard.neopg.MEETING_INTENT";

    /**
     * Writes the meeting's "time" string to the large status line when only a meeting runs, or to
     * the small meeting label when a journey runs too. It tints that label red while
     * Session.isJourneyMeetingRunning() is true.
     */
    public class MeetingProgressReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The null check covers only the single-meeting case; the combined case below sets the
            // small label whatever the extra holds.
            String time = intent.getStringExtra("time");
            if (time != null)
            {
                if ( Session.isMeetingRunning && ! Session.isJourneyStart)
                    trackingStatusTextView.setText(time);
            }
            if (Session.isMeetingRunning && Session.isJourneyStart)
                meetingSmallTextView.setText(time);

            if ( Session.isJourneyMeetingRunning( ))
            {
                meetingSmallTextView.setBackgroundColor( getActivity().getResources().getColor( R.color.journey_red ));
            }
        }

    }

    /**
     * Unregisters the two progress receivers and drops them, so the next onResume creates fresh
     * ones. The GATT receiver is handled separately in onPause.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // If unregistering throws, the catch still clears the reference and flag, so the next
        // onResume registers a new receiver instead of skipping it.
        try
        {
            if (journeyProgressReceiver != null && isjourneyProgressReceiverRegistered)
            {
                getActivity().unregisterReceiver(journeyProgressReceiver);
                journeyProgressReceiver = null;
                isjourneyProgressReceiverRegistered = false;
            }
        }
        catch (Exception ex)
        {
            journeyProgressReceiver = null;
            isjourneyProgressReceiverRegistered = false;
        }
        try
        {
            if (meetingProgressReceiver != null && ismeetingProgressReceiverRegistered)
            {
                getActivity().unregisterReceiver(meetingProgressReceiver);
                meetingProgressReceiver = null;
                ismeetingProgressReceiverRegistered = false;
            }
        }
        catch (Exception ex)
        {
            meetingProgressReceiver = null;
            ismeetingProgressReceiverRegistered = false;
        }

    }

    /**
     * Chooses the panel layout from the Session flags. When neither a journey nor a meeting is
     * running, nothing here changes and the views keep their previous state.
     */
    private void setupUIMeetingJourney()
    {

        if (Session.isJourneyStart && Session.isMeetingRunning)
        {
            //Both journey and meeting running
            //Show both On home screen
            setupAllUI();
        }
        else if (Session.isJourneyStart)
        {
            //only journey is running
            //So show journey on home screen
            setupJourneyUI();
        }
        else if (Session.isMeetingRunning)
        {
            //If only meeting is running
            //show meeting on home screen
            setupMeetingUI();
        }
    }

    /**
     * A running journey takes precedence over a meeting; with neither running, the click does
     * nothing.
     */
    @Click(R.id.goto_meeting_or_journey_fragment)
    void goToMeetingOrJourneyFragment()
    {
        if (Session.isJourneyStart  )
        {
            homeFragmentInterface.openJourneyFragment();

        }
        else if ( Session.isMeetingRunning  )
            homeFragmentInterface.openMeetingFragment();
    }

    /**
     * Asks the bound service to connect to the paired device's MAC. It does nothing before the
     * service binds or when no device is paired.
     */
    private void pair()
    {
        if (isBLEServiceConnected && mPairedBluetoothDevice != null)
        {
            mBluetoothLeService.connect(mPairedBluetoothDevice.getDeviceMac());
        }
    }

    private ScannedDevice mPairedBluetoothDevice;
    private BluetoothLeService mBluetoothLeService;
    private boolean isBLEServiceConnected = false;
    private BluetoothMainBarController mBluetoothBarController;
    /**
     * Request code for the system enable-Bluetooth dialog; its result returns through
     * onActivityResult.
     */
    private int REQUEST_ENABLE_BT = 1;

    @Click(R.id.fragment_home_panic_settings_btn)
    void onBluetoothSettingsIcon()
    {
        getActivity().startActivity(new Intent(getActivity(), BluetoothSettingsActivity_.class));
    }

    /**
     * Handles taps on the Bluetooth bar. Without a paired device it opens the connect wizard. With
     * Bluetooth switched off it asks the system to enable it. When expanded it opens the Bluetooth
     * settings, and when collapsed it reconnects a paired device that the bound service reports as
     * disconnected.
     */
    private final BluetoothMainBarController.OnExpandedClickInterface onExpandedBluetoothBarClickListener =
            new BluetoothMainBarController.OnExpandedClickInterface()
            {
                @Override
                public void onBarClick(boolean isExpanded)
                {
                    if (mPairedBluetoothDevice != null)
                    {
                        final BluetoothManager bluetoothManager =
                                (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
                        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

                        if (!mBluetoothAdapter.isEnabled())
                        {
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                        }
                        else
                        {
                            if (isExpanded)
                            {
                                getActivity().startActivity(new Intent(getActivity(), BluetoothSettingsActivity_.class));
                            }
                            else
                            {
                                if (isBLEServiceConnected)
                                {
                                    if (!BluetoothLeService.checkConnectionState(mPairedBluetoothDevice.getDeviceMac()))
                                        pair();
                                }
                            }
                        }
                    }
                    else
                    {
                        getActivity().startActivity(new Intent(getActivity(), BluetoothConnectWizardActivity_.class));
                    }
                }
            };

    /**
     * Called by the bar controller when connectivity changes. A connection always shows the slide
     * bar, even with shake-to-activate on, while a lost connection reapplies the profile choice
     * through initLoginTextView.
     */
    private final BluetoothMainBarController.ConnectionCallbacks mBluetoothConnections = new BluetoothMainBarController.ConnectionCallbacks()
    {
        @Override
        public void onConnectivityChange(boolean isConnected)
        {
            slideToActivateBar.bringToFront();
            if (isConnected)
            {
                slider.setVisibility(View.VISIBLE);
                shakeToActivateTextview.setVisibility(View.GONE);
            }
            else
            {
                initLoginTextView();
            }
        }
    };

    /**
     * Receives the bound BLE service. The connected flag is set, the bar updated and a
     * disconnected paired device reconnected only after initialize() returns true.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (mBluetoothLeService.initialize())
            {
                if (mBluetoothBarController == null)
                {

                }
                isBLEServiceConnected = true;
                if (mPairedBluetoothDevice != null)
                {
                    mBluetoothBarController.setConnectedState(BluetoothLeService.checkConnectionState(mPairedBluetoothDevice.getDeviceMac()));
                    if (!BluetoothLeService.checkConnectionState(mPairedBluetoothDevice.getDeviceMac()))
                        pair();
                }
                else
                {
                    mBluetoothBarController.setConnectedState(false);
                }
            }
        }

        // Clearing both fields makes pair() and the bar click skip the service until it binds
        // again.
        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            mBluetoothLeService = null;
            isBLEServiceConnected = false;
        }

    };

    /**
     * Maps GATT broadcasts onto the bar: connected shows the connected state and disconnected
     * shows the connection-lost state. Other actions that pass the filter are ignored here.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.solrenex.vsnconnect.ACTION_GATT_CONNECTED".equals(action))
            {
                mBluetoothBarController.setConnectedState(true);
            }
            else if ("com.solrenex.vsnconnect.ACTION_GATT_DISCONNECTED".equals(action))
            {
                mBluetoothBarController.setConnectionLostState();
            }
        }
    };

    /**
     * The single-status panel opens the meeting screen, and the combined panel below opens the
     * journey screen.
     */
    @Click(R.id.activated_one)
    void gotoMeeting()
    {
        homeFragmentInterface.openMeetingFragment();
    }

    @Click(R.id.activated_both)
    void gotoJourney()
    {
        homeFragmentInterface.openJourneyFragment();
    }

    @ViewById(R.id.animation_image_view)
    ImageView knightImageView;
    AnimationDrawable knightRiderAnimation;

    /**
     * Starts the frame animation from the drawable resource and shows the support action bar. The
     * cast requires the host to be an ActionBarActivity.
     */
    @AfterViews
    void initAnimation()
    {
        knightImageView.setImageResource(R.drawable.animation_knign_rider);
        knightRiderAnimation = (AnimationDrawable) knightImageView.getDrawable();
        knightRiderAnimation.start();

        ((ActionBarActivity) getActivity()).getSupportActionBar().show();
    }

    /**
     * Shows the combined panel and hides the single one. The status line is left as the receivers
     * last set it.
     */
    private void setupAllUI()
    {
        activatedBothLinearLayout.setVisibility(View.VISIBLE);
        activatedOneLinearLayout.setVisibility(View.GONE);
    }

    /**
     * Both single-activity setups check isAdded() because getResources() needs the fragment
     * attached to an activity.
     */
    private void setupMeetingUI()
    {

        if (Session.isMeetingRunning && isAdded())
        {

            activatedBothLinearLayout.setVisibility(View.GONE);
            activatedOneLinearLayout.setVisibility(View.VISIBLE);

            trackingStatusTextView.setText(getResources().getString(R.string.meeting_activated));
            trackingStatusTextView.setTextColor(getResources().getColor(R.color.secondary_text_color));
            trackingStatusTextView.setBackgroundColor(getResources().getColor(R.color.meeting_orange));

            trackingStatusTextView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_meetin_small),
                    null, null, null);

        }
    }

    /**
     * Same layout switch as setupMeetingUI, but with the journey label, red background and journey
     * icon.
     */
    private void setupJourneyUI()
    {
        if (Session.isJourneyStart && isAdded())
        {
            activatedBothLinearLayout.setVisibility(View.GONE);
            activatedOneLinearLayout.setVisibility(View.VISIBLE);

            trackingStatusTextView.setText(getResources().getString(R.string.journey_activated));
            trackingStatusTextView.setBackgroundColor(getResources().getColor(R.color.journey_red));

            trackingStatusTextView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_journey_small),
                    null, null, null);

            trackingStatusTextView.setTextColor(getResources().getColor(R.color.secondary_text_color));
        }
    }

    @ViewById(R.id.avatar_image_view)
    protected ImageView avatarImageView;

    /**
     * Avatar picking is handed to the host, which must be an ActionActivity.
     */
    @Click(R.id.avatar_image_view)
    void replaceAvatar()
    {
        ((ActionActivity) getActivity()).pickAvatar();
    }

    private static final int GET_PHOTO_GALERY = 1000;
    private static final int GET_PHOTO_CAMERA = 1001;
    private static final int GET_CROP_PHOTO = 1002;

    /**
     * For results from the Crop library: the listener receives the whole intent, and the image
     * view shows the cropped file's URI.
     */
    public void cropResult(Intent data)
    {
        avatarChangeListener.avatarChose(data);
        avatarImageView.setImageURI(Crop.getOutput(data));
    }

    /**
     * Handles the GET_CROP_PHOTO request code through AndroidAnnotations. On success the listener
     * is told first, then the preview is set from a bitmap in the "data" extra if one is present.
     */
    @OnActivityResult(GET_CROP_PHOTO)
    void cropResult(int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            avatarChangeListener.avatarChose(data);
            Bitmap selectedImage = (Bitmap) data.getExtras().getParcelable("data");
            if (selectedImage != null)
                avatarImageView.setImageBitmap(selectedImage);
        }
    }

    @UiThread
    public void updAvatar(String filePath)
    {
        avatarImageView.setImageDrawable(Drawable.createFromPath(filePath));
    }

    /**
     * Chooses between the cached avatar file and a download. The stored URL is compared with the
     * login response's avatar: a match loads the saved file, and anything else downloads it. Any
     * exception, including one from a missing login response, shows the placeholder.
     */
    @AfterViews
    void showAvatar()
    {
        if (isAdded())
        {
            try
            {
                String curUrl = Storage.getInstance(getActivity().getApplicationContext()).getUrlAvatarPath();

                if(Session.getInstance().getLoginResponse() != null
                        && Session.getInstance().getLoginResponse().userdetails.avatar.startsWith("/")){
                    LoginResponseBean lb = Session.getInstance().getLoginResponse();
                    lb.userdetails.avatar = "http:"+Session.getInstance().getLoginResponse().userdetails.avatar;
                    Session.getInstance().setLoginResponse(lb);
                }
                if (curUrl.equals(Session.getInstance().getLoginResponse().userdetails.avatar))
                {

                    avatarImageView.setImageDrawable(
                            Drawable.createFromPath(Storage.getInstance(getActivity().getApplicationContext()).getAvatarPath()));
                }
                else
                {
                    downloadAvatar();
                }

            }
            catch (Exception ex)
            {
                avatarImageView.setImageResource(R.drawable.ic_placeholder);
            }
        }
    }

    /**
     * Runs on a background thread. Both the file path and the URL are saved only when the download
     * returns a path, so a later showAvatar finds a matching URL together with a file. A null path
     * leaves the current image, and an exception shows the placeholder on the UI thread.
     */
    @Background
    void downloadAvatar()
    {
        try
        {
            String newPath = Utils.DownloadFromUrlAndSaveOnSD(Session.getInstance().getLoginResponse().userdetails.avatar);
            if (newPath != null)
            {
                Storage.getInstance(getActivity().getApplicationContext()).setAvatarPath(newPath).save();
                Storage.getInstance(getActivity().getApplicationContext()).setUrlAvatarPath(Session.getInstance().getLoginResponse().userdetails.avatar).save();
                updAvatar(newPath);
            }
        }
        catch (Exception ex)
        {
            showAvatarPlaceholder();
        }
    }

    @UiThread
    void showAvatarPlaceholder()
    {
        avatarImageView.setImageResource(R.drawable.ic_placeholder);
    }

    @Click(R.id.find_user_location_button)
    void clickCurrentLocation()
    {
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(Session.myCurrentLocation.latLng, 15));
    }

    @ViewById(R.id.start_text_view)
    TextView startTextView;

    /**
     * Releasing the thumb snaps the bar back to 3, its resting position, and clears the step
     * baseline so the next slide starts again from zero.
     */
    @SeekBarTouchStop(R.id.slide_to_activate_seekbar)
    void onStopTrackingTouch(SeekBar seekBar)
    {
        slideToActivateBar.setProgress(3);
        prevSeekbarProgress = 0;
    }

    /**
     * Last accepted progress; each new value must stay below this plus 30 to count as part of a
     * slide.
     */
    private float prevSeekbarProgress = 0;

    /**
     * Progress must rise in steps smaller than 30, so a jump of 30 or more snaps back to 3 and
     * tapping far along the bar cannot fire the alert. Passing 85 within a valid step fires it:
     * from a baseline of 70, progress 90 is below 100 and triggers, while from a baseline of 0 a
     * jump to 90 is rejected.
     */
    @SeekBarProgressChange(R.id.slide_to_activate_seekbar)
    void onChangeTrackingTouch(SeekBar seekBar)
    {
        if (seekBar.getProgress() > 85 && seekBar.getProgress() < prevSeekbarProgress + 30)
        {
            ActionActivity activity = (ActionActivity) getActivity();
            // Any running journey or meeting is cancelled before the alert starts; the journey
            // first, as cancelling the meeting renews the event ID the journey is cancelled with.
            activity.cancelJourneyIfNeeded();
            activity.cancelMeetingIfNeeded();
            Utils.startAlert(getActivity().getApplicationContext());
            slideToActivateBar.setProgress(3);
            prevSeekbarProgress = 0;
        }
        else if (seekBar.getProgress() < prevSeekbarProgress + 30)
        {
            prevSeekbarProgress = seekBar.getProgress();
        }
        else
        {
            slideToActivateBar.setProgress(3);
        }

        // Whatever branch ran, the trail view bg_bg is resized to follow the thumb. Its height
        // matches the arrow bitmap, and its width scales progress over 115 across the display
        // width less 30 pixels.
        BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_arrow);
        int height = bd.getBitmap().getHeight();

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int width = display.getWidth();  // deprecated

        ViewGroup.LayoutParams params = bg_bg.getLayoutParams();
        // Integer arithmetic: on a 1080-pixel display, progress 50 gives 50 × 1050 / 115 = 456
        // pixels.
        params.width = (seekBar.getProgress() * (width - 30) / 115);
        params.height = height;
        bg_bg.setLayoutParams(params);
    }

    /**
     * Gives the trail the size a progress of 1 would: on a 1080-pixel display, 1050 / 115 = 9
     * pixels wide.
     */
    @AfterViews
    void init()
    {
        BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_arrow);
        int height = bd.getBitmap().getHeight();

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int width = display.getWidth();  // deprecated

        ViewGroup.LayoutParams params = bg_bg.getLayoutParams();
        params.width = (width - 30) * 1 / 115;
        params.height = height;
        bg_bg.setLayoutParams(params);
    }

    /**
     * Balances the GATT receiver registration in onResume, so each resume/pause pair registers and
     * unregisters it once.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        getActivity().unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The service is unbound only if onServiceConnected set the flag after a successful
        // initialize().
        if (isBLEServiceConnected)
        {
            getActivity().unbindService(mServiceConnection);
            mBluetoothLeService = null;
        }
    }

    /**
     * A cancelled enable-Bluetooth request returns here without calling super. Any other result,
     * for this or any other request code, tries to reconnect the paired device and then passes the
     * result on.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // User chose not to enable Bluetooth.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED)
        {

        }
        else
        {
            pair();
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Actions the GATT receiver listens for. The battery-level action is in the filter, but the
     * receiver acts only on connected and disconnected.
     */
    private static IntentFilter makeGattUpdateIntentFilter()
    {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrenex.vsnconnect.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.solrenex.vsnconnect.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.solrenex.vsnconnect.ACTION_DATA_BATTERY_LEVEL");
        return intentFilter;
    }
}
