/*
 * Tests the record screen on a database built by seed: the sample database Jobs with one new
 * column per kind, two more records, two sub-table rows and a logo file. grid opens a launcher
 * list row and presses Show. record clicks a grid cell and presses Show. field finds a value view
 * by the text in its row's name cell, so tests name fields such as "employer" instead of valueNN.
 * col maps those names to the generated column names the SQL checks need, and g1, g2 and g3 hold
 * the three records' guids.
 */
package com.dravolio.dbs3;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs of the record screen (ShowDbRecordTable), each reached from the launcher: the sample
 * database, list, grid, a selected row, Show.
 */
public class RecordJobsTest extends AppTest {

    /**
     * Filled by seed with display name to column name, for example "employer" to value01. Raw
     * value checks read columns through it.
     */
    private final Map<String, String> col = new HashMap<>();
    /**
     * ext is the external storage path used for file values; g1 is the sample record's guid, and
     * g2 and g3 belong to the two added records.
     */
    private String ext, g1, g2, g3;
    /**
     * The sub-table column's number. Child rows are inserted with this number and their parent's
     * guid.
     */
    private long tasksNo;

    /** The sample "Jobs" database with a column of each type, three records and sub-table rows. */
    private void seed(boolean withCalc) throws Exception {
        ext = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
        new File(MyDBsApp.getInstance().getPathDirDb() + "images").mkdirs();
        new File(ext + "/docs").mkdirs();
        // The two empty files give the file browser something to list. plan.txt sorts before
        // report.pdf, which the file-change test relies on.
        new File(ext + "/docs/report.pdf").createNewFile();
        new File(ext + "/docs/plan.txt").createNewFile();
        DBAdapter db = db();
        try {
            // Each triple is a name and two numbers passed to addStructureColumn. Salary's 2
            // matches the two decimals that the record screen and the grid show for it.
            String[][] cols = {{"start", "3", "0"}, {"salary", "2", "2"}, {"remote", "16", "0"}, {"contract", "25", "0"},
                    {"logo", "14", "0"}, {"mail", "15", "0"}, {"tasks", "26", "0"}, {"chain", "0", "0"}, {"place", "12", "0"}};
            for (String[] c : cols) db.addStructureColumn(1, c[0], Long.parseLong(c[1]), Long.parseLong(c[2]), 0);
            // employer, website, rating and phone already exist in the sample database. Looking
            // every name up keeps col right wherever the new columns land.
            for (String name : new String[]{"employer", "website", "rating", "phone", "start", "salary", "remote",
                    "contract", "logo", "mail", "tasks", "chain", "place"})
                col.put(name, db.get_column_name(1, 0, name));
            // chain gets autocomplete and takes its values from Jobs.employer; the "Select from
            // Jobs" and "Go to Jobs" tests rely on this.
            long chainId = structureId(db, "chain");
            db.updateStructureColumnAutocomplete(chainId, 1);
            db.updateStructureColumnValueFrom(chainId, "Jobs", "employer");
            // g1 is read from the sample record; the two added records get fresh random guids.
            g1 = db.getValue(1, "guid");
            g2 = java.util.UUID.randomUUID().toString();
            g3 = java.util.UUID.randomUUID().toString();
            db.insertData(1, g2, 0, "");
            db.insertData(1, g3, 0, "");
            db.execSQL("update data1 set value01='Cafe Two', value01u='CAFE TWO' where guid='" + g2 + "'");
            db.execSQL("update data1 set value01='Diner Three', value01u='DINER THREE' where guid='" + g3 + "'");
            // Record _id 1 gets a value in every new column. value04 holds the rating padded to
            // eight characters, and value04r holds its number. Salary is written only to its r
            // column as 3.14159, so the screen's 3.14 shows the rounding to two decimals.
            db.execSQL("update data1 set value03='pizza.com', value04='       5', value04r=5, value08='555-1234', "
                    + col.get("start") + "='20240315', " + col.get("salary") + "r=3.14159, " + col.get("remote") + "='1', "
                    + col.get("contract") + "='" + ext + "/docs/report.pdf', " + col.get("mail") + "='hr@pizza.com', "
                    + col.get("chain") + "='Cafe Two', " + col.get("place") + "='"
                    + SomeUsefulFunctions.createValueLocation("42.36", "-71.05") + "' where _id=1");
            // The column name is "value" followed by its number, so substring(5) gives the number;
            // value17 would give 17.
            tasksNo = Long.parseLong(col.get("tasks").substring(5));
            // c1 belongs to the first record and c2 to the second, so the first record's sub-table
            // lists wash but not bake.
            db.insertData(1, "c1", tasksNo, g1);
            db.insertData(1, "c2", tasksNo, g2);
            db.execSQL("update data1 set value01='wash', value01u='WASH' where guid='c1'");
            db.execSQL("update data1 set value01='bake', value01u='BAKE' where guid='c2'");
            // Only the structure test needs this: the calculated column double is value04r*2,
            // which makes rating a column used in a formula.
            if (withCalc) {
                long calc = db.addStructureColumn(1, "double", 21, 2, 0);
                db.updateStructureColumnFormula(calc, db.get_column_name(1, 0, "double"), 1, "value04r*2", "rating*2", 0);
            }
        } finally {
            db.close();
        }
        // A 40 by 30 JPEG is saved under the name createNamePhotoFile1 builds for g1 and the logo
        // column, so the first record's logo shows a picture.
        Bitmap logo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(MyDBsApp.getInstance().getPathDirDb() + "images/"
                + SomeUsefulFunctions.createNamePhotoFile1(g1, col.get("logo")))) {
            logo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * Finds the structure row id by display name. The name goes straight into the SQL text, so it
     * must contain no quote. If no row matches, moveToFirst finds nothing and getLong fails.
     */
    private long structureId(DBAdapter db, String name) {
        try (Cursor c = db.getCustomCursor("select _id from structure where dbs_id=1 and column_rus_name='" + name + "'")) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /** Launcher, list row, Show: the grid. */
    private ActivityController<ShowDbGridTable> grid(int listRow) throws Exception {
        // A click by position with a null view selects the list row. started returns the
        // controller, so a test can pause and resume the grid.
        Activity list = startLauncher();
        ((ListView) list.findViewById(R.id.lvMain)).performItemClick(null, listRow, 0);
        list.findViewById(R.id.btnShow).performClick();
        return started(list);
    }

    /**
     * Each table row's view id is its record's _id, and the loop condition skips rows with any
     * other id. Every child of a matching row is cast to mdbButton. null means the record or
     * column was not found.
     */
    private mdbButton gridCell(Activity grid, long dataId, String column) {
        TableLayout table = grid.findViewById(R.id.table);
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            for (int j = 0; row.getId() == dataId && j < row.getChildCount(); j++)
                if (((mdbButton) row.getChildAt(j)).column_name.equals(column)) return (mdbButton) row.getChildAt(j);
        }
        return null;
    }

    /** Selects the record's first cell in the grid and presses Show. */
    private ShowDbRecordTable record(Activity grid, long dataId, String column) {
        // The cell click comes before Show, so Show opens that cell's record.
        gridCell(grid, dataId, column).performClick();
        grid.findViewById(R.id.btnShow).performClick();
        return startedActivity(grid);
    }

    /** The seeded database's first record ("Boston Pizza") on the record screen. */
    private ShowDbRecordTable bostonRecord() throws Exception {
        seed(false);
        // Record _id 1 in the grid of the first list row is the sample record.
        return record(grid(0).get(), 1, "value01");
    }

    /** The value view of the record row whose name cell reads name. */
    private View field(Activity record, String name) {
        // Each row holds the name in its first child and the value view in its second. A missing
        // name fails the test, and the null return after fail is never reached.
        TableLayout table = record.findViewById(R.id.table);
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            if (((TextView) row.getChildAt(0)).getText().toString().equals(name)) return row.getChildAt(1);
        }
        fail("no field " + name);
        return null;
    }

    private String shown(Activity record, String name) {
        return ((TextView) field(record, name)).getText().toString();
    }

    private void editText(Activity record, String name, String text) {
        field(record, name).performClick();
        enterText(record, text);
    }

    /**
     * await keeps re-checking until the field shows exactly this text.
     */
    private void awaitShown(Activity record, String name, String text) throws Exception {
        await(() -> shown(record, name).equals(text));
    }

    @Test
    public void recordShowsValuesByType() throws Exception {
        // Each seeded value shows how its kind is rendered. start appears as day.month.year,
        // 3.14159 appears with two decimals, '1' appears as Yes, the file path appears by its file
        // name, and tasks shows 1, matching its single child row c1.
        ShowDbRecordTable rec = bostonRecord();
        assertEquals("Record of Jobs", rec.getTitle().toString());
        assertEquals("Boston Pizza", shown(rec, "employer"));
        assertEquals("15.03.2024", shown(rec, "start"));
        assertEquals("3.14", shown(rec, "salary"));
        assertEquals("Yes", shown(rec, "remote"));
        assertEquals("report.pdf", shown(rec, "contract"));
        assertEquals("1", shown(rec, "tasks"));
        assertNotNull(((mdbImageView) field(rec, "logo")).getDrawable());
    }

    @Test
    public void nextAndPreviousStepThroughTheGridsRecords() throws Exception {
        // Three Next presses end on the third record, and three Previous presses end on the first.
        // A press at either end keeps the current record.
        ShowDbRecordTable rec = bostonRecord();
        menu(rec, R.id.mnuNext);
        assertEquals("Cafe Two", shown(rec, "employer"));
        menu(rec, R.id.mnuNext);
        menu(rec, R.id.mnuNext);
        assertEquals("Diner Three", shown(rec, "employer"));
        menu(rec, R.id.mnuPrevious);
        assertEquals("Cafe Two", shown(rec, "employer"));
        menu(rec, R.id.mnuPrevious);
        menu(rec, R.id.mnuPrevious);
        assertEquals("Boston Pizza", shown(rec, "employer"));
    }

    @Test
    public void numbersAndTextEditedThenShownInGrid() throws Exception {
        seed(false);
        // The grid's controller is kept so the grid can be paused and resumed to reload after the
        // record screen closes.
        ActivityController<ShowDbGridTable> gridCtl = grid(0);
        ShowDbRecordTable rec = record(gridCtl.get(), 1, "value01");
        editText(rec, "employer", "Boston Pizza Inc");
        awaitShown(rec, "employer", "Boston Pizza Inc");
        editText(rec, "rating", "42");
        // The rating is shown right-aligned in eight characters, like value04 in seed.
        awaitShown(rec, "rating", "      42");
        // the real editor formats with the column's precision (2), as the grid shows it
        editText(rec, "salary", "2.5");
        awaitShown(rec, "salary", "2.50");
        // The database keeps the raw values: the text, 42 in value04r and 2.5 in salary's number
        // column, with no padding or fixed decimals.
        assertEquals("Boston Pizza Inc", value(1, "value01"));
        assertEquals("42", value(1, "value04r"));
        assertEquals("2.5", value(1, col.get("salary") + "r"));

        rec.onBackPressed();
        // The grid is handed the record screen's cancelled result, then paused and resumed so it
        // shows the edited record.
        shadowOf(gridCtl.get()).receiveResult(rec.getIntent(), Activity.RESULT_CANCELED, null);
        gridCtl.pause().resume();
        idle();
        assertEquals("Boston Pizza Inc", gridCell(gridCtl.get(), 1, "value01").getText().toString());
        assertEquals("      42", gridCell(gridCtl.get(), 1, "value04").getText().toString());
        assertEquals("2.50", gridCell(gridCtl.get(), 1, col.get("salary")).getText().toString());
    }

    @Test
    public void dateYesNoFileAndLinkedValueEdited() throws Exception {
        ShowDbRecordTable rec = bostonRecord();
        field(rec, "start").performClick();
        // The date field opens a dialog. updateDate counts months from 0, so (2025, 0, 2) is the
        // second of January. It is shown as day.month.year and stored as year, month and day
        // digits.
        Dialog date = dialog(rec, "input date dialog").getDialog();
        ((DatePicker) date.findViewById(R.id.datePicker1)).updateDate(2025, 0, 2);
        date.findViewById(R.id.btnSave1).performClick();
        awaitShown(rec, "start", "02.01.2025");
        assertEquals("20250102", value(1, col.get("start")));

        // One click flips remote from Yes to No, and No is stored as an empty string.
        field(rec, "remote").performClick();
        awaitShown(rec, "remote", "No");
        assertEquals("", value(1, col.get("remote")));

        // A long press on the file field offers another file. The browser's pick goes back to the
        // record screen through returnResult, and the full path is stored.
        field(rec, "contract").performLongClick();
        pickItem("Choose another file");
        Activity browser = startedActivity(rec);
        ListView files = browser.findViewById(R.id.fileListView);
        files.performItemClick(null, 0, 0); // plan.txt, before report.pdf
        idle();
        browser.findViewById(R.id.btnSave).performClick();
        returnResult(rec, browser);
        awaitShown(rec, "contract", "plan.txt");
        assertEquals(ext + "/docs/plan.txt", value(1, col.get("contract")));

        // chain's choices come from Jobs.employer, so picking the third record's employer stores
        // that text itself.
        field(rec, "chain").performClick();
        pickItem("Select from Jobs");
        pick(rec, "sel values from db column", "Diner Three", null);
        awaitShown(rec, "chain", "Diner Three");
        assertEquals("Diner Three", value(1, col.get("chain")));
    }

    @Test
    public void cellMenusDoWhatTheGridsDo() throws Exception {
        ShowDbRecordTable rec = bostonRecord();
        field(rec, "phone").performClick();
        pickItem("Call");
        Intent call = shadowOf(rec).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:555-1234", call.getDataString());
        field(rec, "phone").performClick();
        pickItem("Send SMS");
        assertEquals("sms:555-1234", shadowOf(rec).getNextStartedActivity().getDataString());
        field(rec, "website").performClick();
        pickItem("Open web site");
        assertEquals("http://pizza.com", shadowOf(rec).getNextStartedActivity().getDataString());
        field(rec, "mail").performClick();
        pickItem("Write an e-mail");
        Intent mail = shadowOf(rec).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hr@pizza.com", mail.getData().getSchemeSpecificPart());
        field(rec, "contract").performLongClick();
        pickItem("Open file");
        Intent open = shadowOf(rec).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("file://" + ext + "/docs/report.pdf", open.getDataString());

        // Go to Jobs opens the source grid for the linked value: the second record's employer is
        // listed and the first's is not.
        field(rec, "chain").performClick();
        pickItem("Go to Jobs");
        String source = texts(startedActivity(rec));
        assertTrue(source, source.contains("Cafe Two"));
        assertFalse(source, source.contains("Boston Pizza"));
    }

    @Test
    public void subTableCellOpensChildGrid() throws Exception {
        // The tasks cell opens a child grid with only the first record's rows: wash (c1) but not
        // bake, which belongs to the second record. Back must reset AppHelper.for_value_number to
        // 0.
        ShowDbRecordTable rec = bostonRecord();
        field(rec, "tasks").performClick();
        ShowDbGridTable child = startedActivity(rec);
        String shown = texts(child);
        assertTrue(shown, shown.contains("wash"));
        assertFalse(shown, shown.contains("bake"));
        child.onBackPressed();
        assertEquals(0, AppHelper.for_value_number);
    }

    @Test
    public void recordFromMapIsReadOnly() throws Exception {
        // A record opened through the map's info button shows no click handlers on its values and
        // no Next or Previous items.
        seed(false);
        ShowDbGridTable grid = grid(0).get();
        gridCell(grid, 1, "value01").performClick();
        grid.findViewById(R.id.btnMap).performClick();
        Activity map = startedActivity(grid);
        map.findViewById(R.id.btnShowInfo).performClick();
        ShowDbRecordTable rec = startedActivity(map);
        assertEquals("Boston Pizza", shown(rec, "employer"));
        assertFalse(field(rec, "employer").hasOnClickListeners());
        assertFalse(field(rec, "logo").hasOnClickListeners());
        Toolbar toolbar = rec.findViewById(R.id.toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.mnuNext).isVisible());
        assertFalse(toolbar.getMenu().findItem(R.id.mnuPrevious).isVisible());
    }

    @Test
    public void homeAndHelp() throws Exception {
        ShowDbRecordTable rec = bostonRecord();
        menu(rec, R.id.mnuHelp);
        TextView help = dialog(rec, "show help").getDialog().findViewById(R.id.txtHelp);
        assertTrue(help.getText().toString().startsWith("Record"));
        menu(rec, R.id.mnuHome);
        assertTrue(startedActivity(rec) instanceof ListDbs);
    }

    /**
     * The parent picker after a type picker left open in the structure screen (wait_for 36 on an
     * integer column used in a formula), then a parent change the database refuses.
     */
    @Test
    public void parentOfSubTableRowChangedAndItsErrorShown() throws Exception {
        // seed(true) adds the formula column, so rating is used in a formula. rating's type dialog
        // is opened in the structure screen and cancelled, and only then does the test go on to
        // the sub-table grid.
        seed(true);
        Activity list = startLauncher();
        list.findViewById(R.id.btnStructure).performClick();
        Activity structure = startedActivity(list);
        TableLayout fields = structure.findViewById(R.id.table);
        for (int i = 0; i < fields.getChildCount(); i++) {
            TableRow row = (TableRow) fields.getChildAt(i);
            if (((TextView) row.getChildAt(0)).getText().toString().equals("rating")) row.getChildAt(1).performLongClick();
        }
        press(dialog(structure, "select type of column dialog"), R.id.btnCancel);

        ((ListView) list.findViewById(R.id.lvMain)).performItemClick(null, 1, 0); // Jobs.tasks
        list.findViewById(R.id.btnShow).performClick();
        ShowDbGridTable grid = startedActivity(list);
        // Record _id 4 is c1, the fourth row inserted; its employer field shows its parent, the
        // first record.
        ShowDbRecordTable rec = record(grid, 4, "value01");
        assertEquals("Boston Pizza", shown(rec, "employer"));
        field(rec, "employer").performClick();
        // Picking the third record as parent moves c1 under it, so guid_main_row now holds g3.
        pick(rec, "select value", "Diner Three", null);
        awaitShown(rec, "employer", "Diner Three");
        assertEquals(g3, value(4, "guid_main_row"));

        // The trigger aborts any change of guid_main_row with 'parent is kept'. The screen must
        // show that message in an alert, and the parent stays g3.
        sql("create trigger keep before update of guid_main_row on data1 begin select raise(abort, 'parent is kept'); end");
        field(rec, "employer").performClick();
        Dialog parents = dialog(rec, "select value").getDialog();
        ((ListView) parents.findViewById(R.id.lvMain)).performItemClick(null, 0, 0);
        parents.findViewById(R.id.btnSave).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("parent is kept"));
        assertEquals(g3, value(4, "guid_main_row"));
    }

    /**
     * A record opened with no grid row selected (a new record the source grid's filter hides):
     * its picture and sub-table belong to that record.
     */
    @Test
    public void newRecordHiddenByFilterOpensItsPictureAndSubTable() throws Exception {
        // Go to Jobs opens the source grid, and its new record opens with no grid row selected.
        // The logo view carries the new record's guid, and the picture must be saved under that
        // guid.
        ShowDbRecordTable rec = bostonRecord();
        field(rec, "chain").performClick();
        pickItem("Go to Jobs");
        ShowDbGridTable source = startedActivity(rec);
        menu(source, R.id.mnuNewRecord);
        ShowDbRecordTable fresh = awaitStarted(source);
        assertEquals("", shown(fresh, "employer"));
        String guid = ((mdbImageView) field(fresh, "logo")).guid;

        field(fresh, "tasks").performClick();
        ShowDbGridTable child = startedActivity(fresh);
        String tasks = texts(child);
        // The new record has no child rows, so the second record's bake must not appear.
        assertFalse(tasks, tasks.contains("bake"));
        child.onBackPressed();

        field(fresh, "logo").performClick();
        Activity picture = startedActivity(fresh);
        menu(picture, R.id.mnuGetFromGallery);
        Intent gallery = shadowOf(picture).getNextStartedActivity();
        // A 20 by 20 JPEG file is returned as the gallery's answer. Saving must store it under the
        // name built from the new guid and the logo column.
        File photo = new File(ext, "shot.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(picture).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        menu(picture, R.id.mnuSaveInDatabase);
        assertTrue(new File(MyDBsApp.getInstance().getPathDirDb() + "images/"
                + SomeUsefulFunctions.createNamePhotoFile1(guid, col.get("logo"))).exists());
    }
}
