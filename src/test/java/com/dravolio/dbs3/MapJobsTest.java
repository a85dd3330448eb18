/*
 * Robolectric tests for the map screen and the location editor, reached from the grid of the
 * sample database after a location field and two placed records are added. Before each test a
 * local geocoding server starts on a free port with places from a CSV file, the app's geocodeUrl
 * setting is pointed at it, and AppHelper's own position is reset; after the test the server
 * stops. Helpers find grid cells by record id and column, obtain the GoogleMap from the map
 * fragment, find markers by title and feed fixes to the shadow LocationManager. Tests then check
 * markers, camera, buttons, stored values and the grid selection AppHelper keeps.
 */
package com.dravolio.dbs3;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.util.UUID;

import geocode.GeocodeStubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Map (ShowDbMap1) and location editor (MyLocation1), reached from the grid of the sample
 * database with a location field added. Geocoding goes to the stand-in server in stubs/geocode,
 * started on a free loopback port; the app's "geocodeUrl" setting points at it.
 */
public class MapJobsTest extends AppTest {

    private GeocodeStubServer server;
    /**
     * Filled by openGrid with the data column the structure assigned to the new field, since that
     * name is only known after the field is added.
     */
    private String place;   // the location column
    /**
     * Row ids of the two records openGrid inserts.
     */
    private long paris, tokyo;

    @Before
    public void setUp() throws Exception {
        server = GeocodeStubServer.start(0, Paths.get("stubs/geocode/places.csv"));
        // commit, unlike apply, writes synchronously, so the URL is stored before any screen reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("geocodeUrl", server.url()).commit();
        // A fresh process: no place found by GPS or network yet.
        AppHelper.myLatitude = 0;
        AppHelper.myLongitude = 0;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Launcher, the sample database with a location field and two placed records, its grid. */
    private ActivityController<ShowDbGridTable> openGrid() throws Exception {
        Activity list = startLauncher();
        DBAdapter db = db();
        long structureId = db.addStructureColumn(1, "place", 12, 0, 0);
        // The new field's data column is read back by the structure row id that addStructureColumn
        // returned.
        Cursor c = db.getCustomCursor("select column_name from structure where _id=" + structureId);
        c.moveToFirst();
        place = c.getString(0);
        c.close();
        paris = addRecord(db, "Paris office", "48.8566", "2.3522");
        tokyo = addRecord(db, "Tokyo office", "35.6762", "139.6503");
        db.close();
        ListView lv = list.findViewById(R.id.lvMain);
        // Clicking the first row selects "Jobs", so Show then opens that database's grid.
        lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
        list.findViewById(R.id.btnShow).performClick();
        return started(list);
    }

    private long addRecord(DBAdapter db, String name, String lat, String lng) {
        long id = db.insertData(1, UUID.randomUUID().toString(), 0, "");
        db.updateValueText(id, "value01", name);
        // The location is stored in the form createValueLocation gives, the same form the tests
        // compare saved values against.
        db.updateValueText(id, place, SomeUsefulFunctions.createValueLocation(lat, lng));
        return id;
    }

    private mdbButton cell(Activity grid, long dataId, String column) {
        return findCell(grid.getWindow().getDecorView(), dataId, column);
    }

    private static mdbButton findCell(View view, long dataId, String column) {
        // Depth-first search over the view tree; the first button matching both the record id and
        // the column wins, and null means no such cell is shown.
        if (view instanceof mdbButton && ((mdbButton) view).DataId == dataId && column.equals(((mdbButton) view).column_name))
            return (mdbButton) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                mdbButton found = findCell(((ViewGroup) view).getChildAt(i), dataId, column);
                if (found != null) return found;
            }
        return null;
    }

    private GoogleMap map(AppCompatActivity activity) {
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    private Marker marker(GoogleMap map, String title) {
        // Returns the first marker with an exactly equal title, or null if none has it.
        for (Marker m : map.getMarkers()) if (title.equals(m.getTitle())) return m;
        return null;
    }

    /** The host: the location provider is on and delivers one fix. */
    private void fix(Activity activity, String provider, double lat, double lng) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        // The shadow passes the fix to listeners registered for that provider, and idle lets their
        // handlers run before the test checks.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(provider, location);
        idle();
    }

    private void providersOn(Activity activity) {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Both providers must be on before the GPS and Network buttons are pressed.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    private String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private void setText(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void mapShowsRecordsMyPlaceAndSelectsBack() throws Exception {
        ShowDbGridTable grid = openGrid().get();
        cell(grid, paris, place).performClick();
        grid.findViewById(R.id.btnMap).performClick();
        // The intent is peeked, not taken, before startedActivity; it is kept to send the map's
        // result back to the grid at the end.
        Intent mapIntent = shadowOf(grid).peekNextStartedActivity();
        ShowDbMap1 screen = startedActivity(grid);
        GoogleMap map = map(screen);

        assertEquals(2, map.getMarkers().size());
        Marker tokyoMarker = marker(map, "Tokyo office");
        // The camera centres on Paris because its cell was selected when the map opened, and
        // Paris's info window is shown.
        assertEquals(48.8566, map.getCameraPosition().target.latitude, 1e-9);
        assertTrue(marker(map, "Paris office").isInfoWindowShown());

        map.clickMarker(tokyoMarker);
        screen.findViewById(R.id.btnShowInfo).performClick();
        ShowDbRecordTable record = startedActivity(screen);
        assertTrue(texts(record).contains("Tokyo office"));

        providersOn(screen);
        screen.findViewById(R.id.btnGPS).performClick();
        fix(screen, LocationManager.GPS_PROVIDER, 51.5, -0.12);
        screen.findViewById(R.id.btnNetwork).performClick();
        // The network fix comes after the GPS one, so my-place marker ends at 52.52 with the green
        // hue, making three markers.
        fix(screen, LocationManager.NETWORK_PROVIDER, 52.52, 13.4);
        Marker mine = marker(map, screen.getString(R.string.myPlace));
        assertEquals(3, map.getMarkers().size());
        assertEquals(BitmapDescriptorFactory.HUE_GREEN, mine.getIcon().hue, 0);
        assertEquals(52.52, mine.getPosition().latitude, 1e-9);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnDel).getVisibility());

        // Deleting my place removes its marker and hides Delete again.
        screen.findViewById(R.id.btnDel).performClick();
        assertNull(marker(map, screen.getString(R.string.myPlace)));
        assertEquals(View.GONE, screen.findViewById(R.id.btnDel).getVisibility());

        // Back from the map: the marker tapped last becomes the grid's selection.
        map.clickMarker(marker(map, "Paris office"));
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        // Until the grid handles the result the shared id still holds Tokyo, the record opened
        // with Show info; the grid's result handling turns it into Paris, the marker tapped last.
        assertEquals(tokyo, AppHelper.correctedCell_dataId);
        shadowOf(grid).receiveResult(mapIntent, Activity.RESULT_CANCELED, null);
        assertEquals(paris, AppHelper.correctedCell_dataId);
    }

    @Test
    public void mapKeepsChosenRecordWhenMyPlaceIsKnown() throws Exception {
        ShowDbGridTable grid = openGrid().get();
        cell(grid, tokyo, place).performClick();
        grid.findViewById(R.id.btnMap).performClick();
        ShowDbMap1 first = startedActivity(grid);
        providersOn(first);
        first.findViewById(R.id.btnGPS).performClick();
        // The GPS fix stays in AppHelper after this screen closes, so the second map opens with my
        // place already known.
        fix(first, LocationManager.GPS_PROVIDER, 51.5, -0.12);
        first.onBackPressed();

        // Again with my place known: the record passed in keeps the camera and Show info.
        grid.findViewById(R.id.btnMap).performClick();
        ShowDbMap1 screen = startedActivity(grid);
        GoogleMap map = map(screen);
        assertEquals(3, map.getMarkers().size());
        // Three markers, yet the camera stays on Tokyo, the record passed in, rather than moving
        // to my place.
        assertEquals(35.6762, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnShowInfo).getVisibility());
        assertFalse(AppHelper.lastClickedMarkerIsMyPlace);
        screen.findViewById(R.id.btnShowInfo).performClick();
        assertTrue(texts(startedActivity(screen)).contains("Tokyo office"));
    }

    @Test
    public void locationEditorLoadsPicksAndSaves() throws Exception {
        // The controller is kept so the grid can be stopped while the editor is open and restarted
        // afterwards to reload its cells.
        ActivityController<ShowDbGridTable> gridController = openGrid();
        ShowDbGridTable grid = gridController.get();
        cell(grid, paris, place).performLongClick();
        MyLocation1 screen = startedActivity(grid);
        gridController.pause().stop();
        GoogleMap map = map(screen);
        assertEquals("48.8566", text(screen, R.id.etLatitude));
        assertEquals("2.3522", text(screen, R.id.etLongitude));
        assertEquals("Paris office", map.getMarkers().get(0).getTitle());

        // A long click on the map writes its coordinates into the fields as typed decimal text.
        map.longClick(new LatLng(10.5, 20.25));
        assertEquals("10.5", text(screen, R.id.etLatitude));
        assertEquals("20.25", text(screen, R.id.etLongitude));
        providersOn(screen);
        screen.findViewById(R.id.btnGPS).performClick();
        fix(screen, LocationManager.GPS_PROVIDER, 59.9343, 30.3351);
        assertEquals("30.3351", text(screen, R.id.etLongitude));
        screen.findViewById(R.id.btnNetwork).performClick();
        // Each later fix overwrites the fields, and the map keeps a single marker for the edited
        // place.
        fix(screen, LocationManager.NETWORK_PROVIDER, -33.8688, 151.2093);
        assertEquals("-33.8688", text(screen, R.id.etLatitude));
        assertEquals(1, map.getMarkers().size());

        screen.findViewById(R.id.btnSave).performClick();
        // Save writes to the record at once, before the editor is left.
        assertEquals(SomeUsefulFunctions.createValueLocation("-33.8688", "151.2093"), value(paris, place));
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        gridController.restart().resume();
        idle();
        // The grid marks a cell holding a location with a second icon.
        mdbButton shown = cell(grid, paris, place);
        assertEquals(value(paris, place), shown.dataString_1);
        // Compound drawables are ordered left, top, right, bottom, so index 2 is the right-hand
        // icon.
        assertNotNull(shown.getCompoundDrawables()[2]);

        // Clear empties the fields and the map; saving then stores no location.
        shown.performLongClick();
        MyLocation1 again = startedActivity(grid);
        gridController.pause().stop();
        again.findViewById(R.id.btnDel).performClick();
        // Latitude and address are concatenated so one assertion shows both are empty.
        assertEquals("", text(again, R.id.etLatitude) + text(again, R.id.etAddress));
        assertEquals(0, map(again).getMarkers().size());
        again.findViewById(R.id.btnSave).performClick();
        again.onBackPressed();
        gridController.restart().resume();
        idle();
        assertEquals("", value(paris, place));
        assertNull(cell(grid, paris, place).getCompoundDrawables()[2]);
    }

    @Test
    public void locationEditorGeocodesSendsAndCopies() throws Exception {
        ShowDbGridTable grid = openGrid().get();
        cell(grid, tokyo, place).performLongClick();
        final MyLocation1 screen = startedActivity(grid);
        GoogleMap map = map(screen);

        setText(screen, R.id.etAddress, "New York");
        screen.findViewById(R.id.btnGeocoding).performClick();
        // While a request runs the other geocoding button is disabled, and the test waits for them
        // to be enabled again.
        assertFalse(screen.findViewById(R.id.btnRevGeocoding).isEnabled());
        await(() -> screen.findViewById(R.id.btnGeocoding).isEnabled());
        assertEquals("40.7128", text(screen, R.id.etLatitude));
        assertEquals("-74.006", text(screen, R.id.etLongitude));
        assertEquals("New York, United States", map.getMarkers().get(0).getTitle());

        setText(screen, R.id.etLatitude, "48.85");
        setText(screen, R.id.etLongitude, "2.30");
        screen.findViewById(R.id.btnRevGeocoding).performClick();
        await(() -> text(screen, R.id.etAddress).equals("Paris, France"));
        assertEquals("48.85", text(screen, R.id.etLatitude));
        assertTrue(screen.findViewById(R.id.btnRevGeocoding).isEnabled());
        // The server records queries in order, URL-encoded: the space in an address becomes "+"
        // and the comma in coordinates "%2C".
        assertEquals("[address=New+York&sensor=false, latlng=48.85%2C2.30]", server.queries().toString());

        // No match: the buttons come back and the user is told.
        setText(screen, R.id.etAddress, "Atlantis");
        screen.findViewById(R.id.btnGeocoding).performClick();
        await(() -> screen.findViewById(R.id.btnRevGeocoding).isEnabled());
        assertEquals(screen.getString(R.string.noLocationsFound), ShadowToast.getTextOfLatestToast());
        assertEquals("48.85", text(screen, R.id.etLatitude));
        // Coordinates out of range are refused before any request.
        setText(screen, R.id.etLatitude, "200");
        screen.findViewById(R.id.btnRevGeocoding).performClick();
        assertEquals("wrong coordinates", ShadowToast.getTextOfLatestToast());
        // Atlantis made the third query; the out-of-range latitude made none.
        assertEquals(3, server.queries().size());

        setText(screen, R.id.etLatitude, "48.85");
        screen.findViewById(R.id.btnSend).performClick();
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is latitude and longitude as typed, joined by a comma.
        assertEquals("48.85,2.30", send.getStringExtra(Intent.EXTRA_TEXT));

        setText(screen, R.id.etAddress, "Paris, France");
        menu(screen, R.id.mnuCopy);
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Paris, France", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        setText(screen, R.id.etAddress, "");
        menu(screen, R.id.mnuPaste);
        assertEquals("Paris, France", text(screen, R.id.etAddress));
        clipboard.setPrimaryClip(ClipData.newRawUri("link", Uri.parse("geo:48.85,2.30")));
        menu(screen, R.id.mnuPaste);
        // A clip holding a URI is pasted as the URI's text.
        assertEquals("geo:48.85,2.30", text(screen, R.id.etAddress));
    }

    @Test
    public void locationEditorAsksBeforeLeavingUnsaved() throws Exception {
        ShowDbGridTable grid = openGrid().get();
        cell(grid, tokyo, place).performLongClick();
        // Left before its map is ready, the editor pauses without a location manager.
        Robolectric.buildActivity(MyLocation1.class, shadowOf(grid).peekNextStartedActivity()).create().start().resume().pause();
        // The activity actually tested is taken from the same start request.
        MyLocation1 screen = startedActivity(grid);
        map(screen).longClick(new LatLng(1.5, 2.5));

        screen.onBackPressed();
        // Answering yes saves the place and keeps the editor open, so a second Back is needed to
        // leave.
        answer(screen, true);
        assertFalse(screen.isFinishing());
        assertEquals(SomeUsefulFunctions.createValueLocation("1.5", "2.5"), value(tokyo, place));
        screen.onBackPressed();
        assertTrue(screen.isFinishing());

        cell(grid, tokyo, place).performLongClick();
        MyLocation1 again = startedActivity(grid);
        map(again).longClick(new LatLng(3.5, 4.5));
        again.onBackPressed();
        answer(again, false);
        assertTrue(again.isFinishing());
        // Answering no leaves without saving, so the stored value is still the one saved before.
        assertEquals(SomeUsefulFunctions.createValueLocation("1.5", "2.5"), value(tokyo, place));
    }
}
