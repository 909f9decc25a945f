/*
 * Shows a chosen start and destination on a map and sends a request to the server to start a
 * journey between them. onResume fetches the map from the fragment that initMap added and connects
 * the location client. onConnected then fetches directions in the background, and animateToPoints
 * draws both markers, fits the camera and traces the route. A start-journey tap runs in order
 * through the notes dialog, an optional add-meeting question, startJourney and the background
 * sendStartJourney, with goToHome handling the reply. The two points, the route coordinates and
 * the journey flags are all shared through static fields on Session.
 */
package com.mm.neopanicguard.neopg.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.api.GetDirectionsFromGoogle;
import com.mm.neopanicguard.neopg.api.ServerApiAction;
import com.mm.neopanicguard.neopg.api.ServerApiErrorHandler;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.fragment.MeetingFragment;
import com.mm.neopanicguard.neopg.fragment.dialogs.JourneyNotesFragment;
import com.mm.neopanicguard.neopg.objects.DefaultXMLResponse;
import com.mm.neopanicguard.neopg.objects.DirectionGson;
import com.mm.neopanicguard.neopg.objects.JourneyObjectXML;
import com.mm.neopanicguard.neopg.objects.JourneySendingXML;
import com.mm.neopanicguard.neopg.objects.Place;
import com.mm.neopanicguard.neopg.objects.UpdJourneyNewResponseXml;
import com.mm.neopanicguard.neopg.service.LocationService_;
import com.mm.neopanicguard.neopg.util.Utils;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;

@EActivity(R.layout.activity_confirm_journey)
public class ConfirmJourneyActivity extends BaseActivity implements
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener,
        LocationListener, GoogleMap.OnMyLocationButtonClickListener,
        JourneyNotesFragment.OnNotesSet {
    @ViewById(R.id.start_container)
    LinearLayout start_container;

    @ViewById(R.id.dest_container)
    LinearLayout dest_container;

    /**
     * Replaces the {brandname} placeholder in the text view's current text with the app_name
     * string; for example "Open {brandname}" with app name "X" becomes "Open X". It must run after
     * views are bound, since it reads update_your_contacts.
     */
    @AfterViews
    void updateBrandName() {
        String text = update_your_contacts.getText().toString();
        text = text.replace("{brandname}", getResources().getString(R.string.app_name));
        update_your_contacts.setText(text);
    }

    @ViewById(R.id.textView)
    TextView update_your_contacts;

    /**
     * This tag is used for the replace, for the back-stack entry and for lookups in
     * startJourneyClicked and goToHome, so all of them must use the same value.
     */
    private static final String MEETING_FRAGMENT_TAG = "MeetingFragment";
    protected SupportMapFragment mapFragment;
    /**
     * Null until the notes dialog confirms. startJourneyClicked checks only for null, so an empty
     * string counts as notes already set.
     */
    private String journeyNotes;

    /**
     * Multiplying by white leaves each pixel's colour unchanged, so this replaces any earlier
     * filter on the two marker drawables with a neutral one. It is reapplied on resume, on focus
     * changes and after the map is drawn.
     */
    @AfterViews
    void setWhiteMarkers() {
        startMarkerImageView.
                getDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
        finishMarkerImageView.getDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);

    }

    @AfterViews
    void hideActionBar() {
        getSupportActionBar().hide();
    }

    @RestService
    GetDirectionsFromGoogle getDirectionsFromGoogle;
    @ViewById(R.id.start_address_textview)
    TextView startAddressTextview;
    @ViewById(R.id.finish_address_textview)
    TextView finishAddressTextview;
    @ViewById(R.id.start_journey)
    TextView startJourney;
    @ViewById(R.id.start_address_edittext)
    EditText startAddressEditText;
    @ViewById(R.id.finish_address_edittext)
    EditText finishAddresseEditText;
    @ViewById(R.id.save_start_image_view)
    ImageView startImageView;
    @ViewById(R.id.save_finish_image_view)
    ImageView finishImageView;
    @ViewById(R.id.finish_image_view)
    ImageView finishMarkerImageView;
    @ViewById(R.id.start_image_view)
    ImageView startMarkerImageView;
    @Bean
    ServerApiErrorHandler myErrorHandler;

    @RestService
    ServerApiAction apiAction;

    /**
     * Runs after injection, so both REST clients already exist. Errors from either client then go
     * to the shared handler, and callers only null-check the object each call returns.
     */
    @AfterInject
    void setExceptionHandler() {
        apiAction.setRestErrorHandler(myErrorHandler);
        getDirectionsFromGoogle.setRestErrorHandler(myErrorHandler);
    }


    /**
     * The map is read from the fragment on every resume, because getMap can return null before the
     * fragment's view exists. setUpMap runs only when a map is returned.
     */
    @Override
    public void onResume() {
        super.onResume();
        startJourney.setTextColor(getResources().getColor(R.color.white));
        startJourney.setBackgroundColor(getResources().getColor(R.color.start_journey_bg));
        startAccelerometerTracking();
        mMap = mapFragment.getMap();
        if (mMap != null) setUpMap();
        setUpLocationClientIfNeeded();
        // Connecting on every resume means onConnected, and so the route fetch and drawing, runs
        // again each time; onPause disconnects.
        mLocationClient.connect();
        stopAccelerometerTracking();
        setWhiteMarkers();
    }

    /**
     * Hides the keyboard from whichever view has focus, then shows MeetingFragment in
     * fragment_container. Because it is on the back stack, pressing back removes it, and the next
     * start tap asks about a meeting again.
     */
    private void addMeetingFragment() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        Fragment f = MeetingFragment.newInstance(true);
        FragmentManager fragmentManager = ConfirmJourneyActivity.this
                .getSupportFragmentManager();
        // commitAllowingStateLoss does not throw if state is already saved, but in that case the
        // transaction may be lost.
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_container, f, MEETING_FRAGMENT_TAG)
                .addToBackStack(MEETING_FRAGMENT_TAG).commitAllowingStateLoss();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mLocationClient != null) {
            mLocationClient.disconnect();
        }
    }

    /**
     * Runs off the UI thread and sends an "add" request with the logged-in customer id, the typed
     * nickname, the address and the coordinates as strings (latitude 51.5 becomes "51.5"). Start
     * and destination saves both append the server's returned place to Session.destinationListxml.
     * If the call fails, nothing is added and the star icon the caller already set stays as it is.
     */
    @Background
    void savePlace(Place place, String nickname) {
        JourneySendingXML request = new JourneySendingXML();
        request.action = "add";
        request.data.customer_id = Session.getInstance().getLoginResponse().userdetails.id;
        request.data.name = nickname;
        request.data.lat = String.valueOf(place.latLng.latitude);
        request.data.lng = String.valueOf(place.latLng.longitude);
        request.data.address = place.address;
        UpdJourneyNewResponseXml response = apiAction.saveDestinationPoint(request);
        if (response != null && response.data != null)
            Session.destinationListxml.addPlace(response.data);
    }
    /**
     * A start point at (0,0) counts as unset and is filled from the current location, with id -1
     * and an empty name so initAddressPicker treats it as unsaved. This runs after injection and
     * before initMap reads startPoint.address.
     */
    @AfterInject
    void setUpstartLocationIfNeeded() {
        if (Session.startPoint.latLng.equals(new LatLng(0,0)))
            Session.startPoint.setPlace(-1,
                    "",
                    Session.myCurrentLocation.address,
                    Session.myCurrentLocation.latLng);
    }


    /**
     * Wires both nickname fields for saving on Enter and locks any field whose point already has a
     * saved name.
     */
    @AfterViews
    void initAddressPicker() {
        startAddressEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up of Enter triggers a save, and the event is consumed whether or
                // not a network is available. Offline, nothing is saved and the icon is left
                // alone.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    if (isNetworkAvailable()) {
                        startImageView.setImageResource(R.drawable.pg_star_saved);
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(startAddressEditText.getWindowToken(), 0);
                        // The typed text becomes the nickname; the coordinates and address come
                        // from Session.startPoint.
                        savePlace(Session.startPoint, startAddressEditText.getText().toString());
                    }
                    return true;
                }
                return false;
            }
        });

        finishAddresseEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    if (isNetworkAvailable()) {
                        finishImageView.setImageResource(R.drawable.pg_star_saved);
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(finishAddresseEditText.getWindowToken(), 0);
                        savePlace(Session.destinationPoint, finishAddresseEditText.getText().toString());
                    }
                    return true;
                }
                return false;
            }
        });
        // Focus gained or lost in either field reapplies the neutral marker tint.
        startAddressEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                setWhiteMarkers();
            }
        });

        finishAddresseEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                setWhiteMarkers();
            }
        });
        // A point with a real id and a non-empty name is already saved, so its name and star are
        // shown and the field is made non-focusable to block editing and saving it again.
        if (Session.destinationPoint.id != -1 && !Session.destinationPoint.name.equals("") && (Session.destinationPoint.name) != null) {
            finishAddresseEditText.setText(Session.destinationPoint.name);
            finishImageView.setImageResource(R.drawable.pg_star_saved);
            finishAddresseEditText.setFocusable(false);
        }

        if (Session.startPoint.id != -1 && !Session.startPoint.name.equals("") && (Session.startPoint.name) != null) {
            startAddressEditText.setText(Session.startPoint .name);
            startImageView.setImageResource(R.drawable.pg_star_saved);
            startAddressEditText.setFocusable(false);
        }
    }

    /**
     * Adds a new SupportMapFragment to map_root; the map itself is fetched later in onResume. The
     * address labels come straight from the Session points.
     */
    @AfterViews
    void initMap() {
        mapFragment = SupportMapFragment.newInstance();
        FragmentTransaction fragmentTransaction =
                getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.map_root, mapFragment);
        fragmentTransaction.commitAllowingStateLoss();
        startAddressTextview.setText(Session.startPoint.address);
        finishAddressTextview.setText(Session.destinationPoint.address);
    }


    // ///////LOCATION STUFF:

    protected GoogleMap mMap;
    protected LocationClient mLocationClient;

    /**
     * Updates from this shared request are delivered to onLocationChanged.
     */
    protected static final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(5000) // 5 seconds
            .setFastestInterval(16) // 16ms = 60fps
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);


    // ////MAPS STUFF BLOCK
    protected void setUpMap() {
        mMap.setMyLocationEnabled(true);
        UiSettings settings = mMap.getUiSettings();
        settings.setMyLocationButtonEnabled(false);
        settings.setZoomControlsEnabled(false);
        settings.setAllGesturesEnabled(false);


    }

    /**
     * Builds the client once, with this activity as both connection listeners, and reuses it
     * across resumes.
     */
    protected void setUpLocationClientIfNeeded() {
        if (mLocationClient == null) {
            mLocationClient = new LocationClient(getApplicationContext(), this, // ConnectionCallbacks
                    this); // OnConnectionFailedListener
        }
    }

    /**
     * Location updates requested in onConnected arrive here and are ignored.
     */
    @Override
    public void onLocationChanged(Location location) {
    }
    /**
     * Runs off the UI thread and requests directions between the two points' string forms. On
     * success it stores a copy of the step coordinates in Session.googleDirectionsCoords and draws
     * with the path. On null it draws only the markers, passing an empty list.
     */
    @Background
    void getRoutPoints() {
        DirectionGson googleDirections = getDirectionsFromGoogle.getDerections(Session.startPoint.latLngToString(), Session.destinationPoint.latLngToString());
        if (googleDirections != null) {
            Session.googleDirectionsCoords = new ArrayList<>(googleDirections.getRoutSteps());
            animateToPoints(Session.googleDirectionsCoords, true);
        } else animateToPoints(new ArrayList<LatLng>(), false);

    }
    /**
     * Runs on the UI thread and fits the camera to the bounds of the two points, placing a
     * destination and a start marker.
     */
    @UiThread
    void animateToPoints(ArrayList<LatLng> points, boolean showPath) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(Session.destinationPoint.latLng);
        builder.include(Session.startPoint.latLng);
        LatLngBounds bounds = builder.build();
        // One drawable is tinted red and made into the destination icon before it is re-tinted
        // green for the start icon, so this order sets each marker's colour.
        Drawable dr = getResources().getDrawable(R.drawable.ic_pin_on_map);
        dr.setColorFilter(getResources().getColor(R.color.journey_red), PorterDuff.Mode.MULTIPLY);
        mMap.addMarker(new MarkerOptions().icon(Utils.convertToBitmap(dr)).position(Session.destinationPoint.latLng));
        dr.setColorFilter(getResources().getColor(R.color.journey_green), PorterDuff.Mode.MULTIPLY);
        mMap.addMarker(new MarkerOptions().icon(Utils.convertToBitmap(dr)).position(Session.startPoint.latLng));
        // The padding is 10% of display width, truncated: a 1080 px wide display gives 108 px on
        // each side of the bounds.
        int padding = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.1);
        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
        startMarkerImageView.getDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
        finishMarkerImageView.getDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
        // The route is drawn as a 3-pixel red line joining the points in list order; it is skipped
        // when directions failed.
        if (showPath) {
            PolylineOptions polylineOptions = new PolylineOptions();
            polylineOptions.width(3).color(getResources().getColor(R.color.journey_red));
            for (LatLng p : points) {
                polylineOptions.add(p);
            }
            mMap.addPolyline(polylineOptions);
        }
    }
    // ///////END MAPS STUFF

    // ///////MAP CALLBACKS:
    @Override
    public void onConnected(Bundle bundle) {
        mLocationClient.requestLocationUpdates(REQUEST, this);
        getRoutPoints();
    }

    @Override
    public void onDisconnected() {
        // None
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // None
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // returning false for a camera motion to center to your current loc
        return false;
    }


    // //////ACTIVITY CALLBACKS:
    @Override
    public void onStop() {
        super.onStop();
        stopAccelerometerTracking();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FragmentTransaction fragmentTransaction =
                getSupportFragmentManager().beginTransaction();
        fragmentTransaction.remove(mapFragment);

    }

    // JOTNEY METHODS:
    @Background
    void sendStartJourney() {
        JourneyObjectXML journeyObjectXML = new JourneyObjectXML();
        journeyObjectXML.finish.label = finishAddresseEditText.getText().toString();
        journeyObjectXML.finish.address = Session.destinationPoint.address;
        journeyObjectXML.finish.locationElement.latitude = String.valueOf(Session.destinationPoint.latLng.latitude);
        journeyObjectXML.finish.locationElement.longitude = String.valueOf(Session.destinationPoint.latLng.longitude);
        journeyObjectXML.start.localDateTime = Utils.getLocalTimeSqlformap();
        journeyObjectXML.start.label = startAddressEditText.getText().toString();
        journeyObjectXML.start.address = Session.startPoint.address;
        journeyObjectXML.start.locationElement.latitude = String.valueOf(Session.startPoint.latLng.latitude);
        journeyObjectXML.start.locationElement.longitude = String.valueOf(Session.startPoint.latLng.longitude);
        // Set by the notes dialog's confirm (onNoteTextSet), which the start click shows first.
        journeyObjectXML.note = journeyNotes;
        DefaultXMLResponse response = apiAction.startJourney(journeyObjectXML, Session.EVENT_ID);
        goToHome(response);

    }
    /**
     * Runs on the UI thread and hides the progress dialog in every branch. A null reply shows the
     * lost-connection message. A result other than "success" shows the server's message, or
     * lost-connection if that message is empty.
     */
    @UiThread
    void goToHome(DefaultXMLResponse response) {
        if (response == null) {
            hideProgressDialog();
        String message = getString(R.string.lost_data_connection);
        showErrorDialog(message);
        }else
        if (!response.result.equals("success")) {
            hideProgressDialog();
            String message = getString(R.string.lost_data_connection);
            if (!(response.result_message == null || response.result_message.equals("")))
                message = response.result_message;
            showErrorDialog(message);
        }
        else {
            hideProgressDialog();
            // On success the journey flag is set before ActionActivity_ is launched and this
            // activity finishes.
            Session.isJourneyStart = true;
            Intent intent = new Intent(ConfirmJourneyActivity.this,
                    ActionActivity_.class);
            // If a meeting was added, its data is copied into the intent's extras and the meeting
            // flag is set.
            Fragment frag = getSupportFragmentManager().findFragmentByTag(MEETING_FRAGMENT_TAG);
            if (frag != null) {
                MeetingFragment f = (MeetingFragment) frag;
                Bundle meetingData = f.getMeetingData();
                intent.putExtras(meetingData);
                Session.isJourneyMeetingRunning_Journey = true;
            }
            // These flags ask for the existing activities in the task to be cleared when
            // ActionActivity_ starts.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }
    @Click(R.id.start_journey)
    void startJourneyClicked() {
        // The add-meeting question appears only when no meeting is running and none has been added
        // yet. Once the fragment exists, the next click starts the journey directly. The notes dialog
        // comes first, until its confirm sets journeyNotes and calls back here.
        if (journeyNotes == null) JourneyNotesFragment.newInstance().show(getSupportFragmentManager(), null);
        else if (!Session.isMeetingRunning && getSupportFragmentManager().findFragmentByTag(MEETING_FRAGMENT_TAG) == null)
            showDialog();
        else startJourney();
    }

    /**
     * Called from the start tap and from the dialog's "no" button. It shows progress first,
     * because goToHome hides it once the background request returns.
     */
    public void startJourney() {
        showProgressDialog();
        startLocationServiceWithStopJourney(false);
        sendStartJourney();
        startJourneyTracking();

    }


    /**
     * The dialog can't be dismissed by back or an outside touch, so the user must answer. "Yes"
     * adds the meeting fragment without starting, and the next start tap then starts directly;
     * "no" starts the journey now.
     */
    private void showDialog() {

        final AlertDialog dialog = new AlertDialog.Builder(ConfirmJourneyActivity.this)
                .setCancelable(false)
                .setTitle(getString(R.string.home_journey))
                .setMessage(R.string.add_meeting_to_journey)
                .setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                addMeetingFragment();
                            }
                        })
                .setNegativeButton(getString(R.string.no),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                startJourney();

                            }
                        }).create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    // END JOURNEY

    private void startJourneyTracking() {
        Intent locationService = new Intent(ConfirmJourneyActivity.this, LocationService_.class);
        locationService = BaseActivity.createExplicitFromImplicitIntent(ConfirmJourneyActivity.this, locationService);
        locationService.putExtra("UPDATE_LOCATION_JOURNEY_ALARM", true);
        startService(locationService);
    }

    /**
     * Stores the notes and replays the start tap, which now moves past the notes step. A null text
     * would show the notes dialog again.
     */
    @Override
    public void onNoteTextSet(String text) {
        journeyNotes = text;
        startJourneyClicked();
    }

    /**
     * Tapping the field gives it focus and forces the keyboard open; the start field's handler
     * below does the same.
     */
    @Click(R.id.finish_address_edittext)
    void setFocusOnFinish() {
        finishAddresseEditText.requestFocus();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
    }

    @Click(R.id.start_address_edittext)
    void setFocusOnStart() {
        startAddressEditText.requestFocus();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Calls BaseActivity's onCrash first, then colours the start and destination containers green
     * and red, the same colours as the map markers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        onCrash();
        start_container.setBackgroundColor(getResources().getColor(R.color.journey_green));
        dest_container.setBackgroundColor(getResources().getColor(R.color.journey_red));
    }
}
