/*
 * An ArrayAdapter of ItemForSelectedAdapter rows that tracks one highlighted position. getView
 * shows each item's toString(), painting the highlighted row cyan with red text and every other
 * row white with black text.
 */
package com.dravolio.dbs3;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class SelectedAdapter extends ArrayAdapter {
	
	 /**
	  * -1 means no row is highlighted. getSelectedPosition returns it as stored, so callers must
	  * set a valid position before using it with getItem.
	  */
	 private int selectedPos = -1;
	 int resource;
	 
	 public SelectedAdapter(Context context, int _resource, List<ItemForSelectedAdapter> items) {
	      super(context, _resource, items);
	      resource = _resource;
	  }
	 
	 public void setSelectedPosition(int pos){
		      selectedPos = pos;
		      notifyDataSetChanged();
	 } 
	
	 public int getSelectedPosition(){
		      return selectedPos;
	 }
	 
	 @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	   View v = convertView;
	    

	   ItemForSelectedAdapter p = (ItemForSelectedAdapter)getItem(position);

	   if (convertView == null) {
		    LayoutInflater vi = 
		    		(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        v = vi.inflate(R.layout.selected_row, null);        
	   }
	  
	   TextView tt = (TextView) v.findViewById(R.id.txtItem);
	   
	   if (selectedPos == position){
		     tt.setBackgroundColor(Color.CYAN);
		     tt.setTextColor(Color.RED);
		}
		else{
		     tt.setBackgroundColor(Color.WHITE);
		     tt.setTextColor(Color.BLACK);
		}
	   				    
	   tt.setText(p.toString());
	   
	   return v;
	  }

}
