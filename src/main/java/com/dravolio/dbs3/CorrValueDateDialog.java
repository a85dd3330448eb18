/*
 * Edits one date value through a DatePicker and hands the result back through AppHelper fields.
 * The picker starts from AppHelper.text1 when it parses as dd.MM.yyyy, and from today otherwise.
 * Save stores the picked date and Clear stores an empty string; both set CorrValueTextToSave and
 * call the activity's onFinishCorrValueDateDialog. Cancel leaves the save flag false and also
 * resets batchUpdating.
 */
package com.dravolio.dbs3;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CorrValueDateDialog extends DialogFragment {
	DatePicker dp;
	
	String sday;
    String smonth;
    String syear;	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
		// A window feature has to be requested before the dialog's content is set, so this comes
		// first.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		final View view = inflater.inflate(R.layout.corr_value_date, container);
		
		dp = (DatePicker) view.findViewById(R.id.datePicker1);
		// Blocks focus for the picker's inner fields, so the date changes only through the
		// picker's own controls.
		dp.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		
		Button btnSave = (Button) view.findViewById(R.id.btnSave1);
		Button btnCancel = (Button) view.findViewById(R.id.btnCancel1);
		Button btnToDay = (Button) view.findViewById(R.id.btnToDay);
		Button btnClearDate = (Button) view.findViewById(R.id.btnClearDate);
		
		// The flag stays false until Save or Clear sets it, so closing any other way reports
		// nothing to save.
		AppHelper.CorrValueTextToSave = false;
		
		String sDate=AppHelper.text1;
		boolean isOk=true;
		
		DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
		try {
		  Date startDate = df.parse(sDate);
		  String newDateString = df.format(startDate);
		  System.out.println(newDateString);
		  // A parsed date such as 5.3.2021 is taken in its two-digit form, 05.03.2021.
		  sDate = newDateString;
		} catch (ParseException e) {
			isOk=false;
		}

		// fall back to today's date when the current value is not a valid date
		if(!isOk){
			sDate=new SimpleDateFormat("dd.MM.yyyy").format(new Date());
	    }

		// Fixed positions of dd.MM.yyyy: day at 0-1, month at 3-4, year at 6-9.
		sday=sDate.substring(0,2);
	    smonth=sDate.substring(3,5);
	    syear=sDate.substring(6,10);

			int day = Integer.parseInt(sday);
    		int month = Integer.parseInt(smonth);
    		int year = Integer.parseInt(syear);
    		// DatePicker months are zero-based: "05.03.2021" gives init(2021, 2, 5).
    		dp.init(year, month - 1, day, null);
		
		
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				int nyear = dp.getYear();
		        int nmonthOfYear =  dp.getMonth();
		        int ndayOfMonth = dp.getDayOfMonth();
		        
		        syear = String.valueOf(nyear);
		        // The picker's zero-based month is shifted back and both parts are zero-padded, so
		        // 5 March gives month "03" and day "05".
		        smonth = String.valueOf(nmonthOfYear+1);
		        if(nmonthOfYear+1<10){
		        	smonth="0"+smonth;
		        }
		        sday = String.valueOf(ndayOfMonth);
		        if(ndayOfMonth<10){
		        	sday="0"+sday;
		        }
		        
		        AppHelper.CorrValueTextToSave = true;
		        // From a filter the value is stored as yyyyMMdd, e.g. 20210305; elsewhere as
		        // dd.MM.yyyy, e.g. 05.03.2021.
		        if(AppHelper.corrValueDateRunFromFilter){
		        	AppHelper.CorrValueTextNewStringValue = syear+smonth+sday;
		        }else{
		        	AppHelper.CorrValueTextNewStringValue = sday+"."+smonth+"."+syear;
		        }
				
		        CorrValueDateDialogListener activity = (CorrValueDateDialogListener) getActivity();
		        activity.onFinishCorrValueDateDialog();

				CancelDialog();
			}

		});
		
		btnClearDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				AppHelper.CorrValueTextToSave = true;
				// An empty string with the save flag set stands for a cleared date.
				AppHelper.CorrValueTextNewStringValue = "";

		        CorrValueDateDialogListener activity = (CorrValueDateDialogListener) getActivity();
		        activity.onFinishCorrValueDateDialog();

				CancelDialog();

			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				AppHelper.CorrValueTextToSave = false;
				AppHelper.batchUpdating = false;
				CancelDialog();

			}
		});
		
		btnToDay.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	String sdate=new SimpleDateFormat("dd.MM.yyyy").format(new Date());
               
		    	sday=sdate.substring(0,2);
	    	    smonth=sdate.substring(3,5);
	    	    syear=sdate.substring(6,10);
    			
    			int day = Integer.parseInt(sday);
        		int month = Integer.parseInt(smonth);
        		int year = Integer.parseInt(syear);
           		// Moves the picker to today without saving; the user still has to press Save.
           		dp.updateDate(year, month - 1, day);
           		dp.setEnabled(true);
		    }
		});
		
		return view;
}
	
	private void CancelDialog() {
		this.dismiss();
	}	
	
	public interface CorrValueDateDialogListener {
        public void onFinishCorrValueDateDialog();
    }
	
}
