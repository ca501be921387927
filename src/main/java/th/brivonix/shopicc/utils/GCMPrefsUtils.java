/*
 * Caches the GCM registration ID in shared preferences along with the app version code it was
 * saved under, and hands it back only while that version is still installed. storeRegistrationId
 * writes both values together, and getRegistrationId compares the stored version with the current
 * one on every read. Callers get "" when the ID is missing or stale and are then expected to
 * register again and call storeRegistrationId.
 */
package th.brivonix.shopicc.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import th.brivonix.shopicc.ASLog;
import th.brivonix.shopicc.BaseCustomization;

public class GCMPrefsUtils {

	private static final String TAG = "GCMPrefsUtils";
	private final static boolean LOGV = true;
	private static final boolean ENABLE_LOG = true;

	/**
	 * Gets the current registration ID for application on GCM service, if there
	 * is one.
	 * 
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	public static String getRegistrationId(Context context) {
		String registrationId = SharedPrefs.getPreferenceString(context, BaseCustomization.PREF_KEY_GCM_REGISTER_ID, "");
		if (registrationId == null || registrationId.isEmpty()) {
			ASLog.i(TAG, "Registration not found.");
			return "";
		}
		// If the app version changed, the stored registration ID is discarded.
		int registeredVersion = SharedPrefs.getPreferenceInt(context, BaseCustomization.PREF_KEY_GCM_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			ASLog.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		// -1 is returned when the package lookup fails; if that happens both on store and on read,
		// the two -1 values match and the ID is still returned.
		int result = -1;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			result = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return result;
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 * 
	 * @param context
	 *            application's context.
	 * @param regId
	 *            registration ID
	 */
	public static void storeRegistrationId(Context context, String regId) {
		int appVersion = getAppVersion(context);
		ASLog.i(TAG, "Saving regId on app version " + appVersion);
		SharedPrefs.setPreference(context, BaseCustomization.PREF_KEY_GCM_REGISTER_ID, regId);
		// Saving the version next to the ID is what lets getRegistrationId reject the ID after an
		// upgrade, for example one stored under version 3 and read under version 4.
		SharedPrefs.setPreference(context, BaseCustomization.PREF_KEY_GCM_APP_VERSION, appVersion);
	}

}
