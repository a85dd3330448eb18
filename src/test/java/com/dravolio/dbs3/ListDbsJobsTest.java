/*
 * Robolectric tests that drive the databases list, started from the launcher, through each of its
 * jobs: selecting rows, creating, copying, deleting, sending, saving, backing up, restoring and
 * importing databases. Helpers lay out and click list rows, read and write the app's SQLite file
 * "MyDBs" directly through short-lived connections, and step through the file browser the list
 * starts. Most tests prepare data by adding fields or running SQL on that file or on a copy in
 * external storage, then act through views, menus and dialogs. They check both the screen and the
 * rows left in the file, and read static AppHelper fields as the state the app shares between
 * screens.
 */
package com.dravolio.dbs3;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Jobs of the databases list (ListDbs), each started at the launcher. */
public class ListDbsJobsTest extends AppTest {

    // ---- helpers ----

    String str(int id) {
        return app().getString(id);
    }

    /**
     * Matches on the adapter item's toString, so the title must be equal exactly; scanning from
     * position 0 means duplicate titles resolve to the earliest row.
     */
    static int rowOf(ListView lv, String title) {
        ListAdapter a = lv.getAdapter();
        for (int i = 0; i < a.getCount(); i++)
            if (a.getItem(i).toString().equals(title)) return i;
        fail("no row " + title);
        // fail always throws, so this return exists only to satisfy the compiler.
        return -1;
    }

    /** Lays the list out as the screen would and returns the row's view. */
    static View rowView(ListView lv, int pos) {
        // ListView creates child views only during a layout pass, so without this measure and
        // layout getChildAt would return null; the 4000-pixel exact height lets many rows be laid
        // out at once.
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 4000);
        // Children are indexed from the first visible position, so position 3 with first visible
        // position 0 is child 3, and with first visible position 2 it is child 1.
        return lv.getChildAt(pos - lv.getFirstVisiblePosition());
    }

    static void clickRow(ListView lv, String title) {
        int pos = rowOf(lv, title);
        // The position is passed as the item id too, since the handlers in these tests only need
        // the position.
        lv.performItemClick(rowView(lv, pos), pos, pos);
        idle();
        // Lays the list out again once queued work has run, so row views looked up afterwards
        // reflect any change the click made to the adapter.
        rowView(lv, pos);
    }

    static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.lvMain);
    }

    static File ext(String name) {
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    static File dbFile() {
        // The directory string is joined to "MyDBs" with no separator added, so getPathDirDb must
        // end with one.
        return new File(MyDBsApp.getInstance().getPathDirDb() + "MyDBs");
    }

    static long count(File file, String sql) {
        // Opened read-only and closed in finally, so each check sees what the app has committed
        // without holding a connection between calls.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, null)) {
            // The result of moveToFirst is not checked, so the query must return at least one row;
            // count(*) always returns exactly one.
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            db.close();
        }
    }

    static String text(File file, String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, null)) {
            // Gives null for an empty result; with several rows only the first is read, which is
            // why callers add "order by" when they need a particular row.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    static void exec(File file, String... sqls) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Statements run in the given order, each committed on its own, so later ones may rely on
        // earlier ones, as the rename, create and drop sequences in the import tests do.
        for (String sql : sqls) db.execSQL(sql);
        db.close();
    }

    /** Adds a field to the sample database "Jobs" through the app's own adapter. */
    void addField(String name, long type) throws Exception {
        DBAdapter db = db();
        // Database id 1 is the sample "Jobs" one; closing the adapter afterwards lets the direct
        // SQLite reads and the launched screens see the new field.
        db.addStructureColumn(1, name, type, 0, 0);
        db.close();
    }

    static void writeFile(File f) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Any non-empty content will do, since the tests only check whether picture files
            // exist or were copied.
            out.write(new byte[]{1, 2, 3});
        }
    }

    static String jobsGuid() {
        // Reads the first data1 row of database 1; jobsPhoto builds picture file names from this
        // guid.
        return text(dbFile(), "select guid from data1 where dbs_id=1");
    }

    /** Picks an item the menu offers while storage is mounted; mounting it is the host's part. */
    static void storageItem(Activity a, int id) {
        // The state is set before the menu is built, so items that depend on mounted storage are
        // included.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RoboMenu shown = new RoboMenu(a);
        a.onCreateOptionsMenu(shown);
        // Fails here with a clear assertion if the item is missing, instead of passing null to
        // onOptionsItemSelected.
        assertTrue(shown.findItem(id) != null);
        a.onOptionsItemSelected(shown.findItem(id));
        idle();
    }

    static ListView files(Activity browser) {
        return (ListView) browser.findViewById(R.id.fileListView);
    }

    /** In the browser the list started, walks into the folder, picks it with Create and names the file. */
    File pickFolderAndName(Activity a, String folder, String name) {
        FileBrowserActivity b = startedActivity(a);
        // The steps must run in this order: open the folder, press Create, hand the browser's
        // result back to the list, then type the name in the dialog that follows.
        clickRow(files(b), folder);
        b.findViewById(R.id.btnNew).performClick();
        returnResult(a, b);
        enterText(a, name);
        // Only the expected path is built here; the file itself is written later by the app, so
        // callers read it after the job is done.
        return new File(ext(folder), name);
    }

    /** Imports through the menu: the browser picks the file, and SetImportToDo comes up. */
    DialogFragment importFile(Activity a, String folder, String name) {
        // Menu item 10 is the entry from which this helper starts the import browser.
        storageItem(a, 10);
        FileBrowserActivity b = startedActivity(a);
        clickRow(files(b), folder);
        // The folder is opened first and then the file is clicked inside it, so both names must be
        // shown as rows of the browser list.
        clickRow(files(b), name);
        b.findViewById(R.id.btnSave).performClick();
        returnResult(a, b);
        return dialog(a, "");
    }

    /** In SetImportToDo: checks every choice and presses OK. */
    void importAll(DialogFragment todo) {
        press(todo, R.id.btnCheckAll);
        press(todo, R.id.btnSet);
    }

    static File copyOfDb(String path) throws Exception {
        File f = ext(path);
        f.getParentFile().mkdirs();
        // Files.copy throws if the target exists, so each path can be copied only once per test.
        java.nio.file.Files.copy(dbFile().toPath(), f.toPath());
        return f;
    }

    static File images(String name) {
        return new File(MyDBsApp.getInstance().getPathDirDb() + "images/" + name);
    }

    /** Writes a picture of the "Jobs" record for its picture field valueNN. */
    static File jobsPhoto(String nn) throws Exception {
        // For guid g and nn "11" this writes images/photo_g_11.jpg under the database directory.
        File photo = images("photo_" + jobsGuid() + "_" + nn + ".jpg");
        writeFile(photo);
        return photo;
    }

    // ---- jobs ----

    @Test
    public void listsDatabasesWithSubTablesAndSelects() throws Exception {
        // The field added with type 26 is what makes the "Jobs.Tasks" row appear directly after
        // "Jobs".
        addField("Tasks", 26);
        Activity a = startLauncher();
        ListView lv = list(a);
        assertEquals("Jobs", lv.getAdapter().getItem(0).toString());
        assertEquals("Jobs.Tasks", lv.getAdapter().getItem(1).toString());
        clickRow(lv, "Jobs.Tasks");
        // Selecting the sub-table row is expected to set for_value_number to 11 and hide Delete,
        // and reselecting "Jobs" must restore 0 and show Delete again.
        assertEquals(11, AppHelper.for_value_number);
        assertEquals(View.GONE, a.findViewById(R.id.btnDel).getVisibility());
        clickRow(lv, "Jobs");
        assertEquals(0, AppHelper.for_value_number);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnDel).getVisibility());
    }

    @Test
    public void newDatabaseFromFabMenuAndButtonOpensStructure() throws Exception {
        Activity a = startLauncher();
        // The FAB, the New database menu item and the New button's menu each open CorrStructure
        // and add one database, so with "Jobs" there are 1 + 3 = 4.
        a.findViewById(R.id.fab).performClick();
        assertTrue(awaitStarted(a) instanceof CorrStructure);
        menu(a, R.id.mnuNewDB);
        assertTrue(awaitStarted(a) instanceof CorrStructure);
        clickRow(list(a), "Jobs");
        a.findViewById(R.id.btnNew).performClick();
        pickItem(str(R.string.mnuNewDatabase));
        CorrStructure s3 = awaitStarted(a);
        assertEquals(4, count(dbFile(), "select count(*) from dbs"));
        assertEquals(4, list(a).getAdapter().getCount());
        // Ordering by _id descending picks the database just created, whose name must match both
        // AppHelper and the structure screen.
        String last = text(dbFile(), "select name_rus from dbs order by _id desc");
        assertEquals(last, AppHelper.dataBaseRusName);
        assertTrue(texts(s3), texts(s3).contains(last));
    }

    @Test
    public void copyDatabaseOpensStructureOfCopyAfterSubTableWasSelected() throws Exception {
        addField("Tasks", 26);
        Activity a = startLauncher();
        ListView lv = list(a);
        // A sub-table row is selected first, so the copy must still be of the main table: id 2,
        // mainTable set, and no column name passed to the structure screen.
        clickRow(lv, "Jobs.Tasks");
        contextItem(rowView(lv, rowOf(lv, "Jobs")), str(R.string.mnuCopyDatabase));
        CorrStructure s = awaitStarted(a);
        String copy = text(dbFile(), "select name_rus from dbs where _id=2");
        assertTrue(copy.startsWith("DB-"));
        assertEquals(2, AppHelper.dbs_id);
        assertTrue(AppHelper.mainTable);
        assertEquals(null, s.getIntent().getStringExtra("column_rus_name"));
        assertTrue(texts(s).contains(copy));
        // The copy must carry the same number of structure rows as the source database.
        assertEquals(count(dbFile(), "select count(*) from structure where dbs_id=1"),
                count(dbFile(), "select count(*) from structure where dbs_id=2"));
    }

    @Test
    public void deleteDatabaseAfterYesRemovesRecordsStructureSortAndPictures() throws Exception {
        // A picture file and a sort row in dbs_s are added so that deletion is shown to clear
        // every related table and the image as well.
        addField("Photo", 14);
        Activity a = startLauncher();
        File photo = jobsPhoto("11");
        exec(dbFile(), "insert into dbs_s (dbs_id,column_sort_name) values (1,'value02')");
        a.findViewById(R.id.btnDel).performClick();
        answer(a, true);
        // Deletion finishes after the confirmation returns, so the test waits for the list to
        // empty before reading the file.
        await(() -> list(a).getAdapter().getCount() == 0);
        assertEquals(0, count(dbFile(), "select count(*) from dbs"));
        assertEquals(0, count(dbFile(), "select count(*) from data1"));
        assertEquals(0, count(dbFile(), "select count(*) from structure"));
        assertEquals(0, count(dbFile(), "select count(*) from dbs_s"));
        assertTrue("picture left", !photo.exists());
        // Copy offered by the New button's menu on the now empty list does nothing.
        contextItem(a.findViewById(R.id.btnNew), str(R.string.mnuCopyDatabase));
        assertEquals(0, count(dbFile(), "select count(*) from dbs"));
    }

    @Test
    public void opensGridAnalyticsAndStructure() throws Exception {
        Activity a = startLauncher();
        // Show, Analytics and Structure each start their own screen; "Boston Pizza" is a value of
        // the sample record and "employer" a field of its structure.
        a.findViewById(R.id.btnShow).performClick();
        Activity grid = startedActivity(a);
        assertTrue(grid instanceof ShowDbGridTable);
        assertTrue(texts(grid).contains("Boston Pizza"));
        a.findViewById(R.id.btnAnal).performClick();
        assertTrue(startedActivity(a) instanceof ShowDbAnal);
        a.findViewById(R.id.btnStructure).performClick();
        Activity s = startedActivity(a);
        assertTrue(s instanceof CorrStructure);
        assertTrue(texts(s).contains("employer"));
    }

    @Test
    public void helpAndPrivacyPolicy() throws Exception {
        Activity a = startLauncher();
        menu(a, R.id.mnuHelp);
        // The help dialog is looked up by its tag, "show help".
        DialogFragment help = dialog(a, "show help");
        String shown = ((TextView) help.getView().findViewById(R.id.txtHelp)).getText().toString();
        assertTrue(shown, shown.contains("The list shows your databases"));
        menu(a, R.id.mnuPrivacyPolicy);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The privacy policy is opened as a VIEW intent whose data is the string resource itself.
        assertEquals(str(R.string.privacy_policy_file), view.getDataString());
    }

    @Test
    public void sendDatabaseAndItsStructureByMail() throws Exception {
        addField("Photo", 14);
        Activity a = startLauncher();
        File photo = jobsPhoto("11");
        // A second database is inserted so the export can be shown to contain only "Jobs": one dbs
        // row and one data row.
        exec(dbFile(), "insert into dbs (_id,name_rus) values (2,'Other')");
        ListView lv = list(a);
        contextItem(rowView(lv, rowOf(lv, "Jobs")), str(R.string.mnuSendDb));
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        java.util.List<android.net.Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        // Attachments come in a fixed order: the exported database file first, then the record's
        // picture.
        assertEquals(ext("MyDBs").getPath(), files.get(0).getPath());
        assertEquals(photo.getPath(), files.get(1).getPath());
        assertEquals(1, count(ext("MyDBs"), "select count(*) from dbs"));
        assertEquals(1, count(ext("MyDBs"), "select count(*) from data1"));
        contextItem(rowView(lv, rowOf(lv, "Jobs")), str(R.string.mnuSendDbStructure));
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        mail = shadowOf(a).getNextStartedActivity();
        // Sending only the structure attaches the database file alone, rewritten with no data rows
        // and the 20 structure rows.
        assertEquals(1, mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertEquals(0, count(ext("MyDBs"), "select count(*) from data1"));
        assertEquals(20, count(ext("MyDBs"), "select count(*) from structure"));
    }

    @Test
    public void saveOneDatabaseToFileWithItsPictures() throws Exception {
        addField("Photo", 14);
        // A second database with one structure row lets the test check that saving one database
        // leaves the other's rows out.
        exec(dbFile(), "insert into dbs (_id,name_rus) values (2,'Other')",
                "insert into structure (dbs_id,column_name,column_rus_name,column_used) values (2,'value01','x',1)");
        Activity a = startLauncher();
        File photo = jobsPhoto("11");
        ext("Backups").mkdirs();
        ListView lv = list(a);
        contextItem(rowView(lv, rowOf(lv, "Jobs")), str(R.string.mnuSaveDb));
        File saved = pickFolderAndName(a, "Backups", "jobs.db");
        // After saving, the browser is shown again with its bottom bar hidden and the new file
        // listed.
        FileBrowserActivity shown = awaitStarted(a);
        assertEquals(1, count(saved, "select count(*) from dbs"));
        assertEquals("Boston Pizza", text(saved, "select value01 from data1 where dbs_id=1"));
        // The record's picture is copied next to the saved file under its own name.
        assertTrue(new File(ext("Backups"), photo.getName()).exists());
        assertEquals(View.GONE, shown.findViewById(R.id.llBottom).getVisibility());
        assertTrue(texts(shown).contains("jobs.db"));
    }

    @Test
    public void saveWithoutPicturesAfterASubTableGridWasOpened() throws Exception {
        addField("Tasks", 26);
        Activity a = startLauncher();
        ext("Backups").mkdirs();
        ListView lv = list(a);
        clickRow(lv, "Jobs.Tasks");
        // The grid of the sub-table is opened before saving to check that the save still works
        // from that state.
        a.findViewById(R.id.btnShow).performClick();
        assertEquals(ShowDbGridTable.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        contextItem(rowView(lv, rowOf(lv, "Jobs")), str(R.string.mnuSaveDb));
        File saved = pickFolderAndName(a, "Backups", "jobs.db");
        // Waits for either the failure code or the next screen, then asserts OK with textException
        // as the message, so a failure reports the app's own error text.
        await(() -> AppHelper.codeReturn == Constants.SOMETHING_IS_WRONG || shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(AppHelper.textException, Constants.OK, AppHelper.codeReturn);
        // for_value_number=0 selects rows of the main table, as opposed to the sub-table's rows.
        assertEquals("Boston Pizza", text(saved, "select value01 from data1 where for_value_number=0"));
    }

    @Test
    public void backUpAllDatabasesAndRestoreThem() throws Exception {
        Activity a = startLauncher();
        // The picture is written before the backup so the backup folder must end up with a copy of
        // it.
        File photo = jobsPhoto("03");
        ext("Backups").mkdirs();
        // Menu item 3 starts the backup and item 4, further down, the restore.
        storageItem(a, 3);
        File backup = pickFolderAndName(a, "Backups", "all.db");
        FileBrowserActivity shown = awaitStarted(a);
        assertTrue(texts(shown).contains("all.db"));
        assertEquals("Jobs", text(backup, "select name_rus from dbs"));
        assertTrue(new File(ext("Backups"), photo.getName()).exists());
        menu(a, R.id.mnuNewDB);
        awaitStarted(a);
        // A new database is added and the picture deleted, so the restore must bring the list back
        // to the one backed-up database and recreate the picture.
        photo.delete();
        assertEquals(2, list(a).getAdapter().getCount());
        storageItem(a, 4);
        FileBrowserActivity b = startedActivity(a);
        clickRow(files(b), "Backups");
        clickRow(files(b), "all.db");
        b.findViewById(R.id.btnSave).performClick();
        returnResult(a, b);
        await(() -> list(a).getAdapter().getCount() == 1);
        assertEquals(1, count(dbFile(), "select count(*) from dbs"));
        assertTrue(photo.exists());
    }

    @Test
    public void importNewAndExistingDatabasesFromFile() throws Exception {
        Activity a = startLauncher();
        File src = copyOfDb("Import/src.db");
        exec(src, "insert into dbs (_id,name_rus) values (2,'Clients')",
                "insert into structure (dbs_id,column_name,column_rus_name,column_used,column_number_sort) values (2,'value01','name',1,1)",
                "insert into data1 (dbs_id,guid,value01,value01u) values (2,'g-ann','Ann','ANN')",
                "update structure set column_used=1,column_rus_name='Notes',column_number_sort=50 where dbs_id=1 and column_name='value11'",
                "update data1 set value01='Boston Pizza 2',value11='good' where dbs_id=1",
                "insert into data1 (dbs_id,guid,value01) values (1,'g-new','Pizza Hut')",
                // a file whose columns take NULL: an unset "u" column leaves the number as it is
                "alter table data1 rename to d0", "create table data1 as select * from d0", "drop table d0",
                "update data1 set value05='      12',value05r=12,value05u=null where dbs_id=1 and guid<>'g-new'");
        // The import source holds a new database "Clients", a new "Notes" field on value11, a
        // changed value in the existing record and one new record.
        DialogFragment todo = importFile(a, "Import", "src.db");
        StringBuilder shown = new StringBuilder();
        collectTexts(todo.getView(), shown);
        // The choices in SetImportToDo are read as text, and a database missing from the app is
        // labelled with " (new)".
        assertTrue(shown.toString(), shown.toString().contains("Clients (new)"));
        importAll(todo);
        await(() -> list(a).getAdapter().getCount() == 2);
        assertEquals("Ann", text(dbFile(), "select d.value01 from data1 d,dbs s where d.dbs_id=s._id and s.name_rus='Clients'"));
        assertEquals("good", text(dbFile(), "select value11 from data1 where dbs_id=1 and value01='Boston Pizza 2'"));
        assertEquals(12, count(dbFile(), "select value05r from data1 where dbs_id=1 and value01='Boston Pizza 2'"));
        // The field made used in the file must become used, with its name, in the app's structure
        // as well.
        assertEquals("Notes", text(dbFile(), "select column_rus_name from structure where dbs_id=1 and column_name='value11' and column_used=1"));
        // Exactly one copy of the file's new record may be added.
        assertEquals(1, count(dbFile(), "select count(*) from data1 where dbs_id=1 and value01='Pizza Hut'"));
    }

    @Test
    public void importedNewFieldTakesAFreeDataColumn() throws Exception {
        Activity a = startLauncher();
        File src = copyOfDb("Import/src.db");
        exec(src, "update structure set column_used=1,column_rus_name='Notes',column_number_sort=50 where dbs_id=1 and column_name='value11'",
                "update data1 set value11='good' where dbs_id=1");
        // Salary is added in the app before import and its numbers are put in value11, the same
        // column the file uses for Notes.
        addField("Salary", 1);
        exec(dbFile(), "update data1 set value11='100',value11r=100 where dbs_id=1");
        DialogFragment todo = importFile(a, "Import", "src.db");
        importAll(todo);
        // Waits until the Notes field exists and the app reports nothing left to wait for, so the
        // checks below see the finished import.
        await(() -> count(dbFile(), "select count(*) from structure where column_rus_name='Notes'") > 0 && AppHelper.wait_for == Constants.WAIT_FOR_NOTHING);
        // No data column may be used by two fields, and the structure keeps 20 rows, so Notes must
        // have been moved to a free column.
        assertEquals(0, count(dbFile(), "select count(*) from (select column_name from structure where dbs_id=1 and column_used>0 group by column_name having count(*)>1)"));
        assertEquals(20, count(dbFile(), "select count(*) from structure where dbs_id=1"));
        String notes = text(dbFile(), "select column_name from structure where dbs_id=1 and column_rus_name='Notes'");
        assertEquals("good", text(dbFile(), "select " + notes + " from data1 where dbs_id=1"));
        // Salary's numbers in value11r must be untouched by the imported field.
        assertEquals(100, count(dbFile(), "select value11r from data1 where dbs_id=1"));
    }

    @Test
    public void importSkipsPicturesOfARecordThatCouldNotBeInserted() throws Exception {
        Activity a = startLauncher();
        File src = copyOfDb("Import/src.db");
        // "create table as select" makes a data1 without the original constraints or defaults, and
        // every row gets guid 'g-x' with no guid_main_row, so the record cannot be inserted.
        exec(src, "update dbs set name_rus='Jobs2'", "alter table data1 rename to d0",
                "create table data1 as select * from d0", "drop table d0", "update data1 set guid='g-x',guid_main_row=null");
        // A picture named after that guid is put beside the source file; it must not be copied for
        // a record that was not inserted.
        writeFile(ext("Import/photo_g-x_01.jpg"));
        DialogFragment todo = importFile(a, "Import", "src.db");
        importAll(todo);
        await(() -> list(a).getAdapter().getCount() == 2);
        assertEquals(0, count(dbFile(), "select count(*) from data1 where guid='g-x'"));
        assertTrue("picture of a missing record", !images("photo_g-x_01.jpg").exists());
    }

    @Test
    public void importFromDBs2File() throws Exception {
        Activity a = startLauncher();
        storageItem(a, 11);
        // Before the file exists, the same menu item only shows a not-found dialog.
        assertEquals(str(R.string.notFoundDBs2_DbTitle), shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        File dbs2 = ext("Android/data/com.dravolio.dbs2/files/DBs2.db");
        dbs2.getParentFile().mkdirs();
        StringBuilder values = new StringBuilder();
        // For i = 1 this appends ",value01 text default '',value01r real default 0", giving twenty
        // text and number column pairs.
        for (int i = 1; i <= 20; i++) values.append(String.format(",value%02d text default '',value%02dr real default 0", i, i));
        SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(dbs2, null);
        d.execSQL("create table dbs (_id integer primary key,name_rus text)");
        d.execSQL("create table structure (_id integer primary key,dbs_id integer,column_name text,column_type integer default 0"
                + ",column_precision integer default 0,column_rus_name text default '',column_number_sort integer default 0"
                + ",barcode integer default 0,column_formula text default '',column_formula_rus text default '',column_used integer default 0)");
        d.execSQL("create table data1 (_id integer primary key,dbs_id integer" + values + ")");
        d.execSQL("insert into dbs values (1,'Cars')");
        d.execSQL("insert into structure (dbs_id,column_name,column_rus_name,column_number_sort,column_used) values (1,'value01','model',1,1)");
        d.execSQL("insert into data1 (dbs_id,value01) values (1,'Volvo')");
        d.close();
        storageItem(a, 11);
        // Closing the dialog with Cancel and then with Back must each clear importFromDBs2, so a
        // later ordinary import is not treated as this kind.
        press(dialog(a, "setImportTo"), R.id.btnCancel);
        assertTrue("DBs2 mode left on after cancel", !AppHelper.importFromDBs2);
        storageItem(a, 11);
        dialog(a, "setImportTo").getDialog().cancel();
        idle();
        assertTrue("DBs2 mode left on after back", !AppHelper.importFromDBs2);
        storageItem(a, 11);
        DialogFragment todo = dialog(a, "setImportTo");
        importAll(todo);
        await(() -> list(a).getAdapter().getCount() == 2);
        // The third attempt imports everything, and the file's record must reach the new "Cars"
        // database.
        assertEquals("Volvo", text(dbFile(), "select d.value01 from data1 d,dbs s where d.dbs_id=s._id and s.name_rus='Cars'"));
    }
}
