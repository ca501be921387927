/*
 * Wraps the coupon table with create, read, update and delete calls that convert between
 * CouponInfo objects and rows. The constructor only builds the helper. open() must be called
 * before anything else, because every other method uses the database field it sets, and close()
 * releases it. Rows are matched by the unid column, and parseCoupon is the one path from a cursor
 * row back to an object for both queries.
 */
package th.brivonix.shopicc.module;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import th.brivonix.shopicc.model.CouponInfo;

public class DatabaseOperations {
	// Database fields
	private SQLiteDatabase database;
	private DatabaseHelper dbHelper;

	public DatabaseOperations(Context context) {
		dbHelper = new DatabaseHelper(context);
	}

	public SQLiteDatabase open() {
		database = dbHelper.getWritableDatabase();
		return database;
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Copies all fourteen data columns from the coupon and leaves _id to autoincrement. It returns
	 * the new row id, or -1 if SQLite rejects the row, for example when a null unid breaks the
	 * not-null constraint. Nothing stops a second row with the same unid from being added.
	 */
	public long insert(CouponInfo coupon) {
		ContentValues values = new ContentValues();
		values.put(DatabaseHelper.COLUMN_UNID, coupon.getUnid());
		values.put(DatabaseHelper.COLUMN_CODE, coupon.getCode());
		values.put(DatabaseHelper.COLUMN_TITLE, coupon.getTitle());
		values.put(DatabaseHelper.COLUMN_DESC, coupon.getDescription());
		values.put(DatabaseHelper.COLUMN_IMG_URL, coupon.getImgUrl());
		values.put(DatabaseHelper.COLUMN_EXPIRE_DATE, coupon.getExpireDate());
		values.put(DatabaseHelper.COLUMN_OFFER, coupon.getOffer());
		values.put(DatabaseHelper.COLUMN_DATE, coupon.getDate());
		values.put(DatabaseHelper.COLUMN_IS_USED, coupon.getUsedFlag());
		values.put(DatabaseHelper.COLUMN_USED_DATE, coupon.getUseDate());
		values.put(DatabaseHelper.COLUMN_USED_NAME, coupon.getUseName());
		values.put(DatabaseHelper.COLUMN_USED_CODE, coupon.getUseCode());
		values.put(DatabaseHelper.COLUMN_USED_PLACE, coupon.getUseAt());
		values.put(DatabaseHelper.COLUMN_TIME_USE, coupon.getTimeUse());
		return database.insert(DatabaseHelper.TABLE_NAME, null,
				values);
	}

	/**
	 * Deletes every row whose unid equals the coupon's and returns true when at least one row was
	 * removed, so two rows sharing a unid are both deleted.
	 */
	public boolean deleteCoupon(CouponInfo coupon) {
		String unid = coupon.getUnid();
		// a null unid matches no row
		if (unid == null) {
			return false;
		}
		return database.delete(DatabaseHelper.TABLE_NAME,
				DatabaseHelper.COLUMN_UNID + " = ?", new String[] { unid }) > 0;
	}

	/**
	 * Reads the whole table in storage order and returns an empty list for an empty table. An
	 * exception during the scan stops it, and the rows already parsed are returned.
	 */
	public List<CouponInfo> queryAllCoupons() {
		List<CouponInfo> coupons = new ArrayList<CouponInfo>();

		Cursor cursor = null;
		try {
			cursor = database.rawQuery("select * from "
					+ DatabaseHelper.TABLE_NAME, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					coupons.add(parseCoupon(cursor));
				}
			}
		} catch (Exception e) {
		} finally {
			// The cursor is closed in finally, so it is released even when the query or parsing
			// throws.
			if (cursor != null) {
				cursor.close();
			}
		}
		return coupons;
	}

	/**
	 * Returns only the first row matching unid. It returns null when no row matches or the query
	 * throws, and any further rows with that unid are ignored.
	 */
	public CouponInfo queryCouponByUnid(String unid) {
		CouponInfo coupon = null;
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("select * from "
					+ DatabaseHelper.TABLE_NAME
					+ " where "+DatabaseHelper.COLUMN_UNID+" = ?",
					new String[] { unid });
			if (cursor != null && cursor.moveToNext()) {
				coupon = parseCoupon(cursor);
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return coupon;
	}

	/**
	 * Overwrites every data column of all rows that have the coupon's unid. It returns the number
	 * of rows changed, for example 2 when two rows share unid X. It returns -1 both when no row
	 * matched and when an exception was caught, so 0 is never returned.
	 */
	public int update(CouponInfo coupon) {
		int number = -1;
		try {
			ContentValues values = new ContentValues();
			values.put(DatabaseHelper.COLUMN_UNID, coupon.getUnid());
			values.put(DatabaseHelper.COLUMN_CODE, coupon.getCode());
			values.put(DatabaseHelper.COLUMN_TITLE, coupon.getTitle());
			values.put(DatabaseHelper.COLUMN_DESC, coupon.getDescription());
			values.put(DatabaseHelper.COLUMN_IMG_URL, coupon.getImgUrl());
			values.put(DatabaseHelper.COLUMN_EXPIRE_DATE, coupon.getExpireDate());
			values.put(DatabaseHelper.COLUMN_OFFER, coupon.getOffer());
			values.put(DatabaseHelper.COLUMN_DATE, coupon.getDate());
			values.put(DatabaseHelper.COLUMN_IS_USED, coupon.getUsedFlag());
			values.put(DatabaseHelper.COLUMN_USED_DATE, coupon.getUseDate());
			values.put(DatabaseHelper.COLUMN_USED_NAME, coupon.getUseName());
			values.put(DatabaseHelper.COLUMN_USED_CODE, coupon.getUseCode());
			values.put(DatabaseHelper.COLUMN_USED_PLACE, coupon.getUseAt());
			values.put(DatabaseHelper.COLUMN_TIME_USE, coupon.getTimeUse());
			int rows = database.update(DatabaseHelper.TABLE_NAME, values,
					DatabaseHelper.COLUMN_UNID + " = ?", new String[]{coupon.getUnid()});
			if(rows > 0){
				number = rows;
			}
		} catch (Exception e) {
		}
		return number;
	}
	
	/**
	 * Looks columns up by name rather than position, so it works with select * whatever the column
	 * order. is_used and time_use are read as ints and the rest as strings; a null text column
	 * comes back as null.
	 */
	private CouponInfo parseCoupon(Cursor cursor){
		CouponInfo coupon = new CouponInfo();
		coupon.setUnid(cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_UNID)));
		coupon.setCode(cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_CODE)));
		coupon.setTitle(cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_TITLE)));
		coupon.setDescription(cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_DESC)));
		coupon.setImgUrl(cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_IMG_URL)));
		coupon.setExpireDate(cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_EXPIRE_DATE)));
		coupon.setOffer(cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_OFFER)));
		coupon.setDate(cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_DATE)));
		coupon.setUsedFlag(cursor.getInt(cursor.getColumnIndex(DatabaseHelper.COLUMN_IS_USED)));
		coupon.setUseDate(cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_USED_DATE)));
		coupon.setUseName(cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_USED_NAME)));
		coupon.setUseCode(cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_USED_CODE)));
		coupon.setUseAt(cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_USED_PLACE)));
		coupon.setTimeUse(cursor.getInt(cursor.getColumnIndex(DatabaseHelper.COLUMN_TIME_USE)));
		return coupon;		
	}

}
