/*
 * Drives the structure editor through its screens as a user would, then checks both what the
 * screen shows and what the structure, dbs, data1 and dbs_s tables hold. The private helpers click
 * rows, cells and dialog buttons and wait for results, and each @Test chains them into one job on
 * the sample database "Jobs" or on a new one. Because edits are handed to a worker, each step that
 * changes the structure is followed by awaitDone before the next check. The helpers read the grid
 * table in row order, so a field's row index and its position in fields() are the same.
 */
package com.dravolio.dbs3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs of the structure editor (CorrStructure, CorrFormula, SelectValueFromList, CorrValueTextDialog). */
public class StructureJobsTest extends AppTest {

    // ---- ways to drive the screens ----

    /** Selects the launcher's first row (the sample database "Jobs") and presses Structure. */
    private CorrStructure structureOfJobs(Activity launcher) {
        ((ListView) launcher.findViewById(R.id.lvMain)).performItemClick(null, 0, 0);
        // Pressing Structure starts a new activity from the launcher, so the editor is fetched
        // with startedActivity rather than found on the launcher.
        launcher.findViewById(R.id.btnStructure).performClick();
        return startedActivity(launcher);
    }

    /** Creates a database with the launcher's New button; the app then opens its structure. */
    private CorrStructure newDatabase(Activity launcher) throws Exception {
        ((ListView) launcher.findViewById(R.id.lvMain)).performItemClick(null, 0, 0);
        launcher.findViewById(R.id.btnNew).performClick();
        launcher.onContextItemSelected(new RoboMenuItem(1));
        // The new database's structure comes up asynchronously, which is why this waits with
        // awaitStarted instead of taking the started activity at once.
        return awaitStarted(launcher);
    }

    /**
     * Collects the name shown in column 0 of every grid row, in screen order; cell() relies on
     * this order to turn a name into a row index.
     */
    private List<String> fields(CorrStructure cs) {
        List<String> out = new ArrayList<>();
        TableLayout t = (TableLayout) cs.findViewById(R.id.table);
        for (int i = 0; i < t.getChildCount(); i++)
            out.add(((TextView) ((TableRow) t.getChildAt(i)).getChildAt(0)).getText().toString());
        return out;
    }

    /**
     * Columns used by the jobs: 0 name, 1 type, 2 barcode, 3 autocomplete, 4 formula, sub-table or
     * value source.
     */
    private mdbButton cell(CorrStructure cs, String field, int col) {
        TableLayout t = (TableLayout) cs.findViewById(R.id.table);
        // indexOf gives -1 for an unknown name, and the assertion stops there with the name
        // instead of failing later on a null child.
        int row = fields(cs).indexOf(field);
        assertTrue("no field " + field, row >= 0);
        return (mdbButton) ((TableRow) t.getChildAt(row)).getChildAt(col);
    }

    private void select(CorrStructure cs, String field) {
        cell(cs, field, 0).performClick();
    }

    /** Waits until the structure's worker has handed back its result (wait_for reset) or a warning shows. */
    private void awaitDone() throws Exception {
        // The warning branch lets refused edits return, since a refusal that only shows a message
        // may never reset wait_for and the wait would otherwise not end.
        await(() -> AppHelper.wait_for == Constants.WAIT_FOR_NOTHING || warning() != null);
    }

    /** Message of the warning the screen shows, or null. */
    private String warning() {
        Dialog d = ShadowDialog.getLatestDialog();
        // ProgressDialog extends AlertDialog, so it is excluded, and a hidden or message-less
        // dialog also counts as no warning.
        if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() && shadowOf((AlertDialog) d).getMessage() != null)
            return shadowOf((AlertDialog) d).getMessage().toString();
        return null;
    }

    private CorrStructure addField(CorrStructure cs, String name, String type, String precision) throws Exception {
        cs.findViewById(R.id.btnNew).performClick();
        enterText(cs, name);
        // A null precision leaves the precision input untouched in the type dialog; "Real number"
        // with "2" later stores column_precision 2.
        pick(cs, "select type of column dialog", type, precision);
        awaitDone();
        return cs;
    }

    /**
     * Opens the formula dialog from column 4, presses the keys in order and saves; saving a bad
     * formula ends in a warning rather than a reset wait_for, which awaitDone also accepts.
     */
    private void formula(CorrStructure cs, String field, String... keys) throws Exception {
        cell(cs, field, 4).performLongClick();
        View v = dialog(cs, "corr formula dialog").getView();
        for (String k : keys) press(v, k);
        v.findViewById(R.id.btnSave).performClick();
        awaitDone();
    }

    /** Presses the formula dialog's button labelled k (a field button or a digit, operator, bracket, point). */
    private static void press(View v, String k) {
        // FIND_VIEWS_WITH_TEXT matches any text containing k and ignores case, so "2" could also
        // match a button whose label merely contains a 2.
        ArrayList<View> found = new ArrayList<>();
        v.findViewsWithText(found, k, View.FIND_VIEWS_WITH_TEXT);
        // Only the first button whose full label equals k is pressed, which filters out the
        // partial matches.
        for (View b : found)
            if (((TextView) b).getText().toString().equals(k)) { b.performClick(); return; }
        throw new AssertionError("no button " + k);
    }

    private String helpShown(Activity a) {
        DialogFragment d = dialog(a, "show help");
        String text = ((TextView) d.getView().findViewById(R.id.txtHelp)).getText().toString();
        // Dismissing and idling means the next help request opens a fresh dialog instead of
        // finding this one still shown.
        d.dismiss();
        idle();
        return text;
    }

    private String asset(String name) throws Exception {
        java.io.InputStream in = app().getAssets().open("help/" + name + "_en");
        // The \A delimiter makes the whole stream one token, so next() returns the entire English
        // help file.
        String s = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return s;
    }

    private String field(String name, String cols) {
        // Columns of one row are joined by "|" and rows by ";", so two columns give "1|value11"
        // and an absent field gives "".
        return query("select " + cols + " from structure where column_used=1 and column_rus_name='" + name + "'", "|", ";");
    }

    // ---- the jobs ----

    @Test
    public void addFieldThenTwentyFieldLimit() throws Exception {
        CorrStructure cs = structureOfJobs(startLauncher());
        // The sample database starts with 10 used fields, so "salary" becomes the 11th and gets
        // column_name value11 and Integer type 1.
        assertEquals(10, fields(cs).size());
        addField(cs, "salary", "Integer", null);
        assertEquals("salary", fields(cs).get(10));
        assertEquals("1|value11", field("salary", "column_type,column_name"));
        // Nine more Text fields, f12 to f20, bring the count from 11 to exactly the limit of 20.
        for (int i = 12; i <= 20; i++) addField(cs, "f" + i, "Text", null);
        assertEquals(20, fields(cs).size());

        cs.findViewById(R.id.btnNew).performClick();
        // At 20 fields the New button shows the toast instead of opening the name dialog.
        assertNull(shownDialog(cs, "input dialog"));
        assertEquals("A database can have at most 20 fields", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteFieldAfterYesNo() throws Exception {
        CorrStructure cs = structureOfJobs(startLauncher());
        select(cs, "street");
        cs.findViewById(R.id.btnDel).performClick();
        // Answering No must leave the field in place; the second press then answers Yes.
        answer(cs, false);
        assertTrue(fields(cs).contains("street"));

        cs.findViewById(R.id.btnDel).performClick();
        answer(cs, true);
        awaitDone();
        assertFalse(fields(cs).contains("street"));
        // The field's row is gone from the used rows of structure, so the query returns an empty
        // string.
        assertEquals("", field("street", "_id"));
    }

    @Test
    public void moveFieldUpAndDown() throws Exception {
        CorrStructure cs = structureOfJobs(startLauncher());
        // contact starts in row 1; Up puts it at 0, then each Down moves it one row, ending at row
        // 2 after two presses.
        select(cs, "contact");
        cs.findViewById(R.id.btnUp).performClick();
        awaitDone();
        assertEquals("contact", fields(cs).get(0));
        cs.findViewById(R.id.btnDown).performClick();
        awaitDone();
        cs.findViewById(R.id.btnDown).performClick();
        awaitDone();
        assertEquals("contact", fields(cs).get(2));
        // The stored column_number_sort order must match the screen: employer, website, contact.
        assertEquals("employer;website;contact", query("select column_rus_name from structure where dbs_id=1 and column_used=1 order by column_number_sort limit 3", "|", ";"));
    }

    @Test
    public void newDatabaseRenameItAndOnlyFieldStays() throws Exception {
        Activity launcher = startLauncher();
        CorrStructure cs = newDatabase(launcher);
        // A new database starts with one field, and deleting it is refused with a toast and no
        // yes/no question.
        assertEquals(1, fields(cs).size());
        cs.findViewById(R.id.btnDel).performClick();
        assertEquals("The last field cannot be deleted", ShadowToast.getTextOfLatestToast());
        assertNull(shownDialog(cs, "yes/no dialog"));

        Button name = (Button) cs.findViewById(R.id.btnNameDataBase);
        name.performClick();
        enterText(cs, "Jobs");
        awaitDone();
        // Renaming to the existing name "Jobs" ends in a warning, closed with its positive button
        // before the next try.
        assertEquals("A database with this name already exists", warning());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        name.performClick();
        // The surrounding spaces are trimmed, so the button and the dbs table both show "Tasks".
        enterText(cs, " Tasks ");
        awaitDone();
        assertEquals("Tasks", name.getText().toString());
        assertEquals("Jobs;Tasks", query("select name_rus from dbs order by name_rus", "|", ";"));
    }

    @Test
    public void renameField() throws Exception {
        CorrStructure cs = structureOfJobs(startLauncher());
        cell(cs, "street", 0).performLongClick();
        enterText(cs, "road");
        awaitDone();
        assertEquals("road", cell(cs, "road", 0).getText().toString());
        // Renaming changes only the shown name; the column_name value05 of "street" stays the
        // same.
        assertEquals("value05", field("road", "column_name"));
    }

    @Test
    public void changeFieldType() throws Exception {
        CorrStructure cs = structureOfJobs(startLauncher());
        cell(cs, "city", 1).performLongClick();
        // Both the type and its precision are written, giving column_type 2 and column_precision
        // 2.
        pick(cs, "select type of column dialog", "Real number", "2");
        awaitDone();
        assertEquals("Real number", cell(cs, "city", 1).getText().toString());
        assertEquals("2|2", field("city", "column_type,column_precision"));
    }

    @Test
    public void barcodeAndAutocompleteFlags() throws Exception {
        CorrStructure cs = structureOfJobs(startLauncher());
        cell(cs, "employer", 2).performLongClick();
        awaitDone();
        cell(cs, "employer", 3).performLongClick();
        awaitDone();
        assertTrue(cell(cs, "employer", 2).dataBoolean_1);
        assertEquals("1|1", field("employer", "barcode,column_autocomplete"));
        // not allowed: barcode and autocomplete on an integer field, barcode off on a web address
        cell(cs, "rating", 2).performLongClick();
        cell(cs, "rating", 3).performLongClick();
        cell(cs, "website", 2).performLongClick();
        idle();
        assertEquals("0|0", field("rating", "barcode,column_autocomplete"));
        assertEquals("1", field("website", "barcode"));
        // switched off again
        cell(cs, "employer", 3).performLongClick();
        awaitDone();
        assertEquals("1|0", field("employer", "barcode,column_autocomplete"));
    }

    @Test
    public void formulaOfCalculatedFieldShownInGrid() throws Exception {
        Activity launcher = startLauncher();
        CorrStructure cs = structureOfJobs(launcher);
        // Precision "1" is passed for the calculated field; the formula is entered afterwards
        // through column 4.
        addField(cs, "bonus", "Calculated (formula)", "1");
        cell(cs, "bonus", 4).performLongClick();
        View v = dialog(cs, "corr formula dialog").getView();
        TextView shown = v.findViewById(R.id.tvFormula);
        press(v, "9");
        // Del clears the single 9, leaving an empty formula before the real keys are pressed.
        v.findViewById(R.id.btnDel).performClick();
        assertEquals("", shown.getText().toString());
        for (String k : new String[]{"(", "rating", "+", "2", ".", "5", ")", "*", "3", "-"}) press(v, k);
        // UnDo takes back the last key, the trailing "-", leaving "(rating+2.5)*3".
        v.findViewById(R.id.btnUnDo).performClick();
        assertEquals("(rating+2.5)*3", shown.getText().toString());
        v.findViewById(R.id.btnSave).performClick();
        awaitDone();
        // The formula is stored twice: with field names for display and with column names, rating
        // becoming value04r.
        assertEquals("(value04r+2.5)*3|(rating+2.5)*3", field("bonus", "column_formula,column_formula_rus"));

        cs.onBackPressed();
        launcher.findViewById(R.id.btnShow).performClick();
        Activity grid = startedActivity(launcher);
        // 7.5 equals (0+2.5)*3, so the grid is expected to show a row whose rating counts as zero.
        await(() -> texts(grid).contains("7.5"));
    }

    @Test
    public void formulaFieldRefusesDeleteAndTypeChange() throws Exception {
        CorrStructure cs = structureOfJobs(startLauncher());
        addField(cs, "double", "Calculated (formula)", null);
        formula(cs, "double", "rating", "*");
        // "rating *" is incomplete, so saving shows a warning and column_formula stays empty.
        assertTrue(warning(), warning().startsWith("Wrong formula:\n"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).dismiss();
        assertEquals("", field("double", "column_formula"));
        formula(cs, "double", "rating", "*", "2");
        select(cs, "rating");
        cs.findViewById(R.id.btnDel).performClick();
        idle();
        // Once "double" uses rating, deleting rating lists the dependent formula and asks no
        // yes/no question.
        assertEquals("The field is used in formulas:\ndouble", warning());
        assertNull(shownDialog(cs, "yes/no dialog"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).dismiss();

        cell(cs, "rating", 1).performLongClick();
        pick(cs, "select type of column dialog", "Text", null);
        assertEquals("The field is used in formulas:\ndouble", warning());
        // A refused type change keeps the type dialog open and leaves rating's column_type at 1.
        assertNotNull(shownDialog(cs, "select type of column dialog"));
        assertEquals("1", field("rating", "column_type"));
    }

    @Test
    public void subTableStructureEditedThenBack() throws Exception {
        CorrStructure cs = structureOfJobs(startLauncher());
        addField(cs, "tasks", "Sub-table", null);
        cell(cs, "tasks", 4).performLongClick();
        CorrStructure sub = startedActivity(cs);
        // The sub-table's editor is named "database. field" and starts with a single field
        // "Object".
        assertEquals("Jobs. tasks", ((Button) sub.findViewById(R.id.btnNameDataBase)).getText().toString());
        assertEquals("[Object]", fields(sub).toString());
        addField(sub, "hours", "Integer", null);
        assertEquals("[Object, hours]", fields(sub).toString());
        // for_value_number 11 ties "hours" to the sub-table level, and its column numbering starts
        // again, so it is value02.
        assertEquals("11|value02", field("hours", "for_value_number,column_name"));

        sub.onBackPressed();
        assertTrue(sub.isFinishing());
        // Leaving the sub-table resets the level to 0, so "notes" is added to the main table as
        // value12.
        assertEquals(0, AppHelper.for_value_number);
        addField(cs, "notes", "Text", null);
        assertEquals("0|value12", field("notes", "for_value_number,column_name"));
    }

    @Test
    public void autocompleteSourceFromAnotherDatabase() throws Exception {
        CorrStructure cs = newDatabase(startLauncher());
        cell(cs, "Object", 3).performLongClick();
        awaitDone();
        cell(cs, "Object", 4).performLongClick();
        // Choosing "Jobs.employer" stores the source database and column separately, and column
        // 3's button keeps the database name.
        pick(cs, "select dbs and text fields", "Jobs.employer", null);
        awaitDone();
        assertEquals("1|Jobs|employer", field("Object", "column_autocomplete,column_value_from_db,column_value_from_column"));
        assertEquals("Jobs", cell(cs, "Object", 3).dataString_1);
    }

    @Test
    public void helpOnHeaderCellsMenuAndFormula() throws Exception {
        CorrStructure cs = structureOfJobs(startLauncher());
        ViewGroup header = (ViewGroup) ((ViewGroup) cs.findViewById(R.id.tlHeader)).getChildAt(0);
        // The five header cells each open their own help file, StructureDb_0 to StructureDb_4.
        for (int i = 0; i < 5; i++) {
            header.getChildAt(i).performClick();
            assertEquals(asset("StructureDb_" + i), helpShown(cs));
        }
        menu(cs, R.id.mnuHelp);
        assertEquals(asset("StructureDb"), helpShown(cs));
        addField(cs, "sum", "Calculated (formula)", null);
        cell(cs, "sum", 4).performLongClick();
        dialog(cs, "corr formula dialog").getView().findViewById(R.id.btnHelp).performClick();
        assertEquals(asset("CorrFormula"), helpShown(cs));
    }

    // ---- faults the jobs rest on ----

    /** The database-name dialog's flag must not make the field-name dialog suggest database names. */
    @Test
    public void fieldNameDialogSuggestsFieldNamesAfterDatabaseNameDialog() throws Exception {
        CorrStructure cs = structureOfJobs(startLauncher());
        cs.findViewById(R.id.btnNameDataBase).performClick();
        dialog(cs, "input dialog").getView().findViewById(R.id.btnCancel1).performClick();
        idle();
        cell(cs, "street", 0).performLongClick();
        // distinctValues holds the suggestions the field-name dialog offers; they must be field
        // names like "employer", not database names like "Jobs".
        List<String> items = ((CorrValueTextDialog) dialog(cs, "input dialog")).distinctValues;
        assertTrue(items.toString(), items.contains("employer") && !items.contains("Jobs"));
    }

    /** A sub-table's formulas are checked at the sub-table's own level. */
    @Test
    public void subTableFormulaProtectsItsFields() throws Exception {
        CorrStructure cs = structureOfJobs(startLauncher());
        addField(cs, "tasks", "Sub-table", null);
        cell(cs, "tasks", 4).performLongClick();
        CorrStructure sub = startedActivity(cs);
        addField(sub, "hours", "Integer", null);
        addField(sub, "cost", "Calculated (formula)", null);
        // The formula refers to "hours" inside the sub-table, so deleting "hours" there must be
        // refused like a main-table field.
        formula(sub, "cost", "hours", "*", "2");
        select(sub, "hours");
        sub.findViewById(R.id.btnDel).performClick();
        idle();
        assertEquals("The field is used in formulas:\ncost", warning());
        assertNull(shownDialog(sub, "yes/no dialog"));
        sub.onBackPressed();
    }

    /** Pictures of the dropped sub-table rows are deleted; only the sub-table's grid settings go. */
    @Test
    public void subTableFieldTurnedToTextDropsItsRowsPicturesAndSettings() throws Exception {
        CorrStructure cs = structureOfJobs(startLauncher());
        addField(cs, "tasks", "Sub-table", null);
        DBAdapter db = db();
        // A row at level 11 is inserted under the first main row, whose guid is passed as its
        // parent.
        db.insertData(1, "sub-row", 11, query("select guid from data1 where dbs_id=1"));
        db.db.execSQL("insert into dbs_s (dbs_id,for_value_number,column_sort_name) values (1,0,'value01'),(1,11,'value01')");
        db.close();
        // The picture file is named from the row guid and column with the app's own naming
        // function, so the app can find and delete it.
        File picture = new File(MyDBsApp.getInstance().getPathDirDb() + "images", SomeUsefulFunctions.createNamePhotoFile1("sub-row", "value01"));
        picture.getParentFile().mkdirs();
        assertTrue(picture.createNewFile());

        cell(cs, "tasks", 1).performLongClick();
        pick(cs, "select type of column dialog", "Text", null);
        awaitDone();
        assertEquals("0", field("tasks", "column_type"));
        assertEquals("0", query("select count(*) from data1 where for_value_number=11"));
        assertFalse(picture.exists());
        // Grid settings exist for levels 0 and 11; after the type change only the level-0 row is
        // left.
        assertEquals("0", query("select for_value_number from dbs_s"));
    }

    /** A batch update in the main grid recomputes main-table formulas only in main-table rows. */
    @Test
    public void batchUpdateComputesFormulasOfItsOwnLevelOnly() throws Exception {
        Activity launcher = startLauncher();
        CorrStructure cs = structureOfJobs(launcher);
        cell(cs, "contact", 1).performLongClick();
        pick(cs, "select type of column dialog", "Calculated (formula)", null);
        awaitDone();
        // contact becomes rating*2; in the main table contact is value02, the same column the
        // sub-table's "hours" uses.
        formula(cs, "contact", "rating", "*", "2");
        addField(cs, "tasks", "Sub-table", null);
        cell(cs, "tasks", 4).performLongClick();
        CorrStructure sub = startedActivity(cs);
        addField(sub, "hours", "Integer", null);
        sub.onBackPressed();
        DBAdapter db = db();
        db.insertData(1, "sub-row", 11, query("select guid from data1 where dbs_id=1"));
        // The sub-row's hours is set to 5 in all three forms of value02, text, upper and real.
        db.db.execSQL("update data1 set value02='5',value02u='5',value02r=5 where guid='sub-row'");
        db.close();
        cs.onBackPressed();

        launcher.findViewById(R.id.btnShow).performClick();
        Activity grid = startedActivity(launcher);
        menu(grid, R.id.mnuBatchUpdate);
        pick(grid, "select column", "rating", null);
        enterText(grid, "3");
        // Setting rating to 3 in every main row recomputes contact as 3*2=6.
        await(() -> "6".equals(query("select cast(value02r as integer) from data1 where for_value_number=0")));
        // The sub-row shares value02 with contact, so keeping 5 shows the main-table formula was
        // not applied at level 11.
        assertEquals("5", query("select cast(value02r as integer) from data1 where guid='sub-row'"));
    }
}
