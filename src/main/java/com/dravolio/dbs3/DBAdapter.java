/*
 * Keeps user-defined databases inside one SQLite file. Table dbs names each database, structure
 * holds twenty column slots per table of a database, data1 holds the rows, and dbs_s holds
 * settings rows keyed by dbs_id and for_value_number. Each data1 slot is stored three ways: text
 * in valueNN, an upper-cased copy in valueNNu used by searches, and a number in valueNNr used by
 * sums and formulas. A main table has for_value_number 0, and a TABLE-type column owns a child
 * table whose rows point to their parent through guid_main_row. Callers must run open() or
 * openForReadOnly() before any other method, and several methods read shared state from AppHelper.
 */
package com.dravolio.dbs3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.UUID;

/**
 * One instance wraps one helper and the single handle db, so every method shares that handle's
 * open state and current transaction. Methods that begin a transaction often call other methods
 * that begin their own. SQLite on Android nests these inside the outer one: all of the work
 * commits or rolls back when the outermost transaction ends, and an inner transaction that ends
 * without setTransactionSuccessful makes the whole outer one roll back.
 */
public class DBAdapter {

    MyDBsApp mApp = null;

    private static final String DATABASE_NAME = "MyDBs";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the version stored in the
     * file the next time it opens. onUpgrade below only acts when an upgrade crosses from below
     * 18.
     */
    private static final int DATABASE_VERSION = 18;

    /**
     * Set by open() or openForReadOnly() and null until one of them runs, so every query and
     * update method depends on that call coming first.
     */
    SQLiteDatabase db;
    final Context context;

    /**
     * Owns the database file and runs onCreate or onUpgrade the first time a database is requested
     * from it.
     */
    DatabaseHelper DBHelper;

    /**
     * Builds the helper only. No file is opened or created until open() or openForReadOnly() asks
     * the helper for a database.
     */
    public DBAdapter(Context ctx) {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
        mApp = MyDBsApp.getInstance();
    }

    /**
     * Creates the schema and a sample database on first use, and migrates older files.
     * SQLiteOpenHelper picks which of the two callbacks to run from the version stored in the
     * file.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {

            // The file path is the app's database directory joined directly to DATABASE_NAME with
            // no separator added. The images paths further down are built the same way, so that
            // directory string carries its own trailing separator.
            super(context, MyDBsApp.getInstance().getPathDirDb() + DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // All table creation and seeding share one transaction. If any statement throws
            // SQLException, setTransactionSuccessful is skipped and endTransaction in finally
            // rolls the whole batch back.
            db.beginTransaction();
            try {

                // One row per user database. Its _id is the dbs_id that every other table uses to
                // refer to it.
                db.execSQL("create table dbs (_id integer primary key autoincrement,name_rus text not null default '');");

                // Settings rows keyed by dbs_id and for_value_number, holding sort and showAll
                // columns. deleteStructureDb, delStructureColumn and updateStructureColumnType
                // remove them when their table or column goes away.
                db.execSQL("create table dbs_s (_id integer primary key autoincrement,dbs_id integer not null default 0,for_value_number integer not null default 0,showAll integer not null default 0,column_sort_name text not null default '',column_sort_asc text not null default '',column_sort_type integer not null default 0);");

                // One row per column slot of one table of one database. column_name names the
                // data1 slot it maps to, column_used marks the slot active, and column_number_sort
                // orders the active slots. The where, anal, sum and percent fields are per-column
                // settings that getStructure reads back.
                db.execSQL("create table structure (_id integer primary key autoincrement,dbs_id integer,for_value_number integer not null default 0" +
                        ",column_name text not null default ''" +
                        ",column_type integer not null default 0" +
                        ",column_precision integer not null default 0" +
                        ",column_formula text not null default ''" +
                        ",column_formula_rus text not null default ''" +
                        ",column_rus_name text not null default ''" +
                        ",column_used integer not null default 0" +
                        ",barcode integer not null default 0" +
                        ",column_autocomplete integer not null default 0" +
                        ",column_value_from_db text not null default ''" +
                        ",column_value_from_column text not null default ''" +
                        ",column_number_sort integer not null default 0" +
                        ",column_where_value text not null default ''" +
                        ",column_where_sign text not null default ''" +
                        ",column_where_date_day_sign text not null default ''" +
                        ",column_where_date_day_value integer not null default 0" +
                        ",column_where_date_month_sign text not null default ''" +
                        ",column_where_date_month_value integer not null default 0" +
                        ",column_where_date_year_sign text not null default ''" +
                        ",column_where_date_year_value integer not null default 0" +

                        ",column_where_anal_value text not null default ''" +
                        ",column_where_anal_sign text not null default ''" +
                        ",column_where_anal_date_day_sign text not null default ''" +
                        ",column_where_anal_date_day_value integer not null default 0" +
                        ",column_where_anal_date_month_sign text not null default ''" +
                        ",column_where_anal_date_month_value integer not null default 0" +
                        ",column_where_anal_date_year_sign text not null default ''" +
                        ",column_where_anal_date_year_value integer not null default 0" +

                        ",column_sum integer not null default 0" +
                        ",column_percent integer not null default 0" +
                        ",column_visible integer not null default 1" +
                        ",column_anal_group integer not null default 0" +
                        ",column_anal_sum integer not null default 0" +
                        ",column_anal_count integer not null default 0" +
                        ",column_anal_percent_sum integer not null default 0" +
                        ",column_anal_percent_count integer not null default 0" +
                        ");");

                // Holds the rows of every table of every database; dbs_id and for_value_number
                // select the table. guid identifies the row, and photo file names are built from
                // it. guid_main_row links a child-table row to its parent's guid. For each slot
                // NN, valueNN holds text, valueNNu an upper-case copy and valueNNr the numeric
                // value.
                db.execSQL("create table data1 (_id integer primary key autoincrement,dbs_id integer,for_value_number integer not null default 0,guid text not null default '',guid_main_row text not null default ''" +
                        ",value01 text not null default ''" +
                        ",value02 text not null default ''" +
                        ",value03 text not null default ''" +
                        ",value04 text not null default ''" +
                        ",value05 text not null default ''" +
                        ",value06 text not null default ''" +
                        ",value07 text not null default ''" +
                        ",value08 text not null default ''" +
                        ",value09 text not null default ''" +
                        ",value10 text not null default ''" +
                        ",value11 text not null default ''" +
                        ",value12 text not null default ''" +
                        ",value13 text not null default ''" +
                        ",value14 text not null default ''" +
                        ",value15 text not null default ''" +
                        ",value16 text not null default ''" +
                        ",value17 text not null default ''" +
                        ",value18 text not null default ''" +
                        ",value19 text not null default ''" +
                        ",value20 text not null default ''" +
                        ",value01r real not null default 0" +
                        ",value02r real not null default 0" +
                        ",value03r real not null default 0" +
                        ",value04r real not null default 0" +
                        ",value05r real not null default 0" +
                        ",value06r real not null default 0" +
                        ",value07r real not null default 0" +
                        ",value08r real not null default 0" +
                        ",value09r real not null default 0" +
                        ",value10r real not null default 0" +
                        ",value11r real not null default 0" +
                        ",value12r real not null default 0" +
                        ",value13r real not null default 0" +
                        ",value14r real not null default 0" +
                        ",value15r real not null default 0" +
                        ",value16r real not null default 0" +
                        ",value17r real not null default 0" +
                        ",value18r real not null default 0" +
                        ",value19r real not null default 0" +
                        ",value20r real not null default 0" +
                        ",value01u text not null default ''" +
                        ",value02u text not null default ''" +
                        ",value03u text not null default ''" +
                        ",value04u text not null default ''" +
                        ",value05u text not null default ''" +
                        ",value06u text not null default ''" +
                        ",value07u text not null default ''" +
                        ",value08u text not null default ''" +
                        ",value09u text not null default ''" +
                        ",value10u text not null default ''" +
                        ",value11u text not null default ''" +
                        ",value12u text not null default ''" +
                        ",value13u text not null default ''" +
                        ",value14u text not null default ''" +
                        ",value15u text not null default ''" +
                        ",value16u text not null default ''" +
                        ",value17u text not null default ''" +
                        ",value18u text not null default ''" +
                        ",value19u text not null default ''" +
                        ",value20u text not null default ''" +
                        ");");

                String guid = UUID.randomUUID().toString();
                ContentValues newValues = new ContentValues();

                // The sample data depends on AppHelper.langForHelp: the ru branch and the other
                // branch seed different names, column types and first row. Both create dbs id 1
                // with exactly twenty structure slots, value01 through value20.
                if (AppHelper.langForHelp.compareTo("ru") == 0) {
                    db.execSQL("insert into dbs (_id, name_rus) values ( 1, 'Риэлтор');");

                    // Fixed _id values 1 to 20 are safe because the table is empty at this point.
                    // Slots with column_used 1 are the active columns, ordered by
                    // column_number_sort.
                    db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values ( 1, 1, 'value01','Объект',     0, 1,1);");
                    db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values ( 2, 1, 'value02','Категория',  0, 5,1);");
                    db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values ( 3, 1, 'value03','Продавец',   0,10,1);");
                    db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values ( 4, 1, 'value04','Телефон',   11,15,1);");
                    db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values ( 5, 1, 'value05','Стоимость',  1,20,1);");
                    db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values ( 6, 1, 'value06','Фото',      14,25,1);");
                    db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values ( 7, 1, 'value07','Примечание', 0,30,1);");
                    db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values ( 8, 1, 'value08','Дата'      , 3,35,1);");
                    db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values ( 9, 1, 'value09','Координаты',12,20,1);");
                    // The remaining slots are created unused, with an empty column_rus_name and
                    // sort 0, so addStructureColumn has free slots to claim later.
                    db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values (10, 1, 'value10','',          0,0,0);");
                    db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values (11, 1, 'value11','',          0,0,0);");
                    db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values (12, 1, 'value12','',          0,0,0);");
                    db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values (13, 1, 'value13','',          0,0,0);");
                    db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values (14, 1, 'value14','',          0,0,0);");
                    db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values (15, 1, 'value15','',          0,0,0);");
                    db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values (16, 1, 'value16','',          0,0,0);");
                    db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values (17, 1, 'value17','',          0,0,0);");
                    db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values (18, 1, 'value18','',          0,0,0);");
                    db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values (19, 1, 'value19','',          0,0,0);");
                    db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values (20, 1, 'value20','',          0,0,0);");

                    // The sample row sets each text value together with its upper-cased copy,
                    // keeping the valueNN/valueNNu pairing that the search in
                    // selValuesFromDbColumn relies on.
                    newValues.put("guid", guid);
                    newValues.put("dbs_id", Integer.valueOf(1));
                    newValues.put("value01",  "Дача в Чириково");
                    newValues.put("value02",  "Дача");
                    newValues.put("value01u", "ДАЧА В ЧИРИКОВО");
                    newValues.put("value02u", "ДАЧА");

                    // Columns not put here take their table defaults: empty text, 0 for reals and
                    // for_value_number 0, so this row belongs to the main table of database 1.
                    db.insert("data1", null, newValues);
                } else {
                    db.execSQL("insert into dbs (_id, name_rus) values ( 1, 'Jobs');");

                    db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values ( 1, 1, 'value01','employer'   , 0, 1,1);");
                    db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values ( 2, 1, 'value02','contact'    , 0, 5,1);");
                    // This is the only seeded slot that sets barcode; every other slot keeps the
                    // default 0.
                    db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used,barcode) values ( 3, 1, 'value03','website'    ,13,10,1,1);");
                    db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values ( 4, 1, 'value04','rating'     , 1,15,1);");
                    db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values ( 5, 1, 'value05','street'     , 0,20,1);");
                    db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values ( 6, 1, 'value06','city'       , 0,25,1);");
                    db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values ( 7, 1, 'value07','state'      , 0,30,1);");
                    db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values ( 8, 1, 'value08','phone'      ,11,35,1);");
                    db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values ( 9, 1, 'value09','title'      , 0,40,1);");
                    db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values (10, 1, 'value10','description', 0,45,1);");
                    // As in the ru branch, slots 11 to 20 start unused so they remain available to
                    // addStructureColumn.
                    db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values (11, 1, 'value11','',          0,0,0);");
                    db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values (12, 1, 'value12','',          0,0,0);");
                    db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values (13, 1, 'value13','',          0,0,0);");
                    db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values (14, 1, 'value14','',          0,0,0);");
                    db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values (15, 1, 'value15','',          0,0,0);");
                    db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values (16, 1, 'value16','',          0,0,0);");
                    db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values (17, 1, 'value17','',          0,0,0);");
                    db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values (18, 1, 'value18','',          0,0,0);");
                    db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values (19, 1, 'value19','',          0,0,0);");
                    db.execSQL("insert into structure (_id, dbs_id, column_name,   column_rus_name,column_type,column_number_sort,column_used) values (20, 1, 'value20','',          0,0,0);");

                    newValues.put("guid", guid);
                    newValues.put("dbs_id", Integer.valueOf(1));
                    newValues.put("value01", "Boston Pizza");
                    newValues.put("value01u", "BOSTON PIZZA");

                    db.insert("data1", null, newValues);
                }

                // Reached only when every statement above succeeded. Without it, endTransaction in
                // finally would discard the tables and the seed.
                db.setTransactionSuccessful();
            } catch (SQLException e) {
            } finally {
                db.endTransaction();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only a file stored at a version below 18 gets the four dbs_s columns, which onCreate
            // already includes for new files. Checking both versions keeps this step from running
            // again on a later upgrade that starts at 18 or above.
            if (oldVersion < 18 && newVersion >= 18) {
                // The four ALTERs share one transaction, so a failure leaves dbs_s with none of
                // the new columns rather than some of them.
                db.beginTransaction();
                try {
                    db.execSQL("alter table dbs_s add column column_sort_name text not null default '';");
                    db.execSQL("alter table dbs_s add column column_sort_asc text not null default '';");
                    db.execSQL("alter table dbs_s add column column_sort_type integer not null default 0;");
                    db.execSQL("alter table dbs_s add column showAll integer not null default 0;");
                    db.setTransactionSuccessful();
                } catch (SQLException e) {
                } finally {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * Returns this so construction and opening can be chained. getWritableDatabase may first run
     * onCreate or onUpgrade when the file is new or older than DATABASE_VERSION.
     */
    public DBAdapter open() throws SQLException {
        db = DBHelper.getWritableDatabase();
        return this;
    }

    /**
     * getReadableDatabase normally returns the same writable handle and falls back to read-only
     * only when the file cannot be opened for writing. Write methods may therefore still succeed
     * after this call.
     */
    public DBAdapter openForReadOnly() throws SQLException {
        db = DBHelper.getReadableDatabase();
        return this;
    }

    /**
     * Closes the helper's database. db keeps pointing at the closed handle, so open() must run
     * again before any further call.
     */
    public void close() {
        DBHelper.close();
    }

    /**
     * Returns one row per active main-table column of every database, with the database _id and
     * name_rus repeated on each row. Rows are grouped by name_rus and then by column order. The
     * cursor comes back on its first row, and it is empty when no database has an active column.
     */
    public Cursor getDbs1() {

        StringBuilder sql = new StringBuilder();
        sql.append("select d._id,d.name_rus,s.column_rus_name,s.column_type,s.column_name");
        sql.append(" from structure s,dbs d");
        sql.append(" where s.dbs_id=d._id");
        sql.append(" and s.for_value_number=0");
        // column_used is left without an alias; only structure has that column, so SQLite resolves
        // it there.
        sql.append(" and column_used>0");
        sql.append(" order by d.name_rus,s.column_number_sort");

        Cursor cursor = db.rawQuery(sql.toString(), null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Removes a database in dependency order: its data rows and photo files first, then its
     * structure and settings rows, then its dbs row. Each step commits on its own, so an exception
     * part-way leaves the earlier steps applied unless the caller wraps the call in its own
     * transaction.
     */
    public void deleteDb(long dbs_id) throws Exception {
        try {
            deleteDataDb(dbs_id);
            deleteStructureDb(dbs_id);
            db.delete("dbs", "_id=?", new String[]{String.valueOf(dbs_id)});
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Drops every structure and dbs_s row of the database. Neither delete filters on
     * for_value_number, so the main table and all child tables go together; data rows are left
     * alone.
     */
    public void deleteStructureDb(long dbs_id) throws Exception {
        try {
            db.delete("structure", "dbs_id=?", new String[]{String.valueOf(dbs_id)});
            db.delete("dbs_s", "dbs_id=?", new String[]{String.valueOf(dbs_id)});
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * delPhotosDb runs first because it finds the photo files through the guids of the data1 rows
     * that the following delete removes. Deleted files are not restored if the transaction rolls
     * back.
     */
    public void deleteDataDb(long dbs_id) throws Exception {
        db.beginTransaction();
        try {
            delPhotosDb(dbs_id);
            db.delete("data1", "dbs_id=?", new String[]{String.valueOf(dbs_id)});
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            throw ex;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Renames a database to the trimmed name and returns 1, or returns -1 and changes nothing when
     * another database already has exactly that name. For example, renaming database 3 to ' Jobs '
     * while database 1 is named 'Jobs' returns -1. Renaming database 1 itself to 'Jobs' returns 1,
     * because its own _id is excluded from the check.
     */
    public int updateDb(long dbs_id, String nameRus) throws Exception {

        int codeReturn = 1;
        String sDbs_id = String.valueOf(dbs_id);
        Cursor cursor = null;
        ContentValues newValues = new ContentValues();
        String nameRus1;

        nameRus1 = nameRus.trim();

        try {
            // The SQL = comparison is case-sensitive, so 'jobs' and 'Jobs' count as different
            // names here, unlike the case-insensitive lookup in getDbsId.
            cursor = db.query("dbs", new String[]{"_id"}, "name_rus=? and _id<>?", new String[]{nameRus1, sDbs_id}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                codeReturn = -1;
            }
            cursor.close();

            if (codeReturn == 1) {
                newValues.put("name_rus", nameRus1);
                db.update("dbs", newValues, "_id=?", new String[]{sDbs_id});
            }

        } catch (SQLException e) {
            throw e;
        } finally {
            if (cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
        return codeReturn;
    }

    /**
     * Creates an empty database in one transaction and returns the new dbs id. It gets a generated
     * name_rus, twenty main-table slots with only value01 active, and one blank data row. An
     * SQLException rolls everything back and is rethrown.
     */
    public long createDb() throws Exception {

        long dbs_id;
        String sDbsId;

        db.beginTransaction();
        try {

            ContentValues newValues = new ContentValues();

            StringBuilder name_rus=new StringBuilder();
            if (AppHelper.langForHelp.compareTo("ru") == 0) {
                name_rus.append("БД-");
            }else{
                name_rus.append("DB-");
            }
            // The name is the language prefix plus the first eight characters of a random UUID
            // string, which are all hex digits, so trim has nothing to strip from them.
            name_rus.append(UUID.randomUUID().toString().substring(0,8).trim());

            newValues.put("name_rus", name_rus.toString());
            // The id returned here becomes the dbs_id of the structure and data rows below.
            // db.insert reports a failed insert by returning -1 rather than throwing.
            dbs_id = db.insert("dbs", null, newValues);

            sDbsId = String.valueOf(dbs_id);

            StringBuilder sql = new StringBuilder("");
            // value01 is the only slot created active, with sort 1 and a default column_rus_name.
            sql.append("insert into structure");
            sql.append(" (dbs_id,column_name,column_rus_name,column_number_sort,column_used) values (");
            sql.append(sDbsId);
            sql.append(",'value01'");

            if (AppHelper.langForHelp.compareTo("ru") == 0) {
                sql.append(",'Объект'");
            } else {
                sql.append(",'Object'");
            }
            sql.append(",1,1);");

            db.execSQL(sql.toString());

            // Slots value02 to value20 take the table defaults: column_used 0, sort 0 and an empty
            // column_rus_name. This leaves them free for addStructureColumn.
            db.execSQL("insert into structure (dbs_id,column_name) values (" + sDbsId + ",'value02');");
            db.execSQL("insert into structure (dbs_id,column_name) values (" + sDbsId + ",'value03');");
            db.execSQL("insert into structure (dbs_id,column_name) values (" + sDbsId + ",'value04');");
            db.execSQL("insert into structure (dbs_id,column_name) values (" + sDbsId + ",'value05');");
            db.execSQL("insert into structure (dbs_id,column_name) values (" + sDbsId + ",'value06');");
            db.execSQL("insert into structure (dbs_id,column_name) values (" + sDbsId + ",'value07');");
            db.execSQL("insert into structure (dbs_id,column_name) values (" + sDbsId + ",'value08');");
            db.execSQL("insert into structure (dbs_id,column_name) values (" + sDbsId + ",'value09');");
            db.execSQL("insert into structure (dbs_id,column_name) values (" + sDbsId + ",'value10');");
            db.execSQL("insert into structure (dbs_id,column_name) values (" + sDbsId + ",'value11');");
            db.execSQL("insert into structure (dbs_id,column_name) values (" + sDbsId + ",'value12');");
            db.execSQL("insert into structure (dbs_id,column_name) values (" + sDbsId + ",'value13');");
            db.execSQL("insert into structure (dbs_id,column_name) values (" + sDbsId + ",'value14');");
            db.execSQL("insert into structure (dbs_id,column_name) values (" + sDbsId + ",'value15');");
            db.execSQL("insert into structure (dbs_id,column_name) values (" + sDbsId + ",'value16');");
            db.execSQL("insert into structure (dbs_id,column_name) values (" + sDbsId + ",'value17');");
            db.execSQL("insert into structure (dbs_id,column_name) values (" + sDbsId + ",'value18');");
            db.execSQL("insert into structure (dbs_id,column_name) values (" + sDbsId + ",'value19');");
            db.execSQL("insert into structure (dbs_id,column_name) values (" + sDbsId + ",'value20');");

            String guid = UUID.randomUUID().toString();

            // One blank main-table row with its own guid is created along with the database;
            // for_value_number defaults to 0 and guid_main_row stays empty.
            db.execSQL("insert into data1 (dbs_id,guid) values (" + sDbsId + ",'" + guid + "');");

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            throw e;
        } finally {
            db.endTransaction();
        }
        return dbs_id;
    }

    /**
     * Inserts only a dbs row named nameDb and returns its id, or returns 0 without inserting when
     * a database with the trimmed name already exists. Unlike createDb(), it creates no structure
     * or data rows.
     */
    public long createDb(String nameDb) throws Exception {

        long dbs_id = 0;
        ContentValues newValues;
        Cursor cursor = null;
        String nameDb1 = nameDb.trim();
        boolean isOk = true;

        try {
            try {
                cursor = db.query("dbs", new String[]{"_id"}, "name_rus=?", new String[]{nameDb1}, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    isOk = false;
                }
                cursor.close();

                if (isOk) {
                    newValues = new ContentValues();
                    newValues.put("name_rus", nameDb);
                    dbs_id = db.insert("dbs", null, newValues);
                }
            } catch (Exception e) {
                throw e;
            }

        } finally {
            if (cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }

        return dbs_id;
    }

    /**
     * Copies the column layout of a database, for its main table and every child table, into a new
     * database with a generated name, and returns the new id. No data rows or photos are copied.
     * Only slot, type, column_rus_name, active flag, sort, precision, formulas and autocomplete
     * carry over. Barcode, visibility, filter, sum and anal settings of the copy start at their
     * table defaults.
     */
    public long copyDb(long from_dbs_id) throws Exception {

        long dbs_id;
        ContentValues newValues;
        // Passing for_value_number 0 with include_tables true makes getStructure return the slots
        // of every table of the source, not just its main table.
        Cursor cursor = getStructure(from_dbs_id, "", false, 0, true);

        // Without a cursor, the copy falls back to createDb(), so the new database gets the
        // default layout instead of the source's.
        if (cursor == null) {
            try {
                dbs_id = createDb();
            } catch (SQLException e) {
                throw e;
            }

        } else {
            db.beginTransaction();
            try {
                newValues = new ContentValues();

                StringBuilder name_rus=new StringBuilder();
                if (AppHelper.langForHelp.compareTo("ru") == 0) {
                    name_rus.append("БД-");
                }else{
                    name_rus.append("DB-");
                }
                name_rus.append(UUID.randomUUID().toString().substring(0,8));

                newValues.put("name_rus", name_rus.toString());
                // The new dbs id goes into each copied slot while for_value_number is copied
                // unchanged. Each child table therefore keeps its number and still matches the
                // digits of its TABLE-type column name in the copy.
                dbs_id = db.insert("dbs", null, newValues);

                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);

                    newValues.clear();
                    newValues.put("dbs_id", Long.valueOf(dbs_id));
                    newValues.put("for_value_number", cursor.getLong(cursor.getColumnIndex("for_value_number")));
                    newValues.put("column_name", cursor.getString(cursor.getColumnIndex("column_name")));
                    newValues.put("column_type", cursor.getLong(cursor.getColumnIndex("column_type")));
                    newValues.put("column_rus_name", cursor.getString(cursor.getColumnIndex("column_rus_name")));
                    newValues.put("column_used", cursor.getLong(cursor.getColumnIndex("column_used")));
                    newValues.put("column_number_sort", cursor.getLong(cursor.getColumnIndex("column_number_sort")));
                    newValues.put("column_precision", cursor.getLong(cursor.getColumnIndex("column_precision")));
                    newValues.put("column_formula", cursor.getString(cursor.getColumnIndex("column_formula")));
                    newValues.put("column_formula_rus", cursor.getString(cursor.getColumnIndex("column_formula_rus")));
                    newValues.put("column_autocomplete", cursor.getLong(cursor.getColumnIndex("column_autocomplete")));

                    db.insert("structure", null, newValues);
                }
                cursor.close();

                db.setTransactionSuccessful();
            } catch (SQLException e) {
                throw e;
            } finally {
                if (cursor != null && !cursor.isClosed()){
                    cursor.close();
                }
                db.endTransaction();
            }
        }
        return dbs_id;
    }

    /**
     * Lists name_rus and column_rus_name pairs for every active TYPE_COLUMN_TEXT column in the
     * main tables of all databases except dbs_id, sorted by name_rus and then column_rus_name. The
     * cursor is on its first row.
     */
    public Cursor getListDBsAndTextFields(long dbs_id) {

        String sTypeColumnText = String.valueOf(Constants.TYPE_COLUMN_TEXT);
        String s_dbs_id = String.valueOf(dbs_id);

        Cursor cursor = db.rawQuery("select name_rus,column_rus_name from structure s,dbs where s.column_used=1"
                + " and s.dbs_id=dbs._id"
                + " and s.column_type=" + sTypeColumnText
                + " and s.dbs_id<>" + s_dbs_id
                + " and s.for_value_number=0"
                + " order by name_rus,column_rus_name", null);

        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Returns name_rus and _id of every database except dbs_id, sorted by name_rus. An id that
     * does not exist lists all of them.
     */
    public Cursor getListOtherDBs(long dbs_id) {

        String s_dbs_id = String.valueOf(dbs_id);

        Cursor cursor = db.rawQuery("select name_rus,_id from dbs where _id<>" + s_dbs_id + " order by name_rus", null);

        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * Resolves a database by name_rus and one of its main-table columns by column_rus_name. It
     * returns the distinct text values of that column whose upper-cased copy contains filter, one
     * row per upper-cased value, in that order. For example, filter 'piz' becomes the pattern
     * %piz%, and SQLite's LIKE, which ignores ASCII letter case, matches the stored copy 'BOSTON
     * PIZZA'. The returned column is the original text, 'Boston Pizza'.
     */
    public Cursor selValuesFromDbColumn(String dbName, String column_rus_name, String filter) throws Exception {

        long dbs_id;
        String column_name;
        Cursor cursor;
        boolean isOk = true;

        try {
            dbs_id = getDbsId(dbName);
            // Both lookups ignore letter case; get_column_name returns an empty string when no
            // active column has that column_rus_name.
            column_name = get_column_name(dbs_id, 0, column_rus_name);
        } catch (Exception e) {
            throw e;
        }

        if (!isOk) {
            cursor = null;
        } else {
            try {
                // Grouping on the upper-cased copy folds values that differ only in letter case,
                // such as 'Pizza' and 'PIZZA', into one row, which returns one of those spellings.
                cursor = db.query(true, "data1", new String[]{column_name}, "dbs_id=? and for_value_number=0 and " + column_name + "u like ?",
                        new String[]{String.valueOf(dbs_id), "%" + filter + "%"}, column_name + "u", null, column_name + "u", null, null);
                cursor.moveToFirst();
            } catch (Exception ex) {
                throw ex;
            }
        }
        return cursor;
    }

    /**
     * Returns true when any table of the database, main or child, has at least one active column
     * of TYPE_COLUMN_PHOTO; the count does not filter on for_value_number.
     */
    public boolean isPhotosInDb(long dbs_id) throws Exception {

        Cursor cursor = null;
        boolean isPhotos = false;

        StringBuilder sql = new StringBuilder();
        sql.append("select count(*)");
        sql.append(" from structure s");
        sql.append(" where s.dbs_id=");
        sql.append(String.valueOf(dbs_id));
        sql.append(" and s.column_used>0");
        sql.append(" and s.column_type=");
        sql.append(String.valueOf(Constants.TYPE_COLUMN_PHOTO));

        try {
            cursor = db.rawQuery(sql.toString(), null);
            if(cursor != null) {
                cursor.moveToFirst();
                if(cursor.getInt(0) > 0){
                    isPhotos = true;
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return isPhotos;
    }

    /**
     * Builds and runs a grouped summary over the current table, chosen by AppHelper.dbs_id and
     * AppHelper.for_value_number. The select list is the columns from AppHelper.columnsGroupBy1,
     * then for each entry of columnsSum1 a SUM when column_anal_sum is set and a literal 0 when
     * column_anal_percent_sum is set. columnsGroupBy1 must hold at least one entry, since the
     * select list, GROUP BY and ORDER BY all begin with it. The cursor is returned on its first
     * row.
     */
    public Cursor selectForAnal1() throws Exception {
        DbDescrColumn dbDescrColumn;
        StringBuilder sql = new StringBuilder();

        sql.append("select ");
        int i;
        for (i = 0; i < AppHelper.columnsGroupBy1.size(); i++) {
            if (i > 0) {
                sql.append(",");
            }
            // Entries of columnsGroupBy1 and columnsSum1 are keys into AppHelper.DbStructure, not
            // column names; the slot name comes from the descriptor found there.
            sql.append(AppHelper.DbStructure.get(AppHelper.columnsGroupBy1.get(i)).column_name);
        }
        for (i = 0; i < AppHelper.columnsSum1.size(); i++) {
            dbDescrColumn = AppHelper.DbStructure.get(AppHelper.columnsSum1.get(i));
            if (dbDescrColumn.column_anal_sum) {
                sql.append(",");
                sql.append("SUM(");
                sql.append(dbDescrColumn.column_name);
                // Sums read the valueNNr column, so only the numeric copy counts and the text in
                // valueNN is ignored.
                sql.append("r");
                sql.append(")");
            }
            if (dbDescrColumn.column_anal_percent_sum) {
                sql.append(",");
                // One constant 0 column is added per percent flag, so the result has one column
                // for each flag set. For example, grouping on value02 with sum column value05
                // having both flags gives select value02,SUM(value05r),0.
                sql.append("0");
            }
        }
        sql.append(" from data1 ");
        sql.append(" where ");
        sql.append("dbs_id=");
        sql.append(String.valueOf(AppHelper.dbs_id));
        sql.append(" and for_value_number=");
        sql.append(String.valueOf(AppHelper.for_value_number));
        String[] selectionArgs = null;
        // In a child table the rows are limited to the current parent's guid unless showAll is
        // set. That guid is passed as a bound argument rather than being written into the SQL
        // text.
        if (AppHelper.for_value_number > 0 && !AppHelper.showAll) {
            sql.append(" and guid_main_row=?");
            selectionArgs = new String[]{String.valueOf(AppHelper.guid_main_row)};
        }
        // Whatever createSqlWhere returns is appended directly after the for_value_number
        // condition, so it has to be empty or begin with its own AND.
        sql.append(SomeUsefulFunctions.createSqlWhere(AppHelper.mainTable, AppHelper.showAll));
        sql.append(" group by ");
        for (i = 0; i < AppHelper.columnsGroupBy1.size(); i++) {
            if (i > 0) {
                sql.append(",");
            }
            sql.append(AppHelper.DbStructure.get(AppHelper.columnsGroupBy1.get(i)).column_name);
        }

        // Ordering uses the same columns as the grouping, so the groups come back sorted by their
        // key values.
        sql.append(" order by ");
        for (i = 0; i < AppHelper.columnsGroupBy1.size(); i++) {
            if (i > 0) {
                sql.append(",");
            }
            sql.append(AppHelper.DbStructure.get(AppHelper.columnsGroupBy1.get(i)).column_name);
        }
        Cursor cursor;
        try {
            cursor = db.rawQuery(sql.toString(), selectionArgs);

            if (cursor != null) {
                cursor.moveToFirst();
            }
        } catch (Exception ex) {
            throw ex;
        }
        return cursor;
    }

    /**
     * Lists every main-table row of the database with _id, guid and the value of the column named
     * by AppHelper.dbDescrParentColumn, sorted by that value. The guid is the value a child row
     * stores in guid_main_row.
     */
    public Cursor getListValuesForParentField(long dbs_id) {
        String column_name = AppHelper.dbDescrParentColumn.column_name;
        String s_dbs_id = String.valueOf(dbs_id);
        Cursor cursor = db.rawQuery("select "+column_name+",_id,guid from data1 where dbs_id=" + s_dbs_id
                + " and for_value_number=0"
                + " order by "+column_name
                , null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Returns the slot rows of one database with every setting column and column_rus_name trimmed,
     * and leaves the cursor on the first row. A nonzero for_value_number selects that child table.
     * 0 with include_tables false selects the main table, and 0 with include_tables true applies
     * no table filter, returning the main table and all child tables together. order_by is
     * appended verbatim, so it must be empty or start with a space, as in ' order by
     * column_number_sort'.
     */
    public Cursor getStructure(long dbs_id, String order_by, boolean onlyUsed, long for_value_number, boolean include_tables) {

        StringBuilder sql;
        Cursor cursor;

        sql = new StringBuilder();
        sql.append("select _id,for_value_number,column_name,column_type,column_precision");
        sql.append(",trim(column_rus_name) as column_rus_name,column_used,column_number_sort,barcode");
        sql.append(",column_formula,column_formula_rus");
        sql.append(",column_autocomplete");
        sql.append(",column_value_from_db");
        sql.append(",column_value_from_column");
        sql.append(",column_visible");

        sql.append(",column_sum");
        sql.append(",column_percent");
        sql.append(",column_where_value");
        sql.append(",column_where_sign");

        sql.append(",column_where_date_day_sign");
        sql.append(",column_where_date_day_value");
        sql.append(",column_where_date_month_sign");
        sql.append(",column_where_date_month_value");
        sql.append(",column_where_date_year_sign");
        sql.append(",column_where_date_year_value");

        sql.append(",column_where_anal_value");
        sql.append(",column_where_anal_sign");
        sql.append(",column_where_anal_date_day_sign");
        sql.append(",column_where_anal_date_day_value");
        sql.append(",column_where_anal_date_month_sign");
        sql.append(",column_where_anal_date_month_value");
        sql.append(",column_where_anal_date_year_sign");
        sql.append(",column_where_anal_date_year_value");

        sql.append(",column_anal_group");
        sql.append(",column_anal_sum");
        sql.append(",column_anal_count");
        sql.append(",column_anal_percent_sum");
        sql.append(",column_anal_percent_count");

        sql.append(" from structure");
        sql.append(" where dbs_id=");
        sql.append(String.valueOf(dbs_id));

        // For example, (3, either flag) adds 'and for_value_number=3', (0, false) adds 'and
        // for_value_number=0', and (0, true) adds nothing.
        if (for_value_number != 0 || (for_value_number == 0 && !include_tables)) {
            sql.append(" and for_value_number=");
            sql.append(String.valueOf(for_value_number));
        }

        // onlyUsed drops unused slots, whose column_used is 0.
        if (onlyUsed) {
            sql.append(" and column_used<>0");
        }

        sql.append(order_by);

        cursor = db.rawQuery(sql.toString(), null);
        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * Activates the first unused slot of a table for a new column and returns that slot's
     * structure _id. It returns 0 and changes nothing when the table has no slot rows or all of
     * them are active. The new column goes last: its sort is one more than the largest sort among
     * the active slots. For example, active sorts 1, 5 and 10 give 11, and a table with no active
     * slot gives 1.
     */
    public long addStructureColumn(long dbs_id, String column_rus_name, long column_type, long column_precision, long for_value_number) {

        long structureId = 0;
        long column_number_sort_max = 0;
        String column_name = "";
        boolean isOk = true;
        ContentValues cv;

        // Unused slots normally have sort 0 and an empty column_rus_name, so they sort ahead of
        // the active ones. The loop takes the first unused slot it meets; which of several comes
        // first is left to SQLite.
        Cursor cursor = getStructure(dbs_id, " order by column_number_sort,column_rus_name", false, for_value_number, false);
        if (cursor == null) {
            isOk = false;
        }

        if (isOk) {
            if (cursor.getCount() > 0) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);

                    if (cursor.getLong(cursor.getColumnIndex("column_used")) > 0) {
                        if (column_number_sort_max < cursor.getLong(cursor.getColumnIndex("column_number_sort"))) {
                            column_number_sort_max = cursor.getLong(cursor.getColumnIndex("column_number_sort"));
                        }
                    } else {
                        if (structureId == 0) {
                            structureId = cursor.getLong(cursor.getColumnIndex("_id"));
                            column_name = cursor.getString(cursor.getColumnIndex("column_name"));
                        }
                    }
                }
                if (structureId == 0) {
                    isOk = false;
                } else {
                    column_number_sort_max = column_number_sort_max + 1;
                }
            } else {
                isOk = false;
            }
            cursor.close();
        }
        if (isOk) {
            db.beginTransaction();
            try {
                cv = new ContentValues();
                // The slot's settings are reset as well as set, so the autocomplete source, filter
                // signs and dates, visibility and sum flag left over from the slot's earlier use
                // do not carry over to the new column.
                cv.put("column_used", Integer.valueOf(1));
                cv.put("column_number_sort", column_number_sort_max);
                cv.put("for_value_number", for_value_number);
                cv.put("column_rus_name", column_rus_name.trim());
                cv.put("column_type", column_type);
                cv.put("column_precision", column_precision);
                // barcode is switched on only for TYPE_COLUMN_WEB_SITE; every other type starts
                // with it off.
                if (column_type == Constants.TYPE_COLUMN_WEB_SITE) {
                    cv.put("barcode", Integer.valueOf(1));
                } else {
                    cv.put("barcode", Integer.valueOf(0));
                }

                //Clear autocomplete value
                cv.put("column_autocomplete", Integer.valueOf(0));
                cv.put("column_value_from_db", "");
                cv.put("column_value_from_column", "");

                cv.put("column_value_from_column", "");

                cv.put("column_where_sign", "");
                cv.put("column_where_date_day_sign", "");
                cv.put("column_where_date_day_value", Integer.valueOf(0));
                cv.put("column_where_date_month_sign", "");
                cv.put("column_where_date_month_value", Integer.valueOf(0));
                cv.put("column_where_date_year_sign", "");
                cv.put("column_where_date_year_value", Integer.valueOf(0));

                cv.put("column_visible", Integer.valueOf(1));
                cv.put("column_sum", Integer.valueOf(0));

                db.update("structure", cv, "_id=?", new String[]{String.valueOf(structureId)});

                cv.clear();
                // Every row of the table gets a fresh value in the reclaimed slot: numeric copy 0,
                // and text '0' for table and integer types or an empty string otherwise. Rows
                // therefore stop showing data from the slot's previous column.
                cv.put(column_name + "r", Integer.valueOf(0));
                if (column_type == Constants.TYPE_COLUMN_TABLE || column_type == Constants.TYPE_COLUMN_INTEGER) {
                    cv.put(column_name, "0");
                    cv.put(column_name + "u", "0");
                } else {
                    cv.put(column_name, "");
                    cv.put(column_name + "u", "");
                }

                db.update("data1", cv, "dbs_id=? and for_value_number=?", new String[]{String.valueOf(dbs_id), String.valueOf(for_value_number)});

                // A table-type column gets its own child table of twenty slot rows, whose
                // for_value_number is the slot's digits. For example, slot value07 gives
                // substring(5) = '07', which SQL reads as 7. Only value01 starts active, with a
                // default column_rus_name and sort 1.
                if (column_type == Constants.TYPE_COLUMN_TABLE) {

                    String sDbsId = String.valueOf(dbs_id);
                    String sForValueNumber = column_name.substring(5);

                    StringBuilder sql = new StringBuilder("");

                    sql.append("insert into structure");
                    sql.append(" (dbs_id,for_value_number,column_name,column_rus_name,column_number_sort,column_used) values (");
                    sql.append(sDbsId);
                    sql.append(",");
                    sql.append(sForValueNumber);
                    sql.append(",'value01'");
                    if (AppHelper.langForHelp.compareTo("ru") == 0) {
                        sql.append(",'Объект'");
                    } else {
                        sql.append(",'Object'");
                    }
                    sql.append(",1,1);");
                    db.execSQL(sql.toString());

                    db.execSQL("insert into structure (dbs_id,for_value_number,column_name) values (" + sDbsId + "," + sForValueNumber + ",'value02');");
                    db.execSQL("insert into structure (dbs_id,for_value_number,column_name) values (" + sDbsId + "," + sForValueNumber + ",'value03');");
                    db.execSQL("insert into structure (dbs_id,for_value_number,column_name) values (" + sDbsId + "," + sForValueNumber + ",'value04');");
                    db.execSQL("insert into structure (dbs_id,for_value_number,column_name) values (" + sDbsId + "," + sForValueNumber + ",'value05');");
                    db.execSQL("insert into structure (dbs_id,for_value_number,column_name) values (" + sDbsId + "," + sForValueNumber + ",'value06');");
                    db.execSQL("insert into structure (dbs_id,for_value_number,column_name) values (" + sDbsId + "," + sForValueNumber + ",'value07');");
                    db.execSQL("insert into structure (dbs_id,for_value_number,column_name) values (" + sDbsId + "," + sForValueNumber + ",'value08');");
                    db.execSQL("insert into structure (dbs_id,for_value_number,column_name) values (" + sDbsId + "," + sForValueNumber + ",'value09');");
                    db.execSQL("insert into structure (dbs_id,for_value_number,column_name) values (" + sDbsId + "," + sForValueNumber + ",'value10');");
                    db.execSQL("insert into structure (dbs_id,for_value_number,column_name) values (" + sDbsId + "," + sForValueNumber + ",'value11');");
                    db.execSQL("insert into structure (dbs_id,for_value_number,column_name) values (" + sDbsId + "," + sForValueNumber + ",'value12');");
                    db.execSQL("insert into structure (dbs_id,for_value_number,column_name) values (" + sDbsId + "," + sForValueNumber + ",'value13');");
                    db.execSQL("insert into structure (dbs_id,for_value_number,column_name) values (" + sDbsId + "," + sForValueNumber + ",'value14');");
                    db.execSQL("insert into structure (dbs_id,for_value_number,column_name) values (" + sDbsId + "," + sForValueNumber + ",'value15');");
                    db.execSQL("insert into structure (dbs_id,for_value_number,column_name) values (" + sDbsId + "," + sForValueNumber + ",'value16');");
                    db.execSQL("insert into structure (dbs_id,for_value_number,column_name) values (" + sDbsId + "," + sForValueNumber + ",'value17');");
                    db.execSQL("insert into structure (dbs_id,for_value_number,column_name) values (" + sDbsId + "," + sForValueNumber + ",'value18');");
                    db.execSQL("insert into structure (dbs_id,for_value_number,column_name) values (" + sDbsId + "," + sForValueNumber + ",'value19');");
                    db.execSQL("insert into structure (dbs_id,for_value_number,column_name) values (" + sDbsId + "," + sForValueNumber + ",'value20');");
                }
                // An SQLException rolls back every change above, while the method still returns
                // the slot id it picked.
                db.setTransactionSuccessful();
            } catch (SQLException e) {
            } finally {
                db.endTransaction();
            }
        }

        return structureId;
    }

    /**
     * Inserts a complete new structure row from imported values instead of claiming an unused
     * slot. The caller supplies column_name and for_value_number, and nothing here checks whether
     * that slot already has a row. It also resets AppHelper.textException to an empty string.
     */
    public void addStructureColumnForImportDb(long dbs_id,
                                              String column_name,
                                              long column_type,
                                              long column_precision,
                                              String column_rus_name,
                                              long column_number_sort,
                                              long barcode,
                                              String column_formula,
                                              String column_formula_rus,
                                              long column_used,
                                              long for_value_number,
                                              long column_autocomplete,
                                              String column_value_from_db,
                                              String column_value_from_column) throws Exception {

        AppHelper.textException = "";

        ContentValues cv = new ContentValues();
        cv.put("column_used", Integer.valueOf(1));
        cv.put("dbs_id", dbs_id);
        cv.put("column_name", column_name);
        cv.put("column_type", column_type);
        cv.put("column_precision", column_precision);
        cv.put("column_rus_name", column_rus_name.trim());
        cv.put("column_number_sort", column_number_sort);
        cv.put("barcode", barcode);
        cv.put("column_formula", column_formula);
        cv.put("column_formula_rus", column_formula_rus);
        // This second put of column_used replaces the 1 put above, so the imported value is the
        // one stored.
        cv.put("column_used", column_used);
        cv.put("for_value_number", for_value_number);

        // Autocomplete is kept only for the text-like types listed; every other type stores 0,
        // whatever was imported.
        if (column_type == Constants.TYPE_COLUMN_TEXT
                || column_type == Constants.TYPE_COLUMN_EMAIL
                || column_type == Constants.TYPE_COLUMN_FILE
                || column_type == Constants.TYPE_COLUMN_WEB_SITE
                || column_type == Constants.TYPE_COLUMN_PHONE_NUMBER) {
            cv.put("column_autocomplete", column_autocomplete);
        } else {
            cv.put("column_autocomplete", Integer.valueOf(0));
        }

        cv.put("column_value_from_db", column_value_from_db);
        cv.put("column_value_from_column", column_value_from_column);

        // db.insert signals failure through its -1 return rather than an exception.
        db.insert("structure", null, cv);

    }

    /**
     * Turns a column back into an unused slot and removes what depended on it, in one transaction.
     * The slot row is cleared, its values are blanked in every row of the table, settings rows in
     * dbs_s are dropped and its photo files are deleted. Deleting a table-type column of a main
     * table also removes its whole child table: child rows, their photos, slot rows and settings
     * rows. An SQLException rolls back and is rethrown; deleted files stay deleted.
     */
    public void delStructureColumn(long structureId, String column_name, long dbs_id, long for_value_number, long column_type) throws Exception {

        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("column_used", Integer.valueOf(0));
            cv.put("column_number_sort", Integer.valueOf(0));
            cv.put("column_rus_name", "");
            cv.put("column_type", Integer.valueOf(0));
            db.update("structure", cv, "_id=?", new String[]{String.valueOf(structureId)});

            cv.clear();
            cv.put(column_name, "");
            cv.put(column_name + "u", "");
            cv.put(column_name + "r", Integer.valueOf(0));
            db.update("data1", cv, "dbs_id=? and for_value_number=?", new String[]{String.valueOf(dbs_id), String.valueOf(for_value_number)});

            // Settings are dropped only for the affected table when it is a child table. For a
            // main-table column, every dbs_s row of the database goes, child tables included.
            if (for_value_number > 0) {
                db.delete("dbs_s", "dbs_id=? and for_value_number=?", new String[]{String.valueOf(dbs_id), String.valueOf(for_value_number)});
            } else {
                db.delete("dbs_s", "dbs_id=?", new String[]{String.valueOf(dbs_id)});
            }
            if (for_value_number == 0 && column_type == Constants.TYPE_COLUMN_TABLE) {
                // The child table's number comes from the slot name; for example, value07 gives 7.
                // Its photos are deleted before its rows because delPhotosTable finds the files
                // through those rows' guids.
                long for_value_number1 = Long.valueOf(column_name.substring(5));
                delPhotosTable(dbs_id, for_value_number1);

                StringBuilder sb = new StringBuilder();
                sb.append("delete from data1 where dbs_id=");
                sb.append(String.valueOf(dbs_id));
                sb.append(" and for_value_number=");
                sb.append(column_name.substring(5));
                db.execSQL(sb.toString());
                sb.delete(0, sb.length());
                sb.append("delete from structure where dbs_id=");
                sb.append(String.valueOf(dbs_id));
                sb.append(" and for_value_number=");
                sb.append(column_name.substring(5));
                db.execSQL(sb.toString());
                sb.delete(0, sb.length());
                sb.append("delete from dbs_s where dbs_id=");
                sb.append(String.valueOf(dbs_id));
                sb.append(" and for_value_number=");
                sb.append(column_name.substring(5));
                db.execSQL(sb.toString());
            }
            // This runs last yet still finds its rows, because the table's rows were only blanked,
            // not deleted. It removes this slot's photo file for each of them.
            delPhotosCol(dbs_id, for_value_number, column_name);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Moves an active column one place up (up_down 0) or down (up_down 1) among the active columns
     * of a table. It first renumbers all active columns 1, 2, 3 and so on in their current order,
     * then swaps the positions of the column and its neighbour. For example, with A, B and C at
     * sorts 1, 5 and 10, moving C up renumbers them 1, 2, 3, then gives B 3 and C 2, leaving A, C,
     * B.
     */
    public void moveStructureColumn(long structureId, byte up_down, long dbs_id, long for_value_number) throws Exception {

        Cursor cursor;
        ContentValues cv;
        boolean isOk = true;
        long n = 0;
        long n_max = 0;
        long number_sort = 0;
        long prev_field_id = 0;
        long next_field_id = 0;
        long saved_field_id = 0;
        cv = new ContentValues();

        cursor = getStructure(dbs_id, " order by column_number_sort,column_rus_name", true, for_value_number, false);

        if (cursor == null) {
            isOk = false;
        }

        if (isOk) {
            db.beginTransaction();
            try {
                cv.put("column_number_sort", Integer.valueOf(1));
                long id;
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);

                    id = cursor.getLong(cursor.getColumnIndex("_id"));
                    n++;

                    // number_sort is the target's renumbered position. prev_field_id is the id
                    // saved on the previous pass, the column just above it, and stays 0 for the
                    // first column.
                    if (structureId == id) {
                        number_sort = n;
                        prev_field_id = saved_field_id;
                    } else {
                        // The first id seen after the target becomes next_field_id, the column
                        // just below it.
                        if (number_sort > 0 && next_field_id == 0) {
                            next_field_id = id;
                        }
                    }

                    cv.clear();
                    cv.put("column_number_sort", n);
                    db.update("structure", cv, "_id=?", new String[]{String.valueOf(id)});

                    saved_field_id = id;
                    n_max = n;
                }
                cursor.close();
                cv.clear();
                // number_sort > 1 stops the first column from moving up, and number_sort < n_max
                // below stops the last from moving down; in those cases only the renumbering is
                // kept.
                if (up_down == 0 && number_sort > 1) {
                    cv.put("column_number_sort", number_sort);
                    db.update("structure", cv, "_id=?", new String[]{String.valueOf(prev_field_id)});

                    cv.clear();
                    cv.put("column_number_sort", number_sort - 1);
                    db.update("structure", cv, "_id=?", new String[]{String.valueOf(structureId)});
                } else {
                    if (up_down == 1 && number_sort < n_max) {
                        cv.put("column_number_sort", 1 + number_sort);
                        db.update("structure", cv, "_id=?", new String[]{String.valueOf(structureId)});

                        cv.clear();
                        cv.put("column_number_sort", number_sort);
                        db.update("structure", cv, "_id=?", new String[]{String.valueOf(next_field_id)});
                    }
                }
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                throw e;
            } finally {
                if (cursor != null && !cursor.isClosed()){
                    cursor.close();
                }
                db.endTransaction();
            }
        }
    }

    /**
     * Changes a column's type and converts the stored values of every row of its table to suit it,
     * all in one transaction. It returns an empty string on success, or the exception message
     * after rolling back. Settings that do not apply to the new type are cleared first. On a real
     * change, values are converted, dependent formula columns are recomputed, and a main-table
     * column that becomes or stops being table-type gains or loses its child table.
     */
    public String updateStructureColumnType(long structureId, long newType, String column_name, long dbs_id, long prevType, long precision, long for_value_number) {

        String stringReturn = "";
        ContentValues cv;
        StringBuilder sql;
        Cursor cursor = null;

        cv = new ContentValues();
        cv.put("column_type", newType);
        cv.put("column_precision", precision);

        // barcode is forced on for TYPE_COLUMN_WEB_SITE and off for every other type except
        // TYPE_COLUMN_TEXT, which keeps its current value.
        if (newType == Constants.TYPE_COLUMN_WEB_SITE) {
            cv.put("barcode", Integer.valueOf(1));
        } else if (newType != Constants.TYPE_COLUMN_TEXT) {
            cv.put("barcode", Integer.valueOf(0));
        }

        // These types lose autocomplete together with its source database and column.
        if (newType == Constants.TYPE_COLUMN_INTEGER
                || newType == Constants.TYPE_COLUMN_REAL
                || newType == Constants.TYPE_COLUMN_DATE
                || newType == Constants.TYPE_COLUMN_LOCATION
                || newType == Constants.TYPE_COLUMN_PHOTO
                || newType == Constants.TYPE_COLUMN_BOOLEAN
                || newType == Constants.TYPE_COLUMN_CALC
                || newType == Constants.TYPE_COLUMN_TABLE) {
            cv.put("column_autocomplete", Integer.valueOf(0));
            cv.put("column_value_from_db", "");
            cv.put("column_value_from_column", "");
        }

        // Only the calculated type keeps its formula and formula_rus.
        if (newType != Constants.TYPE_COLUMN_CALC) {
            cv.put("column_formula", "");
            cv.put("column_formula_rus", "");
        }

        db.beginTransaction();
        try {
            db.update("structure", cv, "_id=?", new String[]{String.valueOf(structureId)});

            // The conversion branches below are tried in order, and at most one runs. A change
            // that matches none, such as integer to text, leaves the stored values as they are.
            if (newType != prevType) {
                sql = new StringBuilder();
                String column_name_u = column_name + "u";
                String column_name_r = column_name + "r";

                // Text from real or calculated: the text and its upper copy become the number
                // written as text; for example, 12.5 becomes '12.5'.
                if (newType == Constants.TYPE_COLUMN_TEXT && (prevType == Constants.TYPE_COLUMN_REAL || prevType == Constants.TYPE_COLUMN_CALC)) {
                    sql.append("update data1 set ");
                    sql.append(column_name);
                    sql.append("=cast(");
                    sql.append(column_name_r);
                    sql.append(" as text)");
                    sql.append(",");
                    sql.append(column_name_u);
                    sql.append("=cast(");
                    sql.append(column_name_r);
                    sql.append(" as text)");
                    sql.append(" where dbs_id=");
                    sql.append(String.valueOf(dbs_id));
                    sql.append(" and for_value_number=");
                    sql.append(String.valueOf(for_value_number));
                    db.execSQL(sql.toString());
                } else if (newType == Constants.TYPE_COLUMN_INTEGER && prevType == Constants.TYPE_COLUMN_TEXT) {
                    sql.append("update data1 set ");
                    sql.append(column_name_r);
                    sql.append("=cast(");
                    sql.append(column_name);
                    sql.append(" as integer)");
                    sql.append(" where dbs_id=");
                    sql.append(String.valueOf(dbs_id));
                    sql.append(" and for_value_number=");
                    sql.append(String.valueOf(for_value_number));
                    db.execSQL(sql.toString());

                    sql.delete(0, sql.length());
                    sql.append("update data1 set ");
                    sql.append(column_name);
                    sql.append("=cast(cast(");
                    sql.append(column_name_r);
                    sql.append(" as integer) as text)");
                    sql.append(",");
                    sql.append(column_name_u);
                    sql.append("=cast(cast(");
                    sql.append(column_name_r);
                    sql.append(" as integer) as text)");
                    sql.append(" where dbs_id=");
                    sql.append(String.valueOf(dbs_id));
                    sql.append(" and for_value_number=");
                    sql.append(String.valueOf(for_value_number));
                    db.execSQL(sql.toString());
                } else if (newType == Constants.TYPE_COLUMN_INTEGER && (prevType == Constants.TYPE_COLUMN_REAL || prevType == Constants.TYPE_COLUMN_CALC)) {
                    sql.append("update data1 set ");
                    sql.append(column_name_r);
                    sql.append("=ROUND(");
                    sql.append(column_name_r);
                    sql.append(")");
                    sql.append(" where dbs_id=");
                    sql.append(String.valueOf(dbs_id));
                    sql.append(" and for_value_number=");
                    sql.append(String.valueOf(for_value_number));
                    db.execSQL(sql.toString());

                    sql.delete(0, sql.length());
                    sql.append("update data1 set ");
                    sql.append(column_name);
                    sql.append("=cast(cast(");
                    sql.append(column_name_r);
                    sql.append(" as integer) as text)");
                    sql.append(",");
                    sql.append(column_name_u);
                    sql.append("=cast(cast(");
                    sql.append(column_name_r);
                    sql.append(" as integer) as text)");
                    sql.append(" where dbs_id=");
                    sql.append(String.valueOf(dbs_id));
                    sql.append(" and for_value_number=");
                    sql.append(String.valueOf(for_value_number));
                    db.execSQL(sql.toString());
                } else if (newType == Constants.TYPE_COLUMN_INTEGER) {
                    sql.append("update data1 set ");
                    sql.append(column_name_r);
                    sql.append("=0");
                    sql.append(",");
                    sql.append(column_name);
                    sql.append("='0'");
                    sql.append(",");
                    sql.append(column_name_u);
                    sql.append("='0'");
                    sql.append(" where dbs_id=");
                    sql.append(String.valueOf(dbs_id));
                    sql.append(" and for_value_number=");
                    sql.append(String.valueOf(for_value_number));
                    db.execSQL(sql.toString());
                } else if (newType == Constants.TYPE_COLUMN_TABLE && prevType != Constants.TYPE_COLUMN_TABLE) {
                    sql.append("update data1 set ");
                    sql.append(column_name_r);
                    sql.append("=0");
                    sql.append(",");
                    sql.append(column_name);
                    sql.append("='0'");
                    sql.append(",");
                    sql.append(column_name_u);
                    sql.append("='0'");
                    sql.append(" where dbs_id=");
                    sql.append(String.valueOf(dbs_id));
                    sql.append(" and for_value_number=");
                    sql.append(String.valueOf(for_value_number));
                    db.execSQL(sql.toString());
                } else if (newType == Constants.TYPE_COLUMN_REAL && prevType == Constants.TYPE_COLUMN_TEXT) {
                    sql.append("update data1 set ");
                    sql.append(column_name_r);
                    sql.append("=cast(");
                    sql.append(column_name);
                    sql.append(" as real)");
                    sql.append(" where dbs_id=");
                    sql.append(String.valueOf(dbs_id));
                    sql.append(" and for_value_number=");
                    sql.append(String.valueOf(for_value_number));
                    db.execSQL(sql.toString());
                } else if (newType == Constants.TYPE_COLUMN_REAL && prevType != Constants.TYPE_COLUMN_INTEGER && prevType != Constants.TYPE_COLUMN_CALC && prevType != Constants.TYPE_COLUMN_TEXT) {
                    sql.append("update data1 set ");
                    sql.append(column_name_r);
                    sql.append("=0");
                    sql.append(" where dbs_id=");
                    sql.append(String.valueOf(dbs_id));
                    sql.append(" and for_value_number=");
                    sql.append(String.valueOf(for_value_number));
                    db.execSQL(sql.toString());
                } else if (newType == Constants.TYPE_COLUMN_DATE) {
                    sql.append("update data1 set ");
                    sql.append(column_name);
                    sql.append("=''");
                    sql.append(",");
                    sql.append(column_name_u);
                    sql.append("=''");
                    sql.append(" where dbs_id=");
                    sql.append(String.valueOf(dbs_id));
                    sql.append(" and for_value_number=");
                    sql.append(String.valueOf(for_value_number));
                    db.execSQL(sql.toString());
                } else if (newType == Constants.TYPE_COLUMN_PHONE_NUMBER && prevType != Constants.TYPE_COLUMN_TEXT && prevType != Constants.TYPE_COLUMN_INTEGER) {
                    sql.append("update data1 set ");
                    sql.append(column_name);
                    sql.append("=''");
                    sql.append(",");
                    sql.append(column_name_u);
                    sql.append("=''");
                    sql.append(" where dbs_id=");
                    sql.append(String.valueOf(dbs_id));
                    sql.append(" and for_value_number=");
                    sql.append(String.valueOf(for_value_number));
                    db.execSQL(sql.toString());
                } else if (newType == Constants.TYPE_COLUMN_LOCATION || newType == Constants.TYPE_COLUMN_PHOTO || newType == Constants.TYPE_COLUMN_BOOLEAN) {
                    sql.append("update data1 set ");
                    sql.append(column_name);
                    sql.append("=''");
                    sql.append(",");
                    sql.append(column_name_u);
                    sql.append("=''");
                    sql.append(" where dbs_id=");
                    sql.append(String.valueOf(dbs_id));
                    sql.append(" and for_value_number=");
                    sql.append(String.valueOf(for_value_number));
                    db.execSQL(sql.toString());
                } else if ((newType == Constants.TYPE_COLUMN_WEB_SITE || newType == Constants.TYPE_COLUMN_EMAIL || newType == Constants.TYPE_COLUMN_FILE) && prevType != Constants.TYPE_COLUMN_TEXT) {
                    sql.append("update data1 set ");
                    sql.append(column_name);
                    sql.append("=''");
                    sql.append(",");
                    sql.append(column_name_u);
                    sql.append("=''");
                    sql.append(" where dbs_id=");
                    sql.append(String.valueOf(dbs_id));
                    sql.append(" and for_value_number=");
                    sql.append(String.valueOf(for_value_number));
                    db.execSQL(sql.toString());
                }

                // Every active calculated column whose formula mentions this column's numeric copy
                // is recomputed for all rows of the table. The formula is re-run when the new type
                // is real or integer, and the result is set to 0 otherwise. For example, a formula
                // value03r*2 gets result 0 once value03 becomes a date.
                cursor = getStructure(dbs_id, "", true, for_value_number, false);
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    if (cursor.getLong(cursor.getColumnIndex("column_type")) == Constants.TYPE_COLUMN_CALC) {
                        if (cursor.getString(cursor.getColumnIndex("column_formula")).contains(column_name_r)) {
                            sql.delete(0, sql.length());
                            sql.append("update data1 set ");
                            sql.append(cursor.getString(cursor.getColumnIndex("column_name")));
                            sql.append("r=");
                            if (newType == Constants.TYPE_COLUMN_REAL || newType == Constants.TYPE_COLUMN_INTEGER) {
                                sql.append(cursor.getString(cursor.getColumnIndex("column_formula")));
                            } else {
                                sql.append("0");
                            }
                            sql.append(" where dbs_id=");
                            sql.append(String.valueOf(dbs_id));
                            sql.append(" and for_value_number=");
                            sql.append(String.valueOf(for_value_number));
                            db.execSQL(sql.toString());
                        }
                    }
                }
            }

            String sDbsId = String.valueOf(dbs_id);
            // The digits after the first five characters of the slot name give the child table
            // number; for example, 'value07' gives '07'.
            String sForValueNumber = column_name.substring(5);

            // A main-table column that becomes table-type gets its twenty child slots, laid out as
            // in addStructureColumn.
            if (newType == Constants.TYPE_COLUMN_TABLE && prevType != Constants.TYPE_COLUMN_TABLE && for_value_number == 0) {

                sql = new StringBuilder("");

                sql.append("insert into structure");
                sql.append(" (dbs_id,for_value_number,column_name,column_rus_name,column_number_sort,column_used) values (");
                sql.append(sDbsId);
                sql.append(",");
                sql.append(sForValueNumber);
                sql.append(",'value01'");
                if (AppHelper.langForHelp.compareTo("ru") == 0) {
                    sql.append(",'Объект'");
                } else {
                    sql.append(",'Object'");
                }
                sql.append(",1,1);");
                db.execSQL(sql.toString());

                db.execSQL("insert into structure (dbs_id,for_value_number,column_name) values (" + sDbsId + "," + sForValueNumber + ",'value02');");
                db.execSQL("insert into structure (dbs_id,for_value_number,column_name) values (" + sDbsId + "," + sForValueNumber + ",'value03');");
                db.execSQL("insert into structure (dbs_id,for_value_number,column_name) values (" + sDbsId + "," + sForValueNumber + ",'value04');");
                db.execSQL("insert into structure (dbs_id,for_value_number,column_name) values (" + sDbsId + "," + sForValueNumber + ",'value05');");
                db.execSQL("insert into structure (dbs_id,for_value_number,column_name) values (" + sDbsId + "," + sForValueNumber + ",'value06');");
                db.execSQL("insert into structure (dbs_id,for_value_number,column_name) values (" + sDbsId + "," + sForValueNumber + ",'value07');");
                db.execSQL("insert into structure (dbs_id,for_value_number,column_name) values (" + sDbsId + "," + sForValueNumber + ",'value08');");
                db.execSQL("insert into structure (dbs_id,for_value_number,column_name) values (" + sDbsId + "," + sForValueNumber + ",'value09');");
                db.execSQL("insert into structure (dbs_id,for_value_number,column_name) values (" + sDbsId + "," + sForValueNumber + ",'value10');");
                db.execSQL("insert into structure (dbs_id,for_value_number,column_name) values (" + sDbsId + "," + sForValueNumber + ",'value11');");
                db.execSQL("insert into structure (dbs_id,for_value_number,column_name) values (" + sDbsId + "," + sForValueNumber + ",'value12');");
                db.execSQL("insert into structure (dbs_id,for_value_number,column_name) values (" + sDbsId + "," + sForValueNumber + ",'value13');");
                db.execSQL("insert into structure (dbs_id,for_value_number,column_name) values (" + sDbsId + "," + sForValueNumber + ",'value14');");
                db.execSQL("insert into structure (dbs_id,for_value_number,column_name) values (" + sDbsId + "," + sForValueNumber + ",'value15');");
                db.execSQL("insert into structure (dbs_id,for_value_number,column_name) values (" + sDbsId + "," + sForValueNumber + ",'value16');");
                db.execSQL("insert into structure (dbs_id,for_value_number,column_name) values (" + sDbsId + "," + sForValueNumber + ",'value17');");
                db.execSQL("insert into structure (dbs_id,for_value_number,column_name) values (" + sDbsId + "," + sForValueNumber + ",'value18');");
                db.execSQL("insert into structure (dbs_id,for_value_number,column_name) values (" + sDbsId + "," + sForValueNumber + ",'value19');");
                db.execSQL("insert into structure (dbs_id,for_value_number,column_name) values (" + sDbsId + "," + sForValueNumber + ",'value20');");

            } else if (newType != Constants.TYPE_COLUMN_TABLE && prevType == Constants.TYPE_COLUMN_TABLE && for_value_number == 0) {

                // A main-table column that stops being table-type takes its child table with it.
                // Photos go first, while the child rows that name them still exist, then the rows,
                // slots and settings.
                delPhotosTable(dbs_id, Long.valueOf(sForValueNumber));
                sql = new StringBuilder();
                sql.append("delete from data1 where dbs_id=");
                sql.append(sDbsId);
                sql.append(" and for_value_number=");
                sql.append(sForValueNumber);
                db.execSQL(sql.toString());
                sql.delete(0, sql.length());
                sql.append("delete from structure where dbs_id=");
                sql.append(String.valueOf(dbs_id));
                sql.append(" and for_value_number=");
                sql.append(sForValueNumber);
                db.execSQL(sql.toString());

                db.delete("dbs_s", "dbs_id=? and for_value_number=?", new String[]{String.valueOf(dbs_id), sForValueNumber});
            }
            // Leaving the photo type deletes this column's photo files for every row of the table.
            if (newType != Constants.TYPE_COLUMN_PHOTO && prevType == Constants.TYPE_COLUMN_PHOTO) {
                delPhotosCol(dbs_id, for_value_number, column_name);
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            stringReturn = e.getMessage();
        } catch (Exception e) {
            stringReturn = e.getMessage();
        } finally {
            if (cursor != null && !cursor.isClosed()){
                cursor.close();
            }
            db.endTransaction();
        }
        return stringReturn;
    }

    /**
     * Moves a child row to another parent by rewriting its guid_main_row, then recounts the
     * children of both the old and the new parent. It returns an empty string on success, or the
     * exception message after rolling back. For example, moving a row from a parent with 3
     * children to one with 1 leaves counts of 2 and 2. An unknown dataId changes nothing and still
     * commits.
     */
    public String changeParentGuid(long dataId, String guid_main_row) {

        String stringReturn = "";
        long for_value_number = 0;
        long dbs_id = 0;
        boolean isOk = true;
        Cursor cursor = null;
        ContentValues cv;
        String old_guid_main_row = "";
        StringBuilder sb;

        db.beginTransaction();
        try {

            sb = new StringBuilder();
            sb.append("select for_value_number,guid_main_row,dbs_id from data1 where _id=");
            sb.append(String.valueOf(dataId));
            cursor = db.rawQuery(sb.toString(), null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                for_value_number = cursor.getLong(0);
                old_guid_main_row = cursor.getString(1);
                dbs_id = cursor.getLong(2);
                if (cursor != null)
                    cursor.close();
            } else {
                isOk = false;
            }

            if (isOk) {
                cv = new ContentValues();
                cv.put("guid_main_row", guid_main_row);
                db.update("data1", cv, "_id=?", new String[]{String.valueOf(dataId)});

                // Both recounts use the row's own for_value_number, which also picks the parent
                // column written. For a main-table row that number is 0, so neither recount does
                // anything.
                updateValueForFieldTypeTable(dbs_id, for_value_number, old_guid_main_row);
                updateValueForFieldTypeTable(dbs_id, for_value_number, guid_main_row);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            stringReturn = e.getMessage();
        } finally {
            if (cursor != null && !cursor.isClosed()){
                cursor.close();
            }
            db.endTransaction();
        }
        return stringReturn;
    }

    /**
     * Returns the column_rus_name of the first active calculated column whose formula mentions
     * this column's numeric copy, or an empty string when none does. It searches the table given
     * by AppHelper.for_value_number rather than one passed in.
     */
    public String checkIsFieldInAnyFormula(String column_name, long dbs_id) {

        Cursor cursor;
        String column_name_r = column_name + "r";
        String nameCalcColumn = "";

        cursor = getStructure(dbs_id, "", true, AppHelper.for_value_number, false);

        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            if (cursor.getLong(cursor.getColumnIndex("column_type")) == Constants.TYPE_COLUMN_CALC) {
                if (cursor.getString(cursor.getColumnIndex("column_formula")).contains(column_name_r)) {
                    nameCalcColumn = cursor.getString(cursor.getColumnIndex("column_rus_name"));
                    break;
                }
            }
        }

        if (cursor != null && !cursor.isClosed())
            cursor.close();

        return nameCalcColumn;
    }

    /**
     * Saves a calculated column's formula and formula_rus. When the formula is not blank, it
     * evaluates it at once for every row of the table by using it as the right-hand side of an
     * UPDATE. For example, formula value05r*value06r on column value07 runs update data1 set
     * value07r=value05r*value06r where dbs_id=1 and for_value_number=0. A formula SQLite rejects
     * rolls back both the text and the values, and its message is returned.
     */
    public String updateStructureColumnFormula(long structureId, String column_name, long dbs_id, String formula, String formula_rus, long for_value_number) {

        String stringReturn = "";
        ContentValues cv;

        cv = new ContentValues();
        cv.put("column_formula", formula);
        cv.put("column_formula_rus", formula_rus);

        db.beginTransaction();
        try {
            db.update("structure", cv, "_id=?", new String[]{String.valueOf(structureId)});

            if (formula.trim().length() > 0) {
                String column_name_r = column_name + "r";
                String sDbsId = String.valueOf(dbs_id);
                String sForValueNumber = String.valueOf(for_value_number);

                db.execSQL("update data1 set " + column_name_r + "=" + formula + " where dbs_id=" + sDbsId + " and for_value_number=" + sForValueNumber);
            }

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            stringReturn = e.getMessage();
        } finally {
            db.endTransaction();
        }
        return stringReturn;
    }

    /**
     * Stores column_rus_name as given, without trimming; getStructure trims it when reading. An
     * SQLException rolls the change back without reaching the caller.
     */
    public void updateStructureColumnRusName(long structureId, String newValue) {
        ContentValues cv;
        cv = new ContentValues();
        cv.put("column_rus_name", newValue);

        db.beginTransaction();
        try {
            db.update("structure", cv, "_id=?", new String[]{String.valueOf(structureId)});
            db.setTransactionSuccessful();
        } catch (SQLException e) {
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Sets the source database and column for a column's autocomplete without a transaction of its
     * own; an SQLException is rethrown to the caller.
     */
    public void updateStructureColumnValueFrom(long structureId, String from_db, String from_column) throws Exception {
        ContentValues cv = new ContentValues();
        cv.put("column_value_from_db", from_db);
        cv.put("column_value_from_column", from_column);
        try {
            db.update("structure", cv, "_id=?", new String[]{String.valueOf(structureId)});
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * Stores the barcode flag of one slot; an SQLException rolls back without reaching the caller.
     */
    public void updateStructureColumnBarcode(long structureId, long newValue) {
        ContentValues cv;
        cv = new ContentValues();
        cv.put("barcode", newValue);

        db.beginTransaction();
        try {
            db.update("structure", cv, "_id=?", new String[]{String.valueOf(structureId)});
            db.setTransactionSuccessful();
        } catch (SQLException e) {
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores the autocomplete flag. Turning it off (0) also clears the source database and column
     * in the same transaction, while any other value leaves them unchanged.
     */
    public void updateStructureColumnAutocomplete(long structureId, long newValue) {
        ContentValues cv;
        cv = new ContentValues();
        cv.put("column_autocomplete", newValue);

        db.beginTransaction();

        try {
            db.update("structure", cv, "_id=?", new String[]{String.valueOf(structureId)});

            if (newValue == 0) {
                cv.clear();
                cv.put("column_value_from_db", "");
                cv.put("column_value_from_column", "");
                db.update("structure", cv, "_id=?", new String[]{String.valueOf(structureId)});
            }

            db.setTransactionSuccessful();
        } catch (SQLException e) {
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes a text value and its upper-cased copy into one slot and leaves the numeric copy
     * unchanged. In batch mode, when AppHelper.batchUpdating is set and AppHelper.sqlForGridWhere
     * is not empty, every row matched by that WHERE text is updated instead of only dataId.
     * Returns an empty string, or the SQLException message.
     */
    public String updateValueText(long dataId, String columnName, String newValue) {
        String stringReturn = "";

        ContentValues cv;
        cv = new ContentValues();
        cv.put(columnName, newValue);
        cv.put(columnName + "u", newValue.toUpperCase());
        try {
            if (AppHelper.batchUpdating && !AppHelper.sqlForGridWhere.isEmpty()) {
                db.update("data1", cv, AppHelper.sqlForGridWhere, null);
            }else{
                db.update("data1", cv, "_id=?", new String[]{String.valueOf(dataId)});
            }
        } catch (SQLException e) {
            stringReturn = e.getMessage();
        }
        return stringReturn;
    }

    /**
     * Rewrites a row's dbs_id, for_value_number, guid_main_row and all twenty text values, then
     * their upper-cased copies, in one transaction; numeric copies are untouched. Every text
     * argument must be non-null because each one is upper-cased. Any exception rolls both updates
     * back and reaches the caller.
     */
    public void updateAllTextValues(long dataId,
                                    long dbs_id,
                                    String newValue01,
                                    String newValue02,
                                    String newValue03,
                                    String newValue04,
                                    String newValue05,
                                    String newValue06,
                                    String newValue07,
                                    String newValue08,
                                    String newValue09,
                                    String newValue10,
                                    String newValue11,
                                    String newValue12,
                                    String newValue13,
                                    String newValue14,
                                    String newValue15,
                                    String newValue16,
                                    String newValue17,
                                    String newValue18,
                                    String newValue19,
                                    String newValue20,
                                    long for_value_number,
                                    String guid_main_row) throws Exception {

        db.beginTransaction();

        ContentValues cv = new ContentValues();
        cv.put("dbs_id", dbs_id);
        cv.put("value01", newValue01);
        cv.put("value02", newValue02);
        cv.put("value03", newValue03);
        cv.put("value04", newValue04);
        cv.put("value05", newValue05);
        cv.put("value06", newValue06);
        cv.put("value07", newValue07);
        cv.put("value08", newValue08);
        cv.put("value09", newValue09);
        cv.put("value10", newValue10);
        cv.put("value11", newValue11);
        cv.put("value12", newValue12);
        cv.put("value13", newValue13);
        cv.put("value14", newValue14);
        cv.put("value15", newValue15);
        cv.put("value16", newValue16);
        cv.put("value17", newValue17);
        cv.put("value18", newValue18);
        cv.put("value19", newValue19);
        cv.put("value20", newValue20);
        cv.put("for_value_number", for_value_number);
        cv.put("guid_main_row", guid_main_row);
        try {
            db.update("data1", cv, "_id=?", new String[]{String.valueOf(dataId)});

            // A fresh ContentValues is used so the second update writes only the upper-cased
            // copies.
            cv = new ContentValues();
            cv.put("value01u", newValue01.toUpperCase());
            cv.put("value02u", newValue02.toUpperCase());
            cv.put("value03u", newValue03.toUpperCase());
            cv.put("value04u", newValue04.toUpperCase());
            cv.put("value05u", newValue05.toUpperCase());
            cv.put("value06u", newValue06.toUpperCase());
            cv.put("value07u", newValue07.toUpperCase());
            cv.put("value08u", newValue08.toUpperCase());
            cv.put("value09u", newValue09.toUpperCase());
            cv.put("value10u", newValue10.toUpperCase());
            cv.put("value11u", newValue11.toUpperCase());
            cv.put("value12u", newValue12.toUpperCase());
            cv.put("value13u", newValue13.toUpperCase());
            cv.put("value14u", newValue14.toUpperCase());
            cv.put("value15u", newValue15.toUpperCase());
            cv.put("value16u", newValue16.toUpperCase());
            cv.put("value17u", newValue17.toUpperCase());
            cv.put("value18u", newValue18.toUpperCase());
            cv.put("value19u", newValue19.toUpperCase());
            cv.put("value20u", newValue20.toUpperCase());
            db.update("data1", cv, "_id=?", new String[]{String.valueOf(dataId)});

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes all twenty numeric copies and dbs_id of one row in a single update. It has no
     * transaction of its own and does not recompute formulas; text and upper copies are left as
     * they are.
     */
    public void updateAllRealValues(long dataId, long dbs_id,
                                    double newValue01,
                                    double newValue02,
                                    double newValue03,
                                    double newValue04,
                                    double newValue05,
                                    double newValue06,
                                    double newValue07,
                                    double newValue08,
                                    double newValue09,
                                    double newValue10,
                                    double newValue11,
                                    double newValue12,
                                    double newValue13,
                                    double newValue14,
                                    double newValue15,
                                    double newValue16,
                                    double newValue17,
                                    double newValue18,
                                    double newValue19,
                                    double newValue20) throws Exception {

        ContentValues cv = new ContentValues();
        cv.put("dbs_id", dbs_id);
        cv.put("value01r", newValue01);
        cv.put("value02r", newValue02);
        cv.put("value03r", newValue03);
        cv.put("value04r", newValue04);
        cv.put("value05r", newValue05);
        cv.put("value06r", newValue06);
        cv.put("value07r", newValue07);
        cv.put("value08r", newValue08);
        cv.put("value09r", newValue09);
        cv.put("value10r", newValue10);
        cv.put("value11r", newValue11);
        cv.put("value12r", newValue12);
        cv.put("value13r", newValue13);
        cv.put("value14r", newValue14);
        cv.put("value15r", newValue15);
        cv.put("value16r", newValue16);
        cv.put("value17r", newValue17);
        cv.put("value18r", newValue18);
        cv.put("value19r", newValue19);
        cv.put("value20r", newValue20);
        db.update("data1", cv, "_id=?", new String[]{String.valueOf(dataId)});
    }

    /**
     * Stores a real value in the numeric copy, blanks the text and its upper copy, and recomputes
     * the calculated columns. Everything runs in one transaction, so the value and the new results
     * commit together. Batch mode, as in updateValueText, updates every matched row and recomputes
     * the whole current table. Otherwise only this row is updated and recomputed. Returns an empty
     * string, or the SQLException message.
     */
    public String updateValueReal(long dataId, String columnName, double newValue) {
        String stringReturn = "";

        db.beginTransaction();

        ContentValues cv = new ContentValues();
        cv.put(columnName, "");
        cv.put(columnName + "u", "");
        cv.put(columnName + "r", newValue);

        try {

            if (AppHelper.batchUpdating && !AppHelper.sqlForGridWhere.isEmpty()) {
                db.update("data1", cv, AppHelper.sqlForGridWhere, null);
                // The recompute runs after the update so that the formulas read the new value.
                updateAllCalcFields();
            } else {
                db.update("data1", cv, "_id=?", new String[]{String.valueOf(dataId)});
                updateAllCalcFieldsForRecord(dataId);
            }

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            stringReturn = e.getMessage();
        } finally {
            db.endTransaction();
        }
        return stringReturn;
    }

    /**
     * Works like updateValueReal, except that the text keeps newValueString and its upper copy,
     * and the numeric copy gets newValueLong as a double. For example, 42 stores '42', '42' and
     * 42.0. The caller supplies both forms, and nothing here checks that they agree.
     */
    public String updateValueInteger(long dataId, String columnName, String newValueString, long newValueLong) {
        String stringReturn = "";

        double newValueReal = newValueLong;

        db.beginTransaction();

        ContentValues cv = new ContentValues();
        cv.put(columnName, newValueString);
        cv.put(columnName + "u", newValueString.toUpperCase());
        cv.put(columnName + "r", newValueReal);

        try {

            if (AppHelper.batchUpdating && !AppHelper.sqlForGridWhere.isEmpty()) {
                db.update("data1", cv, AppHelper.sqlForGridWhere, null);
                updateAllCalcFields();
            } else {
                db.update("data1", cv, "_id=?", new String[]{String.valueOf(dataId)});
                updateAllCalcFieldsForRecord(dataId);
            }

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            stringReturn = e.getMessage();
        } finally {
            db.endTransaction();
        }
        return stringReturn;
    }

    /**
     * Recomputes every calculated column with a non-blank formula for one row, using the column
     * list cached in AppHelper.DbStructure rather than reading structure. The updates run one
     * after another in list order. A formula that reads another calculated column therefore sees
     * that column's new result only if it comes earlier in the list.
     */
    public void updateAllCalcFieldsForRecord(long dataId) {
        DbDescrColumn dbDescrColumn;
        StringBuilder sql = new StringBuilder();

        int countFields = AppHelper.DbStructure.size();

        for (int i = 0; i < countFields; i++) {

            dbDescrColumn = AppHelper.DbStructure.get(i);

            if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_CALC) {
                if (dbDescrColumn.column_formula.trim().length() > 0) {

                    sql.delete(0, sql.length());
                    sql.append("update data1 set ");
                    sql.append(dbDescrColumn.column_name);
                    sql.append("r=");
                    sql.append(dbDescrColumn.column_formula);
                    sql.append(" where _id=");
                    sql.append(String.valueOf(dataId));
                    db.execSQL(sql.toString());
                }
            }
        }
    }

    /**
     * Does the same recompute for every row of the table given by AppHelper.dbs_id and
     * AppHelper.for_value_number instead of one row.
     */
    public void updateAllCalcFields() {
        DbDescrColumn dbDescrColumn;
        StringBuilder sql = new StringBuilder();
        int countFields = AppHelper.DbStructure.size();
        for (int i = 0; i < countFields; i++) {
            dbDescrColumn = AppHelper.DbStructure.get(i);
            if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_CALC) {
                if (dbDescrColumn.column_formula.trim().length() > 0) {
                    sql.delete(0, sql.length());
                    sql.append("update data1 set ");
                    sql.append(dbDescrColumn.column_name);
                    sql.append("r=");
                    sql.append(dbDescrColumn.column_formula);
                    sql.append(" where dbs_id=");
                    sql.append(String.valueOf(AppHelper.dbs_id));
                    sql.append(" and for_value_number=");
                    sql.append(String.valueOf(AppHelper.for_value_number));
                    db.execSQL(sql.toString());
                }
            }
        }
    }

    /**
     * Returns one column of one row as a string, or an empty string when no row has that _id.
     * nameColumn goes into the SQL as a column name, so it can be any slot, upper copy or numeric
     * copy.
     */
    public String getValue(long dataId, String nameColumn) throws Exception {

        String value = "";

        String sql = "SELECT " + nameColumn + " FROM data1 WHERE _id=" + dataId;
        Cursor cursor = db.rawQuery(sql, null);
        try {
            if (cursor.moveToFirst()) {
                value = cursor.getString(0);
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (cursor != null  && !cursor.isClosed()){
                cursor.close();
            }
        }
        return value;
    }

    /**
     * Runs a statement on the open handle with no transaction or error handling of its own.
     */
    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    /**
     * Maps a row guid to its _id. An empty guid returns 0 without querying, and an unknown guid
     * also returns 0. When several rows share a guid, the first one the query returns wins.
     */
    public long getDataIdonGuid(String guid) throws Exception {

        long dataId;
        Cursor cursor = null;

        if (guid.isEmpty()) {
            dataId = 0;
        } else {
            try {
                cursor = db.query("data1", new String[]{"_id"}, "guid=?", new String[]{guid}, null, null, null);
                if (cursor == null || cursor.getCount() == 0) {
                    dataId = 0;
                } else {
                    cursor.moveToFirst();
                    dataId = cursor.getLong(0);
                }
            } catch (Exception e) {
                throw e;
            } finally {
                if (cursor != null && !cursor.isClosed()){
                    cursor.close();
                }
            }
        }

        return dataId;
    }

    /**
     * Returns true when any slot row, active or not, exists for that database and table number; it
     * does not check whether any slot is active.
     */
    public boolean isDatabaseTable(long dbs_id, long for_value_number) throws Exception {

        boolean isTable = true;
        Cursor cursor = null;
        try {
            cursor = db.query("structure", new String[]{"_id"}, "dbs_id=? and for_value_number=?"
                    , new String[]{String.valueOf(dbs_id), String.valueOf(for_value_number)}, null, null, "_id");

            if (cursor == null || cursor.getCount() == 0) {
                isTable = false;
            }

        } catch (Exception e) {
            throw e;
        } finally {
            if (cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }

        return isTable;
    }

    /**
     * Finds the slot name of the active column in the given table whose trimmed column_rus_name
     * equals the argument, ignoring case, and returns an empty string when none matches. The
     * comparison is done in Java with compareToIgnoreCase, which folds case for non-ASCII letters
     * as well, while SQLite's built-in case-insensitive comparison folds only ASCII.
     */
    public String get_column_name(long dbs_id, long for_value_number, String column_rus_name) throws Exception {

        boolean isOk;
        String column_name = "";
        String column_rus_name1 = column_rus_name.trim();

        Cursor cursor = null;
        try {
            cursor = db.query("structure", new String[]{"column_name", "trim(column_rus_name) as column_rus_name"}, "dbs_id=? and for_value_number=? and column_used>0"
                    , new String[]{String.valueOf(dbs_id), String.valueOf(for_value_number)}, null, null, "column_name");

            isOk = true;
            if (cursor == null || cursor.getCount() == 0) {
                isOk = false;
            }

            if (isOk) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    if (cursor.getString(1).compareToIgnoreCase(column_rus_name1) == 0) {
                        column_name = cursor.getString(0).trim();
                        break;
                    }
                }
            }

        } catch (Exception ex) {
            throw ex;
        } finally {
            if (cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
        return column_name;
    }

    /**
     * Finds a database id by trimmed name_rus, ignoring case, by scanning every dbs row in Java as
     * get_column_name does. Returns 0 when no name matches, and the first match when several
     * differ only in case.
     */
    public long getDbsId(String nameDb) throws Exception {

        long dbsId = 0;
        String nameDb1 = nameDb.trim();
        Cursor cursor = null;
        try {
            cursor = db.query("dbs", new String[]{"_id", "trim(name_rus) as name_rus"}, null, null, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    if (cursor.getString(1).compareToIgnoreCase(nameDb1) == 0) {
                        dbsId = cursor.getLong(0);
                        break;
                    }
                }
            }

        } catch (Exception ex) {
            throw ex;
        } finally {
            if (cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
        return dbsId;
    }

    /**
     * Copies one photo, named from guid and slot numberValue, from the folder holding the source
     * database file into this app's images folder under the same name. A missing source file is
     * skipped, and an existing target file is overwritten.
     */
    void importPhotoFileFromRowCol(String pathSrcFileDb, String guid, int numberValue) throws Exception {
        File fromFile;
        File toFile;
        String pathFromFile;
        String pathToFile;
        String nameFile;
        FileChannel src = null;
        FileChannel dst = null;
        int pos;

        try {
            nameFile = SomeUsefulFunctions.createNamePhotoFile1(guid, SomeUsefulFunctions.createColumnName(numberValue));

            // pos is one past the last '/', so substring(0, pos) is the source folder with its
            // trailing slash; for example, dir/export.db gives dir/.
            pos = pathSrcFileDb.lastIndexOf("/") + 1;
            pathFromFile = pathSrcFileDb.substring(0, pos) + "/" + nameFile;
            fromFile = new File(pathFromFile);
            if (fromFile.exists()) {

                pathToFile = MyDBsApp.getInstance().getPathDirDb() + "images/" + nameFile;
                toFile = new File(pathToFile);
                src = new FileInputStream(fromFile).getChannel();
                dst = new FileOutputStream(toFile).getChannel();
                // transferFrom copies src.size() bytes starting at position 0. The channels are
                // closed here on success, and again in finally only if they are still open.
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();
            }

        } catch (Exception e) {
            throw e;
        } finally {
            if (src != null && src.isOpen()) {
                src.close();
            }
            if (dst != null && dst.isOpen()) {
                dst.close();
            }
        }
    }

    /**
     * Tries all twenty slots; a slot without a photo file is skipped by the existence check
     * inside.
     */
    void importPhotoFilesFromRow(String pathSrcFileDb, String guid) throws Exception {

        for (int i = 1; i <= 20; i++) {
            importPhotoFileFromRowCol(pathSrcFileDb, guid, i);
        }
    }

    /**
     * Copies a photo as importPhotoFileFromRowCol does, but the source file is named from the
     * source database id, row id and slot, while the copy is named from the target guid and slot.
     * A photo keyed by ids thus becomes one keyed by guid.
     */
    void importPhotoFileFromRowColDBs2(String pathSrcFileDb, String to_guid, long fromDbsId, long fromDataId, int numberValue) throws Exception {

        File fromFile;
        File toFile;
        String pathFromFile;
        String pathToFile;
        String nameFromFile;
        String nameToFile;
        String column_name;
        FileChannel src;
        FileChannel dst;

        try {
            column_name = SomeUsefulFunctions.createColumnName(numberValue);

            nameFromFile = SomeUsefulFunctions.createNamePhotoFile(fromDbsId, fromDataId, column_name);
            nameToFile = SomeUsefulFunctions.createNamePhotoFile1(to_guid, column_name);

            int pos = pathSrcFileDb.lastIndexOf("/") + 1;
            pathFromFile = pathSrcFileDb.substring(0, pos) + "/" + nameFromFile;
            fromFile = new File(pathFromFile);
            if (fromFile.exists()) {
                pathToFile = MyDBsApp.getInstance().getPathDirDb() + "images/" + nameToFile;
                toFile = new File(pathToFile);
                src = new FileInputStream(fromFile).getChannel();
                dst = new FileOutputStream(toFile).getChannel();
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Runs the id-to-guid photo copy for each of the twenty slots.
     */
    void importPhotoFilesFromRowDBs2(String pathSrcFileDb, String to_guid, long fromDbsId, long fromDataId) throws Exception {

        for (int i = 1; i <= 20; i++) {
            importPhotoFileFromRowColDBs2(pathSrcFileDb, to_guid, fromDbsId, fromDataId, i);
        }
    }

    /**
     * Inserts a row with only its dbs_id, for_value_number, guid and guid_main_row set, leaving
     * the value columns at their defaults, and returns its _id. A child row with a parent guid
     * also refreshes that parent's child count. An exception returns -1 and leaves its message in
     * AppHelper.textException.
     */
    public long insertData(long dbs_id, String guid, long for_value_number, String guid_main_row) {

        ContentValues cv = new ContentValues();

        cv.put("dbs_id", dbs_id);
        cv.put("for_value_number", for_value_number);
        cv.put("guid", guid);
        cv.put("guid_main_row", guid_main_row);
        long newDataId;
        try {
            newDataId = db.insert("data1", null, cv);
            if(for_value_number > 0 && ! guid_main_row.isEmpty()){
                updateValueForFieldTypeTable(dbs_id, for_value_number, guid_main_row);
            }
        } catch (Exception e) {
            newDataId = -1;
            AppHelper.textException = e.getMessage();
        }
        return newDataId;
    }

    /**
     * Sets every table-type column listed in AppHelper.DbStructure to 0, '0' and '0' for one row,
     * the values of a parent with no child rows. copyDataRowSimple calls it because it copies a
     * main row without its children.
     */
    public void clearAllTableFieldsForRecord(long dataId) throws Exception {
        DbDescrColumn dbDescrColumn;
        StringBuilder sql = new StringBuilder();

        int countFields = AppHelper.DbStructure.size();
        for (int i = 0; i < countFields; i++) {
            try {
                dbDescrColumn = AppHelper.DbStructure.get(i);
                if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_TABLE) {
                    sql.delete(0, sql.length());
                    sql.append("update data1 set ");
                    sql.append(dbDescrColumn.column_name);
                    sql.append("='0',");
                    sql.append(dbDescrColumn.column_name);
                    sql.append("u='0',");
                    sql.append(dbDescrColumn.column_name);
                    sql.append("r=");
                    sql.append("0");
                    sql.append(" where _id=");
                    sql.append(String.valueOf(dataId));
                    db.execSQL(sql.toString());
                }
            } catch (Exception e) {
                throw e;
            }
        }
    }

    /**
     * Copies one slot's photo file within the images folder, from the name built for from_guid to
     * the name built for to_guid. A missing source is skipped, and an existing target is
     * overwritten.
     */
    void copyPhotoFromRowToRow(String from_guid, String to_guid, String column_name) throws Exception {

        FileChannel src = null;
        FileChannel dst = null;

        File dstFile;
        File srcFile;

        File photoDirectory = new File(MyDBsApp.getInstance().getPathDirDb() + "images");

        String from_file_name = SomeUsefulFunctions.createNamePhotoFile1(from_guid, column_name);
        String to_file_name = SomeUsefulFunctions.createNamePhotoFile1(to_guid, column_name);

        try {
            dstFile = new File(photoDirectory, to_file_name);
            srcFile = new File(photoDirectory, from_file_name);
            if (srcFile.exists()) {
                src = new FileInputStream(srcFile).getChannel();
                dst = new FileOutputStream(dstFile).getChannel();
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (src != null) {
                if (src.isOpen()) {
                    src.close();
                }
            }
            if (dst != null) {
                if (dst.isOpen()) {
                    dst.close();
                }
            }
        }
    }

    /**
     * Copies each of the twenty slots; the first exception stops the loop and is rethrown.
     */
    void copyPhotosFromRowToRow(String from_guid, String to_guid) throws Exception {

        for (int i = 1; i <= 20; i++) {
            try {
                copyPhotoFromRowToRow(from_guid, to_guid, SomeUsefulFunctions.createColumnName(i));
            } catch (Exception e) {
                throw e;
            }
        }
    }

    /**
     * Copies a row's twenty text, upper and numeric values and its photos into a new row with a
     * fresh guid, in the given database, table and parent. Returns the new _id, or 0 when
     * from_dataId does not exist. Copying a main row also copies all its child rows under the new
     * guid; copying a child row refreshes its parent's count. An exception stores its message in
     * AppHelper.textException, rolls back and is rethrown.
     */
    public long copyDataRow(long from_dataId, long dbs_id, long for_value_number, String guid_main_row) throws Exception {

        long newdataId = 0;
        String column_name;
        ContentValues cv;
        Cursor cursor = null;
        db.beginTransaction();
        String guid_to = UUID.randomUUID().toString();

        StringBuilder sqlSelect = new StringBuilder();
        sqlSelect.append("SELECT ");

        sqlSelect.append("value01,value02,value03,value04,value05,value06,value07,value08,value09,value10,");
        sqlSelect.append("value11,value12,value13,value14,value15,value16,value17,value18,value19,value20,");
        sqlSelect.append("value01u,value02u,value03u,value04u,value05u,value06u,value07u,value08u,value09u,value10u,");
        sqlSelect.append("value11u,value12u,value13u,value14u,value15u,value16u,value17u,value18u,value19u,value20u,");
        sqlSelect.append("value01r,value02r,value03r,value04r,value05r,value06r,value07r,value08r,value09r,value10r,");
        sqlSelect.append("value11r,value12r,value13r,value14r,value15r,value16r,value17r,value18r,value19r,value20r,");
        sqlSelect.append("guid");
        sqlSelect.append(" FROM data1 WHERE _id=");
        sqlSelect.append(String.valueOf(from_dataId));

        cv = new ContentValues();
        try {
            cursor = db.rawQuery(sqlSelect.toString(), null);
            if (cursor != null && cursor.getCount() > 0) {

                // insertData creates the row with its guid and parent before the values are copied
                // in, and for a child row it also updates the parent count.
                newdataId = insertData(dbs_id, guid_to, for_value_number, guid_main_row);
                cursor.moveToFirst();
                String guid_from = cursor.getString(cursor.getColumnIndex("guid"));
                for (int i = 1; i <= 20; i++) {
                    column_name = SomeUsefulFunctions.createColumnName(i);
                    cv.put(column_name, cursor.getString(cursor.getColumnIndex(column_name)));
                    cv.put(column_name + "u", cursor.getString(cursor.getColumnIndex(column_name + "u")));
                    cv.put(column_name + "r", cursor.getDouble(cursor.getColumnIndex(column_name + "r")));
                }
                cursor.close();

                db.update("data1", cv, "_id=?", new String[]{String.valueOf(newdataId)});
                copyPhotosFromRowToRow(guid_from, guid_to);

                if (for_value_number == 0) {
                    // The copied table-type columns still hold the source's counts here. Each
                    // child copied by copyChildRows then recounts the new parent for its own
                    // table.
                    copyChildRows(guid_from, guid_to);
                }else{
                    updateValueForFieldTypeTable(dbs_id, for_value_number, guid_main_row);
                }

            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            AppHelper.textException = ex.getMessage();
            throw ex;
        } finally {
            if (cursor != null && !cursor.isClosed()){
                cursor.close();
            }
            db.endTransaction();
        }

        return newdataId;
    }

    /**
     * Copies every child row, of any child table, whose parent is from_guid_main_row, so that the
     * copies belong to to_guid_main_row. The child guids are collected and the cursor closed
     * before the first copy, so no cursor stays open while copyChildRow inserts.
     */
    void copyChildRows(String from_guid_main_row, String to_guid_main_row) throws Exception {
        Cursor cursor1 = null;
        ArrayList<String> childRecords = new ArrayList<>();

        try {
            cursor1 = db.query("data1", new String[]{"guid"}, "for_value_number > 0 and guid_main_row=?"
                    , new String[]{from_guid_main_row}, null, null, null);

            for (int i = 0; i < cursor1.getCount(); i++) {
                cursor1.moveToPosition(i);
                childRecords.add(cursor1.getString(0));
            }
            cursor1.close();

            if (childRecords != null && childRecords.size() > 0) {
                for (int i = 0; i < childRecords.size(); i++) {
                    copyChildRow(childRecords.get(i), to_guid_main_row);
                }
            }

        } catch (Exception ex) {
            throw ex;
        } finally {
            if (cursor1 != null && !cursor1.isClosed()){
                cursor1.close();
            }
        }
    }

    /**
     * Creates a child row under to_guid_main_row with a fresh guid and returns its _id, all in one
     * transaction. The row is inserted first. It then receives the source row's dbs_id,
     * for_value_number and twenty value triples, the source's photos are copied, and the new
     * parent is recounted.
     */
    long copyChildRow(String from_guid, String to_guid_main_row) throws Exception {

        long newdataId;
        String s;
        Cursor cursor1=null;
        db.beginTransaction();
        ContentValues cv = new ContentValues();
        String to_guid = UUID.randomUUID().toString();

        try {

            cv.put("guid", to_guid);
            cv.put("guid_main_row", to_guid_main_row);
            newdataId = db.insert("data1", null, cv);

            s = String.valueOf(from_guid);

            cv.clear();

            cursor1 = db.rawQuery("SELECT dbs_id,for_value_number,"
                    + "value01,value02,value03,value04,value05,value06,value07,value08,value09,value10,"
                    + "value11,value12,value13,value14,value15,value16,value17,value18,value19,value20,"
                    + "value01u,value02u,value03u,value04u,value05u,value06u,value07u,value08u,value09u,value10u,"
                    + "value11u,value12u,value13u,value14u,value15u,value16u,value17u,value18u,value19u,value20u,"
                    + "value01r,value02r,value03r,value04r,value05r,value06r,value07r,value08r,value09r,value10r,"
                    + "value11r,value12r,value13r,value14r,value15r,value16r,value17r,value18r,value19r,value20r"
                    + " FROM data1 WHERE guid=?", new String[]{s});
            if (cursor1.moveToFirst()) {
                long dbs_id = cursor1.getLong(0);
                cv.put("dbs_id", dbs_id);
                long for_value_number = cursor1.getLong(1);
                cv.put("for_value_number", cursor1.getLong(1));

                String column_name;
                for (int i = 1; i <= 20; i++) {
                    column_name = SomeUsefulFunctions.createColumnName(i);
                    cv.put(column_name, cursor1.getString(cursor1.getColumnIndex(column_name)));
                    cv.put(column_name + "u", cursor1.getString(cursor1.getColumnIndex(column_name + "u")));
                    cv.put(column_name + "r", cursor1.getDouble(cursor1.getColumnIndex(column_name + "r")));
                }
                db.update("data1", cv, "_id=?", new String[]{String.valueOf(newdataId)});

                copyPhotosFromRowToRow(from_guid, to_guid);

                updateValueForFieldTypeTable(dbs_id, for_value_number, to_guid_main_row);
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            AppHelper.textException = ex.getMessage();
            throw ex;
        } finally {
            db.endTransaction();
            if (cursor1 != null && !cursor1.isClosed()){
                cursor1.close();
            }
        }
        return newdataId;
    }

    /**
     * Duplicates a row beside its source: the copy keeps the source's dbs_id, for_value_number and
     * guid_main_row, gets a fresh guid, and takes its values and photos. A copied main row has its
     * table-type columns reset to 0 because its children are not copied. A copied child row raises
     * its parent's count by one. When from_dataId does not exist, a row holding only the new guid
     * is still inserted and committed.
     */
    public long copyDataRowSimple(long from_dataId) throws Exception {

        db.beginTransaction();

        long newdataId = 0;
        long dbs_id;
        long for_value_number;
        String guid_main_row;
        String column_name;
        Cursor cursor = null;

        ContentValues cv = new ContentValues();
        try {
            String to_guid = UUID.randomUUID().toString();
            cv.put("guid", to_guid);
            newdataId = db.insert("data1", null, cv);

            StringBuilder sqlSelect = new StringBuilder();
            sqlSelect.append("SELECT dbs_id,for_value_number,guid_main_row,");
            sqlSelect.append("value01,value02,value03,value04,value05,value06,value07,value08,value09,value10,");
            sqlSelect.append("value11,value12,value13,value14,value15,value16,value17,value18,value19,value20,");
            sqlSelect.append("value01u,value02u,value03u,value04u,value05u,value06u,value07u,value08u,value09u,value10u,");
            sqlSelect.append("value11u,value12u,value13u,value14u,value15u,value16u,value17u,value18u,value19u,value20u,");
            sqlSelect.append("value01r,value02r,value03r,value04r,value05r,value06r,value07r,value08r,value09r,value10r,");
            sqlSelect.append("value11r,value12r,value13r,value14r,value15r,value16r,value17r,value18r,value19r,value20r,");
            sqlSelect.append("guid");
            sqlSelect.append(" FROM data1 WHERE _id=");
            sqlSelect.append(String.valueOf(from_dataId));

            cv.clear();
            cursor = db.rawQuery(sqlSelect.toString(), null);
            if (cursor.moveToFirst()) {
                dbs_id = cursor.getLong(0);
                String from_guid = cursor.getString(cursor.getColumnIndex("guid"));
                for_value_number = cursor.getLong(1);
                guid_main_row = cursor.getString(2);

                cv.put("dbs_id", dbs_id);
                cv.put("for_value_number", for_value_number);
                cv.put("guid_main_row", guid_main_row);

                for (int i = 1; i <= 20; i++) {
                    column_name = SomeUsefulFunctions.createColumnName(i);
                    cv.put(column_name, cursor.getString(cursor.getColumnIndex(column_name)));
                    cv.put(column_name + "u", cursor.getString(cursor.getColumnIndex(column_name + "u")));
                    cv.put(column_name + "r", cursor.getDouble(cursor.getColumnIndex(column_name + "r")));
                }
                db.update("data1", cv, "_id=?", new String[]{String.valueOf(newdataId)});
                copyPhotosFromRowToRow(from_guid, to_guid);
                if (for_value_number == 0) {
                    clearAllTableFieldsForRecord(newdataId);
                }else{
                    updateValueForFieldTypeTable(dbs_id, for_value_number, guid_main_row);
                }
            }

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            AppHelper.textException = ex.getMessage();
            throw ex;
        } finally {
            db.endTransaction();
            if (cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
        return newdataId;
    }

    /**
     * Creates a main row with a fresh guid and one child row in table for_value_number under it,
     * then sets the parent's count for that table to 1. Returns the child's _id; both inserts and
     * the count commit together.
     */
    public long createNewParentAndChildRows(long dbs_id, long for_value_number) throws Exception {
        String guid_main_row = UUID.randomUUID().toString();
        ContentValues cv;
        long child_id = 0;

        db.beginTransaction();
        cv = new ContentValues();

        try {
            cv.put("dbs_id", dbs_id);
            cv.put("for_value_number", Integer.valueOf(0));
            cv.put("guid", guid_main_row);
            db.insert("data1", null, cv);

            cv.clear();
            cv.put("dbs_id", dbs_id);
            cv.put("for_value_number", for_value_number);
            cv.put("guid_main_row", guid_main_row);
            cv.put("guid", UUID.randomUUID().toString());

            child_id = db.insert("data1", null, cv);
            updateValueForFieldTypeTable(dbs_id, for_value_number, guid_main_row);
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            throw ex;
        } finally {
            db.endTransaction();
        }
        return child_id;
    }

    /**
     * Looks up the row's guid and table, then deletes by guid: a main row together with all its
     * children, or a child row alone with its parent recounted. An unknown dataId does nothing.
     */
    public void delRowFromData(long dataId) throws Exception {
        String guid;
        Cursor cursor = null;
        long for_value_number;
        try {
            //проверим это у нас основная или дочерняя запись?
            cursor = db.query("data1", new String[]{"guid", "for_value_number"}, "_id=?"
                    , new String[]{String.valueOf(dataId)}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                guid = cursor.getString(cursor.getColumnIndex("guid"));
                for_value_number = cursor.getLong(cursor.getColumnIndex("for_value_number"));
                cursor.close();
                if (for_value_number == 0) {
                    //основную записть удаляем по гуиду, чтобы удалить и все дочерние тоже
                    delRowFromMainTable(guid);
                } else {
                    //удаляем конкретную дочернюю запись
                    delRowFromChildTable(guid);
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }

    }

    /**
     * Deletes a main row and its photos, then each of its child rows through delRowFromChildTable,
     * all in one transaction. The child lookup uses only guid_main_row, so it still finds the
     * children after the parent is gone; their parent recounts then match no row.
     */
    public void delRowFromMainTable(String guid) throws Exception {

        Cursor cursor = null;
        db.beginTransaction();
        try {
            db.delete("data1", "guid=?", new String[]{guid});
            delPhotosRow(guid);

            ArrayList<String> childRecords = new ArrayList<>();
            cursor = db.query("data1", new String[]{"guid"}, "for_value_number > 0 and guid_main_row=?"
                    , new String[]{guid}, null, null, null);

            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                childRecords.add(cursor.getString(0));
            }
            cursor.close();

            if (childRecords != null && childRecords.size() > 0) {
                for (int i = 0; i < childRecords.size(); i++) {
                    delRowFromChildTable(childRecords.get(i));
                }
            }

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (cursor != null && !cursor.isClosed()){
                cursor.close();
            }
            db.endTransaction();
        }
    }

    /**
     * Reads the row's dbs_id, for_value_number and parent guid before deleting the row and its
     * photos, then recounts that parent. For an unknown guid these stay 0 and empty, so the delete
     * removes nothing and the recount is skipped because for_value_number is 0.
     */
    public void delRowFromChildTable(String guid) throws Exception {

        Cursor cursor = null;
        long for_value_number = 0; //таблица для поля значений
        long dbs_id = 0;
        String guid_main_row = ""; //гуид основой записи

        db.beginTransaction();
        try {
            try {
                cursor = db.query("data1", new String[]{"dbs_id", "for_value_number", "guid_main_row"}, "guid=?"
                        , new String[]{guid}, null, null, null);

                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    dbs_id = cursor.getLong(cursor.getColumnIndex("dbs_id"));
                    for_value_number = cursor.getLong(cursor.getColumnIndex("for_value_number"));
                    guid_main_row = cursor.getString(cursor.getColumnIndex("guid_main_row"));
                }
                cursor.close();
                db.delete("data1", "guid=?", new String[]{guid});
                delPhotosRow(guid);
                updateValueForFieldTypeTable(dbs_id, for_value_number, guid_main_row);
                db.setTransactionSuccessful();
            } catch (Exception ex) {
                throw ex;
            }
        } finally {
            if (cursor != null && !cursor.isClosed()){
                cursor.close();
            }
            db.endTransaction();
        }
    }

    /**
     * Counts the rows of child table for_value_number whose parent is guid. It writes that count
     * into the parent row's column for that table, named by createColumnName from
     * for_value_number, as text, upper copy and number. For example, three children in table 7 put
     * '3', '3' and 3 into that column. guid must be the parent's guid, since it selects both the
     * counted rows and the updated row. for_value_number 0 does nothing.
     */
    public void updateValueForFieldTypeTable(long dbs_id, long for_value_number, String guid) throws Exception {

        StringBuilder sb;
        Cursor cursor=null;

        if (for_value_number > 0){

            sb = new StringBuilder();
            sb.append("select count(*) from data1 where guid_main_row=?");
            sb.append(" and for_value_number=");
            sb.append(String.valueOf(for_value_number));
            sb.append(" and dbs_id=");
            sb.append(String.valueOf(dbs_id));

            try{
                int countChildRows=0;
                cursor = db.rawQuery(sb.toString(), new String[]{guid});
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    countChildRows = cursor.getInt(0);
                }
                if (cursor != null)
                    cursor.close();

                String columnName = SomeUsefulFunctions.createColumnName((int)for_value_number);
                ContentValues cv = new ContentValues();
                cv.put(columnName, String.valueOf(countChildRows));
                cv.put(columnName + "u", String.valueOf(countChildRows).toUpperCase());
                cv.put(columnName + "r", Integer.valueOf(countChildRows));

                db.update("data1", cv, "guid=?", new String[]{guid});

            } catch (Exception e) {
                throw e;
            } finally {
                if (cursor != null && !cursor.isClosed()){
                    cursor.close();
                }
            }
        }
    }

    /**
     * Deletes the photo files of every row of the database, main and child tables alike, trying
     * all twenty slots per row. The guids are read into a list and the cursor closed before any
     * file is touched.
     */
    public void delPhotosDb(long dbs_id) throws Exception {

        Cursor cursor = null;
        ArrayList<String> guids = new ArrayList<>();
        try {
            cursor = db.query("data1", new String[]{"guid"}, "dbs_id=?"
                    , new String[]{String.valueOf(dbs_id)}, null, null, null);

            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                guids.add(cursor.getString(0));
            }
            cursor.close();

            for (int i = 0; i < guids.size(); i++) {
                delPhotosRow(guids.get(i));
            }

        } catch (Exception ex) {
            throw ex;
        } finally {
            if (cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
    }

    /**
     * Deletes the photo file for one row guid and slot when it exists; the boolean returned by
     * File.delete is not used.
     */
    public void delPhotoRowCol(String guid, String column_name) throws Exception {

        File file;
        String nameFile;
        String pathFile;
        String pathDir = MyDBsApp.getInstance().getPathDirDb() + "images";

        try {
            nameFile = SomeUsefulFunctions.createNamePhotoFile1(guid, column_name);
            pathFile = pathDir + "/" + nameFile;
            file = new File(pathFile);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Deletes one slot's photo file for every row of one table; other slots and other tables keep
     * theirs.
     */
    public void delPhotosCol(long dbs_id, long for_value_number, String column_name) throws Exception {

        Cursor cursor = null;
        ArrayList<String> guids = new ArrayList<>();

        try {
            cursor = db.query("data1", new String[]{"guid"}, "dbs_id=? and for_value_number=?"
                    , new String[]{String.valueOf(dbs_id), String.valueOf(for_value_number)}, null, null, null);

            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                guids.add(cursor.getString(0));
            }
            cursor.close();

            for (int i = 0; i < guids.size(); i++) {
                delPhotoRowCol(guids.get(i), column_name);
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
    }

    /**
     * Tries the photo file of each of the twenty slots of one row; slots with no file are skipped
     * inside delPhotoRowCol.
     */
    public void delPhotosRow(String guid) throws Exception {
        for (int i = 1; i <= 20; i++) {
            try {
                String column_name = SomeUsefulFunctions.createColumnName(i);
                delPhotoRowCol(guid, column_name);
            } catch (Exception e) {
                throw e;
            }
        }
    }

    /**
     * Deletes the photo files of all slots of every row in one table. It reads the guids from
     * data1, so it has to run while those rows still exist.
     */
    public void delPhotosTable(long dbs_id, long for_value_number) throws Exception {

        Cursor cursor = null;
        ArrayList<String> guids = new ArrayList<>();

        try {
            cursor = db.query("data1", new String[]{"guid"}, "dbs_id=? and for_value_number=?"
                    , new String[]{String.valueOf(dbs_id), String.valueOf(for_value_number)}, null, null, null);

            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                guids.add(cursor.getString(0));
            }
            cursor.close();
            for (int i = 0; i < guids.size(); i++) {
                delPhotosRow(guids.get(i));
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
    }

    /**
     * Runs arbitrary SQL on the open handle and returns the cursor, moved to its first row only
     * when it has rows.
     */
    public Cursor getCustomCursor(String sql) {
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
        }
        return cursor;
    }

}
