/*
 * Shows a one-field editor dialog for a single value and passes the result back to the host
 * activity through static fields on AppHelper. onCreateView reads the old value, the kind of value
 * and the layout options from AppHelper, then builds either an AutoCompleteTextView, filled with
 * suggestions from the app database, or a plain EditText. It picks an input type for the value
 * kind. The Save button checks and parses the text; Save and Cancel both end in CancelDialog,
 * which writes the new values back to AppHelper, calls the activity's onFinishInputDialog and
 * dismisses the dialog.
 */
package com.dravolio.dbs3;

import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class CorrValueTextDialog extends DialogFragment {
	EditText etValue;
	ArrayList<String> distinctValues;	
	
	AutoCompleteTextView txtValue;
	
	/**
	 * Last successfully parsed integer or real value; an empty field skips parsing, so these keep
	 * their earlier value (0 at first) and are published by CancelDialog as they are.
	 */
	private long valueLong=0;
	private double valueDouble=0;
	private boolean valueChanged=false;
	
	/**
	 * Value kind copied from AppHelper when the view is built; it drives both the input type and
	 * the validation done on Save.
	 */
	private long startCorrValueTextFor=0;
    
    /**
     * The host activity must implement this, because CancelDialog casts getActivity() to it
     * without checking.
     */
    public interface InputNameDialogListener {
        void onFinishInputDialog();
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// The style is set here in onCreate because it has to be in place before the dialog window
		// is created.
		setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Light_Dialog);
		
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	// The title feature is requested in onCreateView, before any content is added to the
    	// dialog window, which is when requestFeature is still allowed.
    	if (!AppHelper.CorrValueTextshowTitle) 
    	getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    	else
    		getDialog().setTitle(AppHelper.CorrValueTextdialogTitle);
    	
    	valueChanged=false;
    	
    	//Изначально
    	AppHelper.CorrValueTextToSave=false;
    	
    	String column_name=AppHelper.correctedCell_column_name;
		//в полях может стоять пробел накачала
		String valueString=AppHelper.CorrValueTextOldStringValue;
		
		long wait_for=AppHelper.wait_for;
		
		startCorrValueTextFor=AppHelper.StartCorrValueTextFor;
		
		// For integer updates, leading whitespace is stripped, e.g. "  42" becomes "42". Any
		// failure here is only shown as a toast, and building the view continues.
		if (wait_for==Constants.WAIT_FOR_DATA_UPDATE_VALUE_INTEGER)
		{
			try
			{ valueString=valueString.replaceAll("^\\s+", "");
			}
			catch (Exception ex)
			{
			Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
		
    	
		View view=null;
    	
    	if(AppHelper.CorrValueTextsetAutoComplete)
    		{
    		//используем автодополнение
            view = inflater.inflate(R.layout.corr_value_text1, container);
            txtValue=(AutoCompleteTextView) view.findViewById(R.id.txtValue);
            txtValue.setText(valueString);
            if (!AppHelper.CorrValueTexthintText.isEmpty())
        	txtValue.setHint(AppHelper.CorrValueTexthintText);

            //автодополнение используем
            distinctValues=new ArrayList<String>();

			// Suggestions are loaded only for text updates, CSV export, and renaming a database or
			// a field. Each case reads the distinct values of a single column, sorted.
			if (wait_for==Constants.WAIT_FOR_DATA_UPDATE_VALUE_TEXT || wait_for==Constants.WAIT_FOR_DATA_EXPORT_CSV || AppHelper.CorrValueTextcorrNameDb || AppHelper.CorrValueTextcorrNameField) {

					StringBuilder sql = new StringBuilder();
					sql.append("SELECT DISTINCT ");

					if (AppHelper.CorrValueTextcorrNameDb) {
						sql.append("name_rus FROM dbs ");
						sql.append(" ORDER BY name_rus");

					} else if (AppHelper.CorrValueTextcorrNameField) {
						sql.append("column_rus_name FROM structure ");
						sql.append(" ORDER BY column_rus_name");
					} else {
						// In the default case, the suggestions are the distinct values of the
						// edited column, limited to rows of the current database and the current
						// for_value_number.
						sql.append(column_name);
						sql.append(" FROM data1 ");
						sql.append(" where dbs_id=");
						sql.append(String.valueOf(AppHelper.dbs_id));
						sql.append(" and for_value_number=");
						sql.append(String.valueOf(AppHelper.CorrValueText_for_value_number));
						sql.append(" ORDER BY ");
						sql.append(column_name);
						sql.append("u");
					}
					
					DBAdapter db=null;
			        Cursor cursor=null;
			        //используем локальную конструкцию, для закрытия базы данных во всех случаях, чтобы не было ошибок и перечисления курсора
			        try {
			        db=new DBAdapter(getActivity());
			        db.open();
					cursor = db.getCustomCursor(sql.toString());
					if (cursor!=null)
						{
						// Only the first column of each row is read; DISTINCT in the query already
						// removed duplicate rows.
						for (int i = 0; i < cursor.getCount(); i++) {
							cursor.moveToPosition(i);
							distinctValues.add(cursor.getString(0));
							}
						}

					ArrayAdapter<String> adapter1 =
							new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line,
									distinctValues);

					// устанавливаем адаптер
					txtValue.setThreshold(2);
					txtValue.setAdapter(adapter1);
				}
			        catch(Exception ex)
			        {

			        }
			        finally {
			        	
			        			   if (cursor!=null && !cursor.isClosed())
			        				   cursor.close();

			        			   
			        			   if (db!=null)
			        			   {
			        			   		db.close();
			        			   }

					}
				}
    		}
    	else
    	{
    		view = inflater.inflate(R.layout.corr_value_text2, container);
    		//популяем старыми значениями поля ввода
    		etValue=(EditText) view.findViewById(R.id.etValue);
    		//убираю нулевое значение если это число
    		// A zero such as "0.00" shows empty; any other text, empty or not a number, shows as is.
    		if (startCorrValueTextFor==Constants.START_CORR_VALUE_TEXT_FOR_REAL
							&& valueString.trim().matches("[-+]?0*\\.?0*"))
			etValue.setText("");
    		else
    		etValue.setText(valueString);
    		if (!AppHelper.CorrValueTexthintText.isEmpty())
    			etValue.setHint(AppHelper.CorrValueTexthintText);

    	}
        
		
		// Both branches map the value kind to a keyboard type in the same way. Any unlisted kind
		// falls back to plain text. The CSV export and import kinds also replace the prefilled
		// text with a default file name.
		if (AppHelper.CorrValueTextsetAutoComplete)
		{
			if (startCorrValueTextFor==Constants.START_CORR_VALUE_TEXT_FOR_PHONE_NUMBER)
	    		{
				//Number
		    	txtValue.setInputType(InputType.TYPE_CLASS_PHONE);


	    		}
	    	else
				if (startCorrValueTextFor==Constants.START_CORR_VALUE_TEXT_FOR_INTEGER)
					{
			    	
			    	txtValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
					}
				else
					if (startCorrValueTextFor==Constants.START_CORR_VALUE_TEXT_FOR_REAL)
						{
				    	//Дробные
						
				    	txtValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED );
						
						}
					else
						if (startCorrValueTextFor==Constants.START_CORR_VALUE_TEXT_FOR_WEB_SITE)
						{
						txtValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);
							
						}
						else
							if (startCorrValueTextFor==Constants.START_CORR_VALUE_TEXT_FOR_EMAIL)
								{
								//Email Address
								
								txtValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
								
								}
							else
								if (startCorrValueTextFor==Constants.START_CORR_NAME_FILE_CSV_FOR_EXPORT)
									{
									txtValue.setInputType(InputType.TYPE_CLASS_TEXT);
									
									txtValue.setText("export.csv");
									}
								else								
									if (startCorrValueTextFor==Constants.START_CORR_NAME_FILE_CSV_FOR_IMPORT)
									{
									txtValue.setInputType(InputType.TYPE_CLASS_TEXT);
									
									txtValue.setText("import.csv");
									}
				    			else	
				    	
							{
						txtValue.setInputType(InputType.TYPE_CLASS_TEXT);
							}
				
		txtValue.requestFocus();
		}
		else
		{
			// In the EditText branch, website text and the plain-text fallback allow several
			// lines; every other kind is forced to a single line.
			if (startCorrValueTextFor==Constants.START_CORR_VALUE_TEXT_FOR_PHONE_NUMBER)
    		{
			//Number
			etValue.setSingleLine(true);
			etValue.setInputType(InputType.TYPE_CLASS_PHONE);

    		}
    	else
			if (startCorrValueTextFor==Constants.START_CORR_VALUE_TEXT_FOR_INTEGER)
				{
		    	etValue.setSingleLine(true);
		    	etValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
				}
			else
				if (startCorrValueTextFor==Constants.START_CORR_VALUE_TEXT_FOR_REAL)
					{
					//Дробные
					etValue.setSingleLine(true);
					etValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED );
					}
				else
					if (startCorrValueTextFor==Constants.START_CORR_VALUE_TEXT_FOR_WEB_SITE)
					{
						etValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
					}
					else
						if (startCorrValueTextFor==Constants.START_CORR_VALUE_TEXT_FOR_EMAIL)
							{
							//Email Address

							etValue.setSingleLine(true);
							etValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

							}
						else
							if (startCorrValueTextFor==Constants.START_CORR_NAME_FILE_CSV_FOR_EXPORT)
								{
								//Save as
								etValue.setSingleLine(true);
								etValue.setInputType(InputType.TYPE_CLASS_TEXT);
								
								etValue.setText("export.csv");
								}
							else								
								if (startCorrValueTextFor==Constants.START_CORR_NAME_FILE_CSV_FOR_IMPORT)
									{
									//Import as
									etValue.setSingleLine(true);
									etValue.setInputType(InputType.TYPE_CLASS_TEXT);
									
									etValue.setText("import.csv");
									}
			    			else	
						{
						//Строка
					etValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
						}
			
		etValue.requestFocus();
			
		}
    	// The title is set here whatever CorrValueTextshowTitle says.
    	getDialog().setTitle(AppHelper.CorrValueTextdialogTitle);
        //показываем программную клавиатуру
    	getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
      
        Button btnSave = (Button) view.findViewById(R.id.btnSave1);
        // Validates the trimmed text for the current value kind. On a parse or email error it
        // shows a toast and returns, so the dialog stays open with the input unchanged. Empty text
        // skips all checks and is accepted.
        btnSave.setOnClickListener(new View.OnClickListener() {
      	  @Override
            public void onClick(View view) {
      		  String sValue;
      		  
      		  if (AppHelper.CorrValueTextsetAutoComplete)   
      		  sValue=txtValue.getText().toString().trim();         
      		  else
      		  sValue=etValue.getText().toString().trim();
      		  
      		  // Example: "123" gives valueLong 123. "12.5" or a number outside the long range
      		  // throws NumberFormatException and keeps the dialog open.
      		  if (startCorrValueTextFor==Constants.START_CORR_VALUE_TEXT_FOR_INTEGER)
      		  {
      			if (sValue.length()>0)
      				{
      				try
      				{
	      			long num=Long.parseLong(sValue);
	      			valueLong=num;  
      				}
      				catch (NumberFormatException e) {
      	        		Toast.makeText(getActivity(), getResources().getString(R.string.wrongNumberFormat), Toast.LENGTH_LONG).show();
      	        		return;
      	        	}
      				}
      		  }
      		  else
      		  if (startCorrValueTextFor==Constants.START_CORR_VALUE_TEXT_FOR_REAL)
        		  {
        			if (sValue.length()>0)
        				{
        				double num;
        				try
        				{
        					num=Double.parseDouble(sValue);
        	      			valueDouble=num;  
        				}
        				catch (NumberFormatException e) {
        	        		Toast.makeText(getActivity(), getResources().getString(R.string.wrongNumberFormat), Toast.LENGTH_LONG).show();
        	        		return;
        	        	}
        				// The field is rewritten with the number formatted to the column
        				// precision, because CancelDialog publishes the field text and not the
        				// trimmed sValue.
        				if (AppHelper.CorrValueTextsetAutoComplete)
        				{
                    	  txtValue.setText(SomeUsefulFunctions.doubleToStringWithPrecision(num, AppHelper.correctedCell_column_precision));                    	          
        				}
        				else
        				{
                    	   etValue.setText(SomeUsefulFunctions.doubleToStringWithPrecision(num, AppHelper.correctedCell_column_precision));                    	       
        				}
        				}
        		  }
      		  else
      			  if (startCorrValueTextFor==Constants.START_CORR_VALUE_TEXT_FOR_EMAIL)
        		  {
      				//Email Address
        			if (sValue.length()>0)
        				{
        				// The address is checked against the platform's EMAIL_ADDRESS pattern;
        				// only non-empty text is checked.
        				Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        				if (!emailPattern.matcher(sValue).matches())
        				{
        					Toast.makeText(getActivity(), getResources().getString(R.string.wrongEmailAddress), Toast.LENGTH_LONG).show();
        	        		return;	
        				}
        				}
        		  }
      			  else
      				if (startCorrValueTextFor==Constants.START_CORR_VALUE_TEXT_FOR_WEB_SITE)
	        		  {
	        			if (sValue.length()>0)
	        				{
	        				
	        				}
	        		  }
      			
      		  // The flag has to be set before CancelDialog, because the listener it calls reads it
      		  // to decide whether to store the value.
      		  AppHelper.CorrValueTextToSave=true;
      		  CancelDialog();
        }
        });
        
        Button btnCancel = (Button) view.findViewById(R.id.btnCancel1);
        // Cancel also clears batch updating and still goes through CancelDialog, so the activity
        // is notified and the field's current text is published, with CorrValueTextToSave false.
        btnCancel.setOnClickListener(new View.OnClickListener() {
      	  @Override
            public void onClick(View view) {
        	  AppHelper.CorrValueTextToSave=false;
        	  //сбрасываем режим пакетного изменения
        	  AppHelper.batchUpdating=false;

          	CancelDialog();
        }
        });
        
      //Send string value
        Button btnSend = (Button) view.findViewById(R.id.btnSend);
        // Shares the field's current, untrimmed text as plain text, with the dialog title as the
        // subject, through whichever app the system offers.
        btnSend.setOnClickListener(new View.OnClickListener() {
      	  @Override
            public void onClick(View view) {
        	  
        	Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            String sText=(AppHelper.CorrValueTextsetAutoComplete) ? txtValue.getText().toString() : etValue.getText().toString();
            sendIntent.putExtra(Intent.EXTRA_TEXT, sText);
            sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, AppHelper.CorrValueTextdialogTitle);
            startActivity(sendIntent);  

        }
        });
        //Send string value end
        
      //delete string value
        Button btnDel = (Button) view.findViewById(R.id.btnDel);
        // Only clears the field; nothing is published until Save or Cancel.
        btnDel.setOnClickListener(new View.OnClickListener() {
      	  @Override
            public void onClick(View view) {
      	if (AppHelper.CorrValueTextsetAutoComplete)
      		txtValue.setText("");
      	else
      	      		etValue.setText("");
        }
        });
        //delete string value end
        
      //copy to clipboard string value
        Button btnCopy = (Button) view.findViewById(R.id.btnCopy);
        // Copies the field text under the label "Clip"; an empty field copies nothing and shows a
        // toast instead.
        btnCopy.setOnClickListener(new View.OnClickListener() {
    		String CopyText;			
    		@Override
    		  public void onClick(View view) {
    			
    			  CopyText = (AppHelper.CorrValueTextsetAutoComplete) ? txtValue.getText().toString() : etValue.getText().toString();     
    			  if (CopyText.length()!=0)
    			  {
    		      ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE); 
    		      ClipData clip = ClipData.newPlainText("Clip", CopyText);
    		      Toast.makeText(getActivity(), getResources().getString(R.string.textCopiedClipboard), Toast.LENGTH_SHORT).show();
    		      clipboard.setPrimaryClip(clip);
    		      	
    			  }
    			  else
    			  {
    			  Toast.makeText(getActivity(), getString(R.string.nothingToCopy), Toast.LENGTH_SHORT).show();
    		      }
    		       }
    		  });
        //copy to clipboard string value end
        
      // paste from clipboard string value
        Button btnPaste = (Button) view.findViewById(R.id.btnPaste);
        // When the clipboard has no primary clip, the field is left as it is and a toast says
        // there is nothing to paste.
        btnPaste.setOnClickListener(new View.OnClickListener() {
    		String pasteText;			
    		@Override
    		  public void onClick(View view) {
    			
    			ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
    			//only get a single item from the clip
    			if (clipboard.hasPrimaryClip()) {
    			    ClipData clip = clipboard.getPrimaryClip();
    			    // Only the first clip item is used, and its text (a URI or intent item gives its
    			    // text form) is appended to the end of the field instead of replacing it.
    			    ClipData.Item item = clip.getItemAt(0);
    			    pasteText = item.coerceToText(getActivity()).toString();   			    
                   	  //получили значение из клипборда- добавим его в конец строки в поле с возможностью редактирования
    			    if (AppHelper.CorrValueTextsetAutoComplete)
                	txtValue.setText(txtValue.getText().toString() +  pasteText);
    			    else
                  	etValue.setText(etValue.getText().toString() + pasteText);
    			}
    			else 
    			{
    				Toast.makeText(getActivity(), getString(R.string.nothingToPaste), Toast.LENGTH_SHORT).show();
    			}
    			
    			
    		       }
    		  });
        // paste from clipboard string value end
        
        return view;
    }
    
/**
 * Publishes the field text untrimmed, plus the last parsed long and double, then notifies the host
 * activity and dismisses. Both Save and Cancel route through here, so every close path except a
 * system dismissal reaches the listener.
 */
private void CancelDialog()
	{
	   if(AppHelper.CorrValueTextsetAutoComplete)   
	      AppHelper.CorrValueTextNewStringValue=txtValue.getText().toString();         
		  else
		  AppHelper.CorrValueTextNewStringValue=etValue.getText().toString();
		  AppHelper.CorrValueTextNewLongValue=valueLong;
		  AppHelper.CorrValueTextNewDoubleValue=valueDouble;
		
	    // Return input text back to activity through the implemented listener
		  InputNameDialogListener listener = (InputNameDialogListener) getActivity();
    	  listener.onFinishInputDialog();
    	  dismiss();

	}

}
