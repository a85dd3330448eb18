package com.dravolio.dbs3;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers of the grid tests: a sample database with one column of each kind the grid shows, the
 * grid opened from the launcher, its cells, menus and dialogs.
 */
public abstract class GridTest extends AppTest {
    ListDbs launcher;
    ActivityController<ShowDbGridTable> gridCtl;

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
        gridCtl = started(launcher);
        return gridCtl.get();
    }

    /** The fixture's "Jobs" grid. */
    ShowDbGridTable jobsGrid() throws Exception {
        fixture();
        return openGrid("Jobs");
    }

    TableLayout table(Activity grid) {
        return grid.findViewById(R.id.table);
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

    void awaitJob() throws Exception {
        await(() -> AppHelper.wait_for == Constants.WAIT_FOR_NOTHING && !AppHelper.batchUpdating);
    }
}
