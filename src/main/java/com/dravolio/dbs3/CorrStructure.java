/*
 * Lets the user view and edit the list of fields of one table. refreshData reads the field rows
 * from DBAdapter and builds one TableRow per field, each with five mdbButton cells: name, type,
 * barcode flag, autocomplete flag and formula or source. A click only selects a cell. A long-press
 * sets AppHelper.wait_for and opens a dialog. The dialog's listener callback then starts a worker
 * thread that writes to the database and posts START_PROGRESSDIALOG and STOP_PROGRESSDIALOG to
 * MyHandler. On STOP, MyHandler reads AppHelper.codeReturn and wait_for, then patches the selected
 * cell in place or reloads the grid. AppHelper statics and correctedCell are the state shared
 * across these steps, so wait_for must be set before each dialog opens.
 */
package com.dravolio.dbs3;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import java.lang.ref.WeakReference;

/**
 * Each listener callback reads AppHelper.CorrValueTextToSave to learn whether the user confirmed
 * the dialog, and AppHelper.wait_for to learn which edit is in progress; a cancelled dialog resets
 * wait_for to WAIT_FOR_NOTHING.
 */
public class CorrStructure extends AppCompatActivity implements CorrValueTextDialog.InputNameDialogListener,SelectValueFromList.SelectValueFromListListener,
				YesNoDialogFragment.YesNoDialogListener,CorrFormula.CorrFormulaListener {

	/**
	 * Both tables are cleared and rebuilt on every refresh rather than updated cell by cell;
	 * tlData holds one row per field and tlHeader holds the single header row.
	 */
	private TableLayout tlData, tlHeader;
	private Button btnNameDataBase;
	private AlertDialog mAlertDialog;
	HorizontalScrollView	horizontalScrollView;
	private ProgressDialog mProgressDialog;
	/**
	 * The cell last clicked or long-pressed. Worker threads read its DataId, column_name and
	 * column_type, and MyHandler writes new values into it. refreshData sets it to null, after
	 * which setcolorsToGrid assigns the cell at nRow/nCol.
	 */
	private mdbButton	correctedCell;
	/**
	 * Worker threads never touch views directly; they post message codes here so dialogs and cells
	 * are changed on the main thread that owns this handler.
	 */
	private final MyHandler mHandler = new MyHandler(this);


	/**
	 * Holds the activity only through a WeakReference, so a queued message does not keep a
	 * finished activity reachable; if the activity has been collected, the message is ignored.
	 */
	private static class MyHandler extends Handler {
      private final WeakReference<CorrStructure> myClassWeakReference;

      public MyHandler(CorrStructure myClassInstance) {
          myClassWeakReference = new WeakReference<CorrStructure>(myClassInstance);
      }

      @Override
      public void handleMessage(Message msg) {
        CorrStructure mCorrStructure = myClassWeakReference.get();
         if (mCorrStructure != null) {
				switch (msg.what) {
					// The progress dialog is built once and then reused by every later write.
					case Constants.START_PROGRESSDIALOG: {
						if (mCorrStructure.mProgressDialog == null) {
							mCorrStructure.mProgressDialog = new ProgressDialog(mCorrStructure);
							mCorrStructure.mProgressDialog.setTitle(mCorrStructure.getResources().getString(R.string.wait));
							mCorrStructure.mProgressDialog.setMessage(mCorrStructure.getResources().getString(R.string.savingInDatabase));
						}
						mCorrStructure.mProgressDialog.show();
						break;
					}
					// The worker has finished. AppHelper.codeReturn, textException and wait_for,
					// set before and during the thread, decide what happens to the screen.
					case Constants.STOP_PROGRESSDIALOG:	{
						StringBuilder	s;
						if (mCorrStructure.mProgressDialog != null) {
							mCorrStructure.mProgressDialog.dismiss();
						}
						// Any failure shows the exception text, except a formula failure, which
						// gets its own message that includes the wrongFormula prefix below.
						if ((AppHelper.codeReturn == Constants.SOMETHING_IS_WRONG ) && (AppHelper.wait_for != Constants.WAIT_FOR_STRUCTURE_UPDATE_COLUMN_FORMULA) ) {
							mCorrStructure.showWarning(mCorrStructure.getResources().getString(R.string.error),AppHelper.textException);
						}else {
							s = new StringBuilder();
							// A rename changes only this cell's text, so the cell is patched in
							// place and no reload is needed.
							if (AppHelper.wait_for == Constants.WAIT_FOR_STRUCTURE_UPDATE_COLUMN_RUS_NAME) {
							   if (mCorrStructure.correctedCell != null) {
							   	mCorrStructure.correctedCell.dataString_1 = AppHelper.CorrValueTextNewStringValue;
									mCorrStructure.correctedCell.setText(AppHelper.CorrValueTextNewStringValue);
						   	}
							}else if (AppHelper.wait_for == Constants.WAIT_FOR_STRUCTURE_UPDATE_COLUMN_TYPE) {
								// A type change alters text, icons and the cells that depend on
								// it, so the grid is reloaded; the row's id is stored first so
								// refreshData selects the same row again.
								AppHelper.correctedCell_dataId = mCorrStructure.correctedCell.DataId;
								mCorrStructure.refreshData();
							}else if (AppHelper.wait_for == Constants.WAIT_FOR_STRUCTURE_UPDATE_COLUMN_FORMULA) {
								if (AppHelper.codeReturn == Constants.SOMETHING_IS_WRONG ) {
									s.append(mCorrStructure.getResources().getString(R.string.wrongFormula));
									s.append(":\n");
									s.append(AppHelper.textException);
									mCorrStructure.showWarning(mCorrStructure.getResources().getString(R.string.error),s.toString());
								}else {
									if (mCorrStructure.correctedCell != null) {
							   			// On success the cell keeps the saved formula pair, so the
							   			// next long-press on it seeds the formula dialog with
							   			// these values.
							   			mCorrStructure.correctedCell.dataString_1 = AppHelper.lastSelectedColumnFormula;
							   			mCorrStructure.correctedCell.dataString_2 = AppHelper.lastSelectedColumnFormulaRus;
						   			}
								}
							}else if (AppHelper.wait_for ==  Constants.WAIT_FOR_STRUCTURE_UPDATE_NAME_DB) {
								// The title button and the shared database name are updated
								// together, so onClickName offers the new name the next time it is
								// used.
								mCorrStructure.btnNameDataBase.setText(AppHelper.CorrValueTextNewStringValue);
								AppHelper.dataBaseRusName = AppHelper.CorrValueTextNewStringValue;
							}else
							if ((AppHelper.wait_for != Constants.WAIT_FOR_STRUCTURE_ADD_FIELD) && (AppHelper.wait_for != Constants.WAIT_FOR_STRUCTURE_DEL_FIELD) && (AppHelper.wait_for != Constants.WAIT_FOR_STRUCTURE_UPDATE_NUMBER_SORT) ) {
								// A barcode toggle only swaps the icon and the stored flag, so the
								// row is not reloaded.
								if (AppHelper.wait_for == Constants.WAIT_FOR_STRUCTURE_UPDATE_COLUMN_BARCODE) {
								    if (mCorrStructure.correctedCell != null) {
								   	mCorrStructure.correctedCell.dataBoolean_1 = AppHelper.NewBooleanValueForStructure;
								   	if (AppHelper.NewBooleanValueForStructure) {
								   	mCorrStructure.correctedCell.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_input_add,0,0, 0);
								   }else {
								   	mCorrStructure.correctedCell.setCompoundDrawablesWithIntrinsicBounds(0,0,0, 0);
								   }
								}
							  }else if (AppHelper.wait_for ==  Constants.WAIT_FOR_STRUCTURE_UPDATE_COLUMN_AUTOCOMPLETE) {
									// Turning autocomplete on or off changes the formula cell's
									// edit icon in the same row, so the whole grid is rebuilt with
									// this row re-selected.
									AppHelper.correctedCell_dataId = mCorrStructure.correctedCell.DataId;
									mCorrStructure.refreshData();
								}else if (AppHelper.wait_for == Constants.WAIT_FOR_STRUCTURE_UPDATE_COLUMN_VALUE_FROM) {
									AppHelper.correctedCell_dataId = mCorrStructure.correctedCell.DataId;
									mCorrStructure.refreshData();
								}
							}else {
							   mCorrStructure.refreshData();
							}
							// Clearing the edit kind keeps later dialog callbacks from acting on
							// an edit that has already been handled.
							AppHelper.wait_for = Constants.WAIT_FOR_NOTHING;
						}
					}
				}
			}
      }
   	}


	
	/**
	 * nRow and nCol are the selected cell's coordinates, which setcolorsToGrid uses for
	 * highlighting. nMaxRow is the index of the last loaded row. nMaxCol stays at 4, giving five
	 * cells per row.
	 */
	private int nRow=0;
	private int nCol=0;
	private int nMaxRow=0;
	private int nMaxCol=4;
	/**
	 * Number of rows loaded by the last refreshData; insColumn refuses to add at 20 or more, and
	 * delColumn refuses to delete at one or fewer.
	 */
	private int countFields=0;
	/**
	 * Pixel widths of the five columns. refreshHeader recalculates them from the screen width
	 * before any row is built, so these starting values are replaced.
	 */
	private int lRusName = 400;	
	private int lType = 200;	
	private int lBarcode = 10;
	private int lAutoComlete = 10;
	private int lFormula = 10;

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.corr_structure);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
		// Name of the table-type field this screen was opened from; it is shown only when editing
		// a nested table.
		String	column_rus_name = getIntent().getStringExtra("column_rus_name");

		tlData = (TableLayout) findViewById(R.id.table);
		tlHeader = (TableLayout) findViewById(R.id.tlHeader);
		btnNameDataBase =(Button) findViewById(R.id.btnNameDataBase);
		horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalView);
		// When mainTable is false, the screen edits the fields of a nested table. The title joins
		// the database name and the field name, and the button is disabled so onClickName cannot
		// rename the database from here.
		if (!AppHelper.mainTable) {
			btnNameDataBase.setText(AppHelper.dataBaseRusName+". "+column_rus_name);
			btnNameDataBase.setEnabled(false);
		}else {
			btnNameDataBase.setText(AppHelper.dataBaseRusName);
			btnNameDataBase.setAllCaps(false);
		}
		// The header must run first, because it computes the column widths that refreshData
		// applies to every cell.
		refreshHeader();
		refreshData();

	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// This flag is false only for a nested screen started by the table branch of
		// onCellLongClick. Leaving that screen restores the three AppHelper values that the branch
		// changed, so later code sees the main table again.
		if (!AppHelper.corrStructureStartFromListDbs) {
			AppHelper.for_value_number = 0;
			AppHelper.mainTable = true;
			AppHelper.corrStructureStartFromListDbs = true;
		}
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The warning dialog is dismissed on pause, so it is not left showing over a window that
		// is going away.
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		   super.onDestroy();
	}

	/**
	 * Column widths depend on the screen width, so both rows are rebuilt. The selected row is
	 * recovered through AppHelper.correctedCell_dataId.
	 */
	@Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      refreshHeader();
      refreshData();
   }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_corr_structure, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

			// The menu offers the same add and delete as the bottom buttons; the help item opens
			// the ShowHelp dialog with the key StructureDb.
			if (item.getItemId() == R.id.mnuNewRecord) {
				insColumn();
			}else if (item.getItemId() == R.id.mnuDeleteRecord) {
				delColumn();
			}else if (item.getItemId() == R.id.mnuHelp) {
				AppHelper.itemForHelpAsset = "StructureDb";
				FragmentManager fragmentManager = getFragmentManager();
				ShowHelp dialog = new ShowHelp();
				dialog.show(fragmentManager, "show help");
			}

		return super.onOptionsItemSelected(item);
	}


 // Button on action bar or Button in the bottom action panel
	public void onClick(View v) {

			if(v.getId()==R.id.btnDel) {
				delColumn();
			}else if(v.getId()==R.id.btnNew) {
				insColumn();
			}else if(v.getId()==R.id.btnUp) {
				AppHelper.corrStructureMoveUpDown = 0;
				moveColumn();
			}else if(v.getId()==R.id.btnDown) {
				AppHelper.corrStructureMoveUpDown = 1;
				moveColumn();
			}

	}

	//------------------------------------------------------------------------------
	//Implementation interface YesNoDialogFragment.YesNoDialogListener
	//------------------------------------------------------------------------------
	@Override
	public void onFinishYesNoDialog( boolean state ) {

		   if (state ) {
		   		//answer yes
		   		if (AppHelper.wait_for == Constants.WAIT_FOR_STRUCTURE_DEL_FIELD) {
		   			deleteColumn();
					}
		   } else {
					//answer NOT
		   		if (AppHelper.wait_for == Constants.WAIT_FOR_STRUCTURE_DEL_FIELD) {
		   			//cansel delete Column
		   			AppHelper.wait_for = Constants.WAIT_FOR_NOTHING;
		   		}
			}
	   }


	//------------------------------------------------------------------------------
	//Implementation interface CorrFormula.CorrFormulaListener
	//------------------------------------------------------------------------------
	@Override
	public void onFinishCorrFormula( String StringValue,String StringValue1) {
		// updateValue takes the formula from AppHelper.lastSelectedColumnFormula and
		// lastSelectedColumnFormulaRus rather than from these parameters.
		if (AppHelper.CorrValueTextToSave) {
			updateValue();
		}else {
			   AppHelper.wait_for = Constants.WAIT_FOR_NOTHING;
		}
	}

	//------------------------------------------------------------------------------
	//Implementation interface SelectValueFromList.SelectValueFromListListener
	//------------------------------------------------------------------------------
	@Override
	public void onFinishSelValueFromList( String StringValue,long LongValue,int longValue1,String StringValue1) {
	   if (AppHelper.CorrValueTextToSave) {
		   // The id picked from the list is stored first, because both updateValue and
		   // insertColumn read it from AppHelper.CorrValueTextNewLongValue.
		   AppHelper.CorrValueTextNewLongValue = LongValue;
		   if (AppHelper.wait_for == Constants.WAIT_FOR_STRUCTURE_UPDATE_COLUMN_TYPE) {
			   	updateValue();
				}else if (AppHelper.wait_for == Constants.WAIT_FOR_STRUCTURE_UPDATE_COLUMN_VALUE_FROM) {
					// For a source choice, both strings go to AppHelper, where updateValue passes
					// them to updateStructureColumnValueFrom.
					AppHelper.CorrValueTextNewStringValue = StringValue;
					AppHelper.CorrValueTextNewStringValue1 = StringValue1;
					updateValue();
 				}else if (AppHelper.wait_for == Constants.WAIT_FOR_STRUCTURE_ADD_FIELD) {
			   	// This is the second step of adding a field: the name came from the text dialog
			   	// and the type id was just stored, so insertColumn has both.
			   	insertColumn();
				}
	   }else {
			   AppHelper.wait_for = Constants.WAIT_FOR_NOTHING;
	   }
	}
	//------------------------------------------------------------------------------
	//Implementation interface CorrValueTextDialog.InputNameDialogListener
	//------------------------------------------------------------------------------
	@Override
	public void onFinishInputDialog( ) {
	   if (AppHelper.CorrValueTextToSave) {
		   if ((AppHelper.wait_for == Constants.WAIT_FOR_STRUCTURE_UPDATE_COLUMN_RUS_NAME)||(AppHelper.wait_for == Constants.WAIT_FOR_STRUCTURE_UPDATE_NAME_DB)) {
			   // Surrounding spaces are removed before saving, so " Price " is stored as "Price".
			   AppHelper.CorrValueTextNewStringValue = AppHelper.CorrValueTextNewStringValue.trim();
			   updateValue();
		   }else if (AppHelper.wait_for == Constants.WAIT_FOR_STRUCTURE_ADD_FIELD) {
			   AppHelper.CorrValueTextNewStringValue = AppHelper.CorrValueTextNewStringValue.trim();
		   	// Save is reset so that a cancel in the type list that follows is seen as a cancel.
		   	// The default type text with precision 0 is what the list starts from and what
		   	// insertColumn stores.
		   	AppHelper.CorrValueTextToSave = false;
		   	AppHelper.correctedCell_column_type = Constants.TYPE_COLUMN_TEXT;
		      AppHelper.correctedCell_column_precision = 0;
					FragmentManager fragmentManager = getFragmentManager();
		         SelectValueFromList selValueFromList = new SelectValueFromList ();
		         // The same list dialog serves several purposes; selectWhat tells it to list field
		         // types, and its answer returns through onFinishSelValueFromList.
		         AppHelper.selectWhat = SelectValueFromList.SEL_TYPE_OF_FIELD;
		         selValueFromList.show(fragmentManager, "select type of column dialog");
			}
	   }else {
			   AppHelper.wait_for = Constants.WAIT_FOR_NOTHING;
	   }

	}


	/**
	 * Starts a rename of the database. The dialog answer goes through onFinishInputDialog, then
	 * updateValue, then the NAME_DB branch of MyHandler.
	 */
	public void onClickName(View v) {


		AppHelper.StartCorrValueTextFor = Constants.START_CORR_VALUE_TEXT_FOR_TEXT;
		AppHelper.CorrValueTextToSave = false;
		AppHelper.wait_for = Constants.WAIT_FOR_STRUCTURE_UPDATE_NAME_DB;
		AppHelper.CorrValueTextOldStringValue = AppHelper.dataBaseRusName;
		FragmentManager fragmentManager = getFragmentManager();
		CorrValueTextDialog corrValueTextDialog = new CorrValueTextDialog  ();
		AppHelper.CorrValueTextdialogTitle = getResources().getString(R.string.nameDataBase);
		AppHelper.CorrValueTextcorrNameDb = true;
		AppHelper.CorrValueTextsetAutoComplete = false;
		AppHelper.CorrValueTexthintText = "";
		corrValueTextDialog.show(fragmentManager, "input dialog");

	}

	private void refreshHeader() {
		LinearLayout.LayoutParams lParams1,lParams11,lParams12,lParams13,lParams14;
		TableRow tr_head;
		DisplayMetrics dm = new DisplayMetrics();
	   getWindowManager().getDefaultDisplay().getMetrics(dm);
	   int widthOfScreenPx = dm.widthPixels;
	   // Integer division happens before multiplying. For a 1080 px screen, 1080/100 is 10, giving
	   // type 250 and 150 for each of the three narrow columns, which leaves 1080-250-450 = 380
	   // for the name.
	   lType = (widthOfScreenPx /100)*25;
	   lBarcode = (widthOfScreenPx /100)*15;
	   lAutoComlete = (widthOfScreenPx /100)*15;
	   lFormula = (widthOfScreenPx /100)*15;
	   lRusName = widthOfScreenPx -lType -lBarcode -lAutoComlete -lFormula;
		// Header cells use the same nCol values 0 to 4 as the data cells; a click on one opens
		// help keyed by that index.
		tr_head = new TableRow(this);
		tr_head.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		//***** column column_rus_name
		mdbButton btn = new mdbButton(this);
		btn.nCol = 0;
		btn.column_name = "column_rus_name";
		btn.setText(getResources().getString(R.string.field));
		btn.setBackgroundColor(Color.LTGRAY);
		btn.setHeight(AppHelper.COLUMN_WIDTH/5);
		btn.setGravity(Gravity.CENTER);
		btn.setHorizontalFadingEdgeEnabled(true);
		btn.setOnClickListener(onColHeadClick);
		tr_head.addView(btn);
		// A new view has no layout params until it is added. After addView, the TableRow has given
		// the button TableRow.LayoutParams, which extend LinearLayout.LayoutParams, so the cast
		// and the width change work only in this order.
		lParams1 = (LinearLayout.LayoutParams)btn.getLayoutParams();
		lParams1.width = lRusName;
		lParams1.height = LayoutParams.MATCH_PARENT;
		lParams1.setMargins(1, 1, 1, 1);	
		
		//***** column column_type
		mdbButton btn1 = new mdbButton(this);
		btn1.nCol = 1;
		btn1.column_name = "column_type";
		btn1.setText(getResources().getString(R.string.type));
		btn1.setBackgroundColor(Color.LTGRAY);
		btn1.setHeight(AppHelper.COLUMN_WIDTH/5);
		btn1.setGravity(Gravity.CENTER);
		btn1.setHorizontalFadingEdgeEnabled(true);
		btn1.setOnClickListener(onColHeadClick);
		tr_head.addView(btn1);
		lParams11 = (LinearLayout.LayoutParams)btn1.getLayoutParams();
		lParams11.width = lType;
		lParams11.height = LayoutParams.MATCH_PARENT;
		lParams11.setMargins(1, 1, 1, 1);	
		
		//***** column column_barcode
		mdbButton btn2 = new mdbButton(this);
		btn2.nCol = 2;
		btn2.column_name = "column_barcode";
		btn2.setBackgroundColor(Color.LTGRAY);
		btn2.setHeight(AppHelper.COLUMN_WIDTH/5);
		btn2.setGravity(Gravity.CENTER);
		btn2.setHorizontalFadingEdgeEnabled(true);
		btn2.setOnClickListener(onColHeadClick);
		btn2.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.barcode_ico, 0, 0, 0);		
				
		tr_head.addView(btn2);
		lParams12 = (LinearLayout.LayoutParams)btn2.getLayoutParams();
		lParams12.width = lBarcode;
		lParams12.height = LayoutParams.MATCH_PARENT;
		lParams12.setMargins(1, 1, 1, 1);	
		
		//***** column column_autocomplete
		mdbButton btn3 = new mdbButton(this);
		btn3.nCol = 3;
		btn3.column_name = "column_autocomplete";
		btn3.setBackgroundColor(Color.LTGRAY);
		btn3.setHeight(AppHelper.COLUMN_WIDTH/5);
		btn3.setGravity(Gravity.CENTER);
		btn3.setHorizontalFadingEdgeEnabled(true);
		btn3.setOnClickListener(onColHeadClick);
		btn3.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_menu_moreoverflow, 0, 0, 0);
		tr_head.addView(btn3);
		lParams13 = (LinearLayout.LayoutParams)btn3.getLayoutParams();
		lParams13.width = lAutoComlete;
		lParams13.height = LayoutParams.MATCH_PARENT;
		lParams13.setMargins(1, 1, 1, 1);

		//***** column column_formula
		mdbButton btn4 = new mdbButton(this);
		btn4.nCol = 4;
		btn4.column_name = "column_formula";
		btn4.setText(getResources().getString(R.string.btnFormula));
		btn4.setTypeface(null, Typeface.BOLD_ITALIC);
		btn4.setBackgroundColor(Color.LTGRAY);
		btn4.setHeight(AppHelper.COLUMN_WIDTH/5);
		btn4.setGravity(Gravity.CENTER);
		btn4.setHorizontalFadingEdgeEnabled(true);
		btn4.setOnClickListener(onColHeadClick);
		tr_head.addView(btn4);
		lParams14 = (LinearLayout.LayoutParams)btn4.getLayoutParams();
		lParams14.width = lFormula;
		lParams14.height = LayoutParams.MATCH_PARENT;
		lParams14.setMargins(1, 1, 1, 1);
		// The old header row is removed first, so a refresh after a configuration change does not
		// stack a second header.
		tlHeader.removeAllViews();
		tlHeader.addView(tr_head, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Reloads every field row from the database and rebuilds the grid, selecting the row whose id
	 * is in AppHelper.correctedCell_dataId. It keeps nCol and recolors the grid through
	 * setcolorsToGrid.
	 */
	private void refreshData() {
		Cursor structureCursor = null;
		LinearLayout.LayoutParams lParams1,lParams11,lParams12,lParams13,lParams14;
		TableRow tr;
		DBAdapter db = null;
		// Cleared so that setcolorsToGrid, at the end, assigns the fresh button at nRow/nCol; the
		// old button is discarded with its row.
		correctedCell = null;


		try {
			db = new DBAdapter(this);
			db.open();
			// Rows come sorted by sort number and then name. That order is what nRow and each
			// button's nRow index, and moveColumn relies on it.
			structureCursor =  db.getStructure(AppHelper.dbs_id,
															" order by column_number_sort,column_rus_name", true,AppHelper.for_value_number, false);
			nMaxRow = 0;
			nRow = 0;
			tlData.removeAllViews();
			countFields=0;
			for (int i = 0 ; i < structureCursor.getCount(); i++) {
					structureCursor.moveToPosition(i);
					long DataId = structureCursor.getLong(structureCursor.getColumnIndex("_id"));
					// The previously selected field is found by id, not by position, so it stays
					// selected after a move shifts its row. If no id matches, row 0 is selected.
					if (DataId == AppHelper.correctedCell_dataId) {
						nRow = i;
					}
					long	column_type = structureCursor.getLong(structureCursor.getColumnIndex("column_type"));
					long	column_precision = structureCursor.getLong(structureCursor.getColumnIndex("column_precision"));
					String	column_value_from_db = structureCursor.getString(structureCursor.getColumnIndex("column_value_from_db"));
					String	column_value_from_column = structureCursor.getString(structureCursor.getColumnIndex("column_value_from_column"));
					boolean	column_barcode;
					// Flags are stored as integers; any nonzero value counts as true.
					if (structureCursor.getLong(structureCursor.getColumnIndex("barcode")) == 0) {
						column_barcode = false;
					}else {
						column_barcode = true;
					}
					boolean	column_autocomplete;
					if (structureCursor.getLong(structureCursor.getColumnIndex("column_autocomplete")) == 0) {
						column_autocomplete = false;
					}else {
						column_autocomplete = true;
					}
					tr = new TableRow(this);
					tr.setId((int)DataId);
					tr.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					nMaxRow = i;
					//***** column column_rus_name
					mdbButton btn = new mdbButton(this);
					btn.nRow = i;
					btn.nCol = 0;
					// Tags 0 to 4 let onCellLongClick find sibling cells of the same row with
					// findViewWithTag, for example tag 1 for the type cell.
					btn.setTag(0);
					btn.DataId = DataId;
					btn.column_name = structureCursor.getString(structureCursor.getColumnIndex("column_name"));
					btn.dataString_1 = structureCursor.getString(structureCursor.getColumnIndex("column_rus_name"));
					btn.column_type = column_type;
					btn.setText(structureCursor.getString(structureCursor.getColumnIndex("column_rus_name")));
					btn.setTextSize(15);
					btn.setGravity(Gravity.LEFT);
					btn.setOnClickListener(onCellClick);
					btn.setOnLongClickListener(onCellLongClick);
					tr.addView(btn);
					lParams1 = (LinearLayout.LayoutParams)btn.getLayoutParams();
					lParams1.height = LayoutParams.MATCH_PARENT;
					lParams1.width = lRusName;
					lParams1.setMargins(1, 1, 1, 1);	
					
					//***** column column_type
					mdbButton btn1 = new mdbButton(this);
					btn1.nRow = i;
					btn1.nCol = 1;
					btn1.setTag(1);
					btn1.DataId = DataId;
					btn1.column_type = column_type;
					btn1.column_precision = column_precision;
					btn1.column_name = structureCursor.getString(structureCursor.getColumnIndex("column_name"));
					String nameColumnType = "";
					// Type codes not listed here leave the type cell blank.
					switch ((int)column_type) {
						case Constants.TYPE_COLUMN_TEXT: nameColumnType = getResources().getString(R.string.typeText);break;
						case Constants.TYPE_COLUMN_INTEGER: nameColumnType = getResources().getString(R.string.typeInteger);break;
						case Constants.TYPE_COLUMN_REAL: nameColumnType = getResources().getString(R.string.typeReal);break;
						case Constants.TYPE_COLUMN_DATE: nameColumnType = getResources().getString(R.string.typeDate);break;
						case Constants.TYPE_COLUMN_CALC: nameColumnType = getResources().getString(R.string.typeCalc);break;
						case Constants.TYPE_COLUMN_FILE: nameColumnType = getResources().getString(R.string.typeFile);break;
						case Constants.TYPE_COLUMN_TABLE: nameColumnType = getResources().getString(R.string.typeTable);break;
						case Constants.TYPE_COLUMN_PHONE_NUMBER: nameColumnType = getResources().getString(R.string.typePhoneNumber);break;
						case Constants.TYPE_COLUMN_WEB_SITE: nameColumnType = getResources().getString(R.string.typeWebsite);break;
						case Constants.TYPE_COLUMN_EMAIL: nameColumnType = getResources().getString(R.string.typeEmail);break;
						case Constants.TYPE_COLUMN_BOOLEAN: nameColumnType = getResources().getString(R.string.typeBoolean);break;
						case Constants.TYPE_COLUMN_LOCATION: nameColumnType = getResources().getString(R.string.typeLocation);break;
						case Constants.TYPE_COLUMN_PHOTO: nameColumnType = getResources().getString(R.string.typePhoto);break;
					}
					btn1.setText(nameColumnType);
					btn1.setTextSize(15);
					btn1.setGravity(Gravity.CENTER);
					btn1.setOnClickListener(onCellClick);
					btn1.setOnLongClickListener(onCellLongClick);
					tr.addView(btn1);
					lParams11 = (LinearLayout.LayoutParams)btn1.getLayoutParams();
					lParams11.height = LayoutParams.MATCH_PARENT;
					lParams11.width = lType;
					lParams11.setMargins(1, 1, 1, 1);	
					
    	
					//***** column column_barcode
					mdbButton btn2 = new mdbButton(this);
					btn2.nRow = i;
					btn2.nCol = 2;
					btn2.setTag(2);
					btn2.DataId = DataId;
					btn2.column_name = structureCursor.getString(structureCursor.getColumnIndex("column_name"));
					btn2.column_type = column_type;
					btn2.dataBoolean_1 = column_barcode;
					if (column_barcode) {
						btn2.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_input_add, 0, 0, 0);
					}else {
						btn2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					}
					btn2.setOnClickListener(onCellClick);
					btn2.setOnLongClickListener(onCellLongClick);
					tr.addView(btn2);
					lParams12 = (LinearLayout.LayoutParams)btn2.getLayoutParams();
					lParams12.height = LayoutParams.MATCH_PARENT;
					lParams12.width = lBarcode;
					lParams12.setMargins(1, 1, 1, 1);	
					
					//***** column column_autocomplete
					mdbButton btn3 = new mdbButton(this);
					btn3.nRow = i;
					btn3.nCol = 3;
					btn3.setTag(3);
					btn3.DataId = DataId;
					btn3.column_name = structureCursor.getString(structureCursor.getColumnIndex("column_name"));
					btn3.column_type = column_type;
					btn3.dataBoolean_1 = column_autocomplete;
					btn3.dataString_1 = column_value_from_db;
					btn3.dataString_2 = column_value_from_column;
					if (column_autocomplete) {
						btn3.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_input_add, 0, 0, 0);
					}else {
						btn3.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					}
					btn3.setOnClickListener(onCellClick);
					btn3.setOnLongClickListener(onCellLongClick);
					tr.addView(btn3);
					lParams13 = (LinearLayout.LayoutParams)btn3.getLayoutParams();
					lParams13.height = LayoutParams.MATCH_PARENT;
					lParams13.width = lAutoComlete;
					lParams13.setMargins(1, 1, 1, 1);
					
					//***** column column_formula
					mdbButton btn4 = new mdbButton(this);
					btn4.nRow = i;
					btn4.nCol = 4;
					btn4.setTag(4);
					btn4.DataId = DataId;
					btn4.column_name = structureCursor.getString(structureCursor.getColumnIndex("column_name"));
					btn4.column_type = column_type;
					btn4.column_rus_name = structureCursor.getString(structureCursor.getColumnIndex("column_rus_name"));
					// Formula strings are loaded only for calculated fields; for other types
					// dataString_1 and dataString_2 stay unset on this cell.
					if (column_type == Constants.TYPE_COLUMN_CALC) {
						btn4.dataString_1 = structureCursor.getString(structureCursor.getColumnIndex("column_formula"));
						btn4.dataString_2 = structureCursor.getString(structureCursor.getColumnIndex("column_formula_rus"));
					}
					// The edit icon marks the rows where a long-press on this cell does something:
					// calculated, table, and text with autocomplete on, the same cases that
					// onCellLongClick handles for column 4.
					if ((column_type == Constants.TYPE_COLUMN_CALC)||
					    (column_type == Constants.TYPE_COLUMN_TABLE)||
					    ((column_type == Constants.TYPE_COLUMN_TEXT )&&(column_autocomplete))
					    ){
						btn4.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_edit, 0, 0, 0);
					}else {
						btn4.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					}
					btn4.setOnClickListener(onCellClick);
					btn4.setOnLongClickListener(onCellLongClick);
					tr.addView(btn4);
					lParams14 = (LinearLayout.LayoutParams)btn4.getLayoutParams();
					lParams14.height = LayoutParams.MATCH_PARENT;
					lParams14.width = lFormula;
					lParams14.setMargins(1, 1, 1, 1);
					
					tlData.addView(tr, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					countFields++;
			}
		} catch (Exception e) {
			// A load error is shown in a dialog; rows already added before the error stay on
			// screen.
			showWarning(getString(R.string.error),e.getMessage());
        }
        finally
        {
        	// Cursor and database are closed on both success and failure paths.
        	if (structureCursor != null) {
        		if (!structureCursor.isClosed()) {
        			structureCursor.close();
        		}
        	}
            if (db != null) db.close();
        }
		// The focus request is posted so it runs after the new rows are laid out; by then
		// setcolorsToGrid, which runs right after this call, has assigned correctedCell.
		horizontalScrollView.post(new Runnable() {
	        // Give focus to the selected cell
	        public void run() {
	        	if (correctedCell != null) {
       		   correctedCell.setFocusable(true);
       		   correctedCell.setFocusableInTouchMode(true);
       		   correctedCell.requestFocus();
					}
	        }
	    });
      setcolorsToGrid();
	}

	private final View.OnClickListener onColHeadClick = new View.OnClickListener() {

			public void onClick(View v) {
			// The help key carries the column index, so the barcode header opens "StructureDb_2".
			AppHelper.itemForHelpAsset = "StructureDb_"+((mdbButton)v).nCol;
			FragmentManager fragmentManager = getFragmentManager();
			ShowHelp dialog = new ShowHelp();
			dialog.show(fragmentManager, "show help");
			}
	};

	private final View.OnClickListener onCellClick = new View.OnClickListener() {

        public void onClick(View v) {
           // A short click only selects and highlights a cell; all editing starts from a
           // long-press.
           nRow = ((mdbButton)v).nRow;
           nCol = ((mdbButton)v).nCol;
           setcolorsToGrid();

           correctedCell  = (mdbButton)v;
           if (correctedCell != null) {
           	// The id is kept so that a later reload, for example after a move, selects the same
           	// field.
           	AppHelper.correctedCell_dataId = correctedCell.DataId;
           }
     		}
	 };


	private final View.OnLongClickListener onCellLongClick = new View.OnLongClickListener() {

        public boolean onLongClick(View v) {
           nRow = ((mdbButton)v).nRow;
           nCol = ((mdbButton)v).nCol;
           setcolorsToGrid();
           correctedCell  = (mdbButton)v;
           TableRow tr = (TableRow)correctedCell.getParent(); 
           FragmentManager fragmentManager = getFragmentManager();
           mdbButton btnColumnType,btnColumnAutoComplete;
           boolean	isOk = true;
	        // Column 0 opens the text dialog preloaded with the current name; the result comes
	        // back through onFinishInputDialog.
	        if (correctedCell.nCol == 0) {
	   			//name column - rus
	        	AppHelper.StartCorrValueTextFor = Constants.START_CORR_VALUE_TEXT_FOR_TEXT;
	        	AppHelper.CorrValueTextToSave = false;
	        	AppHelper.wait_for = Constants.WAIT_FOR_STRUCTURE_UPDATE_COLUMN_RUS_NAME;
	        	AppHelper.CorrValueTextOldStringValue = correctedCell.dataString_1;
	        	CorrValueTextDialog corrValueTextDialog = new CorrValueTextDialog  ();
	        	AppHelper.CorrValueTextdialogTitle = getResources().getString(R.string.nameField);
	        	AppHelper.CorrValueTextcorrNameField = true;
	        	AppHelper.CorrValueTextcorrNameDb = false;
	        	AppHelper.CorrValueTexthintText = "";
	       		AppHelper.CorrValueTextsetAutoComplete = true;
       			corrValueTextDialog.show(fragmentManager, "input dialog");
	        	}else if (correctedCell.nCol == 1) {
    				//column type
    				//check this field in any formula
    				AppHelper.text1 = ""; 
    				// For numeric fields, the formulas that use this field are looked up first and
    				// left in AppHelper.text1. Only a failed lookup, which clears isOk, stops the
    				// type list from opening.
    				if ((correctedCell.column_type == Constants.TYPE_COLUMN_INTEGER)||(correctedCell.column_type == Constants.TYPE_COLUMN_REAL)) {
		   			DBAdapter db = null;
		      		try {
      						db = new DBAdapter(CorrStructure.this);
      						db.open();
    					AppHelper.text1 = db.checkIsFieldInAnyFormula(correctedCell.column_name,AppHelper.dbs_id);
        			} catch (Exception e) {
        				isOk = false;
        		   	Toast toast = Toast.makeText(CorrStructure.this, e.getMessage(), Toast.LENGTH_LONG);
           			toast.show();
       			}
       			finally
					{
		   			if (db != null) db.close();
					}
		   		}
		   		
    				if (isOk) {		   		
    					AppHelper.CorrValueTextToSave = false;
			        	AppHelper.wait_for = Constants.WAIT_FOR_STRUCTURE_UPDATE_COLUMN_TYPE;
			        	AppHelper.correctedCell_column_type = correctedCell.column_type;
			        	AppHelper.correctedCell_column_precision = correctedCell.column_precision;
    					SelectValueFromList selValueFromList = new SelectValueFromList ();
    					AppHelper.selectWhat = SelectValueFromList.SEL_TYPE_OF_FIELD;
    		         selValueFromList.show(fragmentManager, "select type of column dialog");
    		      }
			}else if (correctedCell.nCol == 2) {
				//barcode
				btnColumnType = (mdbButton)tr.findViewWithTag(1);
				if ((!correctedCell.dataBoolean_1 && btnColumnType.column_type != Constants.TYPE_COLUMN_TEXT && btnColumnType.column_type != Constants.TYPE_COLUMN_WEB_SITE) ||
					 (correctedCell.dataBoolean_1 && btnColumnType.column_type == Constants.TYPE_COLUMN_WEB_SITE)){
					 return true;
				}
  				AppHelper.NewBooleanValueForStructure = !correctedCell.dataBoolean_1;
  				updateColumnbarcode();
  			}else 
  			if (correctedCell.nCol == 3) {
    			//autocomplete
				btnColumnType = (mdbButton)tr.findViewWithTag(1);
				// Autocomplete can be turned on only for text, email, file, web site and phone
				// number fields; turning it off is always allowed.
				if (!correctedCell.dataBoolean_1 && btnColumnType.column_type != Constants.TYPE_COLUMN_TEXT
					 && btnColumnType.column_type != Constants.TYPE_COLUMN_EMAIL
					 && btnColumnType.column_type != Constants.TYPE_COLUMN_FILE
					 && btnColumnType.column_type != Constants.TYPE_COLUMN_WEB_SITE
					 && btnColumnType.column_type != Constants.TYPE_COLUMN_PHONE_NUMBER){
					 return true;
				}
		   		AppHelper.NewBooleanValueForStructure = !correctedCell.dataBoolean_1;
		   		updateColumnautocomplete();
  			}
   			// The nCol values 0 to 4 are exclusive, so only one of these branches runs, even
   			// though this one is not chained with else.
   			if (correctedCell.nCol == 4) {
    					//formula
    					btnColumnType = (mdbButton)tr.findViewWithTag(1);
    					btnColumnAutoComplete = (mdbButton)tr.findViewWithTag(3);
    					// A calculated field opens the formula editor. The current formula pair is
    					// stored first, so the editor starts from it and MyHandler can write the
    					// result back.
    					if (btnColumnType.column_type == Constants.TYPE_COLUMN_CALC ) {
    						AppHelper.CorrValueTextToSave = false;
			        		AppHelper.wait_for = Constants.WAIT_FOR_STRUCTURE_UPDATE_COLUMN_FORMULA;
			        		AppHelper.lastSelectedColumnFormula = correctedCell.dataString_1;
			        		AppHelper.lastSelectedColumnFormulaRus = correctedCell.dataString_2;
    						CorrFormula corrFormula = new CorrFormula ();
    		         	corrFormula.show(fragmentManager, "corr formula dialog");
		      		} else if (btnColumnType.column_type == Constants.TYPE_COLUMN_TABLE ) {
		     				// The nested table's number is the text after the first five
		     				// characters of column_name, so a name whose tail is "7" gives 7. A
		     				// new instance of this activity then edits that table, and its
		     				// onBackPressed restores these flags.
		     				AppHelper.for_value_number = Long.valueOf(correctedCell.column_name.substring(5));
		     				AppHelper.mainTable = false;
		     				AppHelper.corrStructureStartFromListDbs =false;
	     					Intent intent = new Intent(CorrStructure.this, CorrStructure.class);
	     					intent.putExtra("column_rus_name",correctedCell.column_rus_name);
	     					startActivity(intent);
		   			} else if ((btnColumnType.column_type == Constants.TYPE_COLUMN_TEXT) && btnColumnAutoComplete.dataBoolean_1) {
    							AppHelper.CorrValueTextToSave = false;
			        			AppHelper.wait_for = Constants.WAIT_FOR_STRUCTURE_UPDATE_COLUMN_VALUE_FROM;
			        			// The dialog is preloaded with the autocomplete cell's two source
			        			// strings joined by a dot.
			        			AppHelper.CorrValueTextOldStringValue = btnColumnAutoComplete.dataString_1+"."+btnColumnAutoComplete.dataString_2;
			        			SelectValueFromList selValueFromList = new SelectValueFromList ();
			        			AppHelper.selectWhat = SelectValueFromList.SEL_DBS_AND_TEXT_FIELDS;
		         			selValueFromList.show(fragmentManager, "select dbs and text fields");
		      		}
  			}
           // Returning true consumes the long-press, so the short-click listener does not also
           // fire; the early returns above do the same.
           return true;
      }

	 };

	 void insColumn() {
	    		// At most 20 fields are allowed; at the limit only a toast is shown.
	    		if (countFields >= 20) {
			   	Toast toast = Toast.makeText(CorrStructure.this, getResources().getString(R.string.noToAddField), Toast.LENGTH_LONG);
					toast.show();	   	
	    		}else {
			   	// First step of adding a field: ask for a name. onFinishInputDialog then asks for
			   	// the type, and onFinishSelValueFromList calls insertColumn.
			   	AppHelper.wait_for = Constants.WAIT_FOR_STRUCTURE_ADD_FIELD;
			   	AppHelper.StartCorrValueTextFor = Constants.START_CORR_VALUE_TEXT_FOR_TEXT;
			   	AppHelper.CorrValueTextToSave = false;
			   	AppHelper.CorrValueTextOldStringValue = "";
			   	FragmentManager fragmentManager = getFragmentManager();
			   	CorrValueTextDialog corrValueTextDialog = new CorrValueTextDialog  ();
					AppHelper.CorrValueTextdialogTitle = getResources().getString(R.string.inputNameField);
					AppHelper.CorrValueTextcorrNameField = true;
					AppHelper.CorrValueTextcorrNameDb = false;
					AppHelper.CorrValueTextsetAutoComplete = true;
					AppHelper.CorrValueTexthintText = "";
				   corrValueTextDialog.show(fragmentManager, "input dialog");
	    		}
	 }

	 void insertColumn() {
		  // The insert runs off the main thread. Progress and the final refresh go through
		  // mHandler, and the result is passed back through AppHelper.codeReturn and
		  // textException.
		  Thread t = new Thread(new Runnable() {
		        public void run() {
		        DBAdapter db = null;
		        int prevOrientation;
		        try {
									// Pins the current orientation while the write runs; the
									// finally block returns control to the sensor.
									prevOrientation = getResources().getConfiguration().orientation;
									if (prevOrientation == Configuration.ORIENTATION_LANDSCAPE) {
										setRequestedOrientation(
								             ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
									} else if (prevOrientation == Configuration.ORIENTATION_PORTRAIT) {
										setRequestedOrientation(
							             ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
									} else {
										setRequestedOrientation(
									    ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
									}
									// The result code is reset before the work starts, so
									// MyHandler sees only this operation's outcome.
									AppHelper.codeReturn = Constants.OK;
									mHandler.sendEmptyMessage(Constants.START_PROGRESSDIALOG);
		   				db = new DBAdapter(CorrStructure.this);
		   				db.open();
		   				        long DataId = db.addStructureColumn(AppHelper.dbs_id,AppHelper.CorrValueTextNewStringValue,AppHelper.CorrValueTextNewLongValue,AppHelper.correctedCell_column_precision,AppHelper.for_value_number);  
								// The new field's id is stored, so the reload triggered by
								// MyHandler selects the added row.
								AppHelper.correctedCell_dataId = DataId;
			        } catch (Exception e) {
			        	AppHelper.codeReturn = Constants.SOMETHING_IS_WRONG;
			        	AppHelper.textException = e.getMessage();
			        }
			        finally
						{
								if (db != null) db.close();
								// STOP is posted from finally, so the progress dialog is dismissed
								// and the handler runs after both success and failure.
								mHandler.sendEmptyMessage(Constants.STOP_PROGRESSDIALOG);
								setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR);
							}
		        }});
		  t.start();
	 }

	void delColumn() {
		// At least one field must remain, so deleting is refused when one or none is loaded.
		if (countFields <= 1) {
			Toast toast = Toast.makeText(CorrStructure.this, getResources().getString(R.string.noToDeletingFirstField), Toast.LENGTH_LONG);
			toast.show();	   	
		}else {
    		boolean	isOk = true;
    		AppHelper.text1 = ""; 
			// A numeric field used in any formula cannot be deleted; the formulas found are listed
			// in the warning, and the confirmation dialog is not shown.
			if ((correctedCell.column_type == Constants.TYPE_COLUMN_INTEGER)||(correctedCell.column_type == Constants.TYPE_COLUMN_REAL)) {
    			//check this field in any formula
    			DBAdapter db = null;
    			try {
    				db = new DBAdapter(this);
    				db.open();
    				AppHelper.text1 = db.checkIsFieldInAnyFormula(correctedCell.column_name,AppHelper.dbs_id);
    			} catch (Exception e) {
   		   	Toast toast = Toast.makeText(CorrStructure.this, e.getMessage(), Toast.LENGTH_LONG);
   					toast.show();
   					isOk = false;
    			}
    			finally
    			{
    				if (db != null) db.close();
    			}
    			if (AppHelper.text1.length() > 0 ) {
					String	s = getResources().getString(R.string.field_used_in_formula);
					showWarning(getResources().getString(R.string.error),s+"\n"+AppHelper.text1);
					isOk = false;
    			}
    		}
            if (isOk) {
               // The edit kind is set before the dialog, so onFinishYesNoDialog knows that a yes
               // means delete.
               AppHelper.wait_for = Constants.WAIT_FOR_STRUCTURE_DEL_FIELD;
               showYesNoDialog();
            }
      }
	}


	/**
	 * Runs only after the user confirms in the yes/no dialog. With no selected cell there is
	 * nothing to delete and no thread is started.
	 */
	void deleteColumn() {
		if (correctedCell == null) {
			return;
		}
		  Thread t = new Thread(new Runnable() {
		        public void run() {
		        DBAdapter db = null;
		        int prevOrientation;
		        try {
									prevOrientation = getResources().getConfiguration().orientation;
									if (prevOrientation == Configuration.ORIENTATION_LANDSCAPE) {
										setRequestedOrientation(
								             ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
									} else if (prevOrientation == Configuration.ORIENTATION_PORTRAIT) {
										setRequestedOrientation(
							             ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
									} else {
										setRequestedOrientation(
									    ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
									}
									AppHelper.codeReturn = Constants.OK;
									mHandler.sendEmptyMessage(Constants.START_PROGRESSDIALOG);
		   				db = new DBAdapter(CorrStructure.this);
		   				db.open();
		   				// The field's id, name and type, plus the table number, are all passed so
		   				// the database layer can remove the field from the right table.
		   				db.delStructureColumn(correctedCell.DataId,correctedCell.column_name,AppHelper.dbs_id,AppHelper.for_value_number,correctedCell.column_type);  
			        } catch (Exception e) {
			        	AppHelper.codeReturn = Constants.SOMETHING_IS_WRONG;
			        	AppHelper.textException = e.getMessage();
			        }
			        finally
						{
								if (db != null) db.close();
								setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR);
								mHandler.sendEmptyMessage(Constants.STOP_PROGRESSDIALOG);
							}
		        }});
		  t.start();
	}

	/**
	 * The id is stored before the thread starts, so the reload re-selects the moved field at its
	 * new position in the sort order.
	 */
	void moveColumn() {
		if (correctedCell == null) {
			return;
		}
		AppHelper.correctedCell_dataId = correctedCell.DataId;
		AppHelper.wait_for = Constants.WAIT_FOR_STRUCTURE_UPDATE_NUMBER_SORT;
		  Thread t = new Thread(new Runnable() {
		        public void run() {
		        DBAdapter db = null;
		        int prevOrientation;
		        try {
									prevOrientation = getResources().getConfiguration().orientation;
									if (prevOrientation == Configuration.ORIENTATION_LANDSCAPE) {
										setRequestedOrientation(
								             ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
									} else if (prevOrientation == Configuration.ORIENTATION_PORTRAIT) {
										setRequestedOrientation(
							             ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
									} else {
										setRequestedOrientation(
									    ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
									}
									AppHelper.codeReturn = Constants.OK;
									mHandler.sendEmptyMessage(Constants.START_PROGRESSDIALOG);
		   				db = new DBAdapter(CorrStructure.this);
		   				db.open();
		   				// The direction is 0 for up and 1 for down, as set by onClick;
		   				// moveStructureColumn changes the sort order that refreshData reads.
		   				db.moveStructureColumn(correctedCell.DataId,AppHelper.corrStructureMoveUpDown,AppHelper.dbs_id,AppHelper.for_value_number);  
			        } catch (Exception e) {
			        	AppHelper.codeReturn = Constants.SOMETHING_IS_WRONG;
			        	AppHelper.textException = e.getMessage();
			        }
			        finally
						{
								if (db != null) db.close();
								mHandler.sendEmptyMessage(Constants.STOP_PROGRESSDIALOG);
								setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR);
							}
		        }});
		  t.start();
	}


	/**
	 * Recolors every cell from nRow and nCol. The selected cell is green with red text, the rest
	 * of its row is cyan, and all other rows are white with black text.
	 */
	private void setcolorsToGrid() {
		
		int i;
		int j;
		TableRow tr;
		mdbButton nextButton;
		
		for (i = 0; i <= nMaxRow; i++ ) {
				tr = (TableRow)tlData.getChildAt(i);
				// A missing row or cell ends the walk early. For example, with no fields loaded,
				// nMaxRow is still 0 but row 0 does not exist.
				if (tr == null) break;
				for (j=0; j <= nMaxCol; j++) {
					nextButton = (mdbButton)tr.getChildAt(j);
					if (nextButton == null) {
						break;
					}else {
						if (i == nRow) {
							if (j == nCol) {
								nextButton.setBackgroundColor(Color.GREEN);
								nextButton.setTextColor(Color.RED);
								// Only fills an empty selection, as left by refreshData, so the
								// cell a user clicked is not replaced.
								if (correctedCell  == null) {
									correctedCell  = nextButton;	
								}
							}else {
								nextButton.setBackgroundColor(Color.CYAN);
								nextButton.setTextColor(Color.RED);								
							}
						}else {
							nextButton.setBackgroundColor(Color.WHITE);
							nextButton.setTextColor(Color.BLACK);
						}
					}
				}
		}
	}

	/**
	 * Opens the help page for the formula editor in the same ShowHelp dialog used by the menu and
	 * the header cells.
	 */
	public void startShowHelpForCorrFormula() {
		AppHelper.itemForHelpAsset = "CorrFormula";
		FragmentManager fragmentManager = getFragmentManager();
		ShowHelp dialog = new ShowHelp();
		dialog.show(fragmentManager, "show help");
	}
	
    /**
     * The dialog is kept in mAlertDialog so that both its OK button and onPause can dismiss it. It
     * cannot be cancelled with back or an outside touch.
     */
    public void showWarning(String title,String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
         alertDialogBuilder.setTitle(title).setMessage(message);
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
    
	private void showYesNoDialog() {
		 FragmentManager fragmentManager = getFragmentManager();
		 YesNoDialogFragment yesnoDialog = new YesNoDialogFragment();
		 // Not cancelable, so the only way out is a yes or no answer, and each answer reaches
		 // onFinishYesNoDialog.
		 yesnoDialog.setCancelable(false);
		 yesnoDialog.setDialogTitle(getResources().getString(R.string.mnuDelField));
		 yesnoDialog.show(fragmentManager, "yes/no dialog");	
	}


	void updateColumnbarcode() {
		 // The edit kind is set before the thread starts, so MyHandler's barcode branch updates
		 // the icon when STOP arrives.
		 AppHelper.wait_for = Constants.WAIT_FOR_STRUCTURE_UPDATE_COLUMN_BARCODE;
		 Thread t = new Thread(new Runnable() {
			 public void run() {
				 DBAdapter 		db = null;
				 int 				prevOrientation;
				 try {
					 prevOrientation = getResources().getConfiguration().orientation;
					 if (prevOrientation == Configuration.ORIENTATION_LANDSCAPE) {
						 setRequestedOrientation(
								 ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					 } else if (prevOrientation == Configuration.ORIENTATION_PORTRAIT) {
						 setRequestedOrientation(
								 ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					 } else {
						 setRequestedOrientation(
								 ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
					 }
					 AppHelper.codeReturn = Constants.OK;
					 mHandler.sendEmptyMessage(Constants.START_PROGRESSDIALOG);
					 db = new DBAdapter(CorrStructure.this);
					 db.open();
					 // The new flag is stored as 1 or 0, matching the nonzero-is-true reading in
					 // refreshData.
					 db.updateStructureColumnBarcode(correctedCell.DataId, AppHelper.NewBooleanValueForStructure?1:0);
				 } catch (Exception e) {
					 AppHelper.codeReturn = Constants.SOMETHING_IS_WRONG;
					 AppHelper.textException = e.getMessage();
				 } finally {
					 if (db != null) db.close();
					 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					 mHandler.sendEmptyMessage(Constants.STOP_PROGRESSDIALOG);
				 }
			 }
		 });
		 t.start();
	}


	void updateColumnautocomplete() {
		 // The edit kind is set before the thread starts, so MyHandler reloads the grid
		 // afterwards; the new flag was stored by onCellLongClick.
		 AppHelper.wait_for = Constants.WAIT_FOR_STRUCTURE_UPDATE_COLUMN_AUTOCOMPLETE;
		 Thread t = new Thread(new Runnable() {
	        public void run() {
	        DBAdapter db = null;
	        int prevOrientation;
	        try {
								prevOrientation = getResources().getConfiguration().orientation;
								if (prevOrientation == Configuration.ORIENTATION_LANDSCAPE) {
									setRequestedOrientation(
							             ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
								} else if (prevOrientation == Configuration.ORIENTATION_PORTRAIT) {
									setRequestedOrientation(
						             ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
								} else {
									setRequestedOrientation(
								    ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
								}
								AppHelper.codeReturn = Constants.OK;
								mHandler.sendEmptyMessage(Constants.START_PROGRESSDIALOG);
	   				db = new DBAdapter(CorrStructure.this);
	   				db.open();
	   				db.updateStructureColumnAutocomplete(correctedCell.DataId, AppHelper.NewBooleanValueForStructure?1:0);  
	   				// When autocomplete is turned off, the shared source strings are emptied after
	   				// the database update succeeds.
	   				if (!AppHelper.NewBooleanValueForStructure) {
	   					AppHelper.CorrValueTextNewStringValue = "";
	   				   AppHelper.CorrValueTextNewStringValue1 = "";
	   				}
		        } catch (Exception e) {
		        	AppHelper.codeReturn = Constants.SOMETHING_IS_WRONG;
		        	AppHelper.textException = e.getMessage();
		        }
		        finally
					{
							if (db != null) db.close();
							setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR);
							mHandler.sendEmptyMessage(Constants.STOP_PROGRESSDIALOG);
						}
	        }});
		  t.start();
	}


	/**
	 * One worker serves every single-value edit. It chooses the database call from
	 * AppHelper.wait_for, which the dialog that collected the value had set, and a missing
	 * selection means no thread is started.
	 */
	void updateValue() {
		if (correctedCell == null) {
			return;
		}
		
		
		  Thread t = new Thread(new Runnable() {
	        public void run() {
	        DBAdapter db = null;
	        int prevOrientation;
	        try {
								prevOrientation = getResources().getConfiguration().orientation;
								if (prevOrientation == Configuration.ORIENTATION_LANDSCAPE) {
									setRequestedOrientation(
							             ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
								} else if (prevOrientation == Configuration.ORIENTATION_PORTRAIT) {
									setRequestedOrientation(
						             ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
								} else {
									setRequestedOrientation(
								    ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
								}
								AppHelper.codeReturn = Constants.OK;
								mHandler.sendEmptyMessage(Constants.START_PROGRESSDIALOG);
	   				db = new DBAdapter(CorrStructure.this);
	   				db.open();
	   				// The result fields are reset here, because textException doubles as the error
	   				// channel for the calls below.
	   				AppHelper.codeReturn = Constants.OK;
            		AppHelper.textException = "";
	   				if (AppHelper.wait_for == Constants.WAIT_FOR_STRUCTURE_UPDATE_COLUMN_TYPE) {
							// Type and formula updates return an error text, and an empty text
							// means success; the rename and source updates return nothing, so they
							// can only fail by throwing.
							AppHelper.textException = db.updateStructureColumnType(correctedCell.DataId,AppHelper.CorrValueTextNewLongValue,correctedCell.column_name,AppHelper.dbs_id,AppHelper.correctedCell_column_type,AppHelper.correctedCell_column_precision,AppHelper.for_value_number);
					} else if (AppHelper.wait_for == Constants.WAIT_FOR_STRUCTURE_UPDATE_NAME_DB) {
						int  retornedValue = db.updateDb(AppHelper.dbs_id,AppHelper.CorrValueTextNewStringValue);
						// A return of -1 from updateDb is reported as a duplicate database name.
						if (retornedValue == -1) {	
							AppHelper.textException = getString(R.string.dublicateName);
						}
					} else if (AppHelper.wait_for == Constants.WAIT_FOR_STRUCTURE_UPDATE_COLUMN_RUS_NAME) {
						db.updateStructureColumnRusName(correctedCell.DataId,AppHelper.CorrValueTextNewStringValue);
					} else if (AppHelper.wait_for == Constants.WAIT_FOR_STRUCTURE_UPDATE_COLUMN_FORMULA) {
						AppHelper.textException = db.updateStructureColumnFormula(correctedCell.DataId,correctedCell.column_name,AppHelper.dbs_id,AppHelper.lastSelectedColumnFormula,AppHelper.lastSelectedColumnFormulaRus,AppHelper.for_value_number);
					}else if (AppHelper.wait_for == Constants.WAIT_FOR_STRUCTURE_UPDATE_COLUMN_VALUE_FROM) {
						db.updateStructureColumnValueFrom(correctedCell.DataId,AppHelper.CorrValueTextNewStringValue,AppHelper.CorrValueTextNewStringValue1);
					}
	   				// Any non-empty error text becomes a failure code, so MyHandler shows a
	   				// warning instead of applying the change.
	   				if (AppHelper.textException.length()> 0) {
	   					AppHelper.codeReturn = Constants.SOMETHING_IS_WRONG;
	   				}
		        } catch (Exception e) {
		        	AppHelper.codeReturn = Constants.SOMETHING_IS_WRONG;
		        	AppHelper.textException = e.getMessage();
		        }
		        finally
					{
							if (db != null) db.close();
							mHandler.sendEmptyMessage(Constants.STOP_PROGRESSDIALOG);
							setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						}
	        }});
		  t.start();

	}


}
