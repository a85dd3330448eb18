/*
 * Lets the user view, replace, store, send, print and delete a picture attached to one cell of a
 * database record. The picture for the current row and column is read from a file under images/ in
 * the database directory into a ScrollableImageView, and matchImageBitmap fits it to the screen. A
 * new picture comes from the camera, which writes to MyPhoto.jpg in external storage, or from a
 * gallery pick. onActivityResult shows it and marks it unsaved in
 * AppHelper.photoChangedAndNotSaved until saveImage writes it as JPEG. Shared AppHelper fields
 * (which list is used, row indices, file name and yesNoRunForWhat) link the menu handlers with
 * onFinishYesNoDialog, which acts on the answer to the question set up before each dialog is
 * shown.
 */
package com.dravolio.dbs3;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.print.PrintHelper;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implementing the listener lets YesNoDialogFragment call onFinishYesNoDialog back on this
 * activity with the user's answer.
 */
public class CorrValuePicture extends AppCompatActivity implements YesNoDialogFragment.YesNoDialogListener{

    private ScrollableImageView imageView;
    /**
     * Bitmap currently shown. readImage and onActivityResult recycle it before replacing it, and
     * saveImage, printImage and saveImageInGallery reassign it from the view's drawable.
     */
    private Bitmap bitmap;
    private TextView tvTitle;
    /**
     * Reused by matchImageBitmap on every fit, so it only ever holds the latest uniform scale.
     */
    Matrix matrix = new Matrix();
    /**
     * onActivityResult acts only on codes 1 and 2 with RESULT_OK. Code 2 is also passed as the
     * permission request code in onCreate.
     */
    private static final int REQUEST_CODE_GALLERY      = 1;
    private static final int REQUEST_CODE_PHOTO      = 2;
    /**
     * Passed with the send intent, but onActivityResult has no branch for it, so the mail result
     * is ignored.
     */
    private static final int REQUEST_CODE_SEND = 3;   //с получением возврата результата от вызываемого Activity

    /**
     * Text of the record's first visible column. It serves as the on-screen title, mail subject,
     * print job name and gallery title, and stays empty until readImage finds a row index of 0 or
     * more.
     */
    private String titlePicture = "";
    private String column_rus_name;
    /**
     * Name of the calling screen from the intent extras. Only "ShowDbGridTable", compared ignoring
     * case, keeps the Next and Previous items.
     */
    private String startFrom;
    private CoordinatorLayout coordinatorLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        column_rus_name = intent.getStringExtra("column_rus_name");
        startFrom = intent.getStringExtra("startFrom");

        setContentView(R.layout.corr_value_picture);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The view is built in code and added to the container at full size rather than inflated
        // from the layout.
        imageView = new ScrollableImageView(this);

        imageView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        ViewGroup container = (ViewGroup) findViewById(R.id.container);
        container.addView(imageView);

        tvTitle = (TextView)findViewById(R.id.tvTitle);
        // The activity title shows the column name, while tvTitle later shows the record's value
        // from readImage.
        setTitle(column_rus_name);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCamera();
            }
        });

        //если может обрабатывать событие, то обработает немедленно, иначе попросит permission
        if (SomeUsefulFunctions.verifyPermissions(this, true, true, true, false, false, false, false, REQUEST_CODE_PHOTO)) {
            readImage();
        }
    }

    /**
     * Only the first grant result is checked and the request code is not, so any denied or empty
     * result, such as a cancelled prompt, closes the screen because the picture could not be read.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //REQUEST_CODE_PHOTO
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            readImage();
        else //no permission to read SD Card, so close activity
            finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_corr_value_picture, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Callers other than the grid table have no record list to step through, so navigation is
        // hidden for them.
        if (startFrom.compareToIgnoreCase("ShowDbGridTable") != 0) {
            menu.findItem(R.id.mnuPrevious).setVisible(false);
            menu.findItem(R.id.mnuNext).setVisible(false);
        }

        // The system printing framework that PrintHelper relies on arrived in API 19, so the print
        // item is hidden below it.
        if (AppHelper.sdkVersion < 19)
            menu.findItem(R.id.mnuPrintPicture).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each item dispatches to one helper, and the superclass handler is still called at the
        // end whichever branch ran.
        if (item.getItemId() == R.id.mnuGetFromGallery) {
            pickImage();
        } else if (item.getItemId() == R.id.mnuPhoto) {
            startCamera();
        } else if (item.getItemId() == R.id.mnuSaveInDatabase) {
            saveImage();
        } else if (item.getItemId() == R.id.mnuSaveInGallery) {
            saveImageInGallery();
        } else if (item.getItemId() == R.id.mnuDelPicture) {
            removePicture();
        } else if (item.getItemId() == R.id.mnuSendPicture) {
            sendImage();
        } else if (item.getItemId() == R.id.mnuPrintPicture) {
            printImage();
        } else if (item.getItemId() == R.id.mnuHelp) {
            AppHelper.itemForHelpAsset = "CorrValuePicture";
            FragmentManager fragmentManager = getFragmentManager();
            ShowHelp helpFragment = new ShowHelp();
            helpFragment.show(fragmentManager, "show help");    //вызов диалога (фрагмента)
        } else if (item.getItemId() == R.id.mnuNext || item.getItemId() == R.id.mnuPrevious) {
            // for_value_number 0 selects mListRecords0 with index nRowForCorrPicture, and any
            // positive value selects mListRecords with nRowForCorrPicture1. kRows is the size of
            // the chosen list.
            int kRows;
            if (AppHelper.for_value_number == 0)
                kRows = MyDBsApp.getInstance().mListRecords0.size();
            else {
                kRows = MyDBsApp.getInstance().mListRecords.size();
            }

            // The four empty branches swallow Next on the last row and Previous on the first. With
            // kRows 5, Next at index 4 does nothing, and Previous at index 0 does nothing.
            if (AppHelper.for_value_number == 0 && item.getItemId() == R.id.mnuNext && AppHelper.nRowForCorrPicture >= kRows-1) {
            } else if (AppHelper.for_value_number == 0 && item.getItemId() == R.id.mnuPrevious && AppHelper.nRowForCorrPicture <= 0) {
            } else if (AppHelper.for_value_number > 0 && item.getItemId() == R.id.mnuNext && AppHelper.nRowForCorrPicture1 >= kRows-1) {
            } else if (AppHelper.for_value_number > 0 && item.getItemId() == R.id.mnuPrevious && AppHelper.nRowForCorrPicture1 <= 0) {
            } else {
                // An unsaved picture would be lost by moving, so the user is asked first.
                // yesNoRunForWhat 2 (Next) or 3 (Previous) tells onFinishYesNoDialog which way to
                // step if the answer is No.
                if (AppHelper.photoChangedAndNotSaved) { //запрос сохранения в Database
                    FragmentManager fragmentManager = getFragmentManager();
                    YesNoDialogFragment yesnoDialog = new YesNoDialogFragment(); //create an instance not to exist in dual instances
                    yesnoDialog.setCancelable(false);
                    yesnoDialog.setDialogTitle(getResources().getString(R.string.mnuSaveInDatabase));
                    AppHelper.yesNoRunForWhat = (item.getItemId() == R.id.mnuNext) ?(byte)2:(byte)3;
                    yesnoDialog.show(fragmentManager, "yes/no dialog");
                } else { //скорее всего значение не менялось
                    // The index moves by one and the new row's picture is loaded, so index 2 with
                    // Next becomes 3.
                    if (AppHelper.for_value_number == 0 && item.getItemId() == R.id.mnuNext)
                        AppHelper.nRowForCorrPicture++;
                    else if (AppHelper.for_value_number == 0 && item.getItemId() == R.id.mnuPrevious)
                        AppHelper.nRowForCorrPicture--;
                    else if (AppHelper.for_value_number > 0 && item.getItemId() == R.id.mnuNext)
                        AppHelper.nRowForCorrPicture1++;
                    else if (AppHelper.for_value_number > 0 && item.getItemId() == R.id.mnuPrevious)
                        AppHelper.nRowForCorrPicture1--;

                    readImage();
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The refit is posted to the view's queue, so it reads the display metrics of the new
        // orientation when it runs.
        matchImageBitmap();
        super.onConfigurationChanged(newConfig);
    }

    //---------------------------------AddFile---------------------------------------------------------
    private void startCamera() {
        // Intent вызывает родную камеру и получаем результат.
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        // Временный путь
        File photoFile = new File(Environment.getExternalStorageDirectory(), "MyPhoto.jpg");
        // Конвертируем путь в Uri. Он нужен камере для сохранения полноценной фотки.
        Uri outputFileUri = Uri.fromFile( photoFile );
        // Добавляем Uri в намерение
        intent.putExtra( MediaStore.EXTRA_OUTPUT, outputFileUri );
        // The camera writes the full-size shot to the fixed MyPhoto.jpg, and onActivityResult
        // reads that path rather than the returned intent. copyFilePhotoToSD writes to the same
        // file, so sending overwrites the last camera shot.
        startActivityForResult( intent, REQUEST_CODE_PHOTO);
    }

    /**
     * Only asks for confirmation. yesNoRunForWhat 0 makes onFinishYesNoDialog call delImage on
     * Yes.
     */
    private void removePicture() {
        FragmentManager fragmentManager = getFragmentManager();
        YesNoDialogFragment yesnoDialog = new YesNoDialogFragment();
        yesnoDialog.setCancelable(false);
        yesnoDialog.setDialogTitle(getResources().getString(R.string.delPhoto));
        AppHelper.yesNoRunForWhat = 0;
        yesnoDialog.show(fragmentManager, "yes/no dialog");
    }

    //вызывается по ответу YesNoDialogFragment, удаляет с диска и очищает imageView
    public void delImage(){
        // The path is built from the database directory, images/ and AppHelper.nameFile, the same
        // name readImage set. The snackbar appears only if the file existed, but the view is
        // cleared in either case.
        try {
            StringBuilder strp = new StringBuilder();
            strp.append( MyDBsApp.getInstance().getPathDirDb());
            strp.append( "images/");
            strp.append(AppHelper.nameFile);
            File fl = new File(strp.toString());
            if (fl.exists()) {
                fl.delete();
                strp.delete(0, strp.length());
                strp.append(getResources().getString(R.string.file_deleting));
                strp.append(" ");
                strp.append(AppHelper.nameFile);
                Snackbar snackbar = Snackbar.make(coordinatorLayout, strp.toString(), Snackbar.LENGTH_SHORT);
                snackbar.show();
            }
            imageView.setImageBitmap(null);
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    //при отправке на email по mnuSendPicture
    private boolean copyFilePhotoToSD(){
        // Copies the stored picture to MyPhoto.jpg in external storage so a mail app can attach
        // it. Any failure, including a missing source file, shows a toast and returns false, and
        // sendImage then does nothing.
        boolean codeReturn = true;
        String pathDirDb = MyDBsApp.getInstance().getPathDirDb();
        String nameFile = AppHelper.nameFile;

        File filePhoto = new File(pathDirDb + "images/" + nameFile);
        File fileToSend = new File(Environment.getExternalStorageDirectory(), "MyPhoto.jpg");
        try {
            InputStream in = new FileInputStream(filePhoto);
            OutputStream out = new FileOutputStream(fileToSend);

            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of file, so the loop stops there. The buffer moves 1024 bytes
            // per pass.
            while ((len = in.read(buf)) > 0)
                out.write(buf, 0, len);

            in.close();
            out.close();
        } catch (FileNotFoundException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            codeReturn = false;
        } catch (IOException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            codeReturn = false;
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            codeReturn = false;
        }
        return codeReturn;
    }

    /**
     * Prints what the view shows rather than the stored file, so an unsaved new picture prints
     * too. The job is named titlePicture, and SCALE_MODE_FIT keeps the whole picture on the page.
     */
    void printImage() {
        PrintHelper photoPrinter = new PrintHelper(this);
        photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
        BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
        // An empty view has no drawable, and printing is then silently skipped.
        if (drawable == null)
            return;
        bitmap = drawable.getBitmap();
        if (bitmap != null)
            photoPrinter.printBitmap(titlePicture, bitmap);
    }

    public void sendImage() {
        // The stored file is first copied to external storage. The exists check guards the intent
        // so it is only built when the copy is present.
        if (copyFilePhotoToSD()==true) {
            try {
                File photoFile = new File(Environment.getExternalStorageDirectory(), "MyPhoto.jpg");
                if (photoFile.exists()) {
                    // ACTION_SEND carries titlePicture as subject, the word Photo as body and the
                    // file URI as attachment. The chooser and mail app come from the system.
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("plain/text");
                    i.putExtra(android.content.Intent.EXTRA_SUBJECT, titlePicture);
                    i.putExtra(android.content.Intent.EXTRA_TEXT, "Photo");
                    i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photoFile));
                    startActivityForResult(i, REQUEST_CODE_SEND);
                }
            } catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // установка картинки в поле
    public void pickImage() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_CODE_GALLERY);
    }

    //чтение фото из каталога на SD-карте
    public void readImage() {
        // Reloading discards any unsaved picture, so the flag is cleared first and stays false
        // even if the read below fails.
        AppHelper.photoChangedAndNotSaved = false;
        try {
            // The old bitmap is recycled before it is replaced, because the field is reassigned
            // below. matchImageBitmap also reads this field. The view lets go of it first, so a
            // failed read leaves no recycled bitmap to draw.
            if (bitmap != null) {
                imageView.setImageBitmap(null);
                bitmap.recycle();
            }
            StringBuilder strpImages = new StringBuilder();
            strpImages.append(MyDBsApp.getInstance().getPathDirDb() );
            strpImages.append( "images");
            File imageFiles = new File(strpImages.toString());
            // Creating the folder here also ensures saveImage finds it for the current database.
            if (!imageFiles.exists()) {
                imageFiles.mkdirs();
            }
            strpImages.append( "/" );
            // The file name comes from the row guid and the edited column name, so every row and
            // column pair has its own file under images/. delImage and saveImage use this name as
            // set here. A record opened with no list position (-1) keeps the name its screen set.
            if (AppHelper.for_value_number == 0 && AppHelper.nRowForCorrPicture >= 0){
                AppHelper.nameFile = SomeUsefulFunctions.createNamePhotoFile1(
                        MyDBsApp.getInstance().mListRecords0.get(AppHelper.nRowForCorrPicture).guid,
                        AppHelper.correctedCell_column_name);
            } else if (AppHelper.for_value_number > 0 && AppHelper.nRowForCorrPicture1 >= 0) {
                AppHelper.nameFile = SomeUsefulFunctions.createNamePhotoFile1(
                        MyDBsApp.getInstance().mListRecords.get(AppHelper.nRowForCorrPicture1).guid,
                        AppHelper.correctedCell_column_name);
            }
            strpImages.append(AppHelper.nameFile);
            File pictureFile = new File(strpImages.toString());
            // A missing file is the normal case for a cell with no picture yet, and it leaves the
            // view empty.
            if (pictureFile.exists()) {
                InputStream in = new FileInputStream(MyDBsApp.getInstance().getPathDirDb() + "images/" + AppHelper.nameFile);
                BufferedInputStream buf = new BufferedInputStream(in);
                // The whole file is read into one array, sized by the bytes the stream reports as
                // available, and decoded in a single call at full resolution.
                byte[] bMapArray = new byte[buf.available()];
                buf.read(bMapArray);
                bitmap = BitmapFactory.decodeByteArray(bMapArray, 0, bMapArray.length);
                imageView.setImageBitmap(bitmap);
                if (in != null) {
                    in.close();
                }
                if (buf != null) {
                    buf.close();
                }
                // The fit is applied only after the new bitmap is set on the view, because it
                // reads the bitmap field for its size.
                matchImageBitmap();
            } else {
                imageView.setImageBitmap(null);
            }
        } catch (Exception e) {
            // After a failed read the title below is still updated, so the header always matches
            // the current row.
            Toast.makeText(this, "Error: \n" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        // The title uses the same list and index as the file name. With index -1 titlePicture
        // keeps its earlier value.
        if (AppHelper.for_value_number == 0 && AppHelper.nRowForCorrPicture >= 0) {
            titlePicture = MyDBsApp.getInstance().mListRecords0.get(AppHelper.nRowForCorrPicture).valueFirstVisibleColumn;
        } else if (AppHelper.for_value_number > 0 && AppHelper.nRowForCorrPicture1 >= 0) {
            titlePicture = MyDBsApp.getInstance().mListRecords.get(AppHelper.nRowForCorrPicture1).valueFirstVisibleColumn;
        }
        tvTitle.setText(titlePicture);
    }

    // вписывает картинку в экран и сбрасывает прокрутку
    private void matchImageBitmap(){
        // Posting runs the fit on the UI thread after pending layout. The scale is taken from the
        // screen metrics, not the view size.
        imageView.post(new Runnable() {
            public void run() {
                if (bitmap != null && bitmap.getWidth() > 0) {
                    // Ориентация может меняется
                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                    int widthOfScreenPx = dm.widthPixels;
                    int heightOfScreenPx = dm.heightPixels;
                    float scaleX = widthOfScreenPx / (float)bitmap.getWidth();
                    float scaleY = heightOfScreenPx / (float)bitmap.getHeight();
                    // The smaller ratio keeps the whole picture visible. A 4000x3000 bitmap on a
                    // 1080x1920 screen gives scaleX 0.27 and scaleY 0.64, so 0.27 is used and the
                    // image is 1080x810.
                    float scale1 = Math.min(scaleX, scaleY);
                    // The view's scale field gets the same factor as the matrix, so both agree on
                    // the drawn size.
                    imageView.scale = scale1;
                    matrix.setScale(scale1, scale1);
                    imageView.setImageMatrix(matrix);
                    // Scrolling by minus the current offset with duration 0 returns the scroller
                    // to 0,0 at once. An offset of 300,120 becomes a move of -300,-120.
                    imageView.overScroller.startScroll(imageView.overScroller.getCurrX(), imageView.overScroller.getCurrY(), -imageView.overScroller.getCurrX(), -imageView.overScroller.getCurrY(), 0);
                    ViewCompat.postInvalidateOnAnimation(imageView);
                }
            }
        });
    }

    /**
     * Saves whatever the view displays, overwriting images/nameFile as JPEG at quality 100. The
     * unsaved flag is cleared only after the write and snackbar succeed.
     */
    private void saveImage(){
        // в папку приложения на sd-карте
        try {
            File imageFiles = new File(MyDBsApp.getInstance().getPathDirDb() + "images");
            if (!imageFiles.exists()) {
                imageFiles.mkdirs();
            }
            BitmapDrawable drawable = (BitmapDrawable)imageView.getDrawable();
            bitmap = drawable.getBitmap();
            if (bitmap != null) {
                FileOutputStream outStream = new FileOutputStream(MyDBsApp.getInstance().getPathDirDb() + "images/"+AppHelper.nameFile);
                //quality 0-100
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                outStream.close();
                StringBuilder strp = new StringBuilder();
                strp.append(getResources().getString(R.string.savedInFile));
                strp.append(" ");
                strp.append(AppHelper.nameFile);
                Snackbar snackbar = Snackbar.make(coordinatorLayout, strp.toString(), Snackbar.LENGTH_SHORT);
                snackbar.show();
                AppHelper.photoChangedAndNotSaved = false;
            }
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * MediaStore.Images.Media.insertImage adds a copy to the device's media store, titled
     * titlePicture with an empty description. The unsaved flag stays set because the database file
     * is not written.
     */
    public void saveImageInGallery() {
        try {
            BitmapDrawable drawable = (BitmapDrawable)imageView.getDrawable();
            bitmap = drawable.getBitmap();
            if (bitmap != null) {
                MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, titlePicture, "");
                Snackbar snackbar = Snackbar.make(coordinatorLayout, getResources().getString(R.string.savedInGallery), Snackbar.LENGTH_SHORT);
                snackbar.show();
            }
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // Вызывается при получении результата от соответствующиего Activity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) // resultCode - код полученного результата,
    {
        // Cancelled results and the send request fall through and leave the view unchanged.
        if ((requestCode == REQUEST_CODE_GALLERY || requestCode == REQUEST_CODE_PHOTO) && (resultCode == Activity.RESULT_OK)) {

            // временное фото, в которое камера сохраняет снимок
            File photoFile = new File(Environment.getExternalStorageDirectory(), "MyPhoto.jpg");

            // Конвертируем путь в Uri. Он нужен камере для сохранения полноценной фотки.
            Uri outputFileUri = Uri.fromFile( photoFile );

            try {
                // The old bitmap is released from the view before it is recycled, so the view
                // never draws a recycled bitmap.
                if (bitmap != null) {
                    imageView.setImageBitmap(null);
                    bitmap.recycle();
                }

                Uri pictureGetFromUri;
                // A gallery pick supplies its Uri in the returned data, while the camera result is
                // read from the fixed file given at launch.
                if (requestCode == REQUEST_CODE_GALLERY) {
                    pictureGetFromUri = intent.getData(); //Uri
                } else {
                    pictureGetFromUri = outputFileUri; //Uri
                }
                InputStream stream = getContentResolver().openInputStream(pictureGetFromUri);
                // Both sources are decoded the same way from a content resolver stream at full
                // size.
                bitmap = BitmapFactory.decodeStream(stream);

                stream.close();

                 imageView.setImageBitmap(bitmap);
                 matchImageBitmap();
                 // Set only after a successful decode, so back and row navigation will ask whether
                 // to save to the database.
                 AppHelper.photoChangedAndNotSaved = true;
            }
            catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    //обработка ответа диалога Да/Нет
    @Override
    public void onFinishYesNoDialog(boolean state) {
        // 0 is delete, 1 is back, 2 is Next and 3 is Previous. The code is set by the caller just
        // before showing the dialog.
        if (AppHelper.yesNoRunForWhat == 0) {
            if (state) {
                delImage();
            }
        } else if (AppHelper.yesNoRunForWhat == 1) {
            // On back, Yes saves and keeps the screen open, while No closes without saving.
            if (state) {
                saveImage();
            } else {
                finish();
            }
        } else if (AppHelper.yesNoRunForWhat == 2) {
            // Yes only saves and the row stays the same, so the user presses Next again. No
            // discards the picture, steps forward and reloads.
            if (state) { //Yes
                saveImage();
            } else { //No
                if (AppHelper.for_value_number == 0)
                    AppHelper.nRowForCorrPicture++;
                else
                    AppHelper.nRowForCorrPicture1++;
                readImage();
            }
        } else if (AppHelper.yesNoRunForWhat == 3) {
            // Mirrors the Next case, with No stepping back one row before reloading.
            if (state) { //Yes
                saveImage();
            } else { //No
                if (AppHelper.for_value_number == 0)
                    AppHelper.nRowForCorrPicture--;
                else
                    AppHelper.nRowForCorrPicture1--;
                readImage();
            }
        }
    }

    //нажатие клавиши назад
    @Override
    public void onBackPressed() {
        // An unsaved picture triggers the save question with code 1 instead of closing. Otherwise
        // the screen simply finishes.
        if (AppHelper.photoChangedAndNotSaved) { //запрос сохранения в Database
            FragmentManager fragmentManager = getFragmentManager();
            YesNoDialogFragment yesnoDialog = new YesNoDialogFragment(); //create an instance not to exist in dual instances
            yesnoDialog.setCancelable(false);
            yesnoDialog.setDialogTitle(getResources().getString(R.string.mnuSaveInDatabase));
            AppHelper.yesNoRunForWhat = 1;
            yesnoDialog.show(fragmentManager, "yes/no dialog");
        } else { //скорее всего значение не менялось
            finish();
        }
    }
}
