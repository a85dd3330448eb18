/*
 * Static helpers that build photo file names and zero-padded column names, format coordinates and
 * doubles as fixed-width text, recognise two date layouts, turn per-column filter settings into
 * SQL WHERE fragments, request Android runtime permissions and load a stored photo into an
 * ImageView. createSqlWhere walks AppHelper.DbStructure and, depending on AppHelper.filterForAnal,
 * asks either the normal or the analytics per-column builder for a fragment. Every condition a
 * builder emits starts with " and ", so the joined result is either empty or ready to follow an
 * existing condition. readImageFromFileToImageView names its file through createNamePhotoFile1 and
 * leaves that name in AppHelper.nameFile as shared state.
 */
package com.dravolio.dbs3;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.ActivityCompat;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class SomeUsefulFunctions {
    /**
     * Pads dbs_id on the left with zeros to at least three digits, then joins "photo", the padded
     * id, data_id unpadded, column_name without its first five characters, and ".jpg". Example:
     * ids 7 and 42 with "value03" give "photo0074203.jpg". Ids longer than three digits are kept
     * whole. A column_name shorter than five characters makes substring throw.
     */
    public static String createNamePhotoFile(long dbs_id, long data_id, String column_name) {
        StringBuilder sb = new StringBuilder();
        String sPlanId = String.valueOf(dbs_id);
        String sDataId = String.valueOf(data_id);

        int len = sPlanId.length();
        for (int i=1;i<=3-len;i++) {
            sb.append("0");
        }
        sb.append(sPlanId);
        sPlanId = sb.toString();

        // The same builder is reused for the name, so it is emptied here; otherwise the padded id
        // would appear twice.
        sb.delete(0, sb.length());
        sb.append("photo");
        sb.append(sPlanId);
        sb.append(sDataId);
        sb.append(column_name.substring(5));
        sb.append(".jpg");

        return sb.toString();
    }

    /**
     * Produces "value" plus the number padded to two digits, e.g. 3 gives "value03" and 123 gives
     * "value123". The five-letter prefix is what the photo-name helpers strip with substring(5).
     */
    public static String createColumnName(int number) {
        return "value" + convertLongToString(number,2);
    }

    /**
     * Example: guid "abc" with column "value03" gives "photo_abc_03.jpg". The column name needs at
     * least five characters, as in createNamePhotoFile.
     */
    public static String createNamePhotoFile1(String guid, String column_name) {
        return "photo_"+guid+"_"+column_name.substring(5)+".jpg";
    }

    /**
     * Left-pads the decimal text of num with zeros up to len_num characters, e.g. (7, 3) gives
     * "007". Numbers already len_num long or longer come back unchanged, and a zero or negative
     * len_num adds no padding.
     */
    public static String convertLongToString(long num, int len_num) {
        String sNum = String.valueOf(num);
        int len = sNum.length();
        StringBuilder sb = new StringBuilder();
        for (int i=1;i<=len_num-len;i++) {
            sb.append("0");
        }
        sb.append(sNum);
        return sb.toString();

    }

    /**
     * Joins latitude and longitude into one 40-character string, each field left-aligned and
     * padded with spaces to 20. Example: "55.75" and "37.61" give "55.75", 15 spaces, "37.61", 15
     * spaces. The caller's text is stored, not a reformatted double. An empty string is returned
     * when either value fails to parse (a null also lands in the catch) or falls outside
     * -180..180.
     */
    public static String createValueLocation(String sLatitude, String sLongitude){
        String sResult = "";
        StringBuilder sb = new StringBuilder();

        double dLatitude = 0;
        double dLongitude = 0;
        boolean IsSuccess = true;
        try {
            dLatitude = Double.parseDouble(sLatitude);
            dLongitude = Double.parseDouble(sLongitude);
        } catch (Exception e) {
            IsSuccess = false;
        }
        if (!IsSuccess) return sResult;

        if ((dLatitude < -180) || (dLatitude > 180)) return sResult;
        if ((dLongitude < -180) || (dLongitude > 180))  return sResult;

        // Truncation comes after parsing and range checks, so an over-long value can be stored as
        // a shorter prefix of the number that was checked. The 20-character cut keeps the second
        // field starting at position 20.
        if (sLatitude.length()>20) sLatitude = sLatitude.substring(0,20);
        if (sLongitude.length()>20) sLongitude = sLongitude.substring(0,20);

        sb.append(sLatitude);
        int len = sLatitude.length();
        for (int i=1;i<=20-len;i++) {
            sb.append(" ");
        }

        sb.append(sLongitude);
        len = sLongitude.length();
        for (int i=1;i<=20-len;i++) {
            sb.append(" ");
        }
        sResult = sb.toString();
        return sResult;
    }

    /**
     * Formats with the default locale, so locales that use a decimal comma are normalised to a
     * dot. Without a grouping flag the comma can only be the decimal separator. Example: 3.14159
     * with precision 2 gives "3.14". A negative precision skips formatting and returns an empty
     * string.
     */
    public static String doubleToStringWithPrecision(double dValue, long dPrecision) {
        String sValue = "";
        if (dPrecision>=0) {
            sValue = String.format("%." + String.valueOf(dPrecision).trim() + "f", dValue);
            sValue = sValue.replace(',', '.');
        }
        return sValue;
    }

    /**
     * Left-pads the formatted number with zeros to sumlength characters, e.g. 3.5 with precision 1
     * and length 6 gives "0003.5". A negative precision yields an empty string first, so the
     * result is sumlength zeros.
     */
    public static String doubleToStringWithPrecisionAndLegth(double dValue, long dPrecision, int sumlength) {
        String sValue = doubleToStringWithPrecision(dValue, dPrecision);
        int len = sValue.length();
        StringBuilder sb = new StringBuilder();
        for (int i=1;i<=sumlength-len;i++) {
            sb.append("0");
        }
        sb.append(sValue);
        return sb.toString();
    }

    /**
     * Returns 1 for a text that parses as dd.MM.yyyy, 2 for MM/dd/yyyy, and 0 otherwise. Example:
     * "25.12.2020" gives 1, "12/25/2020" gives 2, "2020-12-25" gives 0. A null argument throws at
     * the length call.
     */
    public static byte strIsValidDate(String date_value){
        byte res = 0;
        // The exact-length check rejects short forms such as "1.1.2020", which SimpleDateFormat
        // would otherwise accept with single-digit fields.
        if (date_value.length()!=10) return 0;
        // SimpleDateFormat is lenient by default, so out-of-range day or month numbers roll over
        // instead of failing. The dotted layout is tried first, and the slash layout only runs
        // when it fails.
        SimpleDateFormat format1 = new SimpleDateFormat("dd.MM.yyyy");
        SimpleDateFormat format2 = new SimpleDateFormat("MM/dd/yyyy");
        try {
            format1.parse(date_value);
            res = 1;
        } catch (ParseException Ex) {
            res = 0;
        }
        if (res == 0)
        {
            try {
                format2.parse(date_value);
                res = 2;
            } catch (ParseException Ex) {
                res = 0;
            }
        }
        return res;
    }

    /**
     * Builds the WHERE conditions for one column from its column_where_* settings and returns them
     * as text, or an empty string when nothing is set. The column reference gets "d1." for a
     * non-main plan table, "d0." when isOpenCurrentParentPlan is also set, and no prefix
     * otherwise. Date filters treat the stored text as eight characters: four year digits, then
     * two month digits, then two day digits. The substr offsets follow that layout.
     */
    public static String createSqlWhereForOneColumn(boolean isMainTable, boolean isPlan,
                                                    DbDescrColumn dbDescrColumn, boolean isOpenCurrentParentPlan) {
        StringBuilder whereForOneColumn = new StringBuilder();
        boolean setDateNotEmpty = false;
        // Each of the day, month and year parts is emitted only when its sign is non-blank and its
        // value is above zero, so a value of 0 switches that part off.
        if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_DATE) {
            if ((dbDescrColumn.column_where_date_day_sign.trim().length() > 0) && (dbDescrColumn.column_where_date_day_value > 0)) {
                // setDateNotEmpty makes the length(...)=8 guard appear once, however many date
                // parts are set. It also keeps blank or malformed dates out before substr is cast
                // to an integer.
                if (!setDateNotEmpty) {
                    whereForOneColumn.append(" and ");
                    whereForOneColumn.append("length(trim(");
                    if (!isMainTable && isPlan && !isOpenCurrentParentPlan)
                        whereForOneColumn.append("d1.");
                    if (!isMainTable && isPlan && isOpenCurrentParentPlan)
                        whereForOneColumn.append("d0.");
                    whereForOneColumn.append(dbDescrColumn.column_name);
                    whereForOneColumn.append("))=8");

                    setDateNotEmpty = true;
                }

                // Example: day sign ">" with value 10 appends " and cast(substr(col,7,2) as
                // integer)>10", which compares characters 7-8 of the stored text as a number.
                whereForOneColumn.append(" and ");
                whereForOneColumn.append("cast(substr(");
                if (!isMainTable && isPlan && !isOpenCurrentParentPlan)
                    whereForOneColumn.append("d1.");
                if (!isMainTable && isPlan && isOpenCurrentParentPlan)
                    whereForOneColumn.append("d0.");
                whereForOneColumn.append(dbDescrColumn.column_name);
                whereForOneColumn.append(",7,2)");

                whereForOneColumn.append(" as integer)");
                whereForOneColumn.append(dbDescrColumn.column_where_date_day_sign);
                whereForOneColumn.append(dbDescrColumn.column_where_date_day_value);
            }
            if ((dbDescrColumn.column_where_date_month_sign.trim().length() > 0) && (dbDescrColumn.column_where_date_month_value > 0)) {
                if (!setDateNotEmpty) {
                    whereForOneColumn.append(" and ");
                    whereForOneColumn.append("length(trim(");
                    if (!isMainTable && isPlan && !isOpenCurrentParentPlan)
                        whereForOneColumn.append("d1.");
                    if (!isMainTable && isPlan && isOpenCurrentParentPlan)
                        whereForOneColumn.append("d0.");
                    whereForOneColumn.append(dbDescrColumn.column_name);
                    whereForOneColumn.append("))=8");

                    setDateNotEmpty = true;
                }

                whereForOneColumn.append(" and ");
                whereForOneColumn.append("cast(substr(");
                if (!isMainTable && isPlan && !isOpenCurrentParentPlan)
                    whereForOneColumn.append("d1.");
                if (!isMainTable && isPlan && isOpenCurrentParentPlan)
                    whereForOneColumn.append("d0.");
                whereForOneColumn.append(dbDescrColumn.column_name);
                whereForOneColumn.append(",5,2)");

                whereForOneColumn.append(" as integer)");
                whereForOneColumn.append(dbDescrColumn.column_where_date_month_sign);
                whereForOneColumn.append(dbDescrColumn.column_where_date_month_value);
            }
            if ((dbDescrColumn.column_where_date_year_sign.trim().length() > 0) && (dbDescrColumn.column_where_date_year_value > 0)) {
                if (!setDateNotEmpty) {
                    whereForOneColumn.append(" and ");
                    whereForOneColumn.append("length(trim(");
                    if (!isMainTable && isPlan && !isOpenCurrentParentPlan)
                        whereForOneColumn.append("d1.");
                    if (!isMainTable && isPlan && isOpenCurrentParentPlan)
                        whereForOneColumn.append("d0.");
                    whereForOneColumn.append(dbDescrColumn.column_name);
                    whereForOneColumn.append("))=8");
                }

                whereForOneColumn.append(" and ");
                whereForOneColumn.append("cast(substr(");
                if (!isMainTable && isPlan && !isOpenCurrentParentPlan)
                    whereForOneColumn.append("d1.");
                if (!isMainTable && isPlan && isOpenCurrentParentPlan)
                    whereForOneColumn.append("d0.");
                whereForOneColumn.append(dbDescrColumn.column_name);
                whereForOneColumn.append(",1,4)");

                whereForOneColumn.append(" as integer)");
                whereForOneColumn.append(dbDescrColumn.column_where_date_year_sign);
                whereForOneColumn.append(dbDescrColumn.column_where_date_year_value);
            }
        }

        // With an empty filter value, a date column is compared with ''. The "=" sign keeps rows
        // where the column is empty, and ">" keeps rows with any non-empty text. A number or
        // table column with "=" and an empty value (an analytics group of blank values) keeps
        // its blank rows the same way.
        if ((dbDescrColumn.column_type == Constants.TYPE_COLUMN_DATE || (dbDescrColumn.column_type == Constants.TYPE_COLUMN_INTEGER || dbDescrColumn.column_type == Constants.TYPE_COLUMN_TABLE) && "=".equals(dbDescrColumn.column_where_sign))
                && dbDescrColumn.column_where_value.length() == 0 &&
                (dbDescrColumn.column_where_sign.equalsIgnoreCase("=") || dbDescrColumn.column_where_sign.equalsIgnoreCase(">"))) {
            whereForOneColumn.append(" and ");
            if (!isMainTable && isPlan && !isOpenCurrentParentPlan)
                whereForOneColumn.append("d1.");
            if (!isMainTable && isPlan && isOpenCurrentParentPlan)
                whereForOneColumn.append("d0.");
            whereForOneColumn.append(dbDescrColumn.column_name);
            whereForOneColumn.append(dbDescrColumn.column_where_sign);
            whereForOneColumn.append("''");
        }
        // Enters the value comparison when a filter value is present. Text, web-site and phone
        // columns also enter with "=" and an empty value, so blank text can be matched. Email
        // columns are in the type list but not in that empty-"=" case.
        if (((dbDescrColumn.column_type == Constants.TYPE_COLUMN_TEXT) || (dbDescrColumn.column_type == Constants.TYPE_COLUMN_WEB_SITE) || (dbDescrColumn.column_type == Constants.TYPE_COLUMN_EMAIL) ||
                (dbDescrColumn.column_type == Constants.TYPE_COLUMN_DATE) || (dbDescrColumn.column_type == Constants.TYPE_COLUMN_PHONE_NUMBER) || (dbDescrColumn.column_type == Constants.TYPE_COLUMN_INTEGER) ||
                (dbDescrColumn.column_type == Constants.TYPE_COLUMN_CALC) || (dbDescrColumn.column_type == Constants.TYPE_COLUMN_TABLE) || (dbDescrColumn.column_type == Constants.TYPE_COLUMN_REAL)) &&
                (dbDescrColumn.column_where_value.length() > 0 ||
                        ((dbDescrColumn.column_type == Constants.TYPE_COLUMN_TEXT || dbDescrColumn.column_type == Constants.TYPE_COLUMN_WEB_SITE || dbDescrColumn.column_type == Constants.TYPE_COLUMN_PHONE_NUMBER) && "=".equals(dbDescrColumn.column_where_sign)))) {

            // Numeric and date columns need a sign to compare with. Without one, only the date
            // parts built so far are returned. This exit comes before " and " is appended, so no
            // dangling " and " is left behind.
            if (((dbDescrColumn.column_type == Constants.TYPE_COLUMN_DATE) || (dbDescrColumn.column_type == Constants.TYPE_COLUMN_INTEGER) || (dbDescrColumn.column_type == Constants.TYPE_COLUMN_CALC) || (dbDescrColumn.column_type == Constants.TYPE_COLUMN_TABLE) || (dbDescrColumn.column_type == Constants.TYPE_COLUMN_REAL)) &&
                    (dbDescrColumn.column_where_sign.trim().length() == 0)) {
                return whereForOneColumn.toString();
            }

            whereForOneColumn.append(" and ");

            // Integer, table and date columns require non-blank text, then compare its integer
            // cast with the filter value. For a date this compares the whole eight-digit text as
            // one number, so the filter value must use the same digit layout.
            if ((dbDescrColumn.column_type == Constants.TYPE_COLUMN_INTEGER) || (dbDescrColumn.column_type == Constants.TYPE_COLUMN_TABLE) || (dbDescrColumn.column_type == Constants.TYPE_COLUMN_DATE)) {
                whereForOneColumn.append("length(trim(");
                if (!isMainTable && isPlan && !isOpenCurrentParentPlan)
                    whereForOneColumn.append("d1.");
                if (!isMainTable && isPlan && isOpenCurrentParentPlan)
                    whereForOneColumn.append("d0.");
                whereForOneColumn.append(dbDescrColumn.column_name);
                whereForOneColumn.append("))>0");
                whereForOneColumn.append(" and ");
                whereForOneColumn.append("CAST(");
                if (!isMainTable && isPlan && !isOpenCurrentParentPlan)
                    whereForOneColumn.append("d1.");
                if (!isMainTable && isPlan && isOpenCurrentParentPlan)
                    whereForOneColumn.append("d0.");
                whereForOneColumn.append(dbDescrColumn.column_name);
                whereForOneColumn.append(" as integer)");
                whereForOneColumn.append(dbDescrColumn.column_where_sign);
                // sqlNumericLiteral emits a plain number when the value parses and a quoted,
                // escaped string otherwise.
                whereForOneColumn.append(sqlNumericLiteral(dbDescrColumn.column_where_value));
            } else if ((dbDescrColumn.column_type == Constants.TYPE_COLUMN_REAL) || (dbDescrColumn.column_type == Constants.TYPE_COLUMN_CALC)) {
                if (!isMainTable && isPlan && !isOpenCurrentParentPlan)
                    whereForOneColumn.append("d1.");
                if (!isMainTable && isPlan && isOpenCurrentParentPlan)
                    whereForOneColumn.append("d0.");
                whereForOneColumn.append(dbDescrColumn.column_name + "r");
                whereForOneColumn.append(dbDescrColumn.column_where_sign);
                whereForOneColumn.append(sqlNumericLiteral(dbDescrColumn.column_where_value));
            } else {
                // For text-like columns the sign is otherwise ignored. Only "=" with a blank or
                // all-space value becomes an emptiness test; any other value becomes a substring
                // match.
                boolean isEmptyValue = ((dbDescrColumn.column_type == Constants.TYPE_COLUMN_TEXT) || (dbDescrColumn.column_type == Constants.TYPE_COLUMN_WEB_SITE) || (dbDescrColumn.column_type == Constants.TYPE_COLUMN_PHONE_NUMBER)) &&
                        "=".equals(dbDescrColumn.column_where_sign) && (dbDescrColumn.column_where_value.trim().isEmpty());
                if (isEmptyValue)
                    whereForOneColumn.append("length(trim(");
                if (!isMainTable && isPlan && !isOpenCurrentParentPlan)
                    whereForOneColumn.append("d1.");
                if (!isMainTable && isPlan && isOpenCurrentParentPlan)
                    whereForOneColumn.append("d0.");
                if (isEmptyValue) {
                    whereForOneColumn.append(dbDescrColumn.column_name);
                    whereForOneColumn.append("))=0");
                } else {
                    // The match uses the column whose name has "u" appended, and it wraps the
                    // value in % on both sides. Single quotes are doubled so the value stays
                    // inside its SQL literal.
                    whereForOneColumn.append(dbDescrColumn.column_name + "u");
                    whereForOneColumn.append(" like '%");
                    whereForOneColumn.append(dbDescrColumn.column_where_value.replace("'", "''"));
                    whereForOneColumn.append("%'");
                }
            }
        } else {
            if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_BOOLEAN) { // filter "1" means filled in, anything else means empty
                // An empty filter value adds nothing, so the boolean column is left unfiltered.
                if (dbDescrColumn.column_where_value.length() > 0) {
                    whereForOneColumn.append(" and ");
                    whereForOneColumn.append("length(trim(");
                    if (!isMainTable && isPlan && !isOpenCurrentParentPlan)
                        whereForOneColumn.append("d1.");
                    if (!isMainTable && isPlan && isOpenCurrentParentPlan)
                        whereForOneColumn.append("d0.");
                    whereForOneColumn.append(dbDescrColumn.column_name);
                    whereForOneColumn.append("))");
                    if (dbDescrColumn.column_where_value.compareTo("1") == 0)
                        whereForOneColumn.append(">0");
                    else
                        whereForOneColumn.append("=0");
                }
            }
        }
        return whereForOneColumn.toString();
    }

    /**
     * Builds the same kind of fragment as createSqlWhereForOneColumn, but reads the
     * column_where_anal_* settings, and the prefix rules and date handling are the same. There are
     * three differences. The empty-value comparison with '' applies only to date columns. The main
     * comparison needs a non-empty value. Text-like columns always get a substring match, never an
     * emptiness test.
     */
    public static String createSqlWhereForOneColumnForAnal(boolean isMainTable, boolean isPlan,
                                                           DbDescrColumn dbDescrColumn, boolean isOpenCurrentParentPlan) {
        StringBuilder whereForOneColumn = new StringBuilder();
        boolean setDateNotEmpty = false;
        if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_DATE) {
            if ((dbDescrColumn.column_where_anal_date_day_sign.trim().length() > 0) && (dbDescrColumn.column_where_anal_date_day_value > 0)) {
                // As in the non-analytics builder, the length(...)=8 guard is added once before
                // the first date part that is set.
                if (!setDateNotEmpty) {
                    whereForOneColumn.append(" and ");
                    whereForOneColumn.append("length(trim(");
                    if (!isMainTable && isPlan && !isOpenCurrentParentPlan)
                        whereForOneColumn.append("d1.");
                    if (!isMainTable && isPlan && isOpenCurrentParentPlan)
                        whereForOneColumn.append("d0.");
                    whereForOneColumn.append(dbDescrColumn.column_name);
                    whereForOneColumn.append("))=8");

                    setDateNotEmpty = true;
                }

                whereForOneColumn.append(" and ");
                whereForOneColumn.append("cast(substr(");
                if (!isMainTable && isPlan && !isOpenCurrentParentPlan)
                    whereForOneColumn.append("d1.");
                if (!isMainTable && isPlan && isOpenCurrentParentPlan)
                    whereForOneColumn.append("d0.");
                whereForOneColumn.append(dbDescrColumn.column_name);
                whereForOneColumn.append(",7,2)");

                whereForOneColumn.append(" as integer)");
                whereForOneColumn.append(dbDescrColumn.column_where_anal_date_day_sign);
                whereForOneColumn.append(dbDescrColumn.column_where_anal_date_day_value);
            }
            if ((dbDescrColumn.column_where_anal_date_month_sign.trim().length() > 0) && (dbDescrColumn.column_where_anal_date_month_value > 0)) {
                if (!setDateNotEmpty) {
                    whereForOneColumn.append(" and ");
                    whereForOneColumn.append("length(trim(");
                    if (!isMainTable && isPlan && !isOpenCurrentParentPlan)
                        whereForOneColumn.append("d1.");
                    if (!isMainTable && isPlan && isOpenCurrentParentPlan)
                        whereForOneColumn.append("d0.");
                    whereForOneColumn.append(dbDescrColumn.column_name);
                    whereForOneColumn.append("))=8");

                    setDateNotEmpty = true;
                }

                whereForOneColumn.append(" and ");
                whereForOneColumn.append("cast(substr(");
                if (!isMainTable && isPlan && !isOpenCurrentParentPlan)
                    whereForOneColumn.append("d1.");
                if (!isMainTable && isPlan && isOpenCurrentParentPlan)
                    whereForOneColumn.append("d0.");
                whereForOneColumn.append(dbDescrColumn.column_name);
                whereForOneColumn.append(",5,2)");

                whereForOneColumn.append(" as integer)");
                whereForOneColumn.append(dbDescrColumn.column_where_anal_date_month_sign);
                whereForOneColumn.append(dbDescrColumn.column_where_anal_date_month_value);
            }
            if ((dbDescrColumn.column_where_anal_date_year_sign.trim().length() > 0) && (dbDescrColumn.column_where_anal_date_year_value > 0)) {
                if (!setDateNotEmpty) {
                    whereForOneColumn.append(" and ");
                    whereForOneColumn.append("length(trim(");
                    if (!isMainTable && isPlan && !isOpenCurrentParentPlan)
                        whereForOneColumn.append("d1.");
                    if (!isMainTable && isPlan && isOpenCurrentParentPlan)
                        whereForOneColumn.append("d0.");
                    whereForOneColumn.append(dbDescrColumn.column_name);
                    whereForOneColumn.append("))=8");
                }

                whereForOneColumn.append(" and ");
                whereForOneColumn.append("cast(substr(");
                if (!isMainTable && isPlan && !isOpenCurrentParentPlan)
                    whereForOneColumn.append("d1.");
                if (!isMainTable && isPlan && isOpenCurrentParentPlan)
                    whereForOneColumn.append("d0.");
                whereForOneColumn.append(dbDescrColumn.column_name);
                whereForOneColumn.append(",1,4)");

                whereForOneColumn.append(" as integer)");
                whereForOneColumn.append(dbDescrColumn.column_where_anal_date_year_sign);
                whereForOneColumn.append(dbDescrColumn.column_where_anal_date_year_value);
            }
        }

        // A date column with an empty analytics value and sign "=" keeps rows whose text is empty,
        // and ">" keeps rows with any text.
        if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_DATE && dbDescrColumn.column_where_anal_value.length() == 0 &&
                (dbDescrColumn.column_where_anal_sign.equalsIgnoreCase("=") || dbDescrColumn.column_where_anal_sign.equalsIgnoreCase(">"))) {
            whereForOneColumn.append(" and ");
            if (!isMainTable && isPlan && !isOpenCurrentParentPlan)
                whereForOneColumn.append("d1.");
            if (!isMainTable && isPlan && isOpenCurrentParentPlan)
                whereForOneColumn.append("d0.");
            whereForOneColumn.append(dbDescrColumn.column_name);
            whereForOneColumn.append(dbDescrColumn.column_where_anal_sign);
            whereForOneColumn.append("''");
        }
        if (((dbDescrColumn.column_type == Constants.TYPE_COLUMN_TEXT) || (dbDescrColumn.column_type == Constants.TYPE_COLUMN_WEB_SITE) || (dbDescrColumn.column_type == Constants.TYPE_COLUMN_EMAIL) ||
                (dbDescrColumn.column_type == Constants.TYPE_COLUMN_DATE) || (dbDescrColumn.column_type == Constants.TYPE_COLUMN_PHONE_NUMBER) || (dbDescrColumn.column_type == Constants.TYPE_COLUMN_INTEGER) ||
                (dbDescrColumn.column_type == Constants.TYPE_COLUMN_CALC) || (dbDescrColumn.column_type == Constants.TYPE_COLUMN_TABLE) || (dbDescrColumn.column_type == Constants.TYPE_COLUMN_REAL)) &&
                (dbDescrColumn.column_where_anal_value.length() > 0)) {
            // Without a sign, numeric and date columns contribute only the date parts already
            // built. The return comes before " and " is appended.
            if (((dbDescrColumn.column_type == Constants.TYPE_COLUMN_DATE) || (dbDescrColumn.column_type == Constants.TYPE_COLUMN_INTEGER) || (dbDescrColumn.column_type == Constants.TYPE_COLUMN_CALC) || (dbDescrColumn.column_type == Constants.TYPE_COLUMN_TABLE) || (dbDescrColumn.column_type == Constants.TYPE_COLUMN_REAL)) &&
                    (dbDescrColumn.column_where_anal_sign.trim().length() == 0)) {
                return whereForOneColumn.toString();
            }
            whereForOneColumn.append(" and ");
            if ((dbDescrColumn.column_type == Constants.TYPE_COLUMN_INTEGER) || (dbDescrColumn.column_type == Constants.TYPE_COLUMN_TABLE) || (dbDescrColumn.column_type == Constants.TYPE_COLUMN_DATE)) {
                whereForOneColumn.append("length(trim(");
                if (!isMainTable && isPlan && !isOpenCurrentParentPlan)
                    whereForOneColumn.append("d1.");
                if (!isMainTable && isPlan && isOpenCurrentParentPlan)
                    whereForOneColumn.append("d0.");
                whereForOneColumn.append(dbDescrColumn.column_name);
                whereForOneColumn.append("))>0");
                whereForOneColumn.append(" and ");
                whereForOneColumn.append("CAST(");
                if (!isMainTable && isPlan && !isOpenCurrentParentPlan)
                    whereForOneColumn.append("d1.");
                if (!isMainTable && isPlan && isOpenCurrentParentPlan)
                    whereForOneColumn.append("d0.");
                whereForOneColumn.append(dbDescrColumn.column_name);
                whereForOneColumn.append(" as integer)");
                whereForOneColumn.append(dbDescrColumn.column_where_anal_sign);
                // The value goes through sqlNumericLiteral, so non-numeric text ends up as a
                // quoted literal rather than raw SQL.
                whereForOneColumn.append(sqlNumericLiteral(dbDescrColumn.column_where_anal_value));
            } else if ((dbDescrColumn.column_type == Constants.TYPE_COLUMN_REAL) || (dbDescrColumn.column_type == Constants.TYPE_COLUMN_CALC)) {
                if (!isMainTable && isPlan && !isOpenCurrentParentPlan)
                    whereForOneColumn.append("d1.");
                if (!isMainTable && isPlan && isOpenCurrentParentPlan)
                    whereForOneColumn.append("d0.");
                whereForOneColumn.append(dbDescrColumn.column_name + "r");
                whereForOneColumn.append(dbDescrColumn.column_where_anal_sign);
                whereForOneColumn.append(sqlNumericLiteral(dbDescrColumn.column_where_anal_value));
            } else {
                if (!isMainTable && isPlan && !isOpenCurrentParentPlan)
                    whereForOneColumn.append("d1.");
                if (!isMainTable && isPlan && isOpenCurrentParentPlan)
                    whereForOneColumn.append("d0.");
                // The value is matched anywhere inside the "u"-suffixed column, with its single
                // quotes doubled.
                whereForOneColumn.append(dbDescrColumn.column_name + "u");
                whereForOneColumn.append(" like '%");
                whereForOneColumn.append(dbDescrColumn.column_where_anal_value.replace("'", "''"));
                whereForOneColumn.append("%'");
            }
        } else {
            if (dbDescrColumn.column_type == Constants.TYPE_COLUMN_BOOLEAN) { // filter "1" means filled in, anything else means empty
                // A boolean column adds a condition only when an analytics value is set: "1"
                // selects non-empty cells, and any other value selects empty ones.
                if (dbDescrColumn.column_where_anal_value.length() > 0) {
                    whereForOneColumn.append(" and ");
                    whereForOneColumn.append("length(trim(");
                    if (!isMainTable && isPlan && !isOpenCurrentParentPlan)
                        whereForOneColumn.append("d1.");
                    if (!isMainTable && isPlan && isOpenCurrentParentPlan)
                        whereForOneColumn.append("d0.");
                    whereForOneColumn.append(dbDescrColumn.column_name);
                    whereForOneColumn.append("))");
                    if (dbDescrColumn.column_where_anal_value.compareTo("1") == 0)
                        whereForOneColumn.append(">0");
                    else
                        whereForOneColumn.append("=0");
                }
            }
        }
        return whereForOneColumn.toString();
    }

    /**
     * Turns a filter value into an SQL literal. Trimmed text that BigDecimal accepts is written in
     * plain notation, e.g. "1e3" becomes 1000 and " 12.50 " becomes 12.50. Anything else is quoted
     * with its quotes doubled, e.g. it's becomes 'it''s'. An empty or all-space value fails to
     * parse and becomes ''.
     */
    private static String sqlNumericLiteral(String value) {
        String v = value.trim();
        try {
            return new BigDecimal(v).toPlainString();
        } catch (NumberFormatException e) {
            return "'" + v.replace("'", "''") + "'";
        }
    }

    /**
     * Joins the per-column fragments for every entry of AppHelper.DbStructure, in list order, into
     * one string that is empty or starts with " and ".
     */
    public static String createSqlWhere(boolean isMainTable, boolean isPlan) {
        StringBuilder where = new StringBuilder();
        int countFields = AppHelper.DbStructure.size();
        // On the normal filter path for a non-main plan table, the parent column's condition goes
        // first with the parent flag set, so it refers to "d0.". The analytics path skips the
        // parent column.
        if ((!AppHelper.filterForAnal) && (!isMainTable) && (isPlan)) {
            where.append(createSqlWhereForOneColumn(isMainTable, isPlan, AppHelper.dbDescrParentColumn, true));
        }

        for (int i=0;i<countFields;i++) {
            DbDescrColumn dbDescrColumn = AppHelper.DbStructure.get(i);
            // Every entry in the loop passes false, so a non-main plan table refers to its columns
            // through "d1.".
            if (!AppHelper.filterForAnal) {
                where.append(createSqlWhereForOneColumn(isMainTable, isPlan, dbDescrColumn, false));
            } else {
                where.append(createSqlWhereForOneColumnForAnal(isMainTable, isPlan, dbDescrColumn, false));
            }
        }
        return where.toString();
    }

    /**
     * Checks each permission whose flag is set and collects the ones not yet granted. It returns
     * true only when every requested permission is already held, and true as well when no flag is
     * set. When it returns false, all missing permissions are requested together under
     * CodePermissions. The user's answer arrives later through the activity's permission-result
     * callback with that code, so false means "asked, not yet known".
     */
    public static boolean verifyPermissions(Activity activity, boolean isReadExtS, boolean isWriteExtS,
                                             boolean isCamera,boolean perm_ACCESS_FINE_LOCATION,
                                             boolean perm_ACCESS_COARSE_LOCATION, boolean perm_READ_CONTACTS,
                                             boolean perm_WRITE_CONTACTS, int CodePermissions) {
        boolean result = true;
        ArrayList<String> alPERMISSIONS_STORAGE = new ArrayList<>();
        if (isReadExtS) {
            if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                alPERMISSIONS_STORAGE.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
                result = false;
            }
        }
        if (isWriteExtS) {

            if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                alPERMISSIONS_STORAGE.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                result = false;
            }
        }
        if (isCamera) {
            if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                alPERMISSIONS_STORAGE.add(android.Manifest.permission.CAMERA);
                result = false;
            }
        }
        if (perm_ACCESS_FINE_LOCATION) {
            if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                alPERMISSIONS_STORAGE.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
                result = false;
            }
        }
        if (perm_ACCESS_COARSE_LOCATION) {
            if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                alPERMISSIONS_STORAGE.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
                result = false;
            }
        }
        if (perm_READ_CONTACTS) {
            if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                alPERMISSIONS_STORAGE.add(Manifest.permission.READ_CONTACTS);
                result = false;
            }
        }
        if (perm_WRITE_CONTACTS) {
            if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                alPERMISSIONS_STORAGE.add(Manifest.permission.WRITE_CONTACTS);
                result = false;
            }
        }
        if (!result) {
            // We don't have permission so prompt the user
            String[] PERMISSIONS_STORAGE = new String[alPERMISSIONS_STORAGE.size()];
            // toArray fills the pre-sized array, giving requestPermissions a String[] holding
            // exactly the missing permissions.
            PERMISSIONS_STORAGE = alPERMISSIONS_STORAGE.toArray(PERMISSIONS_STORAGE);
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, CodePermissions);
        }
        return result;
    }

    /**
     * Loads the photo stored for this guid and column into the ImageView and returns its height
     * divided by its width. Example: a 600-pixel-high, 800-pixel-wide image gives 0.75. The result
     * is 1 when decoding yields no bitmap or a zero width; the view is then set to that null
     * bitmap. It is -1 when the file does not exist or anything throws.
     */
    public static float readImageFromFileToImageView(ImageView imageView, String guid, String column_name) {
        float imageHeightWidth = 1;
        try {
            Bitmap image = null;
            if (image != null) image.recycle();

            StringBuilder sb = new StringBuilder();
            // The photos directory is getPathDirDb() followed by "images". It is created when
            // missing, so later writes to this path find an existing folder.
            sb.append(MyDBsApp.getInstance().getPathDirDb());
            sb.append("images");

            File folder = new File(sb.toString());
            if (!folder.exists()) {
                folder.mkdirs();
            }
            sb.append("/");
            // The computed file name is also left in AppHelper.nameFile, where it stays after this
            // call.
            AppHelper.nameFile = createNamePhotoFile1(guid, column_name);
            sb.append(AppHelper.nameFile);
            File tmpFile = new File(sb.toString());

            //Если существует файл, то загружаем его в ImageView
            if (tmpFile.exists()) {
                FileInputStream fis = new FileInputStream(MyDBsApp.getInstance().getPathDirDb() + "images/" + AppHelper.nameFile);
                BufferedInputStream buf = new BufferedInputStream(fis);
                // The byte array is sized by available() and filled with a single read, and
                // decodeByteArray then works on those bytes.
                byte[] bMapArray = new byte[buf.available()];
                buf.read(bMapArray);
                image = BitmapFactory.decodeByteArray(bMapArray, 0, bMapArray.length);
                if (image != null) {
                    if (image.getWidth() > 0) {
                        imageHeightWidth = (float) image.getHeight() / image.getWidth();
                    }
                }
                imageView.setImageBitmap(image);

                if (fis != null) fis.close();
                if (buf != null) buf.close();
            } else {
                imageView.setImageBitmap(null);
                imageHeightWidth = -1;
            }
        } catch (Exception Ex) {
            imageHeightWidth = -1;
        }
        return imageHeightWidth;
    }
}
