/*
 * Builds the coupon-request URL by gathering the saved user profile, device identity, GCM token
 * and a location into a JSON object. The JSON text is Base64-encoded, URL-encoded and appended to
 * the stored server URL plus BaseCustomization.SERVER_REQUEST_SUB_URL. getDeviceid also gives a
 * device ID that is kept in preferences, so the first value found or generated is reused on every
 * later call.
 */
package th.brivonix.shopicc.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import th.brivonix.shopicc.ASLog;
import th.brivonix.shopicc.BaseCustomization;

public class UrlUtils {
	private static final String TAG = "UrlUtils";
	private static final boolean ENABLE_LOG = true;
	private final static boolean LOGV = true;

	/**
	 * Returns null when URL encoding fails, so callers must check before issuing a request.
	 */
	public static String getRequestCouponUrl(Context context, float lat, float lon) {
		String url = null;

		String jsonStr = createJsonData(context, lat, lon);
		// Base64.DEFAULT wraps lines and ends with a newline, so the encoded text holds line
		// breaks that URLEncoder later turns into %0A.
		String jsonStr64 = enCodeBase64(jsonStr);
		ASLog.i(TAG, "jsonStr64:\n" + jsonStr64);

		String serverUrl = SharedPrefs.getPreferenceString(context, BaseCustomization.PREF_KEY_SERVER_URL, "http://server.example/");
		try {
			// URL encoding is needed because Base64 output contains '+', '/' and '=', which become
			// %2B, %2F and %3D.
			url = serverUrl + BaseCustomization.SERVER_REQUEST_SUB_URL + URLEncoder.encode(jsonStr64, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return url;
	}

	private final static String defaultEmail = "";

	private static String createJsonData(Context context, float lat, float lon) {
		String name = SharedPrefs.getPreferenceString(context, BaseCustomization.PREF_KEY_USER_NAME, "");
		String phone = SharedPrefs.getPreferenceString(context, BaseCustomization.PREF_KEY_USER_PHONE, "");
		String email = SharedPrefs.getPreferenceString(context, BaseCustomization.PREF_KEY_USER_EMAIL, defaultEmail);
		int year = SharedPrefs.getPreferenceInt(context, BaseCustomization.PREF_KEY_USER_BIRH_YEAR, -1);
		int month = SharedPrefs.getPreferenceInt(context, BaseCustomization.PREF_KEY_USER_BIRH_MONTH, -1);
		int day = SharedPrefs.getPreferenceInt(context, BaseCustomization.PREF_KEY_USER_BIRH_DAY, -1);
		String memberId = SharedPrefs.getPreferenceString(context, BaseCustomization.PREF_KEY_USER_HISHER_ID, "");
		String sex = SharedPrefs.getPreferenceString(context, BaseCustomization.PREF_KEY_USER_SEX, "");

		// Only the display name is Base64-encoded inside the JSON; the other profile fields go in
		// as plain text.
		String nameBase64 = enCodeBase64(name);
		String deviceId = getDeviceid(context);
		String deviceName = getDeviceName();
		int deviceVersion = getDeviceVersion();
		// Zero-pads into yyyyMMdd, so 1990, 5, 7 gives "19900507"; an unset date with all -1
		// values gives "-001-1-1".
		String birthday = String.format(Locale.getDefault(),
				"%04d%02d%02d", year, month,
				day);
		String packageName = context.getPackageName();
		String token = GCMPrefsUtils.getRegistrationId(context);
		ASLog.v(TAG,
				"createJsonData # \nnameBase64: %s\ndeviceId: %s\ndeviceName : %s\ndeviceVersion: %s\nbirthday: %s\npackageName; %s\ntoken: %s",
				nameBase64, deviceId, deviceName, deviceVersion, birthday,
				packageName, token);

		JSONObject jsonParamObj = new JSONObject();
		try {
			jsonParamObj.put("displayname", nameBase64);
			jsonParamObj.put("phone", phone);
			jsonParamObj.put("email", email);
			jsonParamObj.put("hisandher", memberId);
			jsonParamObj.put("sex", sex);
			jsonParamObj.put("birthdate", birthday);
			jsonParamObj.put("deviceid", deviceId);
			jsonParamObj.put("devicename", deviceName);
			jsonParamObj.put("token", token);
			jsonParamObj.put("ostype", "ANDROID");
			jsonParamObj.put("osname", deviceVersion + "");
			jsonParamObj.put("bundleid", packageName);
			// Locale.US keeps '.' as the decimal separator whatever the device locale, and eight
			// decimals keep full float precision, for example 13.7563 gives "13.75629997".
			jsonParamObj.put("latitude", String.format(Locale.US, "%.8f", lat));
			jsonParamObj.put("longitude", String.format(Locale.US, "%.8f", lon));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ASLog.i(TAG, "JsonData:\n %s", jsonParamObj.toString());
		return jsonParamObj.toString();
	}

	/**
	 * Returns null only if UTF-8 were unsupported; a null orig would throw rather than return.
	 */
	private static String enCodeBase64(String orig) {
		String base64 = null;
		try {
			base64 = Base64.encodeToString(orig.getBytes("UTF-8"),
					Base64.DEFAULT);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return base64;
	}

	private static int getDeviceVersion() {
		return android.os.Build.VERSION.SDK_INT;
	}

	private static String getDeviceName() {
		return android.os.Build.MODEL;
	}

	/**
	 * The first ID found is saved to preferences, so later calls skip the telephony lookup and the
	 * random fallback.
	 */
	public static String getDeviceid(Context context) {
		String deviceID = SharedPrefs.getPreferenceString(context, BaseCustomization.PREF_KEY_DEVICEID, "");
		if (deviceID.equals("")) {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// This call needs the phone-state permission and the telephony service; without them
			// it can throw or return null.
			deviceID = telephonyManager.getDeviceId();
			if (deviceID == null || deviceID.equals("")) {
				// Falls back to a random UUID with its dashes stripped, 32 hex characters, which
				// stays stable only because it is saved below.
				deviceID = UUID.randomUUID().toString().replace("-", "");
			}
			SharedPrefs.setPreference(context, BaseCustomization.PREF_KEY_DEVICEID, deviceID);
		}
		return deviceID;
	}
}
