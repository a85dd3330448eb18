/*
 * Drives the analytics screens end to end: startWithRecords seeds database 1, openAnalytics
 * presses the list's analytics button and builds the started ShowDbAnal, setAnal fills the
 * settings dialog, and table reads back what the screen shows. Each helper opens its own DBAdapter
 * and closes it, so the tests and the activity meet only through the stored database, where the
 * analysis settings and filters persist between visits. setAnal works only while the settings
 * dialog is shown, so a test either relies on it opening by itself on a first visit or reopens it
 * from the mnuSetAnal menu first. Drill-downs go through showRecords and then startedActivity for
 * the grid.
 */
package com.dravolio.dbs3;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Analytics jobs (ShowDbAnal, SetAnal, SetFilter1 hosted there), started from the databases list
 * on the sample database "Jobs" with records entered first.
 */
public class AnalyticsJobsTest extends AppTest {

    /**
     * Adds a date field "applied" (value11) and a yes/no field "answered" (value12) as the
     * structure screen does and enters records with the DBAdapter calls the grid's New and cell
     * edits make. With the sample record (no city, no rating, no date) the cities are "",
     * Boston (3 + 5) and Denver (2).
     */
    private ListDbs startWithRecords() throws Exception {
        ListDbs list = (ListDbs) startLauncher();
        DBAdapter db = db();
        db.addStructureColumn(1, "applied", 3, 0, 0);
        db.addStructureColumn(1, "answered", 16, 0, 0);
        // The expected figures trace from these rows plus the sample record: Boston 3 + 5 = 8,
        // Denver 2, no city 0, total 10, so the percent column reads 80.00, 20.00 and 0.00.
        record(db, "Acme", "Boston", 3, "20240105", "1");
        record(db, "Bolt", "Boston", 5, "", "");
        record(db, "Core", "Denver", 2, "20240105", "");
        db.close();
        return list;
    }

    private void record(DBAdapter db, String employer, String city, long rating, String date, String answered) {
        long id = db.insertData(1, UUID.randomUUID().toString(), 0, "");
        db.updateValueText(id, "value01", employer);
        db.updateValueText(id, "value06", city);
        // value04 takes a text form padded by %8d to eight characters (3 becomes seven spaces and
        // 3) and the number itself.
        db.updateValueInteger(id, "value04", String.format("%8d", rating), rating);
        db.updateValueText(id, "value11", date);
        db.updateValueText(id, "value12", answered);
    }

    private ShowDbAnal openAnalytics(ListDbs list) {
        list.findViewById(R.id.btnAnal).performClick();
        // startedActivity builds the activity from the intent the click recorded, so the click
        // must start one or the assertion in started fails.
        return startedActivity(list);
    }

    private List<TableRow> rows(View root, int tableId) {
        TableLayout table = (TableLayout) root.findViewById(tableId);
        List<TableRow> rows = new ArrayList<>();
        // Every child is cast to TableRow; any other child type in the table throws
        // ClassCastException.
        for (int i = 0; i < table.getChildCount(); i++) rows.add((TableRow) table.getChildAt(i));
        return rows;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static List<String> cells(TableRow row) {
        List<String> out = new ArrayList<>();
        for (int j = 0; j < row.getChildCount(); j++) out.add(text(row.getChildAt(j)));
        return out;
    }

    /** The analytics table as shown: header row, then the data rows and the totals row. */
    private List<List<String>> table(ShowDbAnal anal) {
        List<List<String>> out = new ArrayList<>();
        for (TableRow row : rows(anal.getWindow().getDecorView(), R.id.tlHeader)) out.add(cells(row));
        // Header rows come first, so index 0 of the result is the header and, in these tests, the
        // last entry is the totals row.
        for (TableRow row : rows(anal.getWindow().getDecorView(), R.id.table)) out.add(cells(row));
        return out;
    }

    /** The n-th SetAnal row of a field: group-by rows come first, then the sum rows. */
    private TableRow setAnalRow(DialogFragment setAnal, String field, int nth) {
        for (TableRow row : rows(setAnal.getView(), R.id.tlData))
            if (text(row.getChildAt(0)).equals(field) && nth-- == 0) return row;
        throw new AssertionError("no row " + field);
    }

    /** In the open SetAnal: group by the fields in order, Σ and % for the sum field, OK. */
    private void setAnal(ShowDbAnal anal, String sumField, String... groupFields) {
        DialogFragment setAnal = dialog(anal, "setAnal");
        // Clearing first keeps choices left from earlier settings out of the result.
        setAnal.getView().findViewById(R.id.btnUnCheckAll).performClick();
        // Child 1 is the group-by cell; clicking the fields in order numbers them 1, 2 and so on,
        // which fixes the column order.
        for (String field : groupFields) setAnalRow(setAnal, field, 0).getChildAt(1).performClick();
        // Child 3 of the second row is the % cell, and clicking it turns Σ on as well.
        setAnalRow(setAnal, sumField, 1).getChildAt(3).performClick();
        setAnal.getView().findViewById(R.id.btnSet).performClick();
        // Runs the posted work so the table is rebuilt before the caller reads it.
        idle();
    }

    /** Long-presses the cell and picks Show records from the context menu it opens. */
    private void showRecords(View cell) {
        assertTrue(cell.performLongClick());
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the context menu is taken to be Show records.
        shadowOf(menu).clickOnItem(0);
        idle();
    }

    @Test
    public void setAnalGroupsSumsRefusesAndIsKept() throws Exception {
        ListDbs list = startWithRecords();
        ShowDbAnal anal = openAnalytics(list);
        // No settings yet: the settings open by themselves.
        DialogFragment setAnal = shownDialog(anal, "setAnal");
        assertNotNull(setAnal);
        // Pressing OK with nothing chosen is refused with a toast, and the dialog stays open for
        // the next steps.
        setAnal.getView().findViewById(R.id.btnSet).performClick();
        assertEquals(anal.getString(R.string.no_field_group_by), ShadowToast.getTextOfLatestToast());

        TableRow city = setAnalRow(setAnal, "city", 0);
        TableRow rating = setAnalRow(setAnal, "rating", 0);
        city.getChildAt(1).performClick();
        rating.getChildAt(1).performClick();
        // The digits are the group-by order, following the order of the clicks.
        assertEquals("1", text(city.getChildAt(1)));
        assertEquals("2", text(rating.getChildAt(1)));
        setAnal.getView().findViewById(R.id.btnSet).performClick();
        assertEquals(anal.getString(R.string.no_field_sum), ShadowToast.getTextOfLatestToast());

        // % turns Σ on too.
        setAnalRow(setAnal, "rating", 1).getChildAt(3).performClick();
        setAnal.getView().findViewById(R.id.btnSet).performClick();
        idle();
        assertFalse(setAnal.isAdded());
        // The header lists the group-by columns in their order, then the sum field with Σ and with
        // %, each name and mark split by a newline.
        assertEquals(Arrays.asList("city", "rating", "rating\nΣ", "rating\n%"), table(anal).get(0));

        // Saved: the next visit shows the table at once, in the same order.
        ShowDbAnal again = openAnalytics(list);
        assertNull(shownDialog(again, "setAnal"));
        assertEquals(Arrays.asList("city", "rating", "rating\nΣ", "rating\n%"), table(again).get(0));
        DBAdapter db = db();
        Cursor c = db.getCustomCursor("select column_name, column_anal_group, column_anal_sum, column_anal_percent_sum"
                + " from structure where dbs_id=1 and (column_anal_group>0 or column_anal_sum>0) order by column_name");
        List<String> stored = new ArrayList<>();
        // The cursor is rewound before the moveToNext loop, so the first row is not skipped.
        c.moveToPosition(-1);
        while (c.moveToNext()) stored.add(c.getString(0) + " " + c.getLong(1) + c.getLong(2) + c.getLong(3));
        c.close();
        db.close();
        // Each entry joins the group, sum and percent flags without separators: value04 211 is
        // rating as group 2 with Σ and %, and value06 100 is city as group 1 only.
        assertEquals(Arrays.asList("value04 211", "value06 100"), stored);

        // Uncheck all clears every choice; OK is then refused and the settings stay.
        menu(again, R.id.mnuSetAnal);
        setAnal = dialog(again, "setAnal");
        setAnal.getView().findViewById(R.id.btnUnCheckAll).performClick();
        assertEquals("", text(setAnalRow(setAnal, "city", 0).getChildAt(1)));
        setAnal.getView().findViewById(R.id.btnSet).performClick();
        assertEquals(anal.getString(R.string.no_field_group_by), ShadowToast.getTextOfLatestToast());
        assertTrue(setAnal.isAdded());
    }

    @Test
    public void tableShowsGroupsSumsPercentsAndTotals() throws Exception {
        ShowDbAnal anal = openAnalytics(startWithRecords());
        setAnal(anal, "rating", "city");
        List<List<String>> table = table(anal);
        // The empty city comes first and the Σ row ends the table.
        assertEquals(Arrays.asList(
                Arrays.asList("city", "rating\nΣ", "rating\n%"),
                Arrays.asList("", "0", "0.00"),
                Arrays.asList("Boston", "8", "80.00"),
                Arrays.asList("Denver", "2", "20.00"),
                Arrays.asList("Σ", "10", "100.00")), table);
    }

    @Test
    public void realSumsKeepEveryDigit() throws Exception {
        ListDbs list = startWithRecords();
        DBAdapter db = db();
        db.addStructureColumn(1, "salary", 2, 3, 0);
        db.close();
        // The new field's values are written straight into value13r.
        sql("update data1 set value13r=1234567.891 where value01='Acme'");
        sql("update data1 set value13r=0.002 where value01='Bolt'");
        ShowDbAnal anal = openAnalytics(list);
        DialogFragment setAnal = dialog(anal, "setAnal");
        setAnalRow(setAnal, "city", 0).getChildAt(1).performClick();
        setAnalRow(setAnal, "salary", 0).getChildAt(2).performClick();   // a real field has a sum row only
        setAnal.getView().findViewById(R.id.btnSet).performClick();
        idle();
        List<List<String>> table = table(anal);
        // get(2) is Boston, since the header and the empty-city row come before it; its sum
        // 1234567.891 + 0.002 = 1234567.893 keeps all three decimals, and the total equals it.
        assertEquals(Arrays.asList("Boston", "1234567.893"), table.get(2).subList(0, 2));
        assertEquals(Arrays.asList("Σ", "1234567.893"), table.get(table.size() - 1).subList(0, 2));
    }

    @Test
    public void filterWithItsDateDialogNarrowsTheTable() throws Exception {
        ShowDbAnal anal = openAnalytics(startWithRecords());
        setAnal(anal, "rating", "city");
        anal.findViewById(R.id.btnFilter).performClick();
        DialogFragment filter = dialog(anal, "setFilter1");
        // Tag 3 is the value cell of a filter row; clicking it on the date field opens the date
        // dialog instead of taking typed text.
        filterRow(filter, "applied").findViewWithTag(3).performClick();
        DialogFragment date = dialog(anal, "input date dialog for filter");
        ((DatePicker) date.getView().findViewById(R.id.datePicker1)).updateDate(2024, 0, 5);
        date.getView().findViewById(R.id.btnSave1).performClick();
        idle();
        TableRow applied = filterRow(filter, "applied");
        // The value cell shows the chosen date as day.month.year, and the sign cell, tag 2, holds
        // =.
        assertEquals("05.01.2024", text(applied.findViewWithTag(3)));
        assertEquals("=", text(applied.findViewWithTag(2)));
        filter.getView().findViewById(R.id.btnHelp).performClick();
        assertTrue(text(dialog(anal, "show help").getView().findViewById(R.id.txtHelp)).startsWith("Filter\n"));
        filter.getView().findViewById(R.id.btnSet).performClick();
        idle();
        List<List<String>> table = table(anal);
        // Bolt and the sample record have no date and drop out, leaving Acme 3 in Boston and Core
        // 2 in Denver: 3 of 5 is 60.00 and 2 of 5 is 40.00.
        assertEquals(Arrays.asList(
                Arrays.asList("city", "rating\nΣ", "rating\n%"),
                Arrays.asList("Boston", "3", "60.00"),
                Arrays.asList("Denver", "2", "40.00"),
                Arrays.asList("Σ", "5", "100.00")), table);
        // Kept as the analysis filter; the grid's filter is left alone.
        DBAdapter db = db();
        Cursor c = db.getCustomCursor("select column_where_anal_sign, column_where_anal_value, column_where_value"
                + " from structure where _id=11");
        // structure row 11 is read as the applied field's row; the analysis sign and value hold
        // the filter, and the trailing space is the empty grid filter.
        assertEquals("= 20240105 ", c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
        c.close();
        db.close();
    }

    @Test
    public void showRecordsOpensTheGridFilteredToTheGroup() throws Exception {
        ShowDbAnal anal = openAnalytics(startWithRecords());
        setAnal(anal, "rating", "city");
        // A filter edit that is cancelled stays out of the drill-down.
        anal.findViewById(R.id.btnFilter).performClick();
        DialogFragment filter = dialog(anal, "setFilter1");
        filterValue(filter, "employer", "zzz");
        filter.getView().findViewById(R.id.btnCancel).performClick();
        idle();
        // Data row 1 is Boston, since the empty-city group sits at row 0 of this table, which
        // holds no header.
        TableRow boston = rows(anal.getWindow().getDecorView(), R.id.table).get(1);
        // Cell 1 is the Σ cell of that group.
        showRecords(boston.getChildAt(1));
        ShowDbGridTable grid = startedActivity(anal);
        String screen = texts(grid);
        assertTrue(screen, screen.contains("Acme") && screen.contains("Bolt"));
        // Only Boston's records may show: Core is in Denver, and Boston Pizza, the sample record,
        // has no city.
        assertFalse(screen, screen.contains("Core") || screen.contains("Boston Pizza"));
        // The grid's filter on value01 stays empty, so the cancelled zzz was never stored.
        assertEquals("", query("select column_where_value from structure where dbs_id=1 and column_name='value01'"));
    }

    @Test
    public void showRecordsOfGroupsWithoutDateOrYes() throws Exception {
        ShowDbAnal anal = openAnalytics(startWithRecords());
        setAnal(anal, "rating", "applied");
        TableRow noDate = rows(anal.getWindow().getDecorView(), R.id.table).get(0);
        // The no-date group holds Bolt 5 and the sample record 0: 5 of 10 is 50.00.
        assertEquals(Arrays.asList("", "5", "50.00"), cells(noDate));
        showRecords(noDate.getChildAt(1));
        String screen = texts(startedActivity(anal));
        assertTrue(screen, screen.contains("Bolt") && screen.contains("Boston Pizza"));
        assertFalse(screen, screen.contains("Acme") || screen.contains("Core"));

        menu(anal, R.id.mnuSetAnal);
        setAnal(anal, "rating", "answered");
        TableRow notAnswered = rows(anal.getWindow().getDecorView(), R.id.table).get(0);
        // Only Acme has answered set, so the blank group holds Bolt 5, Core 2 and the sample
        // record 0: 7 of 10 is 70.00.
        assertEquals(Arrays.asList("", "7", "70.00"), cells(notAnswered));
        showRecords(notAnswered.getChildAt(1));
        screen = texts(startedActivity(anal));
        assertTrue(screen, screen.contains("Bolt") && screen.contains("Core") && screen.contains("Boston Pizza"));
        assertFalse(screen, screen.contains("Acme"));
    }

    @Test
    public void totalsRowKeepsSigmaUnderANumberGroup() throws Exception {
        ShowDbAnal anal = openAnalytics(startWithRecords());
        setAnal(anal, "rating", "rating");
        List<List<String>> table = table(anal);
        // Grouping and summing the same field must still label the last row Σ rather than a
        // number.
        assertEquals(Arrays.asList("Σ", "10", "100.00"), table.get(table.size() - 1));
        TableRow noRating = rows(anal.getWindow().getDecorView(), R.id.table).get(0);
        // The blank-rating group holds only the sample record, so its sum and share are 0.
        assertEquals(Arrays.asList("", "0", "0.00"), cells(noRating));
        showRecords(noRating.getChildAt(1));
        String screen = texts(startedActivity(anal));
        assertTrue(screen, screen.contains("Boston Pizza"));
        assertFalse(screen, screen.contains("Acme") || screen.contains("Bolt") || screen.contains("Core"));
    }

    /** The WebView engine's part that Robolectric lacks: a print adapter for the loaded page. */
    @Implements(WebView.class)
    public static class PrintableWebView extends ShadowWebView {
        /**
         * Only createPrintDocumentAdapter is replaced; the adapter it returns does nothing on
         * layout or write, which is enough for the job to be handed to the print manager.
         */
        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
            return new PrintDocumentAdapter() {
                @Override
                public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal signal,
                                     LayoutResultCallback callback, Bundle extras) {
                }

                @Override
                public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal signal,
                                    WriteResultCallback callback) {
                }
            };
        }
    }

    @Test
    @Config(shadows = PrintableWebView.class)
    public void printHelpAndHome() throws Exception {
        ShowDbAnal anal = openAnalytics(startWithRecords());
        setAnal(anal, "rating", "city");
        // The print service's part: it takes the job the print manager hands on. As on a phone,
        // the activity's print manager belongs to the activity (Robolectric gives it the app).
        List<Object[]> printed = new ArrayList<>();
        Object printManager = anal.getSystemService(Context.PRINT_SERVICE);
        Class<?> service = Class.forName("android.print.IPrintManager", false, printManager.getClass().getClassLoader());
        // The print manager's service is swapped for a proxy that records the arguments of each
        // print call and returns null for every call.
        ReflectionHelpers.setField(printManager, "mService", Proxy.newProxyInstance(service.getClassLoader(),
                new Class<?>[]{service}, (proxy, method, args) -> {
                    if (method.getName().equals("print")) printed.add(args);
                    return null;
                }));
        ReflectionHelpers.setField(printManager, "mContext", anal);
        menu(anal, R.id.mnuPrint);
        // The WebView engine's part: it loads the page the app wrote and says when it is finished.
        WebView page = ReflectionHelpers.getField(anal, "mWebView");
        // The page text pads each cell with &nbsp;, which the check relies on.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("&nbsp;Boston&nbsp;") && html.contains("&nbsp;80.00&nbsp;"));
        // After the page is reported finished, exactly one print call is expected to be recorded.
        shadowOf(page).getWebViewClient().onPageFinished(page, null);
        assertEquals(1, printed.size());
        // The first print argument is the job name, the app name plus Document; the second, the
        // adapter, must be non-null.
        assertEquals(anal.getString(R.string.app_name) + " Document", printed.get(0)[0]);
        assertNotNull(printed.get(0)[1]);

        menu(anal, R.id.mnuHelp);
        DialogFragment help = dialog(anal, "show help");
        assertTrue(text(help.getView().findViewById(R.id.txtHelp)).startsWith("Analytics\n"));

        menu(anal, R.id.mnuHome);
        // Home starts the databases list, read from the next started intent.
        Intent home = shadowOf(anal).getNextStartedActivity();
        assertEquals(ListDbs.class.getName(), home.getComponent().getClassName());
    }
}
