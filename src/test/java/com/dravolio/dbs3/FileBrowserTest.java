/*
 * Exercises the file browser, started either from a launcher storage item or directly with start
 * extras. It walks folders by clicking rows and the Up button and makes a choice with Save. The
 * checks cover Up's label, which shows the current path, the rows listed, and the filePath and
 * fileName extras of the result, or a cancelled result when Up goes past the top. Row helpers come
 * from ListDbsJobsTest, and the files live under paths built by ext.
 */
package com.dravolio.dbs3;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.dravolio.dbs3.ListDbsJobsTest.clickRow;
import static com.dravolio.dbs3.ListDbsJobsTest.ext;
import static com.dravolio.dbs3.ListDbsJobsTest.files;
import static com.dravolio.dbs3.ListDbsJobsTest.rowOf;
import static com.dravolio.dbs3.ListDbsJobsTest.rowView;
import static com.dravolio.dbs3.ListDbsJobsTest.storageItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The file browser as the databases list opens it. */
public class FileBrowserTest extends AppTest {

    @Test
    public void walksIntoAndUpFoldersAndPicksADatabaseFile() throws Exception {
        Activity a = startLauncher();
        File db = ListDbsJobsTest.copyOfDb("A/B/c.db");
        ListDbsJobsTest.writeFile(ext("A/B/notes.txt"));
        storageItem(a, 4);
        FileBrowserActivity b = startedActivity(a);
        ListView lv = files(b);
        Button up = (Button) b.findViewById(R.id.upDirectoryButton);
        clickRow(lv, "A");
        clickRow(lv, "B");
        // After entering A and then B, Up's label shows the path of the current folder, and the
        // listing shows c.db.
        assertEquals(ext("A/B").getPath(), up.getText().toString());
        assertEquals("c.db", lv.getAdapter().getItem(0).toString());
        up.performClick();
        idle();
        assertEquals(ext("A").getPath(), up.getText().toString());
        clickRow(lv, "B");
        clickRow(lv, "notes.txt");
        // A text file can be selected, but Save rejects it with an error toast and leaves the
        // browser open.
        b.findViewById(R.id.btnSave).performClick();
        assertTrue(!b.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error"));
        clickRow(lv, "c.db");
        b.findViewById(R.id.btnSave).performClick();
        assertTrue(b.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
        // filePath holds the full path and fileName only its last segment.
        assertEquals(db.getPath(), shadowOf(b).getResultIntent().getStringExtra("filePath"));
        assertEquals("c.db", shadowOf(b).getResultIntent().getStringExtra("fileName"));
        // Up at the storage root closes the browser with no choice.
        storageItem(a, 4);
        FileBrowserActivity b2 = startedActivity(a);
        b2.findViewById(R.id.upDirectoryButton).performClick();
        assertTrue(b2.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(b2).getResultCode());
    }

    @Test
    public void picksAnEmptyFolderNotItsPlaceholderAndGoesHome() throws Exception {
        Activity a = startLauncher();
        ext("Empty").mkdirs();
        storageItem(a, 3);
        FileBrowserActivity b = startedActivity(a);
        ListView lv = files(b);
        clickRow(lv, "Empty");
        // An empty folder lists one placeholder row.
        assertEquals("Directory is empty", lv.getAdapter().getItem(0).toString());
        // Clicking the placeholder selects the folder itself, so the result carries the folder's
        // path and an empty fileName.
        clickRow(lv, "Directory is empty");
        b.findViewById(R.id.btnSave).performClick();
        assertTrue(b.isFinishing());
        Intent picked = shadowOf(b).getResultIntent();
        assertEquals(ext("Empty").getPath(), picked.getStringExtra("filePath"));
        assertEquals("", picked.getStringExtra("fileName"));
        // Home starts the databases list.
        menu(b, R.id.mnuHome);
        assertEquals(ListDbs.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
    }

    /** Started as the grid starts it after a folder was picked for a CSV file and its naming was cancelled. */
    private FileBrowserActivity browser(String startDirectory, String startFile) {
        // Builds the start intent by hand: the select-file action, a start folder, a path to
        // preselect and folder choice allowed; setup then runs the whole lifecycle.
        Intent start = new Intent(Constants.INTENT_ACTION_SELECT_FILE, null, app(), FileBrowserActivity.class)
                .putExtra("startDirectory", startDirectory).putExtra("startDirectoryFile", startFile).putExtra("allowSelDir", true);
        return Robolectric.buildActivity(FileBrowserActivity.class, start).setup().get();
    }

    @Test
    public void startsOnAFolderRowWithoutEnteringItAndUpStopsAtTheTop() throws Exception {
        startLauncher();
        ext("CSV").mkdirs();
        // The start folder is CSV's parent and CSV is preselected, so the list opens on the parent
        // instead of entering CSV, and Save returns the folder itself.
        FileBrowserActivity b = browser(ext("CSV").getParent() + "/", ext("CSV").getPath());
        ListView lv = files(b);
        rowView(lv, rowOf(lv, "CSV"));                  // the preselected row is drawn
        b.findViewById(R.id.btnSave).performClick();
        assertEquals(ext("CSV").getPath(), shadowOf(b).getResultIntent().getStringExtra("filePath"));
        // Started outside the storage, Up walks to the top of the file system and then closes.
        File outside = new File(app().getCacheDir(), "x");
        outside.mkdirs();
        FileBrowserActivity up = browser(outside.getPath(), "");
        // At most 40 presses, a bound on folder depth that ends the loop even if the browser stays
        // open.
        for (int i = 0; i < 40 && !up.isFinishing(); i++) up.findViewById(R.id.upDirectoryButton).performClick();
        assertTrue(up.isFinishing());
    }
}
