/*
 * Holds the state one database screen needs in fourteen package-private fields, all filled from
 * the single constructor's arguments in declaration order; other classes in the package read or
 * change them directly.
 */
package com.dravolio.dbs3;

public class WorkSpaceForDb {

    long dbsId                  = 0;
    String dataBaseRusName      = "";
    long for_value_number       = 0;
    long correctedCell_dataId   = 0;
    String correctedCell_column_name = "";
    String correctedCell_guid   = "";
    boolean show_all            = false;
    String guid_main_row        = "";
    String rusNameParentField   = "";

    int nRowForCorrPicture      = 0;
    int nRowForCorrPicture1     = 0;

    /**
     * Because the only constructor assigns every field, these defaults ("value01", "ASC", 0) never
     * survive construction; a caller passing null leaves the field null, not "".
     */
    String column_sort_name     = "value01";
    String column_sort_asc      = "ASC";
    long column_sort_type       = 0;

    /**
     * Arguments are stored as given, with no checks or copies; several neighbours share a type
     * (two ints, three Strings in a row), so swapping them compiles silently and just mislabels
     * state.
     */
    public WorkSpaceForDb(long p_dbsId,
                          String p_dataBaseRusName,
                          long p_for_value_number,
                          long p_correctedCell_dataId,
                          String p_correctedCell_column_name,
                          String p_correctedCell_guid,
                          boolean p_show_all,
                          String p_guid_main_row,
                          String p_rusNameParentField,
                          int p_nRowForCorrPicture,
                          int p_nRowForCorrPicture1,

                          String p_column_sort_name,
                          String p_column_sort_asc,
                          long p_column_sort_type
    ){
        dbsId                   = p_dbsId;
        dataBaseRusName         = p_dataBaseRusName;
        for_value_number        = p_for_value_number;
        correctedCell_dataId    = p_correctedCell_dataId;
        correctedCell_column_name = p_correctedCell_column_name;
        correctedCell_guid      = p_correctedCell_guid;
        show_all                = p_show_all;
        guid_main_row           = p_guid_main_row;
        rusNameParentField      = p_rusNameParentField;

        nRowForCorrPicture = p_nRowForCorrPicture;
        nRowForCorrPicture1= p_nRowForCorrPicture1;

        column_sort_name = p_column_sort_name;
        column_sort_asc = p_column_sort_asc;
        column_sort_type = p_column_sort_type;
    }

}
