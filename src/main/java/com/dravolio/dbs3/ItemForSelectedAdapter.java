/*
 * Holds one row for a selectable list: a title plus two optional long values and two optional
 * string values. Each constructor fills the values it does not take with 0 or "", and toString
 * returns only the title, so a view that renders the object as text shows the title.
 */
package com.dravolio.dbs3;

public class ItemForSelectedAdapter 
{
	public String itemTitle = ""; // title item
	public String itemStringValue = ""; // string value of item 
	public String itemStringValue1 = ""; // second string value of item
	public long itemLongValue = 0; // long value of item 
	public long itemLongValue1 = 0; // second long value of item
 
   public ItemForSelectedAdapter(String ptitle, long plongvalue)
   {
	   this.itemTitle = ptitle;
	   this.itemLongValue = plongvalue;
	   this.itemStringValue = "";
	   this.itemLongValue1 = 0;
	   this.itemStringValue1 = "";
   }
   
   public ItemForSelectedAdapter(String ptitle, long plongvalue, String pstringvalue)
   {
	   this.itemTitle = ptitle;
	   this.itemLongValue = plongvalue;
	   this.itemStringValue = pstringvalue;
	   this.itemLongValue1 = 0;
	   this.itemStringValue1 = "";
   }

   public ItemForSelectedAdapter(String ptitle, long plongvalue, String pstringvalue, long plongvalue1)
   {
	   this.itemTitle = ptitle;
	   this.itemLongValue = plongvalue;
	   this.itemStringValue = pstringvalue;
	   this.itemLongValue1 = plongvalue1;
	   this.itemStringValue1 = "";
   }

   public ItemForSelectedAdapter(String ptitle, long plongvalue, String pstringvalue, long plongvalue1, String pstringvalue1)
   {
	   this.itemTitle = ptitle;
	   this.itemLongValue = plongvalue;
	   this.itemStringValue = pstringvalue;
	   this.itemLongValue1 = plongvalue1;
	   this.itemStringValue1 = pstringvalue1;
   }
   
   /**
    * Only itemTitle is used for display; the long and string values ride along for the code that
    * handles the chosen item.
    */
   @Override
    public String  toString(){
        return itemTitle;
    }
	
}
