/*
 * Robolectric tests that drive the grid for the fixture database "Jobs" and its sub-table with
 * clicks, long clicks, menu items and dialog answers, then check both the cell texts and the
 * stored rows through SQL. Each test seeds the data with fixture, directly or through jobsGrid,
 * before openGrid; rows added after opening are seen only once the grid is opened again, as the
 * too-many test does. Edits finish in the background, so assertions follow awaitJob or await,
 * which poll until AppHelper reports no pending wait and no batch update. Before a second grid
 * (source database, sub-table) is driven, the first controller is paused, and it is resumed after
 * the second one finishes.
 */
package com.dravolio.dbs3;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The grid's jobs, each started from the launcher: Show on a database of the list. */
public class GridJobsTest extends GridTest {

    @Test
    public void showsFieldTypesTotalsPercentsAndTooManyPanel() throws Exception {
        // jobsGrid runs the fixture before opening, so the title counts its two records.
        ShowDbGridTable grid = jobsGrid();
        assertEquals("Jobs (2)", grid.getTitle().toString());
        assertEquals("Acme", text(grid, 0, "employer"));
        // Rating is summed with percentages: Acme's 15 of the total 20 gives 75.00% and Boston
        // Pizza's 5 gives 25.00%, each after the stored text right-aligned in eight characters.
        assertEquals("      15 / 75.00%", text(grid, 0, "rating"));
        assertEquals("       5 / 25.00%", text(grid, 1, "rating"));
        // Row 2 is the totals row, whose sum of 20 carries no padding.
        assertEquals("20 / 100.00%", text(grid, 2, "rating"));
        // The date stored as "20210305" is shown as day.month.year.
        assertEquals("05.03.2021", text(grid, 1, "started"));
        // The real 3.14159 is shown with the column's precision of 2.
        assertEquals("3.14", text(grid, 1, "salary"));
        // A stored '1' shows Yes; Acme's empty value shows No.
        assertEquals("Yes", text(grid, 1, "remote"));
        assertEquals("No", text(grid, 0, "remote"));
        // Only the file name of the stored path "/docs/cv.pdf" is shown.
        assertEquals("cv.pdf", text(grid, 1, "file"));
        // The sub-table cell shows the count of Boston Pizza's task rows.
        assertEquals("2", text(grid, 1, "tasks"));
        // A picture cell carries its image as the left compound drawable.
        assertNotNull(cell(grid, 1, "photo").getCompoundDrawables()[0]);

        // The recursive select yields x from 1 to 200, adding 200 rows to database 1 for 202 in
        // all; the grid sees them only after it is opened again.
        sql("insert into data1 (dbs_id,guid) with recursive c(x) as (select 1 union all select x+1 from c where x<200) select 1,'g'||x from c");
        grid = openGrid("Jobs");
        // With 202 records the rows are not laid out, and the panel about too many records, which
        // names the count, is shown instead.
        assertEquals(View.GONE, grid.findViewById(R.id.show_records_layout).getVisibility());
        assertEquals(View.VISIBLE, grid.findViewById(R.id.show_count_records_layout).getVisibility());
        assertTrue(((TextView) grid.findViewById(R.id.tvTooManyRecords)).getText().toString().contains("202"));
    }

    @Test
    public void sortByHeaderIsKeptForNextVisit() throws Exception {
        ShowDbGridTable grid = jobsGrid();
        // The header's first row holds one button per field; col finds the index by the button
        // text.
        View rating = ((TableRow) ((TableLayout) grid.findViewById(R.id.tlHeader)).getChildAt(0)).getChildAt(col(grid, "rating"));
        // Clicking the same header again and again changes the order: the first click puts Boston
        // Pizza (5) on top and the second puts Acme (15) there.
        rating.performClick();
        assertEquals("Boston Pizza", text(grid, 0, "employer"));
        rating.performClick();
        assertEquals("Acme", text(grid, 0, "employer"));
        // The order after the third click, with Boston Pizza first, must survive stopping the grid
        // and opening it again from the launcher.
        rating.performClick();
        gridCtl.pause().stop();
        grid = openGrid("Jobs");
        assertEquals("Boston Pizza", text(grid, 0, "employer"));
    }

    @Test
    public void newCopyDeleteAndDeleteAllShownRecords() throws Exception {
        ShowDbGridTable grid = jobsGrid();
        // The fab opens the record form.
        grid.findViewById(R.id.fab).performClick();
        awaitJob();
        assertEquals(ShowDbRecordTable.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
        menu(grid, R.id.mnuNewRecord);
        awaitJob();
        grid.findViewById(R.id.btnNew).performClick();
        pickItem(grid.getString(R.string.mnuCreateEmptyRecord));
        awaitJob();
        // The fab, the New record menu item and the Create empty record choice bring the 2 fixture
        // records to 5 top-level rows.
        assertEquals("5", query("select count(*) from data1 where dbs_id=1 and for_value_number=0"));
        assertEquals("Jobs (5)", grid.getTitle().toString());

        // Tapping a cell makes its row the current record, which Copy duplicates; row 3 holds Acme
        // in this order.
        cell(grid, 3, "employer").performClick();
        menu(grid, R.id.mnuCopyRecord);
        awaitJob();
        assertEquals("Acme|Acme", query("select value01 from data1 where value01='Acme'"));

        // Row 5 holds Boston Pizza; Delete asks for confirmation, answered yes.
        cell(grid, 5, "employer").performClick();
        grid.findViewById(R.id.btnDel).performClick();
        answer(grid, true);
        // Deleting the parent also removes its two task rows (for_value_number=16), so the await
        // covers both.
        await(() -> "0".equals(query("select count(*) from data1 where value01='Boston Pizza' or for_value_number=16")));

        // Delete all also asks, then empties the table and leaves no row of database 1 at any
        // level.
        menu(grid, R.id.mnuDeleteAllRecords);
        answer(grid, true);
        await(() -> table(grid).getChildCount() == 0);
        assertEquals("0", query("select count(*) from data1 where dbs_id=1"));
    }

    @Test
    public void editTextIntegerAndRealCells() throws Exception {
        // Salary is set to zero before the grid opens, to check that zero shows as "0.00" but
        // opens an empty editor.
        fixture();
        sql("update data1 set value12r=0 where guid='acme'");
        ShowDbGridTable grid = openGrid("Jobs");
        // A long click on a text cell opens the "input dialog"; enterText types into it and saves.
        cell(grid, 0, "employer").performLongClick();
        enterText(grid, "Acme Corp");
        awaitJob();
        assertEquals("Acme Corp", text(grid, 0, "employer"));
        ((ClipboardManager) grid.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newRawUri("link", Uri.parse("https://acme.example")));
        cell(grid, 0, "employer").performLongClick();
        // The clipboard holds a URI clip; Paste appends its text to the value already in the field
        // instead of replacing it.
        DialogFragment text = dialog(grid, "input dialog");
        press(text, R.id.btnPaste);
        assertEquals("Acme Corphttps://acme.example", ((EditText) text.getDialog().findViewById(R.id.etValue)).getText().toString());
        // Cancel closes without saving, so the employer stays "Acme Corp".
        press(text, R.id.btnCancel1);
        cell(grid, 0, "rating").performLongClick();
        enterText(grid, "42");
        awaitJob();
        // An integer is stored twice: as text right-aligned in eight characters and as the real
        // 42.0 in the r column.
        assertEquals("      42|42.0", query("select value04 || '|' || value04r from data1 where guid='acme'"));
        // Only the value part is checked, because the percentage changes with the new total.
        assertTrue(text(grid, 0, "rating").startsWith("      42 / "));
        assertEquals("0.00", text(grid, 0, "salary"));
        cell(grid, 0, "salary").performLongClick();
        // A stored 0 opens the editor empty, not with "0".
        assertEquals("", ((EditText) dialog(grid, "input dialog").getDialog().findViewById(R.id.etValue)).getText().toString());
        enterText(grid, "1234.5678");
        awaitJob();
        // The real keeps all four decimals (1234.5678 × 10000 = 12345678) while the cell rounds to
        // 1234.57.
        assertEquals("12345678", query("select cast(round(value12r*10000) as integer) from data1 where guid='acme'"));
        assertEquals("1234.57", text(grid, 0, "salary"));
    }

    @Test
    public void editDateTodayAndClear() throws Exception {
        fixture();
        sql("update data1 set value11='5.3.2021' where guid='acme'");   // typed as text before the field became a date
        ShowDbGridTable grid = openGrid("Jobs");
        // Row 1 is Boston Pizza, whose stored "20210305" sets the picker to 2021.
        cell(grid, 1, "started").performLongClick();
        DialogFragment f = dialog(grid, "input date dialog");
        assertEquals(2021, ((DatePicker) f.getDialog().findViewById(R.id.datePicker1)).getYear());
        // Today fills in the current date; Save stores it as yyyyMMdd and the cell shows
        // dd.MM.yyyy.
        press(f, R.id.btnToDay);
        press(f, R.id.btnSave1);
        awaitJob();
        Date now = new Date();
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(now), text(grid, 1, "started"));
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(now), query("select value11 from data1 where _id=1"));
        cell(grid, 1, "started").performLongClick();
        // Clear date empties both the cell and the stored value.
        press(dialog(grid, "input date dialog"), R.id.btnClearDate);
        awaitJob();
        assertEquals("", text(grid, 1, "started"));
        assertEquals("", query("select value11 from data1 where _id=1"));
        cell(grid, 0, "started").performLongClick();          // the picker opens on it as well
        press(dialog(grid, "input date dialog"), R.id.btnCancel1);
        // Cancel leaves the date typed as text unchanged.
        assertEquals("5.3.2021", query("select value11 from data1 where guid='acme'"));
    }

    @Test
    public void toggleYesNo() throws Exception {
        ShowDbGridTable grid = jobsGrid();
        // A long click on a yes/no cell toggles it at once with no dialog: Yes becomes No, stored
        // as an empty string.
        cell(grid, 1, "remote").performLongClick();
        awaitJob();
        assertEquals("No", text(grid, 1, "remote"));
        assertEquals("", query("select value13 from data1 where _id=1"));
        cell(grid, 1, "remote").performLongClick();
        awaitJob();
        assertEquals("Yes", text(grid, 1, "remote"));
        // Toggling again stores "1" once more.
        assertEquals("1", query("select value13 from data1 where _id=1"));
    }

    @Test
    public void webAndEmailCells() throws Exception {
        ShowDbGridTable grid = jobsGrid();
        // contextItem opens the cell's context menu and picks the item with this title; the
        // correction item opens the input dialog.
        contextItem(cell(grid, 0, "website"), grid.getString(R.string.mnuCorrWebSite));
        enterText(grid, "acme.example.com");
        awaitJob();
        // The address is stored as typed, without a scheme.
        assertEquals("acme.example.com", text(grid, 0, "website"));
        contextItem(cell(grid, 0, "website"), grid.getString(R.string.mnuSeeWebSite));
        assertEquals("http://acme.example.com", shadowOf(grid).getNextStartedActivity().getDataString());

        contextItem(cell(grid, 0, "email"), grid.getString(R.string.mnuCorrEmail));
        DialogFragment f = dialog(grid, "input dialog");
        // Text that is not an e-mail address shows a toast and the dialog stays added, so the next
        // enterText goes into the same dialog.
        enterText(grid, "not an address");
        assertEquals(grid.getString(R.string.wrongEmailAddress), ShadowToast.getTextOfLatestToast());
        assertTrue(f.isAdded());
        enterText(grid, "jobs@acme.com");
        awaitJob();
        assertEquals("jobs@acme.com", query("select value17 from data1 where guid='acme'"));
        contextItem(cell(grid, 0, "email"), grid.getString(R.string.mnuSendEmail));
        // The started intent carries the mail intent as EXTRA_INTENT; the address is the
        // scheme-specific part of its data.
        Intent mail = shadowOf(grid).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("jobs@acme.com", mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void fileReferenceChooseOpenRemove() throws Exception {
        ShowDbGridTable grid = jobsGrid();
        contextItem(cell(grid, 1, "file"), grid.getString(R.string.mnuChangeFileRef));
        ShadowActivity.IntentForResult browse = shadowOf(grid).getNextStartedActivityForResult();
        assertEquals(FileBrowserActivity.class.getName(), browse.intent.getComponent().getClassName());
        // The browser starts in the folder of the current reference "/docs/cv.pdf".
        assertEquals("/docs/", browse.intent.getStringExtra("startDirectory"));
        // receiveResult hands the browser's OK result to the grid as if the file had been chosen
        // there.
        shadowOf(grid).receiveResult(browse.intent, Activity.RESULT_OK,
                new Intent().putExtra("filePath", "/docs/letter.txt").putExtra("fileName", "letter.txt"));
        awaitJob();
        assertEquals("letter.txt", text(grid, 1, "file"));
        // The cell shows the file name, while value15 keeps the full path.
        assertEquals("/docs/letter.txt", query("select value15 from data1 where _id=1"));
        contextItem(cell(grid, 1, "file"), grid.getString(R.string.mnuShowFile));
        Intent open = shadowOf(grid).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Opening the file wraps a view intent on a file URI of the stored path.
        assertEquals("file:///docs/letter.txt", open.getDataString());
        contextItem(cell(grid, 1, "file"), grid.getString(R.string.mnuDeleteFileRef));
        awaitJob();
        // Removing the reference empties value15.
        assertEquals("", query("select value15 from data1 where _id=1"));
    }

    /** The source value has two lines: the cell shows them on one, the value keeps both. */
    @Test
    public void linkedValueFromSourceDatabaseAndGoToSource() throws Exception {
        fixture();
        DBAdapter d = db();
        // createDb makes a second database, named "Companies" here by updateDb.
        long companies = d.createDb();
        d.updateDb(companies, "Companies");
        // Each value has an upper-case copy in the u column; the newline is kept in both.
        d.execSQL("update data1 set value01='Globex\nInc',value01u='GLOBEX\nINC' where dbs_id=" + companies);
        d.execSQL("insert into data1 (dbs_id,guid,value01,value01u) values (" + companies + ",'i','Initech','INITECH')");
        d.execSQL("insert into data1 (dbs_id,guid,value01,value01u) values (" + companies + ",'a','Acme','ACME'),(" + companies + ",'z','Zeta','ZETA')");
        // Jobs' employer field now takes its values from the Companies field Object, which adds
        // Select from and Go to to its context menu.
        d.execSQL("update structure set column_autocomplete=1,column_value_from_db='Companies',column_value_from_column='Object'"
                + " where dbs_id=1 and column_name='value01' and for_value_number=0");
        d.close();
        ShowDbGridTable grid = openGrid("Jobs");
        // The menu item's title is the Select from text followed by the source database's name.
        contextItem(cell(grid, 0, "employer"), grid.getString(R.string.mnuSelectFrom) + " Companies");
        pick(grid, "sel values from db column", "Globex\nInc", null);
        awaitJob();
        assertEquals("Globex\nInc", query("select value01 from data1 where guid='acme'"));
        // Stored with the newline, shown on one line with a space.
        assertEquals("Globex Inc", text(grid, 0, "employer"));
        // Filtering: without the value, the first row is preselected; with no row, the list is empty.
        contextItem(cell(grid, 0, "employer"), grid.getString(R.string.mnuSelectFrom) + " Companies");
        SelectValueFromList select = dialog(grid, "sel values from db column");
        ListView values = select.getDialog().findViewById(R.id.lvMain);
        ((EditText) select.getDialog().findViewById(R.id.etFilter)).setText("a");
        assertEquals("Acme|Zeta", values.getItemAtPosition(0) + "|" + values.getItemAtPosition(1));
        // The current value "Globex\nInc" is filtered out, so position 0 is preselected.
        assertEquals(0, ((SelectedAdapter) values.getAdapter()).getSelectedPosition());
        ((EditText) select.getDialog().findViewById(R.id.etFilter)).setText("qq");
        // "qq" matches no name at all.
        assertEquals(0, values.getCount());
        press(select, R.id.btnCancel);

        contextItem(cell(grid, 0, "employer"), grid.getString(R.string.mnuGoTo) + " Companies");
        // The Jobs grid is paused before the source grid it started is driven.
        gridCtl.pause();
        ActivityController<ShowDbGridTable> source = started(grid);
        // Go to opens the source database's grid with only its one matching record.
        assertEquals("Companies (1)", source.get().getTitle().toString());
        // dataString_1 holds the value as stored, newline included.
        assertEquals("Globex\nInc", cell(source.get(), 0, "Object").dataString_1);
        // Back finishes the source grid; the Jobs grid is then resumed and idle runs its posted
        // work.
        source.get().onBackPressed();
        assertTrue(source.get().isFinishing());
        source.pause();
        gridCtl.resume();
        idle();
        assertEquals("Jobs (2)", grid.getTitle().toString());
    }

    @Test
    public void subTableCellOpensChildGridAndBackReturns() throws Exception {
        ShowDbGridTable grid = jobsGrid();
        // A long click on a sub-table cell starts a grid of that parent's task rows, titled with
        // the database name, a dot and the field name.
        cell(grid, 1, "tasks").performLongClick();
        gridCtl.pause();
        ActivityController<ShowDbGridTable> child = started(grid);
        assertEquals("Jobs.tasks (2)", child.get().getTitle().toString());
        assertEquals("call", text(child.get(), 0, "Object"));
        assertEquals("visit", text(child.get(), 1, "Object"));
        // Back finishes the child grid; the parent keeps its count of 2.
        child.get().onBackPressed();
        assertTrue(child.get().isFinishing());
        child.pause();
        gridCtl.resume();
        idle();
        assertEquals("Jobs (2)", grid.getTitle().toString());
        assertEquals("2", text(grid, 1, "tasks"));
    }

    @Test
    public void changeParentOfRowInSubTableWithAllParents() throws Exception {
        fixture();
        // The launcher lists the sub-table as "Jobs.tasks"; its grid shows the tasks of every
        // parent, with the parent's employer in the first cell.
        ShowDbGridTable grid = openGrid("Jobs.tasks");
        assertEquals("Boston Pizza", text(grid, 0, "employer"));
        // A long click on the parent cell offers the parent records in "select value"; picking
        // Acme moves the task to it.
        cell(grid, 0, "employer").performLongClick();
        pick(grid, "select value", "Acme", null);
        await(() -> "Acme".equals(text(grid, 0, "employer")));
        // value16 counts a parent's task rows: Acme goes from 0 to 1 and Boston Pizza from 2 to 1,
        // giving "1|1" in employer order.
        assertEquals("1|1", query("select value16 from data1 where for_value_number=0 order by value01"));
    }

    @Test
    public void printSendsHtmlTableOfShownRecords() throws Exception {
        ShowDbGridTable grid = jobsGrid();
        menu(grid, R.id.mnuPrint);
        // The print page is loaded into the grid's private mWebView, read here by reflection.
        Field f = ShowDbGridTable.class.getDeclaredField("mWebView");
        f.setAccessible(true);
        WebView page = (WebView) f.get(grid);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        // Headers are centred, texts are left-aligned and padded with non-breaking spaces, and
        // totals are right-aligned.
        assertTrue(html, html.contains("<td align=\"center\">employer</td>"));
        assertTrue(html, html.contains("<td align=\"left\">&nbsp;Acme&nbsp;</td>"));
        assertTrue(html, html.contains("<td align=\"right\">&nbsp;20 / 100.00%&nbsp;</td>"));
        // Once the page has finished loading, the grid drops its WebView reference.
        shadowOf(page).getWebViewClient().onPageFinished(page, null);
        assertNull(f.get(grid));
    }

    @Test
    public void helpShowsGridPage() throws Exception {
        ShowDbGridTable grid = jobsGrid();
        menu(grid, R.id.mnuHelp);
        // The help dialog shows non-empty text for the grid.
        TextView help = dialog(grid, "show help").getDialog().findViewById(R.id.txtHelp);
        assertTrue(help.getText().length() > 0);
    }

    @Test
    public void batchUpdateOfOneColumnOverShownRecords() throws Exception {
        fixture();
        // The filter "PIZZ" on employer leaves only Boston Pizza shown.
        sql("update structure set column_where_value='PIZZ' where dbs_id=1 and column_name='value01' and for_value_number=0");
        ShowDbGridTable grid = openGrid("Jobs");
        assertEquals("Jobs (1)", grid.getTitle().toString());
        menu(grid, R.id.mnuBatchUpdate);
        // The batch update asks for a column in "select column" and then for a value in the input
        // dialog.
        pick(grid, "select column", "city", null);
        enterText(grid, "Boston");
        awaitJob();
        assertEquals("Boston", text(grid, 0, "city"));
        // Only the shown record changes: ordered by employer descending, Boston Pizza gets
        // "Boston" and Acme keeps an empty city.
        assertEquals("Boston|", query("select value06 from data1 where for_value_number=0 order by value01 desc"));
    }

    /** Phone and web columns are offered for a batch update; a cancelled yes/no or date pick ends it. */
    @Test
    public void batchUpdateOfPhoneColumnAndCancelledPicks() throws Exception {
        ShowDbGridTable grid = jobsGrid();
        menu(grid, R.id.mnuBatchUpdate);
        pick(grid, "select column", "phone", null);
        enterText(grid, "555 0100");
        awaitJob();
        // With no filter, both records get the number.
        assertEquals("555 0100|555 0100", query("select value08 from data1 where for_value_number=0"));
        menu(grid, R.id.mnuBatchUpdate);
        pick(grid, "select column", "remote", null);
        // Cancelling the yes/no choice must end the batch update, since awaitJob waits for it; the
        // fab then still opens the record form.
        press(dialog(grid, "select yes or no"), R.id.btnCancel);
        grid.findViewById(R.id.fab).performClick();
        awaitJob();
        assertEquals(ShowDbRecordTable.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
        menu(grid, R.id.mnuBatchUpdate);
        pick(grid, "select column", "started", null);
        // The same holds for a cancelled date pick.
        press(dialog(grid, "input date dialog"), R.id.btnCancel1);
        grid.findViewById(R.id.fab).performClick();
        awaitJob();
        assertEquals(ShowDbRecordTable.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
    }

    /** The first cell of each row is its parent's value; the row is still the child record. */
    @Test
    public void subTableWithAllParentsDeletesChildRowAndShowsPercents() throws Exception {
        fixture();
        // The hours field of the sub-table (for_value_number=16) is summed with percentages.
        sql("update structure set column_sum=1,column_percent=1 where dbs_id=1 and for_value_number=16 and column_name='value02'");
        ShowDbGridTable grid = openGrid("Jobs.tasks");
        // Call has 1 hour of the total 1 + 3 = 4, which gives 25.00%; row 2 is the totals row.
        assertEquals("       1 / 25.00%", text(grid, 0, "hours"));
        assertEquals("4 / 100.00%", text(grid, 2, "hours"));
        // With no cell tapped, Delete removes the current row, call.
        grid.findViewById(R.id.btnDel).performClick();
        answer(grid, true);
        // What remains is visit and the totals row.
        await(() -> table(grid).getChildCount() == 2);
        assertEquals("visit", text(grid, 0, "Object"));
        // The parent stays, and its task count drops from 2 to 1.
        assertEquals("Boston Pizza|1", query("select value01||'|'||value16 from data1 where _id=1"));
    }

    @Test
    public void newRowInEmptySubTableGetsParentGuidAndCount() throws Exception {
        fixture();
        // Both tasks are removed, so the sub-table grid starts empty.
        sql("delete from data1 where for_value_number=16");
        ShowDbGridTable grid = openGrid("Jobs.tasks");
        // The fab in the sub-table grid adds a child row.
        grid.findViewById(R.id.fab).performClick();
        awaitJob();
        assertEquals("Jobs.tasks (1)", grid.getTitle().toString());
        // No row is left with an empty guid.
        assertEquals("0", query("select count(*) from data1 where guid=''"));
        // The new row's parent, found through guid_main_row, now counts one task.
        assertEquals("1", query("select value16 from data1 where guid=(select guid_main_row from data1 where for_value_number=16)"));
    }
}
