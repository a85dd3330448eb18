package com.dravolio.dbs3;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * Implements the close callbacks of the text, date, list and yes/no dialogs, so those fragments
 * report back to this activity; the yes/no callback does nothing here.
 */
public class ShowDbRecordTable extends AppCompatActivity implements CorrValueTextDialog.InputNameDialogListener,
        SelectValueFromList.SelectValueFromListListener,
        YesNoDialogFragment.YesNoDialogListener, CorrValueDateDialog.CorrValueDateDialogListener {
    /**
     * Anchor view for the Snackbar that addPhoneToContacts shows after a contact is saved.
     */
    private CoordinatorLayout coordinatorLayout;

    /**
     * Holds one TableRow per displayed column; in every row built by refreshData child 0 is the
     * name mdbButton and child 1, tagged 2, is the value mdbButton or mdbImageView, a layout that
     * getCorrectedCell, setcolorsToGrid and onCellNameFieldClick depend on.
     */
    private TableLayout tlData;

    /**
     * Created lazily by MyHandler on the first START_PROGRESSDIALOG message and reused for later
     * saves.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Context-menu item ids; they work out to 0 through 9, then 12, 13, 33 for text editing and
     * 21, 22, 23 for the file items, all distinct. As final ints with constant initializers they
     * are constant expressions, which lets onContextItemSelected use them as case labels; any
     * change must keep the values distinct.
     */
    final int MENU_NOTHING_TO_DO = 0;

    final int MENU_SELECT_FROM_CONTACTS = MENU_NOTHING_TO_DO + 1;
    final int MENU_ADD_TO_CONTACTS = MENU_SELECT_FROM_CONTACTS + 1;
    final int MENU_CALL = MENU_ADD_TO_CONTACTS + 1;
    final int MENU_CORR_VALUE_PHONE_NUMBER = MENU_CALL + 1;
    final int MENU_SEND_SMS = MENU_CORR_VALUE_PHONE_NUMBER + 1;

    final int MENU_CORR_WWW = MENU_SEND_SMS + 1;
    final int MENU_SHOW_WWW = MENU_CORR_WWW + 1;

    final int MENU_CORR_EMAIADDRESS = MENU_SHOW_WWW + 1;
    final int MENU_SEND_EMAIL = MENU_CORR_EMAIADDRESS + 1;

    /**
     * Jumps by 3 from MENU_SEND_EMAIL, giving 12 here and 13 for MENU_GO_TO_DATA_SOURCE.
     */
    final int MENU_SELECT_VALUE_FROM_DB = MENU_SEND_EMAIL + 3;
    final int MENU_GO_TO_DATA_SOURCE = MENU_SELECT_VALUE_FROM_DB + 1;

    final int MENU_EDIT_TEXT_VALUE = MENU_GO_TO_DATA_SOURCE + 20;

    /**
     * Counted back from MENU_EDIT_TEXT_VALUE (33), so the three file items get 21, 22 and 23 and
     * do not collide with the ids above.
     */
    final int MENU_CHANGE_FILE = MENU_EDIT_TEXT_VALUE - 12;
    final int MENU_DELETE_FILE = MENU_CHANGE_FILE + 1;
    final int MENU_SHOW_FILE = MENU_DELETE_FILE + 1;

    /**
     * Holds only the most recent warning built by showWarning; onPause and that dialog's OK button
     * dismiss this one reference.
     */
    private AlertDialog mAlertDialog;

    /**
     * Created while the activity instance is constructed on the main thread, so messages sent from
     * the worker threads in updateValue and changeParentGuidForRow are handled on the main thread,
     * where views may be changed.
     */
    private final MyHandler mHandler = new MyHandler(this);

    /**
     * Copied from AppHelper.boolValue on each refreshData; when true, MyHandler rebuilds the whole
     * table after a successful save instead of changing only the edited cell.
     */
    private boolean isCalculatedColumns = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only the layout and toolbar are set up here; the rows are first built by refreshData in
        // onResume.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_db_record_table);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        tlData = findViewById(R.id.table);
        setTitleActivity();
    }

    /**
     * Builds the title from the editingRecord string, a space and AppHelper.dataBaseRusName,
     * adding "." and the parent field name only when both mainTable and showAll are false.
     */
    private void setTitleActivity() {
        StringBuilder sb = new StringBuilder();
        sb.append(getResources().getString(R.string.editingRecord)).append(" ").append(AppHelper.dataBaseRusName);
        if (!AppHelper.mainTable && !AppHelper.showAll) {
            sb.append(".").append(AppHelper.rusNameParentField);
        }
        setTitle(sb.toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on every resume makes changes saved by CorrValuePicture, MyLocation1 or a
        // grid screen opened from here appear when the user comes back.
        refreshData();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // A warning dialog that is still open is closed when the activity pauses.
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }

    }

    @Override
    public void onBackPressed() {
        // Back simply ends this activity.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilding recomputes the title and value widths from the new screen width, which
        // refreshData reads each time.
        refreshData();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {

        // The file browser returns the chosen path in the "filePath" extra; it becomes the new
        // value and is saved with the FILE wait_for code, which MyHandler displays as the text
        // after the last slash. A cancelled pick changes nothing.
        if (requestCode == Constants.REQUEST_CODE_PICK_FILE) {
            if (resultCode == RESULT_OK) {
                AppHelper.CorrValueTextNewStringValue = intent.getStringExtra("filePath");
                AppHelper.wait_for = Constants.WAIT_FOR_DATA_UPDATE_VALUE_FILE;
                updateValue();
            }
        }

        // ContactsListActivity1 leaves a failed save in codeReturn and textException
        if (requestCode == Constants.REQUEST_CODE_CONTACTS_LIST && AppHelper.codeReturn != Constants.OK) {
            // AppHelper.textException holds the message to show in this case.
            showWarning(getResources().getString(R.string.error), AppHelper.textException);
        }

        // barcode scanner result
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            // scanOk is true only when the scanner returned RESULT_OK and parseActivityResult gave
            // a result, which keeps the getContents call from running on null.
            boolean scanOk = false;
            IntentResult scanResult = null;
            if (resultCode == RESULT_OK) {
                scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                if (scanResult != null) {
                    scanOk = true;
                }
            }
            if (scanOk) {
                // The scanned text is saved as a text value to the column named in
                // AppHelper.correctedCell_column_name, which onCellNameFieldClick set before
                // starting the scan.
                AppHelper.CorrValueTextNewStringValue = scanResult.getContents();
                AppHelper.wait_for = Constants.WAIT_FOR_DATA_UPDATE_VALUE_TEXT;
                updateValue();
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_show_db_record_table, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Because && binds tighter than ||, the arrows hide when the index for the active list is
        // negative (list 0 when for_value_number is 0, the other list otherwise) or whenever the
        // record was opened from the map; for example for_value_number 0 with nRowForCorrPicture
        // -1 hides both.
        if (AppHelper.for_value_number == 0 && AppHelper.nRowForCorrPicture < 0 ||
                AppHelper.for_value_number > 0 && AppHelper.nRowForCorrPicture1 < 0 ||
                AppHelper.showRecordFromMap) {
            menu.findItem(R.id.mnuPrevious).setVisible(false);
            menu.findItem(R.id.mnuNext).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Help is shown as a dialog fragment whose topic is taken from AppHelper.itemForHelpAsset.
        if (item.getItemId() == R.id.mnuHelp) {
            AppHelper.itemForHelpAsset = "ShowDbRecord";
            FragmentManager fragmentManager = getFragmentManager();
            DialogFragment newFragment = new ShowHelp();
            newFragment.show(fragmentManager, "show help");
        } else if (item.getItemId() == R.id.mnuHome) {
            // Go to home screen
            Intent myIntent = new Intent(this, ListDbs.class);
            startActivity(myIntent);
        } else if (item.getItemId() == R.id.mnuNext || item.getItemId() == R.id.mnuPrevious) {
            // kRows is the size of the same record list whose index the arrows move: mListRecords0
            // for for_value_number 0, mListRecords otherwise.
            int kRows;
            if (AppHelper.for_value_number == 0) {
                kRows = MyDBsApp.getInstance().mListRecords0.size();
            } else {
                kRows = MyDBsApp.getInstance().mListRecords.size();
            }
            // These four checks keep the index within 0 to kRows-1; with 5 records, Next does
            // nothing at index 4 and Previous does nothing at index 0.
            if (AppHelper.for_value_number == 0 && item.getItemId() == R.id.mnuNext && AppHelper.nRowForCorrPicture >= kRows - 1) {
                return super.onOptionsItemSelected(item);
            }
            if (AppHelper.for_value_number == 0 && item.getItemId() == R.id.mnuPrevious && AppHelper.nRowForCorrPicture <= 0) {
                return super.onOptionsItemSelected(item);
            }
            if (AppHelper.for_value_number > 0 && item.getItemId() == R.id.mnuNext && AppHelper.nRowForCorrPicture1 >= kRows - 1) {
                return super.onOptionsItemSelected(item);
            }
            if (AppHelper.for_value_number > 0 && item.getItemId() == R.id.mnuPrevious && AppHelper.nRowForCorrPicture1 <= 0) {
                return super.onOptionsItemSelected(item);
            }
            if (AppHelper.for_value_number == 0 && item.getItemId() == R.id.mnuNext) {
                AppHelper.nRowForCorrPicture++;
            } else if (AppHelper.for_value_number == 0 && item.getItemId() == R.id.mnuPrevious) {
                AppHelper.nRowForCorrPicture--;
            } else if (AppHelper.for_value_number > 0 && item.getItemId() == R.id.mnuNext) {
                AppHelper.nRowForCorrPicture1++;
            } else if (AppHelper.for_value_number > 0 && item.getItemId() == R.id.mnuPrevious) {
                AppHelper.nRowForCorrPicture1--;
            }
            // The flag tells refreshData to load data_id and guid of the record at the new index;
            // refreshData clears it itself, and clearing it again here covers the case where
            // refreshData finishes the activity without reaching that step.
            AppHelper.refreshAfterGoNextPrevious = true;
            refreshData();
            AppHelper.refreshAfterGoNextPrevious = false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Context menus in this class are registered or opened only on value mdbButtons, so the
        // cast holds.
        mdbButton correctedCell;
        correctedCell = (mdbButton) v;

        // The column name and row id go into AppHelper because onContextItemSelected gets only the
        // MenuItem and finds the cell again through getCorrectedCell using this column name.
        AppHelper.correctedCell_column_name = correctedCell.column_name;
        AppHelper.correctedCell_dataId = correctedCell.DataId;

        AppHelper.correctedCell_column_name = correctedCell.column_name;
        // Items depend on the column type; the contact items appear only when reading or writing
        // contacts is allowed by the AppHelper flags.
        if (correctedCell.column_type == Constants.TYPE_COLUMN_PHONE_NUMBER) {
            menu.add(0, MENU_CALL, 0, getResources().getString(R.string.mnuCallPhone));
            menu.add(0, MENU_SEND_SMS, 0, getResources().getString(R.string.mnuSendSMS));
            if (AppHelper.allowReadContacts) {
                menu.add(0, MENU_SELECT_FROM_CONTACTS, 0, getResources().getString(R.string.mnuSelFromContacts));
            }
            if (AppHelper.allowWriteContacts) {
                menu.add(0, MENU_ADD_TO_CONTACTS, 0, getResources().getString(R.string.mnuAddContact));
            }
            menu.add(0, MENU_CORR_VALUE_PHONE_NUMBER, 0, getResources().getString(R.string.mnuCorrContact));
        } else if (correctedCell.column_type == Constants.TYPE_COLUMN_WEB_SITE) {
            menu.add(0, MENU_CORR_WWW, 0, getResources().getString(R.string.mnuCorrWebSite));
            menu.add(0, MENU_SHOW_WWW, 0, getResources().getString(R.string.mnuSeeWebSite));
        } else if (correctedCell.column_type == Constants.TYPE_COLUMN_EMAIL) {
            menu.add(0, MENU_CORR_EMAIADDRESS, 0, getResources().getString(R.string.mnuCorrEmail));
            menu.add(0, MENU_SEND_EMAIL, 0, getResources().getString(R.string.mnuSendEmail));
        } else if (correctedCell.column_type == Constants.TYPE_COLUMN_FILE) {
            menu.add(0, MENU_CHANGE_FILE, 0, getResources().getString(R.string.mnuChangeFileRef));
            menu.add(0, MENU_DELETE_FILE, 0, getResources().getString(R.string.mnuDeleteFileRef));
            menu.add(0, MENU_SHOW_FILE, 0, getResources().getString(R.string.mnuShowFile));
        } else if (correctedCell.column_type == Constants.TYPE_COLUMN_TEXT) {
            menu.add(0, MENU_EDIT_TEXT_VALUE, 0, getResources().getString(R.string.mnuEditValue));
            // The select-from and go-to items are added only when autocomplete is on and both the
            // source database and the source column are non-empty; their labels end with the
            // source database name.
            DbDescrColumn dbDescrColumn = AppHelper.DbStructure.get(correctedCell.DbStructureIndex);
            if (dbDescrColumn.column_autocomplete > 0 && !dbDescrColumn.column_value_from_db.isEmpty() &&
                    !dbDescrColumn.column_value_from_column.isEmpty()) {
                menu.add(0, MENU_SELECT_VALUE_FROM_DB, 0, getResources().getString(R.string.mnuSelectFrom) +
                        " " + dbDescrColumn.column_value_from_db);
                menu.add(0, MENU_GO_TO_DATA_SOURCE, 0, getResources().getString(R.string.mnuGoTo) + " " +
                        dbDescrColumn.column_value_from_db);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The cell is looked up again by column name; when no row matches, the item is left
        // unhandled.
        mdbButton correctedCell = getCorrectedCell();
        if (correctedCell == null) {
            return false;
        }
        DbDescrColumn dbDescrColumn = AppHelper.DbStructure.get(correctedCell.DbStructureIndex);
        FragmentManager fragmentManager = getFragmentManager();
        DialogFragment newFragment;
        // For file cells the shown text is only the file name, which is why the file cases read
        // the full path from dataString_1 instead.
        String cellText = correctedCell.getText().toString();
        switch (item.getItemId()) {
            case MENU_SELECT_FROM_CONTACTS:
                // Cleared before the contacts list opens; onActivityResult checks
                // AppHelper.codeReturn for this request code and shows a warning when it is not
                // OK.
                AppHelper.CorrValueTextToSave = false;
                Intent intent = new Intent(this, ContactsListActivity1.class);
                startActivityForResult(intent, Constants.REQUEST_CODE_CONTACTS_LIST);
                break;

            case MENU_ADD_TO_CONTACTS:
                AppHelper.correctedCell_dataId = correctedCell.DataId;
                addPhoneToContacts(correctedCell.getText().toString());
                break;

            case MENU_CALL:
                // An empty cell opens nothing; ACTION_DIAL opens the dialer with the number filled
                // in.
                if (cellText.length() != 0) {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" +
                            cellText));
                    startActivity(callIntent);
                }
                break;
            case MENU_CORR_VALUE_PHONE_NUMBER:
                // These AppHelper fields configure CorrValueTextDialog. onFinishInputDialog saves
                // only when CorrValueTextToSave is true at that point, so clearing it first means
                // a closed dialog saves nothing unless the flag is set again before the callback.
                AppHelper.StartCorrValueTextFor = Constants.START_CORR_VALUE_TEXT_FOR_PHONE_NUMBER;
                AppHelper.CorrValueTextToSave = false;
                AppHelper.wait_for = Constants.WAIT_FOR_DATA_UPDATE_VALUE_PHONE_NUMBER;
                AppHelper.CorrValueTextOldStringValue = cellText;
                newFragment = new CorrValueTextDialog();
                AppHelper.CorrValueTextdialogTitle = correctedCell.column_rus_name;
                AppHelper.CorrValueTextmainTable = AppHelper.mainTable;
                AppHelper.CorrValueTextsetAutoComplete = correctedCell.column_autocomplete != 0;
                AppHelper.CorrValueTexthintText = "";
                AppHelper.CorrValueText_for_value_number = AppHelper.for_value_number;
                AppHelper.CorrValueTextcorrNameField = false;
                AppHelper.CorrValueTextcorrNameDb = false;
                newFragment.show(fragmentManager, "input dialog");
                break;

            case MENU_SEND_SMS:
                if (cellText.length() != 0) {
                    // The sms: URI targets the number and the sms_body extra fills in the hello
                    // string as message text.
                    Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + cellText));
                    sendIntent.putExtra("sms_body", getResources().getString(R.string.hello));
                    startActivity(sendIntent);
                }
                break;

            case MENU_CORR_WWW:
                AppHelper.StartCorrValueTextFor = Constants.START_CORR_VALUE_TEXT_FOR_WEB_SITE;
                AppHelper.CorrValueTextToSave = false;
                AppHelper.wait_for = Constants.WAIT_FOR_DATA_UPDATE_VALUE_TEXT;
                AppHelper.CorrValueTextOldStringValue = cellText;
                newFragment = new CorrValueTextDialog();
                AppHelper.CorrValueTextdialogTitle = correctedCell.column_rus_name;
                AppHelper.CorrValueTextsetAutoComplete = correctedCell.column_autocomplete != 0;
                AppHelper.CorrValueTextmainTable = AppHelper.mainTable;
                AppHelper.CorrValueTexthintText = "";
                AppHelper.CorrValueText_for_value_number = AppHelper.for_value_number;
                AppHelper.CorrValueTextcorrNameField = false;
                AppHelper.CorrValueTextcorrNameDb = false;
                newFragment.show(fragmentManager, "input dialog");
                break;

            case MENU_SHOW_WWW:
                if (cellText.length() != 0) {
                    if (!cellText.startsWith("http")) {
                        cellText = "http://" + cellText;
                    }
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(cellText));
                        startActivity(browserIntent);
                    } catch (Exception e) {
                        showWarning(getResources().getString(R.string.error), e.getMessage());
                    }
                }
                break;

            case MENU_CORR_EMAIADDRESS:
                AppHelper.StartCorrValueTextFor = Constants.START_CORR_VALUE_TEXT_FOR_EMAIL;
                AppHelper.CorrValueTextToSave = false;
                AppHelper.wait_for = Constants.WAIT_FOR_DATA_UPDATE_VALUE_TEXT;
                AppHelper.CorrValueTextOldStringValue = cellText;
                newFragment = new CorrValueTextDialog();
                AppHelper.CorrValueTextdialogTitle = correctedCell.column_rus_name;
                AppHelper.CorrValueTextsetAutoComplete = correctedCell.column_autocomplete != 0;
                AppHelper.CorrValueTextmainTable = AppHelper.mainTable;
                AppHelper.CorrValueTexthintText = "";
                AppHelper.CorrValueText_for_value_number = AppHelper.for_value_number;
                AppHelper.CorrValueTextcorrNameField = false;
                AppHelper.CorrValueTextcorrNameDb = false;
                newFragment.show(fragmentManager, "input dialog");
                break;

            case MENU_SEND_EMAIL:
                if (cellText.length() != 0) {
                    try {
                        // A mailto URI built with Uri.fromParts carries the address, and the
                        // chooser lets the user pick a mail app; failures show a Toast.
                        Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto", cellText, null));
                        startActivity(Intent.createChooser(mailIntent, "Send email..."));
                    } catch (Exception e) {
                        Toast.makeText(ShowDbRecordTable.this, e.getMessage(), Toast.LENGTH_LONG)
                                .show();
                    }
                }
                break;

            case MENU_SELECT_VALUE_FROM_DB:
                // text1 and text2 name the source database and column for SelectValueFromList; the
                // picked value comes back through onFinishSelValueFromList, which calls
                // updateValue with this wait_for code, and MyHandler handles that code like a text
                // edit.
                AppHelper.CorrValueTextToSave = false;
                AppHelper.wait_for = Constants.WAIT_FOR_DATA_SEL_VALUE_FROM_DB_COLUMN;
                AppHelper.CorrValueTextOldStringValue = correctedCell.getText().toString();
                AppHelper.text1 = dbDescrColumn.column_value_from_db; // dbs
                AppHelper.text2 = dbDescrColumn.column_value_from_column;
                SelectValueFromList newFragment1 = new SelectValueFromList();
                AppHelper.selectWhat = SelectValueFromList.SEL_VALUES_FROM_DB_COLUMN;
                newFragment1.show(fragmentManager, "sel values from db column");
                break;

            case MENU_GO_TO_DATA_SOURCE:
                // The current database, row, column, sort settings and list positions are added to
                // AppHelper.chainWorkSpaceForDb first, then AppHelper.refresh2 is given the source
                // database name, source column and this cell's text; ShowDbGridTable opens only if
                // neither call threw.
                String to_dbs_name_rus = dbDescrColumn.column_value_from_db;
                String to_column_rus_name = dbDescrColumn.column_value_from_column;
                String to_column_value = correctedCell.getText().toString();
                boolean isOk = true;
                try {
                    AppHelper.chainWorkSpaceForDb.add(new WorkSpaceForDb(
                            AppHelper.dbs_id,
                            AppHelper.dataBaseRusName,
                            AppHelper.for_value_number,
                            AppHelper.correctedCell_dataId,
                            AppHelper.correctedCell_column_name,
                            AppHelper.correctedCell_guid,
                            AppHelper.showAll,
                            AppHelper.guid_main_row,
                            AppHelper.rusNameParentField,
                            AppHelper.nRowForCorrPicture,
                            AppHelper.nRowForCorrPicture1,
                            AppHelper.column_sort_name,
                            AppHelper.column_sort_asc,
                            AppHelper.column_sort_type));
                    AppHelper.refresh2(this, to_dbs_name_rus, 0, 0,
                            false, "", "",
                            0, "", "",
                            to_column_rus_name, to_column_value, 0, 0,
                            "", "", 0);
                } catch (Exception e) {
                    isOk = false;
                    showWarning(getResources().getString(R.string.error), e.getMessage());
                }
                if (isOk) {
                    intent = new Intent(this, ShowDbGridTable.class);
                    startActivity(intent);
                }

                break;

            case MENU_CHANGE_FILE:
                // Opens FileBrowserActivity for a pick; the result arrives in onActivityResult
                // with REQUEST_CODE_PICK_FILE.
                Intent fileExploreIntent = new Intent(
                        Constants.INTENT_ACTION_SELECT_FILE,
                        null, this,
                        FileBrowserActivity.class);
                fileExploreIntent.putExtra("from", "ShowDbRecordTable");

                String pathFile = correctedCell.dataString_1;
                if (!pathFile.isEmpty()) {
                    // The start directory is the path up to and including the last slash, so
                    // "/a/b/c.txt" gives pos 5 and "/a/b/"; a path without a slash gives pos 0 and
                    // an empty directory. Nothing is added when the stored path is empty.
                    int pos = pathFile.lastIndexOf("/") + 1;
                    String pathDir = pathFile.substring(0, pos);
                    fileExploreIntent.putExtra(
                            "startDirectory",
                            pathDir);
                    fileExploreIntent.putExtra(
                            "startDirectoryFile",
                            pathFile);
                }
                ShowDbRecordTable.this.startActivityForResult(fileExploreIntent, Constants.REQUEST_CODE_PICK_FILE);
                break;

            case MENU_DELETE_FILE:
                // Removing the reference saves an empty string, which MyHandler shows as an empty
                // cell.
                AppHelper.CorrValueTextNewStringValue = "";
                AppHelper.wait_for = Constants.WAIT_FOR_DATA_UPDATE_VALUE_FILE;
                updateValue();
                break;

            case MENU_SHOW_FILE:
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                try {
                    Uri uri = Uri.fromFile(new File(correctedCell.dataString_1));
                    String mimeType;

                    // The extension is taken from the file URI and lower-cased; one that begins
                    // with "image" is replaced by ".jpg" and one that begins with "video" by
                    // ".mp4" before the MIME lookup.
                    String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString()).toLowerCase();
                    if (extension.startsWith("image")) {
                        extension = ".jpg";
                    } else {
                        if (extension.startsWith("video")) {
                            extension = ".mp4";
                        }
                    }

                    MimeTypeMap myMime = MimeTypeMap.getSingleton();
                    mimeType = myMime.getMimeTypeFromExtension(extension);
                    viewIntent.setDataAndType(Uri.parse("file://" + correctedCell.dataString_1), mimeType);
                    startActivity(Intent.createChooser(viewIntent, "Open file..."));
                } catch (Exception e) {
                    Toast.makeText(ShowDbRecordTable.this, e.getMessage(), Toast.LENGTH_LONG)
                            .show();

                }
                break;

            case MENU_EDIT_TEXT_VALUE:
                // Plain text editing turns autocomplete off and shows the dialog title; as in the
                // other dialog cases, the value is saved only if CorrValueTextToSave is true when
                // onFinishInputDialog runs.
                AppHelper.StartCorrValueTextFor = Constants.START_CORR_VALUE_TEXT_FOR_TEXT;
                AppHelper.wait_for = Constants.WAIT_FOR_DATA_UPDATE_VALUE_TEXT;
                AppHelper.CorrValueTextToSave = false;
                AppHelper.CorrValueTextshowTitle = true;
                AppHelper.CorrValueTextdialogTitle = correctedCell.column_rus_name;
                AppHelper.CorrValueTextmainTable = AppHelper.mainTable;
                AppHelper.CorrValueTextsetAutoComplete = false;
                AppHelper.CorrValueTexthintText = "";
                AppHelper.CorrValueText_for_value_number = AppHelper.for_value_number;
                AppHelper.CorrValueTextOldStringValue = cellText;
                AppHelper.CorrValueTextcorrNameField = false;
                AppHelper.CorrValueTextcorrNameDb = false;
                newFragment = new CorrValueTextDialog();
                newFragment.show(fragmentManager, "input dialog");
                break;

        }

        // Returns the superclass result even after one of the cases above handled the item.
        return super.onContextItemSelected(item);
    }

    public void refreshData() {
        // With no database chosen (dbs_id not above zero) the activity closes instead of querying.
        if (AppHelper.dbs_id <= 0) {
            finish();
        } else {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int widthOfScreenPx = dm.widthPixels;
            // Name buttons take two fifths of the screen width and values the rest minus 10
            // pixels; on a 1080-pixel screen that is 432 and 638.
            int lTitle = 2 * widthOfScreenPx / 5;
            int lValue = widthOfScreenPx - lTitle - 10;

            int countFields = AppHelper.DbStructure.size();

            isCalculatedColumns = false;
            DBAdapter db = null;
            Cursor cursor = null;
            try {

                // After Next or Previous, the record id and guid are taken from the active list at
                // the new index, so the query below loads that record.
                if (AppHelper.refreshAfterGoNextPrevious) {
                    if (AppHelper.for_value_number == 0 && AppHelper.nRowForCorrPicture >= 0) {
                        AppHelper.correctedCell_dataId = MyDBsApp.getInstance().mListRecords0.get(AppHelper.nRowForCorrPicture).data_id;
                        AppHelper.correctedCell_guid = MyDBsApp.getInstance().mListRecords0.get(AppHelper.nRowForCorrPicture).guid;
                    } else if (AppHelper.for_value_number > 0 && AppHelper.nRowForCorrPicture1 >= 0) {
                        AppHelper.correctedCell_dataId = MyDBsApp.getInstance().mListRecords.get(AppHelper.nRowForCorrPicture1).data_id;
                        AppHelper.correctedCell_guid = MyDBsApp.getInstance().mListRecords.get(AppHelper.nRowForCorrPicture1).guid;
                    }
                    AppHelper.refreshAfterGoNextPrevious = false;
                }
                String sql;
                // The query selects the single record given by AppHelper.correctedCell_dataId;
                // moveToFirst positions the cursor on it before any column is read.
                sql = MyDBsApp.getInstance().createSQLforSelData(AppHelper.dbs_id,
                        AppHelper.for_value_number, AppHelper.mainTable,
                        AppHelper.showAll,
                        AppHelper.guid_main_row,
                        false,
                        AppHelper.correctedCell_dataId,
                        false, false, false);

                // Read right after createSQLforSelData, which leaves its result in
                // AppHelper.boolValue.
                isCalculatedColumns = AppHelper.boolValue;

                db = new DBAdapter(this);
                db.open();
                cursor = db.getCustomCursor(sql);
                cursor.moveToFirst();

                // Every rebuild starts from an empty table, so repeated calls replace rows instead
                // of adding more.
                tlData.removeAllViews();

                String value;

                mdbButton btnName;
                StringBuilder nameColumnReal = new StringBuilder();

                DbDescrColumn dbDescrColumn;
                // An extra first row shows the parent value when mainTable is false and showAll is
                // true; its value comes from cursor column 0 and the parent id and guid from the
                // d0_id and d0_guid columns.
                if (!AppHelper.mainTable && AppHelper.showAll) {
                    TableRow trParent = new TableRow(this);
                    trParent.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    dbDescrColumn = AppHelper.dbDescrParentColumn;

                    btnName = new mdbButton(this);    // Button Field
                    btnName.setTag(1);
                    btnName.setText(dbDescrColumn.column_rus_name);
                    btnName.setBackgroundColor(Color.LTGRAY);
                    btnName.setWidth(lTitle);
                    btnName.setTextSize(16);
                    btnName.setGravity(Gravity.LEFT);
                    if (!AppHelper.showRecordFromMap) {
                        btnName.setOnClickListener(onCellNameFieldClick);
                    }
                    btnName.dataBoolean_1 = false; // not barcode
                    btnName.dataInt_2 = 0; // not image
                    trParent.addView(btnName);
                    LinearLayout.LayoutParams llParams = (LinearLayout.LayoutParams) btnName.getLayoutParams();
                    llParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    llParams.setMargins(1, 1, 1, 1);
                    llParams.weight = 0;

                    value = cursor.getString(0);
                    // A date is stored as eight characters and shown day first, so "12345678"
                    // becomes "78.56.1234"; any other length is shown as empty.
                    if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_DATE) { // date
                        String s = value;
                        if (s.length() == 8) {
                            value = s.substring(6, 8) + "." + s.substring(4, 6) + "." + s.substring(0, 4);
                        } else {
                            value = "";
                        }
                    }

                    mdbButton btn = new mdbButton(this); // Button Value
                    btn.setTag(2);
                    btn.DataId = AppHelper.correctedCell_dataId;
                    // The fixed column name "ParentColumn" and dataBoolean_2 true mark this cell,
                    // so a click opens the parent selection instead of a value editor.
                    btn.column_name = "ParentColumn";
                    btn.column_rus_name = dbDescrColumn.column_rus_name;
                    btn.column_type = dbDescrColumn.column_type;
                    btn.column_precision = dbDescrColumn.column_precision;
                    btn.dataInt_1 = cursor.getLong(cursor.getColumnIndex("d0_id"));
                    btn.dataString_1 = value;
                    btn.dataString_2 = cursor.getString(cursor.getColumnIndex("d0_guid"));
                    btn.dataBoolean_2 = true; // value is parent

                    // set button A layout width
                    btn.setGravity(Gravity.LEFT);
                    btn.setWidth(lValue);
                    btn.setTextSize(16);
                    btn.setText(value);
                    // register click listener to this button
                    if (!AppHelper.showRecordFromMap) {
                        btn.setOnClickListener(onCellValueFieldClick);
                    }

                    // add to layout B
                    trParent.addView(btn);

                    llParams = (LinearLayout.LayoutParams) btn.getLayoutParams();
                    llParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    llParams.setMargins(1, 1, 1, 1);

                    // add row to TableLayout
                    tlData.addView(trParent, new TableLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                // i runs from 1 to the column count and i - 1 indexes DbStructure; that index is
                // stored in DbStructureIndex so the click and menu handlers can find the column
                // description again.
                for (int i = 1; i <= countFields; i++) {
                    dbDescrColumn = AppHelper.DbStructure.get(i - 1);

                    // Every field row reads the guid of the same record, which photo cells use to
                    // locate their image file and other value cells keep in dataString_2.
                    String guid = cursor.getString(cursor.getColumnIndex("guid"));

                    String column_name = dbDescrColumn.column_name;

                    TableRow tr = new TableRow(this);
                    tr.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));


                    btnName = new mdbButton(this);    // Button Field
                    btnName.setTag(1);
                    btnName.DbStructureIndex = i - 1;
                    btnName.setText(dbDescrColumn.column_rus_name);
                    btnName.setBackgroundColor(Color.LTGRAY);
                    btnName.setWidth(lTitle);
                    btnName.setTextSize(16);
                    btnName.setGravity(Gravity.LEFT);
                    if (!AppHelper.showRecordFromMap) {
                        btnName.setOnClickListener(onCellNameFieldClick);
                    }
                    btnName.dataBoolean_1 = false; // not barcode
                    // A barcode column gets the barcode icon on the name button and dataBoolean_1
                    // true, so clicking the name starts a scan.
                    if (dbDescrColumn.column_barcode > 0) {
                        btnName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.barcode_ico, 0);
                        btnName.dataBoolean_1 = true; // barcode
                    }
                    // dataInt_2 set to 1 marks photo rows, telling getCorrectedCell,
                    // setcolorsToGrid and the name click whether child 1 is an image view or a
                    // button.
                    if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_PHOTO) { // image
                        btnName.dataInt_2 = 1;
                    } else {
                        btnName.dataInt_2 = 0;
                    }
                    tr.addView(btnName);
                    LinearLayout.LayoutParams llParams = (LinearLayout.LayoutParams) btnName.getLayoutParams();
                    llParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    llParams.setMargins(1, 1, 1, 1);
                    llParams.weight = 0;

                    // Date text is converted as in the parent row; an eight-character value
                    // "12345678" shows as "78.56.1234".
                    if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_DATE) { // date
                        String s = cursor.getString(cursor.getColumnIndex(dbDescrColumn.column_name));
                        if (s.length() == 8) {
                            value = s.substring(6, 8) + "." + s.substring(4, 6) + "." + s.substring(0, 4);
                        } else {
                            value = "";
                        }
                    } else if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_REAL || dbDescrColumn.column_type == Constants.TYPE_COLUMN_CALC) {
                                                                     // real || calculatedField
                        nameColumnReal.delete(0, nameColumnReal.length());
                        // Real and calculated values are read from a double column named after the
                        // field plus "r", so column "abc" reads "abcr", and are formatted with the
                        // column precision.
                        nameColumnReal.append(dbDescrColumn.column_name).append("r");
                        double valueColumnReal = cursor.getDouble(cursor.getColumnIndex(nameColumnReal.toString()));
                        value = SomeUsefulFunctions.doubleToStringWithPrecision(valueColumnReal, dbDescrColumn.column_precision);
                    } else {
                        value = cursor.getString(cursor.getColumnIndex(dbDescrColumn.column_name));
                    }

                    // Photo columns get an image view instead of a value button; it carries the
                    // row id, column index and names, and the record guid that
                    // readImageFromFileToImageView and the image click use.
                    if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_PHOTO) { // image
                        mdbImageView iv = new mdbImageView(this);
                        iv.setTag(2);
                        iv.setBackgroundColor(Color.WHITE);
                        iv.DataId = AppHelper.correctedCell_dataId;
                        iv.DbStructureIndex = i - 1;
                        iv.column_name = dbDescrColumn.column_name;
                        iv.column_rus_name = dbDescrColumn.column_rus_name;
                        iv.guid = guid;
                        iv.dataBoolean_2 = false; // value is not parent

                        float koef = SomeUsefulFunctions.readImageFromFileToImageView(iv, guid, column_name);

                        if (!AppHelper.showRecordFromMap) {
                            iv.setOnClickListener(onImageViewClick);
                        }

                        // add to layout
                        tr.addView(iv);
                        llParams = (LinearLayout.LayoutParams) iv.getLayoutParams();
                        // The returned factor scales the height from the value width: with width
                        // 638 and factor 0.75 the height is 478; a factor of zero or less falls
                        // back to MATCH_PARENT.
                        if (koef > 0) {
                            llParams.height = (int) ((float) lValue * koef);
                        } else {
                            llParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        }
                        llParams.width = lValue;
                        llParams.setMargins(1, 1, 1, 1);
                    } else {

                        mdbButton btn = new mdbButton(this); // Button Value
                        btn.setTag(2);
                        btn.DataId = AppHelper.correctedCell_dataId;
                        btn.DbStructureIndex = i - 1;
                        btn.column_name = dbDescrColumn.column_name;
                        btn.column_rus_name = dbDescrColumn.column_rus_name;
                        btn.column_type = dbDescrColumn.column_type;
                        btn.column_precision = dbDescrColumn.column_precision;
                        btn.dataString_1 = value;
                        btn.dataString_2 = guid;
                        btn.dataBoolean_2 = false; // value is not parent
                        // The button's autocomplete flag is 1 only when autocomplete is on and no
                        // source database is set, so the text dialog autocompletes free text while
                        // linked columns use the context menu.
                        if (dbDescrColumn.column_autocomplete != 0 && dbDescrColumn.column_value_from_db.isEmpty()) {
                            btn.column_autocomplete = 1;
                        } else {
                            btn.column_autocomplete = 0;
                        }

                        // set button A layout width
                        btn.setWidth(lValue);
                        btn.setTextSize(16);
                        btn.setGravity(Gravity.LEFT);
                        // The displayed text and icon depend on the column type, while
                        // dataString_1 keeps the full stored value.
                        if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_PHONE_NUMBER) { // phone number
                            // set button text
                            btn.setText(value);
                            btn.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_call, 0, 0, 0);
                        } else if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_PHOTO) { // image
                            btn.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_gallery, 0, 0, 0);
                        } else if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_LOCATION) { // GPS coordinates

                            // Location cells show a location icon on the left and, when the stored
                            // text is at least 40 characters long, an add icon on the right.
                            btn.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_mylocation, 0,
                                    (value.length() >= 40) ? android.R.drawable.ic_input_add : 0, 0);
                        } else if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_BOOLEAN) { // yes/no value
                            btn.setGravity(Gravity.CENTER_HORIZONTAL);
                            // A yes/no cell shows Yes for any non-empty stored value and No for an
                            // empty one, centred.
                            if (value.length() > 0) {
                                btn.setText(getResources().getString(R.string.btnYes));
                            } else {
                                btn.setText(getResources().getString(R.string.btnNo));
                            }
                        } else if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_FILE) { // file
                            // File cells show only the part after the last slash, for example
                            // "c.txt" for "/a/b/c.txt".
                            if (value.length() > 0) {
                                btn.setText(value.substring(value.lastIndexOf('/') + 1));
                            } else {
                                btn.setText("");
                            }
                        } else {
                            btn.setText(value);
                        }

                        // register click listener to this button
                        if (!AppHelper.showRecordFromMap) {
                            // Only phone, web, e-mail, file and linked text cells get a context
                            // menu; other cells react only to a normal click.
                            if (btn.column_type == Constants.TYPE_COLUMN_PHONE_NUMBER || btn.column_type == Constants.TYPE_COLUMN_WEB_SITE || btn.column_type == Constants.TYPE_COLUMN_EMAIL ||
                                    btn.column_type == Constants.TYPE_COLUMN_FILE || (btn.column_type == Constants.TYPE_COLUMN_TEXT && dbDescrColumn.column_autocomplete > 0 &&
                                    !dbDescrColumn.column_value_from_db.isEmpty())) { // phone, web address, e-mail, file or linked value
                                registerForContextMenu(btn);
                            }
                            btn.setOnClickListener(onCellValueFieldClick);
                        }

                        // add to layout A
                        tr.addView(btn);

                        llParams = (LinearLayout.LayoutParams) btn.getLayoutParams();
                        llParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        llParams.setMargins(1, 1, 1, 1);
                    }

                    // add row to TableLayout
                    tlData.addView(tr, new TableLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                }

            } catch (Exception ex) {

                // Any failure while building rows is shown as a warning; the rows added so far
                // stay, and setcolorsToGrid below still colours them.
                showWarning(getString(R.string.error), ex.getMessage());

            } finally {

                // The cursor and database are closed whether or not building the rows succeeded.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
            setcolorsToGrid();
        }
    }

    /**
     * Adds the given number as a new contact named after the value of the first DbStructure column
     * of the current record; nothing is inserted if reading that name fails.
     */
    void addPhoneToContacts(String number) {
        boolean isOk = true;
        String contactsDisplayName = "";
        DBAdapter db = null;
        try {

            db = new DBAdapter(this);
            db.open();

            String nameForFirstColumn = AppHelper.DbStructure.get(0).column_name;
            contactsDisplayName = db.getValue(AppHelper.correctedCell_dataId, nameForFirstColumn);

        } catch (Exception ex) {
            isOk = false;
            Toast.makeText(this,
                    ex.getMessage(),
                    Toast.LENGTH_SHORT).show();

        } finally {
            if (db != null) {
                db.close();
            }
        }
        if (isOk) {

            ArrayList<ContentProviderOperation> operations =
                    new ArrayList<>();

            // A raw contact is inserted with no account type or name, and the two data inserts use
            // back reference 0 to attach the name and the mobile number to the id produced by that
            // first insert.
            operations.add(ContentProviderOperation.newInsert(
                    ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build());

            operations.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                            0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(
                            ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                            contactsDisplayName).build());

            operations.add(ContentProviderOperation.newInsert(
                    ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                            0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());

            try {
                // All three inserts go to the contacts provider in one applyBatch; success shows a
                // Snackbar and any exception a short Toast.
                getContentResolver().applyBatch(
                        ContactsContract.AUTHORITY, operations);
                Snackbar snackbar = Snackbar.make(coordinatorLayout, getResources().getString(R.string.contactAdded), Snackbar.LENGTH_LONG);
                snackbar.show();

            } catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }


        }
    }

    /**
     * The scan result returns through onActivityResult with IntentIntegrator.REQUEST_CODE.
     */
    private void StartScanning() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.initiateScan();
    }

    /**
     * Walks the table rows, skips photo rows (dataInt_2 not 0) and returns the first value button
     * whose column name equals AppHelper.correctedCell_column_name, or null when none matches; the
     * parent row is included because its name button has dataInt_2 0.
     */
    private mdbButton getCorrectedCell() {
        mdbButton correctedCell = null;

        int countFields = tlData.getChildCount();
        for (int i = 0; i < countFields; i++) {
            TableRow tr = (TableRow) tlData.getChildAt(i);
            if (tr != null) {
                mdbButton btnName = (mdbButton) tr.getChildAt(0);
                if (btnName.dataInt_2 == 0) { // mdbButton

                    mdbButton btn = (mdbButton) tr.findViewWithTag(2);
                    if (btn != null && btn.column_name.compareTo(AppHelper.correctedCell_column_name) == 0) {
                        correctedCell = btn;
                        break;
                    }
                }
            }
        }
        return correctedCell;
    }

    /**
     * Holds the activity only through a weak reference and ignores messages once it has been
     * collected, so queued messages do not keep a finished activity alive.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<ShowDbRecordTable> myClassWeakReference;

        public MyHandler(ShowDbRecordTable myClassInstance) {
            myClassWeakReference = new WeakReference<>(myClassInstance);
        }

        @Override
        public void handleMessage(Message msg) {
            ShowDbRecordTable mShowDbRecord = myClassWeakReference.get();
            if (mShowDbRecord != null) {
                switch (msg.what) {
                    // The progress dialog is built on the first START message and shown again on
                    // later ones.
                    case Constants.START_PROGRESSDIALOG:
                        if (mShowDbRecord.mProgressDialog == null) {
                            mShowDbRecord.mProgressDialog = new ProgressDialog(mShowDbRecord);
                            mShowDbRecord.mProgressDialog.setTitle(mShowDbRecord.getResources().getString(R.string.wait));
                            mShowDbRecord.mProgressDialog.setMessage(
                                    mShowDbRecord.getResources().getString(R.string.savingInDatabase));
                        }
                        mShowDbRecord.mProgressDialog.show();
                        break;
                    case Constants.STOP_PROGRESSDIALOG:
                        if (mShowDbRecord.mProgressDialog != null) {
                            mShowDbRecord.mProgressDialog.dismiss();
                        }

                        // For these value edits the saved cell is found again by column name; an
                        // error from the save is shown as a warning and the cell is left
                        // unchanged.
                        if (AppHelper.wait_for == Constants.WAIT_FOR_DATA_UPDATE_VALUE_TEXT || AppHelper.wait_for == Constants.WAIT_FOR_DATA_UPDATE_VALUE_PHONE_NUMBER || AppHelper.wait_for == Constants.WAIT_FOR_DATA_UPDATE_VALUE_INTEGER || AppHelper.wait_for == Constants.WAIT_FOR_DATA_UPDATE_VALUE_REAL ||
                                AppHelper.wait_for == Constants.WAIT_FOR_DATA_UPDATE_VALUE_DATE || AppHelper.wait_for == Constants.WAIT_FOR_DATA_UPDATE_VALUE_FILE || AppHelper.wait_for == Constants.WAIT_FOR_DATA_SEL_VALUE_FROM_DB_COLUMN) {
                            mdbButton correctedCell = mShowDbRecord.getCorrectedCell();
                            if (correctedCell != null) {
                                if (AppHelper.codeReturn == Constants.SOMETHING_IS_WRONG) {
                                    mShowDbRecord.showWarning(mShowDbRecord.getResources().getString(R.string.error), AppHelper.textException);
                                } else {

                                    // Change text in button
                                    if (mShowDbRecord.isCalculatedColumns) {
                                        mShowDbRecord.refreshData();
                                    } else {

                                        // The cell keeps the new stored value in dataString_1;
                                        // file values display only the name after the last slash,
                                        // others display the full new text.
                                        correctedCell.dataString_1 = AppHelper.CorrValueTextNewStringValue;
                                        if (AppHelper.wait_for == Constants.WAIT_FOR_DATA_UPDATE_VALUE_FILE) { // file
                                            if (AppHelper.CorrValueTextNewStringValue.length() > 0) {
                                                correctedCell.setText(AppHelper.CorrValueTextNewStringValue.substring(AppHelper.CorrValueTextNewStringValue.lastIndexOf('/') + 1));
                                            } else {
                                                correctedCell.setText("");
                                            }
                                        } else {
                                            correctedCell.setText(AppHelper.CorrValueTextNewStringValue);
                                        }
                                        // Focus returns to the edited cell so it stays in view
                                        // after the save.
                                        correctedCell.setFocusable(true);
                                        correctedCell.setFocusableInTouchMode(true);
                                        correctedCell.requestFocus();
                                    }
                                }
                            }
                        } else if (AppHelper.wait_for == Constants.WAIT_FOR_DATA_UPDATE_VALUE_BOOLEAN) { // yes/no value
                            // For yes/no cells an error is reported as a Toast, and on success the
                            // text follows the stored value: non-empty shows Yes, empty shows No.
                            mdbButton correctedCell = mShowDbRecord.getCorrectedCell();
                            if (correctedCell != null) {
                                if (AppHelper.codeReturn == Constants.SOMETHING_IS_WRONG) {
                                    Toast.makeText(mShowDbRecord,
                                            AppHelper.textException, Toast.LENGTH_LONG).show();
                                } else {
                                    correctedCell.dataString_1 = AppHelper.CorrValueTextNewStringValue;
                                    if (AppHelper.CorrValueTextNewStringValue.length() > 0) {
                                        correctedCell.setText(mShowDbRecord.getResources().getString(R.string.btnYes));
                                    } else {
                                        correctedCell.setText(mShowDbRecord.getResources().getString(R.string.btnNo));
                                    }
                                    correctedCell.setFocusable(true);
                                    correctedCell.setFocusableInTouchMode(true);
                                    correctedCell.requestFocus();
                                }
                            }
                        } else if (AppHelper.wait_for == Constants.WAIT_FOR_DATA_UPDATE_PARENT_GUID) { // ChangeParentGuidForRow
                            // A new parent changes the parent row, so the table is rebuilt from
                            // the database on success.
                            if (AppHelper.codeReturn == Constants.SOMETHING_IS_WRONG) {
                                mShowDbRecord.showWarning(mShowDbRecord.getResources().getString(R.string.error), AppHelper.textException);
                            } else {
                                mShowDbRecord.refreshData();
                            }
                        }
                        // Resetting these after each STOP message makes sure a later save does not
                        // act on an old wait_for code or error state.
                        AppHelper.wait_for = Constants.WAIT_FOR_NOTHING;
                        AppHelper.codeReturn = Constants.OK;
                        break;
                }
            }
        }
    }

    @Override
    public void onFinishInputDialog() {
        // Saves only when CorrValueTextToSave is true, which is cleared before the dialog opens.
        if (AppHelper.CorrValueTextToSave) {
            updateValue();
        }
    }

    @Override
    public void onFinishCorrValueDateDialog() {
        // Same rule as onFinishInputDialog for the date dialog; the date text is converted to
        // storage form in updateValue.
        if (AppHelper.CorrValueTextToSave) {
            updateValue();
        }
    }

    @Override
    public void onFinishSelValueFromList(String inputText, long longValue, int selWhat, String stringValue1) {
        // Only inputText is used; a parent choice goes to changeParentGuidForRow, a value picked
        // from a source column goes to updateValue, and each is applied only when
        // CorrValueTextToSave is true.
        if (selWhat == SelectValueFromList.SEL_VALUES_FOR_PARENT_FIELD) {
            if (AppHelper.CorrValueTextToSave) {
                AppHelper.CorrValueTextNewStringValue = inputText;
                changeParentGuidForRow();
            }
        } else if (selWhat == SelectValueFromList.SEL_VALUES_FROM_DB_COLUMN) {
            if (AppHelper.CorrValueTextToSave) {
                AppHelper.CorrValueTextNewStringValue = inputText;
                updateValue();
            }
        }

    }

    /**
     * Called when a field name button is clicked
     */
    private final View.OnClickListener onCellNameFieldClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Selecting a name button moves the highlight to the value cell of the same row, found
            // by tag 2 and cast according to the dataInt_2 photo flag.
            mdbButton btnName = (mdbButton) v;
            TableRow tableRow = (TableRow) btnName.getParent();
            if (btnName.dataInt_2 == 0) { // mdbButton

                mdbButton corrButton = (mdbButton) tableRow.findViewWithTag(2);
                AppHelper.correctedCell_column_name = corrButton.column_name;

            } else { // mdbImageView

                mdbImageView corrImage = (mdbImageView) tableRow.findViewWithTag(2);
                AppHelper.correctedCell_column_name = corrImage.column_name;
            }
            setcolorsToGrid();

            // For barcode columns the scan starts after the column is selected, so the result is
            // saved to this column.
            if (btnName.dataBoolean_1) {
                StartScanning();
            }
        }
    };

    /**
     * Called when a field value button is clicked
     */
    private final View.OnClickListener onCellValueFieldClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A value click records the cell's row id, column name and stored value in AppHelper
            // before deciding what to open.
            mdbButton correctedCell = (mdbButton) v;
            DbDescrColumn dbDescrColumn = AppHelper.DbStructure.get(correctedCell.DbStructureIndex);

            AppHelper.correctedCell_dataId = correctedCell.DataId;
            AppHelper.correctedCell_column_name = correctedCell.column_name;
            AppHelper.CorrValueTextOldStringValue = correctedCell.dataString_1;
            setcolorsToGrid();
            // The parent cell opens a list of parent values with the current parent id
            // preselected; wait_for is set to the parent code here so MyHandler can report a
            // failed change.
            if (correctedCell.dataBoolean_2) {

                // Select value from one of main DB
                SelectValueFromList newFragment = new SelectValueFromList();
                AppHelper.wait_for = Constants.WAIT_FOR_DATA_UPDATE_PARENT_GUID;
                AppHelper.selectWhat = SelectValueFromList.SEL_VALUES_FOR_PARENT_FIELD; // from one of main DB
                newFragment.selectedLongValue = correctedCell.dataInt_1; // selected_id
                newFragment.show(getFragmentManager(), "select value");

            } else {
                // Phone, web and e-mail cells open the same context menu as a long press.
                if (correctedCell.column_type == Constants.TYPE_COLUMN_PHONE_NUMBER || correctedCell.column_type == Constants.TYPE_COLUMN_WEB_SITE || correctedCell.column_type == Constants.TYPE_COLUMN_EMAIL) { // phone || url || email
                    openContextMenu(correctedCell);
                } else if (!(correctedCell.column_type == Constants.TYPE_COLUMN_TEXT || correctedCell.column_type == Constants.TYPE_COLUMN_INTEGER || correctedCell.column_type == Constants.TYPE_COLUMN_REAL ||
                        correctedCell.column_type == Constants.TYPE_COLUMN_EMAIL)) {
                    // Location cells open MyLocation1 with the table kind, list number and column
                    // title as extras.
                    if (correctedCell.column_type == Constants.TYPE_COLUMN_LOCATION) { // Coordinates
                        Intent locationIntent = new Intent(ShowDbRecordTable.this, MyLocation1.class);
                        locationIntent.putExtra("mainTable", AppHelper.mainTable);
                        locationIntent.putExtra("for_value_number", AppHelper.for_value_number);
                        locationIntent.putExtra("column_rus_name", correctedCell.column_rus_name);
                        AppHelper.locationChangedAndNotSaved = false;
                        startActivity(locationIntent);
                    } else if (correctedCell.column_type == Constants.TYPE_COLUMN_BOOLEAN) { // yes/no value

                        // A click toggles the value: a blank or whitespace-only value becomes "1"
                        // and any other value becomes empty, saved at once without a dialog.
                        AppHelper.wait_for = Constants.WAIT_FOR_DATA_UPDATE_VALUE_BOOLEAN;

                        if (correctedCell.dataString_1.trim().length() == 0) {
                            AppHelper.CorrValueTextNewStringValue = "1";
                        } else {
                            AppHelper.CorrValueTextNewStringValue = "";
                        }
                        updateValue();

                    } else if (correctedCell.column_type == Constants.TYPE_COLUMN_DATE) {
                        // The date dialog gets the old date through AppHelper.text1; its callback
                        // saves only when CorrValueTextToSave is true.
                        AppHelper.CorrValueTextToSave = false;
                        AppHelper.wait_for = Constants.WAIT_FOR_DATA_UPDATE_VALUE_DATE;
                        DialogFragment newFragment = new CorrValueDateDialog();
                        AppHelper.corrValueDateRunFromFilter = false;
                        AppHelper.text1 = correctedCell.dataString_1; // old date
                        newFragment.show(getFragmentManager(), "input date dialog");

                    } else if (correctedCell.column_type == Constants.TYPE_COLUMN_TABLE && AppHelper.mainTable) {
                        // A table column opens its rows in ShowDbGridTable, only from the main
                        // table; the number after the first five characters of the column name is
                        // passed to refresh2, and a name that does not parse ends in the warning
                        // below.
                        AppHelper.correctedCell_guid = correctedCell.dataString_2;
                        boolean isOk = true;

                        try {
                            AppHelper.chainWorkSpaceForDb.add(new WorkSpaceForDb(
                                    AppHelper.dbs_id,
                                    AppHelper.dataBaseRusName,
                                    AppHelper.for_value_number,
                                    AppHelper.correctedCell_dataId,
                                    AppHelper.correctedCell_column_name,
                                    AppHelper.correctedCell_guid,
                                    AppHelper.showAll,
                                    AppHelper.guid_main_row,
                                    AppHelper.rusNameParentField,
                                    AppHelper.nRowForCorrPicture,
                                    AppHelper.nRowForCorrPicture1,
                                    AppHelper.column_sort_name,
                                    AppHelper.column_sort_asc,
                                    AppHelper.column_sort_type));
                            AppHelper.refresh2(ShowDbRecordTable.this, AppHelper.dataBaseRusName,
                                    AppHelper.dbs_id, Long.valueOf(correctedCell.column_name.substring(5)), false,
                                    AppHelper.correctedCell_guid, correctedCell.column_rus_name,
                                    0, "",
                                    "", "", "", 0, 0,
                                    "", "", 0);
                        } catch (Exception e) {
                            isOk = false;
                            showWarning(getResources().getString(R.string.error),
                                    e.getMessage());
                        }
                        if (isOk) {
                            Intent intent = new Intent(ShowDbRecordTable.this, ShowDbGridTable.class);
                            startActivity(intent);
                        }
                    }
                } else {
                    if (correctedCell.column_type == Constants.TYPE_COLUMN_TEXT) {
                        // Text with autocomplete and a non-blank source database opens the context
                        // menu for the select and go-to items instead of a dialog.
                        if (dbDescrColumn.column_autocomplete > 0 && !dbDescrColumn.column_value_from_db.trim().isEmpty()) {
                            openContextMenu(correctedCell);
                            return;
                        } else {
                            AppHelper.StartCorrValueTextFor = Constants.START_CORR_VALUE_TEXT_FOR_TEXT;
                            AppHelper.wait_for = Constants.WAIT_FOR_DATA_UPDATE_VALUE_TEXT;
                        }
                    } else if (correctedCell.column_type == Constants.TYPE_COLUMN_INTEGER) {
                        AppHelper.StartCorrValueTextFor = Constants.START_CORR_VALUE_TEXT_FOR_INTEGER;
                        AppHelper.wait_for = Constants.WAIT_FOR_DATA_UPDATE_VALUE_INTEGER;
                    } else if (correctedCell.column_type == Constants.TYPE_COLUMN_REAL) {
                        // Real values keep the column precision in AppHelper for the edit dialog.
                        AppHelper.correctedCell_column_precision = correctedCell.column_precision;
                        AppHelper.StartCorrValueTextFor = Constants.START_CORR_VALUE_TEXT_FOR_REAL;
                        AppHelper.wait_for = Constants.WAIT_FOR_DATA_UPDATE_VALUE_REAL;
                    } else if (correctedCell.column_type == Constants.TYPE_COLUMN_EMAIL) {
                        AppHelper.StartCorrValueTextFor = Constants.START_CORR_VALUE_TEXT_FOR_EMAIL;
                        AppHelper.wait_for = Constants.WAIT_FOR_DATA_UPDATE_VALUE_TEXT;
                    }
                    // The dialog reads its title, table kind, autocomplete and list number from
                    // these AppHelper fields, and the edited value is saved through
                    // onFinishInputDialog.
                    AppHelper.CorrValueTextToSave = false;
                    FragmentManager fragmentManager = getFragmentManager();
                    CorrValueTextDialog newFragment = new CorrValueTextDialog();
                    AppHelper.CorrValueTextdialogTitle = correctedCell.column_rus_name;
                    AppHelper.CorrValueTextmainTable = AppHelper.mainTable;
                    AppHelper.CorrValueTextsetAutoComplete = correctedCell.column_autocomplete != 0;
                    AppHelper.CorrValueTexthintText = "";
                    AppHelper.CorrValueText_for_value_number = AppHelper.for_value_number;
                    AppHelper.CorrValueTextcorrNameField = false;
                    AppHelper.CorrValueTextcorrNameDb = false;
                    newFragment.show(fragmentManager, "input dialog");
                }
            }
        }
    };

    /**
     * Called when an image is clicked
     */
    private final View.OnClickListener onImageViewClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // An image click selects the cell, builds the photo file name from the record guid and
            // column name, and opens CorrValuePicture; onResume then shows any new image.
            mdbImageView correctedCell = (mdbImageView) v;
            DbDescrColumn dbDescrColumn = AppHelper.DbStructure.get(correctedCell.DbStructureIndex);

            AppHelper.correctedCell_dataId = correctedCell.DataId;
            AppHelper.correctedCell_column_name = correctedCell.column_name;
            setcolorsToGrid();
            try {
                AppHelper.nameFile = SomeUsefulFunctions.createNamePhotoFile1(correctedCell.guid,
                        correctedCell.column_name);
            } catch (Exception e) {
                showWarning(getResources().getString(R.string.error),
                        e.getMessage());
                return;
            }
            Intent corrPictureIntent = new Intent(ShowDbRecordTable.this, CorrValuePicture.class);
            corrPictureIntent.putExtra("column_rus_name", correctedCell.column_rus_name);
            corrPictureIntent.putExtra("startFrom", "ShowDbRecordTable");
            startActivity(corrPictureIntent);
        }
    };

    /**
     * Colours every value cell: the one whose column matches AppHelper.correctedCell_column_name
     * is green (red text for buttons) and gets focus, the others white, and nothing is highlighted
     * when the record was opened from the map. A missing row or value view ends the method early,
     * before any focus is set.
     */
    private void setcolorsToGrid() {
        mdbButton selectedButton = null;
        mdbImageView selectedImageView = null;
        boolean isSelectedButton = false;
        boolean isSelectedImageView = false;
        boolean cellImage;
        int countFields = tlData.getChildCount();
        for (int i = 0; i < countFields; i++) {
            TableRow tr = (TableRow) tlData.getChildAt(i);
            if (tr == null) {
                return;
            }
            mdbButton btnName = (mdbButton) tr.getChildAt(0);
            cellImage = btnName.dataInt_2 != 0;
            if (!cellImage) {
                mdbButton button = (mdbButton) tr.getChildAt(1);
                if (button == null) {
                    return;
                }
                if (AppHelper.correctedCell_column_name.compareTo(button.column_name) == 0 &&
                        !AppHelper.showRecordFromMap) {
                    isSelectedButton = true;
                    selectedButton = button;
                    button.setBackgroundColor(Color.GREEN);
                    button.setTextColor(Color.RED);
                } else {
                    button.setBackgroundColor(Color.WHITE);
                    button.setTextColor(Color.BLACK);
                }
            } else { // image
                mdbImageView img = (mdbImageView) tr.getChildAt(1);
                if (img == null) {
                    return;
                }
                if (AppHelper.correctedCell_column_name.compareTo(img.column_name) == 0 &&
                        !AppHelper.showRecordFromMap) {
                    isSelectedImageView = true;
                    selectedImageView = img;
                    img.setBackgroundColor(Color.GREEN);
                } else {
                    img.setBackgroundColor(Color.WHITE);
                }
            }
        }
        if (isSelectedButton) {
            selectedButton.setFocusable(true);
            selectedButton.setFocusableInTouchMode(true);
            selectedButton.requestFocus();
        }
        if (isSelectedImageView) {
            selectedImageView.setFocusable(true);
            selectedImageView.setFocusableInTouchMode(true);
            selectedImageView.requestFocus();
        }
    }

    /**
     * Saves AppHelper.CorrValueTextNewStringValue, or the double or long value, to the current
     * record and column on a new thread; the database method is chosen by AppHelper.wait_for,
     * which must be set before the call.
     */
    void updateValue() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                DBAdapter db = null;
                try {
                    String newValue;
                    // codeReturn starts as OK so only a failure in this save sets the error state
                    // MyHandler reads.
                    AppHelper.codeReturn = Constants.OK;

                    // Stop screen rotation
                    final int orientation = getResources().getConfiguration().orientation;
                    // The orientation is fixed at its current value while the save runs and set
                    // back to sensor control in finally.
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                    }

                    mHandler.sendEmptyMessage(Constants.START_PROGRESSDIALOG);

                    newValue = AppHelper.CorrValueTextNewStringValue;
                    // Integers are left-padded with spaces to eight characters, so "123" gets five
                    // spaces; a value of eight or more characters is left as it is. The padded
                    // text is also what MyHandler shows.
                    if (AppHelper.wait_for == Constants.WAIT_FOR_DATA_UPDATE_VALUE_INTEGER) {
                        int length = newValue.length();
                        for (int n = 1; n <= 8 - length; n++) {
                            newValue = " " + newValue;
                        }
                        AppHelper.CorrValueTextNewStringValue = newValue;

                    } else if (AppHelper.wait_for == Constants.WAIT_FOR_DATA_UPDATE_VALUE_DATE) {
                        // The dialog date dd.MM.yyyy is turned into the stored yyyyMMdd form by
                        // character positions, so a non-empty value must be at least ten
                        // characters; the displayed text keeps the dialog format.
                        if (AppHelper.CorrValueTextNewStringValue.length() > 0) {
                            newValue = AppHelper.CorrValueTextNewStringValue.substring(6, 10) +
                                    AppHelper.CorrValueTextNewStringValue.substring(3, 5) + AppHelper.CorrValueTextNewStringValue.substring(0, 2);
                        } else {
                            newValue = "";
                        }
                    }

                    db = new DBAdapter(ShowDbRecordTable.this);
                    db.open();
                    final String err;
                    // Real values are saved from CorrValueTextNewDoubleValue, integers with both
                    // the padded text and CorrValueTextNewLongValue, and every other code,
                    // including file, boolean, date and list picks, as text.
                    if (AppHelper.wait_for == Constants.WAIT_FOR_DATA_UPDATE_VALUE_REAL) {
                        err = db.updateValueReal(AppHelper.correctedCell_dataId,
                                AppHelper.correctedCell_column_name, AppHelper.CorrValueTextNewDoubleValue);
                    } else {
                        if (AppHelper.wait_for == Constants.WAIT_FOR_DATA_UPDATE_VALUE_INTEGER) {
                            err = db.updateValueInteger(AppHelper.correctedCell_dataId,
                                    AppHelper.correctedCell_column_name, newValue, AppHelper.CorrValueTextNewLongValue);
                        } else {  // text values
                            err = db.updateValueText(AppHelper.correctedCell_dataId,
                                    AppHelper.correctedCell_column_name, newValue);
                        }
                    }
                    // A non-empty returned string is treated as the error message.
                    if (err.length() > 0) {
                        AppHelper.codeReturn = Constants.SOMETHING_IS_WRONG;
                        AppHelper.textException = err;
                    }
                } catch (Exception ex) {
                    AppHelper.codeReturn = Constants.SOMETHING_IS_WRONG;
                    AppHelper.textException = ex.getMessage();
                } finally {
                    if (db != null) {
                        db.close();
                    }
                    // STOP is sent even after an exception, so the progress dialog closes and
                    // MyHandler reports codeReturn.
                    mHandler.sendEmptyMessage(Constants.STOP_PROGRESSDIALOG);
                    // Restore screen rotation
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            }
        });
        t.start();
    }

    /**
     * Moves the current record to the parent chosen in the list, on a new thread with the same
     * orientation lock, progress messages and error reporting as updateValue.
     */
    void changeParentGuidForRow() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                DBAdapter db = null;
                try {
                    // Stop screen rotation
                    final int orientation = getResources().getConfiguration().orientation;
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                    }
                    AppHelper.codeReturn = Constants.OK;

                    mHandler.sendEmptyMessage(Constants.START_PROGRESSDIALOG);

                    db = new DBAdapter(ShowDbRecordTable.this);
                    db.open();
                    // A non-empty result is the error text; on success wait_for is set to the
                    // parent code so MyHandler rebuilds the table.
                    final String err = db.changeParentGuid(AppHelper.correctedCell_dataId, AppHelper.CorrValueTextNewStringValue);
                    if (err.length() > 0) {
                        AppHelper.codeReturn = Constants.SOMETHING_IS_WRONG;
                        AppHelper.textException = err;
                    } else {
                        // The handler then rebuilds the whole table, because the parent row and its
                        // values change.
                        AppHelper.wait_for = Constants.WAIT_FOR_DATA_UPDATE_PARENT_GUID; // ChangeParentGuidForRow
                    }
                } catch (Exception ex) {
                    AppHelper.codeReturn = Constants.SOMETHING_IS_WRONG;
                    AppHelper.textException = ex.getMessage();
                } finally {
                    if (db != null) {
                        db.close();
                    }
                    mHandler.sendEmptyMessage(Constants.STOP_PROGRESSDIALOG);
                    // Restore screen rotation
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            }
        });
        t.start();
    }

    /**
     * Shows a dialog with the given title and text that the user cannot cancel by tapping outside
     * or back; only OK closes it, and the dialog is kept in mAlertDialog for onPause.
     */
    public void showWarning(String title, String text) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ShowDbRecordTable.this);
        // set title
        alertDialogBuilder.setTitle(title)
                .setMessage(text);
        // set dialog message
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (mAlertDialog != null) {
                                    mAlertDialog.dismiss();
                                }
                            }
                        });
        mAlertDialog = alertDialogBuilder.create();
        mAlertDialog.show();
    }

    /**
     * This activity takes no action when a yes/no dialog closes.
     */
    @Override
    public void onFinishYesNoDialog(boolean inputBoolean) {
        // Stub
    }
}
