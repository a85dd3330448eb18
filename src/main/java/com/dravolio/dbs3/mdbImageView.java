/*
 * ImageView that carries a data id, column names, guid and index in public fields set directly by
 * callers.
 */
package com.dravolio.dbs3;

import android.content.Context;
import android.widget.ImageView;

public class mdbImageView extends ImageView {

    public long DataId;
    public String column_name;
    public String column_rus_name;
    public String guid;
    public boolean dataBoolean_2 = false;
    public int DbStructureIndex = 0;

    /**
     * With only this constructor, the view is built in code, not inflated from XML.
     */
    public mdbImageView(Context context) {
        super(context);
    }

}
