package com.dravolio.dbs3;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * Receives the answers of the dialogs it opens through these listener interfaces: each onFinish
 * callback below reads what the dialog left in AppHelper and continues the operation, and
 * onMenuItemClick serves the transfer popup.
 */
public class ShowDbGridTable extends AppCompatActivity implements CorrValueTextDialog.InputNameDialogListener, YesNoDialogFragment.YesNoDialogListener,CorrValueDateDialog.CorrValueDateDialogListener, SetColumns2.SetColumnsDialogListener,
		SelectValueFromList.SelectValueFromListListener, SetFilter1.SetFilterDialogListener,PopupMenu.OnMenuItemClickListener {
	/**
	 * Data rows of the grid: one TableRow per record whose view id is the record _id cast to int,
	 * optionally followed by a sum row with id -1; cells in every row follow the order of the
	 * header buttons.
	 */
	private TableLayout	tlData;
	/**
	 * Holds a single header row (id 0) of column buttons built by refreshHeader; printing, CSV
	 * export and sorting read its children by position.
	 */
	private TableLayout	tlHeader;
	/**
	 * setcolorsToGrid posts a runnable on this view so that header widths are copied from the data
	 * cells after layout.
	 */
	HorizontalScrollView horizontalScrollView;
	ScrollView scrollView;
    private CoordinatorLayout coordinatorLayout;
	/**
	 * Latest warning built by showWarning; each call replaces the reference, so onPause and the OK
	 * button dismiss only the most recent one.
	 */
	private AlertDialog		mAlertDialog;
	/**
	 * Created on the first START_PROGRESSDIALOG message and reused by every later worker run.
	 */
	private ProgressDialog	mProgressDialog;
	/**
	 * Keeps the print WebView referenced while its page loads; onPageFinished creates the print
	 * job and then clears this field.
	 */
	private WebView 		mWebView;


	/**
	 * A plain click only moves the selection: the three AppHelper fields are what getCorrectedCell
	 * and setcolorsToGrid use to find the cell again after the views are rebuilt, and dataString_2
	 * holds the row guid.
	 */
	private final OnClickListener onCellClick = new OnClickListener() { // Single click on cell inside grid table
		public void onClick(View v) {
			mdbButton correctedCell = (mdbButton) v;
			AppHelper.correctedCell_dataId = correctedCell.DataId;
			AppHelper.correctedCell_column_name = correctedCell.column_name;
			AppHelper.correctedCell_guid = correctedCell.dataString_2;
			setcolorsToGrid();
		}
	};

	/**
	 * A long click selects the cell like a click and then opens the editor that fits its column
	 * type. batchUpdating is cleared so MyHandler treats the finished save as a single-cell edit,
	 * and the old value and value number are stored before any dialog opens.
	 */
	private final OnLongClickListener onCellLongClick = new OnLongClickListener() { // Long click on cell inside grid table "onCellLongClick"
		public boolean onLongClick(View v) {
			AppHelper.batchUpdating = false;
			mdbButton correctedCell = (mdbButton) v;
			AppHelper.correctedCell_dataId = correctedCell.DataId;
			AppHelper.correctedCell_column_name = correctedCell.column_name;
			AppHelper.correctedCell_guid = correctedCell.dataString_2;
            AppHelper.CorrValueText_for_value_number = AppHelper.for_value_number;
			AppHelper.CorrValueTextOldStringValue = correctedCell.dataString_1;
			setcolorsToGrid();

			// Only the leading cell of child-table show-all mode is named ParentColumn; its
			// dataInt_1 is the parent row id, handed to the list as the preselected entry. The
			// choice returns through onFinishSelValueFromList with SEL_VALUES_FOR_PARENT_FIELD and
			// is saved by changeParentGuidForRow.
			if (correctedCell.column_name.compareToIgnoreCase("ParentColumn") == 0) { // select value from parent dbs field
                SelectValueFromList selValueFromList = new SelectValueFromList();
                AppHelper.selectWhat = SelectValueFromList.SEL_VALUES_FOR_PARENT_FIELD;
                selValueFromList.selectedLongValue = correctedCell.dataInt_1;
                selValueFromList.show(getFragmentManager(), "select value");
				// end of select value from parent dbs field
			} else if (correctedCell.column_type == Constants.TYPE_COLUMN_PHOTO) {
                // Photo cells are edited in a separate activity whose result comes back as
                // REQUEST_CODE_CORR_VALUE_PICTURE.
                corrValuePicture(correctedCell);
			} else if (correctedCell.column_type == Constants.TYPE_COLUMN_TEXT || correctedCell.column_type == Constants.TYPE_COLUMN_INTEGER
					|| correctedCell.column_type == Constants.TYPE_COLUMN_REAL || correctedCell.column_type == Constants.TYPE_COLUMN_EMAIL) { // Edit Text value
                // StartCorrValueTextFor tells the dialog what kind of value it edits, while
                // wait_for decides how updateValue stores it and how MyHandler redraws it; email
                // reuses the text wait_for, so it is stored and redrawn like plain text.
                if (correctedCell.column_type == Constants.TYPE_COLUMN_TEXT) {
                    AppHelper.StartCorrValueTextFor = Constants.START_CORR_VALUE_TEXT_FOR_TEXT;
                    AppHelper.wait_for = Constants.WAIT_FOR_DATA_UPDATE_VALUE_TEXT;
                } else if (correctedCell.column_type == Constants.TYPE_COLUMN_INTEGER) {
                    AppHelper.StartCorrValueTextFor = Constants.START_CORR_VALUE_TEXT_FOR_INTEGER;
                    AppHelper.wait_for = Constants.WAIT_FOR_DATA_UPDATE_VALUE_INTEGER;
                } else if (correctedCell.column_type == Constants.TYPE_COLUMN_REAL) {
                    AppHelper.StartCorrValueTextFor = Constants.START_CORR_VALUE_TEXT_FOR_REAL;
                    AppHelper.wait_for = Constants.WAIT_FOR_DATA_UPDATE_VALUE_REAL;
                } else if (correctedCell.column_type == Constants.TYPE_COLUMN_EMAIL) {
                    AppHelper.StartCorrValueTextFor = Constants.START_CORR_VALUE_TEXT_FOR_EMAIL;
                    AppHelper.wait_for = Constants.WAIT_FOR_DATA_UPDATE_VALUE_TEXT;
                }
                // Cleared before the dialog opens; onFinishInputDialog saves nothing unless the
                // flag is true again when the dialog finishes.
                AppHelper.CorrValueTextToSave = false;
                FragmentManager fragmentManager = getFragmentManager();
                CorrValueTextDialog corrValueTextDialog = new CorrValueTextDialog();
                AppHelper.CorrValueTextshowTitle = true;
                AppHelper.CorrValueTextdialogTitle = correctedCell.column_rus_name;
                AppHelper.CorrValueTextmainTable = AppHelper.mainTable;
                // refreshData sets a cell's column_autocomplete to 1 only when the column has
                // autocomplete and takes no values from another database, so only those cells get
                // autocomplete in the dialog.
                AppHelper.CorrValueTextsetAutoComplete = correctedCell.column_autocomplete != 0;
                AppHelper.CorrValueTexthintText = "";
                AppHelper.CorrValueText_for_value_number = AppHelper.for_value_number;
                AppHelper.CorrValueTextcorrNameField = false;
                AppHelper.CorrValueTextcorrNameDb = false;
                // The answer arrives in onFinishInputDialog, whose last branch passes these value
                // kinds to updateValue.
                corrValueTextDialog.show(fragmentManager, "input dialog");

			} else if (correctedCell.column_type == Constants.TYPE_COLUMN_LOCATION) { // edit location
                // Location editing happens in MyLocation1; no result is read here, and the grid is
                // reloaded by onResume when this screen comes back.
                AppHelper.correctedCell_column_rus_name = correctedCell.column_rus_name;
                Intent intent = new Intent(ShowDbGridTable.this, MyLocation1.class);
                AppHelper.locationChangedAndNotSaved = false;
                startActivity(intent);

			} else if (correctedCell.column_type == Constants.TYPE_COLUMN_BOOLEAN) { // edit logic value
                // Yes/no values are stored as "1" or an empty string, so a long click toggles
                // without a dialog: an empty (No) cell becomes "1", any other value becomes "",
                // and updateValue saves it at once.
                AppHelper.wait_for = Constants.WAIT_FOR_DATA_UPDATE_VALUE_BOOLEAN;
                if (correctedCell.dataString_1.trim().length() == 0) {
                    AppHelper.CorrValueTextNewStringValue = "1";
                } else {
                    AppHelper.CorrValueTextNewStringValue = "";
                }
                updateValue();

			} else if (correctedCell.column_type == Constants.TYPE_COLUMN_DATE) { // input date
                // The cell's display text (dd.MM.yyyy) seeds the date dialog; with
                // corrValueDateRunFromFilter false, onFinishCorrValueDateDialog saves the result
                // through updateValue instead of passing it to the filter dialog.
                AppHelper.CorrValueTextToSave = false;
                AppHelper.wait_for = Constants.WAIT_FOR_DATA_UPDATE_VALUE_DATE;
                CorrValueDateDialog corrValueDateDialog = new CorrValueDateDialog();
                AppHelper.corrValueDateRunFromFilter = false;
                AppHelper.text1 = correctedCell.dataString_1;
                corrValueDateDialog.show(getFragmentManager(), "input date dialog");

			} else if (correctedCell.column_type == Constants.TYPE_COLUMN_TABLE && AppHelper.mainTable) { // show child dbs
                // Table columns open their child table only from the main table. The current
                // workspace is pushed onto chainWorkSpaceForDb so onBackPressed can restore it,
                // then refresh2 switches AppHelper to the child; the characters after the first
                // five of the column name are parsed as the child's value number, and a name that
                // does not parse lands in the catch with a warning.
                boolean isOk = true;
                try {
                    AppHelper.chainWorkSpaceForDb.add(new WorkSpaceForDb(AppHelper.dbs_id, AppHelper.dataBaseRusName,
                            AppHelper.for_value_number, AppHelper.correctedCell_dataId,
                            AppHelper.correctedCell_column_name, AppHelper.correctedCell_guid,
                            AppHelper.showAll, AppHelper.guid_main_row, AppHelper.rusNameParentField,
                            AppHelper.nRowForCorrPicture, AppHelper.nRowForCorrPicture1,
                            AppHelper.column_sort_name, AppHelper.column_sort_asc,
                            AppHelper.column_sort_type));
                    AppHelper.refresh2(ShowDbGridTable.this, AppHelper.dataBaseRusName,
                            AppHelper.dbs_id, Long.valueOf(correctedCell.column_name.substring(5)), false, AppHelper.correctedCell_guid,
                            correctedCell.column_rus_name, 0, "", "",
                            "", "", 0, 0, "", "", 0);
                } catch (Exception ex) {
                    isOk = false;
                    showWarning(getResources().getString(R.string.error), ex.getMessage());
                }

                if (isOk) {
                    // A new instance of this activity shows the child grid on top of the current
                    // one, which stays below it in the back stack.
                    Intent intent = new Intent(ShowDbGridTable.this, ShowDbGridTable.class);
                    startActivity(intent);
                }
			}
			// Returning false leaves the long click unconsumed.
			return false;
		}
	};// end onLongClickListener

	/**
	 * A header click picks the type used for sorting and hands the column to SortGrid1. Calculated
	 * and table columns sort as real numbers; column types not listed here keep the previous
	 * column_sort_type.
	 */
	private final OnClickListener onColHeadClick = new OnClickListener() {
		public void onClick(View v) {
			mdbButton correctedCell = (mdbButton) v;
			if (correctedCell.column_type == Constants.TYPE_COLUMN_TEXT
					|| correctedCell.column_type == Constants.TYPE_COLUMN_INTEGER
					|| correctedCell.column_type == Constants.TYPE_COLUMN_REAL
					|| correctedCell.column_type == Constants.TYPE_COLUMN_DATE
					|| correctedCell.column_type == Constants.TYPE_COLUMN_PHONE_NUMBER
					|| correctedCell.column_type == Constants.TYPE_COLUMN_WEB_SITE
					|| correctedCell.column_type == Constants.TYPE_COLUMN_BOOLEAN
					|| correctedCell.column_type == Constants.TYPE_COLUMN_FILE) {
				AppHelper.column_sort_type = correctedCell.column_type;
			} else if (correctedCell.column_type == Constants.TYPE_COLUMN_CALC
					|| correctedCell.column_type == Constants.TYPE_COLUMN_TABLE) {
                AppHelper.column_sort_type = Constants.TYPE_COLUMN_REAL;
			}
			SortGrid1(correctedCell.column_name);
		}
	}; // end of onClickListener "onColHeadClick"

	/**
	 * Item ids of the New-button menu and the cell context menus; onContextItemSelected dispatches
	 * on them.
	 */
	final int MENU_NOTHING_TO_DO = 0;
	final int MENU_SELECT_FROM_CONTACTS = 1;
	final int MENU_ADD_TO_CONTACTS = 2;
	final int MENU_CALL = 3;
	final int MENU_CORR_VALUE_PHONE_NUMBER = 4;
	final int MENU_SEND_SMS = 5;
	final int MENU_CORR_WWW = 6;
	final int MENU_SHOW_WWW = 7;
	final int MENU_CORR_EMAIADDRESS = 8;
	final int MENU_SEND_EMAIL = 9;
	final int MENU_CREATE_EMPTY_RECORD = 10;
	final int MENU_COPY_RECORD = 11;
	final int MENU_SELECT_VALUE_FROM_DB = 12;
	final int MENU_SCAN_BARCODE = 13;
    final int MENU_CHANGE_FILE = 21;
    final int MENU_DELETE_FILE = 22;
    final int MENU_SHOW_FILE = 23;
	final int MENU_GO_TO_DATA_SOURCE = 32;
	final int MENU_EDIT_TEXT_VALUE = 33;
	/**
	 * Item ids of the transfer popup built in onOptionsItemSelected and handled in
	 * onMenuItemClick.
	 */
	final int mnuSaveSelectionInDbFile = 41;
	final int mnuSendSelection = 42;
	final int mnuCopyToAnotherDB = 43;
	final int mnuCopyRecordToAnotherDB = 44;
	final int mnuExportCSV = 45;
	final int mnuImportSelection = 46;
	final int mnuImportCSV = 47;


    /**
     * Worker threads report through this handler. It is created while the activity is constructed
     * on the main thread, so its messages are handled there, where views may be changed.
     */
    private final MyHandler mHandler = new MyHandler(this);
	/**
	 * Copied from AppHelper.boolValue right after refreshData builds its query; when true,
	 * MyHandler reloads the whole grid after an integer edit instead of patching one cell.
	 */
	private boolean isCalculatedColumn = false;
	/**
	 * Set by refreshData when any visible numeric, calculated or table column has column_sum; it
	 * causes the sum row and makes setcolorsToGrid paint one row beyond countRows.
	 */
	private boolean isSumColumn = false;
    /**
     * Record count of the last query, without the sum row; it holds the cursor count even when too
     * many records meant no rows were drawn.
     */
    private int countRows = 0;
    /**
     * Number of header buttons, including the parent column in child show-all mode; data rows have
     * the same number of cells.
     */
    private int countColumns = 0;
	/**
	 * Snapshot of header and cell texts taken on the main thread by exportCSV, written out by its
	 * worker and cleared by MyHandler afterwards.
	 */
	private List<String[]> dataFileCSV = new ArrayList<>();
    /**
     * The green selected cell found by the last setcolorsToGrid; the runnable it posts gives this
     * button focus.
     */
    private mdbButton selectedButton = null;
	/**
	 * Folder picked in the file browser while the new selection file name is still being asked;
	 * onFinishInputDialog appends a slash and the typed name.
	 */
	String tmpSelectedPathDir="";

	/**
	 * Column visibility, sum and percent flags are saved before header and data are rebuilt, so
	 * both are drawn from the same flags; any failure is shown as a warning.
	 */
	@Override
	public void onFinishSetColumnsDialog() {
		try {
			saveSetColumnsInDb();
			refreshHeader();
			refreshData();
		} catch (Exception e) {
			showWarning(getString(R.string.error), e.getMessage());
		}
	}

    /**
     * Writes the visible, sum and percent flags of each DbStructure entry as 0 or 1 into its
     * structure row, matched by structureId. The database is closed in finally, and an exception
     * is rethrown for the caller to show.
     */
    void saveSetColumnsInDb() throws Exception {
        DBAdapter db = null;
        try {
            db = new DBAdapter(this);
            db.open();
            ContentValues cv = new ContentValues();
            for (int i = 0; i < AppHelper.DbStructure.size(); i++) {
                cv.clear();
                cv.put("column_visible", AppHelper.DbStructure.get(i).column_visible ? 1 : 0);
                cv.put("column_sum", AppHelper.DbStructure.get(i).column_sum ? 1 : 0);
                cv.put("column_percent", AppHelper.DbStructure.get(i).column_percent ? 1 : 0);
                db.db.update("structure", cv, "_id=?", new String[]{String.valueOf(AppHelper.DbStructure.get(i).structureId)});
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Before opening the picture editor the record list is reloaded, and the index of the cell's
     * row in tlData is saved in nRowForCorrPicture for the main table or nRowForCorrPicture1 for a
     * child table. onActivityResult uses that index to read data_id and guid back from
     * mListRecords0 or mListRecords and reselect the row.
     */
    private void corrValuePicture(mdbButton correctedCell) {
        MyDBsApp.getInstance().refreshListRecords(this);
        TableRow tr = (TableRow) correctedCell.getParent();
        if (AppHelper.for_value_number == 0) {
            AppHelper.nRowForCorrPicture = tlData.indexOfChild(tr);
        } else {
            AppHelper.nRowForCorrPicture1 = tlData.indexOfChild(tr);
        }
        Intent intent = new Intent(this, CorrValuePicture.class);
        intent.putExtra("column_rus_name", correctedCell.column_rus_name);
        intent.putExtra("startFrom", "ShowDbGridTable");
        startActivityForResult(intent, Constants.REQUEST_CODE_CORR_VALUE_PICTURE);
    }

	/**
	 * Wires the layout and listeners, applies a pending one-column filter, restores remembered
	 * file paths and the CSV separator, and asks for contact permissions; the grid itself is drawn
	 * later in onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_db_grid_table);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

        // A non-empty to_column_name asks this screen to open filtered on one column: clearFilter
        // and copyFilterFromTmp run first, then the matching column's where value is set to the
        // upper-cased to_column_value and the filter is saved. A failing save is ignored.
        if (AppHelper.to_column_name!=null && !AppHelper.to_column_name.isEmpty()) {
            AppHelper.correctedCell_column_name = AppHelper.to_column_name;
            AppHelper.clearFilter();
            AppHelper.copyFilterFromTmp();
            for (int i = 0; i < AppHelper.DbStructure.size(); i++) {
                if (AppHelper.DbStructure.get(i).column_name.compareTo(AppHelper.to_column_name)==0){
                    AppHelper.DbStructure.get(i).column_where_value = AppHelper.to_column_value.toUpperCase();
                }
            }
            try {
                AppHelper.saveSetFilterInDb(this);
            } catch (Exception e) {
            }
        }

        // The map button is shown only when NameColumnForLocation names a location column.
        Button btnMap = (Button) findViewById(R.id.btnMap);
        if (AppHelper.NameColumnForLocation.length()==0) btnMap.setVisibility(View.GONE);

        // Clicking btnNew opens this context menu through onClick, offering an empty record or a
        // copy of the selected one.
        Button btnNew = (Button) findViewById(R.id.btnNew);
        registerForContextMenu(btnNew);

        // The floating button skips that menu and inserts an empty record at once.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                insertNewRecord();
            }
        });


        // Data and header are separate tables; setcolorsToGrid keeps their column widths in step.
        tlData = (TableLayout) findViewById(R.id.table);
		tlHeader = (TableLayout) findViewById(R.id.tlHeader);

        scrollView = (ScrollView) findViewById(R.id.scrollview1);
        horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalView);

		// File paths from earlier exports and imports are restored so each file browser starts in
		// the last used folder; the CSV separator defaults to a comma.
		MyDBsApp mApp = MyDBsApp.getInstance();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        mApp.pathExportCSVFile = prefs.getString("pathExportCSVFile", "");
        mApp.pathImportCSVFile = prefs.getString("pathImportCSVFile", "");
		mApp.pathSaveSelectionDbFile = prefs.getString("pathSaveSelectionDbFile", "");
		mApp.pathImportSelectionFromDbFile = prefs.getString("pathImportSelectionFromDbFile", "");
		AppHelper.separatorCSV = prefs.getString("separatorCSV",",").charAt(0);
		// No batch update is pending when the screen opens, and copyFilterToTmp runs before any
		// filter dialog can be shown.
		AppHelper.batchUpdating = false;
        AppHelper.copyFilterToTmp();
		AppHelper.filterForAnal=false;
		// The contact items of a phone cell's menu need these flags; refused or asked-for
		// permissions are answered in onRequestPermissionsResult (4 read, 5 write).
		AppHelper.allowReadContacts = SomeUsefulFunctions.verifyPermissions(this, false, false, false, false, false, true, false, Constants.REQUEST_PERM_FOR_READ_CONTACTS);
		// Write access is asked for only after read access is granted; if read is still pending,
		// onRequestPermissionsResult asks for write after the grant.
		if (AppHelper.allowReadContacts)
			AppHelper.allowWriteContacts = SomeUsefulFunctions.verifyPermissions(this, false, false, false, false, false, false, true, Constants.REQUEST_PERM_FOR_WRITE_CONTACTS);

	}// end of onCreate

	/**
	 * First step of saving the selection to a database file: wait_for records the purpose and the
	 * file browser opens in the folder of the last saved file. The folder keeps its trailing
	 * slash: for "/data/sel.db" lastIndexOf gives 5, pos is 6 and pathDir is "/data/". The pick
	 * returns as REQUEST_CODE_PICK_FILE_FOR_EXPORT_SELECTION.
	 */
	private void saveSelectionFistStep(int for_what){
		AppHelper.wait_for = for_what;    // 50 - save selection in db file
        Intent fileExploreIntent = new Intent(Constants.INTENT_ACTION_SELECT_FILE, null,ShowDbGridTable.this,FileBrowserActivity.class);
        if (MyDBsApp.getInstance().pathSaveSelectionDbFile.isEmpty()==false){
            int pos=MyDBsApp.getInstance().pathSaveSelectionDbFile.lastIndexOf("/")+1;
            String pathDir= MyDBsApp.getInstance().pathSaveSelectionDbFile.substring(0,pos);
            fileExploreIntent.putExtra("startDirectory",pathDir);
            fileExploreIntent.putExtra("startDirectoryFile", MyDBsApp.getInstance().pathSaveSelectionDbFile);
        }
        fileExploreIntent.putExtra("allowSelDir",true);
        fileExploreIntent.putExtra("requestCode",Constants.REQUEST_CODE_PICK_FILE_FOR_EXPORT_SELECTION);
        fileExploreIntent.putExtra("allowCreateFile",true);
        startActivityForResult(fileExploreIntent, Constants.REQUEST_CODE_PICK_FILE_FOR_EXPORT_SELECTION);
	}

	/**
	 * Writes the selection to pathSaveSelectionDbFile on a worker thread. codeReturn is reset
	 * before the progress dialog starts so MyHandler judges only this run; the path is remembered
	 * in preferences only when the export does not throw, and finally sends STOP_PROGRESSDIALOG in
	 * every case.
	 */
	void saveSelectionInFileDb() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					AppHelper.codeReturn = Constants.OK;
					mHandler.sendEmptyMessage(Constants.START_PROGRESSDIALOG);
					ExportImport.saveDataInFileDb(AppHelper.dbs_id, MyDBsApp.getInstance().pathSaveSelectionDbFile, ShowDbGridTable.this, true,true);
					SharedPreferences prefs = ShowDbGridTable.this.getPreferences(MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("pathSaveSelectionDbFile", MyDBsApp.getInstance().pathSaveSelectionDbFile);
					editor.apply();
				} catch (Exception e) {
					AppHelper.codeReturn = Constants.SOMETHING_IS_WRONG;
					AppHelper.textException = e.getMessage();
				} finally {
					mHandler.sendEmptyMessage(Constants.STOP_PROGRESSDIALOG);
				}
			}
		});
		t.start();
	}

	/**
	 * Copies into the database whose id is in AppHelper.longValue; boolValue true copies only the
	 * record correctedCell_dataId, false the whole selection. The returned count goes to
	 * AppHelper.intValue, which MyHandler shows in a snackbar.
	 */
	void copySelectionToAnotherDb() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					AppHelper.codeReturn = Constants.OK;
					mHandler.sendEmptyMessage(Constants.START_PROGRESSDIALOG);
					AppHelper.intValue = ExportImport.copySelectionToAnotherDb(AppHelper.longValue, ShowDbGridTable.this, AppHelper.boolValue,
							AppHelper.correctedCell_dataId);
				} catch (Exception e) {
					AppHelper.codeReturn = Constants.SOMETHING_IS_WRONG;
					AppHelper.textException = e.getMessage();
				} finally {
					mHandler.sendEmptyMessage(Constants.STOP_PROGRESSDIALOG);
				}
			}
		});
		t.start();
	}


	/**
	 * Exports the selection into the MyDBs path on external storage for sending. wait_for is set
	 * inside the worker before START so MyHandler builds the send intent, and mListPhotoNames is
	 * cleared first so the photo list MyHandler attaches from starts empty for this export.
	 */
	void sendSelection() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					AppHelper.codeReturn = Constants.OK;
					AppHelper.wait_for=Constants.WAIT_FOR_SEND_SELECTION;
					if (ExportImport.mListPhotoNames!=null) ExportImport.mListPhotoNames.clear();
					mHandler.sendEmptyMessage(Constants.START_PROGRESSDIALOG);
					ExportImport.saveDataInFileDb(AppHelper.dbs_id, Environment.getExternalStorageDirectory()+"/MyDBs", ShowDbGridTable.this, false,true);
				} catch (Exception e) {
					AppHelper.codeReturn = Constants.SOMETHING_IS_WRONG;
					AppHelper.textException = e.getMessage();
				} finally {
					mHandler.sendEmptyMessage(Constants.STOP_PROGRESSDIALOG);
				}
			}
		});
		t.start();
	}

	/**
	 * Shows exactly one of the bottom bar and the floating button: tablets get the bar, phones get
	 * the floating button in landscape and the bar otherwise.
	 */
	private void setBottomVisibility() {
        if (MyDBsApp.getInstance().mIsTablet==true) {
            LinearLayout llButom = (LinearLayout) findViewById(R.id.llBottom);
            llButom.setVisibility(View.VISIBLE);
            FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.fab);
            fab.setVisibility(View.GONE);
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                LinearLayout llButom = (LinearLayout) findViewById(R.id.llBottom);
                llButom.setVisibility(View.GONE);
                FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.fab);
                fab.setVisibility(View.VISIBLE);
            } else {
                LinearLayout llButom = (LinearLayout) findViewById(R.id.llBottom);
                llButom.setVisibility(View.VISIBLE);
                FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.fab);
				fab.setVisibility(View.GONE);
            }
        }
	}

	/**
	 * Request 4 sets the read-contacts flag and, once granted, asks for write as onCreate does;
	 * request 5 sets the write-contacts flag.
	 * onCreateContextMenu checks both flags.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case Constants.REQUEST_PERM_FOR_READ_CONTACTS:
			// A cancelled permission request delivers empty arrays, so the length is checked
			// before the first result is read.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				AppHelper.allowReadContacts = true;
				AppHelper.allowWriteContacts = SomeUsefulFunctions.verifyPermissions(this, false, false, false, false, false, false, true, Constants.REQUEST_PERM_FOR_WRITE_CONTACTS);
			} else {
                AppHelper.allowReadContacts = false;
			}
			break;
		case Constants.REQUEST_PERM_FOR_WRITE_CONTACTS:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				AppHelper.allowWriteContacts = true;
			} else {
                AppHelper.allowWriteContacts = false;
			}
		}
	}

	/**
	 * Loads the stored sort of this database, value number and show-all mode before drawing,
	 * because refreshHeader places the sort arrow from it; when no row is stored, the current
	 * AppHelper sort values stay. The header is built before the data so the runnable posted by
	 * setcolorsToGrid finds header buttons to size.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		DBAdapter db = null;
        Cursor cursor = null;
        try {
            db = new DBAdapter(this);
            db.open();
            // showAll is stored as 1 or 0 and is part of the key, so the all-rows view and the
            // one-parent view of a child table keep separate sort orders.
            long showAllforSQL = 0;
            if (AppHelper.showAll) {
                showAllforSQL = 1;
            }
            cursor = db.db.query("dbs_s", new String[]{"column_sort_name", "column_sort_asc", "column_sort_type"},
                    "dbs_id=? and for_value_number=? and showAll=?",
                    new String[]{String.valueOf(AppHelper.dbs_id), String.valueOf(AppHelper.for_value_number), String.valueOf(showAllforSQL)}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToPosition(0);
                AppHelper.column_sort_name = cursor.getString(0);
                AppHelper.column_sort_asc = cursor.getString(1);
                AppHelper.column_sort_type = cursor.getLong(2);
            }
        } catch (SQLException ex) {
           showWarning(getResources().getString(R.string.error),ex.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
            if (db != null) db.close();
        }
        refreshHeader();
		refreshData();
		setBottomVisibility();
	}

	/**
	 * Saves the current sort as the single dbs_s row for this database, value number and show-all
	 * mode. Delete and insert share one transaction, so if anything throws before
	 * setTransactionSuccessful the old row is kept.
	 */
	protected void onPause() {
		super.onPause();
		DBAdapter db = null;
        try {
            db = new DBAdapter(this);
            db.open();
            db.db.beginTransaction();
            long showAllforSQL = 0;
            if (AppHelper.showAll) {
                showAllforSQL = 1;
            }
            db.db.delete("dbs_s", "dbs_id=? and for_value_number=? and showAll=?",
                    new String[]{String.valueOf(AppHelper.dbs_id), String.valueOf(AppHelper.for_value_number), String.valueOf(showAllforSQL)});
            ContentValues cv = new ContentValues();
            cv.put("dbs_id", AppHelper.dbs_id);
            cv.put("for_value_number", AppHelper.for_value_number);
            cv.put("showAll", showAllforSQL);
            cv.put("column_sort_name", AppHelper.column_sort_name);
            cv.put("column_sort_asc", AppHelper.column_sort_asc);
            cv.put("column_sort_type", AppHelper.column_sort_type);
            db.db.insert("dbs_s", null, cv);
            db.db.setTransactionSuccessful();
        } catch (Exception ex) {
            showWarning(getResources().getString(R.string.error),ex.getMessage());
        } finally {
            db.db.endTransaction();
            if (db != null) db.close();
        }

		// The warning dialog is dismissed so it is not left attached to a paused activity.
		if (mAlertDialog != null) mAlertDialog.dismiss();
	}

	/**
	 * After a configuration change the bottom controls are chosen again and the grid is rebuilt,
	 * so setcolorsToGrid cuts cell text against the new screen width.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setBottomVisibility();
		refreshData();
	}

	/**
	 * Click handler for the bottom-bar buttons, dispatched by view id. The selected cell is looked
	 * up again from AppHelper and is null when nothing is selected or its row is not drawn; Show
	 * and Delete need it, while the map accepts null.
	 */
	public void onClick(View v) {
		boolean isSelectedCell = false;
		mdbButton correctedCell = getCorrectedCell();
		if (correctedCell != null) isSelectedCell = true;
		if (v.getId() == R.id.btnShow) {
			if (isSelectedCell) {
                startShowDbRecord(correctedCell);
            }
        } else if (v.getId() == R.id.btnNew) {
            Button btnNew = (Button) findViewById(R.id.btnNew);
        	openContextMenu(btnNew);
        } else if (v.getId() == R.id.btnColumns) {
            FragmentManager fragmentManager = getFragmentManager();
            SetColumns2 setColumns1 = new SetColumns2();
            AppHelper.copySetColumnsToTmp();
            setColumns1.show(fragmentManager, "setColumns1");
        } else if (v.getId() == R.id.btnFilter) {
            setFilter();
        } else if (v.getId() == R.id.btnDel) {
			if (!isSelectedCell) {
                Toast.makeText(ShowDbGridTable.this, getResources().getString(R.string.noSelectedRow), Toast.LENGTH_SHORT).show();
            } else {
                AppHelper.whatDelete = Constants.DELETE_ONE_RECORD; // delete record
                AppHelper.correctedCell_guid = correctedCell.dataString_2;
                showYesNoDialog();
            }
        } else if (v.getId() == R.id.btnMap) {
            startShowDbMap(correctedCell);
        }
	}

    /**
     * copyFilterToTmp runs before the filter dialog opens; the dialog's result returns in
     * onFinishSetFilterDialog, which saves the filter and reloads the rows.
     */
    protected void setFilter() {
        FragmentManager fragmentManager = getFragmentManager();
        SetFilter1 setFilter1 = new SetFilter1();
        AppHelper.filterForAnal=false;
        AppHelper.copyFilterToTmp();
        setFilter1.show(fragmentManager, "setFilter1");
    }

    @Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_show_db_grid_table, menu);
		return true;
	}

    /**
     * Record actions are hidden while too many records replace the grid with a message
     * (showRecords false). Printing needs API 19, where WebView print adapters start; the map also
     * needs a location column, and transfers are offered only from the main table.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        super.onPrepareOptionsMenu(menu);
		if (AppHelper.showRecords) {
			menu.findItem(R.id.mnuEditRecord).setVisible(true);
            menu.findItem(R.id.mnuNewRecord).setVisible(true);
            menu.findItem(R.id.mnuCopyRecord).setVisible(true);
            menu.findItem(R.id.mnuDeleteRecord).setVisible(true);
            menu.findItem(R.id.mnuDeleteAllRecords).setVisible(true);
            menu.findItem(R.id.mnuColumns).setVisible(true);
            menu.findItem(R.id.mnuMap).setVisible(true);
            menu.findItem(R.id.mnuBatchUpdate).setVisible(true);
			menu.findItem(R.id.mnuTransfer).setVisible(true);
			menu.findItem(R.id.mnuPrint).setVisible(AppHelper.sdkVersion >= 19);
			if (AppHelper.NameColumnForLocation.length()==0){
				menu.findItem(R.id.mnuMap).setVisible(false);
			}
			if (AppHelper.mainTable==false){
				menu.findItem(R.id.mnuTransfer).setVisible(false);
			}
		} else {
			menu.findItem(R.id.mnuEditRecord).setVisible(false);
			menu.findItem(R.id.mnuNewRecord).setVisible(false);
			menu.findItem(R.id.mnuCopyRecord).setVisible(false);
			menu.findItem(R.id.mnuDeleteRecord).setVisible(false);
			menu.findItem(R.id.mnuDeleteAllRecords).setVisible(false);
			menu.findItem(R.id.mnuColumns).setVisible(false);
			menu.findItem(R.id.mnuMap).setVisible(false);
			menu.findItem(R.id.mnuBatchUpdate).setVisible(false);
            menu.findItem(R.id.mnuTransfer).setVisible(false);
            menu.findItem(R.id.mnuPrint).setVisible(false);
		}
        return true;
    }

	/**
	 * The selected cell is resolved once up front; actions that need a record show a toast when it
	 * is null.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isSelectedCell = false;
		mdbButton correctedCell = getCorrectedCell();
		if (correctedCell != null) isSelectedCell = true;
		if (item.getItemId() == R.id.mnuHome) {
			startActivity(new Intent(ShowDbGridTable.this, ListDbs.class));

		} else if (item.getItemId() == R.id.mnuEditRecord) {
			if (isSelectedCell) startShowDbRecord(correctedCell);
		}
		// A second if-chain starts here; the Home and Edit items handled above match none of its
		// branches and go on to the super call.
		if (item.getItemId() == R.id.mnuNewRecord) {
			insertNewRecord();
		} else if (item.getItemId() == R.id.mnuCopyRecord) {
			if (!isSelectedCell) {
                Toast.makeText(ShowDbGridTable.this, getResources().getString(R.string.noSelectedRow), Toast.LENGTH_SHORT).show();
            } else {
                copyRecord();
            }

        } else if (item.getItemId() == R.id.mnuDeleteRecord) {
            if (!isSelectedCell) {
                Toast.makeText(ShowDbGridTable.this, getResources().getString(R.string.noSelectedRow), Toast.LENGTH_SHORT).show();
            } else {
                AppHelper.whatDelete = Constants.DELETE_ONE_RECORD; // delete record
                AppHelper.correctedCell_guid = correctedCell.dataString_2;
                showYesNoDialog();
            }
        } else if (item.getItemId() == R.id.mnuDeleteAllRecords) {
            // Delete-all needs at least one drawn row; deleteAllSelectedRecords then removes the
            // records of the first countRows rows.
            if (tlData.getChildCount() <= 0) {
                Toast.makeText(ShowDbGridTable.this, getResources().getString(R.string.noRows), Toast.LENGTH_SHORT).show();
            } else {
                AppHelper.whatDelete = Constants.DELETE_ALL_SELECTED_RECORDS; // delete all records
                showYesNoDialog();
            }
        } else if (item.getItemId() == R.id.mnuFilter) {
            setFilter();
        } else if (item.getItemId() == R.id.mnuColumns) {
            FragmentManager fragmentManager = getFragmentManager();
            SetColumns2 setColumns1 = new SetColumns2();
            AppHelper.copySetColumnsToTmp();
            setColumns1.show(fragmentManager, "setColumns1");
        } else if (item.getItemId() == R.id.mnuMap) {
            startShowDbMap(correctedCell);
		} else if (item.getItemId() == R.id.mnuBatchUpdate) {
			// Batch update starts by choosing a column; onFinishSelValueFromList receives its
			// DbStructure index with SEL_LIST_COLUMNS_IN_GRID.
			SelectValueFromList selValueFromList = new SelectValueFromList();
			AppHelper.selectWhat = SelectValueFromList.SEL_LIST_COLUMNS_IN_GRID; // 5 - select column
			selValueFromList.showTitle = true;
			selValueFromList.dialogTitle = getString(R.string.selectField);
			selValueFromList.show(getFragmentManager(), "select column");
		} else if (item.getItemId() == R.id.mnuPrint) {
				printSelection();
		} else if (item.getItemId() == R.id.mnuHelp) {
			// A different help topic is shown while the grid is replaced by the too-many-records
			// message.
			AppHelper.itemForHelpAsset = "ShowDbGrid";
			if (AppHelper.showRecords==false) AppHelper.itemForHelpAsset = "ShowDbGrid_1";
			FragmentManager fragmentManager = getFragmentManager();
			new ShowHelp().show(fragmentManager, "show help");
		} else if (item.getItemId() == R.id.mnuTransfer) {
			// Transfer popup anchored to the header: the export, send and copy items appear only
			// when the query returned rows, while both imports are always offered.
			PopupMenu popup = new PopupMenu(this, tlHeader);
			popup.setOnMenuItemClickListener(this);
			if (countRows>0) {
				popup.getMenu().add(0, mnuSaveSelectionInDbFile, 0, getResources().getString(R.string.mnuSaveSelection));
				popup.getMenu().add(0, mnuSendSelection, 0, getResources().getString(R.string.mnuSendSelection));
				popup.getMenu().add(0, mnuCopyToAnotherDB, 0, getResources().getString(R.string.copySelectionToAnotherDB));
				popup.getMenu().add(0, mnuCopyRecordToAnotherDB, 0, getResources().getString(R.string.copyRecordToAnotherDB));
				popup.getMenu().add(0, mnuExportCSV, 0, getResources().getString(R.string.mnuExportCSV));
			}
			popup.getMenu().add(0, mnuImportSelection, 0, getResources().getString(R.string.mnuImportSelection));
			popup.getMenu().add(0, mnuImportCSV, 0, getResources().getString(R.string.mnuImportCSV));
			popup.show();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Opens the map around the selected record, if any. Its guid is kept in
	 * AppHelper.currentGuidForMap so onActivityResult can look the record up again by guid; with
	 * no selection the id passed is 0 and the guid empty.
	 */
	private void startShowDbMap(mdbButton correctedCell) {
		long dataId = 0;
		if (correctedCell != null) {
			dataId = correctedCell.DataId;
			AppHelper.currentGuidForMap = correctedCell.dataString_2;
		} else {
			AppHelper.currentGuidForMap = "";
		}

		Intent intent = new Intent(ShowDbGridTable.this, ShowDbMap1.class);
		intent.putExtra("dataId", dataId);
		startActivityForResult(intent, Constants.REQUEST_CODE_SHOW_DB_MAP);
	}

	/**
	 * Opens the record screen for the selected row. As in corrValuePicture, the row index is saved
	 * for the return trip; with no selection it is -1, which onActivityResult skips.
	 */
	private void startShowDbRecord(mdbButton correctedCell) {
		if (correctedCell != null) {
			MyDBsApp.getInstance().refreshListRecords(this);
			TableRow tr = (TableRow) correctedCell.getParent();
			if (AppHelper.for_value_number == 0) {
				AppHelper.nRowForCorrPicture = tlData.indexOfChild(tr);
			} else {
				AppHelper.nRowForCorrPicture1 = tlData.indexOfChild(tr);
			}
		} else if (AppHelper.for_value_number == 0) {
			AppHelper.nRowForCorrPicture = -1;
		} else {
			AppHelper.nRowForCorrPicture1 = -1;
		}
        AppHelper.showRecordFromMap = false;
        Intent intent = new Intent(ShowDbGridTable.this, ShowDbRecordTable.class);
        startActivityForResult(intent, Constants.REQUEST_CODE_SHOW_DB_RECORD);
	}

	/**
	 * Handles the transfer popup. Both database-copy items open the same kind of list, and
	 * wait_for tells onFinishSelValueFromList whether to copy the whole selection or only the
	 * selected record.
	 */
	public boolean onMenuItemClick(MenuItem item) {
		SelectValueFromList selValueFromList = new SelectValueFromList();
		switch (item.getItemId()) {
			case mnuSaveSelectionInDbFile:
				// Saving needs at least one column and one row; the break ends the case either
				// way.
				if (countColumns>0 && countRows>0) saveSelectionFistStep(Constants.WAIT_FOR_SAVE_SELECTION_IN_FILE); break;
			case mnuSendSelection:
				sendSelection();
				break;
			case mnuCopyToAnotherDB:
				if (countRows!=0) {
					AppHelper.wait_for=Constants.WAIT_FOR_COPY_SELECTION_TO_ANOTHER_DB;
					AppHelper.selectWhat = SelectValueFromList.SEL_ANOTHER_DB;
					selValueFromList.showTitle = true;
					selValueFromList.dialogTitle = getString(R.string.selectDbToImport);
					selValueFromList.show(getFragmentManager(), "");
				}
				break;
			case mnuCopyRecordToAnotherDB:
				if (countRows!=0) {
					// Copying one record needs a selected cell; without one the item does nothing.
					mdbButton correctedCell = getCorrectedCell();
					if (correctedCell != null) {
						AppHelper.wait_for=Constants.WAIT_FOR_COPY_RECORD_TO_ANOTHER_DB;
						AppHelper.selectWhat = SelectValueFromList.SEL_ANOTHER_DB;
						selValueFromList.showTitle = true;
						selValueFromList.dialogTitle = getString(R.string.selectDbToImport);
						selValueFromList.show(getFragmentManager(), "");
					}
				}
				break;
			case mnuExportCSV:
				// wait_for is set now so that the export, started only after the file browser and
				// perhaps a name dialog, is reported by MyHandler's CSV branch.
				AppHelper.wait_for = Constants.WAIT_FOR_DATA_EXPORT_CSV;    //export to CSV file
                // Same folder logic as saveSelectionFistStep, from the last CSV export path;
                // creating a file is allowed, and choosing a folder makes onActivityResult ask for
                // a file name.
                Intent fileExploreIntent = new Intent(Constants.INTENT_ACTION_SELECT_FILE, null, ShowDbGridTable.this, FileBrowserActivity.class);
                fileExploreIntent.putExtra("from","ShowDbGridTable");
                if (!MyDBsApp.getInstance().pathExportCSVFile.isEmpty()) {
                    int pos = MyDBsApp.getInstance().pathExportCSVFile.lastIndexOf("/") + 1;
                    String pathDir = MyDBsApp.getInstance().pathExportCSVFile.substring(0, pos);
                    fileExploreIntent.putExtra("startDirectory", pathDir);
                    fileExploreIntent.putExtra("startDirectoryFile", MyDBsApp.getInstance().pathExportCSVFile);
                }
                fileExploreIntent.putExtra("allowSelDir", true);
                fileExploreIntent.putExtra("requestCode", Constants.REQUEST_CODE_PICK_FILE_FOR_EXPORT_CSV);
                fileExploreIntent.putExtra("allowCreateFile", true);
                startActivityForResult(fileExploreIntent, Constants.REQUEST_CODE_PICK_FILE_FOR_EXPORT_CSV);
                break;
            case mnuImportSelection:
                // No wait_for is set here: importSelectionFromDbFile sets WAIT_FOR_IMPORT_DBS
                // inside its worker.
                Intent fileExploreIntent1 = new Intent(Constants.INTENT_ACTION_SELECT_FILE, null, ShowDbGridTable.this, FileBrowserActivity.class);
                if (MyDBsApp.getInstance().pathImportSelectionFromDbFile.isEmpty() == false) {
                    int pos = MyDBsApp.getInstance().pathImportSelectionFromDbFile.lastIndexOf("/") + 1;
                    String pathDir = MyDBsApp.getInstance().pathImportSelectionFromDbFile.substring(0, pos);
                    fileExploreIntent1.putExtra("startDirectory", pathDir);
                    fileExploreIntent1.putExtra("startDirectoryFile", MyDBsApp.getInstance().pathImportSelectionFromDbFile);
                }
                fileExploreIntent1.putExtra("requestCode", Constants.REQUEST_CODE_PICK_FILE_FOR_IMPORT_DB);
                startActivityForResult(fileExploreIntent1, Constants.REQUEST_CODE_PICK_FILE_FOR_IMPORT_DB);
                break;
            case mnuImportCSV:
                AppHelper.wait_for = Constants.WAIT_FOR_DATA_IMPORT_CSV;    //import from CSV file
                Intent fileExploreIntent2 = new Intent(Constants.INTENT_ACTION_SELECT_FILE, null, ShowDbGridTable.this, FileBrowserActivity.class);
                fileExploreIntent2.putExtra("from","ShowDbGrid");
                if (!MyDBsApp.getInstance().pathImportCSVFile.isEmpty()) {
                    int pos = MyDBsApp.getInstance().pathImportCSVFile.lastIndexOf("/") + 1;
                    String pathDir = MyDBsApp.getInstance().pathImportCSVFile.substring(0, pos);
                    fileExploreIntent2.putExtra("startDirectory", pathDir);
                    fileExploreIntent2.putExtra("startDirectoryFile", MyDBsApp.getInstance().pathImportCSVFile);
                }
                // Only a file may be picked for import, not a folder; the separator is asked next,
                // from onActivityResult.
                fileExploreIntent2.putExtra("allowSelDir", false);
                fileExploreIntent2.putExtra("requestCode", Constants.REQUEST_CODE_PICK_FILE_FOR_IMPORT_CSV);
                startActivityForResult(fileExploreIntent2, Constants.REQUEST_CODE_PICK_FILE_FOR_IMPORT_CSV);
                break;
			// Unknown items return false so the popup reports them as not handled.
			default:
				return false;
		}
		return true;
	}


	/**
	 * Builds the context menu of btnNew or of a grid cell. A cell is selected as by a click, then
	 * items are chosen by its column type, and only the types handled below get items.
	 * setcolorsToGrid repaints at the end so the selected cell is highlighted behind the menu.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.btnNew) {
            menu.add(0, MENU_CREATE_EMPTY_RECORD, 0, getResources().getString(R.string.mnuCreateEmptyRecord));
            menu.add(0, MENU_COPY_RECORD, 0, getResources().getString(R.string.mnuCopyRecord));
		} else  {
			mdbButton correctedCell = (mdbButton) v;
			AppHelper.correctedCell_dataId = correctedCell.DataId;
			AppHelper.correctedCell_column_name = correctedCell.column_name;
            AppHelper.correctedCell_guid = correctedCell.dataString_2;

			if (correctedCell.column_type == Constants.TYPE_COLUMN_PHONE_NUMBER) { // phone
                menu.add(0, MENU_CALL, 0, getResources().getString(R.string.mnuCallPhone));
                menu.add(0, MENU_SEND_SMS, 0, getResources().getString(R.string.mnuSendSMS));
                // Contact items depend on the permission flags set in onCreate and
                // onRequestPermissionsResult.
                if (AppHelper.allowReadContacts)
                    menu.add(0, MENU_SELECT_FROM_CONTACTS, 0, getResources().getString(R.string.mnuSelFromContacts));
                if (AppHelper.allowWriteContacts)
                    menu.add(0, MENU_ADD_TO_CONTACTS, 0, getResources().getString(R.string.mnuAddContact));
                menu.add(0, MENU_CORR_VALUE_PHONE_NUMBER, 0, getResources().getString(R.string.mnuCorrContact));

			} else if (correctedCell.column_type == Constants.TYPE_COLUMN_WEB_SITE) { // web
                menu.add(0, MENU_CORR_WWW, 0, getResources().getString(R.string.mnuCorrWebSite));
                menu.add(0, MENU_SCAN_BARCODE, 0, getResources().getString(R.string.mnuScanBarcode));
				menu.add(0, MENU_SHOW_WWW, 0, getResources().getString(R.string.mnuSeeWebSite));

			} else if (correctedCell.column_type == Constants.TYPE_COLUMN_EMAIL) { // email
                menu.add(0, MENU_CORR_EMAIADDRESS, 0, getResources().getString(R.string.mnuCorrEmail));
                menu.add(0, MENU_SEND_EMAIL, 0, getResources().getString(R.string.mnuSendEmail));

			} else if (correctedCell.column_type == Constants.TYPE_COLUMN_TEXT) { // text
				menu.add(0, MENU_EDIT_TEXT_VALUE, 0, getResources().getString(R.string.mnuEditValue));

				// DbStructureIndex links the cell to its column description; the ParentColumn cell
				// is never registered for this menu, since refreshData gives it only a long-click
				// listener.
				DbDescrColumn dbDescrColumn = AppHelper.DbStructure.get(correctedCell.DbStructureIndex);
				if (dbDescrColumn.column_barcode > 0) {
					menu.add(0, MENU_SCAN_BARCODE, 0, getResources().getString(R.string.mnuScanBarcode));
				}

                // Selecting from or jumping to another database needs autocomplete on and both the
                // source database and source column named; refreshData registers such text cells
                // for this menu instead of a long click.
                if (dbDescrColumn.column_autocomplete > 0 && !dbDescrColumn.column_value_from_db.isEmpty() && !dbDescrColumn.column_value_from_column.isEmpty()) {
                    menu.add(0, MENU_SELECT_VALUE_FROM_DB, 0, getResources().getString(R.string.mnuSelectFrom) + " " + dbDescrColumn.column_value_from_db);
                    menu.add(0, MENU_GO_TO_DATA_SOURCE, 0, getResources().getString(R.string.mnuGoTo) + " " + dbDescrColumn.column_value_from_db);
                }

			} else if (correctedCell.column_type == Constants.TYPE_COLUMN_FILE) { // file
                menu.add(0, MENU_CHANGE_FILE, 0, getResources().getString(R.string.mnuChangeFileRef));
                menu.add(0, MENU_DELETE_FILE, 0, getResources().getString(R.string.mnuDeleteFileRef));
                menu.add(0, MENU_SHOW_FILE, 0, getResources().getString(R.string.mnuShowFile));

			}
		}
        setcolorsToGrid();
    }

	/**
	 * Runs the chosen context item on the cell resolved from AppHelper. batchUpdating is cleared
	 * so any save is handled by MyHandler as a single-cell edit.
	 */
	public boolean onContextItemSelected(MenuItem item) {
        AppHelper.batchUpdating = false;
        mdbButton correctedCell = getCorrectedCell();

		if (item.getItemId() == MENU_CREATE_EMPTY_RECORD) {
            insertNewRecord();
		} else if (item.getItemId() == MENU_COPY_RECORD) {
			// Copying needs a selected cell; copyRecord copies the record correctedCell_dataId.
			if (correctedCell != null) copyRecord();
		} else {
			FragmentManager fragmentManager = getFragmentManager();
			String s = "";
			if (correctedCell != null) s = correctedCell.dataString_1;
			DbDescrColumn dbDescrColumn = AppHelper.DbStructure.get(correctedCell.DbStructureIndex);
			switch (item.getItemId()) {
				case MENU_SELECT_FROM_CONTACTS:
					// The contacts screen is started with CorrValueTextToSave cleared;
					// onActivityResult only reports a failure that screen recorded in codeReturn.
					AppHelper.CorrValueTextToSave = false;
                    Intent intent = new Intent(this, ContactsListActivity1.class);
                    startActivityForResult(intent, Constants.REQUEST_CODE_CONTACTS_LIST);
					break;
				case MENU_ADD_TO_CONTACTS:
					AppHelper.correctedCell_dataId = correctedCell.DataId;
					// The new contact is named from the first column of the selected record; see
					// addPhoneToContacts.
					addPhoneToContacts(s);
					break;
				case MENU_CALL:
					if (s.length() == 0)
						break;
					// ACTION_DIAL only fills in the dialer, so the user places the call; an empty
					// number does nothing.
					intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + s));
					startActivity(intent);
					break;
				case MENU_SEND_SMS:
					if (s.length() == 0)
						break;
					// SENDTO with an sms: URI opens a messaging app addressed to the number, with
					// a greeting as body.
					intent = new Intent("android.intent.action.SENDTO", Uri.parse("sms:" + s));
					intent.putExtra("sms_body", getResources().getString(R.string.hello));
					startActivity(intent);
					break;
				case MENU_CORR_VALUE_PHONE_NUMBER:
                    // Phone numbers are edited in the text dialog and, after onFinishInputDialog,
                    // saved by updateValue as text.
                    AppHelper.StartCorrValueTextFor = Constants.START_CORR_VALUE_TEXT_FOR_PHONE_NUMBER;
					AppHelper.CorrValueTextToSave = false;
					AppHelper.wait_for = Constants.WAIT_FOR_DATA_UPDATE_VALUE_PHONE_NUMBER;
					AppHelper.CorrValueTextOldStringValue = s;
					CorrValueTextDialog corrValueTextDialog = new CorrValueTextDialog();
					AppHelper.CorrValueTextdialogTitle = correctedCell.column_rus_name;
					AppHelper.CorrValueTextmainTable = AppHelper.mainTable;
					AppHelper.CorrValueTextshowTitle = true;
					AppHelper.CorrValueTextsetAutoComplete = correctedCell.column_autocomplete != 0;
					AppHelper.CorrValueTexthintText = "";
					AppHelper.CorrValueText_for_value_number = AppHelper.for_value_number;
					AppHelper.CorrValueTextcorrNameField = false;
					AppHelper.CorrValueTextcorrNameDb = false;
					corrValueTextDialog.show(fragmentManager, "input dialog");
					break;
				case MENU_CORR_WWW:
                    // Web addresses use the same dialog and the text wait_for.
                    AppHelper.StartCorrValueTextFor = Constants.START_CORR_VALUE_TEXT_FOR_WEB_SITE;
                    AppHelper.CorrValueTextToSave = false;
					AppHelper.wait_for = Constants.WAIT_FOR_DATA_UPDATE_VALUE_TEXT;
					AppHelper.CorrValueTextOldStringValue = correctedCell.dataString_1;
					corrValueTextDialog = new CorrValueTextDialog();
					AppHelper.CorrValueTextdialogTitle = correctedCell.column_rus_name;
					AppHelper.CorrValueTextshowTitle = true;
					AppHelper.CorrValueTextmainTable = AppHelper.mainTable;
					AppHelper.CorrValueTextsetAutoComplete = correctedCell.column_autocomplete != 0;
					AppHelper.CorrValueTexthintText = "";
					AppHelper.CorrValueText_for_value_number = AppHelper.for_value_number;
					AppHelper.CorrValueTextcorrNameField = false;
					AppHelper.CorrValueTextcorrNameDb = false;
					corrValueTextDialog.show(fragmentManager, "input dialog");
					break;
				case MENU_SHOW_WWW: // see web
                    s = correctedCell.dataString_1;
					if (s.length() == 0)
						break;
					if (s.startsWith("http") == false)
						s = "http://" + s;
					try {
						intent = new Intent("android.intent.action.VIEW", Uri.parse(s));
						startActivity(intent);
					} catch (Exception e) {
						showWarning(getResources().getString(R.string.error),e.getMessage());
					}
					break;
				case MENU_CORR_EMAIADDRESS: // correct email address
                    AppHelper.StartCorrValueTextFor = Constants.START_CORR_VALUE_TEXT_FOR_EMAIL;
                    AppHelper.CorrValueTextToSave = false;
					AppHelper.wait_for = Constants.WAIT_FOR_DATA_UPDATE_VALUE_TEXT;
					AppHelper.CorrValueTextOldStringValue = s;
					corrValueTextDialog = new CorrValueTextDialog();
					AppHelper.CorrValueTextdialogTitle = correctedCell.column_rus_name;
					AppHelper.CorrValueTextmainTable = AppHelper.mainTable;
					AppHelper.CorrValueTextsetAutoComplete = correctedCell.column_autocomplete != 0;
					AppHelper.CorrValueTexthintText = "";
					AppHelper.CorrValueText_for_value_number = AppHelper.for_value_number;
					AppHelper.CorrValueTextcorrNameField = false;
					AppHelper.CorrValueTextcorrNameDb = false;
					corrValueTextDialog.show(fragmentManager, "input dialog");
					break;
				case MENU_SEND_EMAIL:
					if (s.length() == 0) {
						break;
					}
					// The mailto parts address the message to the cell value, and the chooser lets
					// the user pick the mail app.
					intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", s, null));
					intent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
					startActivity(Intent.createChooser(intent, "Send email..."));
					break;
				case MENU_SCAN_BARCODE:
					// StartScanning marks the grid as the scan's origin; the scanned text is saved
					// from onActivityResult.
					StartScanning();
					break;
				case MENU_SELECT_VALUE_FROM_DB:
                    // The source database and column names travel in text1 and text2. The picked
                    // value returns in onFinishSelValueFromList and is saved as text, since
                    // updateValue stores every wait_for other than real and integer through
                    // updateValueText.
                    AppHelper.CorrValueTextToSave = false;    // select values from another dbs
					AppHelper.wait_for = Constants.WAIT_FOR_DATA_SEL_VALUE_FROM_DB_COLUMN;
					AppHelper.CorrValueTextOldStringValue = s;
					AppHelper.text1 = dbDescrColumn.column_value_from_db;
					AppHelper.text2 = dbDescrColumn.column_value_from_column;
					SelectValueFromList selValueFromList = new SelectValueFromList();
					AppHelper.selectWhat = SelectValueFromList.SEL_VALUES_FROM_DB_COLUMN;
					selValueFromList.show(fragmentManager, "sel values from db column");
					break;
				case MENU_GO_TO_DATA_SOURCE:
                    // Jumps to the source database filtered on this value: the current workspace
                    // is pushed for onBackPressed, refresh2 loads the source database by name, and
                    // a new instance of this activity shows it, whose onCreate filters when
                    // AppHelper.to_column_name is set.
                    boolean isOk = true;
                    String to_dbs_name_rus = dbDescrColumn.column_value_from_db;
                    String to_column_rus_name = dbDescrColumn.column_value_from_column;
                    String to_column_value = s;
                    try {
                        AppHelper.chainWorkSpaceForDb.add(new WorkSpaceForDb(AppHelper.dbs_id, AppHelper.dataBaseRusName,
                                AppHelper.for_value_number, AppHelper.correctedCell_dataId,
                                AppHelper.correctedCell_column_name, AppHelper.correctedCell_guid,
                                AppHelper.showAll, AppHelper.guid_main_row, AppHelper.rusNameParentField,
								AppHelper.nRowForCorrPicture, AppHelper.nRowForCorrPicture1,
                                AppHelper.column_sort_name, AppHelper.column_sort_asc,
                                AppHelper.column_sort_type));
                        AppHelper.refresh2(ShowDbGridTable.this, to_dbs_name_rus, 0, 0, false, "",
                                "", 0, "", "", to_column_rus_name,
                                to_column_value, 0, 0, "", "", 0);
                    } catch (Exception ex) {
                        isOk = false;
                        showWarning(getResources().getString(R.string.error), ex.getMessage());
                    }

                    if (isOk) {
                        Intent intent1 = new Intent(ShowDbGridTable.this, ShowDbGridTable.class);
                        startActivity(intent1);
                    }
                    break;
                case MENU_CHANGE_FILE:
                    // The browser starts in the folder of the current file; the pick returns as
                    // REQUEST_CODE_PICK_FILE and is saved through updateValue.
                    Intent fileExploreIntent = new Intent(Constants.INTENT_ACTION_SELECT_FILE, null, ShowDbGridTable.this, FileBrowserActivity.class);
                    String pathFile = correctedCell.dataString_1;
                    if (pathFile.isEmpty() == false) {
                        int pos = pathFile.lastIndexOf("/") + 1;
                        String pathDir = pathFile.substring(0, pos);
                        fileExploreIntent.putExtra("startDirectory", pathDir);
                        fileExploreIntent.putExtra("startDirectoryFile", pathFile);
                    }
                    startActivityForResult(fileExploreIntent, Constants.REQUEST_CODE_PICK_FILE); //call select file
                    break;
                case MENU_DELETE_FILE:
                    // Only the stored path is cleared; MyHandler then shows the cell empty.
                    AppHelper.CorrValueTextNewStringValue = "";   //clear file name
                    AppHelper.wait_for = Constants.WAIT_FOR_DATA_UPDATE_VALUE_FILE;
                    updateValue();
                    break;
                case MENU_SHOW_FILE:
                    if (correctedCell.dataString_1.isEmpty()==false) {
                        Intent intent1 = new Intent(android.content.Intent.ACTION_VIEW);
						try {
                            // The extension comes from the file's URL and is lower-cased; one
                            // beginning with image or video is replaced by ".jpg" or ".mp4" before
                            // the MIME lookup, and an extension with no known type leaves mimeType
                            // null.
                            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(correctedCell.dataString_1)).toString()).toLowerCase(); //jpg
                            if (fileExtension.startsWith("image")) fileExtension = ".jpg";
                            else if (fileExtension.startsWith("video")) fileExtension = ".mp4";
                            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
                            intent1.setDataAndType(Uri.parse("file://"+correctedCell.dataString_1), mimeType);
                            Intent chooser = Intent.createChooser(intent1, "Open file...");
                            startActivity(chooser);
                        } catch (Exception ex) {
                            showWarning(getResources().getString(R.string.error),ex.getMessage());
                        }
                    }
                    break;
                case MENU_EDIT_TEXT_VALUE:
                    AppHelper.StartCorrValueTextFor = Constants.START_CORR_VALUE_TEXT_FOR_TEXT;
                    AppHelper.wait_for = Constants.WAIT_FOR_DATA_UPDATE_VALUE_TEXT;
                    AppHelper.CorrValueTextToSave = false;
                    AppHelper.CorrValueTextshowTitle = true;
                    AppHelper.CorrValueTextdialogTitle = correctedCell.column_rus_name;
                    AppHelper.CorrValueTextmainTable = AppHelper.mainTable;
                    // Unlike the long-click text editor, this one always has autocomplete off.
                    AppHelper.CorrValueTextsetAutoComplete = false;
                    AppHelper.CorrValueTexthintText = "";
                    AppHelper.CorrValueText_for_value_number = AppHelper.for_value_number;
                    AppHelper.CorrValueTextOldStringValue = correctedCell.dataString_1;
                    corrValueTextDialog = new CorrValueTextDialog();
                    corrValueTextDialog.show(fragmentManager, "input dialog");
                    break;
			}// end of switch
		}
		return super.onContextItemSelected(item);
	}// end of onContextItemSelected

    /**
     * Back steps out of a child or source grid: if a workspace was pushed, the newest one is
     * restored into AppHelper by refresh2, removed from the chain and the record list reloaded.
     * The activity is finished in every case, so the instance below resumes and redraws from the
     * restored state in onResume.
     */
    @Override
    public void onBackPressed() {
        if (AppHelper.chainWorkSpaceForDb.size() > 0) {
            try {
                int n = AppHelper.chainWorkSpaceForDb.size() - 1;
                AppHelper.refresh2(this, AppHelper.chainWorkSpaceForDb.get(n).dataBaseRusName,
                        AppHelper.chainWorkSpaceForDb.get(n).dbsId,
                        AppHelper.chainWorkSpaceForDb.get(n).for_value_number,
                        AppHelper.chainWorkSpaceForDb.get(n).show_all,
                        AppHelper.chainWorkSpaceForDb.get(n).guid_main_row,
                        AppHelper.chainWorkSpaceForDb.get(n).rusNameParentField,
                        AppHelper.chainWorkSpaceForDb.get(n).correctedCell_dataId,
                        AppHelper.chainWorkSpaceForDb.get(n).correctedCell_column_name,
                        AppHelper.chainWorkSpaceForDb.get(n).correctedCell_guid, "", "",
						AppHelper.chainWorkSpaceForDb.get(n).nRowForCorrPicture,
						AppHelper.chainWorkSpaceForDb.get(n).nRowForCorrPicture1,
                        AppHelper.chainWorkSpaceForDb.get(n).column_sort_name,
                        AppHelper.chainWorkSpaceForDb.get(n).column_sort_asc,
                        AppHelper.chainWorkSpaceForDb.get(n).column_sort_type);
                AppHelper.chainWorkSpaceForDb.remove(n);
                MyDBsApp.getInstance().refreshListRecords(this);
            } catch (Exception ex) {
                showWarning(getResources().getString(R.string.error),ex.getMessage());
            }
        }

		finish();
    }


	/**
	 * Dispatches results by request code; each branch turns the returned data into AppHelper state
	 * and then saves, asks for more input or reselects a row. It runs before onResume, whose
	 * reload then repaints the grid with the updated selection.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The picked file path is stored as the cell's text by updateValue; MyHandler then shows
		// only the name after the last slash.
		if (requestCode == Constants.REQUEST_CODE_PICK_FILE && resultCode == RESULT_OK) {
            AppHelper.CorrValueTextNewStringValue = intent.getStringExtra("filePath");
            AppHelper.wait_for = Constants.WAIT_FOR_DATA_UPDATE_VALUE_FILE;
            updateValue();
        } else if (requestCode == Constants.REQUEST_CODE_PICK_FILE_FOR_EXPORT_SELECTION && resultCode == RESULT_OK) {
            // An empty fileName means a folder was chosen: its path is kept and a name is asked in
            // the text dialog, after which onFinishInputDialog builds folder plus slash plus name;
            // otherwise filePath is the complete file.
            tmpSelectedPathDir = intent.getStringExtra("filePath");
            String fileName= intent.getStringExtra("fileName");
            if (fileName.isEmpty()) {
                FragmentManager fragmentManager = getFragmentManager();
                CorrValueTextDialog corrValueTextDialog = new CorrValueTextDialog();
                AppHelper.CorrValueTextshowTitle = true;
                AppHelper.CorrValueTextdialogTitle = getString(R.string.create);
                AppHelper.CorrValueTexthintText = getString(R.string.file);
                AppHelper.StartCorrValueTextFor = Constants.START_CORR_NAME_FILE_FOR_SAVE_SELECTION;
                AppHelper.CorrValueTextOldStringValue = "";
                AppHelper.CorrValueTextsetAutoComplete=false;
				AppHelper.CorrValueTextcorrNameField = false;
				AppHelper.CorrValueTextcorrNameDb = false;
                corrValueTextDialog.show(fragmentManager, "input dialog");
            } else {
                MyDBsApp.getInstance().pathSaveSelectionDbFile = intent.getStringExtra("filePath");
                saveSelectionInFileDb();
            }
		} else if (requestCode == Constants.REQUEST_CODE_CONTACTS_LIST && AppHelper.codeReturn != Constants.OK) { // ContactsListActivity1 failed to save
			showWarning(getResources().getString(R.string.error), AppHelper.textException);
		} else if (requestCode==IntentIntegrator.REQUEST_CODE){ // barcode scanner result
				// Scans started from the filter dialog are forwarded to that fragment, found by
				// its tag; if the fragment is gone the result is dropped.
				if (AppHelper.scanStartFrom==Constants.SCAN_START_FROM_SET_FILTER) {
					FragmentManager fragmentManager = getFragmentManager();
					SetFilter1 setFilter1 = (SetFilter1) fragmentManager.findFragmentByTag("setFilter1");
					if (setFilter1 != null) {
						setFilter1.onEndScanning(requestCode, resultCode, intent);
					}
                }

                boolean needUpdate=false;
                // Only an accepted scan started from this grid is written into the selected cell,
                // as text.
                if (resultCode == RESULT_OK && AppHelper.scanStartFrom==Constants.SCAN_START_FROM_SHOW_DB_GRID) {
                    IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                    if (scanResult != null) {
                        needUpdate=true;
                        AppHelper.CorrValueTextNewStringValue = scanResult.getContents();
                    }
                }

                if (needUpdate) {
                    AppHelper.wait_for = Constants.WAIT_FOR_DATA_UPDATE_VALUE_TEXT;
                    updateValue();
                }
		} else if (requestCode == Constants.REQUEST_CODE_PICK_FILE_FOR_EXPORT_CSV && resultCode == RESULT_OK) { // from filebrowser create new file
            // filePath is kept even when it is only a folder; onFinishInputDialog then appends "/"
            // and the typed name. With a file chosen, header and data are reloaded before the
            // export so the snapshot matches the database.
            MyDBsApp.getInstance().pathExportCSVFile = intent.getStringExtra("filePath");
            String fileName= intent.getStringExtra("fileName");
            if (fileName.isEmpty()) {
                AppHelper.StartCorrValueTextFor = Constants.START_CORR_NAME_FILE_CSV_FOR_EXPORT;
				AppHelper.CorrValueTextOldStringValue = "";
				FragmentManager fragmentManager = getFragmentManager();
				CorrValueTextDialog corrValueTextDialog = new CorrValueTextDialog();
				AppHelper.CorrValueTextdialogTitle = getString(R.string.inputNameFileCSV);
				AppHelper.CorrValueTextshowTitle = true;
				AppHelper.CorrValueTexthintText = getString(R.string.file);
				AppHelper.CorrValueTextmainTable = AppHelper.mainTable;
				AppHelper.CorrValueTextsetAutoComplete = false;
				AppHelper.CorrValueTextcorrNameField = false;
				AppHelper.CorrValueTextcorrNameDb = false;
				corrValueTextDialog.show(fragmentManager, "input dialog");
			}
			else {
                refreshHeader();
                refreshData();
				exportCSV(); //export data in file csv
			}
		} else if (requestCode == Constants.REQUEST_CODE_PICK_FILE_FOR_IMPORT_CSV && resultCode == RESULT_OK) {  // import from CSV file
            // An empty fileName means no file was chosen and nothing happens; otherwise the
            // separator is chosen next and importCSV starts from onFinishSelValueFromList.
            String fileName= intent.getStringExtra("fileName");
            if (fileName.isEmpty()==false) {
                MyDBsApp.getInstance().pathImportCSVFile = intent.getStringExtra("filePath");
                SelectValueFromList selValueFromList = new SelectValueFromList();    // select separator of csv file
                AppHelper.selectWhat = SelectValueFromList.SEL_SEPARATOR_CSV;
                selValueFromList.showTitle = true;
                selValueFromList.dialogTitle = getString(R.string.selectSeparatorCSV);
                selValueFromList.show(getFragmentManager(), "");
            }
        } else if (requestCode == Constants.REQUEST_CODE_PICK_FILE_FOR_IMPORT_DB && resultCode == RESULT_OK) {  // import selection from db file
            // The path is stored before the import starts because the worker reads it from
            // MyDBsApp and saves it in preferences on success.
            String filePath = intent.getStringExtra("filePath");
            if (filePath!=null && filePath.isEmpty() == false) {
                MyDBsApp.getInstance().pathImportSelectionFromDbFile = filePath;
                importSelectionFromDbFile();
            }
        } else if (requestCode == Constants.REQUEST_CODE_CORR_VALUE_PICTURE) {    // (CorrValuePicture)
			// Reselects the edited row by the index saved in corrValuePicture; an index beyond the
			// list leaves the selection unchanged.
			if (AppHelper.for_value_number == 0) {
				if (AppHelper.nRowForCorrPicture < MyDBsApp.getInstance().mListRecords0.size()) {
					AppHelper.correctedCell_dataId = MyDBsApp.getInstance().mListRecords0.get(AppHelper.nRowForCorrPicture).data_id;
					AppHelper.correctedCell_guid = MyDBsApp.getInstance().mListRecords0.get(AppHelper.nRowForCorrPicture).guid;
				}
			} else {
				if (AppHelper.nRowForCorrPicture1 < MyDBsApp.getInstance().mListRecords.size()) {
					AppHelper.correctedCell_dataId = MyDBsApp.getInstance().mListRecords.get(AppHelper.nRowForCorrPicture1).data_id;
					AppHelper.correctedCell_guid = MyDBsApp.getInstance().mListRecords.get(AppHelper.nRowForCorrPicture1).guid;
				}
			}
			setcolorsToGrid();
		} else if (requestCode == Constants.REQUEST_CODE_SHOW_DB_RECORD) {	//(ShowDbRecordTable)
            // Same reselection after the record screen; -1 (no selection when it opened) and
            // indexes beyond the list are skipped.
            if (AppHelper.for_value_number == 0) {
                if (AppHelper.nRowForCorrPicture >= 0 && AppHelper.nRowForCorrPicture < MyDBsApp.getInstance().mListRecords0.size()) {
                    AppHelper.correctedCell_dataId = MyDBsApp.getInstance().mListRecords0.get(AppHelper.nRowForCorrPicture).data_id;
                    AppHelper.correctedCell_guid = MyDBsApp.getInstance().mListRecords0.get(AppHelper.nRowForCorrPicture).guid;
                }
            } else {
                if (AppHelper.nRowForCorrPicture1 >= 0 && AppHelper.nRowForCorrPicture1 < MyDBsApp.getInstance().mListRecords.size()) {
                    AppHelper.correctedCell_dataId = MyDBsApp.getInstance().mListRecords.get(AppHelper.nRowForCorrPicture1).data_id;
                    AppHelper.correctedCell_guid = MyDBsApp.getInstance().mListRecords.get(AppHelper.nRowForCorrPicture1).guid;
                }
            }
        } else if (requestCode == Constants.REQUEST_CODE_SHOW_DB_MAP) {    // ShowDbMap1
            // The map's guid is turned back into a record id; the selection moves only when that
            // gives a positive id, and a lookup error is shown as a toast.
            long dataId = 0;
            if (!AppHelper.currentGuidForMap.isEmpty()) {
                DBAdapter db = null;
                try {
                    db = new DBAdapter(this);
                    db.open();
                    dataId = db.getDataIdonGuid(AppHelper.currentGuidForMap);
                } catch (Exception ex) {
                    Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                } finally {
                    if (db != null) db.close();
                }
                if (dataId > 0) {
                    AppHelper.correctedCell_dataId = dataId;
                    AppHelper.correctedCell_guid = AppHelper.currentGuidForMap;
                }
            }
        }
	}

	/**
	 * Imports rows from a database file into the current database on a worker thread. The file is
	 * first opened only to find the id of the database with the same name inside it, then closed
	 * before ExportImport reads the file; if no such database exists the run fails with a message.
	 * The path is remembered only after a successful import.
	 */
	void importSelectionFromDbFile(){
		Thread t = new Thread(new Runnable() {
			public void run() {
				DBAdapterForImportDB dbImport = null;
				try {
					AppHelper.wait_for=Constants.WAIT_FOR_IMPORT_DBS;
					AppHelper.codeReturn = Constants.OK;
					AppHelper.textException = "";
					mHandler.sendEmptyMessage(Constants.START_PROGRESSDIALOG);
					dbImport = new DBAdapterForImportDB(ShowDbGridTable.this, MyDBsApp.getInstance().pathImportSelectionFromDbFile,true);
					long importDbId = dbImport.getDbsId(AppHelper.dataBaseRusName);
					dbImport.close();
					if (importDbId > 0) {
                        ExportImport.importDbDataFromFileDb(MyDBsApp.getInstance().pathImportSelectionFromDbFile, AppHelper.dataBaseRusName , importDbId, AppHelper.dbs_id, ShowDbGridTable.this, true,true,true);
						SharedPreferences prefs = ShowDbGridTable.this.getPreferences(MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("pathImportSelectionFromDbFile", MyDBsApp.getInstance().pathImportSelectionFromDbFile);
						editor.apply();
					} else {
						AppHelper.codeReturn = Constants.SOMETHING_IS_WRONG;
						AppHelper.textException = "No such database in this file";
					}
				} catch (Exception e) {
					AppHelper.codeReturn = Constants.SOMETHING_IS_WRONG;
					AppHelper.textException = e.getMessage();
				} finally {
					if (dbImport != null) dbImport.close();
					mHandler.sendEmptyMessage(Constants.STOP_PROGRESSDIALOG);
				}
			}
		});
		t.start();
	}

	/**
	 * Adds the number as a new contact. The display name is the selected record's value in the
	 * first DbStructure column; a read failure shows a toast and stops. The batch inserts a raw
	 * contact with no account, then a name row and a mobile phone row that both refer to it
	 * through back reference 0, the index of the first operation.
	 */
	void addPhoneToContacts(String number) {
        boolean isOk = true;
        String contactsDisplayName = "";
		DBAdapter db = null;
		try {
			db = new DBAdapter(this);
			db.open();
			String nameForFirstColumn=AppHelper.DbStructure.get(0).column_name;
			contactsDisplayName = db.getValue(AppHelper.correctedCell_dataId, nameForFirstColumn);
		} catch (Exception e) {
            isOk = false;
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		} finally {
			if (db != null) db.close();
		}

		if (isOk==false) return;
		ArrayList<ContentProviderOperation> op = new ArrayList<ContentProviderOperation>();
		op.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null).build());
		op.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(StructuredName.RAW_CONTACT_ID, 0)
				.withValue(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, contactsDisplayName)
				.build());
		op.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(Phone.RAW_CONTACT_ID, 0)
				.withValue(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, number).withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
		try {
			getContentResolver().applyBatch(ContactsContract.AUTHORITY, op);
			Toast.makeText(this, getResources().getString(R.string.contactAdded), Toast.LENGTH_SHORT).show();
		}  catch (Exception e) {
            showWarning(getResources().getString(R.string.error),e.getMessage());
		}
	}

	/**
	 * Finds the cell named by AppHelper.correctedCell_dataId and correctedCell_column_name among
	 * the drawn rows, the row by view id and the cell by exact column name. Returns null when
	 * either is not drawn, for example while too many records hide the grid.
	 */
	private mdbButton getCorrectedCell() {
		TableRow tr;
		mdbButton correctedCell = null;
		int k = tlData.getChildCount();
		for (int i=0;i<k;i++){
			tr = (TableRow)tlData.getChildAt(i);
			if (tr != null && tr.getId() == AppHelper.correctedCell_dataId) {
				int n = tr.getChildCount();
				for (int j = 0; j < n; j++) {
					mdbButton btn = (mdbButton) tr.getChildAt(j);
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
	 * Imports a CSV file into the data1 table on a worker thread; nothing happens for a child
	 * table in show-all mode. The first line is a header whose cells are matched, ignoring case,
	 * to column display names, and each later line becomes one INSERT holding values for the
	 * matched columns only.
	 */
	private void importCSV() {
        if (AppHelper.mainTable == true || AppHelper.showAll==false) {
			AppHelper.wait_for = Constants.WAIT_FOR_DATA_IMPORT_CSV;    //import CSV
			final String txtForBooleanYes = getResources().getString(R.string.btnYes);
			Thread t = new Thread(new Runnable() {
				public void run() {
					CSVReader reader;
					String nextLine[];
                    DbDescrColumn dbDescrColumn;
					String txtForFields;
					boolean isData;
					DBAdapter db = null;
					// Up to 100 CSV columns are mapped; numbersImpFieldsInDbStruct[i] holds the
					// DbStructure index for CSV column i, or -1 when no column matches.
					int countFieldsInDB=AppHelper.DbStructure.size();
					int countImpFields=0;
                    int numbersImpFieldsInDbStruct[] = new int[100];
					int prevOrientation;
					StringBuilder sql0 = new StringBuilder();
					StringBuilder sql = new StringBuilder();

					sql0.append("insert into data1 (");
					for (int i=0;i<100;i++) numbersImpFieldsInDbStruct[i]=-1;
					try {
                    	// The current orientation is locked while the worker runs and set back to
                    	// sensor in finally, so a rotation cannot recreate the activity during the
                    	// import.
                    	prevOrientation = getResources().getConfiguration().orientation;
                    	if (prevOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						} else if (prevOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						} else {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
						}
						AppHelper.codeReturn = Constants.OK;
						mHandler.sendEmptyMessage(Constants.START_PROGRESSDIALOG);
						File file = new File(MyDBsApp.getInstance().pathImportCSVFile);
						// A missing file sets FILE_NOT_FOUND and returns; finally still sends
						// STOP, and MyHandler's CSV branch shows the no-file toast.
						if (!file.exists()){
                            AppHelper.codeReturn = Constants.FILE_NOT_FOUND;
                        }
						if (AppHelper.codeReturn!=Constants.OK) return;
						reader = new CSVReader(new FileReader(MyDBsApp.getInstance().pathImportCSVFile), AppHelper.separatorCSV);
						db = new DBAdapter(ShowDbGridTable.this);
						db.open();
						isData=false;
						boolean firstLine=true;
						while ((nextLine = reader.readNext()) != null) {// nextLine[] is an array of values from the line
                            if (firstLine) {
								isData=false;
								// Header line: columns past 100 are ignored, and each matched
								// column contributes three table columns: the value, its
								// upper-case copy (name plus u) and its number (name plus r).
								countImpFields = nextLine.length;
								if (countImpFields>100) countImpFields=100;
								for (int i=0;i<100;i++) numbersImpFieldsInDbStruct[i]=-1;
								for (int i = 0; i < countImpFields; i++) {
                                    txtForFields = nextLine[i];
                                    for (int j=0;j<countFieldsInDB;j++) {
                                        dbDescrColumn = AppHelper.DbStructure.get(j);
                                        if (txtForFields.compareToIgnoreCase(dbDescrColumn.column_rus_name)==0) {
                                            numbersImpFieldsInDbStruct[i]=j;
                                            // Here isData only marks that a column was already
                                            // written, so commas go between entries.
                                            if (isData) sql0.append(",");
                                            sql0.append(dbDescrColumn.column_name);
                                            sql0.append(",");
                                            sql0.append(dbDescrColumn.column_name);
                                            sql0.append("u");
                                            sql0.append(",");
                                            sql0.append(dbDescrColumn.column_name);
                                            sql0.append("r");
                                            isData=true;
                                            break;
										}
                                    }//for j
                                }//for i
								// Every row also gets dbs_id and a new guid; child rows add
								// for_value_number, and guid_main_row when bound to one parent
								// row.
								sql0.append(",dbs_id");
								sql0.append(",guid");
								if (AppHelper.mainTable==false) {
									sql0.append(",for_value_number");
									if (AppHelper.showAll==false)
										sql0.append(",guid_main_row");
								}
								sql0.append(") values (");

								firstLine=false;
							} else {
								// Each data line starts again from the fixed column list in sql0.
								sql.delete(0,sql.length());
								sql.append(sql0.toString());
								isData=false;
								// Only CSV columns mapped to a database column produce values, in
								// the same order as the column list, three values each.
								for (int i=0;i<countImpFields;i++) if (numbersImpFieldsInDbStruct[i]>=0){
									txtForFields="";
                                    double dValue=0;
									dbDescrColumn = AppHelper.DbStructure.get(numbersImpFieldsInDbStruct[i]);
                                    if (dbDescrColumn.column_type==Constants.TYPE_COLUMN_DATE){
                                        // Dates are rewritten as yyyyMMdd. Format 1 reads the day
                                        // first, so "25.12.2020" gives "20201225"; format 2 reads
                                        // the month first, so "12/25/2020" gives the same. Any
                                        // other result leaves the value empty.
                                        byte formatDate= SomeUsefulFunctions.strIsValidDate(nextLine[i]);
                                        if (formatDate==1) {
                                            txtForFields = nextLine[i].substring(6, 10) + nextLine[i].substring(3, 5) + nextLine[i].substring(0, 2);
                                        } else if (formatDate==2) {
                                            txtForFields = nextLine[i].substring(6, 10) + nextLine[i].substring(0, 2) + nextLine[i].substring(3, 5);
                                        }
                                    } else if (dbDescrColumn.column_type==Constants.TYPE_COLUMN_INTEGER){
										try {
											// Integers are left-padded with spaces to 8
											// characters, so "42" becomes six spaces and "42", and
											// the number also goes to the real column; text that
											// does not parse is stored empty with number 0.
											int iValue=Integer.parseInt(nextLine[i].trim());
											txtForFields=String.valueOf(iValue);
											int l = txtForFields.length();
											for (int i1 = 1; i1 <= 8 - l; i1++) txtForFields = " " + txtForFields;
                                            dValue=iValue;
                                        } catch (Exception ex){
											txtForFields="";
                                        }
									} else if (dbDescrColumn.column_type==Constants.TYPE_COLUMN_REAL || dbDescrColumn.column_type==Constants.TYPE_COLUMN_CALC){
										try {
                                                // Real and calculated values go only to the number
                                                // column and their text stays empty; input that does
                                                // not parse leaves 0.
                                                dValue=Double.parseDouble(nextLine[i].trim());
										} catch (Exception ex){
                                        }
                                    } else if (dbDescrColumn.column_type==Constants.TYPE_COLUMN_BOOLEAN){
                                        // A yes/no value is stored as "1" only when it equals the
                                        // localized Yes text, ignoring case; anything else is
                                        // stored empty.
                                        if (nextLine[i].trim().compareToIgnoreCase(txtForBooleanYes)==0) txtForFields="1";
                                    } else {
                                        txtForFields=nextLine[i];
                                    }
                                    // Single quotes are doubled so the text can sit inside SQL
                                    // string literals; the number is appended unquoted.
                                    if (isData) sql.append(",");
									sql.append("'");
                                    sql.append(txtForFields.replace("'", "''"));
									sql.append("'");
                                    sql.append(",");
                                    sql.append("'");
                                    sql.append(txtForFields.toUpperCase().replace("'", "''"));
                                    sql.append("'");
                                    sql.append(",");
                                    sql.append(String.valueOf(dValue));
                                    isData=true;
								}
								sql.append(",");
								sql.append(String.valueOf(AppHelper.dbs_id));
								sql.append(",");
								sql.append("'");
								sql.append(UUID.randomUUID().toString());
								sql.append("'");
								if (AppHelper.mainTable==false) {
									sql.append(",");
									sql.append(String.valueOf(AppHelper.for_value_number));
									if (AppHelper.showAll==false) {
										sql.append(",");
										sql.append("'");
										sql.append(AppHelper.guid_main_row);
										sql.append("'");
									}
								}
								sql.append(")");
								// Lines with no mapped column are skipped.
								if (isData) db.execSQL(sql.toString());
							}
						} // while
						reader.close();

						// For a child table bound to one parent row, updateValueForFieldTypeTable
						// runs once after all rows are in, with the value number and the parent
						// row guid.
						if (AppHelper.mainTable==false && AppHelper.showAll==false){
							db.updateValueForFieldTypeTable(AppHelper.dbs_id,AppHelper.for_value_number, AppHelper.guid_main_row);
						}
						// Path and separator are remembered only after the whole file was read
						// without an exception.
						SharedPreferences.Editor editor = ShowDbGridTable.this.getPreferences(MODE_PRIVATE).edit();
						editor.putString("pathImportCSVFile", MyDBsApp.getInstance().pathImportCSVFile);
						editor.putString("separatorCSV",String.valueOf(AppHelper.separatorCSV));
						editor.apply();
					} catch (Exception e) {
						AppHelper.codeReturn = Constants.SOMETHING_IS_WRONG;
						AppHelper.textException = e.getMessage();
					} finally {
						if (db != null) db.close();
						mHandler.sendEmptyMessage(Constants.STOP_PROGRESSDIALOG);
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					}
				}
			});
			t.start();
		}
	}

	/**
	 * Inserts a new record on a worker thread; MyHandler's insert branch then reloads the grid and
	 * opens the record screen for it.
	 */
	void insertNewRecord() {
		AppHelper.wait_for = Constants.WAIT_FOR_DATA_INSERT_NEW_RECORD;
		Thread t = new Thread(new Runnable() { // adding new row to grid table
			public void run() {
				int prevOrientation;
				DBAdapter db = null;
				try {
					prevOrientation = getResources().getConfiguration().orientation;
					if (prevOrientation == Configuration.ORIENTATION_LANDSCAPE) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					} else if (prevOrientation == Configuration.ORIENTATION_PORTRAIT) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					} else {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
					}
					AppHelper.codeReturn = Constants.OK;
					mHandler.sendEmptyMessage(Constants.START_PROGRESSDIALOG);
					db = new DBAdapter(ShowDbGridTable.this);
					db.open();
					long newId;
					String guid = UUID.randomUUID().toString();
					// For the main table the row gets no parent (0, ""). For a child table bound
					// to a main row it attaches to guid_main_row. In child "show all" mode it
					// attaches to the parent of the selected row, whose first cell holds the
					// parent row id. If there are no rows or no selection, a new parent and child
					// are created together.
					if (AppHelper.mainTable) {
						newId = db.insertData(AppHelper.dbs_id, guid, 0,"");
					} else if (AppHelper.showAll == false) {
						newId = db.insertData(AppHelper.dbs_id, guid, AppHelper.for_value_number, AppHelper.guid_main_row);
					} else {// showAll==true
						if (countRows == 0) {
							newId = db.createNewParentAndChildRows(AppHelper.dbs_id, AppHelper.for_value_number);
						} else {
							mdbButton correctedCell = getCorrectedCell();
							if (correctedCell == null) {
								newId = db.createNewParentAndChildRows(AppHelper.dbs_id, AppHelper.for_value_number);
							} else {
								TableRow tr = (TableRow) correctedCell.getParent();
								mdbButton btn0 = (mdbButton) tr.getChildAt(0);
								// db.getValue reads the guid of that parent record, and the new
								// child row is attached under it.
								String guid_main_row = db.getValue(btn0.dataInt_1, "guid");
								newId = db.insertData(AppHelper.dbs_id, guid, AppHelper.for_value_number, guid_main_row);
							}
						}
					}
					// The id goes to both fields because the reload in MyHandler repaints the
					// selection and may move correctedCell_dataId; the handler puts longValue back
					// before opening the record.
					AppHelper.correctedCell_dataId = newId;
					AppHelper.longValue = newId;
				} catch (Exception ex) {
					AppHelper.codeReturn = Constants.SOMETHING_IS_WRONG;
					AppHelper.textException = ex.getMessage();
				} finally {
					if (db != null) db.close();
					mHandler.sendEmptyMessage(Constants.STOP_PROGRESSDIALOG);
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			}
		});
		t.start();
	}

    /**
     * Sums dataInt_1 of the cell at index numberColumn over the first countRows rows, skipping
     * missing cells. It is called while the sum row is still being built, before that row is
     * added.
     */
    private long calcSumColumnInt(int numberColumn) {
        long sum=0;
        for (int i=0; i<countRows; i++){
            TableRow tr = (TableRow) tlData.getChildAt(i);
            mdbButton btn = (mdbButton)tr.getChildAt(numberColumn);
            if (btn != null) sum+=btn.dataInt_1;
        }
        return sum;
    }

    /**
     * Same sum over dataDouble, used for real and calculated columns.
     */
    private double calcSumColumnReal(int numberColumn) {
        double sum=0;
        for (int i=0; i<countRows; i++){
            TableRow tr = (TableRow) tlData.getChildAt(i);
            mdbButton btn = (mdbButton)tr.getChildAt(numberColumn);
            if (btn != null) sum+=btn.dataDouble;
        }
        return sum;
    }

	/**
	 * Copies the selected record on a worker thread: main-table rows get no parent, child rows
	 * bound to one parent get that parent, and show-all mode uses copyDataRowSimple. On failure
	 * the id is set to -1 as well as the error code.
	 */
	void copyRecord() {
		AppHelper.wait_for = Constants.WAIT_FOR_DATA_INSERT_NEW_RECORD;
		Thread t = new Thread(new Runnable() { // copying row in grid table
			public void run() {
				DBAdapter db = null;
				int prevOrientation;
				try {
					prevOrientation = getResources().getConfiguration().orientation;
					if (prevOrientation == Configuration.ORIENTATION_LANDSCAPE) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					} else if (prevOrientation == Configuration.ORIENTATION_PORTRAIT) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					} else {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
					}
					AppHelper.codeReturn = Constants.OK;
					mHandler.sendEmptyMessage(Constants.START_PROGRESSDIALOG);
					db = new DBAdapter(ShowDbGridTable.this);
					db.open();
					long newId;
                    if (AppHelper.mainTable==true) {
                        newId = db.copyDataRow(AppHelper.correctedCell_dataId, AppHelper.dbs_id, 0,"");
                    } else if (AppHelper.showAll==false) {
                        newId = db.copyDataRow(AppHelper.correctedCell_dataId, AppHelper.dbs_id, AppHelper.for_value_number,AppHelper.guid_main_row);
                    }  else {
                        newId = db.copyDataRowSimple(AppHelper.correctedCell_dataId);
                    }
                    AppHelper.correctedCell_dataId = newId;
					AppHelper.longValue = newId;
				} catch (Exception ex) {
					AppHelper.correctedCell_dataId = -1;
					AppHelper.codeReturn = Constants.SOMETHING_IS_WRONG;
					AppHelper.textException = ex.getMessage();
				} finally {
					if (db != null) db.close();
					mHandler.sendEmptyMessage(Constants.STOP_PROGRESSDIALOG);
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			}
		});
		t.start();
	}

	/**
	 * Deletes the selected record by its guid on a worker thread, with the main-table or
	 * child-table delete chosen by for_value_number; whatDelete is reset in finally whatever the
	 * outcome.
	 */
	void deleteRecord() {
        AppHelper.wait_for = Constants.WAIT_FOR_DATA_DELETE_RECORD;
        Thread t = new Thread(new Runnable() { // deleting row from grid table
            public void run() {
                DBAdapter db = null;
                int prevOrientation;
                try {
                    prevOrientation = getResources().getConfiguration().orientation;
                    if (prevOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else if (prevOrientation == Configuration.ORIENTATION_PORTRAIT) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                    }
                    AppHelper.codeReturn = Constants.OK;
                    mHandler.sendEmptyMessage(Constants.START_PROGRESSDIALOG);
                    db = new DBAdapter(ShowDbGridTable.this);
                    db.open();
                    if (AppHelper.for_value_number == 0) {
                        db.delRowFromMainTable(AppHelper.correctedCell_guid);
                    } else {
                        db.delRowFromChildTable(AppHelper.correctedCell_guid);
                    }
                } catch (Exception ex) {
                    AppHelper.codeReturn = Constants.SOMETHING_IS_WRONG;
                    AppHelper.textException = ex.getMessage();
                } finally {
                    AppHelper.whatDelete = Constants.DELETE_NOTHING;
                    if (db != null) db.close();
                    mHandler.sendEmptyMessage(Constants.STOP_PROGRESSDIALOG);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            }
        });
        t.start();
    }

    /**
     * Deletes each record drawn in the grid by the view ids of the first countRows rows; the sum
     * row comes after them and is not visited.
     */
    void deleteAllSelectedRecords() {
        AppHelper.wait_for = Constants.WAIT_FOR_DATA_DELETE_RECORD;
        Thread t = new Thread(new Runnable() { // deleting all rows
            public void run() {
                DBAdapter db = null;
                int prevOrientation;
                try {
                    prevOrientation = getResources().getConfiguration().orientation;
                    if (prevOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else if (prevOrientation == Configuration.ORIENTATION_PORTRAIT) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                    }
                    AppHelper.codeReturn = Constants.OK;
                    mHandler.sendEmptyMessage(Constants.START_PROGRESSDIALOG);
                    db = new DBAdapter(ShowDbGridTable.this);
                    db.open();
                    TableRow tr;
                    for (int i = 0; i < countRows; i++) {
                        tr = (TableRow) tlData.getChildAt(i);
                        db.delRowFromData(tr.getId());
                    }
                } catch (Exception ex) {
                    AppHelper.codeReturn = Constants.SOMETHING_IS_WRONG;
                    AppHelper.textException = ex.getMessage();
                } finally {
                    if (db != null) db.close();
                    AppHelper.whatDelete = Constants.DELETE_NOTHING;
                    mHandler.sendEmptyMessage(Constants.STOP_PROGRESSDIALOG);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            }
        });
        t.start();
    }

    /**
     * Prints the drawn grid: header and cell texts are HTML-encoded into an HTML table, and the
     * WebView starts the print job when the page finishes loading.
     */
    private void printSelection() {
		if (AppHelper.sdkVersion < 19) {
			return;
		}
		WebView webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}

			public void onPageFinished(WebView view, String url) {
				createWebPrintJob(view);
				mWebView = null;
			}
		});

		Button btn;
		TableRow row;
		long id;

		StringBuilder htmlDocument = new StringBuilder();
		htmlDocument.append("<html><body><TABLE border=\"1\">");
		TableRow tr = (TableRow) tlHeader.getChildAt(0);

		int k = tr.getChildCount();
		htmlDocument.append("<tr>");
		for (int i = 0; i < k; i++) {
			btn = (Button) tr.getChildAt(i);
			htmlDocument.append("<td align=\"center\">");
			htmlDocument.append(TextUtils.htmlEncode((String) btn.getText()));
			htmlDocument.append("</td>");
		}
		htmlDocument.append("</tr>");

		k = tlData.getChildCount();
		mdbButton btnValue;
		for (int i = 0; i < k; i++) {
			row = (TableRow) tlData.getChildAt(i);
			id = row.getId();
			htmlDocument.append("<tr>");
			int n = row.getChildCount();
			for (int j = 0; j < n; j++) {
				btnValue = (mdbButton) row.getChildAt(j);
				if (btnValue != null) {
					htmlDocument.append("<td align=\"");
					// The sum row (id -1) is right-aligned as a whole; other cells follow their
					// type: numbers right, dates and yes/no centred, the rest left.
					if (id < 0) {
						htmlDocument.append("right\">");
					} else if (btnValue.column_type == Constants.TYPE_COLUMN_CALC || btnValue.column_type == Constants.TYPE_COLUMN_INTEGER || btnValue.column_type == Constants.TYPE_COLUMN_TABLE || btnValue.column_type == Constants.TYPE_COLUMN_REAL) {
						htmlDocument.append("right\">");
					} else if (btnValue.column_type == Constants.TYPE_COLUMN_DATE || btnValue.column_type == Constants.TYPE_COLUMN_BOOLEAN) {
						htmlDocument.append("center\">");
					} else {
						htmlDocument.append("left\">");
					}

					htmlDocument.append("&nbsp;");
					htmlDocument.append(TextUtils.htmlEncode((String) btnValue.getText()));
					htmlDocument.append("&nbsp;");
					htmlDocument.append("</td>");
				}
            }// j
            htmlDocument.append("</tr>");
        }// i

		htmlDocument.append("</table></body></html>");
		// The HTML string is loaded directly, with no base URL; onPageFinished then prints it.
		webView.loadDataWithBaseURL(null, htmlDocument.toString(), "text/HTML", "UTF-8", null);
		mWebView = webView;
	}

    /**
     * The adapter title names the source database and the job name is the app name plus "
     * Document"; PrintManager then shows the system print dialog.
     */
    private void createWebPrintJob(WebView webView) {
        if (AppHelper.sdkVersion < 19) {
            return;
        }
        PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(getString(R.string.selection) + " " + getString(R.string.from) + " " + AppHelper.dataBaseRusName);
        String jobName = getString(R.string.app_name) + " Document";
        printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
    }

	/**
	 * Exports the drawn grid to pathExportCSVFile. Texts are copied into dataFileCSV on the main
	 * thread first, so the worker only writes strings, and the header forms the first record.
	 */
	private void exportCSV() {
		AppHelper.wait_for = Constants.WAIT_FOR_DATA_EXPORT_CSV;

        // The column count is fixed from the header before collecting, so each record has one slot
        // per header button; slots of missing cells stay null.
        final int countColumnsInHeader=countColumns;
		dataFileCSV.clear();
		try {
			TableRow tr = (TableRow) tlHeader.getChildAt(0);
			String[] record=new String[countColumnsInHeader];
			mdbButton btn;
			for (int i=0;i<countColumnsInHeader;i++){
				btn = (mdbButton) tr.getChildAt(i);
				record[i]=(String)btn.getText();
			}

			dataFileCSV.add(record);
			for (int i=0; i<countRows; i++) {
				record=new String[countColumnsInHeader];
				tr = (TableRow)tlData.getChildAt(i);
				int n = tr.getChildCount();
				for (int j=0;j<n;j++) {
					btn = (mdbButton) tr.getChildAt(j);
                    if (btn != null) {
                        // Yes/no and date cells export their display text (Yes or No, dd.MM.yyyy);
                        // other cells export dataString_1, so a file cell gives its full path
                        // rather than the name shown.
                        if (btn.column_type == Constants.TYPE_COLUMN_BOOLEAN || btn.column_type == Constants.TYPE_COLUMN_DATE) {
                            record[j] = (String) btn.getText();
                        } else {
                            record[j] = btn.dataString_1;
                        }
                    }
				}
				dataFileCSV.add(record);
			}
		} catch (Exception ex) {
            // A failure while collecting cells shows a toast and no file is written.
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
			return;
		}

		Thread t = new Thread(new Runnable() { // export to csv file
			public void run() {
				int prevOrientation;
				AppHelper.codeReturn = Constants.OK;
				try {
					prevOrientation = getResources().getConfiguration().orientation;
					if (prevOrientation == Configuration.ORIENTATION_LANDSCAPE) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					} else if (prevOrientation == Configuration.ORIENTATION_PORTRAIT) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					} else {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
					}
					AppHelper.codeReturn = Constants.OK;
					mHandler.sendEmptyMessage(Constants.START_PROGRESSDIALOG);
					// An existing file is deleted before writing, and the path is remembered only
					// after the writer closes without an exception.
					File file = new File(MyDBsApp.getInstance().pathExportCSVFile);
					if (file.exists())
						file.delete();
					CSVWriter writer = new CSVWriter(new FileWriter(MyDBsApp.getInstance().pathExportCSVFile));
					writer.writeAll(dataFileCSV);
					writer.close();

					SharedPreferences.Editor editor = ShowDbGridTable.this.getPreferences(MODE_PRIVATE).edit();
					editor.putString("pathExportCSVFile", MyDBsApp.getInstance().pathExportCSVFile);
					editor.apply();
				} catch (Exception e) {
					AppHelper.codeReturn = Constants.SOMETHING_IS_WRONG;
					AppHelper.textException = e.getMessage();
				} finally {
					mHandler.sendEmptyMessage(Constants.STOP_PROGRESSDIALOG);
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			}
		});
		t.start();
	}

	/**
	 * Rebuilds the header row from DbStructure, one button per visible column, and recounts
	 * countColumns. In child show-all mode a parent column comes first, named "d0." plus the
	 * parent column name and marked by dataBoolean_1. The column equal to column_sort_name gets an
	 * up arrow for ASC and a down arrow otherwise.
	 */
	private void refreshHeader() {
		tlHeader.removeAllViews();
		mdbButton btn;
        countColumns =0;
		TableRow tr_head = new TableRow(this);
		tr_head.setId(0);
		tr_head.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		android.widget.LinearLayout.LayoutParams lParams;

        if (!AppHelper.mainTable && AppHelper.showAll) {
            DbDescrColumn dbDescrColumn = AppHelper.dbDescrParentColumn;
            btn = new mdbButton(this);
            btn.column_name = "d0." + dbDescrColumn.column_name;
            btn.column_type = dbDescrColumn.column_type;
            btn.setText(dbDescrColumn.column_rus_name);
            btn.dataBoolean_1 = true; // - parent column
            btn.setBackgroundColor(Color.LTGRAY);
            btn.setWidth(AppHelper.COLUMN_WIDTH);
            btn.setTextSize(16);
            btn.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            btn.setOnClickListener(onColHeadClick);
            btn.setHorizontalFadingEdgeEnabled(true);
            if ((btn.column_name).compareTo(AppHelper.column_sort_name) == 0) {
                if (AppHelper.column_sort_asc.compareTo("ASC") == 0) {
                    btn.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.arrow_up_float, 0, 0, 0);
                } else {
                    btn.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.arrow_down_float, 0, 0, 0);
                }
            }
            tr_head.addView(btn);
            lParams = (android.widget.LinearLayout.LayoutParams) btn.getLayoutParams();
            lParams.height = LayoutParams.MATCH_PARENT;
            lParams.setMargins(1, 1, 1, 1);
            countColumns++;
        }

		int k = AppHelper.DbStructure.size()-1;
		for (int i = 0; i <= k; i++) {
			DbDescrColumn dbDescrColumn = AppHelper.DbStructure.get(i);
            if (dbDescrColumn.column_visible) {
                btn = new mdbButton(this);
                countColumns++;
                btn.column_name = dbDescrColumn.column_name;
                btn.column_type = dbDescrColumn.column_type;
                btn.setText(dbDescrColumn.column_rus_name);
                btn.setBackgroundColor(Color.LTGRAY);
                btn.setWidth(AppHelper.COLUMN_WIDTH);
                btn.setTextSize(16);
                btn.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                btn.setOnClickListener(onColHeadClick);
                btn.setHorizontalFadingEdgeEnabled(true);
                if ((btn.column_name).compareTo(AppHelper.column_sort_name) == 0) {
                    if (AppHelper.column_sort_asc.compareTo("ASC") == 0) {
                        btn.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.arrow_up_float, 0, 0, 0);
                    } else {
                        btn.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.arrow_down_float, 0, 0, 0);
                    }
                }
                tr_head.addView(btn);
                lParams = (android.widget.LinearLayout.LayoutParams) btn.getLayoutParams();
                lParams.height = LayoutParams.MATCH_PARENT;
                lParams.setMargins(1, 1, 1, 1);
            }
		}
		tlHeader.addView(tr_head, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}


	/**
	 * Sorts by a header column: clicking the column that is already ascending flips it to DESC,
	 * and any other click sorts ASC, so three clicks on one column give ASC, DESC, ASC. Only the
	 * arrows change here; refreshData reloads the rows and the selection moves to the sorted
	 * column. Nothing happens while no rows are drawn.
	 */
	public void SortGrid1(String nameColumn) {
		if (tlData.getChildCount() == 0)
			return;
		int resId = android.R.drawable.arrow_up_float;
		if (AppHelper.column_sort_name.compareTo(nameColumn) == 0 && AppHelper.column_sort_asc.compareTo("ASC") == 0) {
            AppHelper.column_sort_asc = "DESC";
            resId = android.R.drawable.arrow_down_float;
		} else {
			AppHelper.column_sort_asc = "ASC";
		}


		TableRow tr = (TableRow) tlHeader.getChildAt(0);
		mdbButton btn;
		for (int j = 0; j < countColumns; j++) {
			btn = (mdbButton) tr.getChildAt(j);
			if (btn.column_name.compareTo(nameColumn) == 0) {
				btn.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
			} else {
				btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
		}
        AppHelper.column_sort_name = nameColumn;
        AppHelper.correctedCell_column_name = nameColumn;
		refreshData();
	}

    /**
     * Repaints the grid: the selected cell turns green with red text, the rest of its row cyan
     * with red text, and other rows white with black text. It also cuts long texts and copies the
     * painted selection back into the AppHelper selection fields.
     */
    private void setcolorsToGrid() {
        if (countRows <= 0 || countColumns <= 0) return;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int widthOfScreenPx = dm.widthPixels;
        int nRow=-1;
        int nCol=-1;
        String s;
        TableRow tr;
        mdbButton btn;

        // The row is found by view id and the column by name in the first row; a missing row or a
        // missing cell at an index stops the repaint.
        for (int i = 0; i < countRows; i++) {
            tr = (TableRow) tlData.getChildAt(i);
            if (tr == null) return;
            if (tr.getId() == AppHelper.correctedCell_dataId) {
                nRow=i;
            }
            if (nCol==-1) {
                for (int j = 0; j < countColumns; j++) {
                    btn = (mdbButton) tr.getChildAt(j);
                    if (btn == null) return;
                    if (btn.column_name.compareTo(AppHelper.correctedCell_column_name) == 0) {
                        nCol=j;
                    }
                }
            }
        }
        // When the selection is not drawn it falls back to the first row or first column, and the
        // loop below stores that cell as the new selection.
        if (nRow==-1) nRow=0;
        if (nCol==-1) nCol=0;

        int l,n,kRows;
        selectedButton=null;
        kRows=countRows;
        // The sum row, when present, is painted too.
        if (isSumColumn) kRows++;
        for (int i = 0; i < kRows; i++) {
            tr = (TableRow) tlData.getChildAt(i);
            for (int j = 0; j < countColumns; j++) {
                btn = (mdbButton) tr.getChildAt(j);
                s = btn.getText().toString();
                l = s.length();
                // Text wider than the screen minus 120 px is cut and ends in "...": on a 1080 px
                // wide screen breakText allows 960 px, and if only the first 30 characters fit,
                // those 30 plus "..." are shown.
                n = btn.getPaint().breakText(s, 0, l, true, widthOfScreenPx - 120, null);
                if (n < l) {
                    btn.setText(s.substring(0, n) + "...");
                }
                if (nRow == i) {
                    if (nCol == j) {
                        btn.setBackgroundColor(Color.GREEN);
                        btn.setTextColor(Color.RED);
                        selectedButton = btn;
                        AppHelper.correctedCell_dataId = btn.DataId;
                        AppHelper.correctedCell_column_name = btn.column_name;
                        AppHelper.correctedCell_guid=btn.dataString_2;
                    } else {
                        btn.setBackgroundColor(Color.CYAN);
                        btn.setTextColor(Color.RED);
                    }
                } else {
                    btn.setBackgroundColor(Color.WHITE);
                    btn.setTextColor(Color.BLACK);
                }
            }
        }

        if (countColumns > 0 && countRows > 0)
            horizontalScrollView.post(new Runnable() {  // post runnable event to associated view by UI-thread
                @Override
                public void run() {
                    // Runs after layout: each header button takes the width of the matching cell
                    // in the first data row, and the selected cell gets focus so the scroll views
                    // can bring it into view. The grid may have been cleared by then, hence the
                    // check.
                    if (tlHeader.getChildCount() == 0 || tlData.getChildCount() == 0) return;
                    TableRow trHeader = (TableRow) tlHeader.getChildAt(0);
                    TableRow trData = (TableRow) tlData.getChildAt(0);
                    Button btnHeader, btnData;
                    for (int j = 1; j <= countColumns; j++) {
                        btnHeader = (Button) trHeader.getChildAt(j - 1);
                        btnData = (Button) trData.getChildAt(j - 1);
                        btnHeader.setWidth(btnData.getWidth());
                    }
                    if (selectedButton != null) {
                        selectedButton.setFocusable(true);
                        selectedButton.setFocusableInTouchMode(true);
                        selectedButton.requestFocus();
                    }
                }
            }); // end post
	}
	
	/**
	 * Non-cancelable warning with one OK button; it replaces the reference in mAlertDialog.
	 */
	public void showWarning(String title,String message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(title).setMessage(message);
		alertDialogBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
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
	 * Asks to confirm the delete held in whatDelete; the answer returns in onFinishYesNoDialog.
	 */
	private void showYesNoDialog() {
		FragmentManager fragmentManager = getFragmentManager();
		YesNoDialogFragment yesnoDialog = new YesNoDialogFragment();
		yesnoDialog.setCancelable(false);
		if (AppHelper.whatDelete==Constants.DELETE_ONE_RECORD) { // delete record
			yesnoDialog.setDialogTitle(getResources().getString(R.string.delRecord));
		}  else {	// delete all rows
			yesnoDialog.setDialogTitle(getResources().getString(R.string.delRecords));
		}
		yesnoDialog.show(fragmentManager, "yes/no dialog");
	}

    /**
     * Date input for the filter: corrValueDateRunFromFilter makes onFinishCorrValueDateDialog pass
     * the date to the setFilter1 fragment instead of saving a cell.
     */
    public void startInputDateDialogForSetFilter(){
        FragmentManager fragmentManager = getFragmentManager();
        CorrValueDateDialog corrValueDateDialog = new CorrValueDateDialog();
        AppHelper.corrValueDateRunFromFilter=true;
        corrValueDateDialog.show(fragmentManager, "input date dialog for filter");
    }

	/**
	 * scanStartFrom tells onActivityResult that the scan belongs to the selected grid cell and not
	 * to the filter dialog.
	 */
	private void StartScanning() {
		AppHelper.scanStartFrom=Constants.SCAN_START_FROM_SHOW_DB_GRID;
		IntentIntegrator integrator = new IntentIntegrator(this);
		integrator.initiateScan();
	}

    public void startShowHelpForSetFilter() {
        AppHelper.itemForHelpAsset = "SetFilter";
        FragmentManager fragmentManager = getFragmentManager();
        new ShowHelp().show(fragmentManager, "show help");
    }

	/**
	 * Saves the new value of the selected cell on a worker thread. wait_for picks the conversion
	 * and the store call: integer text is padded to 8 characters, dates turn from dd.MM.yyyy into
	 * yyyyMMdd, real values are stored from CorrValueTextNewDoubleValue, integers from the padded
	 * text plus CorrValueTextNewLongValue, and every other kind as text.
	 */
	void updateValue() {
        Thread t = new Thread(new Runnable() { // correction value inside grid table
			public void run() {
				DBAdapter db = null;
				int prevOrientation, l, i;
				try {
					prevOrientation = getResources().getConfiguration().orientation;
					if (prevOrientation == Configuration.ORIENTATION_LANDSCAPE) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					} else if (prevOrientation == Configuration.ORIENTATION_PORTRAIT) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					} else {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
					}
					AppHelper.codeReturn = Constants.OK;
					mHandler.sendEmptyMessage(Constants.START_PROGRESSDIALOG);
					String newValue = AppHelper.CorrValueTextNewStringValue;
					if (AppHelper.wait_for == Constants.WAIT_FOR_DATA_UPDATE_VALUE_INTEGER) {
						// For example "123" becomes five spaces and "123"; the padded text is also
						// written back so MyHandler shows it.
						l = newValue.length();
						for (i = 1; i <= 8 - l; i++)
							newValue = " " + newValue; // pad number to 8 characters
						AppHelper.CorrValueTextNewStringValue = newValue;
					} else if (AppHelper.wait_for == Constants.WAIT_FOR_DATA_UPDATE_VALUE_DATE) {
						// "05.03.2021" becomes "20210305", while CorrValueTextNewStringValue keeps
						// the display form for MyHandler; an empty date stays empty.
						if (AppHelper.CorrValueTextNewStringValue.length() > 0) {
							newValue = AppHelper.CorrValueTextNewStringValue.substring(6, 10) + AppHelper.CorrValueTextNewStringValue.substring(3, 5)
									+ AppHelper.CorrValueTextNewStringValue.substring(0, 2);
						} else {
							newValue = "";
						}
					}
					db = new DBAdapter(ShowDbGridTable.this);
					db.open();
					String err;
					if (AppHelper.wait_for ==Constants.WAIT_FOR_DATA_UPDATE_VALUE_REAL) {
                        err=db.updateValueReal(AppHelper.correctedCell_dataId ,AppHelper.correctedCell_column_name,AppHelper.CorrValueTextNewDoubleValue);
                    } else if (AppHelper.wait_for == Constants.WAIT_FOR_DATA_UPDATE_VALUE_INTEGER)  {
						err=db.updateValueInteger(AppHelper.correctedCell_dataId ,AppHelper.correctedCell_column_name, newValue,AppHelper.CorrValueTextNewLongValue);
					} else {
                        err=db.updateValueText(AppHelper.correctedCell_dataId, AppHelper.correctedCell_column_name, newValue);
                    }
                    // A non-empty message from the store call is reported like an exception.
                    if (err.length() > 0) {
						AppHelper.codeReturn =Constants.SOMETHING_IS_WRONG;
						AppHelper.textException =err;
					}
				} catch (Exception ex) {
					AppHelper.codeReturn = Constants.SOMETHING_IS_WRONG;
					AppHelper.textException = ex.getMessage();
				} finally {
					if (db != null) db.close();
					mHandler.sendEmptyMessage(Constants.STOP_PROGRESSDIALOG);
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			}
		});
		t.start();
	}

	/**
	 * Acts only on a confirmed date: a cell date is saved, and a filter date is handed to the
	 * filter dialog if that fragment is still shown.
	 */
	@Override
	public void onFinishCorrValueDateDialog() {
        if (AppHelper.CorrValueTextToSave == true) {
            if (AppHelper.corrValueDateRunFromFilter==false) updateValue();
            else {
                FragmentManager fragmentManager = getFragmentManager();
                SetFilter1 setFilter1 = (SetFilter1) fragmentManager.findFragmentByTag("setFilter1");
                if (setFilter1 != null) {
                    setFilter1.onEndInputDate();
                }
            }
        }
	}

	/**
	 * A confirmed text is a new CSV file name, a new selection file name or a cell value, chosen
	 * by StartCorrValueTextFor; the file names complete the folder picked earlier.
	 */
	@Override
	public void onFinishInputDialog() {
		if (AppHelper.CorrValueTextToSave == true) {
            if (AppHelper.StartCorrValueTextFor ==Constants.START_CORR_NAME_FILE_CSV_FOR_EXPORT) {  // create new file
                MyDBsApp.getInstance().pathExportCSVFile=MyDBsApp.getInstance().pathExportCSVFile+"/"+AppHelper.CorrValueTextNewStringValue;
                exportCSV(); //export data in CSV file
            } else if (AppHelper.StartCorrValueTextFor ==Constants.START_CORR_NAME_FILE_FOR_SAVE_SELECTION) {  //create database file
                MyDBsApp.getInstance().pathSaveSelectionDbFile = tmpSelectedPathDir + "/" + AppHelper.CorrValueTextNewStringValue;
                saveSelectionInFileDb();
            } else {
				updateValue();
			}
        }
	}

	/**
	 * Only a yes answer deletes; whatDelete chooses between one record and all drawn records.
	 */
	@Override
	public void onFinishYesNoDialog(boolean state) {
		if (state) {
			if (AppHelper.whatDelete==Constants.DELETE_ONE_RECORD) {
                deleteRecord();
            } else if (AppHelper.whatDelete==Constants.DELETE_ALL_SELECTED_RECORDS) {
                deleteAllSelectedRecords();
            }
		}
	}

	/**
	 * Receives each list selection this screen opens, told apart by selWhat; every branch acts
	 * only when CorrValueTextToSave is true.
	 */
	@Override
	public void onFinishSelValueFromList(String stringValue, long longValue,int selWhat, String colNamesSeparatedGuid) {
		if (selWhat == SelectValueFromList.SEL_VALUES_FOR_PARENT_FIELD  && AppHelper.CorrValueTextToSave == true) {    // select value from parent dbs
			AppHelper.CorrValueTextNewStringValue = stringValue;
            changeParentGuidForRow();
        } else if (selWhat == SelectValueFromList.SEL_VALUES_FROM_DB_COLUMN && AppHelper.CorrValueTextToSave==true) {  // selected value from another dbs column
                AppHelper.CorrValueTextNewStringValue = stringValue;
                updateValue();
        } else if (selWhat == SelectValueFromList.SEL_SEPARATOR_CSV && AppHelper.CorrValueTextToSave==true) { // select csv file separator
            // The first character of the chosen entry becomes the separator, and the import
            // starts.
            AppHelper.separatorCSV=stringValue.charAt(0);
            importCSV();
        } else if (selWhat == SelectValueFromList.SEL_YES_NO && AppHelper.CorrValueTextToSave==true) {	// selected yes or no (logic value)
            AppHelper.wait_for=Constants.WAIT_FOR_DATA_UPDATE_VALUE_BOOLEAN;
            // longValue 0 means No and is stored as an empty string; any other value stores "1".
            if (longValue ==0) {
                AppHelper.CorrValueTextNewStringValue = "";
            } else {
                AppHelper.CorrValueTextNewStringValue = "1";
            }
            updateValue();
		} else if (selWhat == SelectValueFromList.SEL_LIST_COLUMNS_IN_GRID && AppHelper.CorrValueTextToSave==true) { // select column for batch updating
			// longValue is the chosen column's index in DbStructure. batchUpdating is set so
			// MyHandler reloads the whole grid after the save instead of patching one cell.
			DbDescrColumn dbDescrColumn = AppHelper.DbStructure.get((int) longValue);
			AppHelper.batchUpdating = true;
			if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_TEXT || dbDescrColumn.column_type == Constants.TYPE_COLUMN_INTEGER || dbDescrColumn.column_type == Constants.TYPE_COLUMN_REAL || dbDescrColumn.column_type == Constants.TYPE_COLUMN_EMAIL
					|| dbDescrColumn.column_type == Constants.TYPE_COLUMN_PHONE_NUMBER || dbDescrColumn.column_type == Constants.TYPE_COLUMN_WEB_SITE) { // Text,Number,Real,Email,Phone,Web
                if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_TEXT) {
                    AppHelper.StartCorrValueTextFor = Constants.START_CORR_VALUE_TEXT_FOR_TEXT;
                    AppHelper.wait_for = Constants.WAIT_FOR_DATA_UPDATE_VALUE_TEXT;
                } else if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_INTEGER) {
                    AppHelper.StartCorrValueTextFor = Constants.START_CORR_VALUE_TEXT_FOR_INTEGER;
                    AppHelper.wait_for = Constants.WAIT_FOR_DATA_UPDATE_VALUE_INTEGER;
                } else if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_REAL) {
                    AppHelper.StartCorrValueTextFor = Constants.START_CORR_VALUE_TEXT_FOR_REAL;
                    AppHelper.wait_for = Constants.WAIT_FOR_DATA_UPDATE_VALUE_REAL;
                } else if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_EMAIL) {
                    AppHelper.StartCorrValueTextFor = Constants.START_CORR_VALUE_TEXT_FOR_EMAIL;
                    AppHelper.wait_for = Constants.WAIT_FOR_DATA_UPDATE_VALUE_TEXT;
                } else if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_PHONE_NUMBER) {
                    AppHelper.StartCorrValueTextFor = Constants.START_CORR_VALUE_TEXT_FOR_PHONE_NUMBER;
                    AppHelper.wait_for = Constants.WAIT_FOR_DATA_UPDATE_VALUE_PHONE_NUMBER;
                } else if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_WEB_SITE) {
                    AppHelper.StartCorrValueTextFor = Constants.START_CORR_VALUE_TEXT_FOR_WEB_SITE;
                    AppHelper.wait_for = Constants.WAIT_FOR_DATA_UPDATE_VALUE_TEXT;
                }
                AppHelper.CorrValueTextToSave = false;
                // The chosen column becomes the edited column, and the value dialog starts from
                // "0" for numbers and from empty otherwise.
                AppHelper.correctedCell_column_name = dbDescrColumn.column_name;
                FragmentManager fragmentManager = getFragmentManager();
                CorrValueTextDialog corrValueTextDialog = new CorrValueTextDialog();
                AppHelper.CorrValueTextshowTitle = true;
                AppHelper.CorrValueTextdialogTitle = dbDescrColumn.column_rus_name;
                AppHelper.CorrValueTextmainTable = AppHelper.mainTable;
                AppHelper.CorrValueTextsetAutoComplete = dbDescrColumn.column_autocomplete != 0;
                AppHelper.CorrValueTexthintText = "";
                AppHelper.CorrValueText_for_value_number = AppHelper.for_value_number;
                AppHelper.CorrValueTextcorrNameField = false;
                AppHelper.CorrValueTextcorrNameDb = false;
                if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_INTEGER || dbDescrColumn.column_type == Constants.TYPE_COLUMN_REAL) {
                    AppHelper.CorrValueTextOldStringValue = "0";
                } else {
                    AppHelper.CorrValueTextOldStringValue = "";
                }
                corrValueTextDialog.show(fragmentManager, "input dialog");
            } else if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_DATE) { //date
                AppHelper.CorrValueTextToSave = false;
                AppHelper.wait_for =Constants.WAIT_FOR_DATA_UPDATE_VALUE_DATE;
                CorrValueDateDialog corrValueDateDialog = new CorrValueDateDialog();
                AppHelper.corrValueDateRunFromFilter = false;
                AppHelper.text1 = "";
                AppHelper.correctedCell_column_name = dbDescrColumn.column_name;
                corrValueDateDialog.show(getFragmentManager(), "input date dialog");
            } else if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_BOOLEAN) { // yes or no
				SelectValueFromList selValueFromList = new SelectValueFromList();
				AppHelper.selectWhat = SelectValueFromList.SEL_YES_NO;
				selValueFromList.showTitle = false;
                AppHelper.correctedCell_column_name = dbDescrColumn.column_name;
                selValueFromList.show(getFragmentManager(), "select yes or no");
			}
        } else if (selWhat == SelectValueFromList.SEL_ANOTHER_DB && AppHelper.CorrValueTextToSave == true && AppHelper.wait_for==Constants.WAIT_FOR_COPY_SELECTION_TO_ANOTHER_DB) {
            // The target database id is kept in longValue; boolValue false copies the whole
            // selection, true only the selected record.
            AppHelper.boolValue = false;
            AppHelper.longValue = longValue;
            copySelectionToAnotherDb();
        } else if (selWhat == SelectValueFromList.SEL_ANOTHER_DB && AppHelper.CorrValueTextToSave == true && AppHelper.wait_for==Constants.WAIT_FOR_COPY_RECORD_TO_ANOTHER_DB) {
            AppHelper.boolValue = true;
            AppHelper.longValue = longValue;
            copySelectionToAnotherDb();
        }
	}

	/**
	 * Moves the selected child row to another parent on a worker thread; wait_for becomes
	 * WAIT_FOR_DATA_UPDATE_PARENT_GUID only on success, which makes MyHandler reload the grid.
	 */
	void changeParentGuidForRow() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                DBAdapter db = null;
                int prevOrientation;
                try {
                    prevOrientation = getResources().getConfiguration().orientation;
                    if (prevOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else if (prevOrientation == Configuration.ORIENTATION_PORTRAIT) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                    }
                    AppHelper.codeReturn = Constants.OK;
                    mHandler.sendEmptyMessage(Constants.START_PROGRESSDIALOG);
                    db = new DBAdapter(ShowDbGridTable.this);
                    db.open();
                    String err=db.changeParentGuid(AppHelper.correctedCell_dataId,AppHelper.CorrValueTextNewStringValue);
                    if (err.length() > 0) {
                        AppHelper.codeReturn =Constants.SOMETHING_IS_WRONG;
                        AppHelper.textException =err;
                    } else {
                        AppHelper.wait_for = Constants.WAIT_FOR_DATA_UPDATE_PARENT_GUID; // refresh grid after changing parent
                    }
                } catch (Exception ex) {
                    AppHelper.codeReturn = Constants.SOMETHING_IS_WRONG;
                    AppHelper.textException = ex.getMessage();
                } finally {
                    if (db != null) db.close();
                    mHandler.sendEmptyMessage(Constants.STOP_PROGRESSDIALOG);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            }
        });
        t.start();
    }

	/**
	 * The filter is saved before the reload so the query is built from it; errors are shown as a
	 * warning.
	 */
	@Override
	public void onFinishSetFilterDialog() {
		try {
			AppHelper.saveSetFilterInDb(this);
			refreshData();
		} catch (Exception e) {
			showWarning(getString(R.string.error), e.getMessage());
		}
	}


	// refresh data in grid table
	private void refreshData() {
		// Reloads the grid: builds the query, draws one row per record unless there are more than
		// maxRecordsToShowInGrid, appends the sum row and percentages when a column asks for them,
		// sets the title and repaints the selection. A dbs_id of 0 or less closes the screen.
		if (AppHelper.dbs_id <= 0) {
            finish();
			return;
		}
		int countFields = AppHelper.DbStructure.size();
		isCalculatedColumn = false;
        isSumColumn=false;
        long valueColumnInt;
        double valueColumnReal;
        StringBuilder nameColumnReal= new StringBuilder();
		DBAdapter db = null;
		Cursor cursor = null;
		String sql;
		TableRow tr = null;
		mdbButton btn;
		int numberCol = 0;
		DbDescrColumn dbDescrColumn = null;
		String value = null;
		try {
			sql = MyDBsApp.getInstance().createSQLforSelData(AppHelper.dbs_id, AppHelper.for_value_number, AppHelper.mainTable,
					AppHelper.showAll,AppHelper.guid_main_row,false, 0, true,false,false);
			// isCalculatedColumn is taken from AppHelper.boolValue immediately after the query is
			// built; MyHandler reads it after integer edits.
			isCalculatedColumn=AppHelper.boolValue;
			
			db = new DBAdapter(this);
			db.open();
			cursor = db.getCustomCursor(sql);
			countRows = 0;
			tlData.removeAllViews();
            countRows=cursor.getCount();
            // Above the limit only a count message is shown and no rows are drawn, but countRows
            // still holds the full count.
            if (countRows> AppHelper.maxRecordsToShowInGrid) {
                AppHelper.showRecords=false;
                setViewRecords(false,countRows);
            } else {
                AppHelper.showRecords=true;
                setViewRecords(true,countRows);
            }
			for (int i = 0; AppHelper.showRecords==true && i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                long dataId = cursor.getLong(cursor.getColumnIndex("_id"));
                tr = new TableRow(this);
                // The row's view id is the record id cast to int; getCorrectedCell and
                // setcolorsToGrid match on it.
                tr.setId((int) dataId);
                tr.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                numberCol=0;
                // In child-table "show all" mode each row starts with a parent cell. Cursor column
                // 0 holds the parent value and d0_id the parent row id; the cell keeps the row's
                // own guid. This leading cell shifts every data column index in the row by one.
                if (AppHelper.mainTable == false && AppHelper.showAll) {
                    dbDescrColumn = AppHelper.dbDescrParentColumn;
                    value = cursor.getString(0);
                    // Dates are stored as yyyyMMdd and shown as dd.MM.yyyy, so "20210305" becomes
                    // "05.03.2021"; a value of any other length shows empty.
                    if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_DATE) {
                        String s = value;
                        if (s.length() == 8) {
                            value = s.substring(6, 8) + "." + s.substring(4, 6) + "." + s.substring(0, 4);
                        } else {
                            value ="";
                        }
                    }

                    btn = new mdbButton(this);
                    btn.column_name = "ParentColumn";
                    btn.DataId = dataId; // child row id
                    btn.dataInt_1 = cursor.getLong(cursor.getColumnIndex("d0_id")); //parent row id
                    btn.dataString_1 = value; // value
                    btn.dataString_2 = cursor.getString(cursor.getColumnIndex("guid")); // child row guid
                    btn.nRow=i;
                    btn.setTextSize(16);
                    btn.setText(value.replace("\n", " "));
                    btn.setGravity(Gravity.LEFT);
                    btn.setOnClickListener(onCellClick);
                    btn.setOnLongClickListener(onCellLongClick);
                    tr.addView(btn);
                    android.widget.LinearLayout.LayoutParams lParams = (android.widget.LinearLayout.LayoutParams) btn.getLayoutParams();
                    lParams.height = LayoutParams.MATCH_PARENT;
                    lParams.width = LayoutParams.WRAP_CONTENT;
                    lParams.setMargins(1, 1, 1, 1);
                    numberCol++;
                }// end of parent column
                for (int j = 1; j <= countFields; j++) {
                    String guid = cursor.getString(cursor.getColumnIndex("guid"));
                    dbDescrColumn = AppHelper.DbStructure.get(j - 1);
                    if (dbDescrColumn.column_visible) {
                        valueColumnInt=0;
                        valueColumnReal=0;
                        // isSumColumn turns on as soon as one visible numeric, calculated or table
                        // column has column_sum.
                        if ((dbDescrColumn.column_type==Constants.TYPE_COLUMN_REAL || dbDescrColumn.column_type==Constants.TYPE_COLUMN_INTEGER
                                || dbDescrColumn.column_type==Constants.TYPE_COLUMN_CALC || dbDescrColumn.column_type==Constants.TYPE_COLUMN_TABLE)
                                && dbDescrColumn.column_sum) {
                            isSumColumn=true;
                        }
                        if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_DATE) {
                            String s = cursor.getString(cursor.getColumnIndex(dbDescrColumn.column_name));
                            if (s.length() == 8) {
                                value = s.substring(6, 8) + "." + s.substring(4, 6) + "." + s.substring(0, 4);
                            } else {
                                value = "";
                            }
                        } else if (dbDescrColumn.column_type==Constants.TYPE_COLUMN_REAL || dbDescrColumn.column_type==Constants.TYPE_COLUMN_CALC){
                            // Real and calculated values are read from the column with an r suffix
                            // and formatted with the column's precision.
                            nameColumnReal.delete(0,nameColumnReal.length());
                            nameColumnReal.append(dbDescrColumn.column_name);
                            nameColumnReal.append("r");
                            valueColumnReal = cursor.getDouble(cursor.getColumnIndex(nameColumnReal.toString()));
                            value = SomeUsefulFunctions.doubleToStringWithPrecision(valueColumnReal,dbDescrColumn.column_precision);
                        } else {
                            value = cursor.getString(cursor.getColumnIndex(dbDescrColumn.column_name));
                        }

                        btn = new mdbButton(this);
                        btn.nRow=i;
                        btn.DbStructureIndex = j - 1;
                        btn.DataId = dataId;
                        btn.column_name = dbDescrColumn.column_name;
                        btn.column_rus_name = dbDescrColumn.column_rus_name;
                        btn.column_type = dbDescrColumn.column_type;
                        btn.column_precision = dbDescrColumn.column_precision;
                        btn.dataString_1 = value;
                        btn.dataString_2 = guid;
                        btn.dataDouble = valueColumnReal;
                        // The cell gets autocomplete only when the column has it and takes no
                        // values from another database.
                        if (dbDescrColumn.column_autocomplete != 0 && dbDescrColumn.column_value_from_db.isEmpty()) {
                            btn.column_autocomplete = 1;
                        } else {
                            btn.column_autocomplete=0;
                        }


                        // Integer and table cells keep their number in dataInt_1 for sums and
                        // percentages: "      42" trims to 42, and text that does not parse gives
                        // 0.
                        if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_INTEGER ||dbDescrColumn.column_type == Constants.TYPE_COLUMN_TABLE) {
                            try {
                                valueColumnInt = Long.parseLong(value.trim());
                            } catch (Exception ex) {
                                valueColumnInt = 0;
                            }
                            btn.dataInt_1 = valueColumnInt;
                        }
                        btn.setTextSize(16);

                        if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_PHONE_NUMBER) { // phone
                            btn.setText(value.replace("\n", " "));
                            btn.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_call, 0, 0, 0);

                        } else if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_PHOTO) { // picture
                            btn.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_gallery, 0, 0, 0);

                        } else if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_LOCATION) { // gps
                            // Location cells get a second icon on the right when the stored value
                            // is at least 40 characters long.
                            btn.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_mylocation, 0,value.length()>=40?android.R.drawable.ic_input_add:0, 0);
                        } else if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_BOOLEAN) { // yes_no_field
                            // Yes/no cells show the localized Yes for any non-empty value and No
                            // for an empty one.
                            if (value.length() > 0) {
                                btn.setText(getResources().getString(R.string.btnYes));
                            } else {
                                btn.setText(getResources().getString(R.string.btnNo));
                            }
                        } else if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_FILE) { // file
                            // File cells show only the name after the last slash, while
                            // dataString_1 keeps the full path.
                            if (value.length() > 0) {// separate file from path
                                btn.setText(value.substring(value.lastIndexOf('/') + 1));
                            } else {
                                btn.setText("");
                            }
                        } else {
                            btn.setText(value.replace("\n", " "));
                        }

                        if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_BOOLEAN || dbDescrColumn.column_type == Constants.TYPE_COLUMN_TABLE) {
                            btn.setGravity(Gravity.CENTER_HORIZONTAL);
                        } else if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_INTEGER || dbDescrColumn.column_type == Constants.TYPE_COLUMN_REAL || dbDescrColumn.column_type == Constants.TYPE_COLUMN_CALC) {
                            btn.setGravity(Gravity.RIGHT);
                        } else {
                            btn.setGravity(Gravity.LEFT);
                        }

                        // Each cell selects on click. Phone, web, email, file and barcode text
                        // cells, and text cells fed from another database, use the context menu;
                        // other cells open their editor on long click, except calculated cells,
                        // which get none.
                        btn.setOnClickListener(onCellClick);
                        if (btn.column_type == Constants.TYPE_COLUMN_PHONE_NUMBER || btn.column_type == Constants.TYPE_COLUMN_WEB_SITE || btn.column_type == Constants.TYPE_COLUMN_EMAIL || btn.column_type == Constants.TYPE_COLUMN_FILE) {
                            registerForContextMenu(btn);
                        } else if (btn.column_type == Constants.TYPE_COLUMN_TEXT && dbDescrColumn.column_barcode > 0) {
                            registerForContextMenu(btn);
                        } else if (btn.column_type == Constants.TYPE_COLUMN_TEXT && dbDescrColumn.column_barcode == 0) {
                            if (dbDescrColumn.column_autocomplete > 0 && dbDescrColumn.column_value_from_db.trim().isEmpty()==false && dbDescrColumn.column_value_from_column.isEmpty()==false) {
                                registerForContextMenu(btn);
                            } else {
                                btn.setOnLongClickListener(onCellLongClick);
                            }
                        } else if (dbDescrColumn.column_type != Constants.TYPE_COLUMN_CALC) {
                            btn.setOnLongClickListener(onCellLongClick);
                        }

						tr.addView(btn);
						android.widget.LinearLayout.LayoutParams lParams = (android.widget.LinearLayout.LayoutParams) btn.getLayoutParams();
						lParams.height = LayoutParams.MATCH_PARENT;
						lParams.width = LayoutParams.WRAP_CONTENT;
						lParams.setMargins(1, 1, 1, 1);
                        numberCol++;
                    }// end if (dbDescrColumn.column_visible)
                }// for j
                tlData.addView(tr, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }//for i
		} catch (Exception e) {
            AppHelper.showRecords=true;
            setViewRecords(true,countRows);
			showWarning(getString(R.string.error),e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
			if (db != null) db.close();
		}

        // The title is the database name, plus the parent field for a child table bound to one
        // row, plus the drawn row count when rows are shown.
        StringBuilder sb=new StringBuilder();
        sb.append(AppHelper.dataBaseRusName);
        if (AppHelper.mainTable == false && !AppHelper.showAll) {
            sb.append(".");
            sb.append(AppHelper.rusNameParentField);
        }
        if (AppHelper.showRecords) {
            sb.append(" (");
            sb.append(String.valueOf(tlData.getChildCount()));
            sb.append(")");
        }
        setTitle(sb.toString());

        if (AppHelper.showRecords ) {
            // The sum row has id -1 and mirrors the data columns, with an empty first cell in
            // show-all mode so each total sits under its column.
            if (isSumColumn && countRows > 0) {
                numberCol = 0;
                tr = new TableRow(this);
                tr.setId(-1);
                tr.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                if (AppHelper.mainTable == false && AppHelper.showAll) {
                    btn = new mdbButton(this);
                    btn.setTextSize(16);
                    btn.setText("");
                    btn.setGravity(Gravity.CENTER_HORIZONTAL);
                    tr.addView(btn);
                    android.widget.LinearLayout.LayoutParams lParams = (android.widget.LinearLayout.LayoutParams) btn.getLayoutParams();
                    lParams.height = LayoutParams.WRAP_CONTENT;
                    lParams.width = LayoutParams.WRAP_CONTENT;
                    lParams.setMargins(1, 1, 1, 1);
                    numberCol++;
                }

                for (int j = 1; j <= countFields; j++) {
                    dbDescrColumn = AppHelper.DbStructure.get(j - 1);
                    if (dbDescrColumn.column_visible) {
                        valueColumnInt = 0;
                        valueColumnReal = 0;
                        value = "";
                        // Totals come from the drawn cells at the same column index; columns
                        // without column_sum get an empty cell. dataDouble keeps the total for the
                        // percentage pass.
                        if ((dbDescrColumn.column_type == Constants.TYPE_COLUMN_REAL || dbDescrColumn.column_type == Constants.TYPE_COLUMN_CALC)
                                && dbDescrColumn.column_sum) {
                            valueColumnReal = calcSumColumnReal(numberCol);
                            value = SomeUsefulFunctions.doubleToStringWithPrecision(valueColumnReal, dbDescrColumn.column_precision);
                        } else if ((dbDescrColumn.column_type == Constants.TYPE_COLUMN_INTEGER || dbDescrColumn.column_type == Constants.TYPE_COLUMN_TABLE)
                                && dbDescrColumn.column_sum) {
                            valueColumnInt = calcSumColumnInt(numberCol);
                            value = String.valueOf(valueColumnInt);
                            valueColumnReal = valueColumnInt;
                        }

                        btn = new mdbButton(this);
                        btn.setTextSize(16);
                        // A percent column's total is labelled 100.00%.
                        if (dbDescrColumn.column_percent) {
                            btn.setText(value + " / 100.00%");
                        } else {
                            btn.setText(value);
                        }
                        btn.dataDouble = valueColumnReal;
                        if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_TABLE) {
                            btn.setGravity(Gravity.CENTER_HORIZONTAL);
                        } else {
                            btn.setGravity(Gravity.RIGHT);
                        }
                        tr.addView(btn);
                        android.widget.LinearLayout.LayoutParams lParams = (android.widget.LinearLayout.LayoutParams) btn.getLayoutParams();
                        lParams.height = LayoutParams.WRAP_CONTENT;
                        lParams.width = LayoutParams.WRAP_CONTENT;
                        lParams.setMargins(1, 1, 1, 1);
                        numberCol++;
                    }
                }
                tlData.addView(tr, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

                // This second pass adds percentages. Each data cell gets its share of the column
                // total appended. For example, 25 in a column summing to 200 gives "12.50", formatted
                // with 2 decimals and length 5. A leading parent cell shifts the columns by one.
                int number_row_sum = tlData.getChildCount() - 1;
                // numberCol is incremented before each use, so starting at -1 makes the first
                // visible column index 0.
                numberCol = (AppHelper.mainTable == false && AppHelper.showAll) ? 0 : -1;
                for (int j = 0; j < countFields; j++) {
                    dbDescrColumn = AppHelper.DbStructure.get(j);
                    if (dbDescrColumn.column_visible) {
                        numberCol++;
                        if (dbDescrColumn.column_sum && dbDescrColumn.column_percent) {
                            mdbButton cell = (mdbButton) (((TableRow) tlData.getChildAt(number_row_sum)).getChildAt(numberCol));
                            if (cell != null) {
                                double sum_col = cell.dataDouble;
                                // A column total of zero or less gets no percentages.
                                if (sum_col <= 0) {
                                    continue;
                                }
                                for (int i = 0; i < number_row_sum; i++) {
                                    mdbButton cell1 = (mdbButton) (((TableRow) tlData.getChildAt(i)).getChildAt(numberCol));
                                    if (cell1 != null) {
                                        double percent_in_cell;
                                        double value_in_cell;
                                        // Integer and table cells divide their dataInt_1, other
                                        // cells their dataDouble.
                                        if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_INTEGER || dbDescrColumn.column_type == Constants.TYPE_COLUMN_TABLE) {
                                            value_in_cell = cell1.dataInt_1;
                                        } else {
                                            value_in_cell = cell1.dataDouble;
                                        }
                                        percent_in_cell = (value_in_cell / sum_col * 100);
                                        cell1.setText(cell1.getText().toString() + " / "
                                                + SomeUsefulFunctions.doubleToStringWithPrecisionAndLegth(percent_in_cell, 2, 5) + "%");
                                    }
                                }// i
                            }
                        }
                    }
                }
            }
            // setcolorsToGrid runs only when rows are drawn.
            setcolorsToGrid();
        }
	}// end of refreshData

    /**
     * Switches between the grid and the too-many-records message. In message mode the record
     * buttons and the floating button are hidden, and the text joins three localized parts with
     * the record count and the limit.
     */
    private void setViewRecords(boolean showRecords, int countRows) {
        RelativeLayout rlShowRecords = (RelativeLayout) findViewById(R.id.show_records_layout);
        RelativeLayout rlShowCountRecords = (RelativeLayout) findViewById(R.id.show_count_records_layout);
        if (showRecords==true) {
            rlShowRecords.setVisibility(View.VISIBLE);
            rlShowCountRecords.setVisibility(View.GONE);
            findViewById(R.id.btnShow).setVisibility(View.VISIBLE);
            findViewById(R.id.btnNew).setVisibility(View.VISIBLE);
            findViewById(R.id.btnDel).setVisibility(View.VISIBLE);
            findViewById(R.id.btnColumns).setVisibility(View.VISIBLE);
        } else {
            rlShowRecords.setVisibility(View.GONE);
            rlShowCountRecords.setVisibility(View.VISIBLE);
            findViewById(R.id.btnShow).setVisibility(View.GONE);
            findViewById(R.id.btnNew).setVisibility(View.GONE);
            findViewById(R.id.btnDel).setVisibility(View.GONE);
            findViewById(R.id.btnColumns).setVisibility(View.GONE);
            FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
            fab.setVisibility(View.GONE);
            TextView tv;
            String txtTooManyRecords1=getString(R.string.tooManyRecords_1);
            String txtCountRecords=String.valueOf(countRows);
            String txtTooManyRecords2=getString(R.string.tooManyRecords_2);
            String txtMaxRecords=String.valueOf(AppHelper.maxRecordsToShowInGrid);
            String txtTooManyRecords3=getString(R.string.tooManyRecords_3);
            tv = (TextView) findViewById(R.id.tvTooManyRecords);
            tv.setText(txtTooManyRecords1+txtCountRecords+" "+txtTooManyRecords2+" "+txtMaxRecords+txtTooManyRecords3);
        }
    }

    /**
     * Static handler holding the activity only weakly, so a pending message does not keep a
     * finished activity in memory.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<ShowDbGridTable> myClassWeakReference;

        public MyHandler(ShowDbGridTable myClassInstance) {
            myClassWeakReference = new WeakReference<>(myClassInstance);
        }

        /**
         * A cleared reference means the activity is gone, and the message is ignored.
         */
        public void handleMessage(Message msg) {
            ShowDbGridTable mShowDbGrid = myClassWeakReference.get();
            if (mShowDbGrid != null) {
                switch (msg.what) {
                    // Workers send START before their work and STOP from finally.
                    case Constants.START_PROGRESSDIALOG:
                        if (mShowDbGrid.mProgressDialog == null) {
                            mShowDbGrid.mProgressDialog = new ProgressDialog(mShowDbGrid);
                            mShowDbGrid.mProgressDialog.setTitle(mShowDbGrid.getResources().getString(R.string.wait));
                            mShowDbGrid.mProgressDialog.setMessage(mShowDbGrid.getResources().getString(R.string.savingInDatabase));
                        }
                        mShowDbGrid.mProgressDialog.show();
                        break;
                    // STOP dismisses the progress dialog and then reacts to the outcome: an error
                    // shows a warning, otherwise the batch, copy or wait_for branch below updates
                    // the screen.
                    case Constants.STOP_PROGRESSDIALOG:
                        if (mShowDbGrid.mProgressDialog != null) {
                            mShowDbGrid.mProgressDialog.dismiss();
                        }
                        if (AppHelper.codeReturn == Constants.SOMETHING_IS_WRONG) {
                            mShowDbGrid.showWarning(mShowDbGrid.getResources().getString(R.string.error), AppHelper.textException);
                            break;
                        } else {    // all is OK
                            // A batch update reloads the whole grid and clears the flag.
                            if (AppHelper.batchUpdating) {
                                AppHelper.batchUpdating = false;
                                mShowDbGrid.refreshData();
                            } else if (AppHelper.wait_for == Constants.WAIT_FOR_COPY_SELECTION_TO_ANOTHER_DB || AppHelper.wait_for == Constants.WAIT_FOR_COPY_RECORD_TO_ANOTHER_DB) {
                                // Both copy modes end with a snackbar showing the number of copied
                                // records.
                                String txtNumberOfCopiedRecords = mShowDbGrid.getResources().getString(R.string.numberOfCopiedRecords);
                                String txtCopiedRecords=String.valueOf(AppHelper.intValue);
                                Snackbar.make(mShowDbGrid.coordinatorLayout, txtNumberOfCopiedRecords+ txtCopiedRecords, Snackbar.LENGTH_LONG).show();
                            } else {
                                // Value edits patch the selected cell in place when they can. Real
                                // columns, integer columns while sums or calculated columns exist,
                                // and cells with a negative nRow reload the grid instead, so
                                // formatted values and totals are rebuilt.
                                if (AppHelper.wait_for == Constants.WAIT_FOR_DATA_UPDATE_VALUE_TEXT || AppHelper.wait_for == Constants.WAIT_FOR_DATA_UPDATE_VALUE_PHONE_NUMBER || AppHelper.wait_for == Constants.WAIT_FOR_DATA_UPDATE_VALUE_INTEGER || AppHelper.wait_for == Constants.WAIT_FOR_DATA_UPDATE_VALUE_REAL || AppHelper.wait_for == Constants.WAIT_FOR_DATA_UPDATE_VALUE_DATE
                                        || AppHelper.wait_for == Constants.WAIT_FOR_DATA_UPDATE_VALUE_FILE || AppHelper.wait_for == Constants.WAIT_FOR_DATA_SEL_VALUE_FROM_DB_COLUMN) {
                                    mdbButton correctedCell = mShowDbGrid.getCorrectedCell();
                                    if (correctedCell != null) {
                                        DbDescrColumn dbDescrColumn = AppHelper.DbStructure.get(correctedCell.DbStructureIndex);
                                        if (correctedCell.nRow < 0 || dbDescrColumn.column_type == Constants.TYPE_COLUMN_REAL
                                                || (dbDescrColumn.column_type == Constants.TYPE_COLUMN_INTEGER && (mShowDbGrid.isCalculatedColumn || dbDescrColumn.column_sum))) {
                                            mShowDbGrid.refreshData();
                                        } else {
                                            correctedCell.dataString_1 = AppHelper.CorrValueTextNewStringValue;
                                            // File values show only the part after the last slash;
                                            // other values show with line breaks replaced by
                                            // spaces, as refreshData does.
                                            if (AppHelper.wait_for == Constants.WAIT_FOR_DATA_UPDATE_VALUE_FILE) { // showing only filename (without path)
                                                if (AppHelper.CorrValueTextNewStringValue.length() > 0) {
                                                    correctedCell.setText(AppHelper.CorrValueTextNewStringValue.substring(AppHelper.CorrValueTextNewStringValue.lastIndexOf('/') + 1));
                                                } else {
                                                    correctedCell.setText("");
                                                }
                                            } else {
                                                correctedCell.setText(AppHelper.CorrValueTextNewStringValue.replace("\n", " "));
                                            }
                                            correctedCell.setFocusable(true);
                                            correctedCell.setFocusableInTouchMode(true);
                                            correctedCell.requestFocus();
                                            mShowDbGrid.setcolorsToGrid();
                                        }
                                    }
                                } else if (AppHelper.wait_for == Constants.WAIT_FOR_DATA_UPDATE_VALUE_BOOLEAN) { // correction value of logic type " yes or no"
                                    mdbButton correctedCell = mShowDbGrid.getCorrectedCell();
                                    if (correctedCell != null) {
                                        // Yes/no edits patch the cell only when nRow is above 0; a
                                        // cell in the first row reloads the grid instead.
                                        if (correctedCell.nRow > 0) {
                                            correctedCell.dataString_1 = AppHelper.CorrValueTextNewStringValue;
                                            if (AppHelper.CorrValueTextNewStringValue.length() > 0) {
                                                correctedCell.setText(mShowDbGrid.getResources().getString(R.string.btnYes));
                                            } else {
                                                correctedCell.setText(mShowDbGrid.getResources().getString(R.string.btnNo));
                                            }
                                            correctedCell.setFocusable(true);
                                            correctedCell.setFocusableInTouchMode(true);
                                            correctedCell.requestFocus();
                                        } else {
                                            mShowDbGrid.refreshData();
                                        }
                                    }
                                } else if (AppHelper.wait_for == Constants.WAIT_FOR_DATA_INSERT_NEW_RECORD) { //add new record or copy record
                                    // An id of -1 means copyRecord failed; otherwise the grid is
                                    // reloaded, the new id restored from longValue, and the record
                                    // screen opened on it.
                                    if (AppHelper.correctedCell_dataId == -1) {
                                        mShowDbGrid.showWarning(mShowDbGrid.getResources().getString(R.string.error), AppHelper.textException);
                                    } else {
                                        mShowDbGrid.refreshData();
                                        AppHelper.correctedCell_dataId = AppHelper.longValue;
                                        mdbButton correctedCell = mShowDbGrid.getCorrectedCell();
                                        mShowDbGrid.startShowDbRecord(correctedCell);
                                    }
                                } else if (AppHelper.wait_for == Constants.WAIT_FOR_DATA_DELETE_RECORD) { // deleted record
                                    // After a delete the selection is set to -1 before the reload.
                                    AppHelper.correctedCell_dataId = -1;
                                    mShowDbGrid.refreshData();
                                    break;
                                } else if (AppHelper.wait_for == Constants.WAIT_FOR_DATA_EXPORT_CSV) { // export to CSV file
                                    // The CSV snapshot is dropped and the saved file path shown.
                                    mShowDbGrid.dataFileCSV.clear();
                                    String text;
                                    if (AppHelper.codeReturn ==Constants.SOMETHING_IS_WRONG) {
                                        text=AppHelper.textException;
                                    } else {
                                        text = mShowDbGrid.getResources().getString(R.string.savedInFile) + " " + MyDBsApp.getInstance().pathExportCSVFile;
                                    }
                                    Snackbar.make(mShowDbGrid.coordinatorLayout,text, Snackbar.LENGTH_LONG).show();
                                } else if (AppHelper.wait_for == Constants.WAIT_FOR_DATA_IMPORT_CSV) { // import from CSV file
                                    // A missing import file arrives as FILE_NOT_FOUND rather than
                                    // as an error; a successful import reloads the grid.
                                    if (AppHelper.codeReturn ==Constants.FILE_NOT_FOUND) {
                                        Toast.makeText(mShowDbGrid, mShowDbGrid.getResources().getString(R.string.noFile), Toast.LENGTH_LONG).show();
                                    } else if (AppHelper.codeReturn ==Constants.SOMETHING_IS_WRONG) {
                                        mShowDbGrid.showWarning(mShowDbGrid.getResources().getString(R.string.error), AppHelper.textException);
                                    } else {
                                        mShowDbGrid.refreshData();
                                    }
                                } else if (AppHelper.wait_for == Constants.WAIT_FOR_SAVE_SELECTION_IN_FILE) { // saved selection (data from this grid table) to db file
                                    String text = mShowDbGrid.getResources().getString(R.string.savedInFile) + " " + MyDBsApp.getInstance().pathSaveSelectionDbFile;
                                    Snackbar snackbar = Snackbar.make(mShowDbGrid.coordinatorLayout, text, Snackbar.LENGTH_LONG);
                                    snackbar.show();
                                } else if (AppHelper.wait_for == Constants.WAIT_FOR_DATA_UPDATE_PARENT_GUID) { // change parent field
                                    mShowDbGrid.refreshData();
                                } else if (AppHelper.wait_for ==Constants.WAIT_FOR_IMPORT_DBS) { // import selection from db file
                                    mShowDbGrid.refreshData();
                                } else if (AppHelper.wait_for == Constants.WAIT_FOR_SEND_SELECTION) { // send file in DB format
                                    // Builds a multi-file send intent: the exported MyDBs file
                                    // plus each photo named in mListPhotoNames that exists in the
                                    // images folder.
                                    ArrayList<Uri> uris=new ArrayList<>();
                                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                                    emailIntent.setType("plain/text");
                                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Selection from \"" + AppHelper.dataBaseRusName +"\"");
                                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Send selection  from DB \"" + AppHelper.dataBaseRusName +"\"");
                                    File file = new File(android.os.Environment.getExternalStorageDirectory(),"MyDBs");
                                    uris.add(Uri.fromFile(file));

                                    String pathDir = MyDBsApp.getInstance().getPathDirDb() + "images";
                                    String nameFile,pathFile;
                                    File file1 ;
                                    for (int i=0;i<ExportImport.mListPhotoNames.size();i++) {
                                        nameFile=ExportImport.mListPhotoNames.get(i);
                                        pathFile=pathDir+"/"+nameFile;
                                        file1 = new File(pathFile);
                                        if (file1.exists()) {
                                            uris.add(Uri.fromFile(file1));
                                        }
                                    }

                                    emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,uris);
                                    mShowDbGrid.startActivityForResult(emailIntent,Constants.REQUEST_CODE_SEND);
                                    AppHelper.wait_for=Constants.WAIT_FOR_NOTHING;
                                }
                            }
                        }
                        // Reached after every outcome except an error or a delete, whose breaks
                        // leave the switch first; wait_for then goes back to WAIT_FOR_NOTHING and
                        // codeReturn to OK.
                        AppHelper.wait_for = Constants.WAIT_FOR_NOTHING;
                        AppHelper.codeReturn = Constants.OK;
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
