/*
 * Shows one stored location on a map and lets the user change and save it. Coordinates come from
 * the database row chosen through AppHelper, from a long press on the map, from a single GPS or
 * network fix, or from a forward geocoding lookup of a typed address; a reverse lookup fills the
 * address field from typed coordinates. Every source writes the shared latitude and longitude
 * fields and their string forms, then calls processCoordinates, which copies them into the text
 * fields and redraws one marker. Geocoding runs as two chained AsyncTasks, Geocoding downloading
 * the JSON and ParserTask parsing it, while isGeocoding and the disabled buttons keep a second
 * request from starting. updateValue writes the text fields back to the row, and edits flagged by
 * TextValueWatcher lead to a save prompt on back.
 */
package com.dravolio.dbs3;

import android.app.FragmentManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as its own map-ready callback, long-press listener and yes/no dialog listener, so all three
 * events land on the shared fields below.
 */
@SuppressWarnings("deprecation")
public class MyLocation1 extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnMapLongClickListener, YesNoDialogFragment.YesNoDialogListener {
    /**
     * Created only in onMapReady, so it stays null until the map is ready; the GPS and network
     * handlers dereference it and rely on that order.
     */
    private LocationManager locationManager;
    private LocationListener locationListener;
    private GoogleMap mMap;
    private Button btnGeocoding, btnRevGeocoding;
    private EditText txtAddress, txtLatitude, txtLongitude;
    /**
     * String forms of the current point, shown by processCoordinates in the text fields; an empty
     * string means there is no point, and processCoordinates then draws no marker.
     */
    private String sLatitude = "", sLongitude = "";
    /**
     * Numeric form of the point used for the marker; each writer sets it together with the string
     * form above.
     */
    private double latitude = 0, longitude = 0;
    /**
     * Marker title, taken from the first column of the row in onMapReady; it stays empty if that
     * row is not read.
     */
    private String nameMarker = "";
    /**
     * True until the first marker is drawn. While true, processCoordinates zooms to
     * AppHelper.lastZoomForLocation instead of the current camera zoom.
     */
    private boolean start = true;
    /**
     * isLocation is set once a marker has been placed, and only then does onPause save the zoom;
     * isGeocoding is true from the start of a lookup until its tasks finish.
     */
    private boolean isLocation=false, isGeocoding = false;

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_location1);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Reset on every creation, so a recreated screen again opens at the saved zoom and accepts
        // a new lookup.
        start = true;
        isLocation = false;
        isGeocoding = false;
        txtAddress = (EditText)findViewById(R.id.etAddress);
        btnGeocoding = (Button)findViewById(R.id.btnGeocoding);
        btnRevGeocoding = (Button)findViewById(R.id.btnRevGeocoding);
        txtLatitude = (EditText)findViewById(R.id.etLatitude);
        txtLongitude = (EditText)findViewById(R.id.etLongitude);

        // Numeric keyboard that allows a decimal point and a minus sign, since southern latitudes
        // and western longitudes are negative.
        txtLatitude.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        txtLongitude .setInputType(InputType.TYPE_CLASS_NUMBER |InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The rest of the setup waits for onMapReady, so mMap and locationManager are null until
        // then.
        mapFragment.getMapAsync(this);

        // Без разрешений на определение местоположения кнопки GPS и сети недоступны
        if (!SomeUsefulFunctions.verifyPermissions(this, false, false, false, true, true, false, false, Constants.REQUEST_PERM_FOR_LOCATION)) {
            ((Button)findViewById(R.id.btnGPS)).setEnabled(false);
            ((Button)findViewById(R.id.btnNetwork)).setEnabled(false);
        }

    }

    /**
     * InitializeLocation Manager and LocationListener here.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        mMap.setOnMapLongClickListener(this);

        // The manager and listener are made here rather than in onCreate, so GPS and network
        // requests need the map to be ready first.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationListener = new MyLocationListener();

        // Отображаем координаты, сохранённые в БД
        DBAdapter db = null;
        Cursor c = null;
        try {
            db = new DBAdapter(this);
            // The first column of the table structure supplies the marker name; AppHelper also
            // gives the location column being edited and the row id.
            String column_name = AppHelper.DbStructure.get(0).column_name;
            String correctedCell_column_name = AppHelper.correctedCell_column_name;
            String sId = String.valueOf(AppHelper.correctedCell_dataId);
            db.open();
            // Reads two columns of one row: the name column, then the location column.
            c = db.getCustomCursor("SELECT " + column_name +","+correctedCell_column_name+" FROM data1 WHERE _id=" + sId);
            // With no matching row the marker name stays empty and no point is shown.
            if (c.moveToFirst()) {
                nameMarker = c.getString(0);

                String s = c.getString(1);
                // The stored value is fixed-width: characters 0 to 19 hold the latitude and 20 to
                // 39 the longitude, each trimmed. For example "55.7558" padded to 20 characters
                // followed by "37.6173" padded to 20 gives 55.7558 and 37.6173. A value shorter
                // than 40 characters is ignored and the map stays empty.
                if (s.length()>=40) {
                    sLatitude = s.substring(0,20).trim();
                    sLongitude = s.substring(20,40).trim();

                    // A number that does not parse throws into the catch below, which shows its
                    // message; the finally block still closes the cursor and the database.
                    latitude = Double.parseDouble(sLatitude);
                    longitude = Double.parseDouble(sLongitude);

                    processCoordinates(nameMarker);
                }
            }

        } catch (Exception e) {
            Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            if (c != null && !c.isClosed())
                c.close();

            if (db != null)
                db.close();
        }

        // The watchers are attached only after the stored point has been shown, so loading it does
        // not mark the screen as unsaved; every later setText, including those from GPS or a long
        // press, does.
        txtLatitude.addTextChangedListener(new TextValueWatcher());
        txtLongitude.addTextChangedListener(new TextValueWatcher());
    } // onMapReady end

    /**
     * Enables the GPS and network buttons once the permission is granted
     * @param requestCode An application-specific request code
     * @param permissions The requested permissions. Never null.
     * @param grantResults  The grant results for the corresponding permissions
     *     which is either {@link android.content.pm.PackageManager#PERMISSION_GRANTED}
     *     or {@link android.content.pm.PackageManager#PERMISSION_DENIED}. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant result is checked, and requestCode is not compared; a grant
        // re-enables both buttons that onCreate disabled.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ((Button)findViewById(R.id.btnGPS)).setEnabled(true);
            ((Button)findViewById(R.id.btnNetwork)).setEnabled(true);
        }
    }

    /**
     * PAUSE REMOVEupdates locationListener FROM LOCATION MANAGER
     */
    @Override
    protected void onPause() {
        // Null before the map is ready, when no updates can have been requested.
        if (locationManager != null) {
            try {
                // Stops location updates while the screen is not visible. Before the map is
                // ready there is no location manager and nothing to stop.
                locationManager.removeUpdates(locationListener);
            } catch (SecurityException s) {
                Toast.makeText(getBaseContext(), s.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        super.onPause();
        // The zoom is kept only after a marker exists, so the next opening starts at that zoom;
        // mMap is set whenever isLocation is true, because only processCoordinates sets it.
        if (isLocation) {
            AppHelper.lastZoomForLocation = mMap.getCameraPosition().zoom;
        }
    }

    /**
     * DESTROY REMOVEupdates locationListener FROM LOCATION MANAGER
     */
    @Override
    protected void onDestroy() {
        // Same null guard as in onPause, for a destroy that comes before the map is ready.
        if (locationManager!= null)
            try {
                locationManager.removeUpdates(locationListener);
            } catch (SecurityException s) {
                Toast.makeText(getBaseContext(), s.getMessage(), Toast.LENGTH_LONG).show();
            }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        // Set by TextValueWatcher on any edit and cleared by updateValue; while it is set, back
        // asks whether to save instead of closing.
        if (AppHelper.locationChangedAndNotSaved) {
            FragmentManager fm = getFragmentManager();
            YesNoDialogFragment yesnoDialog = new YesNoDialogFragment ();
            // Not cancelable, so the dialog closes only through a Yes or No answer, which reaches
            // onFinishYesNoDialog.
            yesnoDialog.setCancelable(false);
            yesnoDialog.setDialogTitle(getResources().getString(R.string.mnuSaveInDatabase));
            // Tells onFinishYesNoDialog which action the answer belongs to; case 0 is this
            // save-or-leave question.
            AppHelper.yesNoRunForWhat = 0;
            yesnoDialog.show(fm, "yes/no dialog");
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mylocation, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The menu duplicates most of the buttons handled in onClick, calling the same methods.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.mnuSave) {
            updateValue();
        } else if (item.getItemId() == R.id.mnuGPS) {
            getCoordinateFromGPS();
        } else if(item.getItemId() == R.id.mnuNetwork) {
            getCoordinateFromNetwork();
        }else if(item.getItemId() == R.id.mnuSettings) {
            startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } else if (item.getItemId() == R.id.mnuClearCoordinates) {
            txtLatitude.setText("");
            txtLongitude.setText("");
            // Clearing the fields fires TextValueWatcher, so leaving afterwards asks to save;
            // unlike the delete button, this leaves the address field as it is.
            mMap.clear();
        } else if(item.getItemId() == R.id.mnuSendCoordinates) {
            sendCoordinates();
        } else if (item.getItemId() == R.id.mnuCopy) {
            String CopyText = txtAddress.getText().toString();
            // An empty address field copies nothing and shows a message instead.
            if (CopyText.length() != 0) {
                // Gets a handle to the clipboard service.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Creates a new text clip to put on the clipboard
                ClipData clip = ClipData.newPlainText("Clip", CopyText);
                Toast.makeText(this, getResources().getString(R.string.textCopiedClipboard), Toast.LENGTH_SHORT).show();
                // The toast is shown before the clip is set; both happen in the same call, so the
                // order has no visible effect.
                clipboard.setPrimaryClip(clip); // copy to clipboard
            } else {
                Toast.makeText(this, getString(R.string.nothingToCopy), Toast.LENGTH_SHORT).show();
            }
        } else if(item.getItemId() == R.id.mnuPaste) {
            //Gets a handle to the clipboard service.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard.hasPrimaryClip()) {
                // Only the first clip item is pasted, as text (a URI or intent item gives its text
                // form).
                ClipData.Item clipItem = clipboard.getPrimaryClip().getItemAt(0);
                // coerceToText always returns text, so the paste replaces the address field even
                // when the clip held a URI or an intent.
                String pasteText = clipItem.coerceToText(this).toString();
                txtAddress.setText(pasteText);
            } else{
                Toast.makeText(this, getString(R.string.nothingToPaste), Toast.LENGTH_SHORT).show();
            }
        } else if (item.getItemId() == R.id.mnuHelp) {
            // Set before the dialog is shown so the help dialog can pick the topic for this
            // screen.
            AppHelper.itemForHelpAsset = "MyLocation";
            FragmentManager fm = getFragmentManager();
            ShowHelp dialogHelp = new ShowHelp ();
            dialogHelp.show(fm, "show help");
        } else if (item.getItemId() == R.id.mnuHome) {
            startActivity(new Intent(this, ListDbs.class));
        }

        // Handled items still fall through to super, which returns its own result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Возвращает координаты места, на котором сделан "долгий щелчок";
     * если место ранее было задано, удаляет маркер старого места
     * @param point на карте
     */
    @Override
    public void onMapLongClick(LatLng point) {
        // A long press replaces the point; the string forms come from String.valueOf, so 55.75
        // becomes "55.75".
        latitude = point.latitude;
        longitude = point.longitude;
        sLatitude = String.valueOf(latitude);
        sLongitude = String.valueOf(longitude);

        processCoordinates(nameMarker);

        try {
            // Stops any pending GPS or network request so that a late fix does not overwrite the
            // point the user just chose.
            locationManager.removeUpdates(locationListener);
        } catch (SecurityException s) {
            Toast.makeText(getBaseContext(), s.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Получает координаты
     */
    private void getCoordinateFromGPS() {
        // Zero minimum time and distance ask for updates as fast as possible; MyLocationListener
        // removes itself after the first fix, so each request yields one point.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            try {
                // With the permission missing this throws SecurityException, which is shown as a
                // toast rather than crashing.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0 , 0, locationListener);
            } catch (SecurityException s) {
                Toast.makeText(getBaseContext(), s.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.providerGPSdisable), Toast.LENGTH_SHORT).show();
        }
    }

    private void getCoordinateFromNetwork() {
        // Same single-fix request as getCoordinateFromGPS, through the network provider.
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            try {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0,0, locationListener);
            } catch (SecurityException s) {
                Toast.makeText(this, s.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.providerNetworkdisable), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Обработка нажатий кнопок
     */
    public void onClick(View v) {
        if (v.getId() == R.id.btnGPS) {
            getCoordinateFromGPS();
        } else if (v.getId() == R.id.btnNetwork) {
            getCoordinateFromNetwork();
        } else if (v.getId() == R.id.btnSettings) {
            startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } else if (v.getId() == R.id.btnSave) {
            updateValue();
        } else if (v.getId() == R.id.btnDel) {
            // Unlike the menu's clear item, this also empties the address; the cleared fields mark
            // the screen as unsaved.
            txtLatitude.setText("");
            txtLongitude.setText("");
            txtAddress.setText("");
            mMap.clear();
        } else if (v.getId() == R.id.btnSend) {
            sendCoordinates();
        } else if (v.getId() == R.id.btnGeocoding) {
            // Ignored while a lookup is running, so at most one pair of geocoding tasks is in
            // flight.
            if (!isGeocoding) {
                String location = txtAddress.getText().toString();
                //If Location is null then alert to user and avoid parsing the location
                if (location != null && !location.equals("")) {
                    // The setting "geocodeUrl" points geocoding at another server (README); the
                    // Google address is its default.
                    String url = PreferenceManager.getDefaultSharedPreferences(this)
                            .getString("geocodeUrl", "https://maps.googleapis.com/maps/api/geocode/json?");
                    //Encode the query url
                    try {
                        // Makes the address safe in a query string; for example "Red Square,
                        // Moscow" becomes "Red+Square%2C+Moscow".
                        location = URLEncoder.encode(location, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    String address = "address=" + location;
                    String sensor = "sensor=false";
                    // The base URL ends with "?", so the parameters are appended directly, giving
                    // for example "...json?address=Moscow&sensor=false"; a geocodeUrl setting must
                    // end the same way.
                    url = url + address + "&" + sensor;
                    Geocoding geocoding = new Geocoding();
                    // The flag and the disabled buttons are set before execute; they are reset in
                    // the task callbacks once the lookup ends.
                    isGeocoding = true;
                    btnGeocoding.setEnabled(false);
                    btnRevGeocoding.setEnabled(false);
                    // Tells ParserTask to move the marker to the result rather than fill the
                    // address field.
                    AppHelper.reversGeocoding = false;
                    geocoding.execute(url);
                } else {
                    Toast.makeText(getBaseContext(), "No Place is entered", Toast.LENGTH_SHORT).show();
                }
            }

        } else if (v.getId() == R.id.btnRevGeocoding) {
            if (!isGeocoding) {
                // Reverse lookup uses the typed coordinates, not the last fix, and overwrites the
                // shared fields with them.
                sLatitude = txtLatitude.getText().toString();
                sLongitude = txtLongitude.getText().toString();
                try {
                    latitude = Double.parseDouble(sLatitude);
                    longitude = Double.parseDouble(sLongitude);
                    // Latitude must lie in -90..90 and longitude in -180..180. Anything outside,
                    // or anything that does not parse, stops the request before any network call.
                    if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
                        Toast.makeText(getBaseContext(), "wrong coordinates",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (Exception ex) {
                    Toast.makeText(getBaseContext(), ex.getMessage(),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // For example "55.75" and "37.62" give "55.75,37.62", which encodes to
                // "55.75%2C37.62".
                String latlng = sLatitude.trim()+","+sLongitude.trim();

                try {
                    latlng = URLEncoder.encode(latlng, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }

                StringBuilder sb = new StringBuilder();
                sb.append(PreferenceManager.getDefaultSharedPreferences(this)
                        .getString("geocodeUrl", "https://maps.googleapis.com/maps/api/geocode/json?"));
                sb.append("latlng=" + latlng);
                // Для русского интерфейса адрес запрашивается на русском языке
                if (getResources().getString(R.string.btnYes).compareToIgnoreCase("Да") == 0) {
                    sb.append("&language=ru");
                }

                Geocoding geocoding = new Geocoding();
                isGeocoding = true;
                btnGeocoding.setEnabled(false);
                btnRevGeocoding.setEnabled(false);
                // Tells ParserTask to fill the address field and leave the point unchanged.
                AppHelper.reversGeocoding = true;
                geocoding.execute(sb.toString());
            }
        }
    }

    /**
     * Обрабатывает координаты
     */
    void processCoordinates(String markerTitle) {
        // при первом показе берётся сохранённый зум, далее - текущий зум карты
        float zoom = AppHelper.lastZoomForLocation;

        // Once a marker has been shown, the current camera zoom is kept, so moving the point does
        // not reset the zoom the user chose.
        if (!start) {
            zoom = mMap.getCameraPosition().zoom;
        }

        // Once the watchers are attached, these calls mark the screen as unsaved.
        txtLatitude.setText(sLatitude);
        txtLongitude.setText(sLongitude);

        //Add Marker
        mMap.clear();

        // With either string empty the map is left cleared, and start and isLocation are left
        // unchanged.
        if (sLatitude.length()>0 && sLongitude.length()>0) {
            start = false;
            isLocation = true;

            LatLng latlng = new LatLng(latitude,longitude);
            MarkerOptions marker = new MarkerOptions().position(latlng).title(markerTitle);
            mMap.addMarker(marker);
            // Moves without animation, centring the new point at the chosen zoom.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, zoom));
        }

    }

    /**
     * Отправляет координаты текстом через выбранное приложение
     */
    private void sendCoordinates() {
        // These locals shadow the fields; the text is sent as typed, without parsing or range
        // checks.
        String sLatitude = txtLatitude.getText().toString().trim();
        String sLongitude = txtLongitude.getText().toString().trim();
        StringBuilder sb = new StringBuilder();
        // Nothing is sent unless both fields hold text.
        if (sLatitude.length()>0 && sLongitude.length()>0) {
            sb.append(sLatitude);
            sb.append(",");
            sb.append(sLongitude);

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
            // The name of the location column becomes the subject of the shared text.
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, AppHelper.correctedCell_column_name);
            startActivity(sendIntent);
        }
    }

    /**
     * Сохраняет координаты в БД
     */
    @SuppressWarnings({"ConstantConditions", "EmptyCatchBlock"})
    void updateValue() {
        DBAdapter db = null;
        try {
            // Each coordinate is checked on its own, so a bad latitude does not clear a good
            // longitude.
            boolean IsOk = true;

            sLatitude = txtLatitude.getText().toString();
            sLongitude = txtLongitude.getText().toString();

            try {
                latitude = Double.parseDouble(sLatitude);
                // A value that does not parse or lies outside -90..90 (-180..180 for the
                // longitude below) becomes 0 and an empty string, and its field is cleared. The
                // empty string, not 0, is what gets saved for it.
                if (latitude<-90 || latitude>90) IsOk = false;
            } catch (Exception ex) { IsOk = false;}
            if (!IsOk) {
                latitude = 0; sLatitude="";
                txtLatitude.setText("");
            }

            // Reset so that the latitude result does not carry over to the longitude check.
            IsOk = true;
            try {
                longitude = Double.parseDouble(sLongitude);
                if (longitude<-180 || longitude>180) IsOk = false;
            } catch (Exception ex) { IsOk = false;}
            if (!IsOk) {
                longitude = 0; sLongitude = "";
                txtLongitude.setText("");
            }

            // Redraws from the checked values; if either one was cleared, no marker is drawn. For
            // example a latitude of "95" with a longitude of "37.6" clears only the latitude and
            // saves an empty latitude with 37.6.
            processCoordinates(nameMarker);

            // Builds the value written into the same column that onMapReady reads back as two
            // 20-character fields.
            String newValue = SomeUsefulFunctions.createValueLocation(sLatitude, sLongitude);

            db = new DBAdapter(this);
            db.open();
            // An empty message means success and is replaced by the standard saved text; any other
            // text is shown as it is.
            String msg = db.updateValueText(AppHelper.correctedCell_dataId, AppHelper.correctedCell_column_name, newValue);
            if (msg.length() <= 0) msg = getResources().getString(R.string.savedInDatabase);
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            AppHelper.locationChangedAndNotSaved = false; // запрет повторной выдачи предложения сохранить состояние данных
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            if (db != null) db.close();
        }
    }

    @Override
    public void onFinishYesNoDialog(boolean state) {
        // Only case 0 is used on this screen; other values do nothing.
        switch (AppHelper.yesNoRunForWhat) {
            case 0:
                // Yes saves and stays on the screen; No closes without saving.
                if (state)
                    updateValue();
                else
                    finish();
                break;
            default:
                break;
        }
    }

    /**
     * Перехваты событий location
     */
    private class MyLocationListener implements LocationListener {
        /**
         * Each fix takes the same path as a long press, then unregisters the listener, which makes
         * every GPS or network request a single fix.
         */
        public void onLocationChanged(Location loc) {
            if (loc != null) {
                latitude = loc.getLatitude();
                longitude = loc.getLongitude();
                sLatitude = String.valueOf(latitude);
                sLongitude = String.valueOf(longitude);

                processCoordinates(nameMarker);

                try {
                    // locationManager is set whenever this listener is registered, since both are
                    // created together in onMapReady.
                    locationManager.removeUpdates(locationListener);
                } catch (SecurityException s) {
                    Toast.makeText(getBaseContext(), s.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }

        public void onProviderDisabled(String provider) {
            Toast.makeText(getBaseContext(),"Provider: " + provider + " disabled",
                    Toast.LENGTH_SHORT).show();
        }

        public void onProviderEnabled(String provider) {
            Toast.makeText(getBaseContext(), "Provider: " + provider + " enabled",
                    Toast.LENGTH_SHORT).show();
        }

        /**
         * A status code not listed below leaves the text empty, so only the provider name is
         * shown.
         */
        public void onStatusChanged(String provider, int status, Bundle extras) {
            String statusString = "";
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                    statusString = "out of service";
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    statusString = "temporarily unavailable";
                    break;
                case LocationProvider.AVAILABLE:
                    statusString = "available";
                    break;
                default:
                    break;
            }
            Toast.makeText(getBaseContext(), provider + " " + statusString, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Прием ввода данных в Lat Lon
     */
    private class TextValueWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any change, whether typed or set by code once attached, marks the location as
            // unsaved until updateValue clears the flag.
            AppHelper.locationChangedAndNotSaved = true;
        }
    }

    /**
     * Class Geocoding
     */
    private class Geocoding extends AsyncTask<String, Integer, String> {
        /**
         * Stays null if the download throws, which onPostExecute treats as no result.
         */
        String data = null;
        @Override
        protected String doInBackground(String... url) {
            try {
                // downloadUrl catches its own errors and returns an empty string, so a failed
                // request ends as an empty result.
                data= downloadUrl(url[0]);
            } catch (Exception e) {
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            // On success the buttons stay disabled, and ParserTask re-enables them when parsing is
            // finished.
            if (result != null && !result.isEmpty()) {
                ParserTask parserTask = new ParserTask();
                // Invokes the thread for parsing the JSON data
                parserTask.execute(result);
            } else {
                // Parsing never starts here, so this branch must reset the busy state itself.
                isGeocoding = false;
                btnGeocoding.setEnabled(true);
                btnRevGeocoding.setEnabled(true);
                Toast.makeText(getBaseContext(), getResources().getString(R.string.noLocationsFound), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Clears the busy state so that a new lookup can start.
            isGeocoding = false;
            btnGeocoding.setEnabled(true);
            btnRevGeocoding.setEnabled(true);
        }

        private String downloadUrl(String strUrl) throws IOException{
            String data = "";
            InputStream iStream = null;
            HttpURLConnection urlConnection = null;
            try{
                URL url = new URL(strUrl);
                // Creating an http connection to communcate with url
                urlConnection = (HttpURLConnection) url.openConnection();
                // Allows 8000 ms to connect.
                urlConnection.setConnectTimeout(8000);
                // Connecting to url
                urlConnection.connect();
                // Reading data from url
                iStream = urlConnection.getInputStream();
                // Lines are joined without separators, which leaves the JSON content intact.
                BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
                StringBuffer sb  = new StringBuffer();

                String line = "";
                // Reads until end of stream; an error part way through leaves data empty, because
                // data is only assigned after the loop.
                while( ( line = br.readLine())  != null){
                    sb.append(line);
                }
                data = sb.toString();
                br.close();
            }catch(Exception e){
            }finally{
                // Closes the stream and disconnects on both the success and the error path.
                if(iStream != null) iStream.close();
                if (urlConnection != null) urlConnection.disconnect();
            }
            return data;
        }
    }

    // A class to parse the Geocoding results in JSON format
    class ParserTask extends AsyncTask<String, Integer, List<HashMap<String,String>> > {
        JSONObject jObject;
        // Invoked by execute() method of this object
        @Override
        protected List<HashMap<String,String>> doInBackground(String... jsonData) {
            // A parse error leaves this null, which onPostExecute reports as no locations found.
            List<HashMap<String, String>> places = null;
            GeocodeJSONParser parser = new GeocodeJSONParser();
            try {
                jObject = new JSONObject(jsonData[0]);
                // Getting the parsed data as a List construct
                places = parser.parse(jObject);
            } catch (Exception e) {
            }
            return places;
        }

        @Override
        protected void onPostExecute(List<HashMap<String,String>> list) {
            // An empty or missing result re-enables the buttons and reports that nothing was
            // found.
            if (list == null || list.size()==0) {
                isGeocoding = false;
                btnGeocoding.setEnabled(true);
                btnRevGeocoding.setEnabled(true);
                Toast.makeText(getBaseContext(), getResources().getString(R.string.noLocationsFound), Toast.LENGTH_LONG).show();
                return;
            }

            // Only the first result is used; the values are read from the map under the keys
            // "lat", "lng" and "formatted_address".
            HashMap<String, String> hmPlace = list.get(0);
            double lat = Double.parseDouble(hmPlace.get("lat"));
            double lng = Double.parseDouble(hmPlace.get("lng"));
            String name = hmPlace.get("formatted_address");

            // A forward lookup moves the marker to the result and titles it with the returned
            // address; a reverse lookup only fills the address and leaves the coordinates as they
            // are.
            if (!AppHelper.reversGeocoding) {
                latitude = lat;
                longitude = lng;
                sLatitude = String.valueOf(latitude);
                sLongitude = String.valueOf(longitude);

                processCoordinates(name);

                try {
                    // Stops any pending fix so that it does not replace the looked-up point.
                    locationManager.removeUpdates(locationListener);
                } catch (SecurityException s) {
                    Toast.makeText(getBaseContext(), s.getMessage(), Toast.LENGTH_LONG).show();
                }
            } else {
                txtAddress.setText(name);
            }

            // Reached on every successful result, ending the busy state begun in onClick.
            isGeocoding = false;
            btnGeocoding.setEnabled(true);
            btnRevGeocoding.setEnabled(true);

        }

        @Override
        protected void onCancelled() {
            // Clears the busy flag so that the geocoding button can start a new lookup.
            super.onCancelled();
            isGeocoding = false;
            btnGeocoding.setEnabled(true);
        }
    }

}
