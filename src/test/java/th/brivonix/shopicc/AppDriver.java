/*
 * Gathers what the Robolectric tests share. It starts a CouponServer on a private copy of the
 * sample data, gives the shadow TelephonyManager a device id, and runs the main looper until a
 * condition holds. It also fills the register form and reads view and dialog text. ServerJobsTest
 * calls startServer and giveDeviceImei in setUp, before any activity is built, so the app sees
 * both from its first request.
 */
package th.brivonix.shopicc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import couponserver.CouponServer;

import static org.robolectric.Shadows.shadowOf;

/** What the tests and the start share: the coupon server stand-in, the device and the waits. */
public class AppDriver {
    /**
     * The device id placed on the shadow TelephonyManager; tests also use it to look up what the
     * server recorded for this device.
     */
    public static final String IMEI = "356938035643809";

    /** Starts the server on a copy of the sample data, so that a test may change it. */
    public static CouponServer startServer(File dataCopy) throws Exception {
        // REPLACE_EXISTING is needed because the target is a file TemporaryFolder has already
        // created, and without it the copy would throw FileAlreadyExistsException.
        Files.copy(new File("stubs/server/data/coupons.json").toPath(), dataCopy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return CouponServer.start(dataCopy, 80);
    }

    /**
     * Must run before the app first asks TelephonyManager for the device id.
     */
    public static void giveDeviceImei() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
    }

    /** Runs the main looper until the condition holds, so that AsyncTask results arrive. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The 15-second limit makes a condition that never holds fail the test with "timed out"
        // instead of hanging it.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Each pass runs the main-thread work queued so far, then sleeps 50 ms so background
            // threads such as network requests can progress.
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // One more idle after success runs whatever the last step posted, before the caller goes
        // on to assert.
        ShadowLooper.idleMainLooper();
    }

    /** Types the register form's names and e-mail and picks the birthday in its date picker. */
    public static void fillRegisterForm(Activity register, String name, String lastName, String email, int year, int month, int day) {
        ((EditText) register.findViewById(R.id.register_name_et)).setText(name);
        ((EditText) register.findViewById(R.id.register_lastname_et)).setText(lastName);
        ((EditText) register.findViewById(R.id.register_email_et)).setText(email);
        // Tapping the date image opens a DatePickerDialog, which is then the latest dialog.
        register.findViewById(R.id.register_date_img).performClick();
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        // month is zero-based, as DatePicker expects, so passing 2 selects the third month.
        picker.updateDate(year, month, day);
        // The positive button hands the date to the form's listener, and the idle that follows
        // runs it.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The text that the TextView (or EditText) with this id under parent shows. */
    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The latest dialog's message, or null when none shows. */
    public static String dialogMessage() {
        Dialog dialog = latestDialog();
        // Returns null when no dialog has been shown or the latest one was dismissed; an older
        // dialog still open under it is not seen.
        if (dialog == null || !dialog.isShowing()) return null;
        // AlertDialog text comes from its shadow. Other dialogs are read through their dialog_text
        // view, which gives "" when they have none.
        if (dialog instanceof AlertDialog) return shadowOf((AlertDialog) dialog).getMessage().toString();
        TextView text = (TextView) dialog.findViewById(R.id.dialog_text);
        return text == null ? "" : text.getText().toString();
    }
}
