/*
 * Tests the picture screen, which opens on a long press of a grid cell of field value11; the test
 * itself plays the phone's camera, gallery, media store and print service. photoGrid registers
 * MediaStoreProvider under the media store authority, turns value11 into a picture field and opens
 * the grid. openPicture then long-presses a row's cell and returns the picture screen it started.
 * Pictures travel as files: MediaStoreProvider.content binds a content Uri to a file, writeJpeg
 * fills it, and stored gives the path a database save must produce. Static state in
 * MediaStoreProvider.images, PrintService and AppHelper carries what each job did back to the
 * assertions.
 */
package com.dravolio.dbs3;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CorrValuePicture: the picture of a cell, from the grid's picture field (long press). */
@Config(shadows = PictureJobsTest.PrintService.class)
public class PictureJobsTest extends OtherAppsTest {

    /** The camera's part: writes a small JPEG where it was asked to. */
    void writeJpeg(Uri uri, int width) throws Exception {
        // The height is always 30, so only the width tells pictures apart. Each test writes its
        // own width (40, 50, 60, 70, 80, 90) and later checks shown(...).getWidth() to prove which
        // picture reached the screen.
        Bitmap bitmap = Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        // The write goes through the app's content resolver, so the output stream supplier that
        // MediaStoreProvider.content registered for this Uri decides which file gets the bytes.
        try (OutputStream out = app().getContentResolver().openOutputStream(uri)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * The phone's media store: gives a content Uri for a scanned file (starting an intent with a
     * file Uri asks for one) and keeps the pictures saved to the gallery, each in a file.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * The list is static so tests can read it after the screen's inserts. onCreate, which runs
         * when photoGrid calls setupContentProvider, clears it, so each test starts with an empty
         * list.
         */
        static final List<ContentValues> images = new ArrayList<>();

        @Override public boolean onCreate() { images.clear(); return true; }

        /**
         * Answers the request for a scanned file. The file path arrives as the call's argument and
         * is bound to a content Uri whose id is the path's hashCode, so one path always gives the
         * same Uri. The Uri is returned under EXTRA_STREAM.
         */
        @Override public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, content(Uri.parse("content://media/external/file/" + path.hashCode()), new File(path)));
            return out;
        }
        /**
         * The values are copied before the test reads them. The n-th insert gets id n and is
         * backed by gallery<n>.jpg in the cache dir; the first save to the gallery therefore
         * writes gallery1.jpg, the file the gallery test checks.
         */
        @Override public Uri insert(Uri uri, ContentValues values) {
            images.add(new ContentValues(values));
            return content(ContentUris.withAppendedId(uri, images.size()), new File(getContext().getCacheDir(), "gallery" + images.size() + ".jpg"));
        }
        /**
         * Registers an input and an output stream supplier for the Uri, and each opens the file
         * anew on every request. IOException is rethrown unchecked because the supplier lambdas
         * cannot throw checked exceptions.
         */
        static Uri content(Uri uri, File file) {
            ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
            resolver.registerInputStreamSupplier(uri, () -> { try { return new FileInputStream(file); } catch (IOException e) { throw new RuntimeException(e); } });
            resolver.registerOutputStreamSupplier(uri, () -> { try { return new FileOutputStream(file); } catch (IOException e) { throw new RuntimeException(e); } });
            return uri;
        }
        /**
         * The remaining operations do nothing: update reports one row, query and getType return
         * null, and delete removes nothing.
         */
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 1; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    }

    /**
     * Order matters here. The provider is registered before the launcher starts. The field and any
     * extra records are written after the launcher starts and before openGrid, so the grid loads
     * them.
     */
    private ShowDbGridTable photoGrid(String... moreRecords) throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Activity launcher = startLauncher();
        // value11 becomes the field "photo" with type 14 and barcode 0; OtherAppsTest.field gives
        // it sort number 61 (50 + 11).
        field(11, "photo", 14, 0);
        for (String employer : moreRecords) record(employer);
        return openGrid(launcher);
    }

    /**
     * idle lets the activity start that the long press triggers complete before startedActivity
     * fetches it.
     */
    private CorrValuePicture openPicture(ShowDbGridTable grid, int row) {
        cell(grid, row, "value11").performLongClick();
        idle();
        return startedActivity(grid);
    }

    /**
     * The picture is the first child of the container. A missing drawable is returned as null,
     * which the delete and navigation tests read as "nothing shown".
     */
    private Bitmap shown(CorrValuePicture picture) {
        FrameLayout container = picture.findViewById(R.id.container);
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) container.getChildAt(0)).getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    /**
     * The path a database save must write: the record's guid and field number 11, as
     * photo_<guid>_11.jpg, under MyDBs_Data/images on external storage.
     */
    private File stored(String guid) {
        return new File(Environment.getExternalStorageDirectory(), "MyDBs_Data/images/photo_" + guid + "_11.jpg");
    }

    @Test
    public void takePhotoAndSaveItInDatabase() throws Exception {
        ShowDbGridTable grid = photoGrid();
        CorrValuePicture picture = openPicture(grid, 0);
        assertEquals("Boston Pizza", ((TextView) picture.findViewById(R.id.tvTitle)).getText().toString());

        menu(picture, R.id.mnuPhoto);
        // The camera is asked to write to the Uri in EXTRA_OUTPUT, so the test writes a 40-wide
        // JPEG there itself and then returns RESULT_OK with no data.
        Intent camera = shadowOf(picture).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        writeJpeg((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 40);
        shadowOf(picture).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
        assertEquals(40, shown(picture).getWidth());
        // A new photo counts as changed but not saved; the database save below must clear this
        // flag.
        assertTrue(AppHelper.photoChangedAndNotSaved);

        menu(picture, R.id.mnuSaveInDatabase);
        // The record list's first entry is the record whose cell was pressed, so its guid names
        // the stored file.
        String guid = MyDBsApp.getInstance().mListRecords0.get(0).guid;
        assertTrue(stored(guid).exists());
        assertFalse(AppHelper.photoChangedAndNotSaved);
        // With nothing unsaved, Back finishes the screen at once. The grid is then handed a
        // cancelled result for the picture screen, so it is in front again before its menu is
        // used.
        picture.onBackPressed();
        assertTrue(picture.isFinishing());
        shadowOf(grid).receiveResult(shadowOf(grid).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        menu(grid, R.id.mnuEditRecord);                 // the record screen shows the stored picture
        ShowDbRecordTable record = startedActivity(grid);
        TableLayout fields = record.findViewById(R.id.table);
        Bitmap shownInRecord = null;
        // Looks through the record rows for the value view tagged 2 that is an image view. Its
        // width of 40 proves the record screen loaded the file saved from the camera.
        for (int i = 0; i < fields.getChildCount(); i++)
            if (fields.getChildAt(i).findViewWithTag(2) instanceof mdbImageView)
                shownInRecord = ((BitmapDrawable) ((ImageView) fields.getChildAt(i).findViewWithTag(2)).getDrawable()).getBitmap();
        assertEquals(40, shownInRecord.getWidth());
    }

    /** The gallery's part: a picture of the given width that the picker hands back. */
    private Intent galleryAnswer(int width) throws Exception {
        // Each width gets its own file and Uri id 100 + width. For example, width 50 gives
        // picked50.jpg behind .../images/media/150, so repeated picks never collide.
        File file = new File(app().getCacheDir(), "picked" + width + ".jpg");
        Uri uri = MediaStoreProvider.content(Uri.parse("content://media/external/images/media/" + (100 + width)), file);
        writeJpeg(uri, width);
        return new Intent().setData(uri);
    }

    /**
     * Checks that the screen asks for any image through ACTION_GET_CONTENT, then returns the
     * gallery answer as RESULT_OK data.
     */
    private void pickFromGallery(CorrValuePicture picture, int width) throws Exception {
        menu(picture, R.id.mnuGetFromGallery);
        Intent pick = shadowOf(picture).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        shadowOf(picture).receiveResult(pick, Activity.RESULT_OK, galleryAnswer(width));
        idle();
    }

    @Test
    public void pickFromGallerySaveToGallerySendAndPrint() throws Exception {
        CorrValuePicture picture = openPicture(photoGrid(), 0);
        pickFromGallery(picture, 50);
        assertEquals(50, shown(picture).getWidth());

        menu(picture, R.id.mnuSaveInGallery);
        // A gallery save makes exactly one media store insert, named after the record's title, and
        // its bytes land in gallery1.jpg. Saving to the gallery does not count as a database save,
        // so the changed flag stays set.
        assertEquals(1, MediaStoreProvider.images.size());
        assertEquals("Boston Pizza", MediaStoreProvider.images.get(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertTrue(new File(app().getCacheDir(), "gallery1.jpg").length() > 0);
        assertTrue(AppHelper.photoChangedAndNotSaved);

        menu(picture, R.id.mnuSaveInDatabase);
        // Sending happens after the database save. The copy written as MyPhoto.jpg must be as long
        // as the stored file, and its Uri travels in EXTRA_STREAM.
        menu(picture, R.id.mnuSendPicture);
        Intent send = shadowOf(picture).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Boston Pizza", send.getStringExtra(Intent.EXTRA_SUBJECT));
        File sent = new File(Environment.getExternalStorageDirectory(), "MyPhoto.jpg");
        assertEquals(stored(MyDBsApp.getInstance().mListRecords0.get(0).guid).length(), sent.length());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        // The PrintService shadow keeps the job name and the adapter; the name must be the
        // record's title.
        menu(picture, R.id.mnuPrintPicture);
        assertEquals("Boston Pizza", PrintService.job);
        assertNotNull(PrintService.document);

        // A picked picture that cannot be opened leaves no recycled bitmap on the screen.
        menu(picture, R.id.mnuGetFromGallery);
        // gone.jpg is never written, so the returned file Uri points at no file.
        shadowOf(picture).receiveResult(shadowOf(picture).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(app().getCacheDir(), "gone.jpg"))));
        idle();
        // The check passes if nothing is shown or if the shown bitmap is not recycled; a recycled
        // bitmap on screen fails it.
        assertTrue(shown(picture) == null || !shown(picture).isRecycled());
    }

    @Test
    public void deletePictureAfterYesNo() throws Exception {
        ShowDbGridTable grid = photoGrid();
        // The cell's dataString_2 is used as the guid part of the stored path. The file is written
        // before the screen opens, so the screen finds a 60-wide picture already stored.
        File file = stored(cell(grid, 0, "value11").dataString_2);
        file.getParentFile().mkdirs();
        // Binding the file's Uri to the file lets writeJpeg write through the content resolver, as
        // the camera would.
        writeJpeg(MediaStoreProvider.content(Uri.fromFile(file), file), 60);
        CorrValuePicture picture = openPicture(grid, 0);
        assertEquals(60, shown(picture).getWidth());

        // Delete asks first: No keeps the file, Yes removes it and leaves nothing shown.
        menu(picture, R.id.mnuDelPicture);
        answer(picture, false);
        assertTrue(file.exists());
        menu(picture, R.id.mnuDelPicture);
        answer(picture, true);
        assertFalse(file.exists());
        assertNull(shown(picture));
    }

    @Test
    public void nextPreviousAndBackAskToSaveAChangedPicture() throws Exception {
        // One extra record is added, so rows 0 and 1 exist for Next and Previous.
        ShowDbGridTable grid = photoGrid("Acme");
        CorrValuePicture picture = openPicture(grid, 0);
        List<KeyFieldsForRecord> rows = MyDBsApp.getInstance().mListRecords0;
        TextView title = picture.findViewById(R.id.tvTitle);
        assertEquals(rows.get(0).valueFirstVisibleColumn, title.getText().toString());
        // Previous on the first row stays at row 0. Nothing has changed yet, so no question is
        // asked.
        menu(picture, R.id.mnuPrevious);
        assertEquals(0, AppHelper.nRowForCorrPicture);

        pickFromGallery(picture, 70);
        menu(picture, R.id.mnuNext);
        answer(picture, false);                         // No: moves on, nothing saved
        assertEquals(1, AppHelper.nRowForCorrPicture);
        assertEquals(rows.get(1).valueFirstVisibleColumn, title.getText().toString());
        // No throws the pick away: row 0 gets no stored file, and the next row shows no picture.
        assertFalse(stored(rows.get(0).guid).exists());
        assertNull(shown(picture));

        pickFromGallery(picture, 80);
        menu(picture, R.id.mnuPrevious);
        answer(picture, true);                          // Yes: saves and stays
        // Yes saves the picked picture to the current row 1 and does not move to row 0.
        assertEquals(1, AppHelper.nRowForCorrPicture);
        assertTrue(stored(rows.get(1).guid).exists());
        menu(picture, R.id.mnuNext);
        assertEquals(1, AppHelper.nRowForCorrPicture);

        pickFromGallery(picture, 90);
        picture.onBackPressed();
        answer(picture, false);                         // No: leaves without saving
        assertTrue(picture.isFinishing());
        // The grid is handed a cancelled result for the picture screen. Its corrected-cell id must
        // then be the data_id of row 1, the last record shown.
        shadowOf(grid).receiveResult(shadowOf(grid).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(rows.get(1).data_id, AppHelper.correctedCell_dataId);
    }

    /** The phone's print service: takes the job that PrintHelper hands over. */
    @Implements(PrintManager.class)
    public static class PrintService {
        /**
         * Static fields keep the latest print request so the test can read it after the menu call.
         */
        static String job;
        static PrintDocumentAdapter document;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            job = name;
            document = adapter;
            return null;
        }
    }
}
