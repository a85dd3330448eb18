/*
 * A frameless dialog where the user picks columns from AppHelper.DbStructure to group by and to
 * sum, optionally with a sum percentage. refreshHeader sizes four columns from the screen width
 * and draws the header row; refreshData then builds one row per eligible column, in two passes,
 * with buttons whose clicks write straight into the *_tmp fields of the matching DbDescrColumn.
 * Those temporary choices are committed by AppHelper.copySetAnalFromTmp only when Set passes
 * validation, after which the hosting activity is notified through SetAnalDialogListener and the
 * dialog closes.
 */
package com.dravolio.dbs3;

import android.app.DialogFragment;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

public class SetAnal extends DialogFragment  {
    private TableLayout tlData, tlHeader;
    ScrollView scrollView;
    LinearLayout llBottom;
    HorizontalScrollView horizontalScrollView;

    /**
     * Callback to the hosting activity, called after the chosen settings have been committed; the
     * activity must implement it or the cast in the Set handler throws ClassCastException.
     */
    public interface SetAnalDialogListener {
        void onFinishSetAnalDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The style is set in onCreate because it has to be in place before the dialog and its
        // view are created.
        setStyle(STYLE_NO_FRAME, R.style.TransparentDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.set_anal, container);

        tlData= (TableLayout)view.findViewById(R.id.tlData);
        tlHeader= (TableLayout)view.findViewById(R.id.tlHeader);
        scrollView = (ScrollView) view.findViewById(R.id.scrollview1);
        llBottom = (LinearLayout) view.findViewById(R.id.llBottom);
        horizontalScrollView = (HorizontalScrollView) view.findViewById(R.id.horizontalView);

        Button btnSet=(Button)view.findViewById(R.id.btnSet);
        btnSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Set is accepted only if at least one column has a group number above zero and at
                // least one has the sum flag; a missing group is reported before a missing sum.
                boolean isGroupBy=false;
                boolean isSum=false;
                for ( int i=0; i<AppHelper.DbStructure.size(); i++) {
                    if (AppHelper.DbStructure.get(i).column_anal_group_tmp>0) isGroupBy=true;
                    if (AppHelper.DbStructure.get(i).column_anal_sum_tmp) isSum=true;
                }
                if (!isGroupBy) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_field_group_by),Toast.LENGTH_LONG).show();
                }
                else {
                    if (!isSum) {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_field_sum),Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Commit happens before the activity callback, so the activity reads the
                        // updated settings when onFinishSetAnalDialog runs.
                        AppHelper.copySetAnalFromTmp();
                        SetAnalDialogListener activity = (SetAnalDialogListener) getActivity();
                        activity.onFinishSetAnalDialog();
                        CancelDialog();
                    }
                }
            }
        });
        Button btnCancel=(Button)view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only dismisses without calling copySetAnalFromTmp, so the *_tmp edits
                // made in this dialog are not committed here.
                CancelDialog();
            }
        });
        Button btnUnCheckAll=(Button)view.findViewById(R.id.btnUnCheckAll);
        btnUnCheckAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting the counter lets group numbers start again from 1 after clearing;
                // refreshData then redraws the rows from the cleared temporary fields while the
                // header stays as it is.
                AppHelper.maxNumberInGroupBy=0;
                AppHelper.clearSetAnalTmp();
                refreshData();
            }
        });
        // The header must be built first because refreshHeader computes the column widths that
        // refreshData applies to every row.
        refreshHeader();
        refreshData();


        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation changes the screen width, so the widths are recomputed and both tables
        // rebuilt; the temporary choices survive because they live in DbStructure rather than in
        // the views.
        refreshHeader();
        refreshData();
    }
    private void CancelDialog() {
        dismiss();
    }

    /**
     * Column widths in pixels; these starting values are replaced in refreshHeader before any row
     * is built.
     */
    int lRusName=400;
    int lAnalGroup=10;
    int lAnalSum=10;
    int lAnalCount=10;
    int lAnalPercentSum=10;
    int lAnalPercentCount=10;
    private void refreshHeader() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int widthOfScreenPx = dm.widthPixels;
        // Each of the three narrow columns takes an eighth of the screen and the name column takes
        // the rest minus a 1% allowance, e.g. a 1080 px width gives 135 px each and 1080 − 3·135 −
        // 10 = 665 px for the name.
        lAnalGroup=widthOfScreenPx/8;
        lAnalSum=widthOfScreenPx/8;
        lAnalPercentSum=widthOfScreenPx/8;
        lRusName=widthOfScreenPx-lAnalPercentSum-lAnalSum-lAnalGroup-widthOfScreenPx/100;

        tlHeader.removeAllViews();
        TableRow tr_head = new TableRow(getActivity());
        tr_head.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        //название поля
        mdbButton btn=new mdbButton(getActivity());
        btn.setTextSize(15);
        btn.setText(getResources().getString(R.string.field));
        btn.setBackgroundColor(Color.GRAY);//цвет фона
        btn.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        btn.setHorizontalFadingEdgeEnabled(true);
        tr_head.addView(btn);
        // The layout params are read after addView because TableRow supplies its own params (a
        // LinearLayout.LayoutParams subclass) when the child is added; they are then changed in
        // place.
        LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) btn.getLayoutParams();
        lParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lParams.width = lRusName;
        lParams.setMargins(1, 1, 1, 1);
        //номер выбора при groupBy
        btn=new mdbButton(getActivity());
        btn.setTextSize(15);
        btn.setText("№");
        btn.setBackgroundColor(Color.GRAY);//цвет фона
        btn.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        btn.setHorizontalFadingEdgeEnabled(true);
        tr_head.addView(btn);
        lParams = (LinearLayout.LayoutParams) btn.getLayoutParams();
        lParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lParams.width = lAnalGroup;
        lParams.setMargins(1, 1, 1, 1);
        //сумма
        btn=new mdbButton(getActivity());
        btn.setTextSize(15);
        btn.setText("Σ");
        btn.setBackgroundColor(Color.GRAY);//цвет фона
        btn.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        btn.setHorizontalFadingEdgeEnabled(true);
        tr_head.addView(btn);
        lParams = (LinearLayout.LayoutParams) btn.getLayoutParams();
        lParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lParams.width = lAnalSum;
        lParams.setMargins(1, 1, 1, 1);
        //процент суммы
        btn=new mdbButton(getActivity());
        btn.setTextSize(15);
        btn.setText("%");
        btn.setBackgroundColor(Color.GRAY);//цвет фона
        btn.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        btn.setHorizontalFadingEdgeEnabled(true);
        tr_head.addView(btn);
        lParams = (LinearLayout.LayoutParams) btn.getLayoutParams();
        lParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lParams.width = lAnalPercentSum;
        lParams.setMargins(1, 1, 1, 1);
        tlHeader.addView(tr_head, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    /**
     * Each tap on a group cell gives that column the next number from the shared counter, so the
     * order of taps becomes the grouping order: tapping A then B gives 1 and 2, and tapping A
     * again gives it 3 without freeing 1.
     */
    private final View.OnClickListener onBtnAnalGroupListener=new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            mdbButton btn=(mdbButton)v;
            // DataId holds the column's index in DbStructure, set in refreshData, which is how the
            // button finds its column.
            int position=(int)btn.DataId;
            DbDescrColumn dbDescrColumn=AppHelper.DbStructure.get(position);

            AppHelper.maxNumberInGroupBy++;//счетчик - максимальное число в группе
            btn.setText(String.valueOf(AppHelper.maxNumberInGroupBy));//выводим значение группы
            dbDescrColumn.column_anal_group_tmp=AppHelper.maxNumberInGroupBy;
        }
    };
    /**
     * Shared by the sum and percent buttons; dataInt_1 tells them apart (1 is sum, 2 is percent)
     * and dataBoolean_1 holds the button's current on/off state.
     */
    private final View.OnClickListener onBtnAnalListener=new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            mdbButton btn=(mdbButton)v;
            int position=(int)btn.DataId;
            DbDescrColumn dbDescrColumn=AppHelper.DbStructure.get(position);

            // Flips the stored state; the branch below writes it to the column and shows the add
            // icon only when on.
            btn.dataBoolean_1 = (btn.dataBoolean_1) ? false : true;
            if (btn.dataInt_1 == 1) {
                dbDescrColumn.column_anal_sum_tmp = btn.dataBoolean_1;
                if (!btn.dataBoolean_1) {
                    btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                } else {
                    btn.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_input_add, 0, 0, 0);
                }
                // Turning sum off also turns percent off, both in the column and on the percent
                // button, so percent is never left on without sum.
                if (!btn.dataBoolean_1) {
                    dbDescrColumn.column_anal_percent_sum_tmp = false;
                    // The percent button is found by its position: every row is built as name,
                    // group, sum, percent, so index 3 is percent and index 2 is sum.
                    btn = (mdbButton)  (((TableRow)v.getParent())).getChildAt(3);
                    btn.dataBoolean_1 = false;
                    btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            } else if (btn.dataInt_1==2) {
                dbDescrColumn.column_anal_percent_sum_tmp = btn.dataBoolean_1;
                if (!btn.dataBoolean_1) {
                    btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                } else {
                    btn.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_input_add, 0, 0, 0);
                }

                // The reverse rule: turning percent on forces sum on, keeping percent as a subset
                // of sum.
                if (btn.dataBoolean_1) {
                    dbDescrColumn.column_anal_sum_tmp = true;
                    btn = (mdbButton)  (((TableRow)v.getParent())).getChildAt(2);
                    btn.dataBoolean_1 = true;
                    btn.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_input_add, 0, 0, 0);
                }
            }
        }
    };
    /**
     * Rebuilds the data table in two passes over DbStructure: first the rows for columns that may
     * be grouped, then the rows for columns that may be summed. Integer and table columns meet
     * both conditions, so they get one row in each section.
     */
    private void refreshData() {
        tlData.removeAllViews();
        int k= AppHelper.DbStructure.size();
        DbDescrColumn dbDescrColumn;
        mdbButton btn;

        for (int i=0;i<k; i++) {
            dbDescrColumn=AppHelper.DbStructure.get(i);
            // Group-by pass: the group cell is live and the sum and percent cells are grey
            // placeholders with no listener.
            if (    dbDescrColumn.column_type==Constants.TYPE_COLUMN_INTEGER ||
                    dbDescrColumn.column_type==Constants.TYPE_COLUMN_TABLE ||
                    dbDescrColumn.column_type==Constants.TYPE_COLUMN_DATE ||
                    dbDescrColumn.column_type==Constants.TYPE_COLUMN_TEXT ||
                    dbDescrColumn.column_type==Constants.TYPE_COLUMN_BOOLEAN ||
                    dbDescrColumn.column_type==Constants.TYPE_COLUMN_PHONE_NUMBER ||
                    dbDescrColumn.column_type==Constants.TYPE_COLUMN_WEB_SITE) {
                //название поля
                TableRow tr = new TableRow(getActivity());
                tr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                btn = new mdbButton(getActivity());
                btn.setBackgroundColor(Color.WHITE);
                btn.setGravity(Gravity.LEFT);
                btn.setTextColor(Color.BLACK);
                btn.setTextSize(18);
                btn.setText(dbDescrColumn.column_rus_name);
                tr.addView(btn);
                LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) btn.getLayoutParams();
                lParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                lParams.width = lRusName;
                lParams.setMargins(1, 1, 1, 1);
                //блок анализа
                btn = new mdbButton(getActivity());
                btn.setBackgroundColor(Color.WHITE);
                btn.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                btn.setTextSize(18);
                btn.setTypeface(null, Typeface.BOLD);
                btn.setTextColor(Color.RED);
                // Row index i is stored so onBtnAnalGroupListener can reach the same DbDescrColumn
                // later.
                btn.DataId=i;
                // A group value of zero or less means not grouped and shows an empty cell.
                if (dbDescrColumn.column_anal_group_tmp>0)
                    btn.setText(String.valueOf(dbDescrColumn.column_anal_group_tmp));//выводим значение группы
                else
                    btn.setText("");
                btn.setOnClickListener(onBtnAnalGroupListener);
                tr.addView(btn);
                lParams = (LinearLayout.LayoutParams) btn.getLayoutParams();
                lParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                lParams.width = lAnalGroup;
                lParams.setMargins(1, 1, 1, 1);
                // Both placeholder cells use lAnalSum, so this pass does not use lAnalPercentSum;
                // the two widths are equal as refreshHeader computes them.
                btn = new mdbButton(getActivity());
                btn.setText("");
                btn.setBackgroundColor(Color.LTGRAY);
                tr.addView(btn);
                lParams = (LinearLayout.LayoutParams) btn.getLayoutParams();
                lParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                lParams.width = lAnalSum;
                lParams.setMargins(1, 1, 1, 1);
                btn = new mdbButton(getActivity());
                btn.setText("");
                btn.setBackgroundColor(Color.LTGRAY);
                tr.addView(btn);
                lParams = (LinearLayout.LayoutParams) btn.getLayoutParams();
                lParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                lParams.width = lAnalSum;
                lParams.setMargins(1, 1, 1, 1);
                tlData.addView(tr, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        for (int i=0;i<k; i++) {
            dbDescrColumn=AppHelper.DbStructure.get(i);
            // Sum pass: the group cell is a grey placeholder and the sum and percent cells are
            // live toggles.
            if (dbDescrColumn.column_type==Constants.TYPE_COLUMN_INTEGER ||
                    dbDescrColumn.column_type==Constants.TYPE_COLUMN_REAL ||
                    dbDescrColumn.column_type==Constants.TYPE_COLUMN_TABLE ||
                    dbDescrColumn.column_type==Constants.TYPE_COLUMN_CALC) {
                //название поля
                TableRow tr = new TableRow(getActivity());
                tr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                btn = new mdbButton(getActivity());
                btn.setBackgroundColor(Color.WHITE);
                btn.setGravity(Gravity.LEFT);
                btn.setTextColor(Color.BLACK);
                btn.setTextSize(18);
                btn.setText(dbDescrColumn.column_rus_name);
                tr.addView(btn);
                LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) btn.getLayoutParams();
                lParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                lParams.width = lRusName;
                lParams.setMargins(1, 1, 1, 1);
                btn = new mdbButton(getActivity());
                btn.setBackgroundColor(Color.LTGRAY);
                btn.DataId=i;
                btn.setText("");
                tr.addView(btn);
                lParams = (LinearLayout.LayoutParams) btn.getLayoutParams();
                lParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                lParams.width = lAnalGroup;
                lParams.setMargins(1, 1, 1, 1);
                //сумма
                btn = new mdbButton(getActivity());
                btn.setBackgroundColor(Color.WHITE);
                // The button's state starts from the column's temporary flag, so a rebuilt row
                // shows what was chosen before.
                btn.dataBoolean_1=dbDescrColumn.column_anal_sum_tmp;
                btn.DataId=i;
                // dataInt_1 = 1 sends clicks on this button to the sum branch of
                // onBtnAnalListener.
                btn.dataInt_1=1;
                if (dbDescrColumn.column_anal_sum_tmp) {
                    btn.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_input_add, 0, 0, 0);
                } else {
                    btn.setCompoundDrawablesWithIntrinsicBounds(0,0, 0, 0);
                }
                btn.setOnClickListener(onBtnAnalListener);
                tr.addView(btn);
                lParams = (LinearLayout.LayoutParams) btn.getLayoutParams();
                lParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                lParams.width = lAnalSum;
                lParams.setMargins(1, 1, 1, 1);
                //процент суммы
                btn = new mdbButton(getActivity());
                btn.setBackgroundColor(Color.WHITE);
                btn.dataBoolean_1=dbDescrColumn.column_anal_percent_sum_tmp;
                btn.DataId=i;
                // dataInt_1 = 2 sends clicks on this button to the percent branch; it must stay
                // the fourth child of the row, as the sum branch finds it by index 3.
                btn.dataInt_1=2;
                if (dbDescrColumn.column_anal_percent_sum_tmp) {
                    btn.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_input_add, 0, 0, 0);
                } else {
                    btn.setCompoundDrawablesWithIntrinsicBounds(0,0, 0, 0);
                }
                btn.setOnClickListener(onBtnAnalListener);
                tr.addView(btn);
                lParams = (LinearLayout.LayoutParams) btn.getLayoutParams();
                lParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                lParams.width = lAnalPercentSum;
                lParams.setMargins(1, 1, 1, 1);
                tlData.addView(tr, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }
}
