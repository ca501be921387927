/*
 * Builds and shows an AlertDialog in one call. The context has to be able to host a window, such
 * as an Activity, for show to succeed.
 */
package th.brivonix.shopicc.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Alert boxes shown over the calling screen.
 */
public class WindowUtil {

	public static void showAlertMessageBoxWithButton(Context context, String title, String message,
			String positiveButtonTitle, String negativeButtonTitle,
			DialogInterface.OnClickListener positiveButtonOnClick,
			DialogInterface.OnClickListener negativeButtonOnClick) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(positiveButtonTitle, positiveButtonOnClick);
		// A null negative title gives a one-button dialog, and negativeButtonOnClick is then
		// ignored.
		if (negativeButtonTitle != null) {
			builder.setNegativeButton(negativeButtonTitle, negativeButtonOnClick);
		}
		// Returns at once; the listeners run later on the UI thread when a button is tapped.
		builder.show();
	}
}
