/*
 * Lets the user choose a journey's start and destination on a map, with two header tabs deciding
 * which point is being edited; activeTabId records the choice. While no journey runs, each camera
 * move takes the screen centre as the active point, stores it in the shared static Session fields
 * and reverse-geocodes it on a background thread, returning the address on the UI thread. A point
 * can also come from a picker activity, whose result updates Session, the single address EditText
 * and the map markers. The start button either opens the confirmation activity or asks the host
 * activity to cancel the running journey.
 */
package com.mm.neopanicguard.neopg.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.activity.ConfirmJourneyActivity_;
import com.mm.neopanicguard.neopg.activity.DestinationPickerActivity_;
import com.mm.neopanicguard.neopg.api.GetAddressFromGoogle;
import com.mm.neopanicguard.neopg.api.ServerApiAction;
import com.mm.neopanicguard.neopg.api.ServerApiErrorHandler;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.objects.AddressName;
import com.mm.neopanicguard.neopg.util.TutorialHelper;
import com.mm.neopanicguard.neopg.util.Utils;
import com.mm.neopanicguard.neopg.view.MapWrapperLayout;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;

@EFragment(R.layout.fragment_jorney)
public class JourneyFragment extends BaseMapFragment {
    /**
     * Argument key under which newInstance stores the message that is injected into intentMessage.
     */
    private static final String MESSAGE = "message";
    public static final int START_DEST = 200;
    public static final int FINISH_DEST = 100;

    /**
     * Tab ids: every edit from a camera move, picker result or text update goes to the Session
     * point selected by activeTabId, which starts on the destination.
     */
    private static final int START_ID = 0;
    private static final int DESTINATION_ID = 1;
    /**
     * Set in onAttach by casting the host activity, so a host that does not implement
     * JourneyCancel fails there with ClassCastException.
     */
    JourneyCancel journeyCancel;
    private int activeTabId = DESTINATION_ID;

    public interface JourneyCancel {
        void onJourneyCancel();
    }

    @FragmentArg(MESSAGE)
    String intentMessage = null;

    @ViewById(R.id.destination_text_view)
    TextView destinationTextView;
    @ViewById(R.id.journey_edittext_container)
    LinearLayout edJourneyContainer;
    @ViewById(R.id.point_picker_view)
    View pintPickerView;
    @ViewById(R.id.start_text_view)
    TextView startTextView;
    @ViewById(R.id.marker_view)
    ImageView markerView;
    @ViewById(R.id.start_edit_text)
    EditText startEditText;
    @ViewById(R.id.start_button)
    Button startButton;
    @ViewById(R.id.map_root)
    MapWrapperLayout mapContainer;
    Marker destMarker;
    Marker startMarker;

    private long headerClickTime = 0;
    /**
     * The first camera-change callback after initMapView is ignored, so the programmatic initial
     * camera move does not overwrite the active point. Until that callback arrives, the touch
     * listener also leaves markers alone.
     */
    boolean notfirsttime = false;


    /**
     * Runs after the REST clients and the error handler bean are injected, so both clients have
     * the handler before any request is made.
     */
    @AfterInject
    void setExceptionHandler() {
        getAddressFromGoogle.setRestErrorHandler(myErrorHandler);
        apiAction.setRestErrorHandler(myErrorHandler);

    }

    @Bean
    ServerApiErrorHandler myErrorHandler;

    /**
     * Runs on a background thread. tabId is the tab active when the camera stopped, so switching
     * tabs before the reply arrives does not send the address to the wrong point. Any exception
     * raised by the request is reported as a lost connection.
     */
    @Background
    void getAddressByCoord(LatLng latLngCoord, int tabId) {
        try {
            // Builds the "lat,lng" query, e.g. latitude 51.5 and longitude -0.12 give
            // "51.5,-0.12".
            String coord = String.valueOf(latLngCoord.latitude) + "," + String.valueOf(latLngCoord.longitude);
            AddressName address = getAddressFromGoogle.getAddresses(coord);
            setAddress(address, latLngCoord, tabId);
        } catch (Exception e) {
            showErrorLostDataConnection();
        }
    }

    @UiThread
    void showErrorLostDataConnection() {
        // Shown only while the fragment is attached: a lookup may fail after the user has left.
        if (isAdded())
            Utils.showErrorDialog((ActionBarActivity) getActivity(), getString(R.string.lost_data_connection));
    }

    @UiThread
    void setAddress(AddressName address, LatLng latLng, int tabId) {
        // A null reply leaves Session and the EditText unchanged.
        if (address != null) {

            // Uses the tab active when the request was made, not when the reply arrives. The -1
            // id and null name mean the EditText falls back to the address.
            if (tabId == DESTINATION_ID) {
                Session.destinationPoint.setPlace(-1, null, address.getCurrentAddress(), latLng);
            }
            if (tabId == START_ID) {
                Session.startPoint.setPlace(-1, null, address.getCurrentAddress(), latLng);
            }
            updateAddressEdittext();
        }
    }

    /**
     * Hides the action bar, selects the destination tab and installs the touch listener that hides
     * markers while the map is dragged.
     */
    @AfterViews
    void initView() {
        ((ActionBarActivity) getActivity()).getSupportActionBar().hide();
        setDestinationJourney();
        mapContainer.setTouchListener(new MapContainerTouchListener());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Exceptions from map setup are swallowed, so the remaining resume steps still run.
        try {
            initMapView();
        } catch (Exception e) {
            //can't create maps
        }
        updateStartStopButton();
        // Runs after initMapView's move to the current location, so a set active point replaces
        // that view.
        moveToMarker();
        updateMarkerColor();
        // Refreshes the current-location address on every resume; the start tab shows it while no
        // start point is set.
        getMyCurrentAddressByCoord();
        // The centre pin and the picker trigger are shown only while no journey runs, matching the
        // camera listener, which also stops editing points during a journey.
        if (Session.isJourneyStart) {
            pintPickerView.setVisibility(View.GONE);
            markerView.setVisibility(View.GONE);
        } else {
            pintPickerView.setVisibility(View.VISIBLE);
            markerView.setVisibility(View.VISIBLE);
        }
        pintPickerView.setClickable(true);
    }

    /**
     * Tints the fixed centre pin with MULTIPLY: red for the destination tab, green for the start
     * tab. It does nothing once the fragment is detached.
     */
    private void updateMarkerColor() {
        if (isAdded()) {
            markerView.getDrawable().clearColorFilter();
            if (activeTabId == DESTINATION_ID)
                markerView.getDrawable().setColorFilter(getResources().getColor(R.color.journey_red), PorterDuff.Mode.MULTIPLY);
            if (activeTabId == START_ID)
                markerView.getDrawable().setColorFilter(getResources().getColor(R.color.journey_green), PorterDuff.Mode.MULTIPLY);
        }
    }

    private void moveToMarker() {
        if (activeTabId == DESTINATION_ID) {
            // LatLng(0, 0) marks an unset point throughout this class; an unset point leaves the
            // camera where it is.
            if (!Session.destinationPoint.latLng.equals(new LatLng(0, 0))) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(Session.destinationPoint.latLng, 13.0F));
                Log.e("map", Session.destinationPoint.latLng + "    - 190 line " + this.getClass().getSimpleName());
            }
        }
        if (activeTabId == START_ID) {
            if (!Session.startPoint.latLng.equals(new LatLng(0, 0))) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(Session.startPoint.latLng, 13.0F));
                Log.e("map", Session.startPoint.latLng + "    - 195 line " + this.getClass().getSimpleName());
            }
        }
    }

    private void initMapView() {
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        Log.e("map", Session.myCurrentLocation.latLng + "    - 204 line " + this.getClass().getSimpleName());
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(Session.myCurrentLocation.latLng, 13.0F));
        // Reset on every resume, because a new listener is installed below and its first callback
        // must be skipped again.
        notfirsttime = false;

        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                if (!Session.isJourneyStart) {
                    if (notfirsttime) {

                        // The map point under the centre of the pin's parent is taken as the
                        // chosen location.
                        Rect parentRect = new Rect();

                        Rect markerRect = new Rect();
                        View currentView = (View) markerView.getParent();
                        currentView.getLocalVisibleRect(parentRect);
                        markerView.getLocalVisibleRect(markerRect);

                        Projection projection = mMap.getProjection();
                        // For example, a visible parent rect of (0, 0, 1080, 1500) gives screen
                        // point (540, 750), which the projection turns into a LatLng.
                        LatLng centerOfScreen = projection.fromScreenLocation(new Point(parentRect.centerX(), parentRect.centerY()));
                        // All markers are cleared and both are redrawn from Session after the
                        // active point changes, so the stored point and the markers on the map
                        // stay in step.
                        mMap.clear();
                        // Fired before the point is stored below; setAddress later writes the same
                        // centre back together with the address.
                        getAddressByCoord(centerOfScreen, activeTabId);
                        if (activeTabId == DESTINATION_ID) {
                            Session.destinationPoint.latLng = centerOfScreen;
                        } else if (activeTabId == START_ID) {
                            Session.startPoint.latLng = centerOfScreen;
                        }
                        setDestMarker();

                        setStartMarker();
                    }
                    notfirsttime = true;
                }
            }
        });
    }

    private void setDestMarker() {
        // Skipped when the destination is unset (both coordinates 0) or the fragment is detached.
        // The marker is kept in destMarker so the touch listener can remove it.
        if (isAdded() && !(Session.destinationPoint.latLng.longitude == 0 && Session.destinationPoint.latLng.latitude == 0)) {
            Drawable drawable = getResources().getDrawable(R.drawable.ic_pin_on_map);
            drawable.setColorFilter(getResources().getColor(R.color.journey_red), PorterDuff.Mode.MULTIPLY);
            Log.e("map", Session.destinationPoint.latLng + "    - 250 line " + this.getClass().getSimpleName());
            destMarker = mMap.addMarker(new MarkerOptions().icon(Utils.convertToBitmap(drawable)).position(Session.destinationPoint.latLng));
        }
    }

    private void setStartMarker() {
        // Same rules as setDestMarker, with a green tint and the marker kept in startMarker.
        if (isAdded() && !(Session.startPoint.latLng.latitude == 0 && Session.startPoint.latLng.longitude == 0)) {
            Drawable drawable = getResources().getDrawable(R.drawable.ic_pin_on_map);
            drawable.setColorFilter(getResources().getColor(R.color.journey_green), PorterDuff.Mode.MULTIPLY);
            Log.e("map", Session.startPoint.latLng + "    - 264 line " + this.getClass().getSimpleName());
            startMarker = mMap.addMarker(new MarkerOptions().icon(Utils.convertToBitmap(drawable)).position(Session.startPoint.latLng));
        }
    }

    /**
     * Background lookup of the address for the current location. It writes Session directly from
     * the worker thread; a null reply keeps the previous address.
     */
    @Background
    void getMyCurrentAddressByCoord() {
        try {
            // Copies the current coordinates into a new LatLng before building the query.
            LatLng latLngCoord = new LatLng(Session.myCurrentLocation.latLng.latitude, Session.myCurrentLocation.latLng.longitude);
            String coord = String.valueOf(latLngCoord.latitude) + "," + String.valueOf(latLngCoord.longitude);
            AddressName address = getAddressFromGoogle.getAddresses(coord);
            if (address != null)
                Session.myCurrentLocation.address = address.getCurrentAddress();
        } catch (Exception e) {
            // The fragment may be detached by now; then the stored address stays as it was.
            Activity activity = getActivity();
            if (activity != null)
                Session.myCurrentLocation.address = activity.getString(R.string.no_address);
        }
    }

    /**
     * One EditText serves both tabs. For the destination it shows the name, else the address, else
     * an empty string. For the start it shows the name when it is non-null and not empty,
     * otherwise the address.
     */
    private void updateAddressEdittext() {
        if (activeTabId == DESTINATION_ID) {
            if (Session.destinationPoint.name != null)
                startEditText.setText(Session.destinationPoint.name);
            else if (Session.destinationPoint.address != null) {
                startEditText.setText(Session.destinationPoint.address);
            } else {
                startEditText.setText("");
            }
        }
        if (activeTabId == START_ID) {
            if (Session.startPoint.name != null && !Session.startPoint.name.equals(""))
                startEditText.setText(Session.startPoint.name);
            else if (Session.startPoint.address != null) {
                startEditText.setText(Session.startPoint.address);
            } else {
                startEditText.setText(Session.startPoint.address);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        if (Session.isJourneyStart) {
            animateToPoints();
            drawOnMap(location);
        }
    }

    /**
     * Switches the headers to the start colours. activeTabId is set before updateAddressEdittext
     * so the EditText shows the start point. The green pin tint comes from the delayed updstartbg
     * chain.
     */
    private void setStartJourney() {
        if (isAdded()) {
            markerView.getDrawable().clearColorFilter();
            markerView.invalidateDrawable(markerView.getDrawable());
            startTextView.setBackgroundColor(getResources().getColor(R.color.journey_green));
            edJourneyContainer.setBackgroundColor(getResources().getColor(R.color.journey_green));
            destinationTextView.setBackgroundColor(getResources().getColor(R.color.white));
            destinationTextView.setTextColor(getResources().getColor(R.color.black));
            startTextView.setTextColor(getResources().getColor(R.color.white));
            activeTabId = START_ID;
            updateAddressEdittext();
            markerView.getDrawable().clearColorFilter();
            updstartbg();
            // Runs last, so with no start point set the EditText shows the current-location
            // address instead.
            setMyLocationIfNeeded();
        }

    }

    /**
     * Of the repeated setTextColor calls the last ones win: destination text white, start text
     * black. The red pin tint is applied through the delayed upddestbg chain.
     */
    private void setDestinationJourney() {
        if (isAdded()) {
            markerView.getDrawable().clearColorFilter();
            markerView.invalidateDrawable(markerView.getDrawable());
            startTextView.setBackgroundColor(getResources().getColor(R.color.white));
            edJourneyContainer.setBackgroundColor(getResources().getColor(R.color.journey_red));
            destinationTextView.setBackgroundColor(getResources().getColor(R.color.journey_red));
            destinationTextView.setTextColor(getResources().getColor(R.color.white));
            startTextView.setTextColor(getResources().getColor(R.color.white));
            destinationTextView.setTextColor(getResources().getColor(R.color.white));
            startTextView.setTextColor(getResources().getColor(R.color.black));
            activeTabId = DESTINATION_ID;
            updateAddressEdittext();
            markerView.getDrawable().clearColorFilter();
            upddestbg();
        }
    }

    /**
     * Waits 100 ms on a background thread, then hands over to the UI-thread upddest, so the red
     * tint lands after the clearColorFilter calls made on the same click.
     */
    @Background(delay = 100)
    void upddestbg() {
        if (isAdded()) {
            upddest();
        }
    }

    /**
     * Same delayed path as upddestbg, but with no attachment check of its own; updstart checks
     * isAdded on the UI thread.
     */
    @Background(delay = 100)
    void updstartbg() {
        updstart();
    }

    @UiThread
    void updstart() {
        if (isAdded()) {
            markerView.getDrawable().setColorFilter(getResources().getColor(R.color.journey_green), PorterDuff.Mode.MULTIPLY);
        }
    }

    @UiThread
    void upddest() {
        if (isAdded()) {
            markerView.getDrawable().setColorFilter(getResources().getColor(R.color.journey_red), PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Only the text changes; Session.startPoint stays unset, so setJourney still falls back to the
     * current location.
     */
    private void setMyLocationIfNeeded() {
        if (Session.startPoint.latLng.equals(new LatLng(0, 0))) {
            startEditText.setText(Session.myCurrentLocation.address);
        }

    }

    public static Fragment newInstance() {
        return new JourneyFragment_();
    }

    /**
     * Arguments are set only for a non-null message, so intentMessage stays null otherwise.
     */
    public static Fragment newInstance(String intentMessage) {
        Fragment frag = new JourneyFragment_();
        if (intentMessage != null) {
            Bundle args = new Bundle();
            args.putString(JourneyFragment.MESSAGE, intentMessage);
            frag.setArguments(args);
        }
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        journeyCancel = (JourneyCancel) activity;
    }

    /**
     * Centres the map on the destination, or on the current location when none is set, keeping the
     * zoom, and then switches the tab.
     */
    @Click(R.id.destination_text_view)
    void clickDestination() {
        centerMapAtPosition(getDestinationPosition());
        markerView.getDrawable().clearColorFilter();
        setDestinationJourney();

        headerClickTime = System.currentTimeMillis();
    }

    @Click(R.id.start_text_view)
    void clickStart() {
        centerMapAtPosition(getStartPosition());
        markerView.getDrawable().clearColorFilter();
        setStartJourney();
        headerClickTime = System.currentTimeMillis();
    }

    /**
     * The request code is chosen from the active tab, so the result reaches onResultStart or
     * onResultDestination.
     */
    @Click(R.id.point_picker_view)
    void startFindPoint() {
        Intent intent = new Intent();
        intent.setClass(getActivity().getApplicationContext(), DestinationPickerActivity_.class);
        if (activeTabId == DESTINATION_ID) {
            intent.putExtra("requestCode", FINISH_DEST);
            startActivityForResult(intent, FINISH_DEST);
        } else {
            intent.putExtra("requestCode", START_DEST);
            startActivityForResult(intent, START_DEST);

        }
    }

    @Click(R.id.current_position_img_btn)
    void clickCurrentLocation() {
        Log.e("map", Session.myCurrentLocation.latLng + "    - 472 line " + this.getClass().getSimpleName());
        // Animates to the current location at zoom 15, closer than the zoom 13 used elsewhere.
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(Session.myCurrentLocation.latLng, 15.0F));
    }

    /**
     * Stops a running journey through the host activity, otherwise tries to start one.
     */
    @Click(R.id.start_button)
    void startStopJourney() {
        if (Session.isJourneyStart) {
            stopJourney();
        } else {
            setJourney();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes the camera listener, so camera changes while the fragment is stopped cannot
        // write to Session; onResume installs it again.
        mMap.setOnCameraChangeListener(null);
    }

    private void updateStartStopButton() {
        if (Session.isJourneyStart) {
            startButton.setText(getActivity().getApplicationContext().getString(R.string.stop_journey));
        } else {
            startButton.setText(getActivity().getApplicationContext().getString(R.string.start_journey));
        }
    }

    private void stopJourney() {
        journeyCancel.onJourneyCancel();

    }

    /**
     * destinationLocation holds the destination. startLocation holds the start, or the current
     * location when the start is unset.
     */
    private void setJourney() {
        Location destinationLocation = new Location("aaa");
        destinationLocation.setLatitude(Session.destinationPoint.latLng.latitude);
        destinationLocation.setLongitude(Session.destinationPoint.latLng.longitude);
        Location startLocation = new Location("aaa");
        if (Session.startPoint.latLng.equals(new LatLng(0, 0))) {
            startLocation.setLatitude(Session.myCurrentLocation.latLng.latitude);
            startLocation.setLongitude(Session.myCurrentLocation.latLng.longitude);
        } else {
            startLocation.setLatitude(Session.startPoint.latLng.latitude);
            startLocation.setLongitude(Session.startPoint.latLng.longitude);
        }

		// distanceTo returns metres. For example, with no start set and a destination 50 m from
		// the current location the error dialog appears. With no destination set, the distance
		// from (0, 0) is large, so this test passes and the next branch does nothing.
		if (destinationLocation.distanceTo(startLocation) < 100) {
			Utils.showErrorDialog((ActionBarActivity) getActivity(), getActivity().getString(R.string.increase_distance));
		} else if (!Session.destinationPoint.latLng.equals(new LatLng(0, 0))) {
			Intent intent = new Intent();
			intent.setClass(getActivity().getApplicationContext(), ConfirmJourneyActivity_.class);
			startActivity(intent);
		}

    }

    /**
     * The picker is expected to return extras "latlng", "id", "name" and "address" with RESULT_OK.
     * Any other result code leaves everything unchanged.
     */
    @OnActivityResult(START_DEST)
    void onResultStart(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            markerView.getDrawable().clearColorFilter();
            Bundle b = data.getExtras();
            LatLng latLng = b.getParcelable("latlng");
            Session.startPoint.setPlace(b.getInt("id"), b.getString("name"), b.getString("address"), latLng);
            updateAddressEdittext();
            // Switching to the start tab here keeps the EditText on the new start point;
            // setMyLocationIfNeeded does not overwrite it because the point is now set, unless the
            // picker returned (0, 0).
            setStartJourney();
            addmarkers();

        }
    }

    @OnActivityResult(FINISH_DEST)
    void onResultDestination(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // update  edittext
            Bundle b = data.getExtras();
            LatLng latLng = b.getParcelable("latlng");
            // Stores the picked place in the shared destination point, overwriting any point set
            // by camera moves.
            Session.destinationPoint.setPlace(b.getInt("id"), b.getString("name"), b.getString("address"), latLng);
            updateAddressEdittext();
            markerView.getDrawable();
            setDestinationJourney();
            addmarkers();
        }
    }

    /**
     * Clears the map and redraws both markers, which reassigns destMarker and startMarker; an
     * unset point gets no marker.
     */
    void addmarkers() {
        mMap.clear();
        setDestMarker();
        setStartMarker();
    }

    /**
     * Moves without changing the zoom and without animation.
     */
    private void centerMapAtPosition(LatLng latLng) {
        Log.e("map", latLng + "    - 595 line " + this.getClass().getSimpleName());
        mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
    }

    /**
     * Falls back to the current location while the start is unset (0, 0); getDestinationPosition
     * below does the same for the destination.
     */
    private LatLng getStartPosition() {
        return Session.startPoint.latLng.equals(new LatLng(0, 0)) ? Session.myCurrentLocation.latLng : Session.startPoint.latLng;
    }

    private LatLng getDestinationPosition() {
        return Session.destinationPoint.latLng.equals(new LatLng(0, 0)) ? Session.myCurrentLocation.latLng : Session.destinationPoint.latLng;
    }

    /**
     * On any touch, once the first camera change has passed and no journey runs, removes the
     * active tab's marker so only the fixed centre pin marks the point while dragging; the camera
     * listener redraws it. Returning false lets the map still receive the touch.
     */
    private class MapContainerTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!Session.isJourneyStart) {
                if (notfirsttime) {
                    if (activeTabId == DESTINATION_ID) {
                        if (destMarker != null) {
                            destMarker.remove();
                            destMarker = null;
                        }
                    } else if (activeTabId == START_ID) {
                        if (startMarker != null) {
                            startMarker.remove();
                            startMarker = null;
                        }
                    }
                }
            }

            return false;
        }

    }

    @AfterViews
    void initTutorial() {
        if (TutorialHelper.needShowTutorial(getActivity(), TutorialHelper.TutorialType.JOURNEY)) {
            new TutorialHelper(getActivity(), TutorialHelper.TutorialType.JOURNEY).showTutorial();
        }
    }

    /**
     * REST clients injected by AndroidAnnotations; setExceptionHandler attaches the shared error
     * handler to both.
     */
    @RestService
    GetAddressFromGoogle getAddressFromGoogle;
    @RestService
    ServerApiAction apiAction;
}
