/*
 * Shows one coupon passed in through the launching intent and lets the user redeem it against the
 * server. onCreate binds the views, reads the coupon and builds the action bar, then initValue
 * fills the screen and starts a single location fix whose coordinates are sent with the request.
 * Redeeming goes from the action bar's use label through a confirmation, a code display and a
 * 4-character PIN dialog to requestToServer. requestToServer runs RequestUseCoupon, and
 * onLoadCompleted stores the server's usage details in the coupon and the local database and
 * redraws the used state.
 */
package th.brivonix.shopicc.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import th.brivonix.shopicc.ASLog;
import th.brivonix.shopicc.BaseCustomization;
import th.brivonix.shopicc.R;
import th.brivonix.shopicc.model.CouponInfo;
import th.brivonix.shopicc.module.DatabaseOperations;
import th.brivonix.shopicc.utils.DialogHelper;
import th.brivonix.shopicc.utils.JsonUtil;
import th.brivonix.shopicc.utils.SharedPrefs;
import th.brivonix.shopicc.utils.WindowUtil;

@SuppressWarnings("unused")
public class CouponDetailsActivity extends Activity {
	private static final String TAG = "CouponDetailsActivity";
	private static final boolean LOGV = true;
	/**
	 * Compile-time constant, so every guarded log call drops out when LOGV is false; some methods
	 * test LOGV directly instead.
	 */
	private static final boolean ENABLE_LOG = LOGV & true;
	private ActionBar mActionBar;
	private TextView mAcBarTitleTv, mOfferTv, mTitileTv, mDescTv;
	private TextView mAcBarUseTv, mAcBarDidUseTv;
	private TextView mCouponIdTv,mCouponUsertv,mCouponDateTv,mCouponPlaceTv;
	private LinearLayout mUseIdLayout,mUseNameLayout,mUseDateLayout,mUseAtLayout;
	private ImageView mImageView;
	/**
	 * Coupon read from the intent; every display, redeem and database step reads or mutates this
	 * one object.
	 */
	private CouponInfo mCouponInfo;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mOptionsDisplayImage;
	private LocationManager mLocationManager;
	private RelativeLayout mUsageLayout;
	/**
	 * Zero in either coordinate is treated as "no fix yet" by initValue, so a real fix exactly on
	 * the equator or prime meridian is replaced by the last known location.
	 */
	private float mLat = 0.0f, mLon = 0.0f;
	/**
	 * Non-null only while a redeem request is in flight; requestToServer checks it to avoid
	 * starting a second task, and onLoadCompleted clears it.
	 */
	private RequestUseCoupon mRequestUseCouponAsyncTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon_details_layout);
		mOfferTv = (TextView) findViewById(R.id.details_offer_tv);
		mTitileTv = (TextView) findViewById(R.id.details_title_tv);
		mDescTv = (TextView) findViewById(R.id.details_desc_tv);
		mImageView = (ImageView) findViewById(R.id.details_img);
		mUsageLayout = (RelativeLayout)findViewById(R.id.details_coupon_layout);
		mCouponIdTv = (TextView)findViewById(R.id.details_award_coupon_id_tv); 
		mCouponUsertv = (TextView)findViewById(R.id.details_award_coupon_user_tv);
		mCouponDateTv = (TextView)findViewById(R.id.details_award_coupon_date_tv);
		mCouponPlaceTv = (TextView)findViewById(R.id.details_award_coupon_place_tv);
		mUseIdLayout = (LinearLayout)findViewById(R.id.detail_coupon_id_layout);
		mUseNameLayout = (LinearLayout)findViewById(R.id.detail_coupon_user_layout);
		mUseDateLayout = (LinearLayout)findViewById(R.id.detail_coupon_date_layout);
		mUseAtLayout = (LinearLayout)findViewById(R.id.detail_coupon_place_layout);
		// Get coupon data from the intent
		mCouponInfo = (CouponInfo) getIntent().getSerializableExtra(BaseCustomization.INTENT_KEY_COUPON);
		mImageLoader = ImageLoader.getInstance();
		// Disc caching keeps the coupon image after the first load, and ARGB_8888 decodes it at
		// full colour depth.
		mOptionsDisplayImage = new DisplayImageOptions.Builder().cacheOnDisc(true).bitmapConfig(Bitmap.Config.ARGB_8888).build();

		// The action bar must be built before initValue, because setUsedLabelCoupon toggles the
		// use and used labels created here.
		setCustomActionBar();
		initValue();
	}
	
	public void setCustomActionBar(){
		mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayShowCustomEnabled(true);
		// A transparent drawable as the icon hides the launcher icon while keeping the up
		// affordance enabled above.
		mActionBar.setIcon(android.R.color.transparent);
		// Inflated with a null root, so the layout params below supply the size and the right,
		// vertically centred placement.
		RelativeLayout layoutNav = (RelativeLayout) LayoutInflater.from(getApplicationContext())
				.inflate(R.layout.actionbar_detail_layout, null);
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		mActionBar.setCustomView(layoutNav, params);
		mAcBarTitleTv = (TextView) mActionBar.getCustomView().findViewById(R.id.actionbar_detail_title);
		mAcBarTitleTv.setText(getString(R.string.app_name));
		mAcBarUseTv = (TextView)mActionBar.getCustomView().findViewById(R.id.actionbar_detail_use_tv);
		mAcBarDidUseTv = (TextView)mActionBar.getCustomView().findViewById(R.id.actionbar_detail_did_use_tv);
		// useCouponButtonOnClick is a field initializer, which runs when the activity is
		// constructed and therefore before onCreate reaches this line.
		mAcBarUseTv.setOnClickListener(useCouponButtonOnClick);
	}

	private void initValue() {
		if (mCouponInfo != null) {
			mOfferTv.setText(mCouponInfo.getOffer());
			mTitileTv.setText(mCouponInfo.getTitle());
			mDescTv.setText(mCouponInfo.getDescription());
			if(ENABLE_LOG) ASLog.v(TAG, "initValue # set default image...");
			// The default drawable is set first so the view shows a placeholder while the remote
			// image loads, or when the coupon has no image path.
			mImageView.setImageResource(R.drawable.default_img_item);
			if (mCouponInfo.getImgUrl() != null) {
				if(ENABLE_LOG) ASLog.v(TAG, "initValue # load image...");
				String url = "http://coupon-server.example/" + mCouponInfo.getImgUrl();
				mImageLoader.displayImage(url, mImageView, mOptionsDisplayImage);
			} 
			setUsedLabelCoupon();
		}
		
		// start and get location
		if(ENABLE_LOG) ASLog.v(TAG, "register location...");
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// request GPS
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 50, mLocationListener);
		
		// Right after registering, the listener has not fired yet, so the coordinates are still
		// zero and the newest cached location is used until a fresh fix arrives.
		if (mLat == 0.0f || mLon == 0.0f) {
			if(ENABLE_LOG) ASLog.v(TAG, "createJsonData # Lat Lon is 0.0f");
			Location location = getLastBestLocation();
			if (location != null) {
				mLat = (float) location.getLatitude();
				mLon = (float) location.getLongitude();
			}
		}
	}
	
	/**
	 * Switches the screen between the unused state, with the use label showing, and the used
	 * state, triggered only by a used flag of exactly 1. In the used state, each usage row (code,
	 * user, place, date) appears only when its value is non-null and non-empty. Any other flag
	 * value hides the whole usage block.
	 */
	private void setUsedLabelCoupon(){
		if(ENABLE_LOG) ASLog.v(TAG, "setUsedLabelCoupon # ENTER...");
		if(ENABLE_LOG) ASLog.v(TAG, " setUsedLabelCoupon # isUsed: "+mCouponInfo.getUsedFlag());
		if(mCouponInfo.getUsedFlag() == 1){
			mAcBarUseTv.setVisibility(View.GONE);
			mAcBarDidUseTv.setVisibility(View.VISIBLE);
			mUsageLayout.setVisibility(View.VISIBLE);
			if(mCouponInfo.getUseCode() != null && mCouponInfo.getUseCode().length() > 0){
				mUseIdLayout.setVisibility(View.VISIBLE);
				mCouponIdTv.setText(mCouponInfo.getUseCode());
			}else{
				mUseIdLayout.setVisibility(View.GONE);
			}
			
			if(mCouponInfo.getUseName() != null && mCouponInfo.getUseName().length() > 0){
				mCouponUsertv.setText(mCouponInfo.getUseName());
				mUseNameLayout.setVisibility(View.VISIBLE);
			}else{
				mUseNameLayout.setVisibility(View.GONE);
			}
			
			if(mCouponInfo.getUseAt() != null && mCouponInfo.getUseAt().length() > 0){
				mCouponPlaceTv.setText(mCouponInfo.getUseAt());
				mUseAtLayout.setVisibility(View.VISIBLE);
			}else{
				mUseAtLayout.setVisibility(View.GONE);
			}
			
			// use date is stored as yyyyMMddHHmmss and shown as dd-MM-yyyy HH:mm:ss
			if(mCouponInfo.getUseDate() != null && mCouponInfo.getUseDate().length() >= 14){
				String year = mCouponInfo.getUseDate().substring(0, 4);
				String month = mCouponInfo.getUseDate().substring(4, 6);
				String day = mCouponInfo.getUseDate().substring(6, 8);
				String hrs = mCouponInfo.getUseDate().substring(8, 10);
				String mins = mCouponInfo.getUseDate().substring(10, 12);
				String second = mCouponInfo.getUseDate().substring(12, 14);
				mCouponDateTv.setText(String.format("%s-%s-%s %s:%s:%s", day, month, year, hrs, mins, second));
				mUseDateLayout.setVisibility(View.VISIBLE);
			}else{
				mUseDateLayout.setVisibility(View.GONE);
			}
		}else{
			mAcBarUseTv.setVisibility(View.VISIBLE);
			mAcBarDidUseTv.setVisibility(View.GONE);
			mUsageLayout.setVisibility(View.GONE);
		}
		if(ENABLE_LOG) ASLog.v(TAG, "setUsedLabelCoupon # EXIT...");
	}
	
	/**
	 * Returns whichever provider's cached fix is newer, using 0 as the time of a missing fix. For
	 * example, a GPS time of 5000 and a network time of 3000 give a difference of 2000, so GPS is
	 * returned. Equal times go to the network fix. When both are missing, the result is the null
	 * network location.
	 */
	private Location getLastBestLocation() {
		Location locationGPS = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location locationNet = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		long GPSLocationTime = 0;
		if (null != locationGPS) {
			GPSLocationTime = locationGPS.getTime();
		}

		long NetLocationTime = 0;

		if (null != locationNet) {
			NetLocationTime = locationNet.getTime();
		}

		if (0 < GPSLocationTime - NetLocationTime) {
			return locationGPS;
		} else {
			return locationNet;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Removes the listener in case no fix arrived before the screen closed; otherwise the
		// location manager would keep a reference to this activity.
		mLocationManager.removeUpdates(mLocationListener);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if(ENABLE_LOG) ASLog.v(TAG, "onBackPressed # ENTER...");
		// An empty intent with RESULT_OK tells the caller the screen closed normally, since the
		// coupon may have been redeemed while it was open.
		Intent returnIntent = new Intent();
		setResult(RESULT_OK, returnIntent);
		finish();
		if(LOGV) ASLog.v(TAG, "onBackPressed # EXIT...");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			if(ENABLE_LOG) ASLog.v(TAG, "onOptionsItemSelected # home...");
			// The result is recorded the same way as for the back key, then handling of the up
			// button is passed to the superclass.
			Intent returnIntent = new Intent();
			setResult(RESULT_OK, returnIntent);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private View.OnClickListener useCouponButtonOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// With an empty display time, the code dialog opens directly. Otherwise the time is
			// substituted into the confirmation format string and the code dialog opens only after
			// the user agrees.
			String timeUseDisplay = mCouponInfo.getTimeUseDisplay();
			if(timeUseDisplay.equals("")){
				showCouponCode();
			}else{
				String title = getApplicationContext().getResources().getString(R.string.dialog_use_title);
				String confirmMessageFormat = getApplicationContext().getResources().getString(R.string.alert_message_confirm_use_coupon_format);
				String positiveButtonTitle = getApplicationContext().getResources().getString(R.string.dialog_yes);
				String negativeButtonTitle = getApplicationContext().getResources().getString(R.string.dialog_no);
				String confirmMessage = String.format(confirmMessageFormat, timeUseDisplay);
				DialogInterface.OnClickListener positiveButtonOnClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showCouponCode();
					}
				};
				DialogInterface.OnClickListener negativeButtonOnClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				};
				WindowUtil.showAlertMessageBoxWithButton(CouponDetailsActivity.this, title, confirmMessage, positiveButtonTitle, negativeButtonTitle, positiveButtonOnClick, negativeButtonOnClick);
			}
		}
	};
	
	/**
	 * Builds the request from the PIN and the current coordinates as JSON, Base64-encodes it, then
	 * URL-encodes it, because Base64 output can contain '+', '/', '=' and line breaks. The server
	 * base comes from preferences, with a fallback default. The progress dialog is shown whether
	 * or not a new task was started, and onLoadCompleted dismisses it.
	 */
	public void requestToServer(String pincode) {
		String jsonStr = createJsonData(pincode);
		String jsonStr64 = enCodeBase64(jsonStr);
		ASLog.i(TAG, "requestToServer # sending use coupon request...");
		if (mRequestUseCouponAsyncTask == null) {
			String serverUrl = SharedPrefs.getPreferenceString(getApplicationContext(),
					BaseCustomization.PREF_KEY_SERVER_URL, "http://coupon-server.example/");
			try {
				String url = serverUrl + BaseCustomization.SERVER_REQUEST_SUB_COUPON_URL
						+ URLEncoder.encode(jsonStr64, "UTF-8");
				mRequestUseCouponAsyncTask = new RequestUseCoupon();
				mRequestUseCouponAsyncTask.execute(url);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// The task's result is delivered to onPostExecute on the main thread, which runs after
		// this method returns, so the dialog is always up before onLoadCompleted dismisses it.
		DialogHelper.getInstance().showProgressDialog(this, null, "Request...");
	}

	/**
	 * Runs on the UI thread from onPostExecute. A code of "0" means success, and the nested
	 * coupon-used object supplies the date, user, place and code number. Any other code shows the
	 * server's message in an error dialog.
	 */
	private void onLoadCompleted(String json) {
		DialogHelper.getInstance().dismissProgressDialog();
		String code = JsonUtil.getStringByKey(json, BaseCustomization.JSON_KEY_CODE);
		String codemessage = JsonUtil.getStringByKey(json, BaseCustomization.JSON_KEY_CODEMESSAGE);
		if (code.equals("0")) {
			JSONObject codJsonObject = JsonUtil.getObjectByKey(json, BaseCustomization.JSON_KEY_COUPONUSED);
			String usedDate = JsonUtil.getStringByKey(codJsonObject, BaseCustomization.JSON_KEY_DATE);
			String usedBy = JsonUtil.getStringByKey(codJsonObject, BaseCustomization.JSON_KEY_COUPONUSED_WHO);
			String usedAt = JsonUtil.getStringByKey(codJsonObject, BaseCustomization.JSON_KEY_COUPONUSED_PLACE);
			String usedCodeNo = JsonUtil.getStringByKey(codJsonObject, BaseCustomization.JSON_KEY_COUPONUSED_CODENO);
			// The coupon object is updated before the database write and the redraw, because both
			// read their values from mCouponInfo.
			mCouponInfo.setUsedFlag(1);
			mCouponInfo.setUseAt(usedAt);
			mCouponInfo.setUseCode(usedCodeNo);
			mCouponInfo.setUseName(usedBy);
			mCouponInfo.setUseDate(usedDate);
			DatabaseOperations dbOperations = new DatabaseOperations(getApplicationContext());
			dbOperations.open();
			dbOperations.update(mCouponInfo);
			dbOperations.close();
			setUsedLabelCoupon();
			DialogHelper.getInstance().showYesNoDialog(
					this,
					getResources().getString(R.string.dialog_show_title),
					getResources().getString(R.string.dialog_show_message) + " " + usedCodeNo,
					getResources().getString(R.string.dialog_ok), null, null);
		} else {
			DialogHelper.getInstance().showYesNoDialog(this, "Error", codemessage, "OK", null, null);
		}
		// Clearing the task on both paths lets requestToServer start a new request later, for
		// example after a rejected PIN.
		mRequestUseCouponAsyncTask = null;
	}

	/**
	 * Packs the coupon id, PIN and coordinates into a JSON object, writing the coordinates as
	 * strings. The PIN is masked in the verbose log, and only the coupon id is logged at info
	 * level.
	 */
	private String createJsonData(String pincode) {
		String couponunid = mCouponInfo.getUnid();
		if (ENABLE_LOG) ASLog.v(TAG, "createJsonData # \ncouponunid: %s\npincode: %s\nlatitude : %s\nlongitude: %s\n",
				couponunid, "****", mLat, mLon);
		JSONObject jsonParamObj = new JSONObject();
		try {
			jsonParamObj.put("couponunid", couponunid);
			jsonParamObj.put("pincode", pincode);
			// Locale.US forces a dot as the decimal separator whatever the device locale, so 13.75
			// becomes "13.75000000".
			jsonParamObj.put("latitude", String.format(Locale.US, "%.8f", mLat));
			jsonParamObj.put("longitude", String.format(Locale.US, "%.8f", mLon));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ASLog.i(TAG, "JsonData # couponunid: " + couponunid);
		return jsonParamObj.toString();
	}

	private String enCodeBase64(String orig) {
		String base64 = null;
		try {
			// encode data as BASE64
			byte[] bytes = orig.getBytes("UTF-8");
			// DEFAULT flags wrap the output with line breaks, which requestToServer then escapes
			// during URL encoding; null is returned only if UTF-8 encoding throws.
			base64 = Base64.encodeToString(bytes, Base64.DEFAULT);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return base64;
	}

	private class RequestUseCoupon extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			// requestToServer passes exactly one argument, the full request URL, which is fetched
			// off the main thread.
			String url = (String) params[0];
			return JsonUtil.getJsonString(url);
		}

		@Override
		protected void onPostExecute(Object result) {
			onLoadCompleted((String) result);
			super.onPostExecute(result);
		}
	}

	/**
	 * Asks for a yes/no confirmation, then opens a dialog for a 4-character code. Submitting sends
	 * the code through requestToServer. Any other length hides the keyboard and shows a toast, and
	 * the dialog is dismissed in both cases.
	 */
	private class OnClickCouponListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			DialogHelper.getInstance().showYesNoDialog(
					CouponDetailsActivity.this,
					getApplicationContext().getResources().getString(R.string.dialog_use_title),
					getApplicationContext().getResources().getString(R.string.dialog_use_message),
					getApplicationContext().getResources().getString(R.string.dialog_yes),
					getApplicationContext().getResources().getString(R.string.dialog_no),
					new DialogHelper.ConfirmListener() {
						@Override
						public void onClickConfirm(boolean isConfirm) {
							if (isConfirm) {
								ASLog.i(TAG, "onClick # use coupon...");
								final Dialog dialog = new Dialog(CouponDetailsActivity.this);
								dialog.setContentView(R.layout.use_code_dialog_layout);
								dialog.setTitle(getApplicationContext().getResources().getString(R.string.dialog_title_digi));
								final EditText inputEt = (EditText) dialog.findViewById(R.id.dialog_input_et);
								final Button dialogButton = (Button) dialog.findViewById(R.id.dialog_bt);
								// The submit button starts disabled with the faded colour; the
								// text watcher below enables it only while exactly 4 characters
								// are entered.
								dialogButton.setEnabled(false);
								dialogButton.setBackgroundColor(getResources().getColor(R.color.color_alpha_light_pink));
								dialogButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										// The length is checked again on click, as a guard in
										// addition to the watcher's enable rule.
										if (inputEt.getText() != null && inputEt.getText().length() == 4) {
											requestToServer(inputEt.getText().toString());
										} else {
											InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
											imm.hideSoftInputFromWindow(inputEt.getWindowToken(), 0);
											Toast.makeText(getApplicationContext(), "Invalid code", Toast.LENGTH_SHORT).show();
										}
										dialog.dismiss();
									}
								});
								inputEt.addTextChangedListener(new TextWatcher() {
									@Override
									public void onTextChanged(CharSequence s, int start, int before, int count) {
									}

									@Override
									public void beforeTextChanged(CharSequence s, int start, int count, int after) {
									}

									@Override
									public void afterTextChanged(Editable s) {
										if (s.length() == 4) {
											dialogButton.setEnabled(true);
											dialogButton.setBackgroundColor(getResources().getColor(R.color.color_light_pink));
										} else {
											dialogButton.setEnabled(false);
											dialogButton.setBackgroundColor(getResources().getColor(R.color.color_alpha_light_pink));
										}
									}
								});
								dialog.show();
							}
						}
					});
		}
	}
	
	/**
	 * Shows the coupon's use code, with null shown as an empty message. Its confirm button starts
	 * the PIN flow in OnClickCouponListener, passing a null view that the listener never reads.
	 */
	private void showCouponCode(){
		String title = getApplicationContext().getResources().getString(R.string.alert_title_show_coupon_code);
		String positiveButtonTitle = getApplicationContext().getResources().getString(R.string.dialog_confirm_use_coupon);
		String message = mCouponInfo.getUseCode();
		if(null == message){
			message = "";
		}
		DialogInterface.OnClickListener positiveButtonOnClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new OnClickCouponListener().onClick(null);
			}
		};
		WindowUtil.showAlertMessageBoxWithButton(this, title, message, positiveButtonTitle, null, positiveButtonOnClick, null);
	}

	/**
	 * Stores the first GPS fix as floats for createJsonData, then unregisters itself so later
	 * movement doesn't change the coordinates sent with a request.
	 */
	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(final Location location) {
			if (LOGV)
				ASLog.v(TAG, "onLocationChanged # ENTER...");
			mLat = (float) location.getLatitude();
			mLon = (float) location.getLongitude();
			if (LOGV)
				ASLog.v(TAG, "onLocationChanged # lat:%s, lon: %s", mLat, mLon);
			// The null check covers the listener being called while the location manager field is
			// still unset.
			if (mLocationManager != null)
				mLocationManager.removeUpdates(this);
			if (LOGV)
				ASLog.v(TAG, "onLocationChanged # EXIT...");
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
}
