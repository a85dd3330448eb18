/*
 * Holds process-wide state for the app: a static instance set in onCreate, storage path strings,
 * import settings and two record lists. refreshListRecords asks createSQLforSelData for a SELECT
 * built from the static AppHelper fields, runs it through DBAdapter, and fills one of the two
 * lists with a KeyFieldsForRecord per row. createSQLforSelData picks one of five query shapes on
 * table data1 from mainTable, showAll and dataId. As side effects it writes
 * AppHelper.sqlForGridWhere and AppHelper.boolValue. getInstance returns null until onCreate has
 * run.
 */
package com.dravolio.dbs3;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class MyDBsApp extends Application {

	/**
	 * Assigned in onCreate, so static callers of getInstance must not run before the Application
	 * is created.
	 */
	private static MyDBsApp sInstance = null;
	/**
	 * Relative to the external storage root and joined to it by plain string concatenation in
	 * getPathDirDb, which is why it keeps both the leading and trailing slash.
	 */
	public String pathMyDBsFile="/MyDBs_Data/";//путь в хранилище, которое смонтировано
	public String pathImportFile="";//путь, где мы выбрали в прошлый раз файл для импорта
	public String pathRestoreFile="";//путь, где мы выбрали в прошлый раз файл для восстановления
	public String pathBackupFile="";//путь, куда бек-апим
	public String  pathExportCSVFile="";//путь, куда делаем FILE CSV
	public String pathImportCSVFile="";//путь, откуда импортируем CSV
	
	public String pathSaveSelectionDbFile="";//путь, куда сохраняем выборку в базу
	public String pathImportSelectionFromDbFile="";//путь, откуда импортируем выборку из базы
    /**
     * Options for importing one database; the constructor starts every import flag as false, so
     * callers switch on only the options they want.
     */
    public static class ImportDbSettings{
     	public String importDbName;
     	public long importDbId=0;//ID-шник записи, которая используется для импорта 
     	public long dstDbId=0;//ID-шник записи, в которую идет импорт
     	public boolean importDbIsNew=false;
     	public boolean importNewDbStructure=false;
     	public boolean importNewDbData=false;
     	public boolean importDbAddNewFields=false;
     	public boolean importDbChangeOldRecords=false;
     	public boolean importDbAddNewRecords=false;
     	public ImportDbSettings(long idImportDb,String nameImportDb,boolean isNewDb,long ndstDbId ) {
     		importDbName=nameImportDb;
     		importDbId=idImportDb;
     		importNewDbStructure=false;
     		importNewDbData=false;
     		importDbAddNewFields=false;
     		importDbChangeOldRecords=false;
     		importDbAddNewRecords=false;
     		importDbIsNew=isNewDb;
     		dstDbId=ndstDbId;
     	}
    } 
	/**
	 * Created in onCreate; it stays null before that.
	 */
	public ArrayList<ImportDbSettings> importDbsSettings;
	/**
	 * Filled by refreshListRecords when AppHelper.for_value_number is 0; mListRecords takes every
	 * other level, and each refresh clears only the list it is about to fill.
	 */
	public ArrayList<KeyFieldsForRecord> mListRecords0=new ArrayList<KeyFieldsForRecord>();//данные записи
	public ArrayList<KeyFieldsForRecord> mListRecords = new ArrayList<KeyFieldsForRecord>();//данные записи
	boolean mIsTablet=false;
	
	public static MyDBsApp getInstance(){
		return sInstance;
	}
	@Override
	public void onCreate() {		
		super.onCreate();
		AppHelper.sdkVersion=Build.VERSION.SDK_INT;
    	sInstance = this;
    	importDbsSettings=new ArrayList<ImportDbSettings>();    
	}
	
	@Override
    public void onTerminate() {
        // это событие не будет вызываться в реальном, работающем устройстве
        super.onTerminate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * For example, a storage root of "/sdcard" gives "/sdcard/MyDBs_Data/", and callers append a
     * file name directly.
     */
    public String getPathDirDb(){
    	return Environment.getExternalStorageDirectory()+pathMyDBsFile;
    }  

    // копирует файл базы из каталога данных в корень внешнего хранилища
    void copyFileDbToSD() throws Exception {
        InputStream myInput;
        OutputStream myOutput;
        try{
        	String pathMyDoc=getPathDirDb();
        	File fileDb= new File(pathMyDoc +"MyDBs");
        	File fileSD = new File(Environment.getExternalStorageDirectory(), "MyDBs");
            myInput = new FileInputStream(fileDb); 
            myOutput = new FileOutputStream(fileSD);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop.
            while ((length = myInput.read(buffer))>0){
                myOutput.write(buffer, 0, length);
            }
            myInput.close();
            myOutput.close();
        }
        catch (Exception e){
          throw e;
      	}
    }
    
      /**
       * Reloads the record list for the current AppHelper.dbs_id and level; each row becomes a
       * KeyFieldsForRecord holding its guid, _id and the text of the first visible column.
       */
      public void refreshListRecords(
    		Context context
    		) {
    		String column1Name="";
    	  
    		  String sqlData="";
    		  // Level 0 is the main table and goes to mListRecords0; any other level goes to
    		  // mListRecords.
    		  if (AppHelper.for_value_number==0){
    			  mListRecords0.clear();
    		  }
    		  else{
    			  mListRecords.clear();
    		  }    		  
    		 
    		  DBAdapter dbData = null;
      			  Cursor cursorData = null;
      			  
  	    		  try{  		
		    	      boolean selOnlyGUID=false;	    	        
		    	      // dataId 0 asks for a list, not a single row, and onlyVisibleColumns false
		    	      // keeps every column in the select list, including the one chosen below as
		    	      // the label.
		    	      sqlData=getInstance().createSQLforSelData( 
		    	    		  AppHelper.dbs_id,
		    	    		  AppHelper.for_value_number,
		    	    		  AppHelper.mainTable,    	    		  
		    	    		  AppHelper.showAll,
		    	    		  AppHelper.guid_main_row /*guid_main_row*/,
		    	    		  false/*forMap*/,
		    	    		  0 /*dataId*/,
		    	    		  true /*useFilter*/,
		    	    		  false /* onlyVisibleColumns*/,
		    	    		  selOnlyGUID /*selOnlyGUID*/
		    	    		  );	    	      
	    		  dbData = new DBAdapter(this);
	        	  dbData.open();		
		    	  cursorData =dbData.getCustomCursor(sqlData);
		    	  
	    	      //работаем с полученными данными		    	  
	    	      int countfields=AppHelper.DbStructure.size();
	    	      for (int j = 0; j < countfields; j++) {
	    	    	  if(AppHelper.DbStructure.get(j).column_visible){
	    	    		  column1Name=AppHelper.DbStructure.get(j).column_name;
	    	    		  break;
	    	    	  }
	    	      }
	    	      String strValue="";
			    	  for ( int i = 0; i < cursorData.getCount(); i++ ) {
			    		  cursorData.moveToPosition ( i );	
				    		  // "_id" and "guid" exist in every non-map query shape, because the
				    		  // join shapes alias the child's columns back to these names.
				    		  long dataId = cursorData.getLong( cursorData.getColumnIndex("_id"));
				    		  String guid_main_row0 = cursorData.getString( cursorData.getColumnIndex("guid"));
				    		  if (column1Name.isEmpty()){
				    			  strValue="";
				    		  }
				    		  else{
				    			  strValue=cursorData.getString( cursorData.getColumnIndex( column1Name));
				    		  }
				    		  if(AppHelper.for_value_number==0){	
					    		  KeyFieldsForRecord krecord0=new KeyFieldsForRecord(guid_main_row0,AppHelper.dbs_id,AppHelper.for_value_number,dataId,strValue);				    		
					    		  mListRecords0.add(krecord0);	
				    		  }
				    		  else{
					    		  KeyFieldsForRecord krecord=new KeyFieldsForRecord(guid_main_row0,AppHelper.dbs_id,AppHelper.for_value_number,dataId,strValue);				    		
					    		  mListRecords.add(krecord);	
				    		  }
			    	  }
	    	  } catch (Exception exSql) {
	    		  Toast.makeText(context, exSql.getMessage(), Toast.LENGTH_SHORT).show();    		  
	    	  } finally {
	    		  // Cursor and adapter are closed in finally, so they are released on both the
	    		  // success and the failure path.
	    		  if(cursorData!= null && !cursorData.isClosed()){
	    			  cursorData.close();
	    		  }
	    		  if(dbData!=null){
	    			  dbData.close();
	    		  }    		 		 
			  }
      }
      /**
       * Builds the SELECT text only; nothing here touches the database.
       */
      public String createSQLforSelData(
    		  long dbs_id,
    		  long for_value_number,
    		  boolean mainTable,    		  
    		  boolean showAll,
    		  String guid_main_row,
    		  boolean forMap,
    		  long dataId,
    		  boolean useFilter,
    		  boolean onlyVisibleColumns,
    		  boolean selOnlyGUID
    		  
    		  ){
	      String sql="";
	      String sqlwhere="";
	      // Only the main-table list branch sets this again, so after any other branch it stays
	      // empty.
	      AppHelper.sqlForGridWhere="";
	      int j;
	      int countfields=AppHelper.DbStructure.size();
	      // Main-table list: rows of this database with for_value_number 0.
	      if(mainTable && dataId<=0){
	    	  sql+="select ";
	    	  
	    	  // Map mode selects only the first structure column, the location column, _id and
	    	  // guid.
	    	  if (forMap==true){
	    		  sql+=AppHelper.DbStructure.get(0).column_name;
	    		  sql+=",";
	    		  sql+=AppHelper.NameColumnForLocation;		    		  
	    		  sql+=",_id,guid";		    		   
	    	  }
	    	  else{
	    		  // boolValue is reset to false only here; the other branches only ever raise it
	    		  // to true, so there it can keep an earlier true.
	    		  AppHelper.boolValue=false;
	    		  sql+="_id,guid";		    	
	    		  if(!selOnlyGUID){
	    			  // Each column adds two items, its value and its "r" companion; columns a and
	    			  // b give "_id,guid,a,ar,b,br,guid_main_row".
	    			  for(j=1;j<=countfields;j++){		    			  
	    				  	DbDescrColumn cf=AppHelper.DbStructure.get(j-1);
				    		if(onlyVisibleColumns && !cf.column_visible){
				    			continue;
				    		}
				    		sql+=",";
				    		sql+=cf.column_name;
				    		sql+=",";
				    		sql+=cf.column_name+"r";
				    		if(cf.column_type==Constants.TYPE_COLUMN_CALC){/*DBS_cards*/
				    			AppHelper.boolValue=true;
				    		}
	    			  }
	    			  sql+=",guid_main_row";
	    		  }
	    	  }
	    	  sql+=" from data1";
	    	  sql+=" where ";
	    	  sqlwhere+="dbs_id="+String.valueOf(dbs_id);
	    	  // Fixed at 0 here; the for_value_number argument is not used in this branch.
	    	  sqlwhere+=" and for_value_number="+"0";
	    	  if(useFilter){
	    		  sqlwhere+=SomeUsefulFunctions.createSqlWhere(true,false);//без имени таблицы
	    	  }
	    	  sql+=sqlwhere;
	    	  AppHelper.sqlForGridWhere=sqlwhere;
	    	  
	    	  // Numeric, calc and table types sort on the "r" column, and text, phone and web
	    	  // types on the "u" column; any other type sorts on the plain column. An integer
	    	  // column c3 gives " order by c3r " followed by column_sort_asc as stored.
	    	  if(!AppHelper.column_sort_name.isEmpty()){
		    	  sql+=" order by ";
		    	  sql+=AppHelper.column_sort_name;
		    	  if(AppHelper.column_sort_type==Constants.TYPE_COLUMN_INTEGER || AppHelper.column_sort_type==Constants.TYPE_COLUMN_REAL || AppHelper.column_sort_type==Constants.TYPE_COLUMN_CALC || AppHelper.column_sort_type==Constants.TYPE_COLUMN_TABLE){
		    		  sql+="r";
		    	  }
		    	  else if(AppHelper.column_sort_type==Constants.TYPE_COLUMN_TEXT || AppHelper.column_sort_type==Constants.TYPE_COLUMN_PHONE_NUMBER || AppHelper.column_sort_type==Constants.TYPE_COLUMN_WEB_SITE){
		    		  sql+="u";		    		  
		    	  }
		    	  sql+=" ";
		    	  sql+=AppHelper.column_sort_asc;
	    	  }
		  }
		  else if(mainTable && dataId>0){		
			  sql+="select ";
			  sql+="_id,guid";
			  for(j=1;j<=countfields;j++){
				  DbDescrColumn cf=AppHelper.DbStructure.get(j-1);
				  sql+=",";
	    		  sql+=cf.column_name;
	    		  sql+=",";
	    		  sql+=cf.column_name+"r";
	    		  if(cf.column_type==Constants.TYPE_COLUMN_CALC){/*DBS_cards*/
	    			  AppHelper.boolValue=true;
	    		  }
			  }
			  sql+=",guid_main_row";
			  sql+=" from data1";
			  sql+=" where";
			  sql+=" _id="+String.valueOf(dataId);		    			   
		  }
		  else if(!mainTable && !showAll && dataId<=0){
			  sql+="select ";
			  if (forMap==true){
	    		  sql+=AppHelper.DbStructure.get(0).column_name;
	    		  sql+=",";
	    		  sql+=AppHelper.NameColumnForLocation;
	    		  sql+=",_id,guid";		    			    		    
			  }
			  else{
		    	  sql+="_id";
		    	  sql+=",guid";
	    		  if(!selOnlyGUID){
					  for(j=1;j<=countfields;j++){	       		  		    				  
						  	DbDescrColumn cf=AppHelper.DbStructure.get(j-1);
				    		if(onlyVisibleColumns && !cf.column_visible){
				    			continue;
				    		}
				    		sql+=",";
				    		sql+=cf.column_name;
				    		sql+=",";
				    		sql+=cf.column_name+"r";
				    		if(cf.column_type==Constants.TYPE_COLUMN_CALC){/*DBS_cards*/
				    			AppHelper.boolValue=true;
				    		}
					  }
	    		  }
				  // Added even when selOnlyGUID is true.
				  sql+=",guid_main_row";
			  }		    	  
			  sql+=" from data1";
			  sql+=" where ";
			  // guid_main_row is placed between single quotes as given.
			  sql+=" guid_main_row='"+guid_main_row+"'";
			  
			  sql+=" and ";
			  sql+="dbs_id="+String.valueOf(dbs_id);
			  
			  sql+=" and ";
			  sql+="for_value_number="+String.valueOf(for_value_number);
			  
    		  if(useFilter){
    			  sql+=SomeUsefulFunctions.createSqlWhere(false,false);
    		  }
    		  
	    	 
    		  if(!AppHelper.column_sort_name.isEmpty()){
		    	  sql+=" order by ";
		    	  sql+=AppHelper.column_sort_name;
		    	  // Unlike the main-table branch, only integer, real and calc types switch to the
		    	  // "r" column here; no type sorts on "u".
		    	  if(AppHelper.column_sort_type==Constants.TYPE_COLUMN_INTEGER || AppHelper.column_sort_type==Constants.TYPE_COLUMN_REAL || AppHelper.column_sort_type==Constants.TYPE_COLUMN_CALC){
		    		  sql+="r";
		    	  }
		    	  sql+=" ";
		    	  sql+=AppHelper.column_sort_asc;
	    	  }
    	}
		else if(!mainTable && showAll && dataId<=0){
			  sql+="select ";
			  if(forMap==true){
				  sql+="d1.";
				  sql+=AppHelper.DbStructure.get(0).column_name;
				  sql+=",";
				  
				  sql+="d1.";
				  sql+=AppHelper.NameColumnForLocation;
				  sql+=",";
				  
				  sql+="d1._id as _id";//ID ребенка
				  sql+=",";
				  
				  sql+="d1.guid as guid";
			  }	    
			  else{
				  // The parent's display column comes first, and the parent's id and guid are
				  // renamed d0_id and d0_guid so they do not clash with the child's _id and guid.
				  sql+="d0.";
				  sql+=AppHelper.dbDescrParentColumn.column_name;
				  sql+=",";
				  
				  sql+="d0._id as d0_id";
				  sql+=",";
				  
				  sql+="d0.guid as d0_guid";
				  sql+=",";			      
				  
				  sql+="d1._id as _id";
				  sql+=",";
				  
				  sql+="d1.guid as guid";
				  if(!selOnlyGUID){
					  for(j=1;j<=countfields;j++){
						  	DbDescrColumn cf=AppHelper.DbStructure.get(j-1);
				    		if(onlyVisibleColumns && !cf.column_visible){
				    			continue;
				    		}
				    		sql+=",";
				    		sql+="d1.";
		    				sql+=cf.column_name;
		    				// Aliases restore the plain column names, so cursor lookups by name
		    				// work the same as in the single-table shapes.
		    				sql+=" as "+cf.column_name;
		    				
		    				sql+=",";
		    				
		    				sql+="d1.";
							sql+=cf.column_name+"r";
							sql+=" as "+cf.column_name+"r";
							if(cf.column_type==Constants.TYPE_COLUMN_CALC){/*DBS_cards*/
				    			AppHelper.boolValue=true;
				    		}
					  }
				  }
			  }
			  sql+=",d1.guid_main_row";
		      
			  sql+=" from data1 d1,data1 d0";
			  sql+=" where d1.guid_main_row=d0.guid";
			  sql+=" and d1.dbs_id="+String.valueOf(dbs_id);
			  sql+=" and d1.for_value_number="+String.valueOf(for_value_number);
			  
			  if(useFilter){/*добавляем фильтр!!!!*/
    			  // The true second argument is used here because both tables share column names;
    			  // the main table passes false.
    			  sql+=SomeUsefulFunctions.createSqlWhere(false,true);//с именем таблицы
    		  }
    		  
			  if(!AppHelper.column_sort_name.isEmpty()){
		    	  sql+=" order by ";
		    	  sql+=AppHelper.column_sort_name;
		    	  if(AppHelper.column_sort_type==Constants.TYPE_COLUMN_INTEGER || AppHelper.column_sort_type==Constants.TYPE_COLUMN_REAL || AppHelper.column_sort_type==Constants.TYPE_COLUMN_CALC){
		    		  sql+="r";
		    	  }
		    	  sql+=" ";
		    	  sql+=AppHelper.column_sort_asc;
			  }
		}
		else if(!mainTable && dataId>0){		
			  sql+="select ";
			  
			  sql+="d0.";
			  sql+=AppHelper.dbDescrParentColumn.column_name;
			  sql+=",";
			  sql+="d0._id as d0_id";
			  sql+=",";
			  sql+="d0.guid as d0_guid";
			  sql+=",";			      
			  
			  sql+="d1._id as _id";
			  sql+=",";
			  sql+="d1.guid as guid";
			  for(j=1;j<=countfields;j++){
				  DbDescrColumn cf=AppHelper.DbStructure.get(j-1);
				  if(onlyVisibleColumns && !cf.column_visible){
		    			continue;
		    		}
	    		  sql+=",";
    			  sql+="d1.";
    			  sql+=cf.column_name;
    			  sql+=" as "+cf.column_name;
    			  
    			  sql+=",";
    			  
    			  sql+="d1.";
				  sql+=cf.column_name+"r";//для сортировки
				  sql+=" as "+cf.column_name+"r";
				  if(cf.column_type==Constants.TYPE_COLUMN_CALC){/*DBS_cards*/
		    			AppHelper.boolValue=true;
		    	  }
			  }	 
			  sql+=",d1.guid_main_row";
			  
			  sql+=" from data1 d1,data1 d0";
			  sql+=" where d1.guid_main_row=d0.guid";
			  sql+=" and d1._id="+String.valueOf(dataId);
    	}
		return sql;
	}
}
