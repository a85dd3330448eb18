/*
 * Builds a column formula in a dialog by appending tokens to two parallel strings: an internal one
 * with column names and operators, and a display one that the user sees. Digit, point, bracket and
 * operator buttons add their own label to both strings. One button per numeric column, built from
 * database rows, adds the column name plus "r" internally and the column's display name on screen.
 * Each append first pushes the previous pair onto two history lists for undo. Save writes both
 * strings back into AppHelper and reports them through CorrFormulaListener before dismissing; the
 * help button needs the activity to be a CorrStructure.
 */
package com.dravolio.dbs3;

import android.app.DialogFragment;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class CorrFormula extends DialogFragment {

	private TableLayout tlNumFields;
	ScrollView scrollView;
	
	TextView tvFormulaRus;
	
	Button btnSave; 
	Button btnDel; 
	Button btnUnDo;
	

    /**
     * Used for keypad buttons whose label is both the internal and the displayed token, so "7"
     * appends "7" to each string.
     */
    private final View.OnClickListener onBtnElemClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        	Button btn = (Button) view;
        	AddElToFormula(btn.getText().toString(),btn.getText().toString());
        }
    };
    
    /**
     * Column buttons carry the internal token in dataString_1 and the display name as their text,
     * so here the two strings receive different text.
     */
    private final View.OnClickListener onMdbBtnElemClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        	mdbButton btn = (mdbButton) view;
        	AddElToFormula(btn.dataString_1,btn.getText().toString());
        }
    };
    
    
    /**
     * Undo history: the last entry of each list is the pair of strings as it stood before the
     * latest append not yet undone; both lists always grow, shrink and clear together, so one
     * index serves both.
     */
    private ArrayList<String> versFormula = new ArrayList<String>();
    private ArrayList<String> versFormulaRus = new ArrayList<String>();
    String formula="";
    String formula_rus="";
        
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // request a window without a frame
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.TransparentDialog);
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
		// Editing starts from the last saved formula; the history starts empty, so undo cannot go
		// back past this starting value.
		formula=AppHelper.lastSelectedColumnFormula;
        formula_rus=AppHelper.lastSelectedColumnFormulaRus;
        		
		final View view = inflater.inflate(R.layout.corr_formula, container);
		
		tlNumFields= (TableLayout) view.findViewById(R.id.tlNumFields);
		
		scrollView = (ScrollView) view.findViewById(R.id.scrollview1);

		tvFormulaRus = (TextView) view.findViewById(R.id.tvFormula);
		tvFormulaRus.setText(formula_rus);
		
		btnSave = (Button) view.findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The flag and the AppHelper fields are set before CancelDialog calls the
				// listener, so they are already current when onFinishCorrFormula runs.
				AppHelper.CorrValueTextToSave = true;
				AppHelper.lastSelectedColumnFormula=formula;
				AppHelper.lastSelectedColumnFormulaRus=formula_rus;
				CancelDialog();
			}
		});

		btnDel = (Button) view.findViewById(R.id.btnDel);
		btnDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Clearing also drops the history, so a cleared formula cannot be undone; the undo
				// button is then disabled because the formula is empty.
				formula="";
		        formula_rus="";
		        tvFormulaRus.setText("");
		        versFormula.clear();
		        versFormulaRus.clear();
		        btnUnDo.setEnabled(!(formula.isEmpty()));
			}
		});

		btnUnDo = (Button) view.findViewById(R.id.btnUnDo);
		btnUnDo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Restores the newest snapshot and pops it. Example: from "" pressing "(" then "5"
				// leaves history ["", "("] and formula "(5"; one undo gives "(" with history [""],
				// a second gives "" and disables the button. Presses with an empty history do
				// nothing.
				int sizeVers=versFormula.size();
				if(sizeVers!=0){
					formula=versFormula.get(sizeVers-1);
					formula_rus=versFormulaRus.get(sizeVers-1);
					tvFormulaRus.setText(formula_rus);
					versFormula.remove(sizeVers-1);
					versFormulaRus.remove(sizeVers-1);
					btnUnDo.setEnabled(!(formula.isEmpty()));
				}
			}
		});

		// The cast requires the host activity to be a CorrStructure, otherwise it throws
		// ClassCastException.
		Button btnHelp = (Button) view.findViewById(R.id.btnHelp);
		btnHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				((CorrStructure) getActivity()).startShowHelpForCorrFormula();
			}
		});

        
        // All keypad buttons share one listener that reads the token from the button label, so the
        // layout's button texts define what gets appended.
        final Button btnOpenBracket = (Button) view.findViewById(R.id.btnOpenBracket);
        btnOpenBracket.setOnClickListener(onBtnElemClick);
        
        final Button btnCloseBracket = (Button) view.findViewById(R.id.btnCloseBracket);
        btnCloseBracket.setOnClickListener(onBtnElemClick);
 
        final Button btnOperPlus = (Button) view.findViewById(R.id.btnOperPlus);
        btnOperPlus.setOnClickListener(onBtnElemClick);
 
        final Button btnOperMinus = (Button) view.findViewById(R.id.btnOperMinus);
        btnOperMinus.setOnClickListener(onBtnElemClick);
        
        final Button btnOperMultiplication = (Button) view.findViewById(R.id.btnOperMultiplication);
        btnOperMultiplication.setOnClickListener(onBtnElemClick);

        final Button btnOperDivision = (Button) view.findViewById(R.id.btnOperDivision);
        btnOperDivision.setOnClickListener(onBtnElemClick);

        final Button btnDigit1 = (Button) view.findViewById(R.id.btnDigit1);
        btnDigit1.setOnClickListener(onBtnElemClick);

        final Button btnDigit2 = (Button) view.findViewById(R.id.btnDigit2);
        btnDigit2.setOnClickListener(onBtnElemClick);

        final Button btnDigit3 = (Button) view.findViewById(R.id.btnDigit3);
        btnDigit3.setOnClickListener(onBtnElemClick);

        final Button btnDigit4 = (Button) view.findViewById(R.id.btnDigit4);
        btnDigit4.setOnClickListener(onBtnElemClick);

        final Button btnDigit5 = (Button) view.findViewById(R.id.btnDigit5);
        btnDigit5.setOnClickListener(onBtnElemClick);

        final Button btnDigit6 = (Button) view.findViewById(R.id.btnDigit6);
        btnDigit6.setOnClickListener(onBtnElemClick);

        final Button btnDigit7 = (Button) view.findViewById(R.id.btnDigit7);
        btnDigit7.setOnClickListener(onBtnElemClick);

        final Button btnDigit8 = (Button) view.findViewById(R.id.btnDigit8);
        btnDigit8.setOnClickListener(onBtnElemClick);

        final Button btnDigit9 = (Button) view.findViewById(R.id.btnDigit9);
        btnDigit9.setOnClickListener(onBtnElemClick);

        final Button btnDigit0 = (Button) view.findViewById(R.id.btnDigit0);
        btnDigit0.setOnClickListener(onBtnElemClick);

        final Button btnPoint = (Button) view.findViewById(R.id.btnPoint);
        btnPoint.setOnClickListener(onBtnElemClick);
        
        FillListNumFields();
		
		return view;
	}

	 @Override
	public void onConfigurationChanged(final Configuration newConfig) {
		    // Rebuilds the column list so each button gets the new screen width after rotation or
		    // another configuration change.
		    super.onConfigurationChanged(newConfig);
		    FillListNumFields();
	}

	 /**
	  * Rebuilds the column list from scratch: one TableRow holding one button per integer or real
	  * column of AppHelper.dbs_id, ordered by sort number, then display name. Any exception while
	  * reading shows its message in a toast; rows added before it stay, and the cursor and adapter
	  * are closed either way.
	  */
	 private void FillListNumFields() {
	 DisplayMetrics dm = new DisplayMetrics();
     getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
   	 int widthOfScreenPx = dm.widthPixels; 
   	 // The starting width is the full screen width; the posted pass below narrows each button to
   	 // its row's real width.
   	 int buttonWidth = widthOfScreenPx;
		    
	    // Removing the old rows first keeps a rebuild from duplicating buttons.
	    tlNumFields.removeAllViews();

		DBAdapter db = null;
		Cursor c = null;
		try {
			db = new DBAdapter(getActivity());
			db.open();
			c = db.getStructure(AppHelper.dbs_id, " order by column_number_sort,column_rus_name", true, AppHelper.for_value_number,false);
			TableRow tr = null;
			for (int i = 0; i < c.getCount(); i++) {
				c.moveToPosition(i);

				long current_column_type = c.getLong(c.getColumnIndex("column_type"));
				// only column types 1 and 2 can be used in a formula
                if ((current_column_type == Constants.TYPE_COLUMN_INTEGER) || (current_column_type == Constants.TYPE_COLUMN_REAL)) {
                    tr = new TableRow(getActivity());
                    tr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));



                    mdbButton button = new mdbButton(getActivity());
                    button.setText(c.getString(c.getColumnIndex("column_rus_name")));
                    // The internal token is the column name with "r" appended, e.g. column "c3"
                    // adds "c3r" to the formula while its display name goes to the screen.
                    button.dataString_1 = c.getString(c.getColumnIndex("column_name"))+"r";

                    button.setTextSize(16);
                    button.setBackgroundColor(0xffa8ffa8);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        button.setTextColor(getActivity().getResources().getColor(R.color.colorPrimaryDark, getActivity().getTheme()));
                    } else {
                        button.setTextColor(getActivity().getResources().getColor(R.color.colorPrimaryDark));
                    }
                    button.setTypeface(null, Typeface.BOLD_ITALIC);
                    button.setGravity(Gravity.CENTER);
                    button.setHorizontalFadingEdgeEnabled(true);
                    button.setOnClickListener(onMdbBtnElemClick);

                    tr.addView(button);
                    // Layout params exist only once the button has been added to the row, so this
                    // follows addView; the cast relies on TableRow giving its children
                    // LinearLayout params.
                    LinearLayout.LayoutParams lParams1 = (LinearLayout.LayoutParams) button.getLayoutParams();
                    lParams1.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    lParams1.width = buttonWidth;
                    lParams1.setMargins(1, 1, 1, 1);
                    tlNumFields.addView(tr, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));


                }
			}

		} catch (Exception e) {
			Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG)
					.show();
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		
		// stretch each button to the width of its row once layout is done
		scrollView.post(new Runnable() {
            public void run() {
            		TableRow trData;
            		Button btnData;
                    // Index j runs from 1 to the row count and reads child j-1, so every row is
                    // visited; the first child of each row is its column button.
                    for(int j=1;j<=tlNumFields.getChildCount();j++){
                    	  trData = (TableRow) tlNumFields.getChildAt(j-1);
                    	  btnData = (Button) trData.getChildAt(0);
                    	  
                    	  btnData.setWidth(trData.getWidth());
                    }
            }
        });
		
	}
		  

	
	public interface CorrFormulaListener {
        public void onFinishCorrFormula(String formula, String formulaRus);
    }
	
	/**
	 * Pushes the current pair onto the history, then appends the token to each string and shows
	 * the display one. Example: formula "c3r" and display "Price" plus "*" give "c3r*" and
	 * "Price*", with ("c3r", "Price") saved for undo.
	 */
	private void AddElToFormula(String btn_element,String btn_element_rus){
    	
    	versFormula.add(formula);
    	versFormulaRus.add(formula_rus);
    	
    	StringBuilder sb = new StringBuilder();
    	sb.append(formula);
  		sb.append(btn_element);
   		formula=sb.toString();
   		
   		sb.delete(0, sb.length());
   		
   		sb.append(formula_rus);
   		sb.append(btn_element_rus);
   		formula_rus=sb.toString();
   		
   		tvFormulaRus.setText(formula_rus);
   		
   		btnUnDo.setEnabled(!(formula.isEmpty()));

		
	}

	/**
	 * Notifies the host through CorrFormulaListener, then dismisses; the host must implement that
	 * interface or the cast fails.
	 */
	private void CancelDialog() {
		CorrFormulaListener listener = (CorrFormulaListener) getActivity();
        listener.onFinishCorrFormula(formula,formula_rus);
		this.dismiss();
	}

}
