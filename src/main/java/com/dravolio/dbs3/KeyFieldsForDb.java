/*
 * Pairs the string name_rus with the long for_value_number, set once through the constructor.
 */
package com.dravolio.dbs3;

public class KeyFieldsForDb {
	String name_rus;
	long for_value_number;
	
	public KeyFieldsForDb(String pname_rus, long pfor_value_number){
        this.name_rus = pname_rus;
        this.for_value_number = pfor_value_number;
        }
	
}
