/*
 * Tests of the grid's transfer popup: each starts the launcher, which provides the sample with its
 * Boston Pizza record, most add records to database 1 through DBAdapter, and then the grid is
 * opened with Show and a popup item is fired by its id. The item may start FileBrowserActivity,
 * driven by browse, or ask for a choice answered with pick or enterText. Its work ends in the
 * background, so each test first awaits a message in the grid's texts, a stored preference or a
 * started activity, then checks files under external storage and rows through SQL. Records are
 * entered after the launcher starts and before Show, so that the grid lists them.
 */
package com.dravolio.dbs3;

import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The grid's transfer menu: CSV export and import, the selection to a db file and back, by mail,
 * to another database.
 */
public class GridTransferTest extends AppTest {

    private File root() {
        // CSV and db files made in the browser's starting folder are expected here.
        return Environment.getExternalStorageDirectory();
    }

    /** Adds a record to database 1 (the sample "Jobs") through the app's adapter. */
    private void enter(String employer, int rating) {
        DBAdapter db = db();
        // A top-level record (level 0, no parent guid) with a random guid; its row id is used for
        // the updates.
        long id = db.insertData(1, UUID.randomUUID().toString(), 0, "");
        db.updateValueText(id, "value01", employer);
        String s = String.valueOf(rating);
        // The rating text is right-aligned in eight characters: 7 gets seven spaces and 12 gets
        // six; substring throws for more than eight digits.
        db.updateValueInteger(id, "value04", "        ".substring(s.length()) + s, rating);
        db.close();
    }

    /** Starts the launcher, enters two records and opens the sample database's grid. */
    private ShowDbGridTable openGrid() throws Exception {
        // Entered before Show, the two records appear in the grid together with Boston Pizza.
        ListDbs list = (ListDbs) startLauncher();
        enter("Acme", 7);
        enter("Zeta", 12);
        return show(list);
    }

    /** Presses Show in the launcher: the grid of the sample database. */
    private ShowDbGridTable show(ListDbs list) {
        // Show opens the selected list entry, the sample database.
        list.findViewById(R.id.btnShow).performClick();
        return startedActivity(list);
    }

    private void transfer(ShowDbGridTable grid, int popupId) {
        menu(grid, R.id.mnuTransfer);
        // The transfer item shows a popup menu; its item is found by id and passed to the grid's
        // onMenuItemClick, then idle runs the posted work.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        grid.onMenuItemClick(popup.getMenu().findItem(popupId));
        idle();
    }

    /**
     * The file browser the grid started: opens the folder if named, then picks the named file, or
     * with null "creates" in the folder shown; its result goes back to the grid.
     */
    private void browse(ShowDbGridTable grid, String folder, String fileName) {
        // The browser is the activity the grid started last.
        FileBrowserActivity fb = startedActivity(grid);
        ListView lv = (ListView) fb.findViewById(R.id.fileListView);
        // The folder is clicked first to open it, then the file; a null name is skipped, and each
        // search stops at its first match.
        for (String name : new String[]{folder, fileName})
            for (int i = 0; name != null && i < lv.getAdapter().getCount(); i++)
                if (lv.getAdapter().getItem(i).toString().equals(name)) {
                    lv.performItemClick(null, i, i);
                    break;
                }
        // With no file name, New is pressed and the grid then asks for the name; with one, Save
        // returns the chosen file.
        fb.findViewById(fileName == null ? R.id.btnNew : R.id.btnSave).performClick();
        // returnResult delivers the browser's result to the grid.
        returnResult(grid, fb);
    }

    @Test
    public void exportCsvWritesHeaderAndRecords() throws Exception {
        ShowDbGridTable grid = openGrid();
        transfer(grid, 45);
        // Nothing is opened or picked: New is pressed in the starting folder, and the name is
        // typed below.
        browse(grid, null, null);
        enterText(grid, "jobs.csv");
        File csv = new File(root(), "jobs.csv");
        // The export is done once "Saved in file" and the path appear in the grid.
        await(() -> texts(grid).contains("Saved in file " + csv.getPath()));
        List<String> lines = Files.readAllLines(csv.toPath());
        // A header and three records: Boston Pizza, Acme and Zeta.
        assertEquals(4, lines.size());
        assertEquals("\"employer\",\"contact\",\"website\",\"rating\",\"street\",\"city\",\"state\",\"phone\",\"title\",\"description\"",
                lines.get(0));
        // Every field is quoted, empty ones as "" and the rating with its padding.
        assertTrue(lines.toString(), lines.contains("\"Zeta\",\"\",\"\",\"      12\",\"\",\"\",\"\",\"\",\"\",\"\""));
    }

    @Test
    public void importCsvAddsRecordsByHeader() throws Exception {
        ListDbs list = (ListDbs) startLauncher();
        DBAdapter db = db();
        // A date field to receive the CSV's started column.
        db.addStructureColumn(1, "started", 3, 0, 0);
        db.close();
        Files.write(new File(root(), "in.csv").toPath(),
                "Rating;EMPLOYER;unknown;started\n5;Kilo;x;03.04.2021\n 11 ;Lima;y;12/31/2020\n".getBytes());
        ShowDbGridTable grid = show(list);
        transfer(grid, 47);
        browse(grid, null, "in.csv");
        // The separator is chosen from a list.
        pick(grid, "", ";", null);
        await(() -> texts(grid).contains("Lima"));
        // Rating and EMPLOYER match fields regardless of case; " 11 " is trimmed to 11 and padded,
        // each name gets its upper-case copy, the unknown column is dropped, and 03.04.2021 and
        // 12/31/2020 become 20210403 and 20201231.
        assertEquals("Kilo,KILO,       5,5,20210403|Lima,LIMA,      11,11,20201231",
                query("select value01,value01u,value04,value04r,value11 from data1 where dbs_id=1 and value01 in ('Kilo','Lima') order by value01"));
        // The grid shows the imported date as day.month.year.
        assertTrue(texts(grid).contains("03.04.2021"));
    }

    /** Adds a picture column to the sample database and a picture for the "Acme" record. */
    private File photoOfAcme() throws Exception {
        DBAdapter db = db();
        db.addStructureColumn(1, "photo", 14, 0, 0);
        db.close();
        String guid = query("select guid from data1 where value01='Acme'");
        // Pictures are kept in "images" under the app's database folder, named from the record's
        // guid.
        File images = new File(MyDBsApp.getInstance().getPathDirDb() + "images");
        images.mkdirs();
        File photo = new File(images, SomeUsefulFunctions.createNamePhotoFile1(guid, "value11"));
        // Three bytes are enough, since only the file's presence is checked.
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        return photo;
    }

    @Test
    public void selectionToDbFileAndBack() throws Exception {
        ListDbs list = (ListDbs) startLauncher();
        enter("Acme", 7);
        File photo = photoOfAcme();
        ShowDbGridTable grid = show(list);
        File out = new File(root(), "out");
        out.mkdirs();
        transfer(grid, 41);
        // Opens the folder "out" and, with no file given, names the new file below.
        browse(grid, "out", null);
        enterText(grid, "sel.db");
        File saved = new File(out, "sel.db");
        await(() -> texts(grid).contains("Saved in file " + saved.getPath()));
        // The record's picture is copied beside the db file.
        assertTrue(new File(out, photo.getName()).exists());

        // the record and its picture are lost here, then come back from the file; another
        // database holding a record with the same guid (as after importing the file there) keeps it
        String guid = query("select guid from data1 where value01='Acme'");
        // The other database's record shares Acme's guid, and the import must leave it unchanged.
        long other = otherDb();
        DBAdapter db = db();
        db.execSQL("delete from data1 where value01='Acme'");
        db.updateValueText(db.insertData(other, guid, 0, ""), "value03", "Acme there");
        db.close();
        // The picture is deleted so that only the import can bring it back.
        photo.delete();
        transfer(grid, 46);
        browse(grid, "out", "sel.db");
        // The import is done once the preference holds the imported file's path.
        await(() -> saved.getPath().equals(grid.getPreferences(0).getString("pathImportSelectionFromDbFile", "")));
        assertEquals("Acme,       7,7", query("select value01,value04,value04r from data1 where dbs_id=1 and value01='Acme'"));
        assertTrue(photo.exists());
        assertEquals("Acme there", query("select value03 from data1 where dbs_id=" + other + " and guid='" + guid + "'"));
    }

    @Test
    public void sendSelectionByMail() throws Exception {
        ListDbs list = (ListDbs) startLauncher();
        enter("Acme", 7);
        File photo = photoOfAcme();
        ShowDbGridTable grid = show(list);
        transfer(grid, 42);
        // The mail is started in the background, so the test waits for it.
        await(() -> shadowOf(grid).peekNextStartedActivity() != null);
        Intent mail = shadowOf(grid).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        List<android.net.Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Two attachments: the selection db written as MyDBs in the storage root, and then Acme's
        // picture.
        assertEquals(2, files.size());
        assertEquals(new File(root(), "MyDBs").getPath(), files.get(0).getPath());
        assertEquals(photo.getPath(), files.get(1).getPath());
        // The attached file is opened as a database; it holds the grid's two records.
        DBAdapterForImportDB sent = new DBAdapterForImportDB(app(), files.get(0).getPath(), true);
        Cursor c = sent.getCustomCursor("select value01 from data1 order by value01");
        assertEquals(2, c.getCount());
        c.close();
        sent.close();
    }

    /** A second database "DB-..." with fields Object, rating and employer. */
    private long otherDb() throws Exception {
        DBAdapter db = db();
        long id = db.createDb();
        // The copy tests read the copied rating from value02 and the employer from value03 of this
        // database.
        db.addStructureColumn(id, "rating", 1, 0, 0);
        db.addStructureColumn(id, "employer", 0, 0, 0);
        db.close();
        return id;
    }

    @Test
    public void copySelectionAndRecordToAnotherDb() throws Exception {
        ListDbs list = (ListDbs) startLauncher();
        enter("Acme", 7);
        long other = otherDb();
        ShowDbGridTable grid = show(list);
        transfer(grid, 43);
        // The target database is picked by its stored name.
        pick(grid, "", query("select name_rus from dbs where _id=" + other), null);
        await(() -> texts(grid).contains("Records copied: 2"));
        // Fields are matched by name: employer goes to value03 and rating to value02; Boston Pizza
        // has no rating and gets "" and 0.
        assertEquals("Acme,       7,7|Boston Pizza,,0",
                query("select value03,value02,value02r from data1 where dbs_id=" + other + " and value03<>'' order by value03"));

        // the current record: the one whose cell was tapped
        TableLayout table = (TableLayout) grid.findViewById(R.id.table);
        // Tapping Boston Pizza's first cell makes it the current record.
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            if ("Boston Pizza".equals(((TextView) row.getChildAt(0)).getText().toString())) row.getChildAt(0).performClick();
        }
        // Only the current record is copied, so one more Boston Pizza arrives.
        transfer(grid, 44);
        pick(grid, "", query("select name_rus from dbs where _id=" + other), null);
        await(() -> texts(grid).contains("Records copied: 1"));
        assertEquals("Acme|Boston Pizza|Boston Pizza",
                query("select value03 from data1 where dbs_id=" + other + " and value03<>'' order by value03"));
    }

    /** A sub-table field "tasks" moved to the top, a "salary" field at the end. */
    @Test
    public void copyMatchesFieldsAfterSubTableField() throws Exception {
        ListDbs list = (ListDbs) startLauncher();
        DBAdapter db = db();
        long tasks = db.addStructureColumn(1, "tasks", 26, 0, 0);
        // The sample has ten fields, as the CSV header shows, so tasks is added as the eleventh
        // before the ten moves.
        for (int k = 0; k < 10; k++) db.moveStructureColumn(tasks, (byte) 0, 1, 0);
        db.addStructureColumn(1, "salary", 1, 0, 0);
        long id = db.insertData(1, UUID.randomUUID().toString(), 0, "");
        db.updateValueText(id, "value01", "Acme");
        db.updateValueText(id, "value02", "Ann");
        // Salary is value12 here and value04 in the other database.
        db.updateValueInteger(id, "value12", "     900", 900);
        db.close();
        long other = otherDb();
        db = db();
        db.addStructureColumn(other, "salary", 1, 0, 0);
        db.close();
        ShowDbGridTable grid = show(list);
        transfer(grid, 43);
        pick(grid, "", query("select name_rus from dbs where _id=" + other), null);
        await(() -> texts(grid).contains("Records copied: 2"));
        // Salary is matched by name across different columns: Acme's 900 arrives in value04, and
        // Boston Pizza gets 0 in both.
        assertEquals("Acme,     900,900|Boston Pizza,0,0",
                query("select value03,value04,value04r from data1 where dbs_id=" + other + " and value03<>'' order by value03"));
    }
}
