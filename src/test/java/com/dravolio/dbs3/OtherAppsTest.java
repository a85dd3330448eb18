package com.dravolio.dbs3;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

import static org.junit.Assert.assertNotNull;

/**
 * Base of the tests of the jobs that go through the phone's other apps (camera, gallery, scanner,
 * contacts, dialer, browser, mail): the sample database "Jobs" with extra fields, its grid opened
 * from the launcher, its cells and context menus.
 */
public abstract class OtherAppsTest extends AppTest {

    /** Turns the sample database's unused field valueNN into a used field of the given type. */
    protected void field(int n, String name, int type, int barcode) {
        sql("update structure set column_used=1, column_rus_name=?, column_type=?, barcode=?, column_number_sort=?"
                + " where dbs_id=1 and column_name=?", name, type, barcode, 50 + n, String.format("value%02d", n));
    }

    /** Adds a record to the sample database with the given first-field text. */
    protected void record(String employer) {
        sql("insert into data1 (guid, dbs_id, value01, value01u) values (?, 1, ?, ?)",
                UUID.randomUUID().toString(), employer, employer.toUpperCase());
    }

    /** Picks the first database of the launcher's list and presses Show. */
    protected ShowDbGridTable openGrid(Activity launcher) {
        ListView list = launcher.findViewById(R.id.lvMain);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        launcher.findViewById(R.id.btnShow).performClick();
        idle();
        return startedActivity(launcher);
    }

    /** The grid cell of the given column in the given row. */
    protected mdbButton cell(Activity grid, int row, String column) {
        TableRow tr = (TableRow) ((TableLayout) grid.findViewById(R.id.table)).getChildAt(row);
        for (int i = 0; i < tr.getChildCount(); i++)
            if (tr.getChildAt(i) instanceof mdbButton && column.equals(((mdbButton) tr.getChildAt(i)).column_name))
                return (mdbButton) tr.getChildAt(i);
        throw new AssertionError("no cell " + column);
    }

    /** The record screen's value of the given column. */
    protected mdbButton recordCell(Activity record, String column) {
        TableLayout table = record.findViewById(R.id.table);
        for (int i = 0; i < table.getChildCount(); i++) {
            View value = table.getChildAt(i).findViewWithTag(2);
            if (value instanceof mdbButton && column.equals(((mdbButton) value).column_name))
                return (mdbButton) value;
        }
        throw new AssertionError("no field " + column);
    }

    /** Long-presses a view that has a context menu and returns its items' titles, one a line. */
    protected String contextMenu(View view) {
        view.performLongClick();
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no context menu", menu);
        ListAdapter items = menu.getListView().getAdapter();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < items.getCount(); i++)
            titles.append(items.getItem(i)).append('\n');
        return titles.toString();
    }
}
