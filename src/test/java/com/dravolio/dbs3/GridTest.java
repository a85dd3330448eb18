package com.dravolio.dbs3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers of the grid tests: a sample database with one column of each kind the grid shows, the
 * grid opened from the launcher, its cells, menus and dialogs.
 */
public abstract class GridTest extends AppTest {
    ListDbs launcher;
    ActivityController<ShowDbGridTable> gridCtl;

    DBAdapter db() {
        DBAdapter d = new DBAdapter(app());
        d.open();
        return d;
    }

    void sql(String... statements) {
        DBAdapter d = db();
        for (String s : statements) d.execSQL(s);
        d.close();
    }

    String query(String sql) {
        DBAdapter d = db();
        Cursor c = d.getCustomCursor(sql);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            out.append(i > 0 ? "|" : "").append(c.getString(0));
        }
        c.close();
        d.close();
        return out.toString();
    }

    /**
     * "Jobs" (seeded on the first start) gets a date, a real (precision 2), a yes/no, a picture, a
     * file, a sub-table "tasks" (with a number column "hours") and an e-mail column; rating is
     * summed with percentages. Rows: "Boston Pizza" (rating 5, two tasks) and "Acme" (rating 15).
     */
    void fixture() throws Exception {
        startLauncher();
        DBAdapter d = db();
        d.addStructureColumn(1, "started", 3, 0, 0);
        d.addStructureColumn(1, "salary", 2, 2, 0);
        d.addStructureColumn(1, "remote", 16, 0, 0);
        d.addStructureColumn(1, "photo", 14, 0, 0);
        d.addStructureColumn(1, "file", 25, 0, 0);
        d.addStructureColumn(1, "tasks", 26, 0, 0);
        d.addStructureColumn(1, "email", 15, 0, 0);
        d.addStructureColumn(1, "hours", 1, 0, 16);
        d.insertData(1, "acme", 0, "");
        d.execSQL("update data1 set value04='       5',value04r=5,value11='20210305',value12r=3.14159,value13='1',"
                + "value15='/docs/cv.pdf' where _id=1");
        d.execSQL("update data1 set value01='Acme',value01u='ACME',value04='      15',value04r=15,value12r=1.5 where guid='acme'");
        String boston = d.getValue(1, "guid");
        d.insertData(1, "t1", 16, boston);
        d.insertData(1, "t2", 16, boston);
        d.execSQL("update data1 set value01='call',value01u='CALL',value02='       1',value02r=1 where guid='t1'");
        d.execSQL("update data1 set value01='visit',value01u='VISIT',value02='       3',value02r=3 where guid='t2'");
        d.execSQL("update structure set column_sum=1,column_percent=1 where dbs_id=1 and column_name='value04' and for_value_number=0");
        d.close();
    }

    /** Starts the app, picks the list entry with this title and presses Show. */
    ShowDbGridTable openGrid(String title) throws Exception {
        launcher = (ListDbs) startLauncher();
        ListView lv = launcher.findViewById(R.id.lvMain);
        for (int i = 0; i < lv.getCount(); i++)
            if (lv.getItemAtPosition(i).toString().equals(title)) shadowOf(lv).performItemClick(i);
        launcher.findViewById(R.id.btnShow).performClick();
        gridCtl = started(launcher, ShowDbGridTable.class);
        return gridCtl.get();
    }

    <T extends Activity> ActivityController<T> started(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        ActivityController<T> ctl = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return ctl;
    }

    TableLayout table(Activity grid) {
        return grid.findViewById(R.id.table);
    }

    List<String> row(Activity grid, int r) {
        TableRow tr = (TableRow) table(grid).getChildAt(r);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < tr.getChildCount(); i++) out.add(((mdbButton) tr.getChildAt(i)).getText().toString());
        return out;
    }

    int col(Activity grid, String header) {
        TableRow tr = (TableRow) ((TableLayout) grid.findViewById(R.id.tlHeader)).getChildAt(0);
        for (int i = 0; i < tr.getChildCount(); i++)
            if (((mdbButton) tr.getChildAt(i)).getText().toString().equals(header)) return i;
        throw new AssertionError("no column " + header);
    }

    mdbButton cell(Activity grid, int r, String header) {
        return (mdbButton) ((TableRow) table(grid).getChildAt(r)).getChildAt(col(grid, header));
    }

    String text(Activity grid, int r, String header) {
        return cell(grid, r, header).getText().toString();
    }

    /** Long-presses the view (or clicks it when it opens its menu on click) and picks the entry. */
    void contextItem(View v, boolean click, String title) {
        if (click) v.performClick(); else v.performLongClick();
        idle();
        ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < lv.getCount(); i++)
            if (lv.getItemAtPosition(i).toString().startsWith(title)) {
                shadowOf(lv).performItemClick(i);
                idle();
                return;
            }
        throw new AssertionError("no menu entry " + title);
    }

    DialogFragment dialog(Activity a, String tag) {
        idle();
        DialogFragment f = (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, f);
        return f;
    }

    void press(DialogFragment f, int id) {
        f.getDialog().findViewById(id).performClick();
        idle();
    }

    /** Types into the text dialog and saves, then waits for the grid's job to end. */
    void enterText(Activity grid, String value) throws Exception {
        DialogFragment f = dialog(grid, "input dialog");
        ((EditText) f.getDialog().findViewById(R.id.etValue)).setText(value);
        press(f, R.id.btnSave1);
        awaitJob();
    }

    void yes(Activity a) {
        DialogFragment f = dialog(a, "yes/no dialog");
        ((AlertDialog) f.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Picks the list entry with this title in the SelectValueFromList dialog and saves. */
    void pick(Activity a, String tag, String title) throws Exception {
        DialogFragment f = dialog(a, tag);
        ListView lv = f.getDialog().findViewById(R.id.lvMain);
        for (int i = 0; i < lv.getCount(); i++)
            if (lv.getItemAtPosition(i).toString().equals(title)) shadowOf(lv).performItemClick(i);
        press(f, R.id.btnSave);
    }

    void awaitJob() throws Exception {
        await(() -> AppHelper.wait_for == 0 && !AppHelper.batchUpdating);
    }
}
