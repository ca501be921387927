/*
 * A process-wide singleton that shows and hides one non-cancelable progress dialog at a time and
 * builds one-off yes/no confirmation dialogs. The progress dialog is kept in mDialog so that a
 * later call to isDialogShowing or dismissProgressDialog acts on the dialog shown last. The
 * confirmation dialogs are not kept and report the chosen button through ConfirmListener.
 */
package th.brivonix.shopicc.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.widget.TextView;

import th.brivonix.shopicc.R;

public class DialogHelper {
	/**
	 * The progress dialog shown last; it is set to null once dismissed.
	 */
	private Dialog mDialog;
	private static DialogHelper sDialogHelper;

	/**
	 * Lazily creates the single instance without synchronization, so the first call is expected to
	 * come from one thread.
	 */
	public static DialogHelper getInstance() {
		if (sDialogHelper == null) {
			sDialogHelper = new DialogHelper();
		}
		return sDialogHelper;
	}

	private DialogHelper() {
	}

	public void showProgressDialog(Context context, String title, String message) {

		try {
			mDialog = new Dialog(context);
			if (title == null) {
				// A null title removes the title bar instead, and this request has to come before
				// setContentView.
				mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			} else {
				mDialog.setTitle(title);
			}
			mDialog.setContentView(R.layout.dialog_layout);
			TextView text = (TextView) mDialog.findViewById(R.id.dialog_text);
			text.setText(message);
			// Back and outside taps do not close it, so only dismissProgressDialog does.
			mDialog.setCancelable(false);
			mDialog.show();
		} catch (Exception e) {
		}
	}

	public boolean isDialogShowing() {
		boolean isShowing = false;
		try {
			if (mDialog != null) {
				isShowing = mDialog.isShowing();
			}
		} catch (Exception e) {
		}
		return isShowing;
	}

	public void dismissProgressDialog() {
		try {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			// Cleared even when dismissal fails, so isDialogShowing then reports false.
			mDialog = null;
		} catch (Exception e) {
		}
	}

	/**
	 * This dialog is separate from mDialog and is never dismissed by dismissProgressDialog.
	 */
	public void showYesNoDialog(Context context, String title, String message, String yesTxt, String noTxt, final ConfirmListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setTitle(title);
		builder.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(yesTxt, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (listener != null) {
							listener.onClickConfirm(true);
						}
					}
				});
		// With a null noTxt only the positive button exists, so the user cannot answer false.
		if (noTxt != null) {
			builder.setNegativeButton(noTxt, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (listener != null) {
						listener.onClickConfirm(false);
					}
				}
			});
		}

		AlertDialog alert = builder.create();
		alert.show();
	}

	public interface ConfirmListener {
		void onClickConfirm(boolean isYes);
	}
}
