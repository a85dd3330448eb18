/*
 * Checks that each context-menu item on a grid cell starts a matching intent: dial or SMS for the
 * phone column, a view intent for the web address, a mailto intent, and a typed view intent for a
 * file. The grid helper writes one set of values through SQL before the grid opens. startedIntent
 * then reads back what the grid last started and looks inside a chooser wrapper, so the assertions
 * see the real intent. Each check clicks its menu item first and then takes the started intent, so
 * clicks and reads must alternate.
 */
package com.dravolio.dbs3;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Phone, web, e-mail and file cells: each menu item starts the intent for the dialer, the SMS
 * app, the browser, the mail app or a viewer (the phone's part is to take the started intent).
 */
public class CellIntentsTest extends OtherAppsTest {

    /**
     * Adds two fields and then writes the same phone, web address, mail and file path into every
     * data1 row, since the update has no where clause; the address is a bound parameter so each
     * test can pass its own form.
     */
    private ShowDbGridTable grid(String website) throws Exception {
        Activity launcher = startLauncher();
        field(12, "mail", 15, 0);
        field(13, "file", 25, 0);
        sql("update data1 set value08='555-0199', value03=?, value12='jobs@example.org', value13='/sdcard/Docs/report.pdf'", website);
        return openGrid(launcher);
    }

    /** The intent the activity started last, the one inside if it was a chooser. */
    private Intent startedIntent(Activity activity) {
        // Each call takes the next started intent in start order, so one read must follow each
        // menu click.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // A chooser carries the real intent in EXTRA_INTENT; unwrapping it lets the checks read
        // action and data whether or not the grid wrapped them.
        return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    @Test
    public void gridCellsStartDialSmsBrowserMailAndViewer() throws Exception {
        ShowDbGridTable grid = grid("example.com/jobs");
        contextItem(cell(grid, 0, "value08"), "Call");
        // Intent has no value equality, so the toUri(0) strings are compared to check action and
        // data together.
        assertEquals(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:555-0199")).toUri(0), startedIntent(grid).toUri(0));
        contextItem(cell(grid, 0, "value08"), "Send SMS");
        Intent sms = startedIntent(grid);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:555-0199", sms.getDataString());
        assertEquals("Hello!", sms.getStringExtra("sms_body"));
        contextItem(cell(grid, 0, "value03"), "Open web site");
        assertEquals(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/jobs")).toUri(0), startedIntent(grid).toUri(0));
        contextItem(cell(grid, 0, "value12"), "Write an e-mail");
        Intent mail = startedIntent(grid);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getScheme());
        assertEquals("jobs@example.org", mail.getData().getSchemeSpecificPart());
        contextItem(cell(grid, 0, "value13"), "Open file");
        Intent file = startedIntent(grid);
        assertEquals(Intent.ACTION_VIEW, file.getAction());
        // The path becomes a file URI, and the expected type matches the .pdf ending.
        assertEquals("file:///sdcard/Docs/report.pdf", file.getDataString());
        assertEquals("application/pdf", file.getType());
    }

    @Test
    public void aWebAddressWithItsSchemeIsOpenedAsItIs() throws Exception {
        // The address already has a scheme, so it must be passed on unchanged, with nothing added
        // in front.
        ShowDbGridTable grid = grid("https://example.com/jobs");
        contextItem(cell(grid, 0, "value03"), "Open web site");
        assertEquals("https://example.com/jobs", startedIntent(grid).getDataString());
    }
}
