package com.dravolio.dbs3;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the host's part (granted permissions, the launcher, started activities
 * built as the phone would, background jobs waited for) and ways to read what a screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Grants the permissions the app asks for and starts the manifest's launcher activity. */
    protected Activity startLauncher() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(main, 0);
        Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
        idle();
        return activity;
    }

    /** Runs what is posted to the main thread. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds, while background jobs go on (at most 20 s). */
    protected void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("condition not reached");
    }

    /** Builds the activity that the given one started last, as the phone would, and resumes it. */
    protected <T extends Activity> T startedActivity(Activity from) {
        return this.<T>started(from).get();
    }

    /** Like startedActivity, keeping the controller to drive the activity's later life. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
            idle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected boolean menu(Activity activity, int itemId) {
        boolean result = activity.onOptionsItemSelected(new RoboMenuItem(itemId));
        idle();
        return result;
    }

    protected String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), out);
    }

    /** Waits until the activity has started another one (a background job may start it), then builds it. */
    protected <T extends Activity> T awaitStarted(Activity from) throws Exception {
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return startedActivity(from);
    }

    /** Hands the finished activity's result to the one that started it, as the phone does. */
    protected void returnResult(Activity from, Activity started) {
        assertTrue(started.isFinishing());
        shadowOf(from).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        idle();
    }

    /** The dialog fragment shown with this tag, or null. */
    @SuppressWarnings("unchecked")
    protected <T extends DialogFragment> T shownDialog(Activity a, String tag) {
        idle();
        return (T) a.getFragmentManager().findFragmentByTag(tag);
    }

    /** The dialog fragment shown with this tag; there must be one. */
    protected <T extends DialogFragment> T dialog(Activity a, String tag) {
        T f = shownDialog(a, tag);
        assertNotNull("no dialog " + tag, f);
        return f;
    }

    /** The filter dialog's row of the field with this name. */
    protected TableRow filterRow(DialogFragment f, String name) {
        TableLayout t = f.getDialog().findViewById(R.id.table);
        for (int i = 0; i < t.getChildCount(); i++)
            if (((TextView) t.getChildAt(i).findViewWithTag(1)).getText().toString().equals(name)) return (TableRow) t.getChildAt(i);
        throw new AssertionError("no filter row " + name);
    }

    /** Types a value into the filter dialog's row of the field with this name. */
    protected void filterValue(DialogFragment f, String name, String value) {
        ((EditText) filterRow(f, name).findViewWithTag(3)).setText(value);
    }

    /** Clicks the dialog's view with this id. */
    protected void press(DialogFragment f, int id) {
        f.getDialog().findViewById(id).performClick();
        idle();
    }

    /** Types into the text dialog shown (either of its two layouts) and presses Save. */
    protected void enterText(Activity a, String text) {
        Dialog d = dialog(a, "input dialog").getDialog();
        View autocomplete = d.findViewById(R.id.txtValue);
        ((TextView) (autocomplete != null ? autocomplete : d.findViewById(R.id.etValue))).setText(text);
        d.findViewById(R.id.btnSave1).performClick();
        idle();
    }

    /** Presses Yes (true) or No in the yes/no dialog shown. */
    protected void answer(Activity a, boolean yes) {
        AlertDialog d = (AlertDialog) dialog(a, "yes/no dialog").getDialog();
        d.getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
    }

    /** Picks the entry with this title in the list dialog shown with this tag, types the precision if given, and saves. */
    protected void pick(Activity a, String tag, String title, String precision) {
        Dialog d = dialog(a, tag).getDialog();
        ListView lv = d.findViewById(R.id.lvMain);
        int pos = -1;
        for (int i = 0; i < lv.getCount(); i++)
            if (lv.getItemAtPosition(i).toString().equals(title)) pos = i;
        assertTrue("no item " + title, pos >= 0);
        lv.performItemClick(null, pos, pos);
        if (precision != null) ((TextView) d.findViewById(R.id.etPrecision)).setText(precision);
        d.findViewById(R.id.btnSave).performClick();
        idle();
    }

    /** Long-presses the view as the phone does and picks the entry with this title in the context menu it opens. */
    protected void contextItem(View v, String title) {
        assertTrue(v.performLongClick());
        pickItem(title);
    }

    /** Picks the entry with this title in the menu now shown (a context menu or a list of choices). */
    protected void pickItem(String title) {
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no menu", menu);
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (title.equals(String.valueOf(items.getItem(i)))) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        fail("no menu item " + title);
    }

    protected DBAdapter db() {
        return new DBAdapter(app()).open();
    }

    /** Runs a statement on the app's database (data prepared as if entered before). */
    protected void sql(String statement, Object... args) {
        DBAdapter db = db();
        db.db.execSQL(statement, args);
        db.close();
    }

    /** The value the app's database holds in this record's column. */
    protected String value(long dataId, String column) throws Exception {
        DBAdapter db = db();
        try {
            return db.getValue(dataId, column);
        } finally {
            db.close();
        }
    }

    /** What the query gives on the app's database, columns joined by "," and rows by "|". */
    protected String query(String sql) {
        return query(sql, ",", "|");
    }

    protected String query(String sql, String columnSeparator, String rowSeparator) {
        DBAdapter db = db();
        Cursor c = db.getCustomCursor(sql);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            for (int j = 0; j < c.getColumnCount(); j++)
                out.append(j > 0 ? columnSeparator : i > 0 ? rowSeparator : "").append(c.getString(j));
        }
        c.close();
        db.close();
        return out.toString();
    }
}
