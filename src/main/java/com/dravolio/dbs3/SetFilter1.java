/*
 * A full-screen dialog for editing one table's filter conditions, one row per column, with a sign
 * cell and a value cell in each row. Every edit is written straight into the _tmp fields of the
 * matching DbDescrColumn in AppHelper.DbStructure, or into AppHelper.dbDescrParentColumn for row
 * -1. The Set button copies those fields into the live filter through
 * AppHelper.copyFilterFromTmp() and tells the host activity through SetFilterDialogListener. Date
 * pickers and barcode scans run in the host activity, which then calls onEndInputDate or
 * onEndScanning; these update the _tmp fields and rebuild the table through fillTable, which also
 * resets the focus state.
 */
package com.dravolio.dbs3;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class SetFilter1 extends DialogFragment {

    /**
     * The host activity must implement this, since the Set button casts getActivity() to it. It is
     * called only after the _tmp values have been copied into the filter.
     */
    public interface SetFilterDialogListener {
        void onFinishSetFilterDialog();
    }

    /**
     * Holds one TableRow per filter row. tlHeader holds the single header row, so the header stays
     * out of the data rows that fillTable clears and refills.
     */
    TableLayout tlData;
    HorizontalScrollView horizontalScrollView;
    private TableLayout tlHeader;
    /**
     * Column widths in pixels, recomputed from the screen width by every fillTable call and shared
     * by the header and data rows so their cells line up.
     */
    int lTitle;
    int lSign;
    int lScan;
    int lValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses no frame with the TransparentDialog theme; onStart then stretches the window to
        // full screen.
        setStyle(STYLE_NO_FRAME, R.style.TransparentDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.inputFilter);

        View v = inflater.inflate(R.layout.set_filter1, container);
        tlData = (TableLayout) v.findViewById(R.id.table);
        tlHeader = (TableLayout) v.findViewById(R.id.tlHeader);
        horizontalScrollView = (HorizontalScrollView) v.findViewById(R.id.horizontalView);

        // Read once here; fillTable loops over this count, so it must be set before the first
        // fillTable call.
        countFields = AppHelper.DbStructure.size();

        // Builds the header and all rows from the current _tmp values of the columns.
        fillTable();
        Button btnSet = (Button) v.findViewById(R.id.btnSet);
        btnSet.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The _tmp fields become the active filter only here; Cancel leaves them uncopied.
                AppHelper.copyFilterFromTmp();
                // Throws ClassCastException if the host activity does not implement
                // SetFilterDialogListener.
                SetFilterDialogListener activity = (SetFilterDialogListener) getActivity();
                activity.onFinishSetFilterDialog();
                CancelDialog();
            }
        });
        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CancelDialog();
            }
        });
        Button btnClearFilter = (Button) v.findViewById(R.id.btnClearFilter);
        btnClearFilter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Rebuilds the table at once so every row re-reads its _tmp fields after
                // AppHelper.clearFilter().
                AppHelper.clearFilter();
                fillTable();
            }
        });
        Button btnHelp = (Button) v.findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The host must be a ShowDbAnal when filterForAnal is true and a ShowDbGridTable
                // otherwise, or the cast fails.
                if (AppHelper.filterForAnal) {//вызов справки. Зависит от того - из анализа или из формы просмотра данных таблицы
                    ((ShowDbAnal) getActivity()).startShowHelpForSetFilter();
                } else {
                    ((ShowDbGridTable) getActivity()).startShowHelpForSetFilter();
                }
            }
        });
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() is null when the fragment is shown embedded rather than as a dialog, so the
        // resize is skipped then.
        if (getDialog() != null) {
            getDialog().getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Widths come from the current screen width, so a rotation needs a full rebuild to resize
        // every cell.
        fillTable();
    }

    /* ===================================== EVENTS INPUT CHANGE ====================================*/

    public void onEndInputDate() { // конец диалога выбора даты
        // Runs after the date dialog has left its result in AppHelper.CorrValueTextNewStringValue.
        // It stores that result as the whole-date value of the row saved in savedIdForSetFilter,
        // fixes the sign to match, and rebuilds. In the non-main-table case a negative saved id
        // selects the parent column.
        DbDescrColumn dbDescrColumn;
        if (AppHelper.mainTable) {
            dbDescrColumn = AppHelper.DbStructure.get(AppHelper.savedIdForSetFilter);
            dbDescrColumn.column_where_value_tmp = AppHelper.CorrValueTextNewStringValue;
        } else {
            if (AppHelper.savedIdForSetFilter < 0) {
                dbDescrColumn = AppHelper.dbDescrParentColumn;
            } else {
                dbDescrColumn = AppHelper.DbStructure.get(AppHelper.savedIdForSetFilter);
            }
            dbDescrColumn.column_where_value_tmp = AppHelper.CorrValueTextNewStringValue;
        }

        // Keeps the sign consistent with the value. An empty value clears any sign except "=", so
        // ">" becomes "" while "=" stays. A non-empty value with a blank sign gets "=".
        if (dbDescrColumn.column_where_value_tmp.length() == 0) {
            if (dbDescrColumn.column_where_sign_tmp.length() > 0) {
                if (dbDescrColumn.column_where_sign_tmp.compareToIgnoreCase("=") != 0) {
                    dbDescrColumn.column_where_sign_tmp = "";
                }
            }
        } else if (dbDescrColumn.column_where_sign_tmp.trim().length() == 0) {
            dbDescrColumn.column_where_sign_tmp = "=";
        }
        fillTable();
    }

    /**
     * Handles the result of a scan started by onBtnScanListener. Nothing changes unless the result
     * code is RESULT_OK and IntentIntegrator can parse a result.
     */
    public void onEndScanning(int requestCode, int resultCode, Intent intent) { // конец сканирования штрихкода
        IntentResult scanningResult = null;
        if (resultCode == Activity.RESULT_OK) {//we need to check whether the activity succeeded or not
            scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (scanningResult != null) {//we have a result
                // The target is the row saved by onBtnScanListener. For a non-main table,
                // corrValueRunFromFilterForParentColumn chooses the parent column instead of
                // DbStructure. Only the value is set; the sign is left as it was.
                if (AppHelper.mainTable) {
                    DbDescrColumn dbDescrColumnSrc = AppHelper.DbStructure.get(AppHelper.savedIdForSetFilter);
                    dbDescrColumnSrc.column_where_value_tmp = scanningResult.getContents();
                } else {
                    if (AppHelper.corrValueRunFromFilterForParentColumn) {
                        AppHelper.dbDescrParentColumn.column_where_value_tmp = scanningResult.getContents();
                    } else {
                        DbDescrColumn dbDescrColumnSrc = AppHelper.DbStructure.get(AppHelper.savedIdForSetFilter);
                        dbDescrColumnSrc.column_where_value_tmp = scanningResult.getContents();
                    }
                }
                // Rebuilding shows the scanned value and moves focus back to the scan button of
                // the saved row.
                fillTable();
            }
        }
    }

    /* ===================================== CREATE TABLE MODEL ====================================*/

    private void addHeadToTable() { // добавление и заполнение заголовка таблицы
        // Builds the header row with the same widths and cell order as addRowToTable, so each
        // header cell sits above its column.
        LinearLayout.LayoutParams lParams;
        TableRow tr = new TableRow(getActivity());
        // The header row gets id 0; data rows are given no id.
        tr.setId(0);
        tr.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mdbButton btnHead = new mdbButton(getActivity());
        btnHead.setText(getResources().getString(R.string.field));
        btnHead.setBackgroundColor(Color.LTGRAY);
        btnHead.setTextSize(16);
        btnHead.setGravity(Gravity.CENTER);
        btnHead.setHorizontalFadingEdgeEnabled(true);
        tr.addView(btnHead);
        // Parameters are read after addView, because TableRow gives its child
        // TableRow.LayoutParams, a subclass of LinearLayout.LayoutParams, so the cast holds.
        lParams = (LinearLayout.LayoutParams) btnHead.getLayoutParams();
        lParams.height = LayoutParams.MATCH_PARENT;
        lParams.width = lTitle;
        lParams.setMargins(1, 1, 1, 1);

        mdbButton btnHead1 = new mdbButton(getActivity());
        btnHead1.setText(getResources().getString(R.string.sign));
        btnHead1.setBackgroundColor(Color.LTGRAY);
        btnHead1.setTextSize(16);
        btnHead1.setGravity(Gravity.CENTER);
        btnHead1.setHorizontalFadingEdgeEnabled(true);
        tr.addView(btnHead1);
        lParams = (LinearLayout.LayoutParams) btnHead1.getLayoutParams();
        lParams.height = LayoutParams.MATCH_PARENT;
        lParams.width = lSign;
        lParams.setMargins(1, 1, 1, 1);

        // The barcode header cell, which shows only an icon, appears exactly when the data rows
        // get a scan cell, keeping the columns aligned.
        if (AppHelper.isBarcodeForTextFields) {
            mdbButton btnHead2 = new mdbButton(getActivity());
            btnHead2.setBackgroundColor(Color.LTGRAY);
            btnHead2.setTextSize(16);
            btnHead2.setGravity(Gravity.CENTER);
            btnHead2.setHorizontalFadingEdgeEnabled(true);
            btnHead2.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.barcode_ico, 0);
            tr.addView(btnHead2);
            lParams = (LinearLayout.LayoutParams) btnHead2.getLayoutParams();
            lParams.height = LayoutParams.MATCH_PARENT;
            lParams.width = lScan;
            lParams.setMargins(1, 1, 1, 1);
        }

        mdbButton btnHead2 = new mdbButton(getActivity());
        btnHead2.setText(getResources().getString(R.string.value));
        btnHead2.setBackgroundColor(Color.LTGRAY);
        btnHead2.setTextSize(16);
        btnHead2.setGravity(Gravity.CENTER);
        btnHead2.setHorizontalFadingEdgeEnabled(true);
        tr.addView(btnHead2);
        lParams = (LinearLayout.LayoutParams) btnHead2.getLayoutParams();
        lParams.height = LayoutParams.MATCH_PARENT;
        lParams.width = lValue;
        lParams.setMargins(1, 1, 1, 1);

        // Added to tlHeader, not tlData, so fillTable can clear both and add the header back
        // first.
        tlHeader.addView(tr, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

    }

    /**
     * Counts rows actually added; it is reset by fillTable, and rows for skipped location or photo
     * columns are not counted.
     */
    int nFilterColumns = 0;

    /**
     * Adds one row: name, sign button, optional scan button and value cell. number is the index
     * into DbStructure, or -1 for the parent column. datePart is 0 for the whole value, or 1, 2 or
     * 3 for the day, month or year part of a date column.
     */
    private void addRowToTable(int datePart, int number) {
        DbDescrColumn dbDescrColumn;
        // On a main table, number is always treated as a DbStructure index; -1 selects the parent
        // column only for non-main tables, matching when fillTable adds that row.
        if (AppHelper.mainTable) {
            dbDescrColumn = AppHelper.DbStructure.get(number);
        } else if (number == -1) {
            dbDescrColumn = AppHelper.dbDescrParentColumn;
        } else {
            dbDescrColumn = AppHelper.DbStructure.get(number);
        }

        // колонки этих типов в фильтре не показываются
        if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_LOCATION || dbDescrColumn.column_type == Constants.TYPE_COLUMN_PHOTO) {
            return;
        }

        TableRow tr = new TableRow(getActivity());
        tr.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams lParams;
        EditText etName = new EditText(getActivity());
        // Tags mark the role of each cell (1 name, 2 sign, 3 value, 7 scan). The listeners find
        // sibling cells with tableRow.findViewWithTag, which matches these boxed Integer tags by
        // equals.
        etName.setPadding(50, 0, 0, 0);
        etName.setTag(1);
        StringBuilder sb = new StringBuilder();
        sb.append(dbDescrColumn.column_rus_name);
        // A date part row gets a suffix, so a column shown as "Created" becomes "Created (" plus
        // the day, month or year string and ")".
        if (datePart > 0) {
            sb.append(" (");
            if (datePart == 1) {
                sb.append(getResources().getString(R.string.day));
            } else if (datePart == 2) {
                sb.append(getResources().getString(R.string.month));
            } else if (datePart == 3) {
                sb.append(getResources().getString(R.string.year));
            }
            sb.append(")");
        }
        etName.setText(sb.toString());
        etName.setBackgroundColor(Color.rgb(145, 249, 155));
        etName.setTextSize(15);
        etName.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // The name cell is an EditText only for its look; making it non-focusable keeps it
        // read-only.
        etName.setFocusable(false);
        tr.addView(etName);
        lParams = (LinearLayout.LayoutParams) etName.getLayoutParams();
        lParams.height = LayoutParams.MATCH_PARENT;
        lParams.width = lTitle;
        lParams.setMargins(1, 1, 1, 1);
        mdbButton btnSign = new mdbButton(getActivity());
        // DataId and dataInt_1 let the shared listeners and the watcher find the column and the
        // date part of the row without other lookup.
        btnSign.DataId = number;
        btnSign.dataInt_1 = datePart;
        btnSign.setTag(2);
        btnSign.setBackgroundColor(Color.CYAN);
        if (datePart == 0) {
            btnSign.setText(dbDescrColumn.column_where_sign_tmp);
        } else if (datePart == 1) {
            btnSign.setText(dbDescrColumn.column_where_date_day_sign_tmp);
        } else if (datePart == 2) {
            btnSign.setText(dbDescrColumn.column_where_date_month_sign_tmp);
        } else if (datePart == 3) {
            btnSign.setText(dbDescrColumn.column_where_date_year_sign_tmp);
        }
        btnSign.dataInt_1 = datePart; // если это дата, то здесь либо день, месяц или год
        btnSign.setOnClickListener(onBtnSignListener);
        btnSign.setTextSize(22);
        btnSign.setGravity(Gravity.CENTER);
        tr.addView(btnSign);
        lParams = (LinearLayout.LayoutParams) btnSign.getLayoutParams();
        lParams.height = LayoutParams.MATCH_PARENT;
        lParams.width = lSign;
        lParams.setMargins(1, 1, 1, 1);
        // A scan cell is added to every row while barcodes are enabled, so the columns stay
        // aligned. Only text columns with column_barcode > 0 get the icon and a click listener;
        // the others are blank, inert cells.
        if (AppHelper.isBarcodeForTextFields) {
            mdbButton btnScan = new mdbButton(getActivity());
            btnScan.DataId = number;
            btnScan.setTag(7);
            btnScan.setBackgroundColor(Color.CYAN);
            btnScan.setGravity(Gravity.CENTER);
            if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_TEXT && dbDescrColumn.column_barcode > 0) {
                btnScan.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.barcode_ico, 0);
                btnScan.setOnClickListener(onBtnScanListener);
            }
            tr.addView(btnScan);
            lParams = (LinearLayout.LayoutParams) btnScan.getLayoutParams();
            lParams.height = LayoutParams.MATCH_PARENT;
            lParams.width = lScan;
            lParams.setMargins(1, 1, 1, 1);

            // Remembers the scan button of the last edited row for the focus step in fillTable. A
            // date column builds four rows with the same number, so the year row, built last, is
            // the one kept.
            if (AppHelper.savedIdForSetFilter == number) {
                btnScan1 = btnScan;
            }
        }
        // Only the whole-date row gets a picker button; the day, month and year rows fall through
        // to a numeric EditText below.
        if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_DATE && datePart == 0) { // если это дата
            mdbButton btnDate = new mdbButton(getActivity());
            btnDate.DataId = number;
            btnDate.setTag(3);
            btnDate.setBackgroundColor(Color.WHITE);
            btnDate.setGravity(Gravity.CENTER);
            btnDate.setOnClickListener(onBtnDateListener);
            // The stored value is eight characters in year, month, day order and is shown as
            // day.month.year; for example "12345678" displays as "78.56.1234". It is shown only
            // while a sign is set, and the raw value is kept in dataString_1.
            if (dbDescrColumn.column_where_sign_tmp.trim().length() > 0
                    && dbDescrColumn.column_where_value_tmp.length() == 8) {
                btnDate.setText(dbDescrColumn.column_where_value_tmp.substring(6, 8)
                        + "." + dbDescrColumn.column_where_value_tmp.substring(4, 6)
                        + "." + dbDescrColumn.column_where_value_tmp.substring(0, 4));
                btnDate.dataString_1 = dbDescrColumn.column_where_value_tmp;
            }
            tr.addView(btnDate);
            lParams = (LinearLayout.LayoutParams) btnDate.getLayoutParams();
            lParams.height = LayoutParams.MATCH_PARENT;
            lParams.width = lValue;
            lParams.setMargins(1, 1, 1, 1);

            // Same focus memory as btnScan1; fillTable uses it only when no scan button was
            // remembered.
            if (AppHelper.savedIdForSetFilter == number) {
                btnDate1 = btnDate;
            }
        } else if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_BOOLEAN) { // если это boolean
            mdbButton btnBoolean = new mdbButton(getActivity());
            btnBoolean.DataId = number;
            btnBoolean.setTag(3);
            btnBoolean.setBackgroundColor(Color.WHITE);
            btnBoolean.setGravity(Gravity.CENTER);
            btnBoolean.setOnClickListener(onBtnBooleanListener);
            // onBtnBooleanListener starts its cycle from this raw value, not from the visible
            // text.
            btnBoolean.dataString_1 = dbDescrColumn.column_where_value_tmp;
            if (dbDescrColumn.column_where_value_tmp.trim().length() == 0) {
                btnBoolean.setText("");
            } else if (dbDescrColumn.column_where_value_tmp.trim().compareTo("0") == 0) {
                btnBoolean.setText(getResources().getString(R.string.btnNo));
            } else {
                btnBoolean.setText(getResources().getString(R.string.btnYes));
            }
            tr.addView(btnBoolean);
            lParams = (LinearLayout.LayoutParams) btnBoolean.getLayoutParams();
            lParams.height = LayoutParams.MATCH_PARENT;
            lParams.width = lValue;
            lParams.setMargins(1, 1, 1, 1);

        } else {
            EditText etValue = new EditText(getActivity());
            etValue.setTag(3);
            etValue.setBackgroundColor(Color.WHITE);
            // A date part shows its stored number only when it is above 0, so a stored 0 means
            // unset and shows an empty field.
            if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_DATE && datePart != 0) {
                if (datePart == 1 && dbDescrColumn.column_where_date_day_value_tmp > 0) {
                    etValue.setText(String.valueOf(dbDescrColumn.column_where_date_day_value_tmp));
                } else if (datePart == 2 && dbDescrColumn.column_where_date_month_value_tmp > 0) {
                    etValue.setText(String.valueOf(dbDescrColumn.column_where_date_month_value_tmp));
                } else if (datePart == 3 && dbDescrColumn.column_where_date_year_value_tmp > 0) {
                    etValue.setText(String.valueOf(dbDescrColumn.column_where_date_year_value_tmp));
                }
            } else {
                etValue.setText(dbDescrColumn.column_where_value_tmp);
            }
            etValue.setTextSize(15);
            etValue.setGravity(Gravity.CENTER);
            etValue.setFocusable(true);
            // The keyboard follows the column type: signed integers for integer and calc, unsigned
            // numbers for table and date parts, decimals for real, and plain text for any other
            // type.
            if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_INTEGER || dbDescrColumn.column_type == Constants.TYPE_COLUMN_CALC) {
                etValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            } else if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_TABLE) {
                etValue.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_REAL) {
                etValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            } else if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_DATE && datePart > 0) {
                etValue.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_PHONE_NUMBER) {
                etValue.setInputType(InputType.TYPE_CLASS_PHONE);
            } else if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_EMAIL) {
                etValue.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            } else if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_WEB_SITE) {
                etValue.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);
            } else {
                etValue.setInputType(InputType.TYPE_CLASS_TEXT);
            }
            // Added after setText, so filling in the stored value does not fire the watcher; only
            // user edits, and clears from onBtnSignListener, write back to the column.
            etValue.addTextChangedListener(new TextValueWatcher(etValue, btnSign));
            tr.addView(etValue);
            lParams = (LinearLayout.LayoutParams) etValue.getLayoutParams();
            lParams.height = LayoutParams.MATCH_PARENT;
            lParams.width = lValue;
            lParams.setMargins(1, 1, 1, 1);
        }
        tlData.addView(tr, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        nFilterColumns++;
    }

    private void CancelDialog() {
        // Only dismisses. Edits already written to the _tmp fields stay there until Set copies
        // them or Clear clears them.
        dismiss();
    }

    /**
     * The number of columns fillTable loops over, set from DbStructure in onCreateView.
     */
    int countFields = 0;
    int mTableWidth = 0;

    /**
     * Reset by fillTable and set in addRowToTable; they name the cell that should take focus after
     * a rebuild.
     */
    mdbButton btnScan1 = null;
    mdbButton btnDate1 = null;

    private void fillTable() {

        // Cleared first so a button from the previous, now removed, set of rows is never focused.
        btnScan1 = null;
        btnDate1 = null;

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int w = dm.widthPixels;
        // Integer division comes first, so for w = 1080, w/100 is 10 and lTitle = 350, lSign =
        // 150, lScan = 150. lValue is 1080 - 350 - 150 = 580, then 430 with the scan column, then
        // 420 after the 1% reserve, leaving room for the 1 px cell margins.
        lTitle = w / 100 * 35;
        lSign = w / 100 * 15;
        lScan = w / 100 * 15;
        lValue = w - lTitle - lSign;
        if (AppHelper.isBarcodeForTextFields) {
            lValue = lValue - lScan;
        }
        lValue = lValue - (w / 100 * 1);

        nFilterColumns = 0;

        // Both tables are emptied before rebuilding, so repeated calls from the events and
        // rotations never duplicate rows.
        tlHeader.removeAllViews();
        tlData.removeAllViews();
        addHeadToTable();

        // The parent column row (-1) is shown first, and only for a non-main table outside
        // analysis mode with AppHelper.showAll set.
        if (!AppHelper.filterForAnal && !AppHelper.mainTable && AppHelper.showAll) {
            addRowToTable(0, -1); // добавим в самый верх родительскую колонку
        }

        // A date column adds four rows: the whole date, then its day, month and year parts, all
        // with the same index.
        for (int i = 0; i < countFields; i++) {
            addRowToTable(0, i);
            if (AppHelper.DbStructure.get(i).column_type == Constants.TYPE_COLUMN_DATE) {
                addRowToTable(1, i);
                addRowToTable(2, i);
                addRowToTable(3, i);
            }
        }

        // Posted so it runs after the new rows are laid out; scrolling and focus requests made
        // before layout could be lost.
        horizontalScrollView.post(new Runnable() {
            public void run() {
                horizontalScrollView.scrollTo(0, 0);
                // A scan button is preferred over a date button. Since every row gets a scan
                // button while barcodes are enabled, the date button is focused only when they are
                // disabled.
                if (AppHelper.savedIdForSetFilter >= 0 && btnScan1 != null) {
                    btnScan1.setFocusable(true);
                    btnScan1.setFocusableInTouchMode(true);
                    btnScan1.requestFocus();
                } else if (AppHelper.savedIdForSetFilter >= 0 && btnDate1 != null) {
                    btnDate1.setFocusable(true);
                    btnDate1.setFocusableInTouchMode(true);
                    btnDate1.requestFocus();
                }
            }
        });

    }

    private void StartScanning() {
        // Records SCAN_START_FROM_SET_FILTER in AppHelper before IntentIntegrator launches the
        // scanner from the host activity.
        AppHelper.scanStartFrom = Constants.SCAN_START_FROM_SET_FILTER;
        IntentIntegrator integrator = new IntentIntegrator(getActivity());
        integrator.initiateScan();
    }

    /**
     * Each tap moves a boolean filter one step in the cycle: empty, then "0" (No) with "=", then
     * "1" (Yes) with "=", then empty again with no sign. Any other stored value also returns to
     * empty.
     */
    private final View.OnClickListener onBtnBooleanListener = new View.OnClickListener() {
        public void onClick(View view) {
            TableRow tableRow = (TableRow) view.getParent();
            mdbButton btnBoolean = (mdbButton) view;
            // The sign cell of the same row is found through its tag 2, so the sign can follow the
            // value without a rebuild.
            mdbButton btnSign = (mdbButton) tableRow.findViewWithTag(2);
            String valueForFilter = btnBoolean.dataString_1;
            String signForFilter;
            String valueToShow;
            if (valueForFilter.trim().length() == 0) {
                valueForFilter = "0";
                valueToShow = getResources().getString(R.string.btnNo);
                signForFilter = "=";
            } else if (valueForFilter.trim().compareTo("0") == 0) {
                valueForFilter = "1";
                valueToShow = getResources().getString(R.string.btnYes);
                signForFilter = "=";
            } else {
                valueForFilter = "";
                valueToShow = "";
                signForFilter = "";
            }
            btnBoolean.setText(valueToShow);
            btnBoolean.dataString_1 = valueForFilter;
            btnSign.setText(signForFilter);

            DbDescrColumn dbDescrColumn;
            // A negative DataId means the parent column. savedIdForSetFilter is updated so a later
            // rebuild can restore focus to this row.
            int uid = (int) btnBoolean.DataId;
            if (uid < 0) {
                dbDescrColumn = AppHelper.dbDescrParentColumn;
            } else {
                dbDescrColumn = AppHelper.DbStructure.get(uid);
            }
            dbDescrColumn.column_where_value_tmp = valueForFilter;
            dbDescrColumn.column_where_sign_tmp = signForFilter;
            AppHelper.savedIdForSetFilter = uid;
        }
    };

    /**
     * Cycles or clears the condition sign of a row and writes it to the matching _tmp sign field.
     * Boolean rows are ignored because their sign follows the value button.
     */
    private final View.OnClickListener onBtnSignListener = new View.OnClickListener() {
        public void onClick(View view) {
            mdbButton btnSign = (mdbButton) view;
            TableRow tableRow = (TableRow) btnSign.getParent();

            DbDescrColumn dbDescrColumn;
            int uid = (int) btnSign.DataId;
            if (uid < 0) {
                dbDescrColumn = AppHelper.dbDescrParentColumn;
            } else {
                dbDescrColumn = AppHelper.DbStructure.get(uid);
            }

            // для boolean знак задаётся кнопкой значения
            if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_BOOLEAN) {
                return;
            }

            // For numeric, date, calc and table columns the sign cycles "" to "=" to ">" to "<"
            // and back to "". Any other text on the button is left unchanged and written back as
            // it is.
            if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_INTEGER || dbDescrColumn.column_type == Constants.TYPE_COLUMN_REAL || dbDescrColumn.column_type == Constants.TYPE_COLUMN_DATE || dbDescrColumn.column_type == Constants.TYPE_COLUMN_CALC || dbDescrColumn.column_type == Constants.TYPE_COLUMN_TABLE) {
                String s = (String) btnSign.getText();
                if (s.length() == 0) {
                    s = "=";
                } else if (s.compareTo("=") == 0) {
                    s = ">";
                } else if (s.compareTo(">") == 0) {
                    s = "<";
                } else if (s.compareTo("<") == 0) {
                    s = "";
                }
                btnSign.setText(s);

                // A day, month or year row writes its own part sign; the whole-date row and
                // non-date columns write column_where_sign_tmp.
                if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_DATE && btnSign.dataInt_1 > 0) {
                    if (btnSign.dataInt_1 == 1) {
                        dbDescrColumn.column_where_date_day_sign_tmp = s;
                    } else if (btnSign.dataInt_1 == 2) {
                        dbDescrColumn.column_where_date_month_sign_tmp = s;
                    } else if (btnSign.dataInt_1 == 3) {
                        dbDescrColumn.column_where_date_year_sign_tmp = s;
                    }
                } else {
                    dbDescrColumn.column_where_sign_tmp = s;
                }

                // Emptying a date sign blanks the row's tag-3 view. On the whole-date row it also
                // clears the column's whole-date value. On a day, month or year row that view is
                // the EditText, so its watcher then stores 0 with an empty sign.
                if (s.isEmpty() && dbDescrColumn.column_type == Constants.TYPE_COLUMN_DATE) { // если пусто то очистить значение
                    if (btnSign.dataInt_1 == 0) {
                        dbDescrColumn.column_where_value_tmp = "";
                        mdbButton btnDate = (mdbButton) tableRow.findViewWithTag(3);
                        btnDate.setText("");
                    } else {
                        EditText txtValue = (EditText) tableRow.findViewWithTag(3);
                        txtValue.setText("");
                    }
                }
            } else {
                // Other types allow no sign to be chosen. A tap clears any sign that is shown, and
                // a tap on an empty sign only shows the onlyContains toast.
                String s = btnSign.getText().toString();
                if (!s.isEmpty()) {
                    s = "";
                    btnSign.setText(s);
                    dbDescrColumn.column_where_sign_tmp = s;
                } else {
                    CharSequence text = getResources().getString(R.string.onlyContains);
                    int duration = Toast.LENGTH_SHORT;
                    Toast toast = Toast.makeText(getActivity(), text, duration);
                    toast.show();
                }
            }
        }
    };

    /**
     * Saves the row index and the current date text in AppHelper, then asks the host to open its
     * date dialog. The result returns through onEndInputDate, which reads savedIdForSetFilter.
     */
    private final View.OnClickListener onBtnDateListener = new View.OnClickListener() {
        public void onClick(View view) {
            mdbButton btnDate = (mdbButton) view;
            AppHelper.savedIdForSetFilter = (int) btnDate.DataId;
            AppHelper.text1 = btnDate.getText().toString();
            if (AppHelper.filterForAnal) {//вызов формы для ввода даты. Зависит от того - из анализа или из формы просмотра данных таблицы
                ((ShowDbAnal) getActivity()).startInputDateDialogForSetFilter();
            } else {
                ((ShowDbGridTable) getActivity()).startInputDateDialogForSetFilter();
            }
        }
    };

    /*============================================= TEXT WATCHER ====================================*/

    private class TextValueWatcher implements TextWatcher {
        /**
         * Writes each edit of a value EditText back to its column's _tmp fields, keeping the row's
         * sign button consistent with the new value. The sign button carries the column index and
         * the date part for the lookup.
         */
        private EditText txtValue;
        private mdbButton btnSign;

        private TextValueWatcher(EditText txtvalue, mdbButton btnsign) {
            txtValue = txtvalue;
            btnSign = btnsign;
        }

        /**
         * The trimmed text decides the sign; then the value and the sign are stored in the part
         * fields for a date part, or in the whole-value fields otherwise.
         */
        public void afterTextChanged(Editable s) {
            String newValue = s.toString().trim();
            String newSign = ((String) btnSign.getText()).trim();

            DbDescrColumn dbDescrColumn;
            int uid = (int) btnSign.DataId;
            if (uid < 0) {
                dbDescrColumn = AppHelper.dbDescrParentColumn;
            } else {
                dbDescrColumn = AppHelper.DbStructure.get(uid);
            }

            // Numeric types and date parts get an implied "=": typing 5 with no sign gives "= 5",
            // and clearing the field clears the sign too. Types not named in either branch keep
            // whatever sign is shown.
            if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_INTEGER || dbDescrColumn.column_type == Constants.TYPE_COLUMN_CALC || dbDescrColumn.column_type == Constants.TYPE_COLUMN_TABLE || dbDescrColumn.column_type == Constants.TYPE_COLUMN_REAL || (dbDescrColumn.column_type == Constants.TYPE_COLUMN_DATE && btnSign.dataInt_1 > 0)) {
                if (newValue.length() == 0) { // если пустое значение условия, то сделать знак условия тоже пустым
                    newSign = "";
                } else if (newValue.length() > 0 && newSign.length() == 0) {
                    // если значение условия непустое, а знака еще нету, тогда по умолчанию создадим условие =
                    newSign = "=";

                }
            } else if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_TEXT || dbDescrColumn.column_type == Constants.TYPE_COLUMN_WEB_SITE || dbDescrColumn.column_type == Constants.TYPE_COLUMN_PHONE_NUMBER) {
                newSign = "";  // для колонок, для которых только фильтр тогда знак всегда пустой
            }

            // Setting the sign button text does not fire this watcher, since it only watches
            // txtValue.
            btnSign.setText(newSign);

            if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_DATE && btnSign.dataInt_1 > 0) {//если это дата
                // A value that cannot be parsed, including an empty one, is stored as 0, which
                // addRowToTable shows as an empty field; "15" stores 15.
                int intValue = 0;
                try {
                    intValue = Integer.parseInt(newValue);
                } catch (NumberFormatException nfe) {
                }
                if (btnSign.dataInt_1 == 1) {
                    dbDescrColumn.column_where_date_day_value_tmp = intValue;
                    dbDescrColumn.column_where_date_day_sign_tmp = newSign;
                } else if (btnSign.dataInt_1 == 2) {
                    dbDescrColumn.column_where_date_month_value_tmp = intValue;
                    dbDescrColumn.column_where_date_month_sign_tmp = newSign;
                } else if (btnSign.dataInt_1 == 3) {
                    dbDescrColumn.column_where_date_year_value_tmp = intValue;
                    dbDescrColumn.column_where_date_year_sign_tmp = newSign;
                }
            } else {
                // Text values are stored trimmed and in upper case, so typing o'k stores O'K; the
                // quote is doubled when the SQL is built.
                dbDescrColumn.column_where_value_tmp = newValue.toUpperCase();
                // The sign is stored as shown on the button after the rules above.
                dbDescrColumn.column_where_sign_tmp = newSign;
            }

        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Saves which row asked for the scan so onEndScanning can put the result there, then launches
     * the scanner.
     */
    private final View.OnClickListener onBtnScanListener = new View.OnClickListener() {
        public void onClick(View view) {
            if (AppHelper.mainTable) {
                AppHelper.savedIdForSetFilter = (int) ((mdbButton) view).DataId;
            } else {
                AppHelper.savedIdForSetFilter = (int) ((mdbButton) view).DataId;
                // For a non-main table a DataId of -1 marks the parent row; onEndScanning reads
                // this flag rather than the index to pick its target.
                if (AppHelper.savedIdForSetFilter == -1) {
                    AppHelper.corrValueRunFromFilterForParentColumn = true;
                } else {
                    AppHelper.corrValueRunFromFilterForParentColumn = false;
                }
            }
            StartScanning();
        }
    };

}
