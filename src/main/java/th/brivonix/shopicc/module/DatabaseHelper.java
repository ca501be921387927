/*
 * Defines the SQLite schema for a single coupons table and lets the Android open-helper create it
 * on first use and rebuild it when the stored version is raised. The column-name constants are
 * shared with the data-access class, which uses them in every insert, query and update. Renaming
 * one here changes both the table and every statement built from it.
 */
package th.brivonix.shopicc.module;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper{
	
	public static final String TABLE_NAME = "coupons";
	
	public static final String COLUMN_ID = "_id";
	/**
	 * unid is the key that lookups, updates and deletes match on, but the schema only requires it
	 * to be not null, not unique.
	 */
	public static final String COLUMN_UNID = "unid";
	public static final String COLUMN_CODE = "code";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_DESC = "detail";

	public static final String COLUMN_IMG_URL = "img_url";
	public static final String COLUMN_EXPIRE_DATE = "expire_date";
	public static final String COLUMN_OFFER = "offer";
	public static final String COLUMN_DATE = "s_date";
	public static final String COLUMN_IS_USED = "is_used";
	public static final String COLUMN_USED_DATE = "used_date";
	public static final String COLUMN_USED_NAME = "used_name";
	public static final String COLUMN_USED_CODE = "used_code";
	public static final String COLUMN_USED_PLACE = "used_place";
	public static final String COLUMN_TIME_USE = "time_use";
	
	private static final String DATABASE_NAME = "shopicc.db";
	/**
	 * Raising this number makes the framework call onUpgrade on existing installs, and onUpgrade
	 * wipes the table.
	 */
	private static final int DATABASE_VERSION = 2;
	// create table
	private static final String DATABASE_CREATE = "create table "
		      + TABLE_NAME + "(" 
		      + COLUMN_ID + " integer primary key autoincrement, "
		      + COLUMN_UNID + " text not null, "
		      + COLUMN_CODE + " text, "
		      + COLUMN_TITLE + " text, "
		      + COLUMN_DESC + " text, "
		      + COLUMN_IMG_URL + " text, "
		      + COLUMN_EXPIRE_DATE + " text, "
		      + COLUMN_OFFER + " text, "
		      + COLUMN_DATE + " text, "
		      + COLUMN_IS_USED + " INTEGER DEFAULT 0, "
		      + COLUMN_USED_DATE + " text, "
		      + COLUMN_USED_NAME + " text, "
		      + COLUMN_USED_CODE + " text, "
		      + COLUMN_USED_PLACE + " text, "
		      + COLUMN_TIME_USE + " INTEGER DEFAULT 0 "
		      + ");";

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null,DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every stored coupon is discarded on upgrade: the table is dropped and recreated empty
		// from DATABASE_CREATE, with no data carried over.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	    onCreate(db);
	}

}
