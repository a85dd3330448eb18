package com.dravolio.dbs3;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.dravolio.dbs3.ListDbsJobsTest.clickRow;
import static com.dravolio.dbs3.ListDbsJobsTest.ext;
import static com.dravolio.dbs3.ListDbsJobsTest.files;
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
        assertEquals(ext("A/B").getPath(), up.getText().toString());
        assertEquals("c.db", lv.getAdapter().getItem(0).toString());
        up.performClick();
        idle();
        assertEquals(ext("A").getPath(), up.getText().toString());
        clickRow(lv, "B");
        clickRow(lv, "notes.txt");
        b.findViewById(R.id.btnSave).performClick();
        assertTrue(!b.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error"));
        clickRow(lv, "c.db");
        b.findViewById(R.id.btnSave).performClick();
        assertTrue(b.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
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
        assertEquals("Directory is empty", lv.getAdapter().getItem(0).toString());
        clickRow(lv, "Directory is empty");
        b.findViewById(R.id.btnSave).performClick();
        assertTrue(b.isFinishing());
        Intent picked = shadowOf(b).getResultIntent();
        assertEquals(ext("Empty").getPath(), picked.getStringExtra("filePath"));
        assertEquals("", picked.getStringExtra("fileName"));
        menu(b, R.id.mnuHome);
        assertEquals(ListDbs.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
    }
}
