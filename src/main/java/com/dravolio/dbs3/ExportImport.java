/*
 * Moves user databases between the app's own SQLite database and standalone database files, and
 * copies rows between two databases inside the app. Export copies the whole app database file,
 * prunes every other database out of the copy and writes the chosen rows back. Import reads the
 * structure and data of one database from a file and inserts or updates local rows. Fields are
 * matched across databases by trimmed, case-insensitive display name, and each field occupies
 * three data1 columns: the base column plus its "r" and "u" columns. All methods share static ids,
 * structure lists and the record key lists in MyDBsApp, so two operations run at once would
 * overwrite each other's state.
 */
package com.dravolio.dbs3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.UUID;

public class ExportImport {

	/**
	 * Id of the app database being exported, copied from or imported into. The export and copy
	 * entry points reset it to 0 in finally; the import entry points leave it set.
	 */
	static long 						 	m_current_dbs_id;
	/**
	 * Table number of the rows being handled: 0 is the main table, larger values are child tables.
	 * saveRecordFromListInFileDb also uses it to tell when mFromDbStructure must be reloaded.
	 */
	static long 						 	m_for_value_number;
	
	/**
	 * Id of the database inside the import file; only the import entry points set it.
	 */
	static long 						 	m_impex_dbs_id;
	
	/**
	 * Fields of one table in query order; index s in the row loops is paired with each triple of
	 * select columns. In the copy-to-another-database path it holds the destination's table 0, not
	 * the source.
	 */
	static ArrayList<DbDescrColumn> 		mFromDbStructure = new ArrayList<DbDescrColumn>();

	/**
	 * Photo file names collected by an export run with copyPhotos false.
	 */
	static ArrayList<String> 				mListPhotoNames = new ArrayList<String>();
	/**
	 * Table numbers found in the import file, filled by createListDbTablesForDb and walked by the
	 * import entry points.
	 */
	static ArrayList<KeyFieldsForDb> 		mListDbTables = new ArrayList<KeyFieldsForDb>();

	/**
	 * Parallel lists of the destination's used fields: index i of the display-name list belongs to
	 * index i of the column-name list.
	 */
	static ArrayList<String> 				mListCurrentDbFieldsColumnRusName = new ArrayList<String>();
	static ArrayList<String> 				mListCurrentDbFieldsColumnName = new ArrayList<String>();
	
	/**
	 * Fills mFromDbStructure with the used fields (column_used>0) of one table, replacing its
	 * contents. With forSaveSelection true it reads the app database for m_current_dbs_id and
	 * m_for_value_number and ignores pathImportFileDb; otherwise it reads the import file for
	 * m_impex_dbs_id, so callers must set those statics first.
	 */
	static 	void refreshDbStructure(Context context, String pathImportFileDb, boolean forSaveSelection) throws Exception {
		mFromDbStructure.clear();
		
		DBAdapter db = null;
		DBAdapterForImportDB dbImport = null;
		Cursor cursor = null;
		
		try {
			
			if (forSaveSelection) {
				db = new DBAdapter(context);
			}
			else {
				dbImport = new DBAdapterForImportDB(context, pathImportFileDb, true);
			}

			if (!forSaveSelection) {
				// A DBs2 file is read with no table-number filter, and every field is reported
				// visible through the constant 1, so visibility never hides a field imported from
				// such a file.
				if (AppHelper.importFromDBs2) 
					cursor = dbImport.db.query("structure",
							new String[] {
							"column_name",
							"1 as column_visible",
							"column_type",
							"trim(column_rus_name) as column_rus_name",
							"column_formula"
							},
							"column_used>0 and dbs_id=?",
							new String[] {String.valueOf(m_impex_dbs_id)},
							null,
							null,
							null);  
				else 
					cursor = dbImport.db.query("structure",
							new String[] {
							"column_name",
							"column_visible",
							"column_type",
							"trim(column_rus_name) as column_rus_name",
							"column_formula"
							},
							"column_used>0 and dbs_id=? and for_value_number=?",
							new String[] {String.valueOf(m_impex_dbs_id), String.valueOf(m_for_value_number)},
							null,
							null,
							null);  
			} 
			else {
				db.open();
				
				cursor = db.db.query("structure",
						new String[] {
						"column_name",
						"column_visible",
						"column_type",
						"trim(column_rus_name) as column_rus_name",
						"column_formula"
						},
						"column_used>0 and dbs_id=? and for_value_number=?",
						new String[] {String.valueOf(m_current_dbs_id), String.valueOf(m_for_value_number)},
						null,
						null,
						null);  
			}
			
			// An empty result leaves mFromDbStructure empty; each entry keeps name, type,
			// visibility, trimmed display name and formula.
			for (int i = 0; i < cursor.getCount(); ++i) {
		        cursor.moveToPosition(i);
				
				mFromDbStructure.add(new DbDescrColumn(
						cursor.getString(cursor.getColumnIndex("column_name")),
						cursor.getLong(cursor.getColumnIndex("column_type")),
						cursor.getLong(cursor.getColumnIndex("column_visible")),
						cursor.getString(cursor.getColumnIndex("column_rus_name")),
						cursor.getString(cursor.getColumnIndex("column_formula"))));
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// The cursor and whichever adapter was opened are closed here, also when the query
			// throws.
			if(cursor!=null && !cursor.isClosed())
				cursor.close();
			
			if (db != null)
				db.close();
			
			if (dbImport != null)
				dbImport.close();
		}		
	}

	/**
	 * Rebuilds mListRecords0 with one key per row returned by the selection SQL for
	 * m_current_dbs_id and m_for_value_number, keeping each row's guid and _id. The guids drive
	 * createListRecordsForSaveSelection, and the _id is compared with a record id in
	 * copySelectionToAnotherDb.
	 */
	static 	void createListRecords0ForSaveSelection(Context context, boolean saveSelection) throws Exception {
		MyDBsApp.getInstance().mListRecords0.clear();
		
		DBAdapter db = null;
		Cursor cursor = null;
		
		try {
			// saveSelection fills two flag positions of createSQLforSelData; the SQL must return
			// guid and _id, which are read by name below.
			String sql = MyDBsApp.getInstance().createSQLforSelData(m_current_dbs_id, m_for_value_number, true,  false,  "", false,  0,  saveSelection, saveSelection, true);
			
			db = new DBAdapter(context);
			db.open();
			cursor = db.getCustomCursor(sql);

			for (int i = 0; i < cursor.getCount(); ++i) {
		        cursor.moveToPosition(i);
		        String guid = cursor.getString(cursor.getColumnIndex("guid"));
		        long data_id = cursor.getLong(cursor.getColumnIndex("_id"));
		        MyDBsApp.getInstance().mListRecords0.add(new KeyFieldsForRecord(guid, m_current_dbs_id, m_for_value_number, data_id));
			}
			
		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			
			if (db != null)
				db.close();
		}		
	}

	/**
	 * Rebuilds mListRecords from mListRecords0 in order, so it holds each main row followed by its
	 * child rows; mListRecords0 must be filled first.
	 */
	static 	void createListRecordsForSaveSelection(Context context, boolean saveSelection) throws Exception {
		MyDBsApp.getInstance().mListRecords.clear();
		
		for (int i = 0; i < MyDBsApp.getInstance().mListRecords0.size(); i++) {
			createRecordForSaveSelection(MyDBsApp.getInstance().mListRecords0.get(i).guid, context,  saveSelection);
		}
	}

	/**
	 * Appends the main row's key (table number 0, data_id 0) to mListRecords, then one key per
	 * child row whose guid_main_row equals guid in m_current_dbs_id. With saveSelection, child
	 * rows of a table whose parent field is hidden are dropped.
	 */
	static 	void createRecordForSaveSelection(String guid, Context context, boolean saveSelection) throws Exception {
		
		// The main key is added before the try, so it stays in the list even when the child query
		// fails.
		MyDBsApp.getInstance().mListRecords.add(new KeyFieldsForRecord(guid, m_current_dbs_id, 0, 0));
		DBAdapter db = null;
		Cursor cursor = null;
		StringBuilder nameParentColumn = new StringBuilder();
		
		try {
			db = new DBAdapter(context);
			db.open();
			// The projection is a single string holding both names; SQLite receives it as one
			// select list and both columns are read by name below. No order is given, so children
			// come in the order SQLite returns them.
			cursor = db.db.query("data1",
					  new String [] {"guid,for_value_number"},
					  "dbs_id=? and for_value_number>0 and guid_main_row=?",
					  new String[] {String.valueOf(m_current_dbs_id), guid},
					  null,
					  null,
					  null);
			
			if (cursor != null && cursor.getCount()>0) {
				for (int j=0; j<cursor.getCount(); j++) {
					cursor.moveToPosition(j);
					long for_value_number = cursor.getLong(cursor.getColumnIndex("for_value_number"));
					boolean copyRecord = true;
					
					// Child rows whose parent table field ("value" plus two digits of the table
					// number) is hidden are left out. If no such field is found, the row is
					// copied. This relies on mFromDbStructure holding table 0, as loaded by saveDataInFileDb.
					if (saveSelection ) {
						if (nameParentColumn != null) {
							nameParentColumn.delete(0, nameParentColumn.length());
						}
						nameParentColumn.append("value");
						nameParentColumn.append(SomeUsefulFunctions.convertLongToString(for_value_number , 2));
					
						// ищем родительское поле-таблицу; если оно скрыто, записи этой таблицы не копируем
						int indexParentColumn = -1;
						for (int k=0; k<mFromDbStructure.size(); k++) {
							if (mFromDbStructure.get(k).column_name .compareToIgnoreCase(nameParentColumn.toString()) == 0)
							{
								indexParentColumn = k;
								break;
							}
						}
						
						if (indexParentColumn >= 0)
							copyRecord = mFromDbStructure.get(indexParentColumn).column_visible ? true : false;
					}
					
					if (copyRecord) {
						MyDBsApp.getInstance().mListRecords.add(new KeyFieldsForRecord(cursor.getString(cursor.getColumnIndex("guid")), m_current_dbs_id, for_value_number, 0));
					}
				}
			}
 		
			cursor.close();
		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			
			if (db != null)
				db.close();
		}		
	}

	/**
	 * Writes the row at mListRecords[numberInList] from the app database into data1 of the file at
	 * pathDstDbFile, carrying all three columns of each field plus guid_main_row. Photo fields
	 * either have their files copied next to the destination file or, with copyPhotos false, only
	 * have their names added to mListPhotoNames.
	 */
	static 	void saveRecordFromListInFileDb(int numberInList, String pathDstDbFile, Context context, boolean copyPhotos, boolean saveSelection) throws Exception {
		DBAdapterForImportDB dbImport = null;
		DBAdapter db = null;
		Cursor cursor = null;

		FileChannel src = null, dst = null;
		
		long for_value_number = MyDBsApp.getInstance().mListRecords.get(numberInList).for_value_number;
		String guid = MyDBsApp.getInstance().mListRecords.get(numberInList).guid;
		File srcFile = null, dstFile = null;
		
		// App photos live in the images folder under the app database directory; the path is
		// getPathDirDb() followed directly by the folder name.
		File srcDirectory = new File(MyDBsApp.getInstance().getPathDirDb() + "images");
		
		File dstDirectory;
		ContentValues cv = new ContentValues();
		
		try {
			// mFromDbStructure is reloaded only when the table number changes; with true as last
			// argument it is read from the app database and pathDstDbFile is not used. Example: a
			// main row, then its child of table 3, reloads once for 3, and the next main row
			// reloads again for 0.
			if (for_value_number != m_for_value_number) {
				m_for_value_number = for_value_number;
				refreshDbStructure(context, pathDstDbFile, true);
			}
			
			// вычисляем директорию для хранения файлов с фотографиями
			dstDirectory = new File(pathDstDbFile).getParentFile();
			
			dbImport = new DBAdapterForImportDB(context, pathDstDbFile, false);
			db = new DBAdapter(context);
			db.open();

			StringBuilder sql_data =  new StringBuilder();
			
			// The select lists each field's base, "r" and "u" columns, then guid_main_row last.
			// Example with fields value01 and value02:
			// "value01","value01r","value01u","value02","value02r","value02u",guid_main_row.
			sql_data.append("select ");
			String column_name;
			
			for (int i = 0; i < mFromDbStructure.size(); ++i) {
				column_name = mFromDbStructure.get(i).column_name;
				
				if (i > 0)
					sql_data.append(",");
				
				sql_data.append(quoteIdentifier(column_name));  // без метки
				sql_data.append(",");
				sql_data.append(quoteIdentifier(column_name + "r"));
				sql_data.append(",");
				sql_data.append(quoteIdentifier(column_name + "u"));

				/// тут же обновим view in a file DB
				cv.clear();
				// The file's structure row for this field takes the selection's visibility when
				// saveSelection is set, else 1, so a full export shows every field. The update
				// runs once per exported row, with the same outcome for every row of a table.
				if (saveSelection)
					cv.put("column_visible", mFromDbStructure.get(i).column_visible ? 1 : 0);
				else 
					cv.put("column_visible", 1);
				
				// The file is a byte copy of the app database, so its structure rows still carry
				// m_current_dbs_id and the same column names, which this where clause depends on.
				dbImport.db.update("structure", cv, "dbs_id=? and for_value_number=? and column_name=?", 
						new String[] {String.valueOf(m_current_dbs_id), String.valueOf(for_value_number), column_name});
			}
			sql_data.append(",");
			sql_data.append("guid_main_row");
			sql_data.append(" from data1");
			sql_data.append(" where guid='");
			// Single quotes in the guid are doubled for the SQL literal; for example a'b becomes
			// 'a''b'.
			sql_data.append(guid == null ? null : guid.replace("'", "''"));
			sql_data.append("'");
			
			cursor = db.getCustomCursor(sql_data.toString());
			
			// The file row keeps the source's dbs_id, table number and guid, so the guid_main_row
			// links between main and child rows still match inside the file.
			cv.clear();
			cv.put("dbs_id", m_current_dbs_id);
			cv.put("for_value_number", for_value_number);
			cv.put("guid", guid);
			
			if (cursor != null) {
				// Only the first row matching the guid is copied.
				cursor.moveToFirst();

				String guid_main_row = cursor.getString(cursor.getColumnIndex("guid_main_row"));							
				cv.put("guid_main_row", guid_main_row);
				
				int nCountColumns = cursor.getColumnCount();
				int s = 0;
				int numberDoublePartField = 0;
				// numberDoublePartField counts 0, 1, 2 within each field's triple and s is the
				// field index; on the "u" column the counter resets and s moves on. Example: i=0
				// checks field 0, i=1 raises the counter to 2, at i=2 s becomes 1, and i=3 checks
				// field 1.
				for (int i = 0; i <= nCountColumns-1; ++i) {
					
					column_name = cursor.getColumnName(i);
					
					// последняя колонка - guid_main_row
					if (i != nCountColumns-1) {
						if (numberDoublePartField == 2) {
							numberDoublePartField = 0;
							s++;
						}
						else {
							if (numberDoublePartField == 0) {
								// Photo handling runs once per field, on its base column, whose
								// name goes into the photo file name. With saveSelection a hidden
								// photo field's file is neither copied nor listed.
								if (mFromDbStructure.get(s).column_type == Constants.TYPE_COLUMN_PHOTO) {
									// поле-фото: копируем файл фотографии или запоминаем его имя
									if (!saveSelection || (saveSelection && mFromDbStructure.get(s).column_visible)) {
										String nameFilePhoto = SomeUsefulFunctions.createNamePhotoFile1(guid, column_name);
										
										if (!copyPhotos) {
											// A name is added for every exported photo field
											// whether or not the file exists; nothing in this
											// class clears the list.
											mListPhotoNames.add(nameFilePhoto);
											
										}
										else {
											// The copy goes into the folder holding the
											// destination database file under the same name,
											// overwriting a file of that name.
											dstFile = new File(dstDirectory, nameFilePhoto);
											
											srcFile = new File(srcDirectory, nameFilePhoto);
											// A missing source file is skipped without error, so a
											// field with no photo exports no file.
											if (srcFile.exists()) {
												src = new FileInputStream(srcFile).getChannel();
												dst = new FileOutputStream(dstFile).getChannel();
												// transferFrom copies src.size() bytes from position
												// 0; the channels are closed here and checked again
												// in finally in case an exception left them open.
												dst.transferFrom(src, 0, src.size());
												src.close();
												dst.close();
											}
										}
									}
								}
							}

							numberDoublePartField++;
						}
					}
					
					// Any other type but NULL is read through getDouble and stored under the
					// column's own name. A NULL is not written, so the column keeps its default.
					if (cursor.getType(i) == Cursor.FIELD_TYPE_STRING)
						cv.put(column_name, cursor.getString(i));
					else if (cursor.getType(i) != Cursor.FIELD_TYPE_NULL)
						cv.put(column_name, cursor.getDouble(i));
	
				}

				// The file's data1 was emptied by saveDataInFileDb, so after the loop it holds
				// just the exported rows.
				dbImport.db.insert("data1", null, cv);
				
			}			
			
		} catch (Exception e) {
				throw e;
		} finally {
			// Both databases are opened and closed once per exported row.
			if (dbImport != null)
				dbImport.close();

			if (cursor !=null && !cursor.isClosed())
			cursor.close();

			if (db != null)
				db.close();

			if (src !=null && src.isOpen())
				src.close();

			if (dst !=null && dst.isOpen())
				dst.close();
		}		
	}
	
	/**
	 * Copies selected main rows of the current database (AppHelper.dbs_id) into database toDbsId
	 * inside the app database, matching fields by trimmed display name and type, and returns the
	 * number of rows handed to copyRecordToAnotherDb. With copyOnlyCurrentRecord only the row
	 * whose _id equals currentRecordId is copied. The record lists and statics are cleared in
	 * finally even when copying throws.
	 */
	public static int copySelectionToAnotherDb(long toDbsId, Context context, boolean copyOnlyCurrentRecord, long currentRecordId) throws Exception
	{
		int countCopiedRecords = 0;
		m_current_dbs_id = AppHelper.dbs_id;
		m_for_value_number = 0;
		
		try {
			// After this call mFromDbStructure describes the destination's table 0, while
			// AppHelper.DbStructure serves as the source layout.
			refreshAnotherDbStructure(toDbsId, context);

			// получилось, что в базе данных из которой мы берем данные
			// (в принципе может и в текущей)
			// и в которую переносим данные
			// ни одно поле не совпадет с полями в базе данных анализа
			// то нет смыла проверять и копировать
			int i, j;
			boolean fieldsFound = false;
			// Looks for at least one non-table source field whose display name (ignoring case) and
			// type both match a destination field; without one the method returns 0 and copies
			// nothing.
			for (i = 0; i < AppHelper.DbStructure.size(); i++)
			{
				// пропускаем поля типа таблица
				if (AppHelper.DbStructure.get(i).column_type != Constants.TYPE_COLUMN_TABLE)
				{
					for (j = 0; j < mFromDbStructure.size(); j++)
					{
						if (AppHelper.DbStructure.get(i).column_rus_name.compareToIgnoreCase(mFromDbStructure.get(j).column_rus_name) == 0)
						{
							if (AppHelper.DbStructure.get(i).column_type == mFromDbStructure.get(j).column_type)
							{
								fieldsFound = true;
								break;
							}
						}
					}
				}

				if (fieldsFound == true)
					break;
			}

			if (fieldsFound)
			{
				// заполняем список отобранных записей для заданной таблицы отчета
				createListRecords0ForSaveSelection(context, true);
				
				// mListRecords0 is built with saveSelection true, so only rows of the current
				// selection are candidates.
				for (i=0; i<MyDBsApp.getInstance().mListRecords0.size(); i++)
				{
					if (copyOnlyCurrentRecord)
					{
						// только текущую запись
						if (MyDBsApp.getInstance().mListRecords0.get(i).data_id != currentRecordId)
							continue;
					}

					// copyRecordToAnotherDb returns true on every normal return, so the count is
					// the number of rows it handled without throwing.
					if (copyRecordToAnotherDb(toDbsId, i, context))
						countCopiedRecords++;
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// в любом случае чистим массив отобранных по фильтру записей из таблицы отчета
			MyDBsApp.getInstance().mListRecords.clear();

			// в любом случае чистим массив отобранных по фильтру уникальных ключей записей из таблицы отчета
			MyDBsApp.getInstance().mListRecords0.clear();
			
			// Resetting both statics leaves no database id or table number behind for the next
			// operation.
			m_current_dbs_id = 0;
 			m_for_value_number = 0;
		}		
		
		return countCopiedRecords;
	}

	/**
	 * Loads table 0 of database toDbsId from the app database into mFromDbStructure, replacing its
	 * contents, with the same columns and filters as refreshDbStructure but a fixed table number.
	 */
	static void refreshAnotherDbStructure(long toDbsId,  Context context) throws Exception {
		mFromDbStructure.clear();
		
		DBAdapter db = null;
		Cursor cursor = null;
		
		try {
			db = new DBAdapter(context);
			db.open();

			cursor = db.db.query("structure",
					new String[] {
					"column_name",
					"column_visible",
					"column_type",
					"trim(column_rus_name) as column_rus_name",
					"column_formula"
					},
					"column_used>0 and dbs_id=? and for_value_number=0",
					new String[] {String.valueOf(toDbsId)},
					null,
					null,
					null);  

			for (int i = 0; i < cursor.getCount(); ++i) {
		        cursor.moveToPosition(i);
				
				mFromDbStructure.add(new DbDescrColumn(
						cursor.getString(cursor.getColumnIndex("column_name")),
						cursor.getLong(cursor.getColumnIndex("column_type")),
						cursor.getLong(cursor.getColumnIndex("column_visible")),
						cursor.getString(cursor.getColumnIndex("column_rus_name")),
						cursor.getString(cursor.getColumnIndex("column_formula"))));
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if(cursor!=null && !cursor.isClosed())
				cursor.close();
			
			if (db != null)
				db.close();

		}		
	}

	/**
	 * Reads the row mListRecords0[indexListRecords] by _id and inserts a new main row (table 0)
	 * for toDbsId under a fresh random guid. Source fields come from AppHelper.DbStructure,
	 * skipping table fields, and each is written only into the destination field with the same
	 * display name and type; unmatched fields are dropped. Photo files are copied within the app
	 * images folder, and child rows are not copied.
	 */
	static 	boolean copyRecordToAnotherDb(long toDbsId, int indexListRecords, Context context) throws Exception {
		boolean codeReturn = true;
		DBAdapter db = null;
		Cursor cursor = null;

		FileChannel src = null, dst = null;
		
		String source_guid = MyDBsApp.getInstance().mListRecords0.get(indexListRecords).guid;
		// A fresh UUID keeps the copy apart from the source row, so both rows can exist side by
		// side.
		String dest_guid = UUID.randomUUID().toString();
		long src_data_id = MyDBsApp.getInstance().mListRecords0.get(indexListRecords).data_id;
		
		File scrFile = null, dstFile = null;

		File scrDirectory = new File(MyDBsApp.getInstance().getPathDirDb() + "images");
		
		// The images folder is created here because photos may be written into it below.
		if (!scrDirectory.exists())
			scrDirectory.mkdirs();

		ContentValues cv = new ContentValues();
		
		try {
			db = new DBAdapter(context);
			db.open();
			StringBuilder sql_data =  new StringBuilder();
			sql_data.append("select ");
			int i;
			String column_name;
			// Same triple layout as the export select but without guid_main_row; table fields are
			// left out, so the select has no columns for them.
			for (i = 0; i < AppHelper.DbStructure.size(); ++i) {
				// пропускаем поля типа таблица
				if (AppHelper.DbStructure.get(i).column_type == Constants.TYPE_COLUMN_TABLE)
					continue;

				column_name = AppHelper.DbStructure.get(i).column_name;

				// The comma is decided by the builder's length, not by i, so a skipped table field
				// at the start leaves no leading comma. Example: if field 0 is a table, field 1 is
				// added first with no comma.
				if (sql_data.length() > "select ".length())
					sql_data.append(",");

				sql_data.append(quoteIdentifier(column_name)); // без метки
				sql_data.append(",");
				sql_data.append(quoteIdentifier(column_name + "r"));
				sql_data.append(",");
				sql_data.append(quoteIdentifier(column_name + "u"));
			}
			sql_data.append(" from data1");
			sql_data.append(" where _id=");
			sql_data.append(String.valueOf(src_data_id));

			cursor = db.getCustomCursor(sql_data.toString());
			cv.clear();
			cv.put("dbs_id", toDbsId);
			cv.put("for_value_number", 0);
			cv.put("guid", dest_guid);
		
			// If the _id no longer exists nothing is inserted, and the method still returns true.
			if (cursor != null && cursor.getCount()>0) {
				cursor.moveToFirst();

				int nCountColumns = cursor.getColumnCount();
				int s = 0;
				int numberDoublePartField = 0;
				int r=0;
				// Counting works as in saveRecordFromListInFileDb, plus skipping table fields at
				// s. Example: fields value01 (text), value02 (table), value03 (photo) give six
				// columns; at i=2 s becomes 1, and at i=3 the while moves s past value02 to 2, so
				// the base column value03 is the one looked up.
				for (i = 0; i < nCountColumns; ++i) {
					column_name = cursor.getColumnName(i);
				
					if (numberDoublePartField == 2) {
						numberDoublePartField = 0;
						s++;
					}
					else {
						// только для первой части поля, так как далее
						// идет его REAL-eq часть
						if (numberDoublePartField == 0) {
							// r is reset on the first column of each field and reused for its "r"
							// and "u" columns. A field with no match (r < 0) is not written.
							// Table fields are not in the select, so s skips them.
							while (AppHelper.DbStructure.get(s).column_type == Constants.TYPE_COLUMN_TABLE) s++;
							r=-1;
							// The destination field must match both display name (ignoring case)
							// and type; the first match wins.
							for (int k=0; k<mFromDbStructure.size(); k++)
							{
								if (AppHelper.DbStructure.get(s).column_rus_name .compareToIgnoreCase(mFromDbStructure.get(k).column_rus_name) == 0)
								{
									if (AppHelper.DbStructure.get(s).column_type == mFromDbStructure.get(k).column_type) 
									{
										r = k;
										break;
									}
								}
							}							
								
							if (r >= 0) 
							{
								if (mFromDbStructure.get(r).column_type == Constants.TYPE_COLUMN_PHOTO) {								
									// копируем, только если существует источник
									String scrFileName = SomeUsefulFunctions.createNamePhotoFile1(source_guid, column_name);
									// The destination photo name combines the new guid with the
									// matched destination column, which may differ from the source
									// column.
									String dstFileName = SomeUsefulFunctions.createNamePhotoFile1(dest_guid, mFromDbStructure.get(r).column_name);
									
									scrFile = new File(scrDirectory, scrFileName);
									dstFile = new File(scrDirectory, dstFileName);

									// Without a source file no destination file is made; an
									// existing file with the destination name is overwritten.
									if (scrFile.exists()) {
										src = new FileInputStream(scrFile).getChannel();
										dst = new FileOutputStream(dstFile).getChannel();
										dst.transferFrom(src, 0, src.size());
										src.close();
										dst.close();
									}
								}
							}
						} // окончание условия для первой части поля

						numberDoublePartField++;
					}
					
					// только тогда пишем значение в поле новой строки, 
					// а при условии, что таки реально найден индекс, 
					// чтобы был корректный доступ к массиву полей
					if (r>=0) {
						
						if (cursor.getType(i) == Cursor.FIELD_TYPE_STRING) {
							
								// String values go to the base column unless they come from the
								// "u" column. Other values but NULL always go to the "r" column.
								if (column_name.endsWith("u")) {
									cv.put(mFromDbStructure.get(r).column_name  + "u", cursor.getString(i));
								}
								else {
									cv.put(mFromDbStructure.get(r).column_name, cursor.getString(i));																
								}
						}
						else if (cursor.getType(i) != Cursor.FIELD_TYPE_NULL) {
							// Example: a numeric value from value01r whose field matched
							// destination value05 goes into value05r.
							cv.put(mFromDbStructure.get(r).column_name + "r", cursor.getDouble(i));
						}
					}
				}
				
				// Closed before the insert, so the finally check finds it closed.
				cursor.close();
 				
				// добавление новой записи
				db.db.insert("data1", null, cv);
			}
		
		} catch (Exception e) {
			throw e;
		} finally {
			if(cursor!=null && !cursor.isClosed())
				cursor.close();
			
			if (db != null)
				db.close();
			
			if (src !=null && src.isOpen())
				src.close();

			if (dst !=null && dst.isOpen())
				dst.close();
		}
	
		return codeReturn;
	}
	
	/**
	 * Exports one whole database: the app database file is copied byte for byte to pathDstFile,
	 * then the data, structure and dbs rows of every other database are deleted from the copy.
	 * Files starting with "photo" in the destination folder are deleted beforehand; this method
	 * writes no photos.
	 */
	public static void saveDbInFileDb(long dbs_id, String pathDstFile, Context context) throws Exception {
		
		FileChannel src = null, dst = null;
		File fileDstDb = null;
		File fileSrcDb = null;
		DBAdapterForImportDB dbImport = null;
		File dstDirectory = null;
		
		// The app database file is named MyDBs; its path is getPathDirDb() followed directly by
		// that name.
		File appDbFile = new File(MyDBsApp.getInstance().getPathDirDb() + "MyDBs");

		try {
			
			m_current_dbs_id = dbs_id;
			
			// удаляем из указанной папки файл
			fileDstDb = new File(pathDstFile);
			
			// An old file at the destination is removed first; the result of delete is not
			// checked.
			if (fileDstDb.exists()) {
				fileDstDb.delete();
			}
				
				// создаем файл в указанной папке
				// копируем содержимое базы в этот файл
				// и из этого файла будем удалять другие базы данных
			fileSrcDb = new File(appDbFile.getPath());
			
			// The whole file is copied with channels, so the copy carries every database until the
			// deletes below trim it.
			src = new FileInputStream(fileSrcDb).getChannel();
			dst = new FileOutputStream(fileDstDb).getChannel();
			dst.transferFrom(src, 0, src.size());
			src.close();
			dst.close();
			
			dstDirectory = fileDstDb.getParentFile();
			// Every name in the destination folder starting with photo is deleted, whichever
			// export wrote it.
			String[] children = dstDirectory.list();
			if(children.length>0) {
				for (int i=0; i<children.length; i++)
				{
				    // в папке назначения удаляем файлы, названия которых начинаются с photo
					
					if (children[i].startsWith("photo")) {
						File fileDeletePhoto = new File(dstDirectory, children[i]);
						
						if(fileDeletePhoto.exists())
							fileDeletePhoto.delete();						
					}
				}	
			}
			
			// Opened on the copy at pathDstFile, so the deletes below touch only the exported
			// file.
			dbImport = new DBAdapterForImportDB(context, pathDstFile, false);
			
			dbImport.db.delete("data1", "dbs_id<>?", new String[] {String.valueOf(m_current_dbs_id)});
			dbImport.db.delete("structure", "dbs_id<>?", new String[] {String.valueOf(m_current_dbs_id)});
			// dbs rows are kept by _id, while data1 and structure rows are kept by dbs_id.
			dbImport.db.delete("dbs", "_id<>?", new String[] {String.valueOf(m_current_dbs_id)});
							
		} catch (Exception e) {
			throw e;
		} finally {
			if (dbImport != null)
				dbImport.close();

			if (src !=null && src.isOpen())
				src.close();

			if (dst !=null && dst.isOpen())
				dst.close();
			
			m_current_dbs_id = 0;
		}		

	}

	/**
	 * Exports one database's selected or full rows: it builds the table-0 structure and the record
	 * lists from the app database, copies the app database file, clears the copy's data1 and the
	 * other databases' structure and dbs rows, then writes each listed row back through
	 * saveRecordFromListInFileDb. With copyPhotos the folder's photo* files are removed first and
	 * the rows' photos copied.
	 */
	public static void saveDataInFileDb(long dbs_id, String pathDstFile, Context context, boolean copyPhotos, boolean saveSelection) throws Exception {
		
		FileChannel src = null, dst = null;
		
		File fileDstDb = null;
		File fileSrcDb = null;
		DBAdapterForImportDB dbImport = null;
		File dstDirectory = null;
		
		File appDbFile = new File(MyDBsApp.getInstance().getPathDirDb() + "MyDBs");
		
		try {
			
			m_current_dbs_id = dbs_id;
			m_for_value_number = 0;

			// Must run before the record lists, because createRecordForSaveSelection filters child
			// rows against this table-0 structure.
			refreshDbStructure(context, null, true);
			createListRecords0ForSaveSelection(context, saveSelection);
			createListRecordsForSaveSelection(context, saveSelection);
			
            // удаляем из указанной папки файл
			fileDstDb = new File(pathDstFile);
			
			if (fileDstDb.exists()) {
				fileDstDb.delete();
			}
				
				// создаем файл в указанной папке
				// копируем содержимое базы в этот файл
				// и из этого файла будем удалять другие базы данных
			fileSrcDb = new File(appDbFile.getPath());
			
			src = new FileInputStream(fileSrcDb).getChannel();
			dst = new FileOutputStream(fileDstDb).getChannel();
			dst.transferFrom(src, 0, src.size());
			src.close();
			dst.close();
			
			if (copyPhotos) {
				dstDirectory = fileDstDb.getParentFile();
				String [] children = dstDirectory.list();
				if(children.length>0) {
					for (int i=0; i<children.length; i++)
					{
					    // в папке назначения удаляем файлы, названия которых начинаются с photo
						
						if (children[i].startsWith("photo")) {
							File fileDeletePhoto = new File(dstDirectory, children[i]);
							
							if(fileDeletePhoto.exists())
								fileDeletePhoto.delete();						
						}
					}	
				}
			}
			
			dbImport = new DBAdapterForImportDB(context, pathDstFile, false);
			
			// удаляем из файла все данные и структуры других баз данных
			dbImport.db.delete("data1", null, null);
			// Unlike saveDbInFileDb, data1 is emptied for every database, this one included, since
			// the listed rows are written back one by one.
			dbImport.db.delete("structure", "dbs_id<>?", new String[] {String.valueOf(m_current_dbs_id)});
			dbImport.db.delete("dbs", "_id<>?", new String[] {String.valueOf(m_current_dbs_id)});			
			// Closed before the loop; each saveRecordFromListInFileDb call opens its own
			// connection to the file.
			dbImport.close();
			
			// This runs after the file copy, so mFromDbStructure and the record lists must already
			// be built from the local database (the calls at the top of this method).
			for (int i=0; i < MyDBsApp.getInstance().mListRecords.size(); i++)
				saveRecordFromListInFileDb(i, pathDstFile, context, copyPhotos, saveSelection);
				
		} catch (Exception e) {
			throw e;
		} finally {
			if (dbImport != null)
				dbImport.close();

			if (src !=null && src.isOpen())
				src.close();

			if (dst !=null && dst.isOpen())
				dst.close();
			
			// в любом случае чистим массив отобранных по фильтру записей из таблицы отчета
			MyDBsApp.getInstance().mListRecords.clear();

			// в любом случае чистим массив отобранных по фильтру уникальных ключей записей из таблицы отчета
			MyDBsApp.getInstance().mListRecords0.clear();
			
			// The lists and statics are reset even after a failure.
			m_current_dbs_id = 0;
			m_for_value_number = 0;
		}		
	}

	
	/**
	 * Imports database from_dbs_id of the file as a new database named dbs_rus_name: the file's
	 * table numbers are listed, a dbs row is created, each table's structure rows are copied and,
	 * with saveDataToDb, every data row with its photos. On success the new id becomes
	 * AppHelper.dbs_id.
	 */
	public static void importNewDbFromFileDb(String pathImportFileDb, String dbs_rus_name, long from_dbs_id, Context context, boolean saveDataToDb) throws Exception {
		DBAdapter db = null;
		
		try {
			m_impex_dbs_id = from_dbs_id;
			
			createListDbTablesForDb(dbs_rus_name, pathImportFileDb, context);
			
			db = new DBAdapter(context);
			db.open();
			
			// createDb gives the new database's id; 0 or less stops the import after this point.
			m_current_dbs_id = db.createDb(dbs_rus_name);
			
			// Closed before the table imports, which open their own connections.
			db.close();
			
			if (m_current_dbs_id > 0) {
			
				// добавление в БД структуры таблиц из файла
				for (int i=0; i< mListDbTables.size(); i++)
					importNewDbTableFromFileDb(i, pathImportFileDb, context);
			
				// добавление в БД данных из файла
				
				if(saveDataToDb) {					
					
					// создаем если надо папку images
					
					File dstPhotoDirectory = new File(MyDBsApp.getInstance().getPathDirDb() + "images");
					if (!dstPhotoDirectory.exists())
						dstPhotoDirectory.mkdirs();

					// Runs after every table's structure exists, so the inserted rows belong to a
					// database whose fields are already defined.
					importNewDbDataFromFileDb(pathImportFileDb, context);
				}
				
				AppHelper.dbs_id = m_current_dbs_id;
			}
		} catch (Exception e) {
			throw e;
		} 		
	}

	/**
	 * Fills mListDbTables with the distinct table numbers of m_impex_dbs_id in the file, each
	 * tagged with dbs_rus_name. Outside DBs2 they come in descending order, so child tables come
	 * before table 0 in every loop over this list.
	 */
	private static void createListDbTablesForDb(String dbs_rus_name, String pathImportFileDb, Context context) throws Exception {
		
		Cursor cursor = null;
		DBAdapterForImportDB dbImport = null;
		
		try {
			mListDbTables.clear();
			
			dbImport = new DBAdapterForImportDB(context, pathImportFileDb, true);

			// A DBs2 file yields only table 0, through a distinct constant; with no structure rows
			// for the id the list stays empty.
			if (AppHelper.importFromDBs2) 
				cursor = dbImport.db.query(true, "structure",
						new String[] {
					    "0 as for_value_number"
						},
					"dbs_id=?",
					new String[] {String.valueOf(m_impex_dbs_id)},
					null, null, null, null);  
			else
				cursor = dbImport.db.query(true, "structure",
						new String[] {
					    "for_value_number"
					
						},
					"dbs_id=?",
					new String[] {String.valueOf(m_impex_dbs_id)},
					null, null, "for_value_number DESC", null);  
			
			
			for (int i = 0; i < cursor.getCount(); ++i) {
		        cursor.moveToPosition(i);
		        
		        long for_value_number = cursor.getLong(cursor.getColumnIndex("for_value_number"));
				mListDbTables.add(new KeyFieldsForDb(dbs_rus_name, for_value_number));
			}
			
		} catch (Exception e) {
			throw e;
		} finally {
			if(cursor!=null && !cursor.isClosed())
				cursor.close();
			
			if (dbImport != null)
				dbImport.close();
		}		
	}

	/**
	 * Copies every structure row the file gives for one table number into the app database under
	 * m_current_dbs_id, keeping column names, types, formulas and the other settings as they are.
	 */
	private static void importNewDbTableFromFileDb(int indexListDbTables, String pathImportFileDb, Context context) throws Exception {
		
		DBAdapterForImportDB dbImport = null;
		DBAdapter db = null;
		Cursor cursor = null;
		long for_value_number;
		
		try {
			dbImport = new DBAdapterForImportDB(context, pathImportFileDb, true);

			db = new DBAdapter(context);
			db.open();

			for_value_number = mListDbTables.get(indexListDbTables).for_value_number;

			cursor = dbImport.getStructure(m_impex_dbs_id, for_value_number);
			
			for (int i = 0; i < cursor.getCount(); ++i) {
		        cursor.moveToPosition(i);
		        
		        db.addStructureColumnForImportDb(
		        	m_current_dbs_id,
					cursor.getString(cursor.getColumnIndex("column_name")),
					cursor.getLong(cursor.getColumnIndex("column_type")),
					cursor.getLong(cursor.getColumnIndex("column_precision")),
					cursor.getString(cursor.getColumnIndex("column_rus_name")),
					cursor.getLong(cursor.getColumnIndex("column_number_sort")),
					cursor.getLong(cursor.getColumnIndex("barcode")),
					cursor.getString(cursor.getColumnIndex("column_formula")),
					cursor.getString(cursor.getColumnIndex("column_formula_rus")),
					cursor.getLong(cursor.getColumnIndex("column_used")),
					for_value_number,
					cursor.getLong(cursor.getColumnIndex("column_autocomplete")),
					cursor.getString(cursor.getColumnIndex("column_value_from_db")),
					cursor.getString(cursor.getColumnIndex("column_value_from_column")));						
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if(cursor!=null && !cursor.isClosed())
				cursor.close();
			
			if (dbImport != null)
				dbImport.close();
			
			if (db != null)
				db.close();
		}		
	}

	/**
	 * Inserts every data row of m_impex_dbs_id from the file as a new row of m_current_dbs_id,
	 * then sets its twenty text and twenty real values and brings in its photos. Table numbers and
	 * guid_main_row are copied as they are, so child rows with a guid stay linked to their main
	 * row.
	 */
	private static void importNewDbDataFromFileDb(String pathImportFileDb, Context context) throws Exception {
		
		DBAdapterForImportDB dbImport = null;
		DBAdapter db = null;
		Cursor cursor = null;
		
		try {
			dbImport = new DBAdapterForImportDB(context, pathImportFileDb, true);
			
			db = new DBAdapter(context);
			db.open();
			
			cursor = dbImport.getData(m_impex_dbs_id);			
			
			if (cursor != null && cursor.getCount()>0) {
		        for(int j=0; j<cursor.getCount(); j++) {
		        	cursor.moveToPosition(j);
		        	
		        	String guid = cursor.getString(cursor.getColumnIndex("guid"));
		        	
		        	// A row with an empty guid gets a random one, so any child rows pointing at it
		        	// through guid_main_row no longer match it.
		        	if (guid.isEmpty())
		        		guid = UUID.randomUUID().toString();
		       
		        	long dst_dataId = db.insertData(m_current_dbs_id,
				        	guid,
							cursor.getLong(cursor.getColumnIndex("for_value_number")),
							cursor.getString(cursor.getColumnIndex("guid_main_row")));
		        	
		        	// insertData gives -1 when the insert produced no row, so its values and photos
		        	// are skipped.
		        	if (dst_dataId > 0) {
		        	
			        	// Columns value01 to value20 and their "r" variants are read by name, so
			        	// the cursor from getData must provide all of them.
			        	db.updateAllTextValues(dst_dataId,
			        		m_current_dbs_id,
			        		cursor.getString(cursor.getColumnIndex("value01")),
							cursor.getString(cursor.getColumnIndex("value02")),
							cursor.getString(cursor.getColumnIndex("value03")),
							cursor.getString(cursor.getColumnIndex("value04")),
							cursor.getString(cursor.getColumnIndex("value05")),
							cursor.getString(cursor.getColumnIndex("value06")),
							cursor.getString(cursor.getColumnIndex("value07")),
							cursor.getString(cursor.getColumnIndex("value08")),
							cursor.getString(cursor.getColumnIndex("value09")),
							cursor.getString(cursor.getColumnIndex("value10")),
							cursor.getString(cursor.getColumnIndex("value11")),
							cursor.getString(cursor.getColumnIndex("value12")),
							cursor.getString(cursor.getColumnIndex("value13")),
							cursor.getString(cursor.getColumnIndex("value14")),
							cursor.getString(cursor.getColumnIndex("value15")),
							cursor.getString(cursor.getColumnIndex("value16")),
							cursor.getString(cursor.getColumnIndex("value17")),
							cursor.getString(cursor.getColumnIndex("value18")),
							cursor.getString(cursor.getColumnIndex("value19")),
							cursor.getString(cursor.getColumnIndex("value20")),
							cursor.getLong(cursor.getColumnIndex("for_value_number")),
							cursor.getString(cursor.getColumnIndex("guid_main_row")));
			
			        	db.updateAllRealValues(dst_dataId,
				        		m_current_dbs_id,
				        		cursor.getDouble(cursor.getColumnIndex("value01r")),
								cursor.getDouble(cursor.getColumnIndex("value02r")),
								cursor.getDouble(cursor.getColumnIndex("value03r")),
								cursor.getDouble(cursor.getColumnIndex("value04r")),
								cursor.getDouble(cursor.getColumnIndex("value05r")),
								cursor.getDouble(cursor.getColumnIndex("value06r")),
								cursor.getDouble(cursor.getColumnIndex("value07r")),
								cursor.getDouble(cursor.getColumnIndex("value08r")),
								cursor.getDouble(cursor.getColumnIndex("value09r")),
								cursor.getDouble(cursor.getColumnIndex("value10r")),
								cursor.getDouble(cursor.getColumnIndex("value11r")),
								cursor.getDouble(cursor.getColumnIndex("value12r")),
								cursor.getDouble(cursor.getColumnIndex("value13r")),
								cursor.getDouble(cursor.getColumnIndex("value14r")),
								cursor.getDouble(cursor.getColumnIndex("value15r")),
								cursor.getDouble(cursor.getColumnIndex("value16r")),
								cursor.getDouble(cursor.getColumnIndex("value17r")),
								cursor.getDouble(cursor.getColumnIndex("value18r")),
								cursor.getDouble(cursor.getColumnIndex("value19r")),
								cursor.getDouble(cursor.getColumnIndex("value20r")));
			
		        		// Photos are located by guid for regular files; DBs2 files locate them by
		        		// the file's database id and the source row id from the dataId column.
		        		if (!AppHelper.importFromDBs2)
		        			db.importPhotoFilesFromRow(pathImportFileDb, guid);
		        		else {
		        			long import_dataId = cursor.getLong(cursor.getColumnIndex("dataId"));
		        			
		        			db.importPhotoFilesFromRowDBs2(pathImportFileDb, guid, m_impex_dbs_id, import_dataId);
		        		}
			       }
		        }
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if(cursor!=null && !cursor.isClosed())
				cursor.close();
			
			if (dbImport != null)
				dbImport.close();
			
			if (db != null)
				db.close();
		}		
	}
	
	/**
	 * Adds to database dst_dbs_id the fields of file database from_dbs_id that it lacks, table by
	 * table, without importing any data, and then makes dst_dbs_id the current database.
	 */
	public static void importDbFromFileDbAddNewFields(String pathImportFileDb, String dbs_rus_name, long from_dbs_id, long dst_dbs_id, Context context) throws Exception {
		
		try {
			m_impex_dbs_id = from_dbs_id;
			m_current_dbs_id = dst_dbs_id;
			
			createListDbTablesForDb(dbs_rus_name, pathImportFileDb, context);
			
			for (int i=0; i< mListDbTables.size(); i++)
				importDbTableFromFileDbAddNewFields(i, pathImportFileDb, context, from_dbs_id, dst_dbs_id);
			
			AppHelper.dbs_id = dst_dbs_id;
		} catch (Exception e) {
			throw e;
		} 		
	}

	/**
	 * For an existing table, each file field whose trimmed display name is not among the
	 * destination's used fields is placed in a free data column; a table not yet present gets
	 * every file field under its own column name. Fields already present are left untouched.
	 */
	private static void importDbTableFromFileDbAddNewFields(int indexListDbTables, String pathImportFileDb, Context context, long from_dbs_id, long dst_dbs_id) throws Exception {
		
		DBAdapterForImportDB dbImport = null;
		DBAdapter db = null;
		Cursor cursor = null;
		long for_value_number;
		boolean isDbTable, isField;
		
		try {
			for_value_number = mListDbTables.get(indexListDbTables).for_value_number;
			dbImport = new DBAdapterForImportDB(context, pathImportFileDb, true);
			
			db = new DBAdapter(context);
			db.open();
			
			isDbTable = db.isDatabaseTable(dst_dbs_id, for_value_number);
			
			if (isDbTable) {
				createListDstFieldsRusName(for_value_number, context);
			}
			else {
				// A missing table clears the name lists, so names left from an earlier table
				// cannot mark fields as present.
				mListCurrentDbFieldsColumnRusName.clear();
				mListCurrentDbFieldsColumnName.clear();
			}
			
			// isField matters only for existing tables, where it is recomputed for every file
			// field.
			isField = true;
			
			cursor = dbImport.getStructure(from_dbs_id, for_value_number);
			
			for (int i = 0; i < cursor.getCount(); ++i) {
		        cursor.moveToPosition(i);
		        
		        if (isDbTable) {
		        	// Both sides are trimmed and compared ignoring case, so names differing only
		        	// in outer spaces or letter case count as the same field.
		        	String column_rus_name = cursor.getString(cursor.getColumnIndex("column_rus_name")).trim();
		        	
		        	isField = false;

		        	for (int n=0; n<mListCurrentDbFieldsColumnRusName.size(); n++) {
		        		if (column_rus_name.compareToIgnoreCase(mListCurrentDbFieldsColumnRusName.get(n)) == 0) {
		        			isField = true;
		        			break;
		        		}
		        	}
		        }
		        	
		        if (!isDbTable || isDbTable && !isField) {
		        	String column_name = cursor.getString(cursor.getColumnIndex("column_name"));
		        	// In an existing table the field takes a data column the table leaves unused (its
		        	// own when free, else the first free one), whose unused row gives way to it.
		        	if (isDbTable) {
		        		// Free columns are unused structure rows of the table; column_name<>? is 0
		        		// for the file's own name, so that name sorts first if free, else the
		        		// alphabetically first free column. Example: file field value04 with
		        		// value02 and value04 free takes value04; with value02 and value07 free it
		        		// takes value02.
		        		Cursor free = db.db.rawQuery("select _id,column_name from structure where dbs_id=? and for_value_number=? and column_used=0 order by column_name<>?,column_name",
		        				new String[] {String.valueOf(dst_dbs_id), String.valueOf(for_value_number), column_name});
		        		boolean isFree = free.moveToFirst();
		        		if (isFree) {
		        			column_name = free.getString(1);
		        			// The unused row is removed before the new field row for the same
		        			// column is added below.
		        			db.db.delete("structure", "_id=?", new String[] {free.getString(0)});
		        		}
		        		free.close();
		        		// With no free column the field is skipped, so a table with every column
		        		// in use gains nothing.
		        		if (!isFree)
		        			continue;
		        	}
			        // column_used comes from the file; column_name is the free column in an
			        // existing table or the file's own name in a new one.
			        db.addStructureColumnForImportDb(
				        	dst_dbs_id,
							column_name,
							cursor.getLong(cursor.getColumnIndex("column_type")),
							cursor.getLong(cursor.getColumnIndex("column_precision")),
							cursor.getString(cursor.getColumnIndex("column_rus_name")),
							cursor.getLong(cursor.getColumnIndex("column_number_sort")),
							cursor.getLong(cursor.getColumnIndex("barcode")),
							cursor.getString(cursor.getColumnIndex("column_formula")),
							cursor.getString(cursor.getColumnIndex("column_formula_rus")),
							cursor.getLong(cursor.getColumnIndex("column_used")),
							for_value_number,
							cursor.getLong(cursor.getColumnIndex("column_autocomplete")),
							cursor.getString(cursor.getColumnIndex("column_value_from_db")),
							cursor.getString(cursor.getColumnIndex("column_value_from_column")));						
		        }
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if(cursor!=null && !cursor.isClosed())
				cursor.close();
			
			if (dbImport != null)
				dbImport.close();
			
			if (db != null)
				db.close();
		}		
	}

	/**
	 * Fills the two parallel lists with the trimmed display names and column names of used fields
	 * in table for_value_number of m_current_dbs_id, in query order.
	 * getIndexItem_in_dstDbStructure and the import writes rely on index i of one list naming the
	 * same field as index i of the other.
	 */
	static void createListDstFieldsRusName(long for_value_number, Context context) throws Exception {
		
		Cursor cursor = null;
		DBAdapter db = null;
		
		try {
			mListCurrentDbFieldsColumnRusName.clear();
			mListCurrentDbFieldsColumnName.clear();
			
			db = new DBAdapter(context);
			db.open();
			
			cursor = db.db.query("structure",
						  new String [] {"trim(column_rus_name) as column_rus_name", "column_name"},
						  "dbs_id=? and for_value_number=? and column_used>0",
						  new String[] {String.valueOf(m_current_dbs_id), String.valueOf(for_value_number)},
						  null,
						  null,
						  null);

			for (int j=0; j<cursor.getCount(); j++) {
				cursor.moveToPosition(j);
				mListCurrentDbFieldsColumnRusName.add(cursor.getString(0).trim());
				mListCurrentDbFieldsColumnName.add(cursor.getString(1).trim());
			}
			
			cursor.close();
		} catch (Exception e) {
			throw e;
		} finally {
			if(cursor!=null && !cursor.isClosed())
				cursor.close();

			if (db != null)
				db.close();

		}		
	}

	/**
	 * Imports the data of file database from_dbs_id into existing database dst_dbs_id table by
	 * table, updating rows whose guid already exists and adding new ones as the flags allow. The
	 * current database switches to dst_dbs_id only for a full import, not for a selection import.
	 */
	public static void importDbDataFromFileDb(String pathImportFileDb, String dbs_rus_name, long from_dbs_id, long dst_dbs_id, 
				Context context, boolean importDbChangeOldRecords, boolean importDbAddNewRecords, boolean importSelection) throws Exception {
		
		m_impex_dbs_id = from_dbs_id;
		m_current_dbs_id = dst_dbs_id;
		
		try {
			
			createListDbTablesForDb(dbs_rus_name, pathImportFileDb, context);
			
			for (int i=0; i< mListDbTables.size(); i++)
				importDbTableFromFileDb(i, pathImportFileDb, context, importDbChangeOldRecords, importDbAddNewRecords, importSelection);
			
			if (!importSelection)
				AppHelper.dbs_id = dst_dbs_id;
		
		} catch (Exception e) {
			throw e;
		} 		
	}

	/**
	 * Per table: sets m_for_value_number, loads the destination field names, loads the file's
	 * structure for that table into mFromDbStructure, lists the file's rows and imports them.
	 * importRecordFromListInFileDb reads all of these, so they must be set up in this order.
	 */
	private static void importDbTableFromFileDb(int indexListDbTables, String pathImportFileDb, Context context, 
			boolean importDbChangeOldRecords, boolean importDbAddNewRecords, boolean importSelection) throws Exception {
		
		DBAdapterForImportDB dbImport = null;
		
		try {
			
			m_for_value_number = mListDbTables.get(indexListDbTables).for_value_number;
			
			createListDstFieldsRusName(m_for_value_number, context);
			 
			dbImport = new DBAdapterForImportDB(context, pathImportFileDb, true);

			// структура таблицы из файла импорта
			refreshDbStructure(context, pathImportFileDb, false);
			
			// создать список id-шников записей по таблице из файла импорта
			createListRecordsForImportDbTable(m_for_value_number, pathImportFileDb, context);
			
			// импорт данных из заданного для импорта файла
			// может идти обновление записи, которая уже есть, а так же добавление новых записей
			importDataFromListRecords(pathImportFileDb, context, importDbChangeOldRecords, importDbAddNewRecords, importSelection);
		} catch (Exception e) {
			throw e;
		} finally {
			if (dbImport != null)
				dbImport.close();

			// в любом случае чистим массив отобранных по фильтру записей из таблицы отчета
			MyDBsApp.getInstance().mListRecords.clear();

			// в любом случае чистим массив отобранных по фильтру уникальных ключей записей из таблицы отчета
			MyDBsApp.getInstance().mListRecords0.clear();
				
			m_for_value_number = 0;
		}		
	}

	/**
	 * Fills mListRecords with one key per file row of m_impex_dbs_id, tagged with for_value_number
	 * and the row's _id in the file.
	 */
	static void createListRecordsForImportDbTable(long for_value_number, String pathImportFileDb, Context context) throws Exception {
		
		Cursor cursor = null;
		DBAdapterForImportDB dbImport = null;
		
		try {	
			MyDBsApp.getInstance().mListRecords.clear();
			
			dbImport = new DBAdapterForImportDB(context, pathImportFileDb, true);

			// Files whose user version is 17 or more are filtered by table number and give real
			// guids; lower versions give an empty guid and every row of the database, each tagged
			// with the table number passed in.
			if (dbImport.db.getVersion() >= 17) {
				cursor = dbImport.db.query("data1",
					  new String [] {"guid", "_id as data_id"},
					  "dbs_id=? and for_value_number=?",
					  new String[] {String.valueOf(m_impex_dbs_id), String.valueOf(for_value_number)},
					  null,
					  null,
					  null);
			}
			else {
				cursor = dbImport.db.query("data1",
						  new String [] {"'' as guid", "_id as data_id"},
						  "dbs_id=?",
						  new String[] {String.valueOf(m_impex_dbs_id)},
						  null,
						  null,
						  null);
					
			}
			
			for (int i=0; i<cursor.getCount(); i++) {

				cursor.moveToPosition(i);
				String guid = cursor.getString(0);
				
		        // An empty guid becomes a random UUID, so that row never matches an existing
		        // destination row and is imported as new.
		        if (guid.isEmpty())
		        	guid = UUID.randomUUID().toString();
				
		        long data_id = cursor.getLong(cursor.getColumnIndex("data_id"));
		        
				// добавляем уникальный ключ записи в  MyDBsApp.getInstance().mListRecords
				MyDBsApp.getInstance().mListRecords.add(new KeyFieldsForRecord(
							guid, 
							m_impex_dbs_id, 
							for_value_number, 
							data_id));
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();

			if (dbImport != null)
				dbImport.close();
		}		
	}

	static void importDataFromListRecords(String pathImportFileDb, Context context, 
			boolean importDbChangeOldRecords, boolean importDbAddNewRecords, boolean importSelection) throws Exception {
		
		try {
			for (int i=0; i < MyDBsApp.getInstance().mListRecords.size(); i++)
				importRecordFromListInFileDb(MyDBsApp.getInstance().mListRecords.get(i).for_value_number, i, 
						pathImportFileDb, context, importDbChangeOldRecords, importDbAddNewRecords, importSelection);
			
		} catch (Exception e) {
			throw e;
		} 		
	}
	
	/**
	 * Imports one file row (mListRecords[indexListRecords]) into m_current_dbs_id: it finds a
	 * destination row with the same guid, maps the file row's fields by display name onto
	 * destination columns, and inserts or updates. For a main row, table-type fields are
	 * recomputed afterwards. mFromDbStructure, the destination name lists and m_for_value_number
	 * must describe the same table.
	 */
	static void importRecordFromListInFileDb(long for_value_number, int indexListRecords, String pathImportFileDb, Context context, 
			boolean importDbChangeOldRecords, boolean importDbAddNewRecords, boolean importSelection) throws Exception {
		DBAdapterForImportDB dbImport = null;
		DBAdapter db = null;
		Cursor cursor = null;

		FileChannel src = null, dst = null;
		
		File dstPhotoDirectory;
		File destFile, srcFile;
		
		File photoDirectory = null;
		
		long dst_data_id, src_data_id;
		
		String guid = MyDBsApp.getInstance().mListRecords.get(indexListRecords).guid;
		src_data_id = MyDBsApp.getInstance().mListRecords.get(indexListRecords).data_id;

		String src_nameFilePhoto="", dst_nameFilePhoto="";
		
		dstPhotoDirectory = new File(MyDBsApp.getInstance().getPathDirDb() + "images");

		// создаем папку images, если ее нет
		if (!dstPhotoDirectory.exists())
			dstPhotoDirectory.mkdirs();
		
		// директория с фотографиями импортируемого файла
		photoDirectory = new File(pathImportFileDb).getParentFile(); // - та папка, в которой лежал файл базы данных
		
		ContentValues cv = new ContentValues();

		String column_name;
		boolean column_visible;
		
		long column_type;
		
		try {
			dbImport = new DBAdapterForImportDB(context, pathImportFileDb, true);
			
			db = new DBAdapter(context);
			db.open();
			
			// запись основной таблицы добавляем, если ее нет, или обновляем, если она есть, в зависимости от флагов
			// Only a row of the destination database counts as existing.
			cursor = db.db.query("data1", new String[]{"_id"}, "guid=? and dbs_id=?", new String[]{guid, String.valueOf(m_current_dbs_id)}, null, null, null);
			dst_data_id = cursor.moveToFirst() ? cursor.getLong(0) : 0;
			cursor.close();
			// Example: a main row found in the destination, with change off and add on, is
			// skipped, while the same row when missing is added. Child rows pass if either flag is
			// set, and a selection import passes every row.
			if (importSelection
					|| (m_for_value_number > 0 && (importDbAddNewRecords || importDbChangeOldRecords))
					|| (m_for_value_number == 0 && ((dst_data_id <= 0 && importDbAddNewRecords) || (dst_data_id > 0 && importDbChangeOldRecords))))
			{
			
				// r is set on a field's base column and reused for its "r" and "u" columns.
				int r = 0; // индекс поля в текущей базе данных

				// выбираем все поля записи из файла импорта
				StringBuilder sql_data =  new StringBuilder();
				sql_data.append("select ");
				
				for (int i = 0; i < mFromDbStructure.size(); ++i) {
					column_name = mFromDbStructure.get(i).column_name;
					
					if (i > 0)
						sql_data.append(",");
					
					sql_data.append(quoteIdentifier(column_name));  // без метки
					sql_data.append(",");
					sql_data.append(quoteIdentifier(column_name + "r"));
					sql_data.append(",");
					sql_data.append(quoteIdentifier(column_name + "u"));

				}			
				// A DBs2 file supplies an empty guid_main_row.
				if (AppHelper.importFromDBs2)
					sql_data.append(",'' as guid_main_row");
				else
					sql_data.append(",guid_main_row");
				sql_data.append(" from data1");
				sql_data.append(" where _id=");
				sql_data.append(String.valueOf(src_data_id));
				
				// The row is read from the import file by its file _id, not by guid.
				cursor = dbImport.getCustomCursor(sql_data.toString());
				
				cv.clear();
				cv.put("dbs_id", m_current_dbs_id);
				cv.put("for_value_number", for_value_number);
				cv.put("guid", guid);
				
				if (cursor != null && cursor.getCount()>0) {
					cursor.moveToFirst();
					
					String guid_main_row = cursor.getString(cursor.getColumnIndex("guid_main_row"));							
					cv.put("guid_main_row", guid_main_row);
					
					int nCountColumns = cursor.getColumnCount();
					int s = 0;
					int numberDoublePartField = 0;
					column_visible = true;
					
					// The last column is guid_main_row, already put, so the loop stops before it.
					for (int i = 0; i <= nCountColumns-1; ++i) {
						
						// последняя колонка - guid_main_row
						if (i > nCountColumns-2)
							break;
						
						column_name = cursor.getColumnName(i);
	
						// Matching here uses the display name only, unlike copyRecordToAnotherDb
						// which also compares types, so the destination column may have a
						// different type.
						if (numberDoublePartField == 0) {
							// найти индекс такого поля в текущей базе данных по названию
							r = getIndexItem_in_dstDbStructure(mFromDbStructure.get(s).column_rus_name);
								
							if (r >= 0) {
								column_type = mFromDbStructure.get(s).column_type;

								if (importSelection) {
									// при импорте выборки учитываем видимость поля
									column_visible = mFromDbStructure.get(s).column_visible ? true : false;
								}
								else
									column_visible = true;

								if (column_type == Constants.TYPE_COLUMN_PHOTO && column_visible) {

									
									if (AppHelper.importFromDBs2) {
										// DBs2 photo names are built from the file's database id,
										// row id and column; other files name photos by guid and
										// column.
										src_nameFilePhoto = SomeUsefulFunctions.createNamePhotoFile(m_impex_dbs_id, src_data_id, column_name);
									}
									else 
										src_nameFilePhoto = SomeUsefulFunctions.createNamePhotoFile1(guid, column_name);

									// The destination name uses the guid and the matched
									// destination column, so the photo moves with the field into
									// its new column.
									dst_nameFilePhoto = SomeUsefulFunctions.createNamePhotoFile1(guid, mListCurrentDbFieldsColumnName.get(r));
								
									destFile = new File(dstPhotoDirectory, dst_nameFilePhoto);

									// Source photos are looked for in the folder that holds the
									// import file.
									srcFile = new File(photoDirectory, src_nameFilePhoto);
							
									if (srcFile.exists()) {
										src = new FileInputStream(srcFile).getChannel();
										dst = new FileOutputStream(destFile).getChannel();
										dst.transferFrom(src, 0, src.size());
										src.close();
										dst.close();
									}
								}
							}
						}
						// Table-type fields are never written from the file; for main rows their
						// values are recomputed below. On update, fields hidden in a selection
						// import keep the destination's values.
						if (column_visible && r >=0 && mFromDbStructure.get(s).column_type != Constants.TYPE_COLUMN_TABLE)
						{	
							// переписываем существующее значение
							if (cursor.getType(i) == Cursor.FIELD_TYPE_STRING) {
								
									if (column_name.endsWith("u")) {
										cv.put(mListCurrentDbFieldsColumnName.get(r) + "u", cursor.getString(i));
									}
									else {
										cv.put(mListCurrentDbFieldsColumnName.get(r), cursor.getString(i));																
									}
							}
							else if (cursor.getType(i) != Cursor.FIELD_TYPE_NULL) {
								// A NULL, such as an unset "u" column, leaves the "r" value as it is.
								cv.put(mListCurrentDbFieldsColumnName.get(r) + "r", cursor.getDouble(i));
							}
						}
						
						// Unlike the export loop, s advances after the "u" column is written, so
						// all three columns of a field use the same s. Example: i=0, 1, 2 use
						// field 0 and i=3 starts field 1.
						if (numberDoublePartField == 2) {
							numberDoublePartField = 0;
							s++;
						}
						else
							numberDoublePartField++;
					}
					
					cursor.close();
	
					// dst_data_id is 0 when no destination row with this guid was found.
					if (dst_data_id <= 0) {
						// добавление новой записи
						db.db.insert("data1", null, cv);
					}
					else {
						// обновление существующей записи
						db.db.update("data1", cv, "_id=?", new String[] {String.valueOf(dst_data_id)});
	
					}
					
				}
			}
				
			// This runs even when the flags skipped the row above.
			if (for_value_number == 0) // для основной записи обновляем значения полей типа таблица
			{
				
				for (int i=0; i<mFromDbStructure.size(); i++) {
					// The table number is the column name after its first five characters; for
					// value03, substring(5) gives 03, which parses to 3.
					if (mFromDbStructure.get(i).column_type == Constants.TYPE_COLUMN_TABLE)
					{
						// пересчитываем значение поля типа таблица
						db.updateValueForFieldTypeTable(m_current_dbs_id, Long.valueOf(mFromDbStructure.get(i).column_name.substring(5)), guid);							
					}
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (dbImport != null)
				dbImport.close();

			if (cursor !=null && !cursor.isClosed())
			cursor.close();

			if (db != null)
				db.close();

			if (src !=null && src.isOpen())
				src.close();

			if (dst !=null && dst.isOpen())
				dst.close();
		}		
	}

	/**
	 * Wraps a column name in double quotes for SQL, doubling any quote inside: value01 becomes
	 * "value01" and a"b becomes "a""b".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Returns the index of the first destination field whose trimmed display name equals the
	 * trimmed rus_name, ignoring case, or -1 when the list is empty or has no match. The same
	 * index is valid in mListCurrentDbFieldsColumnName.
	 */
	static int getIndexItem_in_dstDbStructure(String rus_name) {
		int index = -1;
		rus_name = rus_name.trim();
		
		if (mListCurrentDbFieldsColumnRusName != null && mListCurrentDbFieldsColumnRusName.size()>0) {
			for (int i= 0; i < mListCurrentDbFieldsColumnRusName.size(); i++) {
				if (rus_name.compareToIgnoreCase(mListCurrentDbFieldsColumnRusName.get(i).trim()) == 0) {
					index = i;
					break;
				}
			}
		}
		
		return index;
	}

}
