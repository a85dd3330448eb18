/*
 * Drives the grid's filter and columns dialogs through their buttons and checks the results in the
 * title's row count, the cell texts and the structure table. Each filter step opens the dialog,
 * may clear it, sets values or signs row by row and applies them with Set; the title shows the
 * kept rows as 'Jobs (n)'. Settings last beyond the activity: a filter is found again when the
 * grid is reopened, and signs stored in the structure table are read when the grid starts. The
 * columns test stores visible, sum and percent flags per column and checks the header count and
 * the summed cells.
 */
package com.dravolio.dbs3;

import android.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.*;

/** The grid's filter and columns dialogs and the SQL they lead to. */
public class GridFilterTest extends GridTest {

    /**
     * Opens the dialog with the toolbar button; clear presses Clear first, so conditions kept from
     * earlier steps do not pile up.
     */
    DialogFragment openFilter(ShowDbGridTable grid, boolean clear) {
        grid.findViewById(R.id.btnFilter).performClick();
        DialogFragment f = dialog(grid, "setFilter1");
        if (clear) press(f, R.id.btnClearFilter);
        return f;
    }

    @Test
    public void filterTextAndNumberSignsClearAndKept() throws Exception {
        ShowDbGridTable grid = jobsGrid();
        DialogFragment f = openFilter(grid, false);
        filterValue(f, "employer", "pizz");
        press(f, R.id.btnSet);
        assertEquals("Jobs (1)", grid.getTitle().toString());
        // Stopping the grid and opening it again shows the filter is stored, not just held by the
        // activity.
        gridCtl.pause().stop();
        ShowDbGridTable again = openGrid("Jobs");
        assertEquals("Boston Pizza", text(again, 0, "employer"));
        assertEquals("Jobs (1)", again.getTitle().toString());

        f = openFilter(again, true);
        filterValue(f, "rating", "10");
        // Entering a number sets '=' as the sign; one tap changes the sign, and the kept row
        // switches to the other job.
        assertEquals("=", ((TextView) filterRow(f, "rating").findViewWithTag(2)).getText().toString());
        filterRow(f, "rating").findViewWithTag(2).performClick();
        press(f, R.id.btnSet);
        assertEquals("Acme", text(again, 0, "employer"));
        assertEquals("Jobs (1)", again.getTitle().toString());
        // Clearing and applying with no conditions brings back both rows.
        press(openFilter(again, true), R.id.btnSet);
        assertEquals("Jobs (2)", again.getTitle().toString());
    }

    @Test
    public void filterDatesDatePartsAndYesNo() throws Exception {
        ShowDbGridTable grid = jobsGrid();
        DialogFragment f = openFilter(grid, false);
        filterRow(f, "started").findViewWithTag(3).performClick();
        // updateDate takes a zero-based month, so 2 gives March and the field reads 05.03.2021.
        DialogFragment date = dialog(grid, "input date dialog for filter");
        ((DatePicker) date.getDialog().findViewById(R.id.datePicker1)).updateDate(2021, 2, 5);
        press(date, R.id.btnSave1);
        assertEquals("05.03.2021", ((TextView) filterRow(f, "started").findViewWithTag(3)).getText().toString());
        for (int i = 0; i < 4; i++) filterRow(f, "started (day)").findViewWithTag(2).performClick();   // a day sign tried and taken back
        press(f, R.id.btnSet);
        assertEquals("Boston Pizza", text(grid, 0, "employer"));
        assertEquals("Jobs (1)", grid.getTitle().toString());

        f = openFilter(grid, true);
        filterValue(f, "started (year)", "2021");
        // Year 2021 with its sign tapped once keeps no rows, while month 3 with its default sign
        // keeps one.
        filterRow(f, "started (year)").findViewWithTag(2).performClick();
        press(f, R.id.btnSet);
        assertEquals("Jobs (0)", grid.getTitle().toString());
        f = openFilter(grid, true);
        filterValue(f, "started (month)", "3");
        press(f, R.id.btnSet);
        assertEquals("Jobs (1)", grid.getTitle().toString());

        f = openFilter(grid, true);
        // Tapping the yes/no value sets the remote condition, which leaves Acme alone.
        filterRow(f, "remote").findViewWithTag(3).performClick();
        press(f, R.id.btnSet);
        assertEquals("Acme", text(grid, 0, "employer"));
        assertEquals("Jobs (1)", grid.getTitle().toString());
    }

    /** A quote in a text filter is doubled once, when the SQL is built. */
    @Test
    public void filterTextWithQuoteAndParentColumn() throws Exception {
        fixture();
        // SQL doubles the quote inside the literal, so the stored name is Joe's Diner, and
        // value01u holds its upper-case copy.
        sql("update data1 set value01='Joe''s Diner',value01u='JOE''S DINER' where guid='acme'");
        ShowDbGridTable grid = openGrid("Jobs");
        DialogFragment f = openFilter(grid, false);
        filterValue(f, "employer", "joe's");
        press(f, R.id.btnSet);
        assertEquals("Jobs (1)", grid.getTitle().toString());
        assertEquals("Joe's Diner", text(grid, 0, "employer"));

        // In the tasks sub-table the parent's employer column filters too; 'bost' and 'vis'
        // together leave one task.
        ShowDbGridTable tasks = openGrid("Jobs.tasks");
        f = openFilter(tasks, true);
        filterValue(f, "employer", "bost");
        filterValue(f, "Object", "vis");
        press(f, R.id.btnSet);
        assertEquals("Jobs.tasks (1)", tasks.getTitle().toString());
        assertEquals("visit", text(tasks, 0, "Object"));
    }

    /**
     * "=" with an empty value (as the analytics drill-down leaves for an empty group) keeps the
     * rows where the column is empty, also once read back from the database and for the parent
     * column of a sub-table shown with all parents.
     */
    @Test
    public void emptyEqualsFilterReadBackFromDatabase() throws Exception {
        fixture();
        DBAdapter d = db();
        d.execSQL("update data1 set value02='Ann',value02u='ANN' where _id=1");
        // '=' is stored as the sign for value01 and value02 with no value, and only row 1 gets a
        // value02.
        d.execSQL("update structure set column_where_sign='=' where dbs_id=1 and for_value_number=0 and column_name in ('value01','value02')");
        // Adds a parent row p3 with empty values and a task row t3 linked to it.
        d.insertData(1, "p3", 0, "");
        d.insertData(1, "t3", 16, "p3");
        // The adapter is closed before the grid opens, so the grid reads the stored signs from the
        // database.
        d.close();
        ShowDbGridTable grid = openGrid("Jobs");
        assertEquals("Jobs (1)", grid.getTitle().toString());
        ShowDbGridTable tasks = openGrid("Jobs.tasks");
        assertEquals("Jobs.tasks (1)", tasks.getTitle().toString());
    }

    @Test
    public void columnsDialogShowSumPercentCheckAll() throws Exception {
        ShowDbGridTable grid = jobsGrid();
        grid.findViewById(R.id.btnColumns).performClick();
        DialogFragment f = dialog(grid, "setColumns1");
        // Child 1 toggles visibility and children 2 and 3 toggle sum and percent, so contact
        // (value02) is stored as 0|0|0 and salary (value12) as 1|1|1.
        columnRow(f, "contact").getChildAt(1).performClick();
        columnRow(f, "salary").getChildAt(2).performClick();
        columnRow(f, "salary").getChildAt(3).performClick();
        press(f, R.id.btnSet);
        assertEquals("0|0|0|1|1|1", query("select column_visible||'|'||column_sum||'|'||column_percent from structure"
                + " where dbs_id=1 and for_value_number=0 and column_name in ('value02','value12') order by column_name"));
        // Hiding one column leaves 16 header cells, against 17 once every column is checked again.
        assertEquals(16, ((TableRow) ((TableLayout) grid.findViewById(R.id.tlHeader)).getChildAt(0)).getChildCount());
        assertEquals("1.50 / 32.32%", text(grid, 0, "salary"));
        // Row index 2, after the two jobs, shows the column total at 100.00%.
        assertEquals("4.64 / 100.00%", text(grid, 2, "salary"));

        menu(grid, R.id.mnuColumns);
        f = dialog(grid, "setColumns1");
        press(f, R.id.btnUnCheckAll);
        // Uncheck all leaves the rating row's visible cell with no left drawable.
        assertNull(((TextView) columnRow(f, "rating").getChildAt(1)).getCompoundDrawables()[0]);
        press(f, R.id.btnCheckAll);
        press(f, R.id.btnSet);
        assertEquals(17, ((TableRow) ((TableLayout) grid.findViewById(R.id.tlHeader)).getChildAt(0)).getChildCount());
        assertEquals(2, table(grid).getChildCount());
    }

    /**
     * Finds the dialog row whose first cell equals the column name; the cells after it are the
     * toggles tapped above.
     */
    TableRow columnRow(DialogFragment f, String name) {
        TableLayout t = f.getDialog().findViewById(R.id.tlData);
        for (int i = 0; i < t.getChildCount(); i++)
            if (((TextView) ((TableRow) t.getChildAt(i)).getChildAt(0)).getText().toString().equals(name)) return (TableRow) t.getChildAt(i);
        throw new AssertionError("no column row " + name);
    }
}
