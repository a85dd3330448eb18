/*
 * Builds a dialog from the database names in the import file at mApp.pathImportFile and lets the
 * user choose, per database, what to import. Each database gets a bold header row, followed either
 * by structure and data rows if no local database has that name, or by add-fields,
 * change-old-records and add-new-records rows if one does. Tapping an option row toggles its
 * selected flag and its colour. On Set, the rows are walked top to bottom to rebuild
 * mApp.importDbsSettings, and the host activity is told only when at least one option is selected.
 * Cancelling clears AppHelper.importFromDBs2.
 */
package com.dravolio.dbs3;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

public class SetImportToDo extends DialogFragment {
    /**
     * The host activity must implement this, since the Set handler casts getActivity() to it and a
     * non-implementing host would throw ClassCastException there.
     */
    public interface SetImportToDoListener {
        void onFinishSetImportToDoDialog();
    }

    /**
     * Read in onCreateView, so it must be assigned before the dialog is shown.
     */
    public String dialogTitle;

    private TableLayout tlData;
    /**
     * Shared by every option row; header rows never get it, so they cannot be toggled.
     */
    private final View.OnClickListener onBtnNameItemListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mdbButton btnNameItem = (mdbButton)v;
            // dataBoolean_2 is the row's selected flag, and its colour mirrors it: cyan means
            // selected, white means not.
            btnNameItem.dataBoolean_2 = !btnNameItem.dataBoolean_2;
            btnNameItem.setBackgroundColor(btnNameItem.dataBoolean_2?Color.CYAN:Color.WHITE);
            TableRow tr = (TableRow)v.getParent();
            TableLayout tl = (TableLayout)tr.getParent();
            int index_tr = tl.indexOfChild(tr);
            // Deselecting structure also deselects the data row, which refreshData always adds
            // directly after the structure row, so data is never left selected without structure.
            if (btnNameItem.dataInt_1 == Constants.IMPORT_NEW_DB_STRUCTURE && !btnNameItem.dataBoolean_2) {
                TableRow trNewDbData = ((TableRow)tl.getChildAt(index_tr+1));
                mdbButton btnNewDbData = (mdbButton)trNewDbData.getChildAt(0);
                btnNewDbData.dataBoolean_2 = false;
                btnNewDbData.setBackgroundColor(Color.WHITE);
            }
            // Selecting data forces the structure row just above it on, keeping the same pairing
            // from the other side.
            if (btnNameItem.dataInt_1 == Constants.IMPORT_NEW_DB_DATA && btnNameItem.dataBoolean_2) {
                TableRow trNewDbStructure = ((TableRow)tl.getChildAt(index_tr-1));
                mdbButton btnNewDbStructure = (mdbButton)trNewDbStructure.getChildAt(0);
                btnNewDbStructure.dataBoolean_2 = true;
                btnNewDbStructure.setBackgroundColor(Color.CYAN);
            }
        }
    };

    MyDBsApp mApp = null;

    /**
     * Set by addRow for each header row and read by refreshData right after, to pick which option
     * rows follow that header.
     */
    boolean currentDbIsNew = false;

    public SetImportToDo() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set title for dialog
        getDialog().setTitle(dialogTitle);

        View view = inflater.inflate(R.layout.import_to_do, container);

        mApp = MyDBsApp.getInstance();

        tlData = (TableLayout)view.findViewById(R.id.tlData);

        Button btnSet = (Button)view.findViewById(R.id.btnSet);
        btnSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cleared first so that pressing Set twice rebuilds the list rather than appending
                // duplicates.
                mApp.importDbsSettings.clear();
                boolean isToDo = false;
                for (int j=0; j<tlData.getChildCount(); j++) {
                    mdbButton btnNameItem = (mdbButton)((TableRow)tlData.getChildAt(j)).getChildAt(0);
                    long whatToDo = btnNameItem.dataInt_1;
                    if (whatToDo == Constants.IMPORT_DB_NAME) {    // db name
                        // The third argument is true when the database was not found locally;
                        // dataInt_2 carries the local id found by addRow.
                        mApp.importDbsSettings.add(new MyDBsApp.ImportDbSettings(btnNameItem.DataId,btnNameItem.dataString_1,!btnNameItem.dataBoolean_1,btnNameItem.dataInt_2));
                    } else {
                        // Option rows always follow their header, so the last entry added is the
                        // database they belong to.
                        int indexLastItem = mApp.importDbsSettings.size()-1;
                        if (indexLastItem >= 0) {
                            if (whatToDo == Constants.IMPORT_NEW_DB_STRUCTURE && btnNameItem.dataBoolean_2) {
                                mApp.importDbsSettings.get(indexLastItem).importNewDbStructure = true;
                                isToDo = true;
                            } else if (whatToDo == Constants.IMPORT_NEW_DB_DATA && btnNameItem.dataBoolean_2) {
                                mApp.importDbsSettings.get(indexLastItem).importNewDbData = true;
                                isToDo = true;
                            } else if (whatToDo == Constants.IMPORT_DB_ADD_NEW_FIELDS && btnNameItem.dataBoolean_2) {
                                mApp.importDbsSettings.get(indexLastItem).importDbAddNewFields = true;
                                isToDo = true;
                            } else if (whatToDo == Constants.IMPORT_DB_CHANGE_OLD_RECORDS && btnNameItem.dataBoolean_2) {
                                mApp.importDbsSettings.get(indexLastItem).importDbChangeOldRecords = true;
                                isToDo = true;
                            } else if (whatToDo == Constants.IMPORT_DB_ADD_NEW_RECORDS && btnNameItem.dataBoolean_2) {
                                mApp.importDbsSettings.get(indexLastItem).importDbAddNewRecords = true;
                                isToDo = true;
                            }
                        }
                    }
                }
                // With nothing selected, the dialog stays open and the host is not notified.
                if (isToDo) {
                    // Notify the host activity through the implemented listener
                    SetImportToDoListener activity = (SetImportToDoListener)getActivity();
                    activity.onFinishSetImportToDoDialog();
                    // Dismissing after notifying keeps the dialog's state readable during the
                    // callback.
                    CancelDialog();
                }
            }
        });
        Button btnCancel = (Button)view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Needed here because dismiss() does not trigger onCancel, which only covers back
                // presses and outside touches.
                AppHelper.importFromDBs2 = false;
                CancelDialog();
            }
        });
        Button btnCheckAll = (Button)view.findViewById(R.id.btnCheckAll);
        btnCheckAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkAll(true);
            }
        });
        Button btnUnCheckAll = (Button)view.findViewById(R.id.btnUnCheckAll);
        btnUnCheckAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkAll(false);
            }
        });

        refreshData();

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        AppHelper.importFromDBs2 = false;
    }

    private void CancelDialog() {
        dismiss();
    }

    /**
     * Builds one row holding a single button whose data fields carry the row kind (dataInt_1), the
     * import-file id (DataId), and the local lookup results.
     */
    private void addRow(long itemId, String dbName,long importDbId) throws Exception {
        TableRow tr = new TableRow(getActivity());
        tr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tr.setBackgroundColor(Color.WHITE);

        mdbButton btnNameItem = new mdbButton(getActivity());
        btnNameItem.setBackgroundColor(Color.WHITE);
        btnNameItem.setGravity(Gravity.LEFT);
        btnNameItem.setTextColor(Color.BLACK);
        btnNameItem.setTextSize(18);
        btnNameItem.DataId = importDbId;
        btnNameItem.dataInt_1 = itemId;
        // Header rows get no click listener, so only option rows can be toggled.
        if (itemId != Constants.IMPORT_DB_NAME)
            btnNameItem.setOnClickListener(onBtnNameItemListener);
        DBAdapter db = null;
        boolean dbExists = false;
        long dstDbId = -1;
        try {
            db = new DBAdapter(getActivity());
            db.open();
            // проверим есть ли такая БД и если есть прочитаем ее id
            dstDbId = db.getDbsId(dbName);
            // Only a positive id counts as existing; any other return value leaves the database
            // treated as new.
            if (dstDbId > 0)
                dbExists = true;
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            // Rethrown after the toast so refreshData's loop stops instead of adding option rows
            // under a header whose state is unknown.
            throw e;
        } finally {
            if (db != null)
                db.close();
        }
        btnNameItem.dataString_1 = dbName;
        btnNameItem.dataBoolean_1 = dbExists;
        btnNameItem.dataInt_2 = dstDbId;
        if (itemId == Constants.IMPORT_DB_NAME) {
            // Only header rows update this, so the lookups done for option rows never change which
            // option set is chosen.
            currentDbIsNew = !dbExists;
            btnNameItem.setText(dbName+(dbExists?"":" (new)"));
            btnNameItem.setTextColor(Color.RED);
            btnNameItem.setTextSize(20);
            btnNameItem.setTypeface(null, Typeface.BOLD_ITALIC);
        } else if (itemId == Constants.IMPORT_NEW_DB_STRUCTURE) {
            btnNameItem.setText(getActivity().getString(R.string.importStructure));
        } else if (itemId == Constants.IMPORT_NEW_DB_DATA) {
            btnNameItem.setText(getActivity().getString(R.string.importData));
        } else if (itemId == Constants.IMPORT_DB_ADD_NEW_FIELDS) {
            btnNameItem.setText(getActivity().getString(R.string.importChangeStructure));
        } else if (itemId == Constants.IMPORT_DB_CHANGE_OLD_RECORDS) {
            btnNameItem.setText(getActivity().getString(R.string.importChangeOldData));
        } else if (itemId == Constants.IMPORT_DB_ADD_NEW_RECORDS) {
            btnNameItem.setText(getActivity().getString(R.string.importAddNewData));
        }
        tr.addView(btnNameItem);
        // set margins
        LinearLayout.LayoutParams lParams1 = (LinearLayout.LayoutParams) btnNameItem.getLayoutParams();
        lParams1.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        lParams1.width = LinearLayout.LayoutParams.MATCH_PARENT;
        lParams1.setMargins(1, 1, 1, 1);
        tlData.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
        // set margins
        LinearLayout.LayoutParams etParams = (LinearLayout.LayoutParams) tr.getLayoutParams();
        etParams.setMargins(1, 1, 1, 1);
    }

    private void checkAll(boolean check) {
        // j runs from 1 to the child count and is used as j-1, so every row from index 0 to the
        // last is visited.
        for (int j=1; j<=tlData.getChildCount(); j++) {
            mdbButton btnNameItem = (mdbButton)((TableRow)tlData.getChildAt(j-1)).getChildAt(0);
            // Header rows are skipped. Checking all selects structure and data together, and
            // unchecking clears both, so the pairing rule still holds.
            if (btnNameItem.dataInt_1 != Constants.IMPORT_DB_NAME) {
                btnNameItem.dataBoolean_2 = check;
                btnNameItem.setBackgroundColor(btnNameItem.dataBoolean_2?Color.CYAN:Color.WHITE);
            }
        }
    }

    private void refreshData() {
        DBAdapterForImportDB dbImport = null;
        Cursor cursor = null;
        try {
            // Cleared so a rebuild does not stack new rows under old ones.
            tlData.removeAllViews();
            dbImport = new DBAdapterForImportDB(getActivity(), mApp.pathImportFile,true);
            // заполним
            cursor = dbImport.getNamesDb();
            // For example, two databases, the first new and the second existing, give 1+2+1+3 = 7
            // rows in this order.
            for (int i=0; i<cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                long importDbId=cursor.getLong(cursor.getColumnIndex("_id"));
                String dbName=cursor.getString(cursor.getColumnIndex("name_rus")).trim();
                addRow(Constants.IMPORT_DB_NAME,dbName,importDbId);
                // Relies on the addRow call just above having set currentDbIsNew for this
                // database.
                if (currentDbIsNew) {
                    addRow(Constants.IMPORT_NEW_DB_STRUCTURE,"",importDbId);
                    addRow(Constants.IMPORT_NEW_DB_DATA,"",importDbId);
                } else {
                    addRow(Constants.IMPORT_DB_ADD_NEW_FIELDS,"",importDbId);
                    addRow(Constants.IMPORT_DB_CHANGE_OLD_RECORDS,"",importDbId);
                    addRow(Constants.IMPORT_DB_ADD_NEW_RECORDS,"",importDbId);
                }
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            // The cursor is closed before the adapter it came from.
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            if (dbImport != null)
                dbImport.close();
        }
    }
}
