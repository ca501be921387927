/*
 * Registration screen that fills a form from the stored user profile, validates it on submit,
 * saves it back to shared preferences and then requests a coupon for the device's last known
 * location before opening the coupon list. On creation it also checks for Google Play Services and
 * starts GCM registration when no registration id is stored. The birth date lives in mYear, mMonth
 * and mDay, which initValue, the date picker callback and saveUserInfo all read or write.
 * mRquestCouponAsynctask holds the one coupon request in flight; both result callbacks reset it to
 * null so that a later submit can start a new one.
 */
package th.brivonix.shopicc.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Calendar;

import th.brivonix.shopicc.ASLog;
import th.brivonix.shopicc.BaseCustomization;
import th.brivonix.shopicc.R;
import th.brivonix.shopicc.model.RequestCouponAsyncTask;
import th.brivonix.shopicc.module.MyLocationManager;
import th.brivonix.shopicc.module.RegisterGcmAsynctask;
import th.brivonix.shopicc.utils.DialogHelper;
import th.brivonix.shopicc.utils.GCMPrefsUtils;
import th.brivonix.shopicc.utils.SharedPrefs;
import th.brivonix.shopicc.utils.UrlUtils;

public class RegisterActivity extends Activity {

    private static final String TAG = "RegisterActivity";
    /**
     * Compile-time switch that gates the verbose log in the coupon failure callback.
     */
    private final static boolean LOGV = true;

    private EditText mNameEt;
    private EditText mLastNameEt;
    private EditText mPhoneEt;
    private EditText mEmailEt;
    private EditText mHisHerIdEt;
    private EditText mBirthDayEt;

    private RadioButton mRadioMaleButton;
    private RadioButton mRadioFemaleButton;

    private Button mRegisterBt;

    private ImageView mDateImg;

    private TextView mNameWrongTv;
    private TextView mLastNameWrongTv;
    private TextView mPhoneWrongTv;
    private TextView mEmailWrongTv;
    private TextView mBirthDayWrongTv;

    /**
     * Birth date parts, with the month zero-based as Calendar and DatePicker use it; -1 in mYear
     * means no date has been stored or picked yet.
     */
    private int mYear;
    private int mMonth;
    private int mDay;

    /**
     * Coordinates sent with the coupon request; they stay 0 until a submit finds a non-null
     * location, and later submits keep the last fix if none is available.
     */
    private float mLat = 0;
    private float mLon = 0;
    private MyLocationManager mMyLocationManager;
    private RegisterClickListener mRegisterClickListener;

    /**
     * Non-null only while a coupon request is running; the submit branch starts a task only when
     * this is null.
     */
    private RequestCouponAsyncTask mRquestCouponAsynctask;

    private TextView mRegisterStatusLable;

    private Button mAwardBt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_layout);

        mNameEt = (EditText) findViewById(R.id.register_name_et);
        mLastNameEt = (EditText) findViewById(R.id.register_lastname_et);
        mPhoneEt = (EditText) findViewById(R.id.register_phone_et);
        mEmailEt = (EditText) findViewById(R.id.register_email_et);
        mHisHerIdEt = (EditText) findViewById(R.id.register_id_et);
        mBirthDayEt = (EditText) findViewById(R.id.register_birthday_et);
        // The birthday field is disabled for typing, so its text comes only from initValue or the
        // date picker callback.
        mBirthDayEt.setEnabled(false);

        mRadioMaleButton = (RadioButton) findViewById(R.id.register_radio_male);
        mRadioFemaleButton = (RadioButton) findViewById(R.id.register_radio_female);

        mRegisterBt = (Button) findViewById(R.id.register_button_bt);
        mAwardBt = (Button) findViewById(R.id.register_award_bt);

        mDateImg = (ImageView) findViewById(R.id.register_date_img);

        mRegisterStatusLable = (TextView) findViewById(R.id.registerStatusLabel);

        mNameWrongTv = (TextView) findViewById(R.id.register_wrong_name_tv);
        mLastNameWrongTv = (TextView) findViewById(R.id.register_wrong_lastname_tv);
        mPhoneWrongTv = (TextView) findViewById(R.id.register_wrong_phone_tv);
        mEmailWrongTv = (TextView) findViewById(R.id.register_wrong_email_tv);
        mBirthDayWrongTv = (TextView) findViewById(R.id.register_wrong_birthday_tv);

        // Check device for Play Services APK. If check succeeds, proceed with
        // GCM registration.
        if (checkPlayServices()) {
            ASLog.d(TAG, "onCreate # call to get register Id...");
            String regid = GCMPrefsUtils.getRegistrationId(getApplicationContext());
            ASLog.d(TAG, "onCreate # regid : " + regid);
            // GCM registration is started only when no registration id is stored, so it is not
            // repeated on every launch.
            if (regid == null || regid.isEmpty()) {
                new RegisterGcmAsynctask(getApplicationContext(), null).execute();
            }
        } else {
            ASLog.d(TAG, "No valid Google Play Services APK found.");
        }

        // initValue runs whether or not the Play Services check passed, so the form is set up even
        // when GCM registration is skipped.
        initValue();
    }

    /**
     * Returns true only when Play Services reports SUCCESS. A recoverable error shows the
     * library's resolution dialog under PLAY_SERVICES_RESOLUTION_REQUEST; any other error finishes
     * the activity. Both failure cases return false.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        BaseCustomization.PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Restores the saved profile into the form, wires the shared click listener, starts location
     * updates and shows the stored registration status. Missing string preferences come back as
     * null and leave their fields untouched.
     */
    private void initValue() {
        String name = SharedPrefs.getPreferenceString(getApplicationContext(),
                BaseCustomization.PREF_KEY_USER_NAME, null);
        String lastName = SharedPrefs.getPreferenceString(getApplicationContext(),
                BaseCustomization.PREF_KEY_USER_LASTNAME, null);
        String email = SharedPrefs.getPreferenceString(getApplicationContext(),
                BaseCustomization.PREF_KEY_USER_EMAIL, null);

        mYear = SharedPrefs.getPreferenceInt(getApplicationContext(),
                BaseCustomization.PREF_KEY_USER_BIRH_YEAR, -1);
        mMonth = SharedPrefs.getPreferenceInt(getApplicationContext(),
                BaseCustomization.PREF_KEY_USER_BIRH_MONTH, -1);
        mDay = SharedPrefs.getPreferenceInt(getApplicationContext(),
                BaseCustomization.PREF_KEY_USER_BIRH_DAY, -1);

        String sex = SharedPrefs.getPreferenceString(getApplicationContext(),
                BaseCustomization.PREF_KEY_USER_SEX, null);

        ASLog.w(TAG, "initValue # Year: %s month: %s day: %s", mYear, mMonth, mDay);
        // The month is shifted from zero-based for display, so year 1990, month 0, day 5 gives
        // "5/1/1990". The string is built even when nothing is stored, but it is only shown when
        // mYear is not -1.
        String birthday = mDay + "/" + (mMonth + 1) + "/" + mYear;

        if (name != null) {
            mNameEt.setText(name);
        }
        if (lastName != null) {
            mLastNameEt.setText(lastName);
        }
        if (email != null) {
            mEmailEt.setText(email);
        }
        if (mYear != -1) {
            mBirthDayEt.setText(birthday);
        }
        if (sex != null) {
            // Only "f", in any case, selects female; any other stored non-null value selects male,
            // and a null value leaves both buttons unchecked.
            if (sex.equalsIgnoreCase("f")) {
                mRadioFemaleButton.setChecked(true);
            } else {
                mRadioMaleButton.setChecked(true);
            }
        }

        // A single listener instance serves the register button, the award button and the date
        // icon, and onClick tells them apart by view id.
        mRegisterClickListener = new RegisterClickListener();
        mRegisterBt.setOnClickListener(mRegisterClickListener);
        mAwardBt.setOnClickListener(mRegisterClickListener);
        mDateImg.setOnClickListener(mRegisterClickListener);

        ASLog.v(TAG, "register location...");
        mMyLocationManager = MyLocationManager.getInstance(getApplicationContext());
        // Location updates are requested here so that a fix may already be available when the user
        // submits.
        mMyLocationManager.requestUpdateLocation();

        String registerStatus = SharedPrefs.getPreferenceString(getApplicationContext(),
                BaseCustomization.PREF_KEY_REGISTER_STATUS, "0");
        if (registerStatus.equals(BaseCustomization.REGISTER_STATUS_SUCCESS)) {
            mRegisterStatusLable.setText(getText(R.string.register_status_success));
        } else if (registerStatus.equals(BaseCustomization.REGISTER_STATUS_WAITING_CONFIRM_EMAIL)) {
            mRegisterStatusLable.setText(getText(R.string.register_status_waiting));
        }
    }

    /**
     * Handles the three clickable views. The field values read on submit are kept here so that
     * saveUserInfo can write the same values that were validated.
     */
    private class RegisterClickListener implements View.OnClickListener {

        private String mName;
        private String mLastName;
        private String mEmail;
        private String mBirthDay;
        private String mGender;

        /**
         * Ensures that only the first failing validator in one submit shows a toast; it is reset
         * at the start of each submit.
         */
        private boolean isToastWarning = false;

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.register_date_img:
                    ASLog.w(TAG, "onClick # Year: %s month: %s day: %s", mYear, mMonth, mDay);
                    // With no stored or picked date, the picker opens on today's month and day
                    // twenty years back. If today is day 15 of month index 5 in year Y, it opens
                    // at Y-20, 5, 15. These values are written into the activity fields, so they
                    // persist even if the picker is cancelled.
                    if (mYear == -1) {
                        final Calendar c = Calendar.getInstance();
                        mYear = c.get(Calendar.YEAR) - 20;
                        mMonth = c.get(Calendar.MONTH);
                        mDay = c.get(Calendar.DAY_OF_MONTH);
                    }

                    DatePickerDialog pickerDialog = new DatePickerDialog(RegisterActivity.this,
                            mDatePickerListener, mYear, mMonth, mDay);
                    pickerDialog.setTitle("Select Date");
                    pickerDialog.show();
                    break;

                case R.id.register_award_bt:
                    Intent intent = new Intent(RegisterActivity.this, WebViewActivity.class);
                    startActivity(intent);
                    break;

                case R.id.register_button_bt:
                    mName = mNameEt.getText().toString();
                    mLastName = mLastNameEt.getText().toString();
                    mEmail = mEmailEt.getText().toString();
                    mBirthDay = mBirthDayEt.getText().toString();

                    // "none" is sent as the gender when neither radio button is checked.
                    mGender = "none";
                    if (mRadioMaleButton.isChecked()) {
                        mGender = "m";
                    } else if (mRadioFemaleButton.isChecked()) {
                        mGender = "f";
                    }

                    isToastWarning = false;
                    boolean isValidInfo = true;

                    // The non-short-circuit &= calls every validator, so each invalid field shows
                    // its error label in one pass. With an empty name and a bad email, both labels
                    // appear but only the name toast is shown.
                    isValidInfo &= isNameValid(mName);
                    isValidInfo &= isLastNameValid(mLastName);
                    isValidInfo &= isEmailValid(mEmail);
                    isValidInfo &= isBirthDayValid(mBirthDay);

                    if (isValidInfo) {
                        // The profile is saved before the network request, so it is kept even if
                        // the coupon request fails.
                        saveUserInfo();

                        Location location = mMyLocationManager.getLocation();
                        if (location != null) {
                            mLat = (float) location.getLatitude();
                            mLon = (float) location.getLongitude();
                            ASLog.d(TAG, "mLat: %s, mLon:%s", mLat, mLon);
                        }

                        // The current coordinates go into the request URL; UrlUtils builds the
                        // rest.
                        String url = UrlUtils.getRequestCouponUrl(getApplicationContext(), mLat,
                                mLon);

                        if (mRquestCouponAsynctask == null) {
                            mRquestCouponAsynctask = new RequestCouponAsyncTask(
                                    getApplicationContext(), mRequestCouponListener);
                            mRquestCouponAsynctask.execute(url);
                        }

                        // The progress dialog is dismissed by whichever of the two coupon
                        // callbacks runs.
                        DialogHelper.getInstance().showProgressDialog(RegisterActivity.this, null,
                                "Loading...");
                    }
                    break;

                default:
                    break;
            }
        }

        /**
         * Persists the validated fields and the numeric date parts rather than the birthday text.
         * The month stays zero-based, which matches the +1 applied in initValue. The
         * already-registered flag is also set to true.
         */
        private void saveUserInfo() {
            SharedPrefs.setPreference(getApplicationContext(),
                    BaseCustomization.PREF_KEY_USER_NAME, mName);
            SharedPrefs.setPreference(getApplicationContext(),
                    BaseCustomization.PREF_KEY_USER_LASTNAME, mLastName);
            SharedPrefs.setPreference(getApplicationContext(),
                    BaseCustomization.PREF_KEY_USER_EMAIL, mEmail);
            SharedPrefs.setPreference(getApplicationContext(),
                    BaseCustomization.PREF_KEY_USER_BIRH_DAY, mDay);
            SharedPrefs.setPreference(getApplicationContext(),
                    BaseCustomization.PREF_KEY_USER_BIRH_MONTH, mMonth);
            SharedPrefs.setPreference(getApplicationContext(),
                    BaseCustomization.PREF_KEY_USER_BIRH_YEAR, mYear);
            SharedPrefs.setPreference(getApplicationContext(),
                    BaseCustomization.PREF_KEY_USER_SEX, mGender);
            SharedPrefs.setPreference(getApplicationContext(), 
                    BaseCustomization.PREF_KEY_IS_ALREADY_REGISTER, true);
        }

        private boolean isNameValid(String name) {
            boolean isValid = true;
            // Only the length is checked, so a name of spaces passes while an empty field fails. A
            // pass hides the error label again, clearing any label left from an earlier submit.
            if (name == null || name.length() <= 0) {

                isValid = false;
                mNameWrongTv.setVisibility(View.VISIBLE);
                if (!isToastWarning) {
                    isToastWarning = true;
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.toast_error_name), Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                mNameWrongTv.setVisibility(View.INVISIBLE);
            }

            return isValid;
        }

        private boolean isLastNameValid(String name) {
            boolean isValid = true;
            // Same rule as the first-name check: empty fails, any non-empty text passes.
            if (name == null || name.length() <= 0) {

                isValid = false;
                mLastNameWrongTv.setVisibility(View.VISIBLE);
                if (!isToastWarning) {
                    isToastWarning = true;
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.toast_error_lastname),
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                mLastNameWrongTv.setVisibility(View.INVISIBLE);
            }

            return isValid;
        }

        private boolean isPhoneValid(String phoneNumber) {
            boolean isValid = true;
            String regexStr = "^[0-9]{10}$";

            if (phoneNumber == null || !phoneNumber.matches(regexStr)) {
                isValid = false;
                mPhoneWrongTv.setVisibility(View.VISIBLE);
                if (!isToastWarning) {
                    isToastWarning = true;
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.toast_error_phone),
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                mPhoneWrongTv.setVisibility(View.INVISIBLE);
            }

            return isValid;
        }

        private boolean isEmailValid(String email) {
            boolean isValid = true;
            String regexStr = "[a-zA-Z0-9._-]+@[a-zA-Z0-9_-]+\\.+[a-zA-Z0-9._-]+";

            if (email == null || !email.matches(regexStr)) {
                isValid = false;
                mEmailWrongTv.setVisibility(View.VISIBLE);
                if (!isToastWarning) {
                    isToastWarning = true;
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.toast_error_email),
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                mEmailWrongTv.setVisibility(View.INVISIBLE);
            }

            return isValid;
        }

        private boolean isBirthDayValid(String birthDay) {
            boolean isValid = true;

            // The text can only come from initValue or the picker, so any non-empty value passes;
            // no date range is checked.
            if (birthDay == null || birthDay.length() <= 0) {
                isValid = false;
                mBirthDayWrongTv.setVisibility(View.VISIBLE);
                if (!isToastWarning) {
                    isToastWarning = true;
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.toast_error_birthday), Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                mBirthDayWrongTv.setVisibility(View.INVISIBLE);
            }

            return isValid;
        }

        /**
         * Stores the picked date in the activity fields used by saveUserInfo and the next picker
         * opening, then shows it as month/day/year. For example, 1990, 0, 5 is shown as
         * "1/5/1990".
         */
        private DatePickerDialog.OnDateSetListener mDatePickerListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int selectedYear,
                    int monthOfYear, int dayOfMonth) {
                mYear = selectedYear;
                mMonth = monthOfYear;
                mDay = dayOfMonth;

                ASLog.w(TAG, "onDateSet # Year: %s month: %s day: %s", mYear, mMonth, mDay);
                mBirthDayEt.setText(new StringBuilder().append(mMonth + 1).append("/")
                        .append(mDay).append("/").append(mYear));
            }
        };
    }

    /**
     * Receives the result of the coupon request. Both callbacks dismiss the progress dialog and
     * reset mRquestCouponAsynctask to null so that the next submit can start a new request.
     */
    private RequestCouponAsyncTask.OnRequestCouponListener mRequestCouponListener = new RequestCouponAsyncTask.OnRequestCouponListener() {
        @Override
        public void onUpdateFaied(String errorMessage) {
            if (LOGV) {
                ASLog.v(TAG, "onUpdateFaied # Enter: " + errorMessage);
            }
            DialogHelper.getInstance().dismissProgressDialog();
            // Shows the server's error text with a single OK button; the null arguments leave out
            // the second button and the click handling.
            DialogHelper.getInstance().showYesNoDialog(RegisterActivity.this,
                    RegisterActivity.this.getResources()
                            .getString(R.string.dialog_error), errorMessage,
                            RegisterActivity.this.getResources()
                            .getString(R.string.dialog_ok), null, null);

            // Resetting the task here is what lets the user submit again after a failure.
            mRquestCouponAsynctask = null;
        }

        @Override
        public void onUpdateCompleted() {
            ASLog.i(TAG, "onUpdateCompleted # ENTER...");

            DialogHelper.getInstance().dismissProgressDialog();

            // Opens the coupon list with the refresh flag set, once the user confirms the server
            // message.
            DialogInterface.OnClickListener alertButtonOnClicked = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent(RegisterActivity.this, CouponListActivity.class);
                    intent.putExtra(BaseCustomization.INTENT_REQUEST_REFRESH_VIEW, true);
                    startActivity(intent);
                }
            };

            // The message is read before the task field is reset to null below; reversing that
            // order would make this call throw a NullPointerException.
            String messageFromServer = mRquestCouponAsynctask.getMessageFromServer();
            // An empty server message skips the dialog and opens the coupon list at once; a
            // non-empty one opens it only after the button is pressed.
            if (!messageFromServer.equals("")) {
                AlertDialog.Builder alertPopup = new AlertDialog.Builder(
                        RegisterActivity.this);
                alertPopup.setMessage(messageFromServer);
                alertPopup.setNeutralButton("ตกลง", alertButtonOnClicked);
                alertPopup.show();
            } else {
                Intent intent = new Intent(RegisterActivity.this, CouponListActivity.class);
                intent.putExtra(BaseCustomization.INTENT_REQUEST_REFRESH_VIEW, true);
                startActivity(intent);
            }

            // Cleared only after the message has been read, which also allows a fresh request on
            // the next submit.
            mRquestCouponAsynctask = null;

            ASLog.i(TAG, "onUpdateCompleted # EXIT...");
        }
    };

}
