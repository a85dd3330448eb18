package com.dravolio.dbs3;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Locale;

public class ListDbs extends AppCompatActivity implements YesNoDialogFragment.YesNoDialogListener, SetImportToDo.SetImportToDoListener, CorrValueTextDialog.InputNameDialogListener {

    /**
     * btnAnal and btnDel are hidden whenever the selected entry is a column entry
     * (for_value_number above 0); btnNewDb is registered for a context menu so onClick can open
     * one on it.
     */
    Button btnNewDb, btnAnal, btnDel;
    /**
     * Created on the first START message and reused by later jobs; each STOP dismisses it.
     */
    ProgressDialog mProgressDialog;

    /**
     * Local copies of the message codes that worker threads post to mHandler.
     */
    final int START_PROGRESSDIALOG = Constants.START_PROGRESSDIALOG;
    final int STOP_PROGRESSDIALOG = Constants.STOP_PROGRESSDIALOG;

    private CoordinatorLayout coordinatorLayout;

    /**
     * Built while the activity is constructed on the main thread, so its messages are handled
     * there; worker threads use it to hand control back to the UI.
     */
    private final MyHandler mHandler = new MyHandler(this);

    // Static handler with a weak reference so the activity is not leaked
    private static class MyHandler extends Handler {

        /**
         * handleMessage reads the activity through this reference and ignores the message once the
         * activity has been collected.
         */
        private final WeakReference<ListDbs> myClassWeakReference;

        public MyHandler(ListDbs myClassInstance) {
            myClassWeakReference = new WeakReference<ListDbs>(myClassInstance);
        }

        @Override
        public void handleMessage(Message msg) {
            ListDbs mListDbs = myClassWeakReference.get();

            if (mListDbs != null) {
                // After a stop, AppHelper.wait_for says which job finished: 5 send, 6 backup or
                // save, 8 delete, 9 create or copy.
                switch (msg.what) {
                    case Constants.START_PROGRESSDIALOG:
                        // The dialog is built once and shown again for every later job.
                        if (mListDbs.mProgressDialog == null) {
                            mListDbs.mProgressDialog = new ProgressDialog(mListDbs);
                            mListDbs.mProgressDialog.setTitle(mListDbs.getResources().getString(R.string.wait));
                        }
                        mListDbs.mProgressDialog.show();
                        break;
                    case Constants.STOP_PROGRESSDIALOG:
                        if (mListDbs.mProgressDialog != null) {
                            mListDbs.mProgressDialog.dismiss();
                        }
                        // On failure the job's exception message is shown, and none of the
                        // wait_for actions below run.
                        if (AppHelper.codeReturn == Constants.SOMETHING_IS_WRONG) {
                            mListDbs.showWarning(mListDbs.getResources().getString(R.string.error), AppHelper.textException);
                        }
                        else {
                            // Reached after a full backup or a single-database save, because both
                            // start in backupDBsFistStep, which sets WAIT_FOR_BACKUP. It reopens
                            // the file browser at the written file in view-only mode.
                            if (AppHelper.wait_for == Constants.WAIT_FOR_BACKUP) {
                                if (!MyDBsApp.getInstance().pathBackupFile.isEmpty()) {
                                    Intent fileExploreIntent = new Intent(Constants.INTENT_ACTION_SELECT_FILE, null,
                                            mListDbs, FileBrowserActivity.class);
                                    if (!MyDBsApp.getInstance().pathBackupFile.isEmpty()) {
                                        // The cut keeps the trailing slash, so "/sdcard/B/all.db"
                                        // gives the start directory "/sdcard/B/".
                                        int pos = MyDBsApp.getInstance().pathBackupFile.lastIndexOf("/") + 1;
                                        String pathDir = MyDBsApp.getInstance().pathBackupFile.substring(0, pos);
                                        fileExploreIntent.putExtra("startDirectory", pathDir);
                                        fileExploreIntent.putExtra("startDirectoryFile", MyDBsApp.getInstance().pathBackupFile);
                                    }
                                    fileExploreIntent.putExtra("onlyForShow", true);
                                    // Reset before launching, so a later STOP from another job
                                    // does not open the browser again.
                                    AppHelper.wait_for = Constants.WAIT_FOR_NOTHING;
                                    mListDbs.startActivityForResult(fileExploreIntent, Constants.REQUEST_CODE_PICK_FILE_FOR_BACKUP_DB);
                                }
                            }
                            else if (AppHelper.wait_for == Constants.WAIT_FOR_SEND_DB) {
                                // The first attachment is the MyDBs file in the external storage
                                // root, the same path the sendDb thread opened and passed to
                                // deleteAllExceptDb. Photos of the records found by that thread
                                // are attached after it.
                                ArrayList<Uri> uris = new ArrayList<Uri>();
                                Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                emailIntent.setType("plain/text");
                                // Subject and body use AppHelper.dataBaseRusName, which the
                                // context menu sets from the row title before calling sendDb.
                                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "DB \"" + AppHelper.dataBaseRusName + "\"");
                                emailIntent.putExtra(Intent.EXTRA_TEXT, "Send DB \"" + AppHelper.dataBaseRusName + "\"");
                                uris.add(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "MyDBs")));
                                String pathDir = MyDBsApp.getInstance().getPathDirDb() + "images";
                                for (int i = 0; i < mListDbs.mListRecords.size(); i++) {
                                    String guid = mListDbs.mListRecords.get(i);
                                    // For every record guid, twenty column names are built from
                                    // "value" plus j through convertLongToString, and the photo
                                    // file name comes from createNamePhotoFile1. Only files that
                                    // exist in the images directory are attached.
                                    for (int j = 1; j <= 20; j++) {
                                        String column_name = "value" + SomeUsefulFunctions.convertLongToString(j, 2);
                                        String nameFile = SomeUsefulFunctions.createNamePhotoFile1(guid, column_name);
                                        String pathFile = pathDir + "/" + nameFile;
                                        File file = new File(pathFile);
                                        if (file.exists()) {
                                            Uri u = Uri.fromFile(file);
                                            uris.add(u);
                                        }
                                    }
                                }
                                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                                mListDbs.startActivityForResult(emailIntent, Constants.REQUEST_CODE_SEND);
                                AppHelper.wait_for = Constants.WAIT_FOR_NOTHING;
                            }
                            else {
                                // All other jobs (delete, restore, import, create, copy) end here
                                // with a list refresh.
                                if (AppHelper.wait_for == Constants.WAIT_FOR_DELETE_DB) {
                                    Snackbar snackbar = Snackbar
                                            .make(mListDbs.coordinatorLayout, mListDbs.getString(R.string.deletingDatabase), Snackbar.LENGTH_LONG);
                                    snackbar.show();
                                }
                                // The refresh must come first: it moves the selection to the entry
                                // whose id equals AppHelper.dbs_id with for_value_number 0. Create
                                // and copy have just set these to the new database, so the
                                // structure screen opens for it.
                                mListDbs.refreshListDbs();
                                if (AppHelper.wait_for == Constants.WAIT_FOR_ADD_DB) {
                                    int position = mListDbs.selectedAdapter.getSelectedPosition();
                                    mListDbs.StartStructureDbActivity(position);

                                }
                                AppHelper.wait_for = Constants.WAIT_FOR_NOTHING;
                            }
                        }
                        break;
                }
            }
        }
    }

    private ListView lvMain;
    private ArrayList<ItemForSelectedAdapter> dBases;
    private SelectedAdapter selectedAdapter;
    private AlertDialog mAlertDialog;
    private RelativeLayout rlelativelayout1;
    private String nameImportDb = "";

    MyDBsApp mApp = null;

    /**
     * Builds the views and the list adapter and sets the help language. It also clears the contact
     * and import flags and reloads the last backup, restore and import paths before asking for
     * storage access.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApp = MyDBsApp.getInstance();

        setContentView(R.layout.list_dbs);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createDataBase();
            }
        });

        // setBottomVisibility reads this tablet flag to choose between the bottom bar and the
        // floating button.
        mApp.mIsTablet = getResources().getBoolean(R.bool.isTablet);

        lvMain = (ListView) findViewById(R.id.lvMain);

        rlelativelayout1 = (RelativeLayout) findViewById(R.id.Relativelayout1);

        btnNewDb = (Button) findViewById(R.id.btnNew);
        registerForContextMenu(btnNewDb);
        btnAnal = (Button) findViewById(R.id.btnAnal);
        btnDel = (Button) findViewById(R.id.btnDel);

        dBases = new ArrayList<ItemForSelectedAdapter>();

        selectedAdapter = new SelectedAdapter(this, 0, dBases);
        lvMain.setAdapter(selectedAdapter);
        registerForContextMenu(lvMain);

        // A tap makes the entry the selection and copies its database id and column number into
        // AppHelper, where the actions read them later.
        lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                selectedAdapter.setSelectedPosition(pos);
                ItemForSelectedAdapter itemOfList = (ItemForSelectedAdapter) selectedAdapter.getItem(pos);
                AppHelper.dbs_id = itemOfList.itemLongValue;
                AppHelper.for_value_number = itemOfList.itemLongValue1;
                btnAnal.setVisibility(AppHelper.for_value_number > 0 ? View.GONE : View.VISIBLE);
                btnDel.setVisibility(AppHelper.for_value_number > 0 ? View.GONE : View.VISIBLE);
            }
        });

        // The help language is "ru" when the default locale's display language name equals
        // "Русский" (case ignored), and "en" for every other locale.
        String lang = Locale.getDefault().getDisplayLanguage();
        if (lang.compareToIgnoreCase("Русский") == 0)
            AppHelper.langForHelp = "ru";
        else
            AppHelper.langForHelp = "en";

        AppHelper.allowReadContacts = false;
        AppHelper.allowWriteContacts = false;
        AppHelper.importFromDBs2 = false;

        // Each path reads as an empty string when none was saved, and the file browser then gets
        // no start directory.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        mApp.pathRestoreFile = prefs.getString("pathRestoreFile", "");
        mApp.pathBackupFile = prefs.getString("pathBackupFile", "");
        mApp.pathImportFile = prefs.getString("pathImportFile", "");

        // When verifyPermissions returns true, the images directory for photo files is created at
        // once. Otherwise onRequestPermissionsResult handles the same request code.
        if (SomeUsefulFunctions.verifyPermissions(this, true
                , true
                , true
                , false
                , false
                , false
                , false
                , Constants.REQUEST_PERM_EXTERNAL_STORAGE)) {
            File dstDirectory =
                    new File(MyDBsApp.getInstance().getPathDirDb() + "images");
            if (!dstDirectory.exists()) {
                dstDirectory.mkdirs();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_list_dbs, menu);
        // The backup, restore and import items are added only while external storage reports
        // MEDIA_MOUNTED.
        if (Environment.getExternalStorageState().compareTo(Environment.MEDIA_MOUNTED) == 0) {
            menu.add(Menu.NONE, Constants.MENU_BACKUP_DATABASES, 50,
                    getResources().getString(R.string.mnuBackupDatabases));
            menu.add(Menu.NONE, Constants.MENU_RESTORE_DATABASES, 60,
                    getResources().getString(R.string.mnuRestoreDatabases));
            menu.add(Menu.NONE, Constants.MENU_IMPORT_DATABASE, 70,
                    getResources().getString(R.string.mnuImportDatabase));
            menu.add(Menu.NONE, Constants.MENU_IMPORT_DATABASE_DBS2, 80,
                    getResources().getString(R.string.mnuImportDatabaseDBs2));
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result stays false in the backup, DBs2 import and help branches, so those also reach
        // super.onOptionsItemSelected.
        boolean result = false;

        if (item.getItemId() == R.id.mnuPrivacyPolicy) {
            Intent intent;
            String link;

            // Starting the view intent can throw when no app handles the link; the exception
            // message is then shown in a warning.
            try {
                link = getString(R.string.privacy_policy_file);
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                startActivity(intent);
            }
            catch (Exception ex) {
                showWarning(getResources().getString(R.string.error), ex.getMessage());
            }
            result = true;
        } else if (item.getItemId() == R.id.mnuNewDB) {
            createDataBase();
            result = true;
        } else if (item.getItemId() == Constants.MENU_BACKUP_DATABASES) {
            backupDBsFistStep(true);
        } else if (item.getItemId() == Constants.MENU_RESTORE_DATABASES) {
            // The chosen file comes back in onActivityResult, which restores from it straight away
            // with no confirmation.
            Intent fileExploreIntent = new Intent(Constants.INTENT_ACTION_SELECT_FILE, null, this, FileBrowserActivity.class);
            fileExploreIntent.putExtra("from", "ListDbs");
            if (!mApp.pathRestoreFile.isEmpty()) {
                int pos = mApp.pathRestoreFile.lastIndexOf("/") + 1;
                String pathDir = mApp.pathRestoreFile.substring(0, pos);
                fileExploreIntent.putExtra("startDirectory", pathDir);
                fileExploreIntent.putExtra("startDirectoryFile", mApp.pathRestoreFile);
            }
            fileExploreIntent.putExtra("requestCode", Constants.REQUEST_CODE_PICK_FILE_FOR_RESTORE_DB);
            startActivityForResult(fileExploreIntent, Constants.REQUEST_CODE_PICK_FILE_FOR_RESTORE_DB);
            return true;
        } else if (item.getItemId() == Constants.MENU_IMPORT_DATABASE) {
            // Clearing the flag makes importDBsFromFileDb save the chosen path in preferences.
            AppHelper.importFromDBs2 = false;
            Intent fileExploreIntent = new Intent(Constants.INTENT_ACTION_SELECT_FILE, null, this, FileBrowserActivity.class);
            if (!mApp.pathImportFile.isEmpty()) {
                int pos = mApp.pathImportFile.lastIndexOf("/") + 1;
                String pathDir = mApp.pathImportFile.substring(0, pos);
                fileExploreIntent.putExtra("startDirectory", pathDir);
                fileExploreIntent.putExtra("startDirectoryFile", mApp.pathImportFile);
            }
            fileExploreIntent.putExtra("requestCode", Constants.REQUEST_CODE_PICK_FILE_FOR_IMPORT_DB);
            startActivityForResult(fileExploreIntent, Constants.REQUEST_CODE_PICK_FILE_FOR_IMPORT_DB);
            return true;
        } else if (item.getItemId() == Constants.MENU_IMPORT_DATABASE_DBS2) {
            // Builds the path of the com.dravolio.dbs2 package's DBs2.db under Android/data on
            // external storage. When getExternalStorageState returns null, the data directory is
            // used as the root instead.
            StringBuilder sb = new StringBuilder();
            if (Environment.getExternalStorageState() == null) {
                sb.append(Environment.getDataDirectory().getAbsolutePath());
            } else {
                sb.append(Environment.getExternalStorageDirectory().getAbsolutePath());
            }
            sb.append("/Android");
            sb.append("/data");
            sb.append("/com.dravolio.dbs2");
            sb.append("/files");
            sb.append("/DBs2.db");
            String pathDBs2_db = sb.toString();
            File file = new File(pathDBs2_db);
            if (!file.exists()) {
                showWarning(getString(R.string.notFoundDBs2_DbTitle), getString(R.string.notFoundDBs2_DbText));
            } else {
                // importDBsFromFileDb reads this flag and does not save the path in preferences.
                // It also clears the flag in its finally block.
                AppHelper.importFromDBs2 = true;
                AppHelper.CorrValueTextNewStringValue = pathDBs2_db;
                mApp.pathImportFile = AppHelper.CorrValueTextNewStringValue;
                android.app.FragmentManager fm = getFragmentManager();
                SetImportToDo setImportTo = new SetImportToDo();
                setImportTo.dialogTitle = getString(R.string.dataBasesInFile);
                setImportTo.show(fm, "setImportTo");
            }

        } else if (item.getItemId() == R.id.mnuHelp) {
            AppHelper.itemForHelpAsset = "ListDbs";
            android.app.FragmentManager fm = getFragmentManager();
            ShowHelp showHelp = new ShowHelp();
            showHelp.show(fm, "show help");
        }
        if (!result)
            result = super.onOptionsItemSelected(item);

        return result;
    }

    /**
     * saveAll true leads to backupRestoreDBs, which copies the whole database file and the photos.
     * false leads to saveDbInFileDb for AppHelper.dbs_id only. wait_for stays WAIT_FOR_BACKUP
     * through either job, so the handler later shows the written file.
     */
    private void backupDBsFistStep(boolean saveAll) {
        AppHelper.wait_for = Constants.WAIT_FOR_BACKUP;
        AppHelper.backupAllDBs = saveAll;
        Intent fileExploreIntent = new Intent(Constants.INTENT_ACTION_SELECT_FILE, null, this, FileBrowserActivity.class);
        if (!mApp.pathBackupFile.isEmpty()) {
            int pos = mApp.pathBackupFile.lastIndexOf("/") + 1;
            String pathDir = mApp.pathBackupFile.substring(0, pos);
            fileExploreIntent.putExtra("startDirectory", pathDir);
            fileExploreIntent.putExtra("startDirectoryFile", mApp.pathBackupFile);
        }
        // The picker may return a directory with an empty file name, or a new file;
        // onActivityResult handles both cases.
        fileExploreIntent.putExtra("allowSelDir", true);
        fileExploreIntent.putExtra("requestCode", Constants.REQUEST_CODE_PICK_FILE_FOR_BACKUP_DB);
        fileExploreIntent.putExtra("allowCreateFile", true);
        startActivityForResult(fileExploreIntent, Constants.REQUEST_CODE_PICK_FILE_FOR_BACKUP_DB);
    }

    /**
     * A long press first makes the pressed row the selection and sets dbs_id, so
     * onContextItemSelected reads the same row through getSelectedPosition. Column entries
     * (itemLongValue1 not 0) get only the open and structure items.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.lvMain) {
            ListView view = (ListView) v;
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
            selectedAdapter.setSelectedPosition(acmi.position);

            ItemForSelectedAdapter itemOfList = (ItemForSelectedAdapter) selectedAdapter.getItem(acmi.position);

            AppHelper.dbs_id = itemOfList.itemLongValue;
            menu.add(Menu.NONE, Constants.MENU_EDIT_DATABASE, 0,
                    getResources().getString(R.string.mnuWorkWithDatabase));
            menu.add(Menu.NONE, Constants.MENU_CORR_STRUCTURE, 0,
                    getResources().getString(R.string.mnuStructureDatabase));

            if (itemOfList.itemLongValue1 == 0) {
                menu.add(Menu.NONE, Constants.MENU_ANAL_DATABASE, 0,
                        getResources().getString(R.string.analytics));
                menu.add(Menu.NONE, Constants.MENU_COPY_DATABASE, 0,
                        getResources().getString(R.string.mnuCopyDatabase));
                menu.add(Menu.NONE, Constants.MENU_DEL_DATABASE, 0,
                        getResources().getString(R.string.mnuDeleteDatabase));
                menu.add(Menu.NONE, Constants.MENU_SEND_DATABASE, 0,
                        getResources().getString(R.string.mnuSendDb));
                menu.add(Menu.NONE, Constants.MENU_SEND_STRUCTURE, 0,
                        getResources().getString(R.string.mnuSendDbStructure));
                menu.add(Menu.NONE, Constants.MENU_SAVE_DATABASE, 0,
                        getResources().getString(R.string.mnuSaveDb));
            }
        }

        // This menu on btnNew opens from onClick when the selected entry is a main entry, offering
        // a new database or a copy of the selected one.
        if (v.getId() == R.id.btnNew) {
            menu.add(Menu.NONE, Constants.MENU_NEW_DATABASE, 0,
                    getResources().getString(R.string.mnuNewDatabase));
            menu.add(Menu.NONE, Constants.MENU_COPY_DATABASE, 0,
                    getResources().getString(R.string.mnuCopyDatabase));
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = 0;
        ItemForSelectedAdapter itemOfList = null;
        // Item 1 creates a database and needs no selected row. The others use the row chosen in
        // onCreateContextMenu, and on an empty list they return below.
        if (item.getItemId() != Constants.MENU_NEW_DATABASE && !selectedAdapter.isEmpty()) {
            position = selectedAdapter.getSelectedPosition();
            itemOfList = (ItemForSelectedAdapter) selectedAdapter.getItem(position);
        }

        switch (item.getItemId()) {
            case Constants.MENU_NEW_DATABASE:
                createDataBase();
                break;
            case Constants.MENU_COPY_DATABASE:
                if(selectedAdapter.isEmpty()) {
                    return super.onContextItemSelected(item);
                }
                // Copy runs only for main entries; copyDataBase reads the source id from
                // AppHelper.dbs_id, set just above.
                AppHelper.dbs_id = itemOfList.itemLongValue;
                if (itemOfList.itemLongValue1 <= 0) {
                    copyDataBase();
                }
                break;
            case Constants.MENU_DEL_DATABASE:
                if(selectedAdapter.isEmpty()) {
                    return super.onContextItemSelected(item);
                }
                AppHelper.dbs_id = itemOfList.itemLongValue;
                if (itemOfList.itemLongValue1 <= 0) {
                    // wait_for is set before the dialog appears; onFinishYesNoDialog deletes only
                    // if it still holds WAIT_FOR_DELETE_DB.
                    AppHelper.wait_for = Constants.WAIT_FOR_DELETE_DB;
                    showYesNoDialog();
                }
                break;
            case Constants.MENU_SEND_DATABASE:
                if(selectedAdapter.isEmpty()) {
                    return super.onContextItemSelected(item);
                }
                if (itemOfList.itemLongValue1 <= 0) {
                    AppHelper.dbs_id = itemOfList.itemLongValue;
                    AppHelper.dataBaseRusName = itemOfList.itemTitle;
                    // sendDb's thread passes sendOnlyStructure to deleteAllExceptDb; the structure
                    // item sets it to true.
                    AppHelper.sendOnlyStructure = false;
                    sendDb();
                }
                break;
            case Constants.MENU_SAVE_DATABASE:
                if(selectedAdapter.isEmpty()) {
                    return super.onContextItemSelected(item);
                }
                if (itemOfList.itemLongValue1 <= 0) {
                    AppHelper.dbs_id = itemOfList.itemLongValue;
                    AppHelper.dataBaseRusName = itemOfList.itemTitle;
                    // false means only the database in AppHelper.dbs_id is saved, through
                    // saveDbInFileDb.
                    backupDBsFistStep(false);
                }
                break;
            case Constants.MENU_SEND_STRUCTURE:
                if(selectedAdapter.isEmpty()) {
                    return super.onContextItemSelected(item);
                }
                if (itemOfList.itemLongValue1 <= 0) {
                    AppHelper.dbs_id = itemOfList.itemLongValue;
                    AppHelper.dataBaseRusName = itemOfList.itemTitle;
                    AppHelper.sendOnlyStructure = true;
                    sendDb();
                }
                break;
            case Constants.MENU_EDIT_DATABASE:
                if(selectedAdapter.isEmpty()) {
                    return super.onContextItemSelected(item);
                }
                StartShowDbGridActivity(position, false);
                break;
            case Constants.MENU_ANAL_DATABASE:
                if(selectedAdapter.isEmpty()) {
                    return super.onContextItemSelected(item);
                }
                StartShowDbGridActivity(position, true);
                break;
            case Constants.MENU_CORR_STRUCTURE:
                if(selectedAdapter.isEmpty()) {
                    return super.onContextItemSelected(item);
                }
                StartStructureDbActivity(position);
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Refreshing on every resume shows changes made in other screens and re-selects the entry
        // that matches AppHelper.dbs_id and for_value_number.
        refreshListDbs();
        setBottomVisibility();
    }

    /**
     * Tablets always show the bottom button bar. Phones show the bar in portrait and the floating
     * button in landscape, never both.
     */
    private void setBottomVisibility() {
        LinearLayout llButom = (LinearLayout) this.findViewById(R.id.llBottom);

        if (mApp.mIsTablet) {
            llButom.setVisibility(View.VISIBLE);
            ((FloatingActionButton)this.findViewById(R.id.fab)).setVisibility(View.GONE);
        } else {
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                llButom.setVisibility(View.GONE);
                ((FloatingActionButton)this.findViewById(R.id.fab)).setVisibility(View.VISIBLE);
            } else {
                llButom.setVisibility(View.VISIBLE);
                ((FloatingActionButton)this.findViewById(R.id.fab)).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Dispatches by view id. Every branch first checks that the list is not empty, except that
     * btnNew on an empty list creates a database.
     */
    public void onClick(View v) {
        int position;

        if (v.getId() == R.id.btnShow) {
            if(!selectedAdapter.isEmpty()) {
                position = selectedAdapter.getSelectedPosition();
                StartShowDbGridActivity(position, false);
            }
        } else if (v.getId() == R.id.btnAnal) {
            if(!selectedAdapter.isEmpty()) {
                position = selectedAdapter.getSelectedPosition();
                ItemForSelectedAdapter item = (ItemForSelectedAdapter) selectedAdapter.getItem(position);
                if (item.itemLongValue1 <= 0) {
                    StartShowDbGridActivity(position, true);
                }
            }
        } else if (v.getId() == R.id.btnStructure) {
            if(!selectedAdapter.isEmpty()) {
                position = selectedAdapter.getSelectedPosition();
                StartStructureDbActivity(position);
            }
        } else if (v.getId() == R.id.btnNew) {
            if(!selectedAdapter.isEmpty()) {
                position = selectedAdapter.getSelectedPosition();
                ItemForSelectedAdapter item = (ItemForSelectedAdapter) selectedAdapter.getItem(position);
                // Copy is not offered for a column entry, so btnNew creates a new database
                // directly. For a main entry it opens the menu with both choices.
                if (item.itemLongValue1 > 0) {
                    createDataBase();
                }
                else {
                    openContextMenu(btnNewDb);
                }
            } else {
                createDataBase();
            }

        } else if (v.getId() == R.id.btnDel) {
            if(!selectedAdapter.isEmpty()) {
                position = selectedAdapter.getSelectedPosition();
                ItemForSelectedAdapter item = (ItemForSelectedAdapter) selectedAdapter.getItem(position);
                if (item.itemLongValue1 <= 0) {
                    AppHelper.dbs_id = item.itemLongValue;
                    AppHelper.wait_for = Constants.WAIT_FOR_DELETE_DB;
                    showYesNoDialog();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // When access is granted the list is loaded. A denial, or an empty result from an
        // interrupted request, closes the activity.
        switch(requestCode){
            case Constants.REQUEST_PERM_EXTERNAL_STORAGE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    refreshListDbs();
                } else {
                    finish();
                }
                break;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Dismissed here so the warning dialog is not left attached to a paused activity.
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The directory returned by the backup picker, kept until onFinishInputDialog adds the typed
     * file name.
     */
    String tmpSelectedPathDir = "";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == Constants.REQUEST_CODE_PICK_FILE_FOR_BACKUP_DB && resultCode == RESULT_OK) {
            tmpSelectedPathDir = data.getStringExtra("filePath");
            String fileName = data.getStringExtra("fileName");
            // An empty fileName means a directory was chosen, so a name dialog opens, and
            // onFinishInputDialog builds the full path and starts the job.
            if (fileName.isEmpty()) {
                FragmentManager fragmentManager = getFragmentManager();
                CorrValueTextDialog corrValueTextDialog = new CorrValueTextDialog();
                AppHelper.CorrValueTextshowTitle = true;
                AppHelper.CorrValueTextdialogTitle = getString(R.string.create);
                AppHelper.CorrValueTexthintText = getString(R.string.file);
                AppHelper.StartCorrValueTextFor = Constants.START_CORR_VALUE_TEXT_FOR_TEXT;
                AppHelper.CorrValueTextOldStringValue = "";
                AppHelper.CorrValueTextsetAutoComplete = false;

                corrValueTextDialog.show(fragmentManager, "input dialog");
            } else {
                // A file was chosen directly, so it becomes the backup target; backupAllDBs, set
                // in backupDBsFistStep, picks the job.
                mApp.pathBackupFile = data.getStringExtra("filePath");
                if (AppHelper.backupAllDBs) {
                    backupRestoreDBs(true);
                } else {
                    saveDbInFileDb();
                }
            }
        } else if (requestCode == Constants.REQUEST_CODE_PICK_FILE_FOR_IMPORT_DB && resultCode == RESULT_OK) {
            // The import path is passed through both CorrValueTextNewStringValue and
            // mApp.pathImportFile. SetImportToDo collects the per-database settings and then calls
            // onFinishSetImportToDoDialog.
            AppHelper.CorrValueTextNewStringValue = data.getStringExtra("filePath");
            mApp.pathImportFile = AppHelper.CorrValueTextNewStringValue;
            FragmentManager fm = getFragmentManager();
            SetImportToDo setImportTo = new SetImportToDo();
            setImportTo.dialogTitle = getString(R.string.dataBasesInFile);
            setImportTo.show(fm, "");
        } else if (requestCode == Constants.REQUEST_CODE_PICK_FILE_FOR_RESTORE_DB && resultCode == RESULT_OK) {
            AppHelper.CorrValueTextNewStringValue = data.getStringExtra("filePath");
            mApp.pathRestoreFile = AppHelper.CorrValueTextNewStringValue;
            backupRestoreDBs(false);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setBottomVisibility();

        // After a layout change, the refresh and scroll are posted so they run after the list has
        // been laid out again.
        if (selectedAdapter.getSelectedPosition() >= 0) {
            rlelativelayout1.post(new Runnable() {
                @Override
                public void run() {
                    selectedAdapter.notifyDataSetChanged();
                    lvMain.smoothScrollToPosition(selectedAdapter.getSelectedPosition());
                }
            });
        }
    }

    /**
     * Rebuilds dBases from getDbs1 rows, one main entry per database plus one entry per table-type
     * column. For example, rows (1,"A",_,other,"value01"), (1,"A","Sub",table,"value03"),
     * (2,"B",_,other,"value01") give [A, A.Sub, B]. With dbs_id 1 and for_value_number 3 the
     * selection is 1.
     */
    private void refreshListDbs() {
        dBases.clear();
        long last_dbs_id = -1;
        int nRow = -1;
        int selectedPos = 0;

        DBAdapter db=null;
        Cursor c=null;
        try {
            db = new DBAdapter(this);
            db.open();
            c = db.getDbs1();
            // Rows of one database must come one after another, since only a change of dbs_id
            // starts a new main entry.
            for (int cr = 0; cr < c.getCount(); cr++) {
                c.moveToPosition(cr);
                long dbs_id = c.getLong(0);
                String dbs_name_rus = c.getString(1);
                String structure_column_rus_name = c.getString(2);
                long structure_column_type = c.getLong(3);
                String structure_column_name = c.getString(4);
                // The column number is the text after the first five characters, so "value03"
                // gives 3.
                long for_value_number = Long.valueOf(structure_column_name.substring(5));

                if (dbs_id != last_dbs_id) {
                    dBases.add(new ItemForSelectedAdapter(dbs_name_rus, dbs_id, dbs_name_rus));
                    nRow++;
                    // A main entry is selected when its id matches and AppHelper.for_value_number
                    // is 0; column entries match on both values.
                    if (AppHelper.dbs_id == dbs_id && AppHelper.for_value_number == 0) {
                        selectedPos = nRow;
                    }
                    // The first row of a database can itself be a table column, so it may add a
                    // column entry too.
                    if (structure_column_type == Constants.TYPE_COLUMN_TABLE) {
                        dBases.add(new ItemForSelectedAdapter(dbs_name_rus + "." + structure_column_rus_name, dbs_id, dbs_name_rus, for_value_number, structure_column_rus_name));
                        nRow++;
                        if (AppHelper.dbs_id == dbs_id && AppHelper.for_value_number == for_value_number) {
                            selectedPos = nRow;
                        }
                    }
                    last_dbs_id  = dbs_id;
                }
                else {
                    if (structure_column_type == Constants.TYPE_COLUMN_TABLE) {
                        dBases.add(new ItemForSelectedAdapter(dbs_name_rus + "." + structure_column_rus_name, dbs_id, dbs_name_rus, for_value_number, structure_column_rus_name));
                        nRow++;
                        if (AppHelper.dbs_id == dbs_id && AppHelper.for_value_number == for_value_number) {
                            selectedPos = nRow;
                        }
                    }
                }
            }
        }
        catch(Exception e) {

        } finally {
            if (c!=null && !c.isClosed())
                c.close();
            if (db!=null) db.close();
        }
        // The buttons follow AppHelper.for_value_number, which may have changed in another screen.
        btnAnal.setVisibility(AppHelper.for_value_number > 0 ? View.GONE : View.VISIBLE);
        btnDel.setVisibility(AppHelper.for_value_number > 0 ? View.GONE : View.VISIBLE);

        // selectedPos stays 0 when no entry matches, so the first entry is selected.
        if (dBases.size() > 0) {
            selectedAdapter.setSelectedPosition(selectedPos);
        }

        selectedAdapter.notifyDataSetChanged();

        if (selectedPos >= 0) {
            rlelativelayout1.post(new Runnable() {
                @Override
                public void run() {
                    lvMain.smoothScrollToPosition(selectedAdapter.getSelectedPosition());
                }
            });
        }
    }

    /**
     * Copies the entry's id, name and column number into AppHelper and starts CorrStructure. An
     * entry with itemLongValue1 0 opens as the main table; any other entry also passes its
     * itemStringValue1 as column_rus_name.
     */
    private void StartStructureDbActivity(int position) {
        if(!selectedAdapter.isEmpty()) {
            ItemForSelectedAdapter item = (ItemForSelectedAdapter) selectedAdapter.getItem(position);
            AppHelper.dbs_id = item.itemLongValue;
            AppHelper.dataBaseRusName = item.itemStringValue;
            AppHelper.for_value_number = item.itemLongValue1;
            AppHelper.corrStructureStartFromListDbs = true;

            Intent i = new Intent(this, CorrStructure.class);

            if (item.itemLongValue1 == 0) {
                AppHelper.mainTable = true;
            } else {
                AppHelper.mainTable = false;
                i.putExtra("column_rus_name", item.itemStringValue1);
            }
            startActivity(i);

        }
    }

    /**
     * Clears the stored workspace chain and loads the entry's data through refresh2. The grid
     * screen, or the analytics screen when anal is true, opens only if that call does not throw;
     * otherwise a warning shows the exception message.
     */
    private void StartShowDbGridActivity(int position, boolean anal) {
        if(!selectedAdapter.isEmpty()) {
            ItemForSelectedAdapter item = (ItemForSelectedAdapter) selectedAdapter.getItem(position);
            AppHelper.chainWorkSpaceForDb.clear();
            boolean isOk = true;
            try {
                AppHelper.refresh2(this, item.itemTitle, item.itemLongValue, item.itemLongValue1
                        , true, "", item.itemStringValue1, 0L, "", "", "", "", 0, 0, "", "", 0L);
            } catch (Exception ex) {
                showWarning(getResources().getString(R.string.error), ex.getMessage());
                isOk = false;
            }

            if (isOk) {
                Intent intent;
                if (anal) {
                    intent = new Intent(this, ShowDbAnal.class);
                } else {
                    intent = new Intent(this, ShowDbGridTable.class);
                }
                startActivity(intent);
            }
        }
    }

    /**
     * Record guids are filled by the sendDb thread and read by the handler after STOP to find the
     * photo files to attach.
     */
    ArrayList<String> mListRecords = new ArrayList<String>();

    private void sendDb() {
        // Cleared on the UI thread before the thread starts, so guids from an earlier send are not
        // attached again.
        if (mListRecords != null) {
            mListRecords.clear();
        }
        Thread t = new Thread(new Runnable() {
            public void run() {
                DBAdapterForImportDB dbImport = null;
                Cursor cursor = null;
                try {
                    // wait_for is set before START, so the handler's STOP branch builds the send
                    // intent.
                    AppHelper.wait_for = Constants.WAIT_FOR_SEND_DB;
                    AppHelper.codeReturn = Constants.OK;
                    mHandler.sendEmptyMessage(START_PROGRESSDIALOG);

                    // copyFileDbToSD runs first. The file at <external storage>/MyDBs is then
                    // opened, and deleteAllExceptDb gets AppHelper.dbs_id and sendOnlyStructure.
                    MyDBsApp.getInstance().copyFileDbToSD();
                    dbImport = new DBAdapterForImportDB(ListDbs.this, Environment.getExternalStorageDirectory() + "/MyDBs", false);
                    dbImport.deleteAllExceptDb(AppHelper.dbs_id, AppHelper.sendOnlyStructure);

                    // Every guid in that file's data1 table is collected for the photo lookup.
                    cursor = dbImport.db.query("data1", new String[]{"guid"}, null, null, null, null, null);
                    for (int i = 0; i < cursor.getCount(); i++) {
                        cursor.moveToPosition(i);
                        String guid = cursor.getString(0);
                        mListRecords.add(guid);
                    }
                }
                catch (Exception e) {
                    AppHelper.codeReturn = Constants.SOMETHING_IS_WRONG;
                    AppHelper.textException = e.getMessage();
                }
                finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    if (dbImport != null) dbImport.close();
                    // STOP is sent in finally, so the progress dialog closes whether the job
                    // succeeds or fails.
                    mHandler.sendEmptyMessage(STOP_PROGRESSDIALOG);
                }
            }
        });
        t.start();
    }

    /**
     * Shows a dialog that cannot be cancelled and has one OK button. It is kept in mAlertDialog so
     * the button and onPause can dismiss it.
     */
    public void showWarning(String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // set title
        alertDialogBuilder.setTitle(title).setMessage(message);
        // set dialog message
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        if (mAlertDialog != null )
                            mAlertDialog.dismiss();
                    }
                });
        // create alert dialog
        mAlertDialog = alertDialogBuilder.create();

        // show it
        mAlertDialog.show();
    }

    /**
     * The title depends on wait_for; onFinishYesNoDialog acts only on the delete case.
     */
    private void showYesNoDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        YesNoDialogFragment yesnoDialog = new YesNoDialogFragment();

        yesnoDialog.setCancelable(false);
        if (AppHelper.wait_for == Constants.WAIT_FOR_DELETE_DB) {
            yesnoDialog.setDialogTitle(getResources().getString(R.string.delDatabase));
        }
        else if (AppHelper.wait_for == Constants.WAIT_FOR_BACKUP) {
            yesnoDialog.setDialogTitle(getResources().getString(R.string.backupDatabases));
        }
        else if (AppHelper.wait_for == Constants.WAIT_FOR_RESTORE) {
            yesnoDialog.setDialogTitle(getResources().getString(R.string.restoreDatabases));
        }

        yesnoDialog.show(fragmentManager, "yes/no dialog");
    }

    /**
     * backup true copies the app database file to mApp.pathBackupFile. false copies
     * mApp.pathRestoreFile over the app database. Photo files go along with it in the same
     * direction.
     */
    void backupRestoreDBs(final boolean backup) {
        // Set on the UI thread before the thread starts; the thread reads it to choose the
        // direction, and the handler reads it after STOP.
        if (backup) {
            AppHelper.wait_for = Constants.WAIT_FOR_BACKUP;
        }
        else {
            AppHelper.wait_for = Constants.WAIT_FOR_RESTORE;
        }

        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    AppHelper.codeReturn = Constants.OK;
                    mHandler.sendEmptyMessage(START_PROGRESSDIALOG);

                    File dstFile;
                    File srcFile;

                    if (AppHelper.wait_for == Constants.WAIT_FOR_BACKUP) {
                        dstFile = new File(mApp.pathBackupFile);
                        if (dstFile.exists())
                            dstFile.delete();
                        srcFile = new File(mApp.getPathDirDb() + "MyDBs");
                    }
                    else {
                        dstFile = new File(mApp.getPathDirDb() + "MyDBs");
                        srcFile = new File(mApp.pathRestoreFile);
                    }
                    FileChannel src = new FileInputStream(srcFile).getChannel();
                    FileChannel dst = new FileOutputStream(dstFile).getChannel();
                    // transferFrom copies the whole source, from position 0 up to its size.
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();

                    // Photos sit next to the backup file. Backing up to "/sdcard/B/all.db" copies
                    // the images directory's photos into "/sdcard/B", and a restore from that file
                    // copies them back into images.
                    File dstDirectory;
                    if (AppHelper.wait_for == Constants.WAIT_FOR_BACKUP) {
                        dstDirectory = dstFile.getParentFile();
                    }
                    else {
                        dstDirectory =
                            new File(MyDBsApp.getInstance().getPathDirDb() + "images");
                        if (!dstDirectory.exists()) {
                            dstDirectory.mkdirs();
                        }
                    }

                    // Remove old photos in the destination directory
                    String[] children = dstDirectory.list();
                    // Every name starting with "photo" in the destination directory is deleted,
                    // whatever its extension, before the copy.
                    if (children.length > 0) {
                        for (int i = 0; i < children.length; i++) {
                            if (children[i].startsWith("photo")) {
                                File dstFile1 = new File(dstDirectory, children[i]);
                                if (dstFile1.exists())
                                    dstFile1.delete();
                            }
                        }
                    }

                    File srcDirectory;

                    if (AppHelper.wait_for == Constants.WAIT_FOR_BACKUP) {
                        srcDirectory =
                            new File(mApp.getPathDirDb() + "images");
                    } else {
                        srcDirectory = srcFile.getParentFile();
                    }
                    // getParentFile returns null for a path with no parent, and then no photos are
                    // copied.
                    if (srcDirectory != null) {
                        children = srcDirectory.list();
                        if (children.length > 0) {
                            String prefix = "photo";
                            for (int i = 0; i < children.length; i++) {
                                // Only names that start with "photo" and end with ".jpg" are
                                // copied.
                                if ( (children[i].startsWith(prefix))
                                    && (children[i].endsWith(".jpg") )) {
                                    File srcFile1 = new File(srcDirectory, children[i]);
                                    File dstFile1 = new File(dstDirectory, children[i]);
                                    FileChannel src1 = new FileInputStream(srcFile1).getChannel();
                                    FileChannel dst1 = new FileOutputStream(dstFile1).getChannel();
                                    dst1.transferFrom(src1, 0, src1.size());
                                    src1.close();
                                    dst1.close();
                                }
                            }
                        }
                    }


                    // The path is saved only after the copies succeed, since an exception skips
                    // straight to the catch.
                    SharedPreferences prefs =
                            ListDbs.this.getPreferences(MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    if (AppHelper.wait_for == Constants.WAIT_FOR_BACKUP) {
                        editor.putString("pathBackupFile", mApp.pathBackupFile);
                    }
                    else {
                        editor.putString("pathRestoreFile", mApp.pathRestoreFile);
                    }
                    editor.apply();
                }
                catch(Exception e) {
                    AppHelper.codeReturn = Constants.SOMETHING_IS_WRONG;
                    AppHelper.textException = e.getMessage();

                }
                finally {
                    mHandler.sendEmptyMessage(STOP_PROGRESSDIALOG);
                }
            }
        });
        t.start();

    }

    /**
     * Writes the single database in AppHelper.dbs_id into mApp.pathBackupFile on a worker thread.
     * It first asks DBAdapter whether that database has photos.
     */
    void saveDbInFileDb() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                DBAdapter db=null;
                try {
                    AppHelper.codeReturn = Constants.OK;

                    mHandler.sendEmptyMessage(START_PROGRESSDIALOG);
                    boolean isOk = true;

                    boolean isPhotos = false;

                    // The adapter is opened only for isPhotosInDb. Rethrowing lets finally close
                    // it and the outer catch report the error.
                    try {
                        db = new DBAdapter(ListDbs.this);
                        db.open();
                        isPhotos = db.isPhotosInDb(AppHelper.dbs_id);
                    }
                    catch(Exception ex) {
                        throw ex;
                    }
                    finally {
                        if (db!=null) db.close();
                    }

                    if (isOk) {
                        // saveDbInFileDb writes the structure only when the database has no
                        // photos. refresh2 loads this database's structure and sort in both cases,
                        // and saveDataInFileDb follows.
                        if (!isPhotos) {
                            ExportImport.saveDbInFileDb(AppHelper.dbs_id, MyDBsApp.getInstance().pathBackupFile, ListDbs.this);
                        }
                        AppHelper.refresh2(ListDbs.this, AppHelper.dataBaseRusName, AppHelper.dbs_id, 0L, false, "", "", 0L, "", "", "", "", 0, 0, "value01", "ASC", 0L);
                        ExportImport.saveDataInFileDb(AppHelper.dbs_id, MyDBsApp.getInstance().pathBackupFile, ListDbs.this, true, false);

                        SharedPreferences prefs =
                                ListDbs.this.getPreferences(MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        // Saved only after both export calls return without an exception.
                        editor.putString("pathBackupFile", mApp.pathBackupFile);
                        editor.apply();
                    }
                }
                catch(Exception e) {
                    AppHelper.codeReturn = Constants.SOMETHING_IS_WRONG;
                    AppHelper.textException = e.getMessage();
                }
                finally {
                    mHandler.sendEmptyMessage(STOP_PROGRESSDIALOG);
                }
            }
        });
        t.start();
    }

    /**
     * Creates an empty database on a worker thread. Its id replaces AppHelper.dbs_id with
     * for_value_number 0, so the handler's refresh selects it and opens its structure screen.
     */
    void createDataBase() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    AppHelper.codeReturn = Constants.OK;
                    mHandler.sendEmptyMessage(START_PROGRESSDIALOG);

                    DBAdapter db = new DBAdapter(ListDbs.this);
                    db.open();
                    AppHelper.dbs_id = db.createDb();
                    AppHelper.for_value_number = 0;
                    db.close();
                    // Set only after creation succeeds. On failure wait_for keeps its earlier
                    // value, and the handler shows the error instead.
                    AppHelper.wait_for = Constants.WAIT_FOR_ADD_DB;
                }
                catch(Exception e) {
                    AppHelper.codeReturn = Constants.SOMETHING_IS_WRONG;
                    AppHelper.textException = e.getMessage();
                }
                finally {
                    mHandler.sendEmptyMessage(STOP_PROGRESSDIALOG);
                }
            }
        });
        t.start();
    }

    /**
     * The caller must first set AppHelper.dbs_id to the source database; the thread replaces it
     * with the id the copy returns, so the new database is selected and opened.
     */
    void copyDataBase() {
        if(!selectedAdapter.isEmpty()) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        AppHelper.codeReturn = Constants.OK;
                        mHandler.sendEmptyMessage(START_PROGRESSDIALOG);

                        DBAdapter db = new DBAdapter(ListDbs.this);
                        db.open();
                        long from_dbs_id = AppHelper.dbs_id;
                        AppHelper.dbs_id = db.copyDb(from_dbs_id);
                        AppHelper.for_value_number = 0;
                        db.close();
                        AppHelper.wait_for = Constants.WAIT_FOR_ADD_DB;
                    }
                    catch(Exception e) {
                        AppHelper.codeReturn = Constants.SOMETHING_IS_WRONG;
                        AppHelper.textException = e.getMessage();


                    }
                    finally {
                        mHandler.sendEmptyMessage(STOP_PROGRESSDIALOG);
                    }
                }
            });
            t.start();
        }
    }

    void deleteDataBase() {
        if(!selectedAdapter.isEmpty()) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        AppHelper.codeReturn = Constants.OK;
                        // Set again inside the thread before START, so the handler's STOP branch
                        // shows the deletion snackbar and refreshes the list.
                        AppHelper.wait_for = Constants.WAIT_FOR_DELETE_DB;
                        mHandler.sendEmptyMessage(START_PROGRESSDIALOG);

                        DBAdapter db = new DBAdapter(ListDbs.this);
                        db.open();
                        db.deleteDb(AppHelper.dbs_id);
                        db.close();
                    }
                    catch(Exception e) {
                        AppHelper.codeReturn = Constants.SOMETHING_IS_WRONG;
                        AppHelper.textException = e.getMessage();
                    }
                    finally {
                        mHandler.sendEmptyMessage(STOP_PROGRESSDIALOG);
                    }
                }
            });
            t.start();
        }
    }

    @Override
    public void onFinishYesNoDialog(boolean userSelectedYes) {
        // "No" resets wait_for. "Yes" deletes only when the dialog was opened for a delete.
        if (userSelectedYes) {
            if (AppHelper.wait_for == Constants.WAIT_FOR_DELETE_DB) {
                deleteDataBase();
            }
        } else {
            AppHelper.wait_for = Constants.WAIT_FOR_NOTHING;
        }
    }

    @Override
    public void onFinishInputDialog() {
        // Stops when the name dialog was not saved or the name is empty; nothing is written then.
        if (!AppHelper.CorrValueTextToSave)
            return;

        if (AppHelper.CorrValueTextNewStringValue.isEmpty())
            return;

        // The directory from the picker and the typed name are joined, so "/sdcard/B" and "all.db"
        // give "/sdcard/B/all.db".
        mApp.pathBackupFile = tmpSelectedPathDir + "/" + AppHelper.CorrValueTextNewStringValue;
        if (AppHelper.backupAllDBs) {
            backupRestoreDBs(true);
        } else {
            saveDbInFileDb();
        }

    }

    @Override
    public void onFinishSetImportToDoDialog() {
        importDBsFromFileDb();
    }

    /**
     * Goes through mApp.importDbsSettings from SetImportToDo on a worker thread, importing each
     * database from mApp.pathImportFile as its settings say.
     */
    private void importDBsFromFileDb() {
        Thread t = new Thread(new Runnable() {

            public void run() {
                try {
                    AppHelper.wait_for = Constants.WAIT_FOR_IMPORT_DBS;
                    AppHelper.codeReturn = Constants.OK;
                    mHandler.sendEmptyMessage(START_PROGRESSDIALOG);

                    for (int i = 0; i < mApp.importDbsSettings.size(); i++) {
                        // A new database is imported only when its structure flag is set; its data
                        // comes along only when importNewDbData is set.
                        if (mApp.importDbsSettings.get(i).importDbIsNew) {
                            if (mApp.importDbsSettings.get(i).importNewDbStructure) {
                                ExportImport.importNewDbFromFileDb(mApp.pathImportFile, mApp.importDbsSettings.get(i).importDbName, mApp.importDbsSettings.get(i).importDbId, ListDbs.this, mApp.importDbsSettings.get(i).importNewDbData);
                            }
                        } else {
                            // For an existing target (dstDbId), new fields are added before that
                            // entry's records are changed or added.
                            if (mApp.importDbsSettings.get(i).importDbAddNewFields) {
                                ExportImport.importDbFromFileDbAddNewFields(mApp.pathImportFile, mApp.importDbsSettings.get(i).importDbName, mApp.importDbsSettings.get(i).importDbId, mApp.importDbsSettings.get(i).dstDbId, ListDbs.this);
                            }
                            if (mApp.importDbsSettings.get(i).importDbChangeOldRecords || mApp.importDbsSettings.get(i).importDbAddNewRecords) {
                                ExportImport.importDbDataFromFileDb(mApp.pathImportFile, mApp.importDbsSettings.get(i).importDbName, mApp.importDbsSettings.get(i).importDbId, mApp.importDbsSettings.get(i).dstDbId, ListDbs.this, mApp.importDbsSettings.get(i).importDbChangeOldRecords, mApp.importDbsSettings.get(i).importDbAddNewRecords, false);
                            }
                        }
                    }

                    // A path from a file the user picked is remembered for next time; the DBs2
                    // path is not.
                    if (!AppHelper.importFromDBs2)
                    {
                        SharedPreferences prefs =
                                ListDbs.this.getPreferences(MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("pathImportFile", mApp.pathImportFile);
                        editor.apply();
                    }

                } catch (Exception e) {
                    AppHelper.codeReturn = Constants.SOMETHING_IS_WRONG;
                    AppHelper.textException = e.getMessage();

                } finally {
                    // Cleared whatever the outcome, so the next import starts from a picked file
                    // unless the DBs2 menu item sets the flag again.
                    AppHelper.importFromDBs2 = false;
                    mHandler.sendEmptyMessage(STOP_PROGRESSDIALOG);
                }
            }
        });
        t.start();
    }
}
