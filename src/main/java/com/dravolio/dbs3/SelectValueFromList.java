/*
 * Shows a dialog in which the user picks one value from a list whose source is chosen by the
 * shared AppHelper.selectWhat mode: fixed choices (column types, yes/no, CSV separator), visible
 * grid columns from AppHelper.DbStructure, or rows read through DBAdapter queries. onCreateView
 * inflates the layout and wires the buttons. It then fills the shared items list through
 * refreshListValues and highlights row nRow in SelectedAdapter. Save copies the highlighted item
 * into the selected* fields, passes them to the host activity through SelectValueFromListListener,
 * and dismisses the dialog. Global AppHelper fields such as wait_for, correctedCell_column_type
 * and text1/text2 steer the list and the checks, so they must be set before the dialog is shown.
 */
package com.dravolio.dbs3;

import android.app.DialogFragment;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;

public class SelectValueFromList extends DialogFragment  {
    /**
     * The host activity is cast to this interface on Save. It receives the chosen text, the item's
     * long value, the selectWhat mode in effect, and a second text that is only refreshed in
     * SEL_DBS_AND_TEXT_FIELDS mode.
     */
    public interface SelectValueFromListListener {
        void onFinishSelValueFromList(String selectedValue, long selectedValue1
        		, int selectWhat, String selectedValue_dbs_id_for_textfield);
    }
    
	//selectWhat=SEL_TYPE_OF_FIELD - if source variable is Type of field
	//selectWhat=SEL_DBS_AND_TEXT_FIELDS need to select another database and text field
	//selectWhat=SEL_VALUES_FOR_PARENT_FIELD need to select value from list that was defined for parent foreign field
	public static final int    SEL_TYPE_OF_FIELD = 1,
					    	   SEL_DBS_AND_TEXT_FIELDS = 2,          //AppHelper.dbs_id=current_dbs_id
					           SEL_VALUES_FOR_PARENT_FIELD = 3,      //AppHelper.dbDescrParentColumn=parent column
					           SEL_VALUES_FROM_DB_COLUMN = 4,        //AppHelper.text1=db_name,text2=db_column_name
					           SEL_LIST_COLUMNS_IN_GRID = 5,         //AppHelper.DbStructure-all columns for dbs
					           SEL_YES_NO = 6,
					           SEL_ANOTHER_DB = 7,                   //AppHelper.dbs_id - current db
					           SEL_SEPARATOR_CSV = 8;				 //selection between 2 values - ',' or ';'
	RelativeLayout rlFilter;
	Button btnSave,btnCancel,btnClearFilter;
	ListView lvMain;
	EditText etFilter;
	EditText txtPrecision;
	LinearLayout llPrecision;
	private SelectedAdapter selectedAdapter;
	/**
	 * This single list instance backs selectedAdapter, so every refresh method must edit it in
	 * place rather than replace it.
	 */
	private ArrayList<ItemForSelectedAdapter> items;
	public String dialogTitle;
	public boolean showTitle=false;
	/**
	 * These hold the last Save result. Before that, the refresh methods read them to preselect a
	 * row: selectedStringValue for the autocomplete entry and selectedLongValue for the
	 * parent-field list.
	 */
	String selectedStringValue = "";
	String selectedStringValue1 = "";
	long selectedLongValue=0;
	/**
	 * This is the row to preselect. Refresh methods reset it to -1 and then set the matching
	 * index, and any value outside 0..size-1 becomes 0 before it is used.
	 */
	int nRow=0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set the dialog style as in Holo theme
        setStyle(DialogFragment.STYLE_NORMAL,
        		android.R.style.Theme_Holo_Light_Dialog);
    }
	
    
	@Override
	public View onCreateView(LayoutInflater inflater,
	 ViewGroup container, Bundle savedInstanceState) {
		// requestFeature has to run before the window gets any content, which is why the title
		// handling comes before the inflate.
		if (!showTitle) {
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}else {
			getDialog().setTitle(dialogTitle);
		}
		
		// This is cleared on open and set true only on a Save that passes every check, so other
		// code can tell a confirmed value from a cancel or dismissal.
		AppHelper.CorrValueTextToSave=false;
	    View view = inflater.inflate(R.layout.sel_value_from_list, container);
	    
	    llPrecision=(LinearLayout)view.findViewById(R.id.llPrecision);
	    txtPrecision=(EditText)view.findViewById(R.id.etPrecision);
	    // Only this mode binds etFilter, and refreshListValuesForDbColumn reads it, so that method
	    // must not be reached from any other mode. Every text change reruns the query with the
	    // filter upper-cased.
	    if (AppHelper.selectWhat==SEL_VALUES_FROM_DB_COLUMN) {
	    	rlFilter=(RelativeLayout)view.findViewById(R.id.rlFilter);
	    	rlFilter.setVisibility(View.VISIBLE);
	    	etFilter=(EditText)view.findViewById(R.id.etFilter);
			etFilter.addTextChangedListener(new TextFilterWatcher(etFilter));
			btnClearFilter=(Button)view.findViewById(R.id.btnClearFilter);
			btnClearFilter.setOnClickListener(new View.OnClickListener() {
								
				@Override
				public void onClick(View arg0) {
					etFilter.setText("");
					refreshListValuesForDbColumn();
				}
			});
		}
	    btnSave=(Button)view.findViewById(R.id.btnSave);
	    btnSave.setOnClickListener(new View.OnClickListener() {
							
					@Override
					public void onClick(View arg0) {
						if (SelValueFromSelectedItem()) {
							
							// When the structure editor is changing a column type or adding a
							// field, this blocks moving a numeric (integer or real) column to a
							// non-numeric type while AppHelper.text1 is non-empty. For example,
							// going from INTEGER to Text shows a warning and keeps the dialog
							// open, while going from INTEGER to REAL passes. The warning path
							// casts the host to CorrStructure.
							if ((((AppHelper.wait_for==Constants.WAIT_FOR_STRUCTURE_UPDATE_COLUMN_TYPE) ||
								(AppHelper.wait_for==Constants.WAIT_FOR_STRUCTURE_ADD_FIELD)) && 
								(((AppHelper.correctedCell_column_type==Constants.TYPE_COLUMN_INTEGER) || 
								  (AppHelper.correctedCell_column_type==Constants.TYPE_COLUMN_REAL)) && 	
								  (!((selectedLongValue==Constants.TYPE_COLUMN_INTEGER) || 
								     (selectedLongValue==Constants.TYPE_COLUMN_REAL)))) && 
								  (AppHelper.text1.length()>0))) {
								String mess = getResources().getString(R.string.field_used_in_formula);
								mess+="\n"+AppHelper.text1;
								((CorrStructure)getActivity()).showWarning(getResources().getString(R.string.error),mess);
							}else {
								// The flag is set before the listener runs, so the host already
								// sees it as true while handling the result.
								AppHelper.CorrValueTextToSave=true;
								SelectValueFromListListener activity = (SelectValueFromListListener) getActivity();
							    activity.onFinishSelValueFromList(selectedStringValue, selectedLongValue,
							    		AppHelper.selectWhat,selectedStringValue1);
							    dismiss();
							}							
						}
					}
	    });
	    btnCancel=(Button)view.findViewById(R.id.btnCancel);
	    btnCancel.setOnClickListener(new View.OnClickListener() {
							
					@Override
					public void onClick(View arg0) {
						// Cancel also turns off AppHelper.batchUpdating, not just the value-save
						// flag.
						AppHelper.CorrValueTextToSave=false;
						AppHelper.batchUpdating=false;
						dismiss();
					}
	    });
	    lvMain=(ListView)view.findViewById(R.id.lvMain);
	    items = new ArrayList<ItemForSelectedAdapter>();
	    // The resource id 0 is passed because SelectedAdapter.getView inflates its own row layout
	    // and never uses it.
	    selectedAdapter = new SelectedAdapter(getActivity(), 0, items);
	    // The database-backed refresh methods also set the highlighted row and the Save button
	    // visibility themselves, so btnSave must already be bound by this point.
	    refreshListValues(); 
	    lvMain.setAdapter(selectedAdapter);    	
    
	    //check changing of Selected item
	    lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
	        public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
		    	// Tapping a row only moves the highlight. The precision box appears only in the
		    	// two structure-editing waits, and only when the tapped type is real or calc.
		    	selectedAdapter.setSelectedPosition(position);
		    	if ((AppHelper.wait_for==Constants.WAIT_FOR_STRUCTURE_UPDATE_COLUMN_TYPE) ||
		    			(AppHelper.wait_for==Constants.WAIT_FOR_STRUCTURE_ADD_FIELD)) {
		    		ItemForSelectedAdapter itemForSeledted = (ItemForSelectedAdapter)selectedAdapter.getItem(position);
		    		if ((itemForSeledted.itemLongValue==Constants.TYPE_COLUMN_REAL) ||
		    			(itemForSeledted.itemLongValue==Constants.TYPE_COLUMN_CALC)) {
		    			llPrecision.setVisibility(View.VISIBLE);	
		    		}else {
		    			llPrecision.setVisibility(View.GONE);	
		    		}
		    	}else {
		    		llPrecision.setVisibility(View.GONE);
		    	}
		    }
	    });
	    
	    // This applies the preselection for modes whose refresh only sets nRow. Yes/no and the
	    // grid-column list leave nRow at -1, so row 0 is picked.
	    if (items.size()>0) {
	    	if ((nRow<0) || (nRow>=items.size())) {
    			nRow = 0;
    		}	    	
	    	selectedAdapter.setSelectedPosition(nRow);
	    	lvMain.setSelection(nRow);            	
	    }
	    
	    // The precision box starts out by the column's current type rather than by the highlighted
	    // row. For real or calc it is filled with the stored precision, and for any other type it
	    // is hidden until a real or calc row is tapped.
	    if ((AppHelper.wait_for==Constants.WAIT_FOR_STRUCTURE_UPDATE_COLUMN_TYPE) ||
	    		(AppHelper.wait_for==Constants.WAIT_FOR_STRUCTURE_ADD_FIELD)) {
	    	if ((AppHelper.correctedCell_column_type==Constants.TYPE_COLUMN_REAL) ||
	    		(AppHelper.correctedCell_column_type==Constants.TYPE_COLUMN_CALC)) {
	    		txtPrecision.setText(String.valueOf(AppHelper.correctedCell_column_precision));
	    		
	    	}else {
	    		llPrecision.setVisibility(View.GONE);
	    	}
	    }else {
	    	llPrecision.setVisibility(View.GONE);	
	    }
	    
        return view;
	}
	
	/**
	 * This clears the list and nRow, then dispatches on AppHelper.selectWhat. A mode outside 1..8
	 * leaves the list empty.
	 */
	private void refreshListValues() {
		items.clear();
    	nRow=-1;
		if (AppHelper.selectWhat==SEL_TYPE_OF_FIELD){//field type
    		refreshColumnTypes();
    	} else if (AppHelper.selectWhat==SEL_DBS_AND_TEXT_FIELDS){
    		refreshListDBsAndTextColums();
    	} 
    	else if (AppHelper.selectWhat==SEL_VALUES_FOR_PARENT_FIELD){
    		refreshListValuesForParentField();
    	}else if (AppHelper.selectWhat==SEL_VALUES_FROM_DB_COLUMN){
    		refreshListValuesForDbColumn();
    	}else if (AppHelper.selectWhat==SEL_LIST_COLUMNS_IN_GRID){
    		refreshListColumnsInGrid();
    	}else if (AppHelper.selectWhat==SEL_YES_NO){
    		this.refreshYesNo();
		}else if (AppHelper.selectWhat==SEL_ANOTHER_DB){
			this.refreshListOtherDBs();
    	}  else if (AppHelper.selectWhat==SEL_SEPARATOR_CSV){
    		this.refreshSeparatorCSV();
    	}
	}
	
	/**
	 * Each item's long value is the column's index in AppHelper.DbStructure, not its list
	 * position, so skipped columns leave gaps. For example, if column 1 is a photo, the second
	 * list item carries 2.
	 */
	private void refreshListColumnsInGrid() {
		DbDescrColumn dbDescrColumn;
    	for (int i=0; i<AppHelper.DbStructure.size();i++) {
    		dbDescrColumn = AppHelper.DbStructure.get(i);
    		//photo, calc, table, file and location columns are not listed
    		if ((dbDescrColumn.column_visible) && (dbDescrColumn.column_type != Constants.TYPE_COLUMN_PHOTO) &&
    			(dbDescrColumn.column_type != Constants.TYPE_COLUMN_CALC) &&
    			(dbDescrColumn.column_type != Constants.TYPE_COLUMN_TABLE) &&
    			(dbDescrColumn.column_type != Constants.TYPE_COLUMN_FILE) &&
    			(dbDescrColumn.column_type != Constants.TYPE_COLUMN_LOCATION)) {
    			ItemForSelectedAdapter item = new ItemForSelectedAdapter(dbDescrColumn.column_rus_name,i);
        		items.add(item);
    		}
    	}    	
	}
		
	/**
	 * This runs on open, on every filter edit and on Clear. Cursor and adapter are closed in
	 * finally even when the query throws. An exception is shown as a toast, and any rows already
	 * added stay in the list.
	 */
	private void refreshListValuesForDbColumn() {
		DBAdapter mDbAdapter = null;
		Cursor cursor = null;
		try {
	    	mDbAdapter = new DBAdapter(getActivity());
	    	mDbAdapter.open();
	    	cursor = mDbAdapter.selValuesFromDbColumn(AppHelper.text1,
	    			AppHelper.text2,etFilter.getText().toString().toUpperCase());
	    	//add values to the list	    		    		
	    	ItemForSelectedAdapter item;
			items.clear();
			nRow=-1;
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				item = new ItemForSelectedAdapter(cursor.getString(0),0);
	    		items.add(item);
	    		// Case-insensitive match against the cell's old text. The last matching row wins;
	    		// with no match in the refilled list, nRow falls back to 0 below.
	    		if (AppHelper.CorrValueTextOldStringValue.compareToIgnoreCase(cursor.getString(0)) == 0) {
	    			nRow=i;
	    		}
			} 
	    	
	    } catch(Exception e) {
			Toast.makeText(getActivity(),e.getMessage(),Toast.LENGTH_LONG).show();	    	
	    }finally {
	    	if (cursor != null)
	    		if (!cursor.isClosed())
	    			cursor.close();			
			if (mDbAdapter!=null) {
				mDbAdapter.close();
			}
		} 
	    if (items.size()>0) {
	    	if ((nRow<0) || (nRow>=items.size())) {
    			nRow = 0;
    		}	    	
	    	selectedAdapter.setSelectedPosition(nRow);
	    	lvMain.setSelection(nRow);            	
	    }
	    // setSelectedPosition, which also notifies the adapter, is skipped when the list is empty,
	    // so the adapter is told explicitly here to redraw the cleared rows. Save is hidden
	    // because there is nothing to pick.
	    if (items.size()==0) {
	    	selectedAdapter.notifyDataSetChanged();
	    	btnSave.setVisibility(View.GONE);
	    }else {
	    	btnSave.setVisibility(View.VISIBLE);
	    }
	}
	
	/**
	 * This does not clear items itself and relies on refreshListValues having done so. The fixed
	 * autocomplete entry is row 0 with long value -1, which shifts the database rows by one: a
	 * match on the third cursor row gives nRow 3.
	 */
	private void refreshListDBsAndTextColums() {
		DBAdapter mDbAdapter = null;
		Cursor cursor = null;
		ItemForSelectedAdapter item;
		item = new ItemForSelectedAdapter("autocomplete",-1,"",-1,"");
		items.add(item);
		if (selectedStringValue.compareToIgnoreCase("autocomplete") == 0) { //autocomplete is selected previously
			nRow=0;
		}
		
		try {
	    	
	    	mDbAdapter = new DBAdapter(getActivity());
	    	mDbAdapter.open();
	    	cursor = mDbAdapter.getListDBsAndTextFields(AppHelper.dbs_id);
		    //add values to the list	    		    		
		    
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				item = new ItemForSelectedAdapter(cursor.getString(0)+"."+ cursor.getString(1)
				,0,cursor.getString(0),0,cursor.getString(1));
	    		items.add(item);
	    		if (AppHelper.CorrValueTextOldStringValue.compareToIgnoreCase(cursor.getString(0)+"."+ cursor.getString(1)) == 0) {
	    			nRow=i+1; //autocomplete is +1
	    		}
			} 
	    	
	    } catch(Exception e) {
			Toast.makeText(getActivity(),e.getMessage(),Toast.LENGTH_LONG).show();	    	
	    }finally {
	    	if (cursor != null)
	    		if (!cursor.isClosed())
	    			cursor.close();			
			if (mDbAdapter!=null) {
				mDbAdapter.close();
			}
		}
	    if (items.size()>0) {
	    	if ((nRow<0) || (nRow>=items.size())) {
    			nRow = 0;
    		}	    	
	    	selectedAdapter.setSelectedPosition(nRow);
	    	lvMain.setSelection(nRow);            	
	    }
	    if (items.size()==0) {
	    	btnSave.setVisibility(View.GONE);
	    }else {
	    	btnSave.setVisibility(View.VISIBLE);
	    }
	}
	
	/**
	 * Items take their text from cursor column 0 and their long value from column 1. The first row
	 * is always preselected, whatever was chosen before.
	 */
	private void refreshListOtherDBs() {
		DBAdapter mDbAdapter = null;
		Cursor cursor = null;
		
		try {
	    	
	    	mDbAdapter = new DBAdapter(getActivity());
	    	mDbAdapter.open();
	    	cursor = mDbAdapter.getListOtherDBs(AppHelper.dbs_id);
	    	//add values to the list	    		    		
	    	ItemForSelectedAdapter item;
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				item = new ItemForSelectedAdapter(cursor.getString(0),cursor.getLong(1));
	    		items.add(item);
			} 
	    	
	    } catch(Exception e) {
			Toast.makeText(getActivity(),e.getMessage(),Toast.LENGTH_LONG).show();	    	
	    }finally {
	    	if (cursor != null)
	    		if (!cursor.isClosed())
	    			cursor.close();			
			if (mDbAdapter!=null) {
				mDbAdapter.close();
			}
		}
	    if (items.size()>0) {
	    	nRow = 0;    		
	    	selectedAdapter.setSelectedPosition(nRow);
	    	lvMain.setSelection(nRow);            	
	    }
	    if (items.size()==0) {
	    	btnSave.setVisibility(View.GONE);
	    }else {
	    	btnSave.setVisibility(View.VISIBLE);
	    }
	}
	
	/**
	 * A row is preselected when its long value (cursor column 1) equals selectedLongValue. Values
	 * that are not exactly 8 characters are shown as stored. In this mode Save reports the item's
	 * string value rather than its displayed title.
	 */
	private void refreshListValuesForParentField() {
		DBAdapter mDbAdapter = null;
		Cursor cursor = null;
	    long typeParentField = AppHelper.dbDescrParentColumn.column_type;
	    String fieldValue="";	
		try {
	    	mDbAdapter = new DBAdapter(getActivity());
	    	mDbAdapter.open();
	    	
	    	cursor = mDbAdapter.getListValuesForParentField(AppHelper.dbs_id);
	    	//add values to the list
	    	ItemForSelectedAdapter item;
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				fieldValue = cursor.getString(0);
				//date column: yyyyMMdd is shown as dd.MM.yyyy
				if ((typeParentField==Constants.TYPE_COLUMN_DATE) && (fieldValue.length()==8)) {
    				fieldValue = fieldValue.substring(6, 8) + "." + fieldValue.substring(4, 6) + "."
    						+ fieldValue.substring(0, 4);
				}
				item = new ItemForSelectedAdapter(fieldValue,cursor.getLong(1),cursor.getString(2));
	    		items.add(item);
	    		if (selectedLongValue==cursor.getLong(1)) {
	    			nRow=i;
	    		}
			} 
	    	
	    } catch(Exception e) {
			Toast.makeText(getActivity(),e.getMessage(),Toast.LENGTH_LONG).show();	    	
	    }finally {
	    	if (cursor != null)
				if (!cursor.isClosed())
					cursor.close();
			if (mDbAdapter!=null) {
				mDbAdapter.close();
			}
	    } 
	    if (items.size()>0) {
	    	if ((nRow<0) || (nRow>=items.size())) {
    			nRow = 0;
    		}	    	
	    	selectedAdapter.setSelectedPosition(nRow);
	    	lvMain.setSelection(nRow);            	
	    }
	    if (items.size()==0) {
	    	btnSave.setVisibility(View.GONE);
	    }else {
	    	btnSave.setVisibility(View.VISIBLE);
	    }
	}
	
	/**
	 * No carries 0 and Yes carries 1. nRow stays -1 here, so onCreateView highlights No.
	 */
	private void refreshYesNo() {
		ItemForSelectedAdapter item = new ItemForSelectedAdapter(this.getResources().getString(R.string.no),
				0);
		items.add(item);
		item = new ItemForSelectedAdapter(this.getResources().getString(R.string.yes),
				1);
		items.add(item);
	}
	
	/**
	 * Both entries carry long value 0, so the listener can only tell them apart by the title that
	 * Save returns in this mode. Any separatorCSV other than ';' preselects ','.
	 */
	private void refreshSeparatorCSV() {
		ItemForSelectedAdapter item = new ItemForSelectedAdapter(",",0);
		items.add(item);
		item = new ItemForSelectedAdapter(";",0);
		items.add(item);
		if (AppHelper.separatorCSV==';') {
			nRow = 1;
		}else {
			nRow=0;
		}
	}
	
	/**
	 * Each entry's long value is its Constants type code, and nRow is the position in add order,
	 * from text at 0 through file at 11 and table at 12. The table type is offered only for the
	 * main table. A column already of type table elsewhere finds no row and falls back to row 0.
	 */
	private void refreshColumnTypes() {
		ItemForSelectedAdapter item = new ItemForSelectedAdapter(getResources().getString(R.string.typeText),
										Constants.TYPE_COLUMN_TEXT);
		items.add(item);
		if (AppHelper.correctedCell_column_type==Constants.TYPE_COLUMN_TEXT) {
			nRow=0;
		}		
		item = new ItemForSelectedAdapter(getResources().getString(R.string.typeDate),
				Constants.TYPE_COLUMN_DATE);
		items.add(item);
		if (AppHelper.correctedCell_column_type==Constants.TYPE_COLUMN_DATE) {
			nRow=1;
		}		
		item = new ItemForSelectedAdapter(getResources().getString(R.string.typeInteger),
				Constants.TYPE_COLUMN_INTEGER);
		items.add(item);
		if (AppHelper.correctedCell_column_type==Constants.TYPE_COLUMN_INTEGER) {
			nRow=2;
		}
		item = new ItemForSelectedAdapter(getResources().getString(R.string.typeReal),
				Constants.TYPE_COLUMN_REAL);
		items.add(item);
		if (AppHelper.correctedCell_column_type==Constants.TYPE_COLUMN_REAL) {
			nRow=3;
		}
		item = new ItemForSelectedAdapter(getResources().getString(R.string.typePhoneNumber),
				Constants.TYPE_COLUMN_PHONE_NUMBER);
		items.add(item);
		if (AppHelper.correctedCell_column_type==Constants.TYPE_COLUMN_PHONE_NUMBER) {
			nRow=4;
		}
		item = new ItemForSelectedAdapter(getResources().getString(R.string.typePhoto),
				Constants.TYPE_COLUMN_PHOTO);
		items.add(item);
		if (AppHelper.correctedCell_column_type==Constants.TYPE_COLUMN_PHOTO) {
			nRow=5;
		}
		item = new ItemForSelectedAdapter(getResources().getString(R.string.typeLocation),
				Constants.TYPE_COLUMN_LOCATION);
		items.add(item);
		if (AppHelper.correctedCell_column_type==Constants.TYPE_COLUMN_LOCATION) {
			nRow=6;
		}
		item = new ItemForSelectedAdapter(getResources().getString(R.string.typeWebsite),
				Constants.TYPE_COLUMN_WEB_SITE);
		items.add(item);
		if (AppHelper.correctedCell_column_type==Constants.TYPE_COLUMN_WEB_SITE) {
			nRow=7;
		}
		item = new ItemForSelectedAdapter(getResources().getString(R.string.typeEmail),
				Constants.TYPE_COLUMN_EMAIL);
		items.add(item);
		if (AppHelper.correctedCell_column_type==Constants.TYPE_COLUMN_EMAIL) {
			nRow=8;
		}
		item = new ItemForSelectedAdapter(getResources().getString(R.string.typeBoolean),
				Constants.TYPE_COLUMN_BOOLEAN);
		items.add(item);
		if (AppHelper.correctedCell_column_type==Constants.TYPE_COLUMN_BOOLEAN) {
			nRow=9;
		}
		item = new ItemForSelectedAdapter(getResources().getString(R.string.typeCalc),
				Constants.TYPE_COLUMN_CALC);
		items.add(item);
		if (AppHelper.correctedCell_column_type==Constants.TYPE_COLUMN_CALC) {
			nRow=10;
		}
		item = new ItemForSelectedAdapter(getResources().getString(R.string.typeFile),
				Constants.TYPE_COLUMN_FILE);
		items.add(item);
		if (AppHelper.correctedCell_column_type==Constants.TYPE_COLUMN_FILE) {
			nRow=11;
		}
		if (AppHelper.mainTable){//column for main table
			item = new ItemForSelectedAdapter(getResources().getString(R.string.typeTable),
					Constants.TYPE_COLUMN_TABLE);
			items.add(item);
			if (AppHelper.correctedCell_column_type==Constants.TYPE_COLUMN_TABLE) {
				nRow=12;
			}
		}
		selectedAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Empty precision text stores 0. Text like "2.5" fails Long.parseLong, shows a toast, stores 0
	 * and returns false so the dialog stays open. Precision is read even while its box is hidden.
	 * With an empty list the method returns true and leaves selectedStringValue as "".
	 */
	private boolean SelValueFromSelectedItem() {
		boolean codeReturn=true;
		selectedStringValue = "";
		 if (items.size()>0) {
			 int ItemPosition = selectedAdapter.getSelectedPosition();	  	
			 ItemForSelectedAdapter item = (ItemForSelectedAdapter)selectedAdapter.getItem(ItemPosition);
			 if (AppHelper.selectWhat==SEL_VALUES_FOR_PARENT_FIELD) {
				 selectedStringValue = item.itemStringValue;
			 } else if (AppHelper.selectWhat==SEL_DBS_AND_TEXT_FIELDS) {
				 selectedStringValue = item.itemStringValue;
				 selectedStringValue1 = item.itemStringValue1;
			 }else {
				 selectedStringValue = item.itemTitle;
			 }
			 selectedLongValue = item.itemLongValue;
			 if ((AppHelper.wait_for==Constants.WAIT_FOR_STRUCTURE_UPDATE_COLUMN_TYPE) ||
			    		(AppHelper.wait_for==Constants.WAIT_FOR_STRUCTURE_ADD_FIELD)) {
				 long precision = 0;
				 String strPrecision = txtPrecision.getText().toString().trim();
				 if (strPrecision.length()>0) {
					 try {
						 precision = Long.parseLong(strPrecision);
					 }catch(NumberFormatException e) {
						 Toast.makeText(getActivity(),getResources().getString(R.string.wrongNumberFormat),Toast.LENGTH_LONG).show();
						 codeReturn=false;
					 }
				 }
				 AppHelper.correctedCell_column_precision = precision;
			 }
		 }
		 return codeReturn;
	}
	
	/**
	 * Only afterTextChanged acts. Every edit, including the setText("") done by Clear, reruns the
	 * database query.
	 */
	private class TextFilterWatcher  implements TextWatcher{
    	
    	private EditText txtFilter;
    	
    	private TextFilterWatcher(EditText mtxtFilter) {
    		txtFilter = mtxtFilter;
    	}    	

    	@Override
    	public void beforeTextChanged(CharSequence s, int start, int count,
    			int after) {
    	}

    	@Override
    	public void onTextChanged(CharSequence s, int start, int before,
    			int count) {
    	}

    	@Override
    	public void afterTextChanged(Editable s) {
    		refreshListValuesForDbColumn();
    	}

    }

}
