/*
 * Shows a grouped analysis of the current database as a table of buttons. refreshHeader builds one
 * header row from AppHelper's group-by and sum column lists. refreshData runs the analysis query,
 * fills one row per result row, appends a Σ totals row and rewrites percent columns as shares of
 * their sum column's total. The header row acts as the table's schema: data, totals, printing and
 * filter building all find each column's field through the header cell's DataId and its kind in
 * dataInt_1 (0 group, 1 sum, 2 percent), so the header must be rebuilt before the data. The
 * selected cell lives in AppHelper statics, and a context item on a sum or percent cell turns its
 * row's group values into filters and opens ShowDbGridTable.
 */
package com.dravolio.dbs3;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;

/**
 * Implements three dialog listener interfaces so SetAnal, SetFilter1 and CorrValueDateDialog can
 * hand their results back to this activity.
 */
public class ShowDbAnal extends AppCompatActivity implements CorrValueDateDialog.CorrValueDateDialogListener, SetFilter1.SetFilterDialogListener, SetAnal.SetAnalDialogListener {

    private CoordinatorLayout coordinatorLayout;
    ScrollView scrollView;
    HorizontalScrollView horizontalScrollView;
    private TableLayout tlData;
    private TableLayout tlHeader;
    /**
     * The dialog most recently built by showWarning, held so that onPause and the dialog's own OK
     * button can dismiss it.
     */
    private AlertDialog mAlertDialog;
    /**
     * Holds the print WebView from print until its page finishes loading and the print job is
     * created; onPageFinished then clears it.
     */
    private WebView mWebView;

    /**
     * Item id of the single context menu entry; onContextItemSelected does not compare against it.
     */
    final int MENU_SHOW_RECORDS = 1;

    /**
     * Number of query result rows, not counting the totals row appended after them;
     * setcolorsToGrid and calcSumColumnReal iterate this many rows.
     */
    private int countRows = 0;
    /**
     * Number of header cells built by refreshHeader; refreshData opens the analysis dialog instead
     * of querying when it is zero.
     */
    private int countColumns = 0;
    /**
     * Cell painted green by the last setcolorsToGrid, given focus once layout has run.
     */
    private mdbButton selectedButton = null;

    int lRusName = 400;
    int lAnalSum = 10;
    int lAnalPercentSum = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_db_anal);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setAnal();
            }
        });

        tlData = (TableLayout) findViewById(R.id.table);
        tlHeader = (TableLayout) findViewById(R.id.tlHeader);
        scrollView = (ScrollView) findViewById(R.id.scrollview1);
        horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalView);

        // filterForAnal is set to true before the copy calls, the same order that setFilter and
        // refreshData use.
        AppHelper.filterForAnal = true;
        AppHelper.copyFilterToTmp();
        AppHelper.refreshColumnsForAnal();
        AppHelper.copySetAnalToTmp();
    }

    /**
     * copySetAnalToTmp runs right before each show; the dialog's result comes back through
     * onFinishSetAnalDialog.
     */
    protected void setAnal() {
        FragmentManager fragmentManager = getFragmentManager();
        SetAnal setAnal = new SetAnal();
        AppHelper.copySetAnalToTmp();
        setAnal.show(fragmentManager, "setAnal");
    }

    /**
     * Same pattern for the filter dialog: the flag and the tmp copy are refreshed on each open,
     * and the result comes back through onFinishSetFilterDialog.
     */
    protected void setFilter() {
        FragmentManager fragmentManager = getFragmentManager();
        SetFilter1 setFilter1 = new SetFilter1();
        AppHelper.filterForAnal = true;
        AppHelper.copyFilterToTmp();
        setFilter1.show(fragmentManager, "setFilter1");
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshHeader();
        refreshData();
        setBottomVisibility();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setBottomVisibility();
        refreshData();
    }

    /**
     * Handles the two bottom bar buttons by view id; any other view is ignored.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.btnSetAnal) {
            setAnal();
        } else if (v.getId() == R.id.btnFilter) {
            setFilter();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_show_db_anal, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem nav_print = menu.findItem(R.id.mnuPrint);
        nav_print.setVisible(AppHelper.sdkVersion >= android.os.Build.VERSION_CODES.KITKAT);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.mnuHome) {
            Intent intent = new Intent(this, ListDbs.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.mnuFilter) {
            setFilter();
        } else if (item.getItemId() == R.id.mnuSetAnal) {
            setAnal();
        } else if (item.getItemId() == R.id.mnuHelp) {
            // Tells ShowHelp which help asset to show; startShowHelpForSetFilter writes the same
            // field with another key.
            AppHelper.itemForHelpAsset = "ShowDbAnal";
            FragmentManager fragmentManager = getFragmentManager();
            new ShowHelp().show(fragmentManager, "show help");
        } else if (item.getItemId() == R.id.mnuPrint) {
            print();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Tablets always use the bottom button bar; phones switch to the floating button in landscape
     * and back to the bar in portrait, so exactly one of the two is visible after the call.
     */
    private void setBottomVisibility() {
        LinearLayout llButom = (LinearLayout) findViewById(R.id.llBottom);
        if (MyDBsApp.getInstance().mIsTablet) {
            llButom.setVisibility(View.VISIBLE);
            FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
            fab.setVisibility(View.GONE);
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                llButom.setVisibility(View.GONE);
                FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
                fab.setVisibility(View.VISIBLE);
            } else {
                llButom.setVisibility(View.VISIBLE);
                FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
                fab.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the single header row and countColumns from AppHelper.columnsGroupBy1 and
     * columnsSum1. Group columns come first, then for each sum field its Σ column and/or its %
     * column, in that order. refreshData pairs cursor column j with header cell j, and the percent
     * pass expects a % column right after its Σ column.
     */
    private void refreshHeader() {
        tlHeader.removeAllViews();

        countColumns = 0;
        TableRow tr_head = new TableRow(this);
        tr_head.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (AppHelper.columnsGroupBy1 != null && AppHelper.columnsGroupBy1.size() > 0) {
            int k = AppHelper.columnsGroupBy1.size() - 1;
            for (int i = 0; i<=k; i++) {
                mdbButton btn = new mdbButton(this);
                // Entries are indexes into AppHelper.DbStructure; the header cell keeps that index
                // in DataId and its kind in dataInt_1 for the later passes.
                int nColInStructure = AppHelper.columnsGroupBy1.get(i);
                btn.DataId = nColInStructure;
                btn.dataInt_1 = 0; //column group by
                btn.setText(AppHelper.DbStructure.get(nColInStructure).column_rus_name);
                btn.setBackgroundColor(Color.LTGRAY);
                btn.setWidth(AppHelper.COLUMN_WIDTH);
                btn.setTextSize(16);
                btn.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
                btn.setHorizontalFadingEdgeEnabled(true);
                tr_head.addView(btn);
                countColumns++;
                // Layout params are read only after addView, because the row supplies
                // TableRow.LayoutParams, a LinearLayout.LayoutParams subclass; they are set to
                // fill the row height with a 1 px margin.
                LinearLayout.LayoutParams lParams1 = (LinearLayout.LayoutParams) btn.getLayoutParams();
                lParams1.height = ViewGroup.LayoutParams.MATCH_PARENT;
                lParams1.setMargins(1, 1, 1, 1);
            }
        }

        if (AppHelper.columnsSum1 != null && AppHelper.columnsSum1.size() > 0) {
            int k = AppHelper.columnsSum1.size() - 1;
            for (int i = 0; i<=k; i++) {
                int nColInStructure = AppHelper.columnsSum1.get(i);
                // A sum field yields a Σ column only if column_anal_sum is set and a % column only
                // if column_anal_percent_sum is set, so it adds zero, one or two header cells.
                if (AppHelper.DbStructure.get(nColInStructure).column_anal_sum) {
                    mdbButton btn = new mdbButton(this);
                    btn.DataId = nColInStructure;
                    btn.dataInt_1 = 1; //column sum
                    // Header text is the field name with a Σ sign on a second line.
                    btn.setText(AppHelper.DbStructure.get(nColInStructure).column_rus_name + "\n" + String.valueOf((char) 931));
                    btn.setBackgroundColor(Color.LTGRAY);
                    btn.setWidth(AppHelper.COLUMN_WIDTH);
                    btn.setTextSize(16);
                    btn.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
                    btn.setHorizontalFadingEdgeEnabled(true);
                    tr_head.addView(btn);
                    countColumns++;
                    LinearLayout.LayoutParams lParams1 = (LinearLayout.LayoutParams) btn.getLayoutParams();
                    lParams1.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    lParams1.setMargins(1, 1, 1, 1);
                }
                if (AppHelper.DbStructure.get(nColInStructure).column_anal_percent_sum) {
                    mdbButton btn = new mdbButton(this);
                    btn.DataId = nColInStructure;
                    btn.dataInt_1 = 2; //column percent sum
                    // The % column is labelled with the field name over a percent sign.
                    btn.setText(AppHelper.DbStructure.get(nColInStructure).column_rus_name + "\n"
                            + String.valueOf((char) 37));
                    btn.setBackgroundColor(Color.LTGRAY);
                    btn.setWidth(AppHelper.COLUMN_WIDTH);
                    btn.setTextSize(16);
                    btn.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
                    btn.setHorizontalFadingEdgeEnabled(true);
                    tr_head.addView(btn);
                    countColumns++;
                    LinearLayout.LayoutParams lParams1 = (LinearLayout.LayoutParams) btn.getLayoutParams();
                    lParams1.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    lParams1.setMargins(1, 1, 1, 1);
                }
            }
        }

        if (tr_head != null) {
            tlHeader.addView(tr_head, new TableLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Marks the date dialog as started from the filter, so onFinishCorrValueDateDialog passes its
     * result back to the open SetFilter1 dialog.
     */
    public void startInputDateDialogForSetFilter() {
        FragmentManager fragmentManager = getFragmentManager();
        CorrValueDateDialog corrValueDateDialog = new CorrValueDateDialog();
        AppHelper.corrValueDateRunFromFilter = true;
        corrValueDateDialog.show(fragmentManager, "input date dialog for filter");
    }

    /**
     * Shows the filter's help page; itemForHelpAsset is shared with the toolbar help item and is
     * overwritten on each call.
     */
    public void startShowHelpForSetFilter() {
        AppHelper.itemForHelpAsset = "SetFilter";
        FragmentManager fragmentManager = getFragmentManager();
        new ShowHelp().show(fragmentManager, "show help");
    }

    /**
     * Builds an HTML table from the widgets currently shown, the header row first and then every
     * data row including the Σ totals row, and loads it into an off-screen WebView. Printing
     * starts only in onPageFinished, once the content has loaded.
     */
    private void print() {
        if (AppHelper.sdkVersion >= android.os.Build.VERSION_CODES.KITKAT) {
            // Create a WebView object specifically for printing
            WebView webView = new WebView(this);
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    createWebPrintJob(view);
                    mWebView = null;
                }
            });

            // Generate an HTML document on the fly:
            StringBuilder htmlDocument = new StringBuilder();
            htmlDocument.append("<html><body><TABLE border=\"1\">");
            // The header row is always child 0 of tlHeader, since refreshHeader adds just one row.
            TableRow tr = (TableRow) tlHeader.getChildAt(0);
            int k = tr.getChildCount();
            htmlDocument.append("<tr>");
            for (int i = 0; i < k; i++) {
                Button button = (Button) tr.getChildAt(i);
                htmlDocument.append("<td align=\"center\">");
                // Cell text is HTML-escaped so that names containing markup characters print as
                // plain text.
                htmlDocument.append(TextUtils.htmlEncode((String) button.getText()));
                htmlDocument.append("</td>");
            }
            htmlDocument.append("</tr>");
            k = tlData.getChildCount();
            for (int i = 0; i < k; i++) {
                TableRow tr1 = (TableRow) tlData.getChildAt(i);
                htmlDocument.append("<tr>");

                int n = tr1.getChildCount();
                for (int j = 0; j < n; j++) {
                    mdbButton button = (mdbButton) tr1.getChildAt(j);
                    if (button != null) {
                        htmlDocument.append("<td align=\"");
                        // The first column is left-aligned and all others right-aligned, whatever
                        // the column's type.
                        if (j > 0) {
                            htmlDocument.append("right\">");
                        } else {
                            htmlDocument.append("left\">");
                        }
                        htmlDocument.append("&nbsp;");
                        htmlDocument.append(TextUtils.htmlEncode((String) button.getText()));
                        htmlDocument.append("&nbsp;");
                        htmlDocument.append("</td>");
                    }
                }
                htmlDocument.append("</tr>");
            }
            htmlDocument.append("</table></body></html>");

            // Keep a reference to WebView object until you pass the PrintDocumentAdapter
            // to the PrintManager
            webView.loadDataWithBaseURL(null, htmlDocument.toString(), "text/HTML", "UTF-8", null);
            mWebView = webView;
        }
    }

    /**
     * Called from onPageFinished. jobName, the analytics title plus the database name, names the
     * document produced by the adapter, while jobName1 names the print job handed to the system.
     */
    private void createWebPrintJob(WebView webView) {
        if (AppHelper.sdkVersion >= android.os.Build.VERSION_CODES.KITKAT) {
            // Get a PrintManager instance
            PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);

            String jobName = getString(R.string.analytics) + " " + AppHelper.dataBaseRusName;

            // Get a print adapter instance
            PrintDocumentAdapter printAdapter =
                    webView.createPrintDocumentAdapter(jobName);

            String jobName1 = getString(R.string.app_name) + " Document";

            // Create a print job with name and adapter instance
            printManager.print(jobName1, printAdapter,
                    new PrintAttributes.Builder().build());
        }
    }

    /**
     * Rebuilds tlData from scratch: one row per analysis query row, then the Σ totals row, then
     * the percent values, with countRows taken from the cursor. It reads the header row for each
     * column's field and kind, so refreshHeader must already match the query's columns.
     */
    private void refreshData(){
        // With no columns there is nothing to query, so the analysis dialog is opened instead; it
        // calls back into onFinishSetAnalDialog.
        if (countColumns <= 0) {
            setAnal();
            return;
        }

        DBAdapter db = null;
        Cursor cursor = null;
        try {
            db = new DBAdapter(this);
            db.open();

            // The flag is forced to true before the analysis query, because onContextItemSelected
            // briefly sets it to false.
            AppHelper.filterForAnal = true;
            cursor = db.selectForAnal1();

            countRows = 0;
            tlData.removeAllViews();
            countRows = cursor.getCount();
            int k = cursor.getColumnCount();

            for (int i = 0; i < cursor.getCount(); i++)
            {
                cursor.moveToPosition(i);
                TableRow tr = new TableRow(this);
                tr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                for (int j = 0; j < k; j++)
                {
                    // Cursor column j is typed through header cell j, so the query must return its
                    // columns in header order and no more columns than the header has.
                    mdbButton btnHead = (mdbButton) ((TableRow) tlHeader.getChildAt(0)).getChildAt(j);
                    int nColInStructure = (int) btnHead.DataId;
                    DbDescrColumn dbDescrColumn = AppHelper.DbStructure.get(nColInStructure);

                    mdbButton btn = new mdbButton(this);
                    btn.dataBoolean_1 = false; //not a percent cell
                    btn.DataId = nColInStructure;
                    btn.setTextSize(16);
                    int columnType = cursor.getType(j);

                    // Dates are chosen by the field's declared type rather than the cursor type,
                    // because they are stored as 8-character YYYYMMDD text. They are shown as
                    // DD.MM.YYYY; any other value, null included, gives an empty cell.
                    if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_DATE)//date
                    {
                        String s = cursor.getString(j);
                        if (s != null && s.length() == 8) {
                            btn.setText(s.substring(6, 8) + "." + s.substring(4, 6) + "." + s.substring(0, 4));
                        } else {
                            btn.setText("");
                        }
                        btn.setGravity(Gravity.CENTER_HORIZONTAL);
                    } else if (columnType == Cursor.FIELD_TYPE_STRING) {
                        btn.setText(cursor.getString(j));
                        btn.setGravity(Gravity.LEFT);
                    } else if (columnType == Cursor.FIELD_TYPE_FLOAT) {
                        // Real values are formatted with the field's column_precision and kept
                        // unrounded in dataDouble, which the totals and percent passes add up.
                        btn.setText(SomeUsefulFunctions.doubleToStringWithPrecision(cursor.getDouble(j), dbDescrColumn.column_precision));
                        btn.dataDouble = cursor.getDouble(j);
                        btn.setGravity(Gravity.RIGHT);
                    } else if (columnType == Cursor.FIELD_TYPE_INTEGER) {
                        btn.setText(String.valueOf(cursor.getLong(j)));
                        // In a data cell, dataInt_1 holds the value itself, unlike a header cell,
                        // where it holds the column kind.
                        btn.dataInt_1 = cursor.getLong(j);
                        btn.dataDouble = cursor.getLong(j);
                        btn.setGravity(Gravity.RIGHT);
                    }

                    // Only sum and percent cells get the long-press context menu; group cells can
                    // be selected but cannot open the grid.
                    if (btnHead.dataInt_1 > 0) {
                        registerForContextMenu(btn);
                    }
                    btn.setOnClickListener(onCellClick);
                    // nCol and nRow tie the cell back to its header cell and its row;
                    // addFilterFromAnalToGrid and setcolorsToGrid use them.
                    btn.nCol = j;
                    btn.nRow = i;
                    tr.addView(btn);


                    LinearLayout.LayoutParams lParams1 = (LinearLayout.LayoutParams) btn.getLayoutParams();
                    lParams1.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    lParams1.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    lParams1.setMargins(1, 1, 1, 1);
                }

                tlData.addView(tr, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

        } catch (Exception ex) {
            // A failing open or query is reported in a dialog; the cursor and the database are
            // closed in finally either way.
            showWarning(getString(R.string.error), ex.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        //совокупные суммы

        {
            // The totals row is appended after the finally block, so it is added even when the
            // query fails. Its first cell shows Σ (code point 931); only sum and percent columns
            // of numeric fields get a sum.
            TableRow tr = new TableRow(this);
            tr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            for (int j = 0; j < countColumns; j++)
            {
                mdbButton btnHead = (mdbButton) ((TableRow) tlHeader.getChildAt(0)).getChildAt(j);
                int nColInStructure = (int) btnHead.DataId;
                DbDescrColumn dbDescrColumn = AppHelper.DbStructure.get(nColInStructure);

                String txt = "";
                double valueColumnReal = 0;

                if (j == 0) {
                    txt = String.valueOf((char) 931);
                }

                if (btnHead.dataInt_1 > 0 && (dbDescrColumn.column_type == Constants.TYPE_COLUMN_INTEGER
                        || dbDescrColumn.column_type == Constants.TYPE_COLUMN_REAL
                        || dbDescrColumn.column_type == Constants.TYPE_COLUMN_TABLE
                        || dbDescrColumn.column_type == Constants.TYPE_COLUMN_CALC)) {

                    // Example: a Σ column with cells 2, 3 and 5 gets 10. A % column's total
                    // computed here is replaced by the percent pass below.
                    valueColumnReal = calcSumColumnReal(j);
                    txt = SomeUsefulFunctions.doubleToStringWithPrecision(valueColumnReal, dbDescrColumn.column_precision);
                }

                mdbButton btn = new mdbButton(this);
                btn.setText(txt);
                // The raw total is kept in dataDouble, where the percent pass reads it from the
                // totals row.
                btn.dataDouble = valueColumnReal;
                btn.setTextSize(16);
                btn.setGravity(Gravity.RIGHT);
                tr.addView(btn);

                LinearLayout.LayoutParams lParams1 = (LinearLayout.LayoutParams) btn.getLayoutParams();
                lParams1.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                lParams1.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                lParams1.setMargins(1, 1, 1, 1);
            }

            tlData.addView(tr, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // Index of the totals row, the last child of tlData.
        int number_row_sum = tlData.getChildCount() - 1;

        for (int j = 0; j < countColumns; j++) {
            mdbButton btnHead = (mdbButton) ((TableRow) tlHeader.getChildAt(0)).getChildAt(j);
            int nColInStructure = (int) btnHead.DataId;
            DbDescrColumn dbDescrColumn = AppHelper.DbStructure.get(nColInStructure);

            // A % column takes its values from the column just left of it (j - 1), which
            // refreshHeader fills with the same field's Σ column when column_anal_sum is set. For
            // j = 0 the lookup at index -1 yields null, and the column is skipped.
            if (btnHead.dataInt_1 == 2L) { //column percent sum

                mdbButton cell = (mdbButton) ((TableRow) tlData.getChildAt(number_row_sum)).getChildAt(j - 1);
                if (cell == null) {
                    continue;
                }

                double sum_col = cell.dataDouble;
                // A zero or negative total is skipped to avoid dividing by it, leaving that
                // column's query values and its calcSumColumnReal total in place.
                if (sum_col <= 0) {
                    continue;
                }

                double sum_percents_in_col = 0;

                for (int i = 0; i < number_row_sum; i++) {
                    cell = (mdbButton) ((TableRow) tlData.getChildAt(i)).getChildAt(j - 1);
                    if (cell != null) {
                        double value_in_cell = 0;
                        if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_INTEGER
                                || dbDescrColumn.column_type == Constants.TYPE_COLUMN_REAL
                                || dbDescrColumn.column_type == Constants.TYPE_COLUMN_TABLE
                                || dbDescrColumn.column_type == Constants.TYPE_COLUMN_CALC) {
                            value_in_cell = cell.dataDouble;
                        }
                        // Example: Σ cells 2, 3 and 5 with a total of 10 give 20.00, 30.00 and
                        // 50.00, and the % totals cell shows 100.00.
                        double percent_in_cell = value_in_cell / sum_col * 100;
                        sum_percents_in_col = sum_percents_in_col + percent_in_cell;


                        cell = ((mdbButton) ((TableRow) tlData.getChildAt(i)).getChildAt(j));
                        cell.setText(SomeUsefulFunctions.doubleToStringWithPrecision(percent_in_cell, 2));
                        // Percent cells are flagged in dataBoolean_1 so that setcolorsToGrid can
                        // tell a selected % cell from its Σ neighbour, which shares its DataId.
                        cell.dataBoolean_1 = true;
                    }
                }

                cell = ((mdbButton) ((TableRow) tlData.getChildAt(number_row_sum)).getChildAt(j));
                cell.setText(SomeUsefulFunctions.doubleToStringWithPrecision(sum_percents_in_col, 2));
            }
        }

        // Repainting restores the highlight kept in AppHelper across rebuilds.
        setcolorsToGrid();

    }

    /**
     * Click handler for every data cell: it records the cell in AppHelper statics and repaints the
     * grid around it.
     */
    private final View.OnClickListener onCellClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            AppHelper.currentCellForShowDbAnal = (mdbButton) v;
            AppHelper.currentCellForShowDbAnalnumberInStructure = (int) AppHelper.currentCellForShowDbAnal.DataId;
            AppHelper.currentCellForShowDbAnalIsPercent = AppHelper.currentCellForShowDbAnal.dataBoolean_1;

            setcolorsToGrid();
        }
    };

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AppHelper.currentCellForShowDbAnal = (mdbButton) v;
        AppHelper.currentCellForShowDbAnalnumberInStructure = (int) AppHelper.currentCellForShowDbAnal.DataId;
        AppHelper.currentCellForShowDbAnalIsPercent = AppHelper.currentCellForShowDbAnal.dataBoolean_1;

        setcolorsToGrid();

        menu.add(0, MENU_SHOW_RECORDS, 0, getResources().getString(R.string.mnuShowRecords));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // filterForAnal is false only around these calls and set back to true afterwards, so later
        // analysis queries still see it true. The tmp buffer is first refilled from the analysis
        // filter the table was built with, dropping a cancelled filter edit.
        AppHelper.copyFilterToTmp();
        AppHelper.filterForAnal = false;
        AppHelper.copyFilterFromTmp();

        AppHelper.filterForAnal = true;
        // Writes equality conditions for the selected row's group values into the field
        // descriptors in AppHelper.DbStructure.
        addFilterFromAnalToGrid();

        // Exceptions from the save are ignored, and ShowDbGridTable is opened anyway.
        try {
            AppHelper.filterForAnal = false;
            AppHelper.saveSetFilterInDb(this);
            AppHelper.filterForAnal = true;
        } catch (Exception ex) {
        }

        Intent intent = new Intent(this, ShowDbGridTable.class);
        startActivity(intent);

        return super.onContextItemSelected(item);
    }

    /**
     * Works from the selected cell's row and column. The clicked field becomes visible with
     * column_sum set, and every group column to its left gets an "=" condition on the value shown
     * in that row. Group columns precede sum columns in the header, so all group values of the row
     * are covered.
     */
    void addFilterFromAnalToGrid(){
        TableRow tr = (TableRow) tlData.getChildAt(AppHelper.currentCellForShowDbAnal.nRow);
        mdbButton btnHead = (mdbButton) ((TableRow) tlHeader.getChildAt(0)).getChildAt(AppHelper.currentCellForShowDbAnal.nCol);
        int nColInStructure = (int) btnHead.DataId;
        DbDescrColumn dbDescrColumn = AppHelper.DbStructure.get(nColInStructure);
        dbDescrColumn.column_visible = true;
        dbDescrColumn.column_sum = true;

        for (int j = 0; j < AppHelper.currentCellForShowDbAnal.nCol; j++) {
            btnHead = (mdbButton) ((TableRow) tlHeader.getChildAt(0)).getChildAt(j);
            nColInStructure = (int) btnHead.DataId;
            dbDescrColumn = AppHelper.DbStructure.get(nColInStructure);

            if (dbDescrColumn.column_anal_group > 0){
                mdbButton cell = (mdbButton) tr.getChildAt(j);
                String valueInCell = cell.getText().toString();
                dbDescrColumn.column_where_sign = "=";
                dbDescrColumn.column_visible = true;

                if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_DATE && !valueInCell.isEmpty()){
                    // This reverses the display format: DD.MM.YYYY becomes YYYYMMDD again,
                    // matching how refreshData reads dates. An empty date stays empty.
                    dbDescrColumn.column_where_value = valueInCell.substring(6, 10) + valueInCell.substring(3, 5) + valueInCell.substring(0, 2);
                } else if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_BOOLEAN && valueInCell.isEmpty()) {
                    // An unset yes/no is "0" in the grid filter; an empty value filters nothing.
                    dbDescrColumn.column_where_value = "0";
                } else {
                    // Other values are used as displayed, upper-cased, so numbers carry the
                    // formatting that refreshData gave them.
                    dbDescrColumn.column_where_value = valueInCell.toUpperCase();
                }
            }
        }
    }

    /**
     * Adds dataDouble over the first countRows rows of tlData, so the totals row is never
     * included. It is called while the totals row is being built.
     */
    private double calcSumColumnReal(int numberColumn) {
        double sum = 0;
        // Only dataDouble is summed; integer cursor values are kept there as well.
        for (int i=0; i<countRows; i++) {
            TableRow tr = (TableRow) tlData.getChildAt(i);
            mdbButton button = (mdbButton) tr.getChildAt(numberColumn);
            if (button != null) {
                sum += button.dataDouble;
            }
        }

        return sum;
    }

    /**
     * Paints the selected row cyan with red text and the selected cell green, and all other rows,
     * the totals row included, white with black text. The column is found by matching each cell's
     * DataId and percent flag against AppHelper's stored cell, and the row by nRow. When nothing
     * matches, the first row or column is used.
     */
    private void setcolorsToGrid() {

        // There is nothing to paint before a table with data exists; this also keeps the loops
        // below from indexing empty rows.
        if (countRows <= 0 || countColumns <= 0) {
            return;
        }

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);

        int nRow = -1;
        int nCol = -1;

        for (int i=0; i<countRows; i++) {
            TableRow tr = (TableRow) tlData.getChildAt(i);
            // A missing row or cell stops the repaint before any colour is changed.
            if (tr == null) {
                return;
            }
            for (int j=0; j<countColumns; j++) {
                mdbButton button = (mdbButton) tr.getChildAt(j);
                if (button==null) {
                    return;
                }

                if (AppHelper.currentCellForShowDbAnal != null) {
                    if (button.DataId == AppHelper.currentCellForShowDbAnalnumberInStructure) {
                        // Matching on field and percent flag rather than on position keeps the
                        // same column highlighted after a rebuild that moves columns.
                        if (button.dataBoolean_1 == AppHelper.currentCellForShowDbAnalIsPercent) {
                            nCol = j;
                        }
                    }
                }

                if (AppHelper.currentCellForShowDbAnal != null) {
                    // The row is matched by the stored cell's nRow, so after a rebuild the same
                    // row index stays selected.
                    if (AppHelper.currentCellForShowDbAnal.nRow == button.nRow) {
                        nRow = i;
                    }
                }
            }
        }

        if (nRow==-1) nRow=0;
        if (nCol==-1) nCol=0;

        // One extra row, so that the totals row is repainted as well.
        int kRows = countRows + 1;
        for (int i=0; i<kRows; i++) {
            TableRow tr = (TableRow) tlData.getChildAt(i);
            for (int j=0; j<countColumns; j++) {
                mdbButton button = (mdbButton) tr.getChildAt(j);
                if (nRow==i) {
                    if (nCol==j) {
                        button.setBackgroundColor(Color.GREEN);
                        button.setTextColor(Color.RED);
                        selectedButton = button;
                    } else {
                        button.setBackgroundColor(Color.CYAN);
                        button.setTextColor(Color.RED);
                    }
                } else {
                    button.setBackgroundColor(Color.WHITE);
                    button.setTextColor(Color.BLACK);
                }
            }
        }

        if (countColumns > 0 && countRows > 0) {
            // Runs after layout, when widths are known: each header cell takes the width of the
            // first data row's cell in the same column so the separately laid-out header lines up
            // with the data, and then the selected cell takes focus.
            horizontalScrollView.post(new Runnable() {
                public void run() {
                    if (tlHeader.getChildCount() == 0 || tlData.getChildCount() == 0) {
                        return;
                    }
                    TableRow trHeader = (TableRow) tlHeader.getChildAt(0);
                    TableRow trData = (TableRow) tlData.getChildAt(0);
                    for (int j=1; j<=countColumns; j++) {
                        Button btnHeader = (Button) trHeader.getChildAt(j - 1);
                        Button btnData = (Button) trData.getChildAt(j - 1);
                        btnHeader.setWidth(btnData.getWidth());
                    }

                    if (selectedButton != null) {
                        selectedButton.setFocusable(true);
                        selectedButton.setFocusableInTouchMode(true);
                        selectedButton.requestFocus();
                    }
                }
            });
        }

    }

    /**
     * Builds a non-cancelable dialog and keeps it in mAlertDialog, replacing any earlier
     * reference, so that onPause can dismiss it.
     */
    public void showWarning(String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // set title
        alertDialogBuilder.setTitle(title)
                .setMessage(message);
        // set dialog message
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (mAlertDialog != null) {
                            mAlertDialog.dismiss();
                        }
                    }
                });
        mAlertDialog = alertDialogBuilder.create();
        mAlertDialog.show();
    }

    @Override
    public void onFinishSetAnalDialog() {
        AppHelper.refreshColumnsForAnal();
        try {
            AppHelper.saveSetAnalInDb(this);
            refreshHeader();
            refreshData();
        } catch (Exception ex) {
            showWarning(getString(R.string.error), ex.getMessage());
        }
    }

    @Override
    public void onFinishSetFilterDialog() {
        try {
            AppHelper.saveSetFilterInDb(this);
            refreshData();
        } catch (Exception ex) {
            showWarning(getString(R.string.error), ex.getMessage());
        }
    }

    @Override
    public void onFinishCorrValueDateDialog() {
        if (AppHelper.CorrValueTextToSave && AppHelper.corrValueDateRunFromFilter) {
            FragmentManager fragmentManager = getFragmentManager();
            SetFilter1 setFilter1 = (SetFilter1)fragmentManager.findFragmentByTag("setFilter1");
            if (setFilter1 != null) {
                setFilter1.onEndInputDate();
            }
        }
    }

}
