/*
 * Drives the grid and record screens against a fake contacts provider and a fake barcode scanner
 * that is registered in the package manager. The nested provider keeps contacts in a static
 * ordered map. It answers list, lookup and data queries with rows built from the requested
 * projection, and it records inserts of raw contacts, names and numbers. The contacts tests pick a
 * number in the contacts screen, hand the result back to the calling activity, and check the
 * stored value, the inserted contact, the permission requests and the menu items those permissions
 * unlock. The scan tests answer the scanner request with a code and check where it lands.
 */
package com.dravolio.dbs3;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contacts (pick a number into a phone cell, add a cell's number) and barcode scans. */
public class ContactsBarcodeTest extends OtherAppsTest {

    /** The phone's contacts provider: contacts with a lookup key, a name and phone numbers. */
    public static class ContactsProvider extends ContentProvider {
        /**
         * Static so that tests can add and read contacts without a provider instance; onCreate
         * clears it, so contacts must be added only after the provider is set up.
         */
        static final Map<Long, Contact> contacts = new LinkedHashMap<>();

        /**
         * The id doubles as the lookup key suffix ('key' + id); the name stays mutable so that a
         * later data insert can fill it in.
         */
        static class Contact {
            final long id;
            String name;
            final List<String> numbers = new ArrayList<>();

            Contact(long id, String name, String... numbers) {
                this.id = id;
                this.name = name;
                this.numbers.addAll(Arrays.asList(numbers));
            }
        }

        /**
         * The id is the map size plus one, giving 1, 2, ... in insertion order; ids stay distinct
         * because nothing is ever removed from the map.
         */
        static void add(String name, String... numbers) {
            long id = contacts.size() + 1;
            contacts.put(id, new Contact(id, name, numbers));
        }

        @Override public boolean onCreate() { contacts.clear(); return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            List<String> path = uri.getPathSegments();  // contacts[/lookup/<key>/<id>[/data]]
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Contact c : contacts.values()) {
                // For a lookup URI the third segment is the key, so contacts/lookup/key2/2 keeps
                // only contact 2; a plain contacts URI has one segment and keeps every contact.
                if (path.size() > 1 && !path.get(2).equals("key" + c.id)) continue;
                // A trailing 'data' segment asks for phone rows, one per number, so Ann Lee yields
                // two rows and a contact with no numbers yields none; otherwise each contact gives
                // one row with no number.
                if (path.get(path.size() - 1).equals("data")) {
                    for (String number : c.numbers) cursor.addRow(row(projection, c, number));
                } else {
                    cursor.addRow(row(projection, c, null));
                }
            }
            return cursor;
        }

        /**
         * Fills each requested column by its name, so the order of the projection decides where
         * each value lands; any column not named below gets the contact's name.
         */
        private static Object[] row(String[] projection, Contact c, String number) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case "_id": row[i] = c.id; break;
                    case "lookup": row[i] = "key" + c.id; break;
                    case "data1": row[i] = number; break;
                    default: row[i] = c.name;        // display_name
                }
            }
            return row;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // A raw-contact insert creates a contact with an empty name and returns its id, which
            // is the map size because add has just appended it; later data inserts refer back to
            // it through RAW_CONTACT_ID.
            if (uri.equals(ContactsContract.RawContacts.CONTENT_URI)) {
                add("");
                return ContentUris.withAppendedId(uri, contacts.size());
            }
            // The MIME type decides whether the row sets the name or appends a number; a data row
            // of any other type changes nothing.
            Contact c = contacts.get(values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
            if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE)))
                c.name = values.getAsString(StructuredName.DISPLAY_NAME);
            else if (Phone.CONTENT_ITEM_TYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE)))
                c.numbers.add(values.getAsString(Phone.NUMBER));
            return ContentUris.withAppendedId(uri, c.id);
        }

        @Override public String getType(Uri uri) { return null; }
        /**
         * Update and delete change nothing and report zero rows, so contacts only grow during a
         * test.
         */
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    }

    private ShowDbGridTable gridWithContacts() throws Exception {
        // The provider is registered under the real contacts authority before the adds, because
        // setup clears the map; the two contacts give the list exactly the two rows that
        // pickNumber waits for.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ContactsProvider.add("Ann Lee", "555-0101", "555-0102");
        ContactsProvider.add("Bob Ray", "555-0201");
        return openGrid(startLauncher());
    }

    /** In the contacts screen, taps the named contact, then the given number. */
    private void pickNumber(ContactsListActivity1 contacts, String name, String number) throws Exception {
        ListView list = contacts.findViewById(android.R.id.list);
        // The adapter may not be set or filled straight away, so the wait polls until both
        // contacts are listed.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertTrue(texts(contacts).contains("Bob Ray"));
        // Always clicks the first row, whatever name is passed; the next wait checks that the
        // detail view shows the expected name.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        LinearLayout numbers = contacts.findViewById(R.id.contact_details_layout);
        TextView shownName = contacts.findViewById(R.id.contact_name);
        // This holds only once the details show two numbers and the matching name, which fits Ann
        // Lee.
        await(() -> numbers.getChildCount() == 2 && name.equals(shownName.getText().toString()));
        for (int i = 0; i < numbers.getChildCount(); i++) {
            TextView button = numbers.getChildAt(i).findViewById(R.id.contact_detail_item);
            // Only the button that shows the requested number is clicked.
            if (button.getText().toString().equals(number)) button.performClick();
        }
        await(contacts::isFinishing);
    }

    @Test
    public void selectFromContactsSavesTheNumberIntoThePhoneCell() throws Exception {
        ShowDbGridTable grid = gridWithContacts();
        mdbButton phone = cell(grid, 0, "value08");
        contextItem(phone, "Select from contacts");
        ContactsListActivity1 contacts = startedActivity(grid);
        pickNumber(contacts, "Ann Lee", "555-0102");
        // The number is already stored before the grid receives any result, so the save happens in
        // the contacts screen itself.
        assertEquals("555-0102", value(phone.DataId, "value08"));
        // Delivering the result afterwards must raise no warning, because the save succeeded.
        shadowOf(grid).receiveResult(shadowOf(grid).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void addToContactsInsertsTheRecordsNameAndNumber() throws Exception {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Activity launcher = startLauncher();
        sql("update data1 set value08='555-0199'");
        ShowDbGridTable grid = openGrid(launcher);
        contextItem(cell(grid, 0, "value08"), "Add to contacts");
        // The provider started empty, so the inserted raw contact has id 1.
        ContactsProvider.Contact added = ContactsProvider.contacts.get(1L);
        // The contact takes its name from the record and its number from the phone cell.
        assertEquals("Boston Pizza", added.name);
        assertEquals(Arrays.asList("555-0199"), added.numbers);
        assertEquals("Contact added", ShadowToast.getTextOfLatestToast());
    }

    /** The grid asks to read contacts, asks to write them only once reading is granted, and offers each contacts item only with its permission. */
    @Test
    public void contactItemsFollowTheContactsPermissions() throws Exception {
        Activity launcher = startLauncher();
        // With both permissions denied, opening the grid asks for read access first, and the phone
        // menu offers no contacts item.
        shadowOf(app()).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ShowDbGridTable grid = openGrid(launcher);
        assertEquals(Constants.REQUEST_PERM_FOR_READ_CONTACTS, shadowOf(grid).getLastRequestedPermission().requestCode);
        mdbButton phone = cell(grid, 0, "value08");
        assertFalse(contextMenu(phone).contains("contacts"));

        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Reporting read as granted makes the grid ask for write under its own code; until then
        // only the select item is offered.
        grid.onRequestPermissionsResult(Constants.REQUEST_PERM_FOR_READ_CONTACTS, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Constants.REQUEST_PERM_FOR_WRITE_CONTACTS, shadowOf(grid).getLastRequestedPermission().requestCode);
        String items = contextMenu(phone);
        assertTrue(items, items.contains("Select from contacts"));
        assertFalse(items, items.contains("Add to contacts"));

        // The add item follows from the reported write grant alone; write is never granted in the
        // shadow application.
        grid.onRequestPermissionsResult(Constants.REQUEST_PERM_FOR_WRITE_CONTACTS, new String[]{Manifest.permission.WRITE_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(contextMenu(phone).contains("Add to contacts"));
    }

    /** A number the contacts screen fails to save is reported by the grid and by the record screen. */
    @Test
    public void aFailedContactSaveIsShownByTheGridAndTheRecord() throws Exception {
        ShowDbGridTable grid = gridWithContacts();
        // A trigger aborts every update on data1 with a message, so the contacts screen's save
        // fails and that message must reach a warning dialog.
        sql("create trigger no_update before update on data1 begin select raise(abort, 'record is locked'); end");
        contextItem(cell(grid, 0, "value08"), "Select from contacts");
        pickNumber(startedActivity(grid), "Ann Lee", "555-0101");
        // The warning only appears once the calling activity receives the contacts screen's
        // result.
        shadowOf(grid).receiveResult(shadowOf(grid).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertTrue(String.valueOf(shadowOf(warning).getMessage()).contains("record is locked"));
        warning.dismiss();

        // The same failure seen from the record screen: select the row, open the record editor and
        // pick again.
        cell(grid, 0, "value08").performClick();
        menu(grid, R.id.mnuEditRecord);
        ShowDbRecordTable record = startedActivity(grid);
        contextItem(recordCell(record, "value08"), "Select from contacts");
        pickNumber(startedActivity(record), "Ann Lee", "555-0101");
        shadowOf(record).receiveResult(shadowOf(record).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertTrue(String.valueOf(shadowOf(warning).getMessage()).contains("record is locked"));
    }

    /** The barcode scanner app is installed: it answers the scan intent. */
    private void installScanner() throws Exception {
        // Registering an activity with a filter for the SCAN action and the default category lets
        // the implicit scan intent resolve to it.
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        pm.addActivityIfNotPresent(scanner);
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(scanner, filter);
    }

    /** The scanner's part: answers the scan the activity started with the given code. */
    private void scanned(Activity activity, String code) {
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        // Checks IntentIntegrator's request code and action before replying, so an unexpected
        // started activity fails here.
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        // The reply puts the code and its format under the extras that IntentIntegrator reads;
        // idle then lets the result handling run.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        idle();
    }

    @Test
    public void scanIntoATextCellOfTheGridAndOfTheRecord() throws Exception {
        installScanner();
        Activity launcher = startLauncher();
        field(11, "code", 0, 1);
        ShowDbGridTable grid = openGrid(launcher);
        mdbButton code = cell(grid, 0, "value11");
        contextItem(code, "Scan barcode");
        scanned(grid, "4006381333931");
        // The cell text changes only after the result is handled, so the test waits for it and
        // then checks the stored value as well.
        await(() -> cell(grid, 0, "value11").getText().toString().equals("4006381333931"));
        assertEquals("4006381333931", value(code.DataId, "value11"));

        cell(grid, 0, "value11").performClick();
        menu(grid, R.id.mnuEditRecord);
        ShowDbRecordTable record = startedActivity(grid);
        ((View) recordCell(record, "value11").getParent()).findViewWithTag(1).performClick();   // the field's name
        scanned(record, "9780201379624");
        await(() -> recordCell(record, "value11").getText().toString().equals("9780201379624"));
        // The record scan must write to the same record as the grid cell, found through that
        // cell's DataId.
        assertEquals("9780201379624", value(code.DataId, "value11"));
    }

    @Test
    public void scanIntoAFilterValue() throws Exception {
        installScanner();
        Activity launcher = startLauncher();
        field(11, "code", 0, 1);
        record("Acme");
        // Gives each row a code such as 'Acme-code' and keeps value11u as its upper-case copy.
        sql("update data1 set value11=value01||'-code', value11u=upper(value01||'-code')");
        ShowDbGridTable grid = openGrid(launcher);
        menu(grid, R.id.mnuFilter);
        SetFilter1 filter = dialog(grid, "setFilter1");
        TableLayout rows = filter.getView().findViewById(R.id.table);
        int row = 0;
        while (!rows.getChildAt(row).findViewWithTag(7).hasOnClickListeners()) row++;   // the code's scan button
        rows.getChildAt(row).findViewWithTag(7).performClick();
        scanned(grid, "acme-code");
        // The scanned code lands in the row's value view before the filter is applied.
        assertEquals("acme-code", ((TextView) rows.getChildAt(row).findViewWithTag(3)).getText().toString());

        filter.getView().findViewById(R.id.btnSet).performClick();
        idle();
        String shown = texts(grid);
        // The lower-case scan 'acme-code' still keeps Acme's row and drops Boston Pizza.
        assertTrue(shown, shown.contains("Acme"));
        assertFalse(shown, shown.contains("Boston Pizza"));
    }
}
