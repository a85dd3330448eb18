/*
 * Holds the description of one table column: its identity and type, its display flags, its
 * analysis settings and its filter conditions, all as public mutable fields. Each constructor
 * first resets the display and filter fields to the same defaults the field initializers give,
 * then stores only the arguments it accepts, so any field a constructor does not take keeps its
 * initializer value. The visible, sum and percent flags and the filter fields each have a parallel
 * _tmp set that starts equal to its counterpart's default. toString returns the column_rus_name
 * value.
 */
package com.dravolio.dbs3;

public class DbDescrColumn {
//	Столбцы таблицы "Структура для параметров"
	public long structureId = 0;
	public String column_name = "";
	public long column_type = 0;
	public String column_rus_name = "";
	public long column_number_sort = 0;
	public long column_barcode = 0;
	public long column_precision = 0;
	public String column_formula = "";
	/**
	 * Defaults to 1, unlike the other numeric settings that start at 0; only the full constructor
	 * overrides it, so shorter constructors leave it at 1.
	 */
	public long column_autocomplete = 1;
	public String column_value_from_db = "";
	public String column_value_from_column = "";

//	Дополнительные данные для разделов таблицы
	public boolean column_visible = true;
	public boolean column_sum = false;
	public boolean column_percent = false;
	/**
	 * The three _tmp flags are copied from column_visible, column_sum and column_percent in each
	 * constructor before any argument is applied, so they hold the defaults true, false, false.
	 */
	public boolean column_visible_tmp = true;
	public boolean column_sum_tmp = false;
	public boolean column_percent_tmp = false;

	/**
	 * No constructor touches the analysis group or any column_anal_* flag, so they always start at
	 * 0 or false and their _tmp copies match.
	 */
	public long column_anal_group = 0;
	public boolean column_anal_sum = false;
	public boolean column_anal_count = false;
	public boolean column_anal_percent_sum = false;
	public boolean column_anal_percent_count = false;
	public long column_anal_group_tmp = 0;
	public boolean column_anal_sum_tmp = false;
	public boolean column_anal_count_tmp = false;
	public boolean column_anal_percent_sum_tmp = false;
	public boolean column_anal_percent_count_tmp = false;

	public String column_where_value = "";
	public String column_where_sign = "";
	public String column_where_date_day_sign = "";
	/**
	 * Each date part pairs a sign string with an int value; every pair starts as an empty string
	 * and 0.
	 */
	public int column_where_date_day_value = 0;
	public String column_where_date_month_sign = "";
	public int column_where_date_month_value = 0;
	public String column_where_date_year_sign = "";
	public int column_where_date_year_value = 0;

	/**
	 * The column_where_anal_* fields are reset by the constructors but, unlike the plain filter
	 * set, have no _tmp copies.
	 */
	public String column_where_anal_value = "";
	public String column_where_anal_sign = "";
	public String column_where_anal_date_day_sign = "";
	public int column_where_anal_date_day_value = 0;
	public String column_where_anal_date_month_sign = "";
	public int column_where_anal_date_month_value = 0;
	public String column_where_anal_date_year_sign = "";
	public int column_where_anal_date_year_value = 0;

	/**
	 * The _tmp filter fields mirror the column_where_* fields one for one and start at the same
	 * empty or zero values.
	 */
	public String column_where_value_tmp = "";
	public String column_where_sign_tmp = "";
	public String column_where_date_day_sign_tmp = "";
	public int column_where_date_day_value_tmp = 0;
	public String column_where_date_month_sign_tmp = "";
	public int column_where_date_month_value_tmp = 0;
	public String column_where_date_year_sign_tmp = "";
	public int column_where_date_year_value_tmp = 0;


	/**
	 * Fills every descriptive field from the arguments; note the argument order differs from the
	 * field order, with precision given before the column_rus_name value, so callers must pass
	 * them in this order.
	 */
	public DbDescrColumn(long db_structure_id,
						 String db_name,
				  		 long db_column_type,
						 long db_precision,
			  			 String db_rus_column_name,
			  			 long db_number_sort,
			  			 long db_barcode,
						 String column_formula,
						 long db_autocomplete,
						 String db_value_from_db,
						 String db_value_from_column
						 ) {
//		Заполнение пустыми значениями или значениями по умолчанию
		this.column_visible = true;
		this.column_sum = false;
		this.column_percent = false;

		// Copied before the arguments are stored; since this constructor sets no flag from its
		// arguments, the _tmp flags end equal to the live ones.
		this.column_visible_tmp = this.column_visible;
		this.column_sum_tmp = this.column_sum;
		this.column_percent_tmp = this.column_percent;

		this.column_where_value = "";
		this.column_where_sign = "";
		this.column_where_date_day_sign = "";
		this.column_where_date_day_value = 0;
		this.column_where_date_month_sign = "";
		this.column_where_date_month_value = 0;
		this.column_where_date_year_sign = "";
		this.column_where_date_year_value = 0;

		this.column_where_anal_value = "";
		this.column_where_anal_sign = "";
		this.column_where_anal_date_day_sign = "";
		this.column_where_anal_date_day_value = 0;
		this.column_where_anal_date_month_sign = "";
		this.column_where_anal_date_month_value = 0;
		this.column_where_anal_date_year_sign = "";
		this.column_where_anal_date_year_value = 0;

		this.column_where_value_tmp = "";
		this.column_where_sign_tmp = "";
		this.column_where_date_day_sign_tmp = "";
		this.column_where_date_day_value_tmp = 0;
		this.column_where_date_month_sign_tmp = "";
		this.column_where_date_month_value_tmp = 0;
		this.column_where_date_year_sign_tmp = "";
		this.column_where_date_year_value_tmp = 0;

//		Запись через конструктор: заполняем полученными данными
		this.structureId = db_structure_id;
		this.column_name = db_name;
		this.column_type = db_column_type;
		this.column_rus_name = db_rus_column_name;
		this.column_number_sort = db_number_sort;
		this.column_barcode = db_barcode;
		this.column_precision = db_precision;
		// The parameter shares the field's name, so the this. prefix is what makes this write the
		// field rather than reassign the parameter.
		this.column_formula = column_formula;
		this.column_autocomplete = db_autocomplete;
		// Stored as given; a null argument here or in the other string parameters is kept, so
		// later readers of these fields may see null instead of the empty-string default.
		this.column_value_from_db = db_value_from_db;
		this.column_value_from_column = db_value_from_column;
	}

	/**
	 * Sets only column_name and column_type; column_rus_name stays empty, so toString returns an
	 * empty string for objects built this way.
	 */
	public DbDescrColumn(String db_name,
				  		 long db_column_type
	) {
//		Заполнение пустыми значениями или значениями по умолчанию
		this.column_visible = true;
		this.column_sum = false;
		this.column_percent = false;

		this.column_visible_tmp = this.column_visible;
		this.column_sum_tmp = this.column_sum;
		this.column_percent_tmp = this.column_percent;

		this.column_where_value = "";
		this.column_where_sign = "";
		this.column_where_date_day_sign = "";
		this.column_where_date_day_value = 0;
		this.column_where_date_month_sign = "";
		this.column_where_date_month_value = 0;
		this.column_where_date_year_sign = "";
		this.column_where_date_year_value = 0;

		this.column_where_anal_value = "";
		this.column_where_anal_sign = "";
		this.column_where_anal_date_day_sign = "";
		this.column_where_anal_date_day_value = 0;
		this.column_where_anal_date_month_sign = "";
		this.column_where_anal_date_month_value = 0;
		this.column_where_anal_date_year_sign = "";
		this.column_where_anal_date_year_value = 0;

		this.column_where_value_tmp = "";
		this.column_where_sign_tmp = "";
		this.column_where_date_day_sign_tmp = "";
		this.column_where_date_day_value_tmp = 0;
		this.column_where_date_month_sign_tmp = "";
		this.column_where_date_month_value_tmp = 0;
		this.column_where_date_year_sign_tmp = "";
		this.column_where_date_year_value_tmp = 0;

//		Запись через конструктор: заполняем полученными данными
		this.column_name = db_name;
		this.column_type = db_column_type;
	}

	/**
	 * Adds a visibility switch passed as a number instead of a boolean.
	 */
	public DbDescrColumn(String db_name,
						 long db_column_type,
						 long db_column_visible
	) {
//		Заполнение пустыми значениями или значениями по умолчанию
		this.column_visible = true;
		this.column_sum = false;
		this.column_percent = false;

		// These copies are taken while column_visible is still true, before the argument is
		// applied further down.
		this.column_visible_tmp = this.column_visible;
		this.column_sum_tmp = this.column_sum;
		this.column_percent_tmp = this.column_percent;

		this.column_where_value = "";
		this.column_where_sign = "";
		this.column_where_date_day_sign = "";
		this.column_where_date_day_value = 0;
		this.column_where_date_month_sign = "";
		this.column_where_date_month_value = 0;
		this.column_where_date_year_sign = "";
		this.column_where_date_year_value = 0;

		this.column_where_anal_value = "";
		this.column_where_anal_sign = "";
		this.column_where_anal_date_day_sign = "";
		this.column_where_anal_date_day_value = 0;
		this.column_where_anal_date_month_sign = "";
		this.column_where_anal_date_month_value = 0;
		this.column_where_anal_date_year_sign = "";
		this.column_where_anal_date_year_value = 0;

		this.column_where_value_tmp = "";
		this.column_where_sign_tmp = "";
		this.column_where_date_day_sign_tmp = "";
		this.column_where_date_day_value_tmp = 0;
		this.column_where_date_month_sign_tmp = "";
		this.column_where_date_month_value_tmp = 0;
		this.column_where_date_year_sign_tmp = "";
		this.column_where_date_year_value_tmp = 0;

//		Запись через конструктор: заполняем полученными данными
		this.column_name = db_name;
		this.column_type = db_column_type;
		// Any nonzero value shows the column: 1 or -1 give true, only 0 gives false. Because
		// column_visible_tmp was already copied above, passing 0 leaves column_visible false while
		// column_visible_tmp stays true.
		this.column_visible = (db_column_visible != 0);
	}

	/**
	 * Same as the three-argument form plus the column_rus_name value, which toString then returns.
	 */
	public DbDescrColumn(String db_name,
						 long db_column_type,
						 long db_column_visible,
						 String db_column_rus_name
	) {
//		Заполнение пустыми значениями или значениями по умолчанию
		this.column_visible = true;
		this.column_sum = false;
		this.column_percent = false;

		this.column_visible_tmp = this.column_visible;
		this.column_sum_tmp = this.column_sum;
		this.column_percent_tmp = this.column_percent;

		this.column_where_value = "";
		this.column_where_sign = "";
		this.column_where_date_day_sign = "";
		this.column_where_date_day_value = 0;
		this.column_where_date_month_sign = "";
		this.column_where_date_month_value = 0;
		this.column_where_date_year_sign = "";
		this.column_where_date_year_value = 0;

		this.column_where_anal_value = "";
		this.column_where_anal_sign = "";
		this.column_where_anal_date_day_sign = "";
		this.column_where_anal_date_day_value = 0;
		this.column_where_anal_date_month_sign = "";
		this.column_where_anal_date_month_value = 0;
		this.column_where_anal_date_year_sign = "";
		this.column_where_anal_date_year_value = 0;

		this.column_where_value_tmp = "";
		this.column_where_sign_tmp = "";
		this.column_where_date_day_sign_tmp = "";
		this.column_where_date_day_value_tmp = 0;
		this.column_where_date_month_sign_tmp = "";
		this.column_where_date_month_value_tmp = 0;
		this.column_where_date_year_sign_tmp = "";
		this.column_where_date_year_value_tmp = 0;

//		Запись через конструктор: заполняем полученными данными
		this.column_name = db_name;
		this.column_type = db_column_type;
		// Same numeric rule as above: only 0 hides, and column_visible_tmp remains true whatever
		// value is passed.
		this.column_visible = (db_column_visible != 0);
		this.column_rus_name = db_column_rus_name;
	}

	/**
	 * Same as the four-argument form plus the formula; structureId, precision, sort number,
	 * barcode, autocomplete and the two value sources keep their initializer defaults.
	 */
	public DbDescrColumn(String db_name,
						 long db_column_type,
						 long db_column_visible,
						 String db_column_rus_name,
						 String db_column_formula
	) {
//		Заполнение пустыми значениями или значениями по умолчанию
		this.column_visible = true;
		this.column_sum = false;
		this.column_percent = false;

		this.column_visible_tmp = this.column_visible;
		this.column_sum_tmp = this.column_sum;
		this.column_percent_tmp = this.column_percent;

		this.column_where_value = "";
		this.column_where_sign = "";
		this.column_where_date_day_sign = "";
		this.column_where_date_day_value = 0;
		this.column_where_date_month_sign = "";
		this.column_where_date_month_value = 0;
		this.column_where_date_year_sign = "";
		this.column_where_date_year_value = 0;

		this.column_where_anal_value = "";
		this.column_where_anal_sign = "";
		this.column_where_anal_date_day_sign = "";
		this.column_where_anal_date_day_value = 0;
		this.column_where_anal_date_month_sign = "";
		this.column_where_anal_date_month_value = 0;
		this.column_where_anal_date_year_sign = "";
		this.column_where_anal_date_year_value = 0;

		this.column_where_value_tmp = "";
		this.column_where_sign_tmp = "";
		this.column_where_date_day_sign_tmp = "";
		this.column_where_date_day_value_tmp = 0;
		this.column_where_date_month_sign_tmp = "";
		this.column_where_date_month_value_tmp = 0;
		this.column_where_date_year_sign_tmp = "";
		this.column_where_date_year_value_tmp = 0;

//		Запись через конструктор: заполняем полученными данными
		this.column_name = db_name;
		this.column_type = db_column_type;
		// With db_column_visible of 0 the column is hidden, with 1 it is shown; column_visible_tmp
		// stays true in either case since it was set earlier.
		this.column_visible = (db_column_visible != 0);
		this.column_rus_name = db_column_rus_name;
		this.column_formula = db_column_formula;
	}

	@Override
	public String toString() {
		return this.column_rus_name;
	}

}
