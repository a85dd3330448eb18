/*
 * Opens an SQLite file at a given path, either read-only or as a writable database created through
 * the Context, for reading and trimming a database being imported. It finds an entry by name or
 * id, reads its structure and data rows, or deletes every other entry. Queries check the file's
 * user version: from 17 on they read the newer columns; below that they put constant columns in
 * their place. Cursors are handed to the caller, and close must be called when done.
 */
package com.dravolio.dbs3;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DBAdapterForImportDB 
{
	final Context context; 
    SQLiteDatabase db;

    /**
     * With forReadOnly, openDatabase needs the file to exist already; otherwise
     * openOrCreateDatabase opens it or creates it in private mode. Any failure is passed on to the
     * caller.
     */
    public DBAdapterForImportDB(Context ctx, String pathImportFile, boolean forReadOnly) throws Exception { 
        this.context = ctx; 
        try
        {     
        if (forReadOnly)
        {
        //открываем базу в readOnly
        db=SQLiteDatabase.openDatabase(pathImportFile, null, SQLiteDatabase.OPEN_READONLY);
        }
        else
        {
        	//Создаем ее - открываем с возможностью изменений
        	db=context.openOrCreateDatabase(pathImportFile , Context.MODE_PRIVATE , null);
        } 
        }
        catch (Exception ex)
        { 
        	throw ex;
        }

    }
    
    //---closes the database---     
    public void close() 
    {         
    	// Safe to call more than once: a null or already closed handle is skipped.
    	if (db!=null)
			   {
			   if (db.isOpen())
			   		db.close();
			   }
    }
    
  /**
   * All three deletes run in one transaction. If any statement throws, the method returns without
   * marking success, so endTransaction rolls back every delete. With saveOnlyStructure, all data
   * rows go and only the kept entry's structure and dbs row remain.
   */
  public void deleteAllExceptDb(long dbs_id, boolean saveOnlyStructure)
  {
  	  //обернем все удаление в транзакцию
	  db.beginTransaction();
  	try
  	{
  			  
  		  if (saveOnlyStructure) {
  			db.execSQL("delete from data1");
  		  } else {
  			db.execSQL("delete from data1 where dbs_id<>" + String.valueOf(dbs_id));
  		  }
          
          db.execSQL("delete from structure where dbs_id<>" + String.valueOf(dbs_id));
          db.execSQL("delete from dbs where _id<>" + String.valueOf(dbs_id));
          
  		//завершение транзакции 
        db.setTransactionSuccessful();
  	}
    catch (Exception ex)
    {
    	return;
    }
    finally { 
    	db.endTransaction();         
    }
  }
  
  /**
   * Matching ignores case and surrounding spaces on both sides, e.g. " Stock " matches a stored
   * "stock  ". The first match wins. Returns 0 when no entry matches; query errors are passed on.
   */
  public long getDbsId(String nameDb) throws Exception
  {
	  long dbsId=0;
	  
	  nameDb=nameDb.trim();
	  
		  Cursor cursor=null;
		  try
	        {
	      //убираем по краям пустые символы
	      cursor = db.query("dbs", new String[]{"_id","trim(name_rus) as name_rus"}, null, null, null, null, null);
	      
	      
	      if (cursor!=null)
		     {
	    	  if (cursor.getCount()>0)
	    	  {
			for (int i=0;i<cursor.getCount();i++)
	    	{
	    		cursor.moveToPosition(i);
	    		
	    		if (cursor.getString(1).compareToIgnoreCase(nameDb)==0) 
	    			{
	    			dbsId=cursor.getLong(0);
	    			break;
	    			}
	    		
	    	}
	    	  }
		     }
		     }
	        catch(Exception ex)
	        {

	        	throw ex;
	        }
	        finally {
	        	
	        			   if (cursor!=null && !cursor.isClosed())
	        				   cursor.close();

	        			} 
	        
		  return dbsId;
  }
  
  public String getNameDb(long dbs_id) throws Exception
  {
	  String nameDb="";
	  
	  // AppHelper.intValue receives the number of matching rows. It stays 0 when the id is not
	  // found, so callers can tell a missing entry from an empty name.
	  AppHelper.intValue=0;
      
      StringBuilder sql=new StringBuilder();
      sql.append("SELECT name_rus from dbs where _id=");
      sql.append(String.valueOf(dbs_id));
      Cursor cursor=null;
      try
        {
      
      cursor = db.rawQuery(sql.toString(), null); 
      
      if (cursor!=null)
      { 
    	  AppHelper.intValue=cursor.getCount();
    	  if (cursor.moveToFirst())
    	  nameDb=cursor.getString(0);
    	 
      }
        }
        catch(Exception ex)
        {
        	throw ex;

        }
        finally {
        	
        			   if (cursor!=null && !cursor.isClosed())
        				   cursor.close(); 
        			} 
      
      return nameDb;
	  
  }
  
  public Cursor getNamesDb() throws Exception
  {
	  try
       {
	      // The returned cursor belongs to the caller, who must close it.
	      return db.rawQuery("SELECT name_rus,_id from dbs order by name_rus",null);
       }
       catch(Exception ex)
       {
       	throw ex;  
       }       
  }


  
  /**
   * Structure of a single entry, joined with dbs for its name. For files below version 17,
   * for_value_number is 0 and column_autocomplete is 1 only when AppHelper.importFromDBs2 is set.
   */
  public Cursor getStructure(long dbs_id)
  {
	  StringBuilder sql=new StringBuilder(); 
	  sql.append("select name_rus,column_name,column_type,column_precision");
	  sql.append(",trim(column_rus_name) as column_rus_name,column_number_sort,barcode");
	  sql.append(",column_formula,column_formula_rus,column_used");
	  if (db.getVersion()>=17)
		{
		sql.append(",for_value_number,column_autocomplete,column_value_from_db,column_value_from_column");
		}
		else
		{
		sql.append(",0 as for_value_number");
		if (AppHelper.importFromDBs2)
		sql.append(",1 as column_autocomplete");
		else
		sql.append(",0 as column_autocomplete");
		sql.append(",'' as column_value_from_db,'' as column_value_from_column");
			
		}
	  sql.append(" from structure,dbs");
	  sql.append(" where structure.dbs_id=dbs._id");
	  sql.append(" and structure.dbs_id=");
	  sql.append(String.valueOf(dbs_id));
	  Cursor cursor = db.rawQuery(sql.toString(), null); 
	  if (cursor!=null)
  	  cursor.moveToFirst();

	  return cursor;    
  }
  
  /**
   * For files below version 17, the for_value_number filter is not applied, so all structure rows
   * of the entry are returned.
   */
  public Cursor getStructure(long dbs_id, long for_value_number) throws Exception
  {
	try
	{
	  StringBuilder sql=new StringBuilder(); 
	  sql.append("select name_rus,column_name,column_type,column_precision");
	  sql.append(",trim(column_rus_name) as column_rus_name,column_number_sort,barcode");
	  sql.append(",column_formula,column_formula_rus,column_used");
	  if (db.getVersion()>=17)
		{
		sql.append(",column_autocomplete,column_value_from_db,column_value_from_column");
		}
		else
		{
		sql.append(",0 as for_value_number");
		if (AppHelper.importFromDBs2)
		sql.append(",1 as column_autocomplete");
		else
		sql.append(",0 as column_autocomplete");
		sql.append(",'' as column_value_from_db,'' as column_value_from_column");
		
		
		}	  
	  
	  sql.append(" from structure,dbs");
	  sql.append(" where structure.dbs_id=dbs._id");
	  sql.append(" and structure.dbs_id=");
	  sql.append(String.valueOf(dbs_id));
	  if (db.getVersion()>=17)
	  {
	  sql.append(" and structure.for_value_number=");
		sql.append(String.valueOf(for_value_number));
	  }
	  Cursor cursor = db.rawQuery(sql.toString(), null); 
	  if (cursor!=null)
  	  cursor.moveToFirst();

	  return cursor;
	}
	catch(Exception ex)
	{
	throw ex;		
	}
  }

    
  /**
   * Structure rows of every entry. For files below version 17, column_autocomplete is always 1,
   * unlike the per-entry overloads.
   */
  public Cursor getStructure()
  {
	  StringBuilder sql=new StringBuilder(); 
	  sql.append("select name_rus,column_name,column_type,column_precision");
	  sql.append(",trim(column_rus_name) as column_rus_name,column_number_sort,barcode");
	  sql.append(",column_formula,column_formula_rus,column_used");
	  if (db.getVersion()>=17)
		{
		sql.append(",for_value_number,column_autocomplete,column_value_from_db,column_value_from_column");
		}
		else
		{
		sql.append(",0 as for_value_number,1 as column_autocomplete,'' as column_value_from_db,'' as column_value_from_column");
		}	  
	  sql.append(" from structure,dbs");
	  sql.append(" where structure.dbs_id=dbs._id");
	  Cursor cursor = db.rawQuery(sql.toString(), null); 
	  if (cursor!=null)
  	  cursor.moveToFirst();

	  return cursor;
  }
  
  public void execSQL(String sql)
  {
	  db.execSQL(sql);
  }
  
  /**
   * The cursor is moved to the first row only when it has rows; an empty result stays before the
   * first position.
   */
  public Cursor getCustomCursor(String sql)
  {
	  Cursor cursor = db.rawQuery(sql, null);
	  if (cursor!=null)
	  {
	  if (cursor.getCount()>0)
	  {
	  cursor.moveToFirst();
	  }
	  }
	  
	  return cursor;
  }
  
  
  /**
   * Reads the 20 value columns and their r counterparts for a single entry. For files below
   * version 17, guid and guid_main_row come back empty and for_value_number comes back as 0.
   */
  public Cursor getData(long dbs_id)
  {
      StringBuilder sql=new StringBuilder();
      
      sql.append("select name_rus,value01,value02,value03,value04,value05,value06,value07");
      sql.append(",value08,value09,value10,value11,value12,value13,value14");
      sql.append(",value15,value16,value17,value18,value19,value20");
      
      sql.append(",value01r,value02r,value03r,value04r,value05r,value06r,value07r");
      sql.append(",value08r,value09r,value10r,value11r,value12r,value13r,value14r");
      sql.append(",value15r,value16r,value17r,value18r,value19r,value20r");
      
      sql.append(",dbs_id,data1._id as dataId");
      
      if (db.getVersion()>=17)
  	  {
  	  sql.append(",guid");
  	  sql.append(",guid_main_row");
  	  sql.append(",for_value_number");
  	  }
  	  else
  	  {
  	  sql.append(",'' as guid");
  	  sql.append(",'' as guid_main_row");
  	  sql.append(",0 as for_value_number");
  	  }
      

      sql.append(" from data1,dbs");
      sql.append(" where  data1.dbs_id=dbs._id");
      sql.append(" and data1.dbs_id=");
      sql.append(String.valueOf(dbs_id));
        
      Cursor cursor = db.rawQuery(sql.toString(), null);  
      if (cursor!=null)
	  cursor.moveToFirst();

      return cursor;
      
  }

}
