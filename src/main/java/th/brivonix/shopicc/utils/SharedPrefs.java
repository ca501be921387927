/*
 * Stores typed values in one private preferences file that is looked up again on every call. Each
 * setter commits synchronously, so the value is on disk when the call returns and the next read
 * sees it.
 */
package th.brivonix.shopicc.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved values, all in one preferences file.
 */
public class SharedPrefs {

	private static final String PREFS_NAME = "shopicc_prefs";

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Returns defValue when the key is absent. A key stored under another type makes the platform
	 * throw ClassCastException.
	 */
	public static String getPreferenceString(Context context, String key, String defValue) {
		return getPrefs(context).getString(key, defValue);
	}

	public static int getPreferenceInt(Context context, String key, int defValue) {
		return getPrefs(context).getInt(key, defValue);
	}

	public static void setPreference(Context context, String key, String value) {
		// commit blocks until the write ends and returns whether it succeeded; that result is
		// dropped here.
		getPrefs(context).edit().putString(key, value).commit();
	}

	public static void setPreference(Context context, String key, int value) {
		getPrefs(context).edit().putInt(key, value).commit();
	}

	public static void setPreference(Context context, String key, boolean value) {
		getPrefs(context).edit().putBoolean(key, value).commit();
	}
}
