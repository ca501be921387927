/*
 * Fetches a coupon JSON response in the background and handles it on the UI thread in
 * onPostExecute. A null or empty response reports failure. Code "0" saves the register status,
 * builds a ServerCouponData from the coupons array, stores the lucky URL and inserts or updates
 * each coupon in the database. Code "1" reports the server message as a failure. Code "2" stores
 * the message as the new server URL. Every path except failure ends with onUpdateCompleted, so the
 * listener gets one callback per response.
 */
package th.brivonix.shopicc.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import th.brivonix.shopicc.ASLog;
import th.brivonix.shopicc.BaseCustomization;
import th.brivonix.shopicc.module.DatabaseOperations;
import th.brivonix.shopicc.utils.JsonUtil;
import th.brivonix.shopicc.utils.SharedPrefs;

public class RequestCouponAsyncTask extends AsyncTask<Object, Object, Object> {
	private static final String TAG = "RequestCouponAsyncTask";
	private static final boolean LOGV = true;
	private static final boolean ENABLE_LOG = (LOGV | false);

	private Context mContext;
	private OnRequestCouponListener mListener;
	/**
	 * Holds the code message from the last parsed response, and stays "" when the response was
	 * null or empty.
	 */
	private String mMessageFromServer = "";

	private DatabaseOperations mDBoperation;

	public RequestCouponAsyncTask(Context context, OnRequestCouponListener listener) {
		mContext = context;
		mListener = listener;
		mDBoperation = new DatabaseOperations(context);
	}

	@Override
	protected Object doInBackground(Object... params) {
		// params[0] must be the request URL as a String.
		String url = (String) params[0];
		return JsonUtil.getJsonString(url);
	}

	@Override
	protected void onPostExecute(Object result) {
		// This runs on the UI thread, so JSON parsing and the database writes in onLoadCompleted
		// happen there too.
		onLoadCompleted((String) result);

		super.onPostExecute(result);
	}

	private void onLoadCompleted(String jsonStr) {
		if (ENABLE_LOG && LOGV)	ASLog.v(TAG, "onLoadCompleted # ENTER...");

		ServerCouponData serverData = new ServerCouponData();

		if (jsonStr == null || jsonStr.length() <= 0) {
			if (ENABLE_LOG) ASLog.d(TAG, "onLoadCompleted # no json data");
			if (mListener != null) mListener.onUpdateFaied("Can't connect to server");
		} else {
			String code = JsonUtil.getStringByKey(jsonStr, BaseCustomization.JSON_KEY_CODE);
			String codemessage = JsonUtil.getStringByKey(jsonStr, BaseCustomization.JSON_KEY_CODEMESSAGE);
			mMessageFromServer = codemessage;
			if (code.equals("0")) {
				String luckyurl = JsonUtil.getStringByKey(jsonStr, BaseCustomization.JSON_KEY_LUCKYURL);
				String registerStatus = JsonUtil.getStringByKey(jsonStr, BaseCustomization.JSON_KEY_REGISTER_STATUS);
				SharedPrefs.setPreference(mContext, BaseCustomization.PREF_KEY_REGISTER_STATUS, registerStatus);
				JSONArray jsonArray = JsonUtil.getJSONArrayByKey(jsonStr, BaseCustomization.JSON_KEY_COUPONS);

				// This line is reached only when code is "0", so the stored code is always 0.
				serverData.setCode(Integer.parseInt(code));
				serverData.setCodeMessage(codemessage);
				serverData.setLuckyUrl(luckyurl);

				// A JSONException is caught inside the loop, so a bad element only skips that
				// coupon and the rest are still processed.
				for (int i=0; i<jsonArray.length(); i++) {
					try {
						JSONObject jObject = (JSONObject) jsonArray.get(i);
						String unid			= new String(JsonUtil.getStringByKey(jObject, BaseCustomization.JSON_KEY_UNID));
						String cpCode		= JsonUtil.getStringByKey(jObject, BaseCustomization.JSON_KEY_CODE);
						String offer		= JsonUtil.getStringByKey(jObject, BaseCustomization.JSON_KEY_OFFER);
						String expire		= JsonUtil.getStringByKey(jObject, BaseCustomization.JSON_KEY_EXPIRE);
						String title		= JsonUtil.getStringByKey(jObject, BaseCustomization.JSON_KEY_TITLE);
						String detail		= JsonUtil.getStringByKey(jObject, BaseCustomization.JSON_KEY_DETAIL);
						String imagepath	= JsonUtil.getStringByKey(jObject, BaseCustomization.JSON_KEY_IMAGEPATH);
						String date			= JsonUtil.getStringByKey(jObject, BaseCustomization.JSON_KEY_DATE);
						int timeUse			= JsonUtil.getIntByKey(jObject, BaseCustomization.JSON_KEY_TIMEUSE);
						String codeno		= JsonUtil.getStringByKey(jObject, BaseCustomization.JSON_KEY_COUPONUSED_CODENO);

						String useDate		= null;
						String who			= null;
						String place		= null;

						// Whether the "used" object is present decides the usage fields and the
						// used flag: 1 if present, 0 if absent, with who, date and place left
						// null.
						JSONObject usedJObject	= JsonUtil.getObjectByKey(jObject, BaseCustomization.JSON_KEY_USED);

						if (usedJObject != null) {
							useDate		= JsonUtil.getStringByKey(usedJObject, BaseCustomization.JSON_KEY_DATE);
							who			= JsonUtil.getStringByKey(usedJObject, BaseCustomization.JSON_KEY_COUPONUSED_WHO);
							place		= JsonUtil.getStringByKey(usedJObject, BaseCustomization.JSON_KEY_COUPONUSED_PLACE);
						} else {
							if (ENABLE_LOG && LOGV)	ASLog.v(TAG, "onLoadCompleted # used is null...");
						}

						CouponInfo coupon = new CouponInfo();
						coupon.setUnid(unid);
						coupon.setCode(cpCode);
						coupon.setOffer(offer);
						coupon.setExpireDate(expire);
						coupon.setTitle(title);
						coupon.setDescription(detail);
						coupon.setImgUrl(imagepath);
						coupon.setDate(date);
						coupon.setTimeUse(timeUse);
						coupon.setUseCode(codeno);
						coupon.setUseName(who);
						coupon.setUseDate(useDate);
						coupon.setUseAt(place);
						coupon.setUsedFlag((usedJObject != null)? 1 : 0);

						serverData.addCoupons(coupon);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				updateData(serverData);

			} else if (code.equals("1")) {
				if (mListener != null) mListener.onUpdateFaied(codemessage);
				// Returning here skips onUpdateCompleted, so a rejected request gets only the
				// failure callback.
				return;

			} else if (code.equals("2")) {
				updateServerUrl(codemessage);

			}
			// Reached for code "0", code "2" and any other code value.
			if (mListener != null) mListener.onUpdateCompleted();
		}

		if (ENABLE_LOG && LOGV)	ASLog.v(TAG, "onLoadCompleted # EXIT...");
	}

	private void updateData(ServerCouponData serverData) {
		updateLuckyUrl(serverData.getLuckyUrl());
		updateDatabase(serverData.getCoupons());
	}

	/**
	 * Each coupon is looked up by unid and updated if it is found, otherwise inserted. close is
	 * called even when open returned null.
	 */
	private void updateDatabase(List<CouponInfo> lCoupons) {
		if (ENABLE_LOG && LOGV) ASLog.v(TAG, "updateDataBase ENTER...");

		// open
		SQLiteDatabase db = mDBoperation.open();
		if (db != null) {
			// insert / update
			for (CouponInfo cp : lCoupons) {
				if (mDBoperation.queryCouponByUnid(cp.getUnid()) != null) {
					if (ENABLE_LOG && LOGV) ASLog.d(TAG, "updateDataBase update...");
					mDBoperation.update(cp);
				} else {
					if (ENABLE_LOG && LOGV) ASLog.d(TAG, "updateDataBase insert...");
					mDBoperation.insert(cp);
				}
			}
		}

		// close
		mDBoperation.close();

		if (ENABLE_LOG && LOGV) ASLog.v(TAG, "updateDataBase EXIT...");
	}

	private void updateServerUrl(String url) {
		if (url != null) SharedPrefs.setPreference(mContext, BaseCustomization.PREF_KEY_SERVER_URL, url);
	}

	private void updateLuckyUrl(String url) {
		// The lucky URL is stored only when it is longer than 5 characters; otherwise the
		// previously saved value is kept.
		if (url != null && url.length() > 5) SharedPrefs.setPreference(mContext, BaseCustomization.PREF_KEY_LUCKY_URL, url);
	}

	/**
	 * Both callbacks are called from onLoadCompleted on the UI thread.
	 */
	public interface OnRequestCouponListener {
		void onUpdateFaied(String message);
		void onUpdateCompleted();
	}

	public String getMessageFromServer() {
		return mMessageFromServer;
	}
}
