/*
 * Groups the app's byte, int, long and string codes into families: operation results, delete and
 * import modes, pending-action codes, column types, activity request codes, progress-handler
 * messages, text-edit modes, permission request codes, an intent action and menu ids. Values
 * repeat across families: OK, DELETE_NOTHING, IMPORT_DB_NAME, IMPORT_ALL, WAIT_FOR_NOTHING,
 * TYPE_COLUMN_TEXT and START_PROGRESSDIALOG all equal 0. A code therefore has meaning only when
 * compared with members of its own family. Within each family the values are distinct, but several
 * families have gaps, so they cannot serve as contiguous ranges or array indexes.
 */
package com.dravolio.dbs3;

public class Constants {
    /**
     * Result codes. In the shown code, OK and SOMETHING_IS_WRONG are written to
     * AppHelper.codeReturn after a background save, with the error text stored in
     * AppHelper.textException.
     */
    public static final byte OK = 0;
    public static final byte SOMETHING_IS_WRONG = 1;
    public static final byte FILE_NOT_FOUND = 2;

    /**
     * Delete modes, typed as byte like the result codes, so DELETE_NOTHING and OK share the value
     * 0.
     */
    public static final byte DELETE_NOTHING = 0;
    public static final byte DELETE_ONE_RECORD = 1;
    public static final byte DELETE_ALL_SELECTED_RECORDS = 2;

    /**
     * Import steps. Their values do not follow declaration order (0, 5, 3, 4), and 1 and 2 are not
     * taken in this family.
     */
    public static final long IMPORT_DB_NAME = 0;
    public static final long IMPORT_DB_ADD_NEW_RECORDS = 5;
    public static final long IMPORT_DB_ADD_NEW_FIELDS = 3;
    public static final long IMPORT_DB_CHANGE_OLD_RECORDS = 4;


    /**
     * Import scope: everything, structure only, or data only. IMPORT_ALL shares 0 with
     * IMPORT_DB_NAME.
     */
    public static final long IMPORT_ALL = 0;
    public static final long IMPORT_NEW_DB_STRUCTURE = 1;
    public static final long IMPORT_NEW_DB_DATA = 2;



    /**
     * Codes for the action a screen is waiting to complete, with WAIT_FOR_NOTHING (0) as the idle
     * state. The values fall in bands: 1–14 for record and database operations, 21–29 for cell
     * value edits by value kind, 31–40 for structure edits, and 50–53 for selection operations.
     */
    public  static final int WAIT_FOR_DATA_INSERT_NEW_RECORD = 1;
    public  static final int WAIT_FOR_DATA_DELETE_RECORD = 2;
    public  static final int WAIT_FOR_DATA_EXPORT_CSV = 3;
    public  static final int WAIT_FOR_DATA_IMPORT_CSV = 4;
    public  static final int WAIT_FOR_SEND_DB = 5;
    public  static final int WAIT_FOR_BACKUP = 6;
    public  static final int WAIT_FOR_RESTORE = 7;
    public  static final int WAIT_FOR_DELETE_DB = 8;
    public  static final int WAIT_FOR_ADD_DB = 9;
    public  static final int WAIT_FOR_IMPORT_DBS = 14;
    public static final int WAIT_FOR_DATA_UPDATE_VALUE_TEXT = 21;
    public static final int WAIT_FOR_DATA_UPDATE_VALUE_PHONE_NUMBER = 22;
    public static final int WAIT_FOR_DATA_UPDATE_VALUE_INTEGER = 23;
    public static final int WAIT_FOR_DATA_UPDATE_VALUE_DATE = 24;
    public static final int WAIT_FOR_DATA_UPDATE_VALUE_BOOLEAN = 25;
    public static final int WAIT_FOR_DATA_UPDATE_VALUE_REAL = 26;
    public static final int WAIT_FOR_DATA_UPDATE_VALUE_FILE = 27;
    public static final int WAIT_FOR_DATA_UPDATE_PARENT_GUID = 28;
    public static final int WAIT_FOR_DATA_SEL_VALUE_FROM_DB_COLUMN = 29;
    public static final int WAIT_FOR_STRUCTURE_ADD_FIELD = 31;
    public static final int WAIT_FOR_STRUCTURE_DEL_FIELD = 32;
    public static final int WAIT_FOR_STRUCTURE_UPDATE_COLUMN_BARCODE = 33;
    public static final int WAIT_FOR_STRUCTURE_UPDATE_COLUMN_FORMULA = 34;
    public static final int WAIT_FOR_STRUCTURE_UPDATE_COLUMN_RUS_NAME = 35;
    public static final int WAIT_FOR_STRUCTURE_UPDATE_COLUMN_TYPE = 36;
    public static final int WAIT_FOR_STRUCTURE_UPDATE_NUMBER_SORT = 37;
    public static final int WAIT_FOR_STRUCTURE_UPDATE_NAME_DB = 38;
    public static final int WAIT_FOR_STRUCTURE_UPDATE_COLUMN_AUTOCOMPLETE = 39;
    public static final int WAIT_FOR_STRUCTURE_UPDATE_COLUMN_VALUE_FROM = 40;


    public static final int WAIT_FOR_SAVE_SELECTION_IN_FILE = 50;
    public static final int WAIT_FOR_SEND_SELECTION = 51;
    public static final int WAIT_FOR_COPY_SELECTION_TO_ANOTHER_DB = 52;
    public static final int WAIT_FOR_COPY_RECORD_TO_ANOTHER_DB = 53;



    public static final int WAIT_FOR_NOTHING = 0;

    /**
     * Two starting points for a scan: the grid display or the filter setup.
     */
    public static final int SCAN_START_FROM_SHOW_DB_GRID = 0;
    public static final int SCAN_START_FROM_SET_FILTER = 1;



    /**
     * Column type codes in bands: 0–3 for basic scalar types, 11–16 for special text, media and
     * boolean kinds, 21 for calculated, and 25–26 for file and table.
     */
    public static final int TYPE_COLUMN_TEXT = 0;
    public static final int TYPE_COLUMN_INTEGER = 1;
    public static final int TYPE_COLUMN_REAL = 2;
    public static final int TYPE_COLUMN_DATE = 3;
    public static final int TYPE_COLUMN_PHONE_NUMBER = 11;
    public static final int TYPE_COLUMN_LOCATION = 12;
    public static final int TYPE_COLUMN_WEB_SITE = 13;
    public static final int TYPE_COLUMN_PHOTO = 14;
    public static final int TYPE_COLUMN_EMAIL = 15;
    public static final int TYPE_COLUMN_BOOLEAN = 16;
    public static final int TYPE_COLUMN_CALC = 21;
    public static final int TYPE_COLUMN_FILE = 25;
    public static final int TYPE_COLUMN_TABLE = 26;

    /**
     * Activity request codes, each distinct so a result handler can tell the callers apart. Some
     * numbers are not taken, for example 2, 7 and 10.
     */
    public static final int REQUEST_CODE_CONTACTS_LIST = 1;
    public static final int REQUEST_CODE_PICK_FILE_FOR_IMPORT_DB = 3;
    public static final int REQUEST_CODE_PICK_FILE = 4;
    public static final int REQUEST_CODE_PICK_FILE_FOR_BACKUP_DB = 5;
    public static final int REQUEST_CODE_PICK_FILE_FOR_RESTORE_DB = 6;
    public static final int REQUEST_CODE_PICK_FILE_FOR_EXPORT_CSV = 8;
    public static final int REQUEST_CODE_PICK_FILE_FOR_IMPORT_CSV = 9;
    public static final int REQUEST_CODE_GO_TO_DB_SOURCE_FROM_RECORD = 11;
    public static final int REQUEST_CODE_SEND = 12;
    public static final int REQUEST_CODE_SHOW_DB_RECORD = 13;
    public static final int REQUEST_CODE_PICK_FILE_FOR_EXPORT_SELECTION = 14;
    public static final int REQUEST_CODE_CORR_VALUE_PICTURE = 15;
    public static final int REQUEST_CODE_SHOW_DB_MAP = 16;



    /**
     * Used as Message.what values by the progress handlers. START shows the dialog; STOP dismisses
     * it and applies the finished job's result (ContactsListActivity1 then closes).
     */
    public static final int START_PROGRESSDIALOG = 0;
    public static final int STOP_PROGRESSDIALOG = 1;

    /**
     * Modes for the text-correction screen, selecting what kind of value is being edited. Together
     * with 6 and 7 declared just below, the set covers 0–3 and 5–9.
     */
    public static final int START_CORR_VALUE_TEXT_FOR_TEXT = 0;
    public static final int START_CORR_VALUE_TEXT_FOR_INTEGER = 1;
    public static final int START_CORR_VALUE_TEXT_FOR_PHONE_NUMBER = 2;
    public static final int START_CORR_VALUE_TEXT_FOR_WEB_SITE = 3;
    public static final int START_CORR_VALUE_TEXT_FOR_EMAIL = 5;
    public static final int START_CORR_VALUE_TEXT_FOR_REAL = 8;
    public static final int START_CORR_NAME_FILE_FOR_SAVE_SELECTION = 9;


    public static final int START_CORR_NAME_FILE_CSV_FOR_EXPORT = 6;
    public static final int START_CORR_NAME_FILE_CSV_FOR_IMPORT = 7;

    /**
     * Permission request codes 1–5. They share numbers with the REQUEST_CODE_ family, so the two
     * must not be compared with each other.
     */
    public static final int REQUEST_PERM_EXTERNAL_STORAGE = 1;
    public static final int REQUEST_PERM_FOR_PHOTO = 2;
    public static final int REQUEST_PERM_FOR_LOCATION = 3;
    public static final int REQUEST_PERM_FOR_READ_CONTACTS = 4;
    public static final int REQUEST_PERM_FOR_WRITE_CONTACTS = 5;

    /**
     * Custom intent action string for file selection.
     */
    public static final String INTENT_ACTION_SELECT_FILE = "SELECT_FILE_ACTION";

    /**
     * Menu item ids, numbered contiguously from 1 to 13.
     */
    public static final int MENU_NEW_DATABASE = 1;
    public static final int MENU_COPY_DATABASE = 2;
    public static final int MENU_BACKUP_DATABASES = 3;
    public static final int MENU_RESTORE_DATABASES = 4;
    public static final int MENU_EDIT_DATABASE = 5;
    public static final int MENU_CORR_STRUCTURE = 6;
    public static final int MENU_DEL_DATABASE = 7;
    public static final int MENU_SEND_DATABASE = 8;
    public static final int MENU_SEND_STRUCTURE = 9;
    public static final int MENU_IMPORT_DATABASE = 10;
    public static final int MENU_IMPORT_DATABASE_DBS2 = 11;
    public static final int MENU_SAVE_DATABASE = 12;
    public static final int MENU_ANAL_DATABASE = 13;

}
