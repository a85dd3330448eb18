/*
 * Button that carries per-cell data in public fields, such as data id, column type and name, and
 * spare boolean, string, integer and double slots, which callers set and read directly. Each of
 * the three constructors applies the same look after the base constructor runs: no forced
 * capitals, a normal typeface, and the padding set again to its current values.
 */
package com.dravolio.dbs3;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class mdbButton extends Button {

    public long DataId;
    public long column_type;
    public long column_precision;
    public String column_rus_name;
    public String column_name;

    public long column_autocomplete;

    public boolean dataBoolean_1 = false;
    public boolean dataBoolean_2 = false;
    public String dataString_1 = "";
    public String dataString_2 = "";
    public long dataInt_1 = 0;
    public long dataInt_2 = 0;
    public double dataDouble = 0;
    /**
     * Grid position of the button; both start at 0, so a button never given a position reads as
     * row 0, column 0.
     */
    public int nRow;
    public int nCol;
    public int DbStructureIndex = 0;

    public mdbButton(Context context) {
        super(context);
        setAllCaps(false);    // <<==== убрать капслок
        setTypeface(null, Typeface.NORMAL); // <<==== сделать обычный шрифт
        // Sets the padding to the values it already has, so the padding from the base class and
        // style stays unchanged.
        setPadding(this.getPaddingLeft(),this.getPaddingTop(),this.getPaddingRight(),this.getPaddingBottom());
    }

    /**
     * Constructor Android uses when the button is inflated from an XML layout.
     */
    public mdbButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAllCaps(false);    // <<==== убрать капслок
        setTypeface(null, Typeface.NORMAL); // <<==== сделать обычный шрифт
        setPadding(this.getPaddingLeft(),this.getPaddingTop(),this.getPaddingRight(),this.getPaddingBottom());
    }

    public mdbButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setAllCaps(false);    // <<==== убрать капслок
        setTypeface(null, Typeface.NORMAL); // <<==== сделать обычный шрифт
        setPadding(this.getPaddingLeft(),this.getPaddingTop(),this.getPaddingRight(),this.getPaddingBottom());
    }

}
