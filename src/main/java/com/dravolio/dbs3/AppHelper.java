/*
 * Holds the shared state of the currently open database as public static fields, and moves column
 * settings between the structure table and memory. refresh2 clears per-database state through
 * reset2, loads the column list into DbStructure and picks defaults such as the sort column.
 * Filter, column-display and grouping settings each exist in two copies on every column: editors
 * work on the _tmp copy, the copy...ToTmp and copy...FromTmp pairs move values between the copies,
 * and the save methods write the committed copy back to the structure table. All methods read and
 * write the same static fields, so every caller shares one state.
 */
package com.dravolio.dbs3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

public class AppHelper {
 	public static int sdkVersion=17;
	public static String dataBaseRusName="";
	public static long dbs_id=0;

	/**
	 * Zero for the main table; refresh2 treats a positive value as a nested level and loads a
	 * parent column for it.
	 */
	public static long for_value_number=0;
	/**
	 * Column description read from the first structure row when for_value_number is above zero; it
	 * stays null otherwise, so each use here either checks it or runs only after that branch has
	 * set it.
	 */
	public static DbDescrColumn dbDescrParentColumn=null;
	/**
	 * Column descriptions of the open level, filled by refresh2 in order of column_number_sort
	 * then column_rus_name. Positions in this list are what columnsGroupBy1 and columnsSum1 hold,
	 * so reloading it makes those lists stale until refreshColumnsForAnal runs again.
	 */
	public static ArrayList<DbDescrColumn> DbStructure=new ArrayList<DbDescrColumn>();
	/**
	 * Name of the first column whose type is TYPE_COLUMN_LOCATION; empty when no such column was
	 * loaded.
	 */
	public static String NameColumnForLocation="";
	/**
	 * refresh2 only ever sets this to true and only reset2 sets it back, so once any qualifying
	 * column is found it stays true for the whole database.
	 */
	public static boolean isBarcodeForTextFields=false;
	public static boolean isPhoneNumber=false;
	public static String rusNameParentField="";
	public static boolean showRecords=true;
	public static int maxRecordsToShowInGrid=200;
	public static boolean showAll=true;
	public static String guid_main_row="";
	/**
	 * True when for_value_number is 0; refresh2 derives it, so a value set directly is overwritten
	 * on the next load.
	 */
	public static boolean mainTable=true;
	/**
	 * When refresh2 is given an empty sort name it falls back to the first column or, for a nested
	 * level showing all rows, to the parent column prefixed with d0.
	 */
	public static String column_sort_name="value01";
	public static String column_sort_asc="ASC"; //ASC or DESC;
	public static long column_sort_type=0;

	public static String correctedCell_column_rus_name="";
	public static String correctedCell_column_name="";
	public static long correctedCell_dataId=0;
	public static String correctedCell_guid="";
	public static boolean batchUpdating=false;
	public static String sqlForGridWhere="";
	public static boolean refreshAfterGoNextPrevious=false;
	public static boolean showRecordFromMap=false;
	public static String to_column_name="";
	public static String to_column_value="";


	public static int COLUMN_WIDTH=400;
	public static int wait_for=0;
	public static byte whatDelete=0;
	public static boolean backupAllDBs=true;
	public static boolean importFromDBs2=false;
	public static byte codeReturn=0;
	public static String textException="";
	public static float lastZoomForLocations=17.0F;
	public static float lastZoomForLocation=17.0F;
	public static double myLatitude=0;
	public static double myLongitude=0;
	public static String currentGuidForMap="";
	public static boolean lastClickedMarkerIsMyPlace=false;
	public static boolean CorrValueTextcorrNameDb=false;
	public static boolean CorrValueTextcorrNameField=false;
	public static boolean CorrValueTextmainTable=true;
	public static long CorrValueText_for_value_number=0;
	public static int StartCorrValueTextFor=0;
	public static boolean CorrValueTextsetAutoComplete=false;
	public static String CorrValueTexthintText="";
	public static boolean CorrValueTextshowTitle=true;
	public static String CorrValueTextdialogTitle="";
	public static String CorrValueTextOldStringValue="";
	public static String CorrValueTextNewStringValue="";
	public static String CorrValueTextNewStringValue1="";
	public static long CorrValueTextNewLongValue=0;
	public static double CorrValueTextNewDoubleValue=0;
	public static boolean CorrValueTextToSave=false;
	public static boolean photoChangedAndNotSaved=false;
	public static String nameFile="";
	public static int nRowForCorrPicture=0;
	public static int nRowForCorrPicture1=0;
	public static boolean locationChangedAndNotSaved=false;
	public static String langForHelp="";
	public static String itemForHelpAsset="";
	public static int scanStartFrom=0;
	public static int savedIdForSetFilter=0;
	public static boolean corrValueDateRunFromFilter=false;
	public static boolean corrValueRunFromFilterForParentColumn=false;
	/**
	 * Chooses which committed filter copy the filter methods use: false for the column_where_*
	 * fields plus the parent column, true for the column_where_anal_* fields. It must keep the
	 * same value across copyFilterToTmp, copyFilterFromTmp and saveSetFilterInDb for one edit.
	 */
	public static boolean filterForAnal=false;
	public static int selectWhat=0;
	public static byte corrStructureMoveUpDown=0;
	public static boolean NewBooleanValueForStructure=false;
	public static long correctedCell_column_type=0;
	public static long correctedCell_column_precision=0;
	public static String lastSelectedColumnFormula="";
	public static String lastSelectedColumnFormulaRus="";
	public static boolean corrStructureStartFromListDbs=false;
	public static byte yesNoRunForWhat=0;

	public static boolean allowReadContacts=false;
	public static boolean allowWriteContacts=false;

	public static String text1="";
	public static String text2="";
	public static long longValue=0;
	public static int intValue=0;
	public static boolean boolValue=false;
	public static boolean sendOnlyStructure=false;
	/**
	 * Highest column_anal_group found by refreshColumnsForAnal; 0 means no column groups.
	 */
	public static int maxNumberInGroupBy=0;
	/**
	 * DbStructure positions, one per group level that has a column, in level order.
	 */
	public static ArrayList<Integer> columnsGroupBy1=new ArrayList<>();
	/**
	 * DbStructure positions of columns with column_anal_sum set, filled only when some column
	 * groups.
	 */
	public static ArrayList<Integer> columnsSum1=new ArrayList<>();
	public static mdbButton currentCellForShowDbAnal=null;
	public static int currentCellForShowDbAnalnumberInStructure=0;
	public static boolean currentCellForShowDbAnalIsPercent=false;
	public static ArrayList<WorkSpaceForDb> chainWorkSpaceForDb=new ArrayList<>();

	public static char separatorCSV=',';

	public static boolean reversGeocoding=false;
	/**
	 * Returns the per-database fields to their start values, clearing DbStructure and the two
	 * analysis lists in place rather than replacing them. It leaves dataBaseRusName, dbs_id,
	 * for_value_number, showAll and other fields alone; refresh2 assigns those itself right after
	 * calling this. The picture row indexes become -1 here, not the 0 of their initializers.
	 */
	public static void reset2(){
		dbDescrParentColumn=null;
		DbStructure.clear();
		NameColumnForLocation="";
		isBarcodeForTextFields=false;
		isPhoneNumber=false;
		column_sort_name="value01";
		column_sort_asc="ASC";
		column_sort_type=0;
		correctedCell_dataId=0;
		correctedCell_column_name="";
		correctedCell_guid="";
		rusNameParentField="";
		to_column_name="";
		to_column_value="";
		nRowForCorrPicture=-1;
		nRowForCorrPicture1=-1;
		maxNumberInGroupBy=0;
		columnsGroupBy1.clear();
		columnsSum1.clear();

	}

	/**
	 * Empties only the _tmp filter copies of the parent column and every loaded column, whatever
	 * filterForAnal says; the committed filters change only when copyFilterFromTmp runs
	 * afterwards, so dropping the edit keeps them as they were.
	 */
	public static void clearFilter(){
		if (dbDescrParentColumn!=null) {
			dbDescrParentColumn.column_where_sign_tmp = "";
			dbDescrParentColumn.column_where_value_tmp = "";
			dbDescrParentColumn.column_where_date_day_sign_tmp = "";
			dbDescrParentColumn.column_where_date_day_value_tmp = 0;
			dbDescrParentColumn.column_where_date_month_sign_tmp = "";
			dbDescrParentColumn.column_where_date_month_value_tmp = 0;
			dbDescrParentColumn.column_where_date_year_sign_tmp = "";
			dbDescrParentColumn.column_where_date_year_value_tmp = 0;
		}
		for (int i=0;i<DbStructure.size();i++) {
			DbStructure.get(i).column_where_sign_tmp = "";
			DbStructure.get(i).column_where_value_tmp = "";
			DbStructure.get(i).column_where_date_day_sign_tmp = "";
			DbStructure.get(i).column_where_date_day_value_tmp = 0;
			DbStructure.get(i).column_where_date_month_sign_tmp = "";
			DbStructure.get(i).column_where_date_month_value_tmp = 0;
			DbStructure.get(i).column_where_date_year_sign_tmp = "";
			DbStructure.get(i).column_where_date_year_value_tmp = 0;
		}

	}
	/**
	 * Commits the edited _tmp filter into the copy chosen by filterForAnal. In analysis mode the
	 * parent column is skipped, so its filter is committed from here only outside that mode.
	 */
	public static void copyFilterFromTmp(){
		if (!filterForAnal) {
			if (dbDescrParentColumn != null) {
				dbDescrParentColumn.column_where_value = dbDescrParentColumn.column_where_value_tmp;
				dbDescrParentColumn.column_where_sign = dbDescrParentColumn.column_where_sign_tmp;
				dbDescrParentColumn.column_where_date_day_sign = dbDescrParentColumn.column_where_date_day_sign_tmp;
				dbDescrParentColumn.column_where_date_day_value = dbDescrParentColumn.column_where_date_day_value_tmp;
				dbDescrParentColumn.column_where_date_month_sign = dbDescrParentColumn.column_where_date_month_sign_tmp;
				dbDescrParentColumn.column_where_date_month_value = dbDescrParentColumn.column_where_date_month_value_tmp;
				dbDescrParentColumn.column_where_date_year_sign = dbDescrParentColumn.column_where_date_year_sign_tmp;
				dbDescrParentColumn.column_where_date_year_value = dbDescrParentColumn.column_where_date_year_value_tmp;
			}
			for (int i = 0; i < DbStructure.size(); i++) {
				DbStructure.get(i).column_where_value = DbStructure.get(i).column_where_value_tmp;
				DbStructure.get(i).column_where_sign = DbStructure.get(i).column_where_sign_tmp;
				DbStructure.get(i).column_where_date_day_sign = DbStructure.get(i).column_where_date_day_sign_tmp;
				DbStructure.get(i).column_where_date_day_value = DbStructure.get(i).column_where_date_day_value_tmp;
				DbStructure.get(i).column_where_date_month_sign = DbStructure.get(i).column_where_date_month_sign_tmp;
				DbStructure.get(i).column_where_date_month_value = DbStructure.get(i).column_where_date_month_value_tmp;
				DbStructure.get(i).column_where_date_year_sign = DbStructure.get(i).column_where_date_year_sign_tmp;
				DbStructure.get(i).column_where_date_year_value = DbStructure.get(i).column_where_date_year_value_tmp;
			}
		}else{
			for (int i = 0; i < DbStructure.size(); i++) {
				DbStructure.get(i).column_where_anal_value = DbStructure.get(i).column_where_value_tmp;
				DbStructure.get(i).column_where_anal_sign = DbStructure.get(i).column_where_sign_tmp;
				DbStructure.get(i).column_where_anal_date_day_sign = DbStructure.get(i).column_where_date_day_sign_tmp;
				DbStructure.get(i).column_where_anal_date_day_value = DbStructure.get(i).column_where_date_day_value_tmp;
				DbStructure.get(i).column_where_anal_date_month_sign = DbStructure.get(i).column_where_date_month_sign_tmp;
				DbStructure.get(i).column_where_anal_date_month_value = DbStructure.get(i).column_where_date_month_value_tmp;
				DbStructure.get(i).column_where_anal_date_year_sign = DbStructure.get(i).column_where_date_year_sign_tmp;
				DbStructure.get(i).column_where_anal_date_year_value = DbStructure.get(i).column_where_date_year_value_tmp;
			}
		}
	}
	/**
	 * Loads the committed filter chosen by filterForAnal into the _tmp copies before editing. Both
	 * modes fill the same _tmp fields, so switching filterForAnal between this call and
	 * copyFilterFromTmp would move one filter into the other set.
	 */
	public static void copyFilterToTmp(){
		if (!filterForAnal){

			if (dbDescrParentColumn!=null) {
				dbDescrParentColumn.column_where_value_tmp = dbDescrParentColumn.column_where_value;
				dbDescrParentColumn.column_where_sign_tmp = dbDescrParentColumn.column_where_sign;
				dbDescrParentColumn.column_where_date_day_sign_tmp = dbDescrParentColumn.column_where_date_day_sign;
				dbDescrParentColumn.column_where_date_day_value_tmp = dbDescrParentColumn.column_where_date_day_value;
				dbDescrParentColumn.column_where_date_month_sign_tmp = dbDescrParentColumn.column_where_date_month_sign;
				dbDescrParentColumn.column_where_date_month_value_tmp = dbDescrParentColumn.column_where_date_month_value;
				dbDescrParentColumn.column_where_date_year_sign_tmp = dbDescrParentColumn.column_where_date_year_sign;
				dbDescrParentColumn.column_where_date_year_value_tmp = dbDescrParentColumn.column_where_date_year_value;
			}
			for (int i=0;i<DbStructure.size();i++) {
				DbStructure.get(i).column_where_value_tmp = DbStructure.get(i).column_where_value;
				DbStructure.get(i).column_where_sign_tmp = DbStructure.get(i).column_where_sign;
				DbStructure.get(i).column_where_date_day_sign_tmp = DbStructure.get(i).column_where_date_day_sign;
				DbStructure.get(i).column_where_date_day_value_tmp = DbStructure.get(i).column_where_date_day_value;
				DbStructure.get(i).column_where_date_month_sign_tmp = DbStructure.get(i).column_where_date_month_sign;
				DbStructure.get(i).column_where_date_month_value_tmp = DbStructure.get(i).column_where_date_month_value;
				DbStructure.get(i).column_where_date_year_sign_tmp = DbStructure.get(i).column_where_date_year_sign;
				DbStructure.get(i).column_where_date_year_value_tmp = DbStructure.get(i).column_where_date_year_value;
			}
		}else{

			for (int i=0;i<DbStructure.size();i++) {
				DbStructure.get(i).column_where_value_tmp = DbStructure.get(i).column_where_anal_value;
				DbStructure.get(i).column_where_sign_tmp = DbStructure.get(i).column_where_anal_sign;
				DbStructure.get(i).column_where_date_day_sign_tmp = DbStructure.get(i).column_where_anal_date_day_sign;
				DbStructure.get(i).column_where_date_day_value_tmp = DbStructure.get(i).column_where_anal_date_day_value;
				DbStructure.get(i).column_where_date_month_sign_tmp = DbStructure.get(i).column_where_anal_date_month_sign;
				DbStructure.get(i).column_where_date_month_value_tmp = DbStructure.get(i).column_where_anal_date_month_value;
				DbStructure.get(i).column_where_date_year_sign_tmp = DbStructure.get(i).column_where_anal_date_year_sign;
				DbStructure.get(i).column_where_date_year_value_tmp = DbStructure.get(i).column_where_anal_date_year_value;
			}
		}

	}
	/**
	 * Shows or hides every column in the _tmp copy. Hiding also turns off sum and percent, while
	 * showing leaves them as they were; nothing is committed until copySetColumnsFromTmp.
	 */
	public static void checkSetColumns( boolean check){
        for (int i=0;i<DbStructure.size();i++) {
            DbStructure.get(i).column_visible_tmp=check;
            if (!check){
				DbStructure.get(i).column_sum_tmp=false;
				DbStructure.get(i).column_percent_tmp=false;
			}
        }
	}
	/**
	 * Resets the _tmp analysis settings of every column; group 0 is the value
	 * refreshColumnsForAnal treats as taking no part in grouping.
	 */
	public static void clearSetAnalTmp(){
	    for (int i=0;i<DbStructure.size();i++) {
            DbStructure.get(i).column_anal_group_tmp=0;
            DbStructure.get(i).column_anal_sum_tmp=false;
            DbStructure.get(i).column_anal_count_tmp=false;
            DbStructure.get(i).column_anal_percent_sum_tmp=false;
            DbStructure.get(i).column_anal_percent_count_tmp=false;
        }
	}
	/**
	 * Commits visibility, sum and percent from the _tmp copy; neither save method in this class
	 * writes these three settings to the database.
	 */
	public static void copySetColumnsFromTmp(){
        for (int i=0;i<DbStructure.size();i++) {
            DbStructure.get(i).column_visible = DbStructure.get(i).column_visible_tmp;
            DbStructure.get(i).column_sum = DbStructure.get(i).column_sum_tmp;
            DbStructure.get(i).column_percent = DbStructure.get(i).column_percent_tmp;
        }
	}
	/**
	 * Copies committed visibility, sum and percent into the _tmp copy so an editor starts from the
	 * current settings.
	 */
	public static void copySetColumnsToTmp(){
        for (int i=0;i<DbStructure.size();i++) {
            DbStructure.get(i).column_visible_tmp = DbStructure.get(i).column_visible;
            DbStructure.get(i).column_sum_tmp = DbStructure.get(i).column_sum;
            DbStructure.get(i).column_percent_tmp = DbStructure.get(i).column_percent;
        }
	}
	/**
	 * Commits the analysis settings; refreshColumnsForAnal reads these committed values, so it has
	 * to run after this for the index lists to follow, and saveSetAnalInDb persists them.
	 */
	public static void copySetAnalFromTmp(){
	    for (int i=0;i<DbStructure.size();i++) {
            DbStructure.get(i).column_anal_group = DbStructure.get(i).column_anal_group_tmp;
            DbStructure.get(i).column_anal_sum = DbStructure.get(i).column_anal_sum_tmp;
            DbStructure.get(i).column_anal_count = DbStructure.get(i).column_anal_count_tmp;
            DbStructure.get(i).column_anal_percent_sum = DbStructure.get(i).column_anal_percent_sum_tmp;
            DbStructure.get(i).column_anal_percent_count = DbStructure.get(i).column_anal_percent_count_tmp;
        }
	}
	public static void copySetAnalToTmp(){
	    for (int i=0;i<DbStructure.size();i++) {
            DbStructure.get(i).column_anal_group_tmp = DbStructure.get(i).column_anal_group;
            DbStructure.get(i).column_anal_sum_tmp = DbStructure.get(i).column_anal_sum;
            DbStructure.get(i).column_anal_count_tmp = DbStructure.get(i).column_anal_count;
            DbStructure.get(i).column_anal_percent_sum_tmp = DbStructure.get(i).column_anal_percent_sum;
            DbStructure.get(i).column_anal_percent_count_tmp = DbStructure.get(i).column_anal_percent_count;
        }
	}
	/**
	 * Rebuilds the grouping and sum index lists from the committed column_anal_group and
	 * column_anal_sum values. Example: groups 0, 2, 1, 2 give maxNumberInGroupBy 2 and
	 * columnsGroupBy1 [2, 1], the first column on level 1 then the first on level 2; the later
	 * column with group 2 is ignored. A level with no column is skipped, so the list can be
	 * shorter than the highest level.
	 */
	public static void refreshColumnsForAnal(){
    	columnsGroupBy1.clear();
		maxNumberInGroupBy=0;
		for (int i=0;i<DbStructure.size();i++) {
			if (DbStructure.get(i).column_anal_group > maxNumberInGroupBy){
				// The group number is stored as long and narrowed to int here.
				maxNumberInGroupBy=(int)DbStructure.get(i).column_anal_group;
			}
		}
		// for each group level, the first column assigned to it
		for (int i=1;i<=maxNumberInGroupBy;i++) {
			for (int i1=0;i1<DbStructure.size();i1++) {
				if (DbStructure.get(i1).column_anal_group==i){
					columnsGroupBy1.add(i1);
					break;
				}
			}
        }
    	columnsSum1.clear();
		// Sum columns are collected only when some column groups; with no grouping columnsSum1
		// stays empty even when sums are ticked.
		if (maxNumberInGroupBy>0) {
			for (int i1 = 0; i1 < DbStructure.size(); i1++) {
				if (DbStructure.get(i1).column_anal_sum) {
					columnsSum1.add(i1);
				}
			}
		}
	}
	/**
	 * Writes the committed analysis settings of each loaded column to its structure row, matched
	 * by structureId. Booleans are stored as 1 or 0, which refresh2 reads back with a non-zero
	 * test. The connection is closed in finally even when an update throws, and the exception is
	 * passed on.
	 */
	public static void saveSetAnalInDb(Context context) throws Exception{
		ContentValues cv;
		DBAdapter db=null;
		try {
			db =new DBAdapter(context);
			db.open();
			cv= new ContentValues();
			for (int i=0;i<DbStructure.size();i++) {
				// One ContentValues is reused for all columns, so it is emptied before each row.
				cv.clear();
				cv.put("column_anal_group", DbStructure.get(i).column_anal_group);
				cv.put("column_anal_sum", DbStructure.get(i).column_anal_sum ? 1:0);
				cv.put("column_anal_count", DbStructure.get(i).column_anal_count ? 1:0);
				cv.put("column_anal_percent_sum", DbStructure.get(i).column_anal_percent_sum ? 1:0);
				cv.put("column_anal_percent_count", DbStructure.get(i).column_anal_percent_count ? 1:0);
				db.db.update("structure", cv, "_id=?", new String[]{String.valueOf(DbStructure.get(i).structureId)});
			}
		}catch (Exception e) {
			throw e;
		}
		finally {
			if (db!=null) db.close();
		}
	}

	/**
	 * Opens the database, resets per-database state and reloads it for one level: the database id,
	 * the parent column when for_value_number is above zero, every column's settings and filters,
	 * the location column name, the barcode and phone flags and a default sort column. Callers
	 * pass back every value they want kept, since reset2 has just cleared them. Both the cursor
	 * and the connection are closed in finally, and any failure is thrown on.
	 */
	public static void refresh2(Context context, String new_dataBaseRusName, long new_dbs_id,
								long new_for_value_number, boolean new_show_all, String new_guid_main_row,
								String new_rusNameParentField,
								long new_correctedCell_dataId, String new_correctedCell_column_name,
								String new_correctedCell_guid,String new_to_column_rus_name, String new_to_column_value,
								int new_nRowForCorrPicture, int new_nRowForCorrPicture1,
								String new_column_sort_name, String new_column_sort_asc,
								long new_column_sort_type) throws Exception{
		DBAdapter db=null;
		Cursor cursor = null;
		DbDescrColumn column;
		try {
			db=new DBAdapter(context);
			db.open();
			reset2();
			dataBaseRusName=new_dataBaseRusName;
			// A non-positive id means the caller knows only the name, so the id is looked up by
			// it; only in this case is to_column_name resolved from new_to_column_rus_name,
			// otherwise it stays empty from reset2 and new_to_column_value is dropped.
			if (new_dbs_id<=0) {
				dbs_id=db.getDbsId(new_dataBaseRusName);
				to_column_name=db.get_column_name(dbs_id, 0, new_to_column_rus_name);
				to_column_value=new_to_column_value;
			}else{
				dbs_id=new_dbs_id;
			}
			for_value_number=new_for_value_number;
			showAll=new_show_all;
			guid_main_row=new_guid_main_row;
			// Any non-zero value, negative included, marks a nested level; only positive values
			// load a parent column below.
			mainTable=new_for_value_number==0;
			rusNameParentField=new_rusNameParentField;
			correctedCell_column_name=new_correctedCell_column_name;
			correctedCell_dataId=new_correctedCell_dataId;
			correctedCell_guid=new_correctedCell_guid;
			nRowForCorrPicture=new_nRowForCorrPicture;
			nRowForCorrPicture1=new_nRowForCorrPicture1;
			column_sort_name=new_column_sort_name;
			column_sort_asc=new_column_sort_asc;
			column_sort_type=new_column_sort_type;
			if (for_value_number>0) {
				mainTable=false;

				// The parent description comes from a query that passes 0 where the column query
				// below passes for_value_number; it reads the first row, so it relies on that
				// query returning at least one row.
				cursor = db.getStructure(dbs_id,
						" order by column_number_sort,column_rus_name", true, 0, false);
				cursor.moveToFirst();
				dbDescrParentColumn = new DbDescrColumn(cursor.getLong(cursor.getColumnIndex("_id")),
						cursor.getString(cursor.getColumnIndex("column_name")),
						cursor.getLong(cursor.getColumnIndex("column_type")),
						cursor.getLong(cursor.getColumnIndex("column_precision")),
						cursor.getString(cursor.getColumnIndex("column_rus_name")),
						cursor.getLong(cursor.getColumnIndex("column_number_sort")),
						cursor.getLong(cursor.getColumnIndex("barcode")),
						cursor.getString(cursor.getColumnIndex("column_formula")),
						cursor.getLong(cursor.getColumnIndex("column_autocomplete")),
						cursor.getString(cursor.getColumnIndex("column_value_from_db")),
						cursor.getString(cursor.getColumnIndex("column_value_from_column")));
				// Only the plain filter is read for the parent column; its analysis filter and
				// display settings are not loaded.
				dbDescrParentColumn.column_where_value = cursor.getString(cursor.getColumnIndex("column_where_value"));
				dbDescrParentColumn.column_where_sign = cursor.getString(cursor.getColumnIndex("column_where_sign"));
				dbDescrParentColumn.column_where_date_day_sign = cursor.getString(cursor.getColumnIndex("column_where_date_day_sign"));
				// Date parts are stored as long and narrowed to int.
				dbDescrParentColumn.column_where_date_day_value = (int) cursor.getLong(cursor.getColumnIndex("column_where_date_day_value"));
				dbDescrParentColumn.column_where_date_month_sign = cursor.getString(cursor.getColumnIndex("column_where_date_month_sign"));
				dbDescrParentColumn.column_where_date_month_value = (int) cursor.getLong(cursor.getColumnIndex("column_where_date_month_value"));
				dbDescrParentColumn.column_where_date_year_sign = cursor.getString(cursor.getColumnIndex("column_where_date_year_sign"));
				dbDescrParentColumn.column_where_date_year_value = (int) cursor.getLong(cursor.getColumnIndex("column_where_date_year_value"));
				// Closed here because the variable is reused for the next query below, and the
				// finally block only closes whatever cursor it holds last.
				cursor.close();
				// The parent column's barcode sets the flag whatever its type, unlike the check on
				// this level's columns below.
				if (dbDescrParentColumn.column_barcode > 0) {
					AppHelper.isBarcodeForTextFields = true;
				}
				if (dbDescrParentColumn.column_type==Constants.TYPE_COLUMN_PHONE_NUMBER){
					AppHelper.isPhoneNumber=true;
				}

			}

			cursor = db.getStructure(dbs_id," order by column_number_sort,column_rus_name", true, for_value_number, false);

			int countFields=cursor.getCount();
			// Rows are visited by position; an empty result leaves DbStructure empty, and then no
			// sort default can be chosen.
			for (int i=0;i<countFields;i++){
				cursor.moveToPosition(i);
				column = new DbDescrColumn(cursor.getLong(cursor.getColumnIndex("_id")),
						cursor.getString(cursor.getColumnIndex("column_name")),
						cursor.getLong(cursor.getColumnIndex("column_type")),
						cursor.getLong(cursor.getColumnIndex("column_precision")),
						cursor.getString(cursor.getColumnIndex("column_rus_name")),
						cursor.getLong(cursor.getColumnIndex("column_number_sort")),
						cursor.getLong(cursor.getColumnIndex("barcode")),
						cursor.getString(cursor.getColumnIndex("column_formula")),
						cursor.getLong(cursor.getColumnIndex("column_autocomplete")),
						cursor.getString(cursor.getColumnIndex("column_value_from_db")),
						cursor.getString(cursor.getColumnIndex("column_value_from_column")));

				// Flags are stored as numbers and any non-zero value counts as true, matching the
				// 1 or 0 written by saveSetAnalInDb.
				column.column_visible=cursor.getLong(cursor.getColumnIndex("column_visible"))!=0;
				column.column_sum=cursor.getLong(cursor.getColumnIndex("column_sum"))!=0;
				column.column_percent=cursor.getLong(cursor.getColumnIndex("column_percent"))!=0;
				column.column_where_value=cursor.getString(cursor.getColumnIndex("column_where_value"));
				column.column_where_sign=cursor.getString(cursor.getColumnIndex("column_where_sign"));
				column.column_where_date_day_sign=cursor.getString(cursor.getColumnIndex("column_where_date_day_sign"));
				column.column_where_date_day_value=(int)cursor.getLong(cursor.getColumnIndex("column_where_date_day_value"));
				column.column_where_date_month_sign=cursor.getString(cursor.getColumnIndex("column_where_date_month_sign"));
				column.column_where_date_month_value=(int)cursor.getLong(cursor.getColumnIndex("column_where_date_month_value"));
				column.column_where_date_year_sign=cursor.getString(cursor.getColumnIndex("column_where_date_year_sign"));
				column.column_where_date_year_value=(int)cursor.getLong(cursor.getColumnIndex("column_where_date_year_value"));

				// The analysis filter is a second, independent set on each column, used when
				// filterForAnal is true.
				column.column_where_anal_value=cursor.getString(cursor.getColumnIndex("column_where_anal_value"));
				column.column_where_anal_sign=cursor.getString(cursor.getColumnIndex("column_where_anal_sign"));
				column.column_where_anal_date_day_sign=cursor.getString(cursor.getColumnIndex("column_where_anal_date_day_sign"));
				column.column_where_anal_date_day_value=(int)cursor.getLong(cursor.getColumnIndex("column_where_anal_date_day_value"));
				column.column_where_anal_date_month_sign=cursor.getString(cursor.getColumnIndex("column_where_anal_date_month_sign"));
				column.column_where_anal_date_month_value=(int)cursor.getLong(cursor.getColumnIndex("column_where_anal_date_month_value"));
				column.column_where_anal_date_year_sign=cursor.getString(cursor.getColumnIndex("column_where_anal_date_year_sign"));
				column.column_where_anal_date_year_value=(int)cursor.getLong(cursor.getColumnIndex("column_where_anal_date_year_value"));


				// Group level of the column; refreshColumnsForAnal turns these into
				// columnsGroupBy1, and 0 means no grouping.
				column.column_anal_group=cursor.getLong(cursor.getColumnIndex("column_anal_group"));
				column.column_anal_sum=cursor.getLong(cursor.getColumnIndex("column_anal_sum"))!=0;
				column.column_anal_count=cursor.getLong(cursor.getColumnIndex("column_anal_count"))!=0;
				column.column_anal_percent_sum=cursor.getLong(cursor.getColumnIndex("column_anal_percent_sum"))!=0;
				column.column_anal_percent_count=cursor.getLong(cursor.getColumnIndex("column_anal_percent_count"))!=0;

				DbStructure.add(column);

				// Only the first location column is kept; reset2 emptied the name, so one from an
				// earlier database cannot remain.
				if (NameColumnForLocation.length()==0) {
					if (column.column_type==Constants.TYPE_COLUMN_LOCATION){
						NameColumnForLocation=column.column_name;
					}
				}
				// On this level a barcode marks text fields only when the column type is 0. The
				// parent column above sets the same flag whatever its type.
				if (cursor.getLong(cursor.getColumnIndex("barcode")) > 0){
					if (column.column_type==Constants.TYPE_COLUMN_TEXT) {
						AppHelper.isBarcodeForTextFields = true;
					}
				}
				if (cursor.getLong(cursor.getColumnIndex("column_type"))==Constants.TYPE_COLUMN_PHONE_NUMBER){
					AppHelper.isPhoneNumber=true;
				}
			}
			// An empty sort name means no saved sort was passed, so one is chosen. Example:
			// for_value_number 5 with showAll true and a parent column named value03 gives
			// d0.value03 with that column's type; otherwise the first loaded column's name and
			// type are used.
			if (column_sort_name.isEmpty()){
				column_sort_asc="ASC"; // ASC or DESC
				if (for_value_number>0 && showAll) {

					// The parent column is not null here, because for_value_number above zero
					// always ran the branch that sets it; the size check only requires loaded
					// columns to exist.
					if (DbStructure.size()>0) {
						column_sort_name="d0." + dbDescrParentColumn.column_name;
						column_sort_type=dbDescrParentColumn.column_type;

					}
				}else{
					if (DbStructure.size()>0) {
						column_sort_name=DbStructure.get(0).column_name;
						column_sort_type=DbStructure.get(0).column_type;
					}
				}
			}
		}catch (Exception e) {
			throw e;
		}
		finally {
			if (cursor!=null && !cursor.isClosed()) cursor.close();
			if (db!=null) db.close();
		}
	}
	/**
	 * Writes the committed filter chosen by filterForAnal to the structure rows, so
	 * copyFilterFromTmp must run first or the old committed values are saved again. The parent row
	 * is written only outside analysis mode and when a nested level shows all rows, while refresh2
	 * reads its filter back whenever for_value_number is above zero.
	 */
	public static void saveSetFilterInDb(Context context) throws Exception{
		ContentValues cv;
		DBAdapter db=null;
		try {
			db =new DBAdapter(context);
			db.open();
			cv= new ContentValues();
			if (!filterForAnal && dbDescrParentColumn != null && for_value_number > 0 && showAll) {
				cv.clear();
				cv.put("column_where_value", dbDescrParentColumn.column_where_value);
				cv.put("column_where_sign", dbDescrParentColumn.column_where_sign);
				cv.put("column_where_date_day_sign", dbDescrParentColumn.column_where_date_day_sign);
				cv.put("column_where_date_day_value", dbDescrParentColumn.column_where_date_day_value);
				cv.put("column_where_date_month_sign", dbDescrParentColumn.column_where_date_month_sign);
				cv.put("column_where_date_month_value", dbDescrParentColumn.column_where_date_month_value);
				cv.put("column_where_date_year_sign", dbDescrParentColumn.column_where_date_year_sign);
				cv.put("column_where_date_year_value", dbDescrParentColumn.column_where_date_year_value);
				db.db.update("structure", cv, "_id=?", new String[]{String.valueOf(dbDescrParentColumn.structureId)});

			}
			for (int i = 0; i < DbStructure.size(); i++) {
				// The two modes put different keys, so clearing keeps one mode's keys out of the
				// other's update; each update writes only the chosen set and leaves the other
				// set's columns in the row untouched.
				cv.clear();
                if (!filterForAnal){
					cv.put("column_where_value", DbStructure.get(i).column_where_value);
					cv.put("column_where_sign", DbStructure.get(i).column_where_sign);
					cv.put("column_where_date_day_sign", DbStructure.get(i).column_where_date_day_sign);
					cv.put("column_where_date_day_value", DbStructure.get(i).column_where_date_day_value);
					cv.put("column_where_date_month_sign", DbStructure.get(i).column_where_date_month_sign);
					cv.put("column_where_date_month_value", DbStructure.get(i).column_where_date_month_value);
					cv.put("column_where_date_year_sign", DbStructure.get(i).column_where_date_year_sign);
					cv.put("column_where_date_year_value", DbStructure.get(i).column_where_date_year_value);
				}else{
					cv.put("column_where_anal_value", DbStructure.get(i).column_where_anal_value);
					cv.put("column_where_anal_sign", DbStructure.get(i).column_where_anal_sign);
					cv.put("column_where_anal_date_day_sign", DbStructure.get(i).column_where_anal_date_day_sign);
					cv.put("column_where_anal_date_day_value", DbStructure.get(i).column_where_anal_date_day_value);
					cv.put("column_where_anal_date_month_sign", DbStructure.get(i).column_where_anal_date_month_sign);
					cv.put("column_where_anal_date_month_value", DbStructure.get(i).column_where_anal_date_month_value);
					cv.put("column_where_anal_date_year_sign", DbStructure.get(i).column_where_anal_date_year_sign);
					cv.put("column_where_anal_date_year_value", DbStructure.get(i).column_where_anal_date_year_value);
				}
				db.db.update("structure", cv, "_id=?", new String[]{String.valueOf(DbStructure.get(i).structureId)});
			}
		}catch (Exception e) {
			throw e;
		}
		finally {
			if (db!=null) db.close();
		}
	}
}
