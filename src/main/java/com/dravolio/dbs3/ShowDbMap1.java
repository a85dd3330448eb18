/*
 * Shows database records that carry coordinates as markers on a Google map, alongside one green
 * own-location marker taken from GPS or the network. onCreate reads the requested row id and asks
 * for the map. onMapReady sets up listeners, redraws a stored own location, queries the records
 * and passes each parsed coordinate pair to processCoordinates. Marker clicks, buttons and menu
 * items share state through static AppHelper fields: currentGuidForMap names the selected record,
 * and lastClickedMarkerIsMyPlace decides whether Show info is offered. A location request ends
 * after the first fix, because the listener unregisters itself; onPause and onDestroy also
 * unregister it.
 */
package com.dravolio.dbs3;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class ShowDbMap1 extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    /**
     * Assigned in onMapReady; processCoordinates draws on it and runs only from onMapReady or from
     * the listener created there.
     */
    private GoogleMap mMap;
    private SupportMapFragment mapFragment;
    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * Title and raw coordinate text of the cursor row being processed in onMapReady.
     */
    private String nameMarker = "";
    private String value = "";
    /**
     * Becomes true once any marker has been placed; onPause then saves the camera zoom into
     * AppHelper.lastZoomForLocations, which later record markers reuse.
     */
    private boolean isLocation = false;
    /**
     * Row id from the "dataId" extra, or 0 when absent; the record whose _ID matches gets the
     * camera, its info window and the current selection.
     */
    private long dataId = 0;
    /**
     * The only own-location marker; null when none is shown, which also hides the remove-place
     * menu item.
     */
    private Marker myLocationMarker = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_db_map1);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        dataId = getIntent().getLongExtra("dataId", 0);
        isLocation = false;
        // Starts with a record counted as selected, so Show info stays offered until an
        // own-location marker or an empty result changes it.
        AppHelper.lastClickedMarkerIsMyPlace = false;
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map loads asynchronously, so all marker work waits for onMapReady.
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void onDestroy() {
        // Stays null if the map never became ready, since it is assigned in onMapReady.
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(locationListener);
            } catch (SecurityException e) {
                Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setOnMarkerClickListener(this);
        // getInfoWindow returns null so the default frame is kept, and getInfoContents fills it
        // with a plain TextView holding the marker title.
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }
            @Override
            public View getInfoContents(Marker marker) {
                TextView tv = new TextView(ShowDbMap1.this);
                tv.setText(marker.getTitle());
                return tv;
            }
        });
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationListener = new MyLocationListener();
        //add my location
        if (AppHelper.myLongitude == 0 && AppHelper.myLatitude == 0)
            ((Button) findViewById(R.id.btnDel)).setVisibility(View.GONE);
        else {
            // A location stored earlier in AppHelper is redrawn. It is added before the records, so
            // a record passed in keeps the camera and Show info.
            processCoordinates(getString(R.string.myPlace), true, AppHelper.myLatitude,
                    AppHelper.myLongitude, true, "");
            ((Button) findViewById(R.id.btnDel)).setVisibility(View.VISIBLE);
        }
        DBAdapter db = null;
        Cursor cursor = null;
        try {
            // Builds the query from the selection state kept in AppHelper; each row must give the
            // title in column 0, coordinate text in column 1, and _id and guid columns, as read
            // below.
            String sql = MyDBsApp.getInstance().createSQLforSelData(AppHelper.dbs_id,
                    AppHelper.for_value_number, AppHelper.mainTable,
                    AppHelper.showAll, AppHelper.guid_main_row,true,
                    0, true, false, false);
            db = new DBAdapter(this);
            db.open();
            cursor = db.getCustomCursor(sql);
            int countObjects = 0;
            // A null cursor counts as an empty result.
            if (cursor != null)
                countObjects = cursor.getCount();
            // With no rows, Show info is hidden and the own place counts as the last selection, so
            // the menu item hides as well.
            if (countObjects > 0) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    nameMarker = cursor.getString(0);
                    value = cursor.getString(1);
                    long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                    String guid = cursor.getString(cursor.getColumnIndex("guid"));
                    // value holds latitude and longitude as two 20-character fields
                    if (value.length() >= 40) {
                        // Each 20-character field is parsed as a double, and Double.parseDouble
                        // ignores surrounding spaces: "55.7558" padded to 20 characters followed
                        // by "37.6173" padded to 20 gives latitude 55.7558 and longitude 37.6173.
                        // Shorter values are skipped; a non-numeric field throws and ends the loop
                        // in the catch below.
                        String sLatitude = value.substring(0, 20);
                        String sLongitude = value.substring(20, 40);
                        double latitude = Double.parseDouble(sLatitude);
                        double longitude = Double.parseDouble(sLongitude);
                        // The requested record becomes the current selection, so Show info opens
                        // it without a click.
                        if (dataId == id) {
                            AppHelper.currentGuidForMap = guid;
                            AppHelper.lastClickedMarkerIsMyPlace = false;
                        }
                        // The guid becomes the marker snippet, which onMarkerClick reads back to
                        // tell record markers from the own-location marker, whose snippet is "".
                        processCoordinates(nameMarker, false, latitude, longitude, (dataId == id), guid);
                    }
                }
            } else {
                ((Button) findViewById(R.id.btnShowInfo)).setVisibility(View.GONE);
                AppHelper.lastClickedMarkerIsMyPlace = true;
            }
        }  catch (Exception e) {
            // Any failure, including a bad number, shows its message; markers added before it stay
            // on the map.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            if (db != null)
                db.close();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker != null) {
            // An empty snippet marks the own-location marker, which has no record to open.
            String guid = marker.getSnippet();
            if(guid.isEmpty()){
                ((Button) findViewById(R.id.btnShowInfo)).setVisibility(View.GONE);
                AppHelper.lastClickedMarkerIsMyPlace = true;
            }
            else {
                AppHelper.currentGuidForMap = guid;
                AppHelper.lastClickedMarkerIsMyPlace = false;
                ((Button) findViewById(R.id.btnShowInfo)).setVisibility(View.VISIBLE);
            }
        }
        // Returning false lets the map keep its default click handling: it centres on the marker
        // and opens its info window.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SomeUsefulFunctions.verifyPermissions(this, false,
                false, false, true, true,false, false, Constants.REQUEST_PERM_FOR_LOCATION);
        getMenuInflater().inflate(R.menu.menu_show_db_map, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override //показать или скрыть пункты меню
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Show info is offered only while the last selection is a record marker.
        menu.findItem(R.id.mnuShowInfo).setVisible(!AppHelper.lastClickedMarkerIsMyPlace);
        menu.findItem(R.id.mnuRemoveMyPlace).setVisible(myLocationMarker != null);
        return true;
    }

    /**
     * Zeroing the stored coordinates matters because onMapReady and processCoordinates treat 0,0
     * as no location, so the place is not redrawn later.
     */
    private void removeMyPlace(){
        if(myLocationMarker != null){
            myLocationMarker.remove();
            if(myLocationMarker != null)
                myLocationMarker = null;
        }
        AppHelper.myLatitude = 0;
        AppHelper.myLongitude = 0;
        ((Button) findViewById(R.id.btnDel)).setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.mnuGPS)
            getCoordinateFromGPS();
        else if (item.getItemId() == R.id.mnuNetwork)
            getCoordinateFromNetwork();
        else if (item.getItemId() ==R.id.mnuRemoveMyPlace)
            removeMyPlace();
        else if (item.getItemId() == R.id.mnuSettings) {
            startActivity(
                    new Intent(
                            Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
        else if (item.getItemId() == R.id.mnuShowInfo)
            startShowDbRecord();
        else if (item.getItemId()==R.id.mnuHelp){
            // Names the help asset that ShowHelp loads.
            AppHelper.itemForHelpAsset = "ShowDbMap";
            FragmentManager fragmentManager = getFragmentManager();
            ShowHelp help = new ShowHelp();
            help.show(fragmentManager, "show help");
        }
        else if (item.getItemId()==R.id.mnuHome) {
            Intent intent = new Intent(this, ListDbs.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }


    public void startShowDbRecord(){
        // With no selected guid nothing happens. Otherwise the guid is resolved to a row id, and
        // the record screen opens only if that id is positive.
        if(!AppHelper.currentGuidForMap.isEmpty()) {
            DBAdapter db = null;
            // Stays 0 when the lookup throws, so no screen is opened.
            long dataId = 0;
            try {
                db = new DBAdapter(this);
                db.open();
                dataId = db.getDataIdonGuid(AppHelper.currentGuidForMap);
            } catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            } finally {
                if (db != null)
                    db.close();
            }
            if(dataId > 0) {
                // The record is handed to ShowDbRecordTable through AppHelper fields, not intent
                // extras.
                AppHelper.correctedCell_dataId = dataId;
                AppHelper.correctedCell_guid = AppHelper.currentGuidForMap;
                AppHelper.refreshAfterGoNextPrevious = false;
                AppHelper.showRecordFromMap = true;
                Intent intent = new Intent(this, ShowDbRecordTable.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Dispatches button clicks by view id to the same actions as the matching menu items.
     */
    public void onClick(View v) {
        if(v.getId() == R.id.btnShowInfo)
            startShowDbRecord();
        else if(v.getId()==R.id.btnGPS)
            getCoordinateFromGPS();
        else if(v.getId()==R.id.btnNetwork)
            getCoordinateFromNetwork();
        else if(v.getId()==R.id.btnDel)
            removeMyPlace();
    }

    private void getCoordinateFromGPS(){
        // Zero minimum time and distance ask for the next fix at once; MyLocationListener
        // unregisters after the first fix, so one reading is taken.
        if (locationManager.isProviderEnabled(
                LocationManager.GPS_PROVIDER))
            try {
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 0L, 0.0f, locationListener);
            } catch (SecurityException e) {
                Toast.makeText(getBaseContext(), e.getMessage(),
                        Toast.LENGTH_LONG).show();
            }
        else
            Toast.makeText(this, getResources().getString(
                    R.string.providerGPSdisable), Toast.LENGTH_SHORT).show();
    }
    private void getCoordinateFromNetwork(){
        // Same one-shot request as getCoordinateFromGPS, but from the network provider.
        if (locationManager.isProviderEnabled(
                LocationManager.NETWORK_PROVIDER))
            try {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 0L, 0.0f, locationListener);
            } catch (SecurityException e) {
                Toast.makeText(this, e.getMessage(),
                        Toast.LENGTH_LONG).show();
            }
        else
            Toast.makeText(this, getResources().getString(
                    R.string.providerNetworkdisable), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPause() {
        // Stops any pending request when the screen leaves the foreground.
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(locationListener);
            } catch (SecurityException e) {
                Toast.makeText(getBaseContext(), e.getMessage(),
                        Toast.LENGTH_LONG).show();
            }
        }
        super.onPause();
        // isLocation is set only after processCoordinates has drawn on mMap, so the map exists
        // when the zoom is read.
        if (isLocation)
            AppHelper.lastZoomForLocations = mMap.getCameraPosition().zoom;

    }

    /**
     * Receives fixes requested by getCoordinateFromGPS or getCoordinateFromNetwork and reports
     * provider changes as toasts.
     */
    private class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location loc) {
            // The fix is stored in AppHelper so later visits can redraw it. It is drawn with a
            // camera move, and then updates are removed so the request ends.
            if (loc != null) {
                AppHelper.myLatitude = loc.getLatitude();
                AppHelper.myLongitude = loc.getLongitude();
                processCoordinates(getString(R.string.myPlace), true, AppHelper.myLatitude,
                        AppHelper.myLongitude, true, "");
                try {
                    locationManager.removeUpdates(locationListener);
                } catch (SecurityException e) {
                    Toast.makeText(getBaseContext(), e.getMessage(),
                            Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            Toast.makeText(getBaseContext(), "Provider: " + provider + " disabled",
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onProviderEnabled(String provider) {
            Toast.makeText(getBaseContext(), "Provider: " + provider + " enabled",
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // A status outside the three known constants leaves the text empty, so only the
            // provider name is shown.
            String showStatus = "";
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                    showStatus = "out of service";
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    showStatus = "temporarily unavailable";
                    break;
                case LocationProvider.AVAILABLE:
                    showStatus = "available";
                    break;
            }
            Toast.makeText(getBaseContext(), provider + " " + showStatus,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Draws one marker. Coordinates of exactly 0,0 mean no location and draw nothing. An own
     * location replaces the previous green marker, gets an empty snippet, opens its info window,
     * shows Delete, hides Show info and stores the coordinates. A record gets a default marker
     * with its guid as snippet.
     */
    void processCoordinates(String nameMarker, boolean myLocation, double latitude,
                            double longitude, boolean moveToThisPoint, String guid) {
        if (latitude != 0 || longitude != 0) {
            LatLng latlng = new LatLng(latitude, longitude);

            Marker marker = null;
            if(myLocation) {
                if (myLocationMarker != null) {
                    myLocationMarker.remove();
                    if (myLocationMarker != null)
                        myLocationMarker = null;
                }
                myLocationMarker = mMap.addMarker(new MarkerOptions().position(latlng).title(nameMarker)
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)).snippet(""));
                if (myLocationMarker != null) {
                    myLocationMarker.showInfoWindow();
                    ((Button) findViewById(R.id.btnDel)).setVisibility(View.VISIBLE);
                    ((Button) findViewById(R.id.btnShowInfo)).setVisibility(View.GONE);
                    AppHelper.lastClickedMarkerIsMyPlace = true;
                    AppHelper.myLatitude = latitude;
                    AppHelper.myLongitude = longitude;
                }
            }
            else
                marker = mMap.addMarker(new MarkerOptions().position(latlng).title(nameMarker).snippet(guid));

            if (moveToThisPoint) {
                // The own location keeps the current zoom, while records use the saved one. With
                // lastZoomForLocations at 15, a requested record is centred at zoom 15. For a
                // record, the info window opens and Show info appears.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, (myLocation)? mMap.getCameraPosition().zoom : AppHelper.lastZoomForLocations));
                if (marker != null) {
                    marker.showInfoWindow();
                    ((Button) findViewById(R.id.btnShowInfo)).setVisibility(View.VISIBLE);
                }
            }
            // Lets onPause save the zoom, even when the camera did not move.
            isLocation = true;
        }
    }

}
