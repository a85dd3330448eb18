/*
 * Groups the keys that identify one record: a guid string and the longs dbs_id, for_value_number
 * and data_id. It can also carry an optional display string, valueFirstVisibleColumn.
 */
package com.dravolio.dbs3;

public class KeyFieldsForRecord {
	String guid = "";
	String valueFirstVisibleColumn = "";
	long dbs_id = 0;
	long for_value_number = 0;
	long data_id = 0;
	
	/**
	 * This constructor leaves valueFirstVisibleColumn as an empty string.
	 */
	public KeyFieldsForRecord(String pguid, long pdbs_id, long pfor_value_number, long pdata_id) {
		this.guid = pguid;
		this.dbs_id = pdbs_id;
		this.for_value_number = pfor_value_number;
		this.data_id = pdata_id;
		this.valueFirstVisibleColumn = "";
	}

	public KeyFieldsForRecord(String pguid, long pdbs_id, long pfor_value_number, long pdata_id, String pvalueFirstVisibleColumn) {
		this.guid = pguid;
		this.dbs_id = pdbs_id;
		this.for_value_number = pfor_value_number;
		this.data_id = pdata_id;
		this.valueFirstVisibleColumn = pvalueFirstVisibleColumn;
	}
	
}
