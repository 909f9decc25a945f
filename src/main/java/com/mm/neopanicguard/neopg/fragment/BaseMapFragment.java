/*
 * Embeds a Google map in a fragment, follows the device location and draws journey overlays and
 * danger zones held in Session. Once the views exist, initMap adds a map child fragment. onResume
 * then fetches its GoogleMap, configures it and connects a LocationClient, whose onConnected
 * callback requests high-accuracy updates that onLocationChanged writes into
 * Session.myCurrentLocation. onPause disconnects the client, which stops the updates. drawOnMap
 * clears the map and redraws markers, step markers, route line and zones from Session state, and
 * each map tap is checked against every danger zone.
 */
package com.mm.neopanicguard.neopg.fragment;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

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
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.objects.DangerZoneObjectXML;
import com.mm.neopanicguard.neopg.util.Utils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;

@EFragment
public class BaseMapFragment extends Fragment implements
    GooglePlayServicesClient.ConnectionCallbacks,
    GooglePlayServicesClient.OnConnectionFailedListener, LocationListener,
    GoogleMap.OnMyLocationButtonClickListener {

  /**
   * Updates arrive every 5 s, or as often as every 160 ms when other clients request faster fixes,
   * at high accuracy.
   */
  protected static final LocationRequest REQUEST = LocationRequest.create()
      .setInterval(5000).setFastestInterval(160)
      .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

  protected SupportMapFragment mapFragment;
  protected GoogleMap mMap;
  protected LocationClient mLocationClient;
  protected LatLng myCurrentLocation = new LatLng(0.0, 0.0);
  protected Marker startMarker = null;
  protected Marker destinationMarker = null;
  protected Polyline lineBetweenCurPositionAndDestination = null;

  protected void drawPath() {
    // isAdded guards getResources, which needs the fragment to be attached. Nothing is drawn
    // unless a journey has started.
    if (isAdded() && Session.isJourneyStart) {
      Drawable ic_step = getResources().getDrawable(R.drawable.ic_step);

      // One step-icon marker is placed for each recorded route point, in route order.
      for (int i = 0; i < Session.myRoute.size(); i++) {
        mMap.addMarker(new MarkerOptions()
            .icon(Utils.convertToBitmap(ic_step))
            .position(Session.myRoute.get(i)));
        Log.e("map", Session.myRoute.get(i) + "" + "75 line " + getClass().getSimpleName());
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // mapFragment comes from initMap. getMap can return null while the map is not ready; setup is
    // then skipped until the next onResume.
    mMap = mapFragment.getMap();

    if (mMap != null) {
      setUpMap();
    }

    // The client is created once and reused. Each resume reconnects it, and onConnected then
    // restarts location updates.
    setUpLocationClientIfNeeded();
    mLocationClient.connect();
  }

  @Override
  public void onPause() {
    super.onPause();

    if (mLocationClient != null) {
      mLocationClient.disconnect();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @AfterViews
  void initMap() {
    // Runs once the fragment's views exist, so R.id.map_root is in the layout.
    // commitAllowingStateLoss lets the add go ahead even after state has been saved.
    mapFragment = SupportMapFragment.newInstance();

    FragmentTransaction fragmentTransaction =
        getChildFragmentManager().beginTransaction();
    fragmentTransaction.add(R.id.map_root, mapFragment);
    fragmentTransaction.commitAllowingStateLoss();
  }

  @Override
  public void onStop() {
    super.onStop();

  }

  @Override
  public void onDetach() {
    FragmentTransaction fragmentTransaction =
        getChildFragmentManager().beginTransaction();
    fragmentTransaction.remove(mapFragment);
    super.onDetach();
  }

  protected void setUpMap() {
    // The location layer shows the user's position, and the later call leaves its button disabled.
    // All gestures stay on and zoom controls are hidden.
    mMap.setMyLocationEnabled(true);
    UiSettings settings = mMap.getUiSettings();
    settings.setMyLocationButtonEnabled(true);
    settings.setZoomControlsEnabled(false);
    settings.setMyLocationButtonEnabled(false);
    settings.setAllGesturesEnabled(true);

    mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
      @Override
      public void onMapClick(LatLng latLng) {
        checkPolygon(latLng);
      }
    });
  }

  protected void setUpLocationClientIfNeeded() {
    if (mLocationClient == null) {
      mLocationClient = new LocationClient(getActivity()
          .getApplicationContext(), this, this);

    }
  }

  protected void animateToPoints() {
    try {
      // The bounds cover only the start and destination points. Padding is 10% of display width,
      // for example 108 px on a 1080 px wide screen. Any exception is swallowed, leaving the
      // camera where it was.
      LatLngBounds.Builder builder = new LatLngBounds.Builder();
      builder.include(Session.destinationPoint.latLng);
      builder.include(Session.startPoint.latLng);

      LatLngBounds latLngBounds = builder.build();
      int displayWidth = getActivity().getWindowManager().getDefaultDisplay()
          .getWidth();
      // keep a 10% margin around the route bounds
      int padding = (int) (displayWidth * 0.1);
      mMap.animateCamera(
          CameraUpdateFactory.newLatLngBounds(latLngBounds, padding));

      Log.e("map", latLngBounds.getCenter() + " 187 line " + getClass().getSimpleName());
    } catch (Exception e) {

    }
  }

  @Override
  public void onLocationChanged(Location location) {
    Session.myCurrentLocation.latLng = new LatLng(location.getLatitude(),
        location.getLongitude());
  }

  protected void drawOnMap(Location location) {
    // Clearing first keeps overlays from piling up on repeated calls. Everything is then redrawn
    // from Session, and the marker fields point to the new objects.
    mMap.clear();

    addMarkers();

    drawPath();

    drawPolylineBetweenStartAndDestPoint();

    drawDangerZones();
  }

  protected void drawDangerZones() {
    if (Session.dangerZonesResponseXML != null && isAdded()) {
      for (DangerZoneObjectXML dangerZone : Session.dangerZonesResponseXML.danger_zones) {
        PolygonOptions polygonOptions = new PolygonOptions();
        // A stroke width of zero draws each zone as a borderless filled area, with its vertices
        // taken from formatedCoords in order.
        polygonOptions.strokeWidth(0);
        polygonOptions.fillColor(getResources().getColor(R.color.danger_zone_red));

        for (LatLng coord : dangerZone.formatedCoords) {
          polygonOptions.add(coord);
        }

        mMap.addPolygon(polygonOptions);
      }
    }
  }

  protected void drawPolylineBetweenStartAndDestPoint() {
    if (isAdded() && Session.isJourneyStart) {
      PolylineOptions polylineOptions = new PolylineOptions();
      // The line follows the directions coordinates stored in Session, not the recorded route
      // points that drawPath marks.
      polylineOptions.width(3).color(getResources().getColor(R.color.journey_red));

      for (LatLng l : Session.googleDirectionsCoords) {
        polylineOptions.add(l);
      }

      mMap.addPolyline(polylineOptions);
    }
  }

  protected void addMarkers() {
    if (isAdded() && Session.isJourneyStart) {
      Drawable startPin = getResources().getDrawable(R.drawable.ic_pin_on_map);
      int color = getResources().getColor(R.color.journey_green);
      // The same pin image is tinted green for the start and red for the destination. MULTIPLY
      // scales each pixel's color by the tint, so white areas take on the tint.
      startPin.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

      startMarker = mMap.addMarker(new MarkerOptions()
          .icon(Utils.convertToBitmap(startPin))
          .position(Session.startPoint.latLng));

      Log.e("my", Session.startPoint.latLng + " line 238");

      Drawable destinationPin = getResources().getDrawable(R.drawable.ic_pin_on_map);
      color = getResources().getColor(R.color.journey_red);
      destinationPin.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

      Log.e("my", Session.destinationPoint.latLng + " line 242");
      destinationMarker = mMap.addMarker(new MarkerOptions()
          .icon(Utils.convertToBitmap(destinationPin))
          .position(Session.destinationPoint.latLng));
    }
  }

  protected void drawPolylineBetweenMeAndDestPoint(Location location) {
    if (isAdded() && Session.isJourneyStart) {
      PolylineOptions options = new PolylineOptions();

      // Draws a straight two-point segment from the destination to the given location and keeps
      // the returned Polyline in lineBetweenCurPositionAndDestination.
      lineBetweenCurPositionAndDestination = mMap.addPolyline(options
          .width(3)
          .color(getResources().getColor(R.color.journey_red))
          .add(Session.destinationPoint.latLng,
              new LatLng(location.getLatitude(), location
                  .getLongitude())));
    }
  }

  @Override
  public void onConnected(Bundle bundle) {
    // Updates are requested only after the client is connected, because LocationClient accepts the
    // request only while connected.
    mLocationClient.requestLocationUpdates(REQUEST, this);
  }

  @Override
  public void onDisconnected() {
  }

  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {
  }

  @Override
  public boolean onMyLocationButtonClick() {
    // Returning false lets the map's default behavior of centering on the user run.
    return false;
  }

  private void checkPolygon(LatLng latLng) {
    if (Session.dangerZonesResponseXML != null && isAdded()) {
      for (DangerZoneObjectXML dangerZone : Session.dangerZonesResponseXML.danger_zones) {
        // Each zone that contains the tap gets its own error dialog with the zone name, so
        // overlapping zones show several dialogs.
        if (Utils.isPointInPolygon(latLng, dangerZone.formatedCoords)) {
          Utils.showErrorDialog((ActionBarActivity) getActivity(), dangerZone.name);
        }
      }
    }
  }
}
