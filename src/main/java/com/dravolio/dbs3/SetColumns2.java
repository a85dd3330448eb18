/*
 * Shows a frameless dialog that lists every entry of AppHelper.DbStructure as a table row with
 * four cells (name, show, sum, percent) and lets the user toggle three flags on each column's _tmp
 * fields. refreshHeader works out the cell widths from the screen width and draws the header;
 * refreshData reuses those widths to rebuild the rows, so it must run after refreshHeader. The
 * click listeners find the column through the button's DataId and the sibling cells through fixed
 * child positions in the row, keeping these rules: hiding clears sum and percent, clearing sum
 * clears percent, sum needs show, percent needs sum. Set commits the _tmp values through
 * AppHelper.copySetColumnsFromTmp, notifies the host activity and dismisses; Cancel only
 * dismisses, without resetting the _tmp fields.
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
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;

public class SetColumns2 extends DialogFragment {
	/**
	 * The host activity has to implement this interface, because the Set handler casts
	 * getActivity() to it and would throw ClassCastException otherwise.
	 */
	public interface SetColumnsDialogListener {
		void onFinishSetColumnsDialog();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// STYLE_NO_FRAME plus the transparent theme leaves only the inflated layout visible, with
		// no standard dialog frame or title.
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.TransparentDialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.set_columns2, container);

		tlData = (TableLayout) view.findViewById(R.id.tlData);
		tlHeader = (TableLayout) view.findViewById(R.id.tlHeader);
		scrollView = (ScrollView) view.findViewById(R.id.scrollview1);

		llBottom = (LinearLayout) view.findViewById(R.id.llBottom);
		horizontalScrollView = (HorizontalScrollView) view.findViewById(R.id.horizontalView);

		Button btnSet = (Button) view.findViewById(R.id.btnSet);
		btnSet.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// The copy runs before the callback, so the activity already sees the committed
				// flags when onFinishSetColumnsDialog runs.
				AppHelper.copySetColumnsFromTmp();
				SetColumnsDialogListener activity = (SetColumnsDialogListener) getActivity();
				activity.onFinishSetColumnsDialog();
				CancelDialog();
			}
		});

		Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				CancelDialog();
			}
		});
		Button btnCheckAll = (Button) view.findViewById(R.id.btnCheckAll);
		btnCheckAll.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// The existing row buttons hold their own copy of the flag in dataBoolean_1 and
				// show their own icon, so the table is rebuilt after a bulk change to keep the
				// buttons in step with the model.
				AppHelper.checkSetColumns(true);
				refreshData();
			}
		});
		Button btnUnCheckAll = (Button) view.findViewById(R.id.btnUnCheckAll);
		btnUnCheckAll.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				AppHelper.checkSetColumns(false);
				refreshData();
			}
		});
		// Header first: refreshHeader sets lRusName, lShowCol, lSum and lPercent, which
		// refreshData reads for every row.
		refreshHeader();
		refreshData();

		return view;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The screen width can differ after a configuration change, so both parts are rebuilt to
		// recompute and reapply the column widths.
		refreshHeader();
		refreshData();
	}

	private void CancelDialog() {
		dismiss();
	}

	HorizontalScrollView horizontalScrollView;
	ScrollView scrollView;
	LinearLayout llBottom;
	private TableLayout tlData;
	private TableLayout tlHeader;
	/**
	 * These starting widths are overwritten by refreshHeader before any row is built.
	 */
	int lRusName = 400;
	int lShowCol = 10;
	int lSum = 10;
	int lPercent = 10;

	private void refreshHeader() {

		// ширины колонок по ширине экрана
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int widthOfScreenPx = dm.widthPixels;
		// Each checkbox column takes an eighth of the screen, and the name column gets the rest
		// minus one percent as slack for margins. Example with 1080 px: 1080/8 = 135 for each of
		// the three, and lRusName = 1080 - 405 - 10 = 665.
		lPercent = widthOfScreenPx / 8;
		lSum = widthOfScreenPx / 8;
		lShowCol = widthOfScreenPx / 8;
		lRusName = widthOfScreenPx - lPercent - lSum - lShowCol - widthOfScreenPx / 100;

		// Clearing first stops a repeated call, such as after a configuration change, from
		// stacking a second header row.
		tlHeader.removeAllViews();
		// add header
		TableRow tr_head = new TableRow(getActivity());
		tr_head.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		// field
		mdbButton btn = new mdbButton(getActivity());
		btn.setTextSize(15);
		btn.setText(getResources().getString(R.string.field));
		btn.setBackgroundColor(Color.LTGRAY);
		btn.setGravity(Gravity.CENTER);
		btn.setHorizontalFadingEdgeEnabled(true);

		tr_head.addView(btn);
		// LayoutParams кнопок, которые add-ятся к tr_head;
		// TableRow.LayoutParams приводится к LinearLayout.LayoutParams
		LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) btn.getLayoutParams();

		// The params object belongs to the row, so changing it after addView still takes effect at
		// the next layout pass. The 1 px margins on every side let the row background show through
		// as grid lines.
		lParams.height = LayoutParams.MATCH_PARENT;
		lParams.width = lRusName;
		lParams.setMargins(1, 1, 1, 1);

		// show
		btn = new mdbButton(getActivity());
		btn.setTextSize(15);
		btn.setText(getResources().getString(R.string.show));
		btn.setBackgroundColor(Color.LTGRAY);
		btn.setGravity(Gravity.CENTER);
		btn.setHorizontalFadingEdgeEnabled(true);

		tr_head.addView(btn);

		lParams = (LinearLayout.LayoutParams) btn.getLayoutParams();
		lParams.height = LayoutParams.MATCH_PARENT;
		lParams.width = lShowCol;
		lParams.setMargins(1, 1, 1, 1);

		// sum
		btn = new mdbButton(getActivity());
		btn.setTextSize(16);
		btn.setTypeface(null, Typeface.BOLD_ITALIC);
		btn.setText(getResources().getString(R.string.sum));
		btn.setBackgroundColor(Color.LTGRAY);
		btn.setGravity(Gravity.CENTER);
		btn.setHorizontalFadingEdgeEnabled(true);

		tr_head.addView(btn);

		lParams = (LinearLayout.LayoutParams) btn.getLayoutParams();
		lParams.height = LayoutParams.MATCH_PARENT;
		lParams.width = lSum;
		lParams.setMargins(1, 1, 1, 1);

		// percent
		btn = new mdbButton(getActivity());
		btn.setTextSize(16);
		btn.setTypeface(null, Typeface.BOLD_ITALIC);
		btn.setText("%");
		btn.setBackgroundColor(Color.LTGRAY);
		btn.setGravity(Gravity.CENTER);
		btn.setHorizontalFadingEdgeEnabled(true);

		tr_head.addView(btn);

		lParams = (LinearLayout.LayoutParams) btn.getLayoutParams();
		lParams.height = LayoutParams.MATCH_PARENT;
		// The percent header is sized with lSum, which equals lPercent because both are width/8,
		// so it still lines up with the data cells sized by lPercent.
		lParams.width = lSum;
		lParams.setMargins(1, 1, 1, 1);

		tlHeader.addView(tr_head, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

	}

	private void refreshData() {
		// The whole table is rebuilt from the model on every call; an empty DbStructure leaves it
		// with no rows.
		tlData.removeAllViews();

		int k = AppHelper.DbStructure.size();
		for (int i = 0; i < k; i++) {
			final DbDescrColumn dbDescrColumn = AppHelper.DbStructure.get(i);

			TableRow tr = new TableRow(getActivity());
			tr.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			// 1 - rus name
			mdbButton btn1 = new mdbButton(getActivity());
			btn1.setBackgroundColor(Color.WHITE);
			btn1.setGravity(Gravity.LEFT);
			btn1.setTextColor(Color.BLACK);
			btn1.setTextSize(18);

			btn1.setText(dbDescrColumn.column_rus_name);
			tr.addView(btn1);

			// LayoutParams кнопок, которые add-ятся к tr;
			// TableRow.LayoutParams приводится к LinearLayout.LayoutParams
			LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) btn1.getLayoutParams();

			lParams.height = LayoutParams.MATCH_PARENT;
			lParams.width = lRusName;
			lParams.setMargins(1, 1, 1, 1);

			// 2 - column_visible
			btn1 = new mdbButton(getActivity());
			btn1.setBackgroundColor(Color.WHITE);
			btn1.dataBoolean_1 = dbDescrColumn.column_visible_tmp;
			// DataId stores the model index. The listeners use it to reach the DbDescrColumn
			// behind this row without holding a reference to it.
			btn1.DataId = i;
			if (dbDescrColumn.column_visible_tmp)
				btn1.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.accept_ico, 0, 0, 0);
			btn1.setOnClickListener(onBtnShowColListener);

			tr.addView(btn1);

			lParams = (LinearLayout.LayoutParams) btn1.getLayoutParams();
			lParams.height = LayoutParams.MATCH_PARENT;
			lParams.width = lShowCol;
			lParams.setMargins(1, 1, 1, 1);

			// 3 - column_sum
			btn1 = new mdbButton(getActivity());
			btn1.setBackgroundColor(Color.WHITE);
			btn1.dataBoolean_1 = dbDescrColumn.column_sum_tmp;
			btn1.DataId = i;
			// Only integer, real, calc and table columns get a sum listener and icon. Other types
			// still get a blank, inert button, so position 2 in every row is always the sum cell
			// that the listeners look up.
			if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_INTEGER || dbDescrColumn.column_type == Constants.TYPE_COLUMN_REAL
					|| dbDescrColumn.column_type == Constants.TYPE_COLUMN_CALC || dbDescrColumn.column_type == Constants.TYPE_COLUMN_TABLE) {
				btn1.setOnClickListener(onBtnSumListener);
				if (dbDescrColumn.column_sum_tmp)
					btn1.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.accept_ico, 0, 0, 0);
			}

			tr.addView(btn1);

			lParams = (LinearLayout.LayoutParams) btn1.getLayoutParams();
			lParams.height = LayoutParams.MATCH_PARENT;
			lParams.width = lSum;
			lParams.setMargins(1, 1, 1, 1);

			// 4 - column_percent
			btn1 = new mdbButton(getActivity());
			btn1.setBackgroundColor(Color.WHITE);
			btn1.dataBoolean_1 = dbDescrColumn.column_percent_tmp;
			btn1.DataId = i;
			// The same type filter as the sum cell. A non-numeric row keeps a blank cell at
			// position 3.
			if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_INTEGER || dbDescrColumn.column_type == Constants.TYPE_COLUMN_REAL
					|| dbDescrColumn.column_type == Constants.TYPE_COLUMN_CALC || dbDescrColumn.column_type == Constants.TYPE_COLUMN_TABLE) {
				btn1.setOnClickListener(onBtnPercentListener);
				if (dbDescrColumn.column_percent_tmp)
					btn1.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.accept_ico, 0, 0, 0);
			}

			tr.addView(btn1);

			lParams = (LinearLayout.LayoutParams) btn1.getLayoutParams();
			lParams.height = LayoutParams.MATCH_PARENT;
			lParams.width = lPercent;
			lParams.setMargins(1, 1, 1, 1);

			// Rows are added in DbStructure order, so the row position matches DataId.
			tlData.addView(tr, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		}

	}

	private final View.OnClickListener onBtnShowColListener = new View.OnClickListener() {

        public void onClick(View v) {
        	mdbButton btnShowCol = (mdbButton) v;
        	int position = (int) btnShowCol.DataId;
        	DbDescrColumn dbDescrColumn = AppHelper.DbStructure.get(position);

        	// NewShow is just the negation of the flag the button currently holds.
        	boolean NewShow = false;
        	if (!btnShowCol.dataBoolean_1)
        		NewShow = true;
        	btnShowCol.dataBoolean_1 = NewShow;
        	dbDescrColumn.column_visible_tmp = NewShow;
        	if (NewShow) {
                btnShowCol.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.accept_ico, 0,
						0, 0);
            } else {
				// если скрывает колонку, то нужно снять все остальные
				// чек-боксы этой строки
            	TableRow tableRow = (TableRow) v.getParent();
				// Positions 2 and 3 follow the order in which refreshData adds the cells: name,
				// show, sum, percent.
				mdbButton btnSum = (mdbButton) tableRow.getChildAt(2);
				mdbButton btnPercent = (mdbButton) tableRow.getChildAt(3);

				// Sum and percent are cleared in both the button and the model whatever the column
				// type; for non-numeric columns the cells have no icon anyway.
				btnSum.dataBoolean_1 = false;
				dbDescrColumn.column_sum_tmp = false;
				btnSum.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
						0);
				
				btnPercent.dataBoolean_1 = false;
				dbDescrColumn.column_percent_tmp = false;
				btnPercent.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
						0);

				// убрать галочку в компоненте
				btnShowCol.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}

        }
	};


	 private final View.OnClickListener onBtnSumListener = new View.OnClickListener() {
			public void onClick(View v) { 
				mdbButton btnSum = (mdbButton) v;
				int position = (int) btnSum.DataId;
				DbDescrColumn dbDescrColumn = AppHelper.DbStructure.get(position);

				boolean NewShow = false;
				if (!btnSum.dataBoolean_1)
					NewShow = true;
				// Turning sum off also turns percent off, so percent can never stay ticked without
				// sum.
				if (!NewShow) {
					// снять Сумму и вместе с ней Процент
					btnSum.dataBoolean_1 = false;
					dbDescrColumn.column_sum_tmp = false;
                    btnSum.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
							0);

					TableRow tableRow = (TableRow) v.getParent();
					mdbButton btnPercent = (mdbButton) tableRow.getChildAt(3);
					btnPercent.dataBoolean_1 = false;
					dbDescrColumn.column_percent_tmp = false;
					btnPercent.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
							0);
				} else {
					// Сумму можно отметить, только если колонка видима
					TableRow tableRow = (TableRow) v.getParent();
					mdbButton btnShowCol = (mdbButton) tableRow.getChildAt(1);

					// This reads the show button's flag, which is always set together with
					// column_visible_tmp. If show is off, the click changes nothing and the sum
					// stays unticked.
					if (btnShowCol.dataBoolean_1) {
						btnSum.dataBoolean_1 = true;
                        btnSum.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.accept_ico,
								0, 0, 0);
						dbDescrColumn.column_sum_tmp = true;
					}

				}

			}
		};
		/**
		 * Percent depends only on the sum cell. Because sum already needs show, a ticked percent
		 * implies that both sum and show are ticked.
		 */
		private final View.OnClickListener onBtnPercentListener = new View.OnClickListener() {
			public void onClick(View v) {
				mdbButton btnPercent = (mdbButton) v;
				int position = (int) btnPercent.DataId;
				DbDescrColumn dbDescrColumn = AppHelper.DbStructure.get(position);

				boolean NewShow = false;
				if (!btnPercent.dataBoolean_1)
					NewShow = true;
				// Clearing percent leaves sum and show as they are, since nothing depends on
				// percent.
				if (!NewShow) {
					// снять только Процент
					btnPercent.dataBoolean_1 = false;
					dbDescrColumn.column_percent_tmp = false;
					btnPercent.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
							0);
				} else {
					// Процент можно отметить, только если отмечена Сумма
					TableRow tableRow = (TableRow) v.getParent();
					mdbButton btnSumCol = (mdbButton) tableRow.getChildAt(2);
					// When sum is not ticked, the click is ignored and the model keeps
					// column_percent_tmp false.
					if (btnSumCol.dataBoolean_1) {
						btnPercent.dataBoolean_1 = true;
                        btnPercent.setCompoundDrawablesWithIntrinsicBounds(
                                R.mipmap.accept_ico, 0, 0, 0);
						dbDescrColumn.column_percent_tmp = true;
					}

				}
			}
		};
}
