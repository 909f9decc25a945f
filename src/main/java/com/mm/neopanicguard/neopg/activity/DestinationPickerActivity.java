/*
 * Lets the user pick a destination and hands it back to the caller as a result Intent with id,
 * name, latlng and address extras. The list starts from the saved destinations in
 * Session.destinationListxml. Typing runs a delayed background places search biased to
 * Session.myCurrentLocation, and clearing the field shows the saved list again. The adapter draws
 * from the activity's places field, which every rebuild replaces through adapter.update. The
 * settings item toggles an edit mode whose rows offer rename and delete. Those run as background
 * server calls that reload the saved list into Session and then refresh the list on the UI thread.
 */
package com.mm.neopanicguard.neopg.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.api.GetPlacecesByTextFromGoogle;
import com.mm.neopanicguard.neopg.api.ServerApiAction;
import com.mm.neopanicguard.neopg.api.ServerApiErrorHandler;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.fragment.JourneyFragment;
import com.mm.neopanicguard.neopg.fragment.dialogs.EditNameDialog;
import com.mm.neopanicguard.neopg.objects.AdressesGson;
import com.mm.neopanicguard.neopg.objects.DefaultXMLResponse;
import com.mm.neopanicguard.neopg.objects.JourneySendingXML;
import com.mm.neopanicguard.neopg.objects.Place;
import com.mm.neopanicguard.neopg.objects.PlaceFromXml;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.TextChange;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;
import org.androidannotations.api.BackgroundExecutor;

@EActivity(R.layout.activity_destination_picker)
public class DestinationPickerActivity extends BaseActivity implements EditNameDialog.OnUpdateNameListener {

    /**
     * Reads and replaces the activity's places field rather than keeping a list of its own;
     * initListviewFromDb creates it before any rebuild can use it.
     */
    AddressListAdapter adapter;

    @ViewById(R.id.status_title)
    TextView listViewStatusTextView;

    @RestService
    ServerApiAction apiAction;

    @ViewById(R.id.points_edittext)
    EditText pointEditText;

    @ViewById(R.id.points_list_view)
    ListView pointsListView;

    @Bean
    ServerApiErrorHandler myErrorHandler;

    @RestService
    GetPlacecesByTextFromGoogle getPlacecesByTextFromGoogle;

    /**
     * When equal to JourneyFragment.FINISH_DEST, no current-location row is put first, and a tap
     * on row 0 returns that row like any other.
     */
    @Extra("requestCode")
    int requestCode;

    /**
     * Rows on screen, replaced rather than changed by each adapter.update, so a reference to an
     * older list sees no later rows.
     */
    ArrayList<Place> places = new ArrayList<>();

    /**
     * Kept from onCreateOptionsMenu so that textChanged can look up the settings item on it.
     */
    private Menu menu;

    /**
     * True while rows show rename and delete buttons; it also decides whether the saved-list
     * rebuild puts the my-location row first.
     */
    boolean editFields = false;

    boolean skipNextEditToggle = false;


    @TextChange(R.id.points_edittext)
    void textChanged(TextView tv, CharSequence s) {
        // Drops the pending or running getPlaces task, so with its 400 ms delay only the last text
        // typed within that gap is searched: typing a and then ab quickly sends one query, for ab.
        BackgroundExecutor.cancelAll("cancellable_task", true);

        // An empty field brings back the saved destinations and their heading in place of search
        // results.
        if (s.toString().equals("")) {
            convertToArrayOfAddresses(Session.destinationListxml.places);
            adapter.update(convertToArrayOfAddresses(Session.destinationListxml.places));
            listViewStatusTextView.setText(getResources().getString(R.string.previous_destination));
        } else {
            // Outside edit mode, skipNextEditToggle makes the settings-item call below clear the
            // flag and return without toggling edit mode. The menu must already be created,
            // because findItem is called on it.
            if (!editFields) {
                skipNextEditToggle = true;
                this.onOptionsItemSelected(menu.findItem(R.id.action_settings));
            }
            getPlaces(s.toString());
        }
    }


    @AfterViews
    void hideActionBar() {
        getSupportActionBar().hide();
    }

    @AfterViews
    void initListviewFromDb() {
        // The adapter starts from the still-empty places field and is filled right after from
        // Session, so Session.destinationListxml must already be loaded when this activity starts.
        adapter = new AddressListAdapter(places);
        pointsListView.setAdapter(adapter);
        updateListviewWithPresaved();
    }

    private void updateListviewWithPresaved() {
        places = convertToArrayOfAddresses(Session.destinationListxml.places);
        adapter.update(places);
    }

    @AfterInject
    void setExceptionHandler() {
        // Runs after injection and before any request, so failures of both the places search and
        // the server calls reach myErrorHandler.
        getPlacecesByTextFromGoogle.setRestErrorHandler(myErrorHandler);
        apiAction.setRestErrorHandler(myErrorHandler);
    }


    @Background(id = "cancellable_task", delay = 400)
    void getPlaces(String s) {

        // Location bias in the form lat,lng; for example, 51.5 and -0.12 give "51.5,-0.12".
        // Session.myCurrentLocation and its latLng must be set.
        String latLng = Session.myCurrentLocation.latLng.latitude + "," + Session.myCurrentLocation.latLng.longitude;
        // The response is passed to a UI-thread method, because the adapter and the status text
        // may only change there.
        updateListFromGooglePlaces(getPlacecesByTextFromGoogle.getAdresses(s, latLng));
    }

    @UiThread
    void updateListFromGooglePlaces(AdressesGson adressesGson) {
        // A null response still yields rows, because convertToArrayOfAddresses falls back to
        // current-location rows.
        places = convertToArrayOfAddresses(adressesGson);
        listViewStatusTextView.setText(getString(R.string.search_result));
        adapter.update(places);
    }

    /**
     * Builds rows from a places search. When requestCode != JourneyFragment.FINISH_DEST, row 0 is
     * always the current location, and takePoinit relies on that. With no results object, one more
     * current-location row is added, so the list never ends up empty.
     */
    private ArrayList<Place> convertToArrayOfAddresses(AdressesGson addressesGson) {
        // For example, outside FINISH_DEST three results give four rows, the current location and
        // then the results in order, and a missing results object gives two current-location rows.
        ArrayList<Place> result = new ArrayList<>();

        if (requestCode != JourneyFragment.FINISH_DEST) {
            Place myPlace = new Place();

            myPlace.id = -1; // my location marker

            myPlace.name = "";
            myPlace.address = Session.myCurrentLocation.address;
            myPlace.latLng = Session.myCurrentLocation.latLng;
            result.add(myPlace);
        }

        if (addressesGson != null && addressesGson.results != null) {
            for (int i = 0; i < addressesGson.results.size(); i++) {


                Place curPlace = new Place();
                // Search results have no saved id, so -1 marks them like the location row, and
                // chooseThisPlace returns this -1 as the id extra.
                curPlace.id = -1;

                curPlace.name = addressesGson.results.get(i).name;
                curPlace.address = addressesGson.results.get(i).current_address;
                curPlace.latLng = addressesGson.results.get(i).geometry.location.getlatLng();
                result.add(curPlace);

            }
        } else {
            Place curPlace = new Place();
            curPlace.id = -1;

            curPlace.name = "";
            // An unknown address shows as an empty string rather than null.
            if (Session.myCurrentLocation!=null && Session.myCurrentLocation.address!=null)
            curPlace.address = Session.myCurrentLocation.address;
            else curPlace.address = "";
            curPlace.latLng = Session.myCurrentLocation.latLng;
            result.add(curPlace);
        }
        return result;
    }

    /**
     * Builds rows from the saved destinations and keeps their server ids, so that rename and
     * delete can address them. Outside FINISH_DEST and outside edit mode, the first row is the
     * current location under the R.string.my_location name. For example, two saved places give
     * three rows, or two while editing. destinationPlaces must not be null, because the loop reads
     * its length.
     */
    private ArrayList<Place> convertToArrayOfAddresses(PlaceFromXml[] destinationPlaces) {
        ArrayList<Place> result = new ArrayList<>();

        if (requestCode != JourneyFragment.FINISH_DEST && !editFields) {
            Place myPlace = new Place();

            myPlace.id = -1; // my location marker

            myPlace.name = getResources().getString(R.string.my_location);
            myPlace.address = Session.myCurrentLocation.address;
            myPlace.latLng = Session.myCurrentLocation.latLng;
            result.add(myPlace);
        }

        for (PlaceFromXml destinationPlace : destinationPlaces) {
            Place curPlace = new Place();

            curPlace.id = destinationPlace.getId();
            curPlace.name = destinationPlace.getName();
            curPlace.address = destinationPlace.getAddress();
            curPlace.latLng = destinationPlace.getLatLng();
            result.add(curPlace);
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Stored for textChanged, which looks up the settings item on it.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.destination_picker, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The settings item is the edit toggle, and its three branches either consume a skip
        // request, leave edit mode, or enter it.
        if (item.getItemId() == R.id.action_settings) {


            if (skipNextEditToggle) {
                skipNextEditToggle = false;
            } else if (editFields) {
                item.setTitle(getResources().getString(R.string.edit));
                editFields = false;
                pointsListView.setItemsCanFocus(false);
                pointsListView.setClickable(false);
                pointsListView.setFocusable(false);
                adapter.update(convertToArrayOfAddresses(Session.destinationListxml.places));
            } else {
                item.setTitle(getResources().getString(R.string.done));
                editFields = true;
                // Lets focusable views inside rows, such as the edit and delete buttons, take
                // focus and clicks.
                pointsListView.setItemsCanFocus(true);
                pointsListView.setClickable(true);
                pointsListView.setFocusable(true);

                // Rebuilt after editFields is set, so the my-location row is dropped. Leaving edit
                // mode rebuilds them the same way, which brings it back.
                convertToArrayOfAddresses(Session.destinationListxml.places);
                adapter.update(convertToArrayOfAddresses(Session.destinationListxml.places));


            }
            // Handled here without passing the item to super.
            return true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onUpdateName(PlaceFromXml placeFromXml, String newName) {
        // The rename is sent to the server in the background rather than applied locally.
        updatePoint(placeFromXml, newName);
    }


    /**
     * Runs off the UI thread because it makes two network calls. Only a "success" result reloads
     * the full list into Session; any other result, or none, leaves the list as it is.
     */
    @Background
    void deletePoint(String id) {

        JourneySendingXML xmlmodel = new JourneySendingXML();
        xmlmodel.action = "delete";
        // The customer id comes from the stored login response, so a user must be logged in.
        xmlmodel.data.customer_id = Session.getInstance().getLoginResponse().userdetails.id;
        xmlmodel.data.id = id;

        DefaultXMLResponse defaultXMLResponse = apiAction.deleteDestinationPoint(xmlmodel);
        if (defaultXMLResponse != null && defaultXMLResponse.result.equals("success")) {
            JourneySendingXML getAllJourneysXMLModel = new JourneySendingXML();

            getAllJourneysXMLModel.action = "get_all";

            getAllJourneysXMLModel.data.customer_id = Session.getInstance().getLoginResponse().userdetails.id;
            // Replaces the whole Session list with the server's copy rather than removing the one
            // entry locally.
            Session.destinationListxml = apiAction.getAllJourneyPoint(getAllJourneysXMLModel);
            // This runs on a background thread, so the adapter refresh is handed to the UI thread.
            notyfiDataChange();
        }

    }

    /**
     * Rebuilds from Session with the current editFields, so the refreshed list keeps its edit or
     * normal shape.
     */
    @UiThread
    void notyfiDataChange() {
        adapter.update(convertToArrayOfAddresses(Session.destinationListxml.places));
    }

    @Background
    void updatePoint(PlaceFromXml placeFromXml, String newName) {

        // Sends a full record: the new name plus the unchanged address, lat and lng, under the
        // action "update".
        JourneySendingXML xmlModelRename = new JourneySendingXML();
        xmlModelRename.action = "update";
        xmlModelRename.data.id = String.valueOf(placeFromXml.getId());
        xmlModelRename.data.customer_id = Session.getInstance().getLoginResponse().userdetails.id;
        xmlModelRename.data.name = newName;
        xmlModelRename.data.address = placeFromXml.getAddress();
        xmlModelRename.data.lat = placeFromXml.lat;
        xmlModelRename.data.lng = placeFromXml.lng;


        // Posted through deleteDestinationPoint, the same call deletePoint uses, with this model's
        // action set to "update".
        DefaultXMLResponse response = apiAction.deleteDestinationPoint(xmlModelRename);
        // On success the list is reloaded and redrawn just as after a delete.
        if (response != null && response.result.equals("success")) {
            JourneySendingXML getAllJourneysXMLModel = new JourneySendingXML();

            getAllJourneysXMLModel.action = "get_all";

            getAllJourneysXMLModel.data.customer_id = Session.getInstance().getLoginResponse().userdetails.id;
            Session.destinationListxml = apiAction.getAllJourneyPoint(getAllJourneysXMLModel);
            notyfiDataChange();
        }

    }

    private void showEditDialog(String id) {

        // id is the saved destination's server id, taken from getItemId of the tapped row; the
        // fragment tag is empty.
        DialogFragment fragment = EditNameDialog.newInstance(id);
        fragment.show(getSupportFragmentManager(), "");
    }

    /**
     * Draws the activity's places list and picks the row layout and click handling from
     * editFields.
     */
    private class AddressListAdapter extends BaseAdapter {

        ArrayList<Place> addressesList = new ArrayList<>();

        LayoutInflater layoutInflater;

        private AddressListAdapter(ArrayList<Place> addresses) {
            addressesList = new ArrayList<>(addresses);
            this.layoutInflater = LayoutInflater.from(getApplicationContext());
        }

        public void update(ArrayList<Place> addressesList) {
            // Copies the given list into the activity's field, which getCount and getItem read,
            // and then redraws.
            DestinationPickerActivity.this.places = new ArrayList<>(addressesList);
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return places.size();
        }

        @Override
        public Place getItem(int position) {
            return places.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Saved rows return their server id, while my-location and search rows return -1.
            return getItem(position).id;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View curView;
            // In the edit layout, tapping the text or the edit button opens the rename dialog for
            // this row's id, and the delete button opens a confirmation.
            if (editFields) {
                curView = layoutInflater.inflate(R.layout.place_list_item_edit, parent, false);

                TextView nameTv = (TextView) curView.findViewById(R.id.name_text_view);
                TextView addressTv = (TextView) curView.findViewById(R.id.address_text_view);
                ImageButton editImageButton = (ImageButton) curView.findViewById(R.id.edit_button);
                ImageButton deleteImageButton = (ImageButton) curView.findViewById(R.id.delete_button);

                final View text_container = curView.findViewById(R.id.text_container);

                text_container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showEditDialog(String.valueOf(getItemId(position)));
                    }
                });

                editImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showEditDialog(String.valueOf(getItemId(position)));
                    }
                });

                deleteImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RlyDeleteDialog rlyDeleteDialog = new RlyDeleteDialog();
                        Bundle b = new Bundle();
                        // The id travels in the arguments so that the dialog can read it back in
                        // onCreate, even after the framework recreates it.
                        b.putString("id", String.valueOf(getItemId(position)));
                        rlyDeleteDialog.setArguments(b);
                        rlyDeleteDialog.show(getSupportFragmentManager(), "aasd");
                    }
                });

                addressTv.setText(getItem(position).address);
                nameTv.setText(getItem(position).name);


            } else {

                curView = layoutInflater.inflate(R.layout.place_list_item, parent, false);

                TextView nameTv = (TextView) curView.findViewById(R.id.name_text_view);
                TextView addressTv = (TextView) curView.findViewById(R.id.address_text_view);

                addressTv.setText(getItem(position).address);
                nameTv.setText(getItem(position).name);

                curView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Outside FINISH_DEST row 0 is the current location, and takePoinit turns
                        // it into a nearby saved place rather than returning it directly.
                        if (requestCode != JourneyFragment.FINISH_DEST && position == 0) {
                            takePoinit();
                        } else
                            chooseThisPlace(getItem(position));
                    }
                });
            }
            return curView;
        }


        /**
         * Returns the first later row within 30 metres of row 0's position. For example, a place
         * 20 m away is chosen and the activity closes, but if every row is 30 m or farther,
         * nothing happens and the picker stays open.
         */
        void takePoinit() {

            LatLng latLngMy = getItem(0).latLng;

            // The provider name is only a label here; the Location objects exist to use
            // distanceTo, which gives metres.
            Location myLocation = new Location("a");
            myLocation.setLatitude(latLngMy.latitude);
            myLocation.setLongitude(latLngMy.longitude);

            // Starts at 1 to skip the location row itself, and every row it reads must have latLng
            // set.
            for (int i = 1; i < places.size(); i++) {
                Place place = places.get(i);
                Location defLocation = new Location("a");
                defLocation.setLatitude(place.latLng.latitude);
                defLocation.setLongitude(place.latLng.longitude);


                float distance = myLocation.distanceTo(defLocation);

                if (distance < 30) {
                    chooseThisPlace(place);
                    break;
                }
            }
        }


        private void chooseThisPlace(Place place) {
            Intent result = new Intent();
            // id is -1 for current-location and search rows and the server id for saved rows;
            // LatLng is Parcelable, so it goes into the Intent whole.
            result.putExtra("id", place.id);
            result.putExtra("name", place.name);
            result.putExtra("latlng", place.latLng);
            result.putExtra("address", place.address);
            // RESULT_OK together with these extras is what the caller receives once the activity
            // finishes.
            setResult(RESULT_OK, result);
            DestinationPickerActivity.this.finish();
        }
    }


    /**
     * A nested fragment that calls deletePoint on its activity; static, so the framework can
     * recreate it, e.g. after a rotation.
     */
    public static class RlyDeleteDialog extends DialogFragment {
        /**
         * Server id of the row to delete, read from the arguments in onCreate.
         */
        String id = "";

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The adapter's delete listener sets these arguments before show, and the framework
            // restores them on recreation.
            id = getArguments().getString("id");
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {


            return new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.delete_point))
                    .setPositiveButton(getResources().getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Dismisses first, then hands the delete to the host activity,
                                    // whose deletePoint runs in the background; the cast needs the
                                    // host to be a DestinationPickerActivity.
                                    RlyDeleteDialog.this.getDialog().dismiss();
                                    ((DestinationPickerActivity) getActivity()).deletePoint(id);

                                }
                            }
                    )

                    .setNegativeButton(getActivity().getString(R.string.no), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            RlyDeleteDialog.this.getDialog().dismiss();
                        }

                    }).create();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        onCrash();
    }

}
