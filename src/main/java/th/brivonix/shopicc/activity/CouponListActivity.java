/*
 * Shows the user's coupons in a searchable list that is filled from the local database and
 * refreshed from a server. When the database is empty it requests coupons for the current
 * location. Otherwise it shows the cached coupons, asks the server whether an update exists, and
 * registers for push messages when no registration id is stored. Both request paths end in
 * updateCouponInListView, which re-reads the database and redraws the list and the actionbar
 * counters. Item clicks and the profile button open other screens for a result, and a RESULT_OK
 * return reloads the list.
 */
package th.brivonix.shopicc.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import th.brivonix.shopicc.ASLog;
import th.brivonix.shopicc.BaseCustomization;
import th.brivonix.shopicc.R;
import th.brivonix.shopicc.adapter.CouponListAdapter;
import th.brivonix.shopicc.model.CouponInfo;
import th.brivonix.shopicc.model.RequestCouponAsyncTask;
import th.brivonix.shopicc.module.DatabaseOperations;
import th.brivonix.shopicc.module.MyLocationManager;
import th.brivonix.shopicc.module.RegisterGcmAsynctask;
import th.brivonix.shopicc.utils.DialogHelper;
import th.brivonix.shopicc.utils.GCMPrefsUtils;
import th.brivonix.shopicc.utils.SharedPrefs;
import th.brivonix.shopicc.utils.UrlUtils;

public class CouponListActivity extends Activity {

	private static final String TAG = "CouponListActivity";
	
	private static final boolean ENABLE_LOG = true;
	private static final boolean LOGV = ENABLE_LOG;
	private static final boolean LOGD = ENABLE_LOG;
	private static final boolean LOGW = ENABLE_LOG;
	private static final boolean LOGE = ENABLE_LOG;
	
	
	private ActionBar mActionBar;

	private EditText mSearchEt;
	private ListView mListView;
	private ProgressBar mLoadingBar;
	private TextView mNoDataTv;
	private CouponListAdapter mAdapter;
	
	private DatabaseOperations mDatabaseOperations;

	// actionbar layout
	private ImageView mAcBarProfileBtn;
	private ImageButton mAcBarRefreshBtn;
	private TextView mAcbarTitleTv;
	private TextView mAcbarMaxCouponTv;
	private TextView mAcbarMinCouponTv;

	/**
	 * One request code is shared by the register screen and the details screen, so
	 * onActivityResult treats a return from either the same way.
	 */
	private static final int ACTIVITY_FOR_RESULT_ID = 1234;

	/**
	 * Holds the coupon request started after an update check; mRquestCouponAsynctask below holds
	 * the one started when the database is empty. Each is cleared by its own listener.
	 */
	private RequestCouponAsyncTask mRequestCouponAsyncTask;
	private RequestCheckUpdateAsyncTask mRequestCheckUpdateAsyncTask;
	
	private MyLocationManager mLocationManager;
	/**
	 * Both stay 0 until a location fix is read, so a request made without a fix is built with 0,
	 * 0; later they keep the last fix read.
	 */
	private float mLat = 0;
	private float mLon = 0;
	
	private RequestCouponAsyncTask mRquestCouponAsynctask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);
		mDatabaseOperations = new DatabaseOperations(getApplicationContext());
		mSearchEt = (EditText) findViewById(R.id.cpl_search_et);
		mListView = (ListView) findViewById(R.id.cpl_listview);
		mLoadingBar = (ProgressBar) findViewById(R.id.cpl_progressBar);
		mNoDataTv = (TextView) findViewById(R.id.cpl_empty_data_tv);

		
		 mAdapter = new CouponListAdapter(getApplicationContext());
		 mListView.setOnItemClickListener(new CouponItemClickListener());
		 mListView.setAdapter(mAdapter);

		// setCustomActionBar must run before initvalue, because initvalue can reach
		// addDataTimeLine, which writes to the actionbar counter views found here.
		setCustomActionBar();
				
		initvalue();


	}



	/**
	 * Returns true only when Play services are available. A user-recoverable error shows the
	 * system dialog and returns false; any other error logs, finishes this activity and still
	 * returns false.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						BaseCustomization.PLAY_SERVICES_RESOLUTION_REQUEST)
						.show();
			} else {
				ASLog.i(TAG, "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A missing extra defaults to true, so any new intent that does not carry the flag reloads
		// the list.
		boolean isNeedRefresh = intent.getBooleanExtra(BaseCustomization.INTENT_REQUEST_REFRESH_VIEW, true);
		if (isNeedRefresh) {
			updateCouponInListView();
		}
		super.onNewIntent(intent);
	}

	/**
	 * Replaces the actionbar title with an inflated layout aligned right and centred vertically;
	 * its buttons and counters are looked up inside that custom view.
	 */
	public void setCustomActionBar() {
		mActionBar = getActionBar();
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setIcon(android.R.color.transparent);
		RelativeLayout layoutNav = (RelativeLayout) LayoutInflater.from(
				getApplicationContext()).inflate(
				R.layout.actionbar_coupon_list_layout, null);
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		
		mActionBar.setCustomView(layoutNav, params);
		mAcBarProfileBtn = (ImageView) mActionBar.getCustomView().findViewById(
				R.id.actionbar_profile_bt);
		mAcBarRefreshBtn = (ImageButton) mActionBar.getCustomView()
				.findViewById(R.id.actionbar_refresh_btn);
		mAcbarTitleTv = (TextView) mActionBar.getCustomView().findViewById(
				R.id.actionbar_title);
		mAcbarTitleTv.setText(getString(R.string.app_name));
		mAcbarMaxCouponTv = (TextView) mActionBar.getCustomView().findViewById(
				R.id.actionbar_max);
		mAcbarMinCouponTv = (TextView) mActionBar.getCustomView().findViewById(
				R.id.actionbar_min);
		mAcBarProfileBtn.setOnClickListener(new OnClickProfileListener());
		mAcBarRefreshBtn.setOnClickListener(mAcBarRefreshBtnOnClick);
	}

	private void initvalue() {
		NotificationManager notificationManager = (NotificationManager)
				getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears any shown notification with this id when the list opens.
		notificationManager.cancel(BaseCustomization.NOTIFICATION_ID);
		
		 mLocationManager = MyLocationManager.getInstance(getApplicationContext());
		 // Updates are requested first so that getLocation below may already have a fix; when it
		 // has none, the coupon URL uses the stored coordinates.
		 mLocationManager.requestUpdateLocation();
		 
		
		List<CouponInfo> couponInfos = getCoupons();
		// An empty database means first use: the coupons are fetched from the server instead of
		// being shown from the cache.
		if (couponInfos == null || couponInfos.size() == 0) {
			Location location = mLocationManager.getLocation();
			if (location != null) {
				mLat = (float) location.getLatitude();
				mLon = (float) location.getLongitude();
				ASLog.d(TAG, "mLat: %s, mLon:%s", mLat, mLon);
			}
			String url = UrlUtils.getRequestCouponUrl(getApplicationContext(), mLat, mLon);

			
			// The null check keeps a second request from starting while one is running;
			// mRequestCouponListener clears the field when the request ends.
			if (mRquestCouponAsynctask == null) {
				mRquestCouponAsynctask = new RequestCouponAsyncTask(getApplicationContext(), mRequestCouponListener);
				mRquestCouponAsynctask.execute(url);
			}
		} else {
			updateCouponInListView();
			
			String deviceid = getDeviceid();
			// The device id is appended as given, with no encoding.
			String url = "http://coupon-server.example/servlet/icccheckupdate?deviceid=" + deviceid;
			ASLog.v(TAG, "initvalue url : " + url);

			mRequestCheckUpdateAsyncTask = new RequestCheckUpdateAsyncTask();
			mRequestCheckUpdateAsyncTask.execute(url);		
			
			
			/// gcm for register
			if (checkPlayServices()) {
				ASLog.d(TAG, "onCreate # call to get register Id...");
				String regid = GCMPrefsUtils.getRegistrationId(getApplicationContext());
				ASLog.d(TAG, "onCreate # regid : " + regid);
				// Registration runs only when no id is stored. After a successful registration, a
				// coupon request is sent with no listener, so this activity gets no callback from
				// it.
				if (regid == null || regid.isEmpty()) {
					RegisterGcmAsynctask gcmAsynctask = new RegisterGcmAsynctask(getApplicationContext(), new RegisterGcmAsynctask.GCMListener() {
						
						@Override
						public void onGCMResult(String result) {
							if (result != null && !result.isEmpty()) {
								RequestCouponAsyncTask couponAsyncTask = new RequestCouponAsyncTask(getApplicationContext(), null);
								couponAsyncTask.execute(UrlUtils.getRequestCouponUrl(getApplicationContext(), mLat, mLon));
							}
						}
					});
					gcmAsynctask.execute();
				}
			} else {
				ASLog.d(TAG, "onCreate # No valid Google Play Services APK found.");
			}
		}

		mSearchEt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit lowercases the whole text with the default locale and passes it to
				// the adapter's filter.
				String text = mSearchEt.getText().toString().toLowerCase(Locale.getDefault());
				mAdapter.filter(text);
			}
		});
	}

	
	private String getDeviceid() {
		TelephonyManager telephonyManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}
	
	/**
	 * Starting from an empty list means a failed open() gives an empty list instead of null.
	 */
	private List<CouponInfo> getCoupons() {

		List<CouponInfo> couponInfos = new ArrayList<CouponInfo>();
		if (mDatabaseOperations.open() != null)
			couponInfos = mDatabaseOperations.queryAllCoupons();
		return couponInfos;
	}
	
	/**
	 * Shows the "no data" text when the list adapter is empty.
	 * */
	private void showTextIfNodata() {
		// INVISIBLE rather than GONE keeps the text's space in the layout.
		if (mAdapter.getCount() > 0)
			mNoDataTv.setVisibility(View.INVISIBLE);
		else
			mNoDataTv.setVisibility(View.VISIBLE);
	}

	/**
	 * Fills the list with the given coupons and updates the counters in the actionbar.
	 * 
	 * @param node
	 *            : list of Coupon
	 */
	private void addDataTimeLine(List<CouponInfo> node) {
		ASLog.v(TAG, "addDataTimeLine # ENTER...");
		
		// Clearing first makes repeated calls replace the rows instead of appending to them.
		mAdapter.clearData();
		// set min / max coupon in actionbar
		int countNodeUsed = 0;

		if (node != null) {
			try {
				for (int i = 0; i < node.size(); i++) {
					if (node.get(i).getUsedFlag() == 1) {
						countNodeUsed++;
					}
					mAdapter.addItem(node.get(i));
				}
			} catch (Exception err) {
				ASLog.e(TAG, "addDataTimeLine # Error..." + err.getMessage(), err);
			}
		} else {
			ASLog.w(TAG, "addDataTimeLine # No data to SHOW!");
		}

		// Example: 5 coupons, 2 with usedFlag 1, show 3 in the min counter and 5 in the max
		// counter.
		int total = node != null ? node.size() : 0;
		mAcbarMinCouponTv.setText("" + (total - countNodeUsed));
		mAcbarMaxCouponTv.setText("" + total);
		ASLog.v(TAG, "addDataTimeLine # EXIT...");
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ASLog.v(TAG, "onActivityResult # ENTER...");
		// check return from getting content activity
		if (requestCode == ACTIVITY_FOR_RESULT_ID) {
			ASLog.v(TAG, "onActivityResult # requestCode:" + requestCode);
			if (resultCode == RESULT_OK) {
				ASLog.v(TAG, "onActivityResult # RESULT_OK");
				List<CouponInfo> node = getCoupons();
				addDataTimeLine(node);
			}

			if (resultCode == RESULT_CANCELED) {
				ASLog.v(TAG, "onActivityResult # RESULT_CANCELED");
			}
		}
		ASLog.v(TAG, "onActivityResult # EXIT...");
	}

	
	
	
	/**
	 * onCheckUpdateCompleted
	 * 
	 * @param body
	 *            : update message returned by the server; when not empty the
	 *            coupons are requested again and the message is shown.
	 */
	private void onCheckUpdateCompleted(String body) {

		// The field is dropped first, so a later refresh tap can start a new check.
		mRequestCheckUpdateAsyncTask = null;
		// A null body, which doInBackground returns on any error, or an empty one does nothing.
		// Any other body triggers a coupon request and is shown as the update message after it
		// succeeds.
		if (body != null && body.length() > 0) { // Request Coupon...
			mRequestCouponAsyncTask = new RequestCouponAsyncTask(getApplicationContext(), new RequestCouponAsyncTask.OnRequestCouponListener() {
				
				@Override
				public void onUpdateFaied(String errmesg) {
					ASLog.v(TAG, "onUpdateFaied : ENTER...");

					DialogHelper.getInstance().showYesNoDialog(CouponListActivity.this,
							getResources().getString(R.string.dialog_error), errmesg,
							getResources().getString(R.string.dialog_ok), null, null);
					mRequestCouponAsyncTask = null;

					ASLog.v(TAG, "onUpdateFaied : EXIT...");

				}
				
				@Override
				public void onUpdateCompleted() {
					ASLog.v(TAG, "onUpdateCompleted : ENTER...");

					// The list is reloaded before the dialog is shown, so the new coupons are
					// visible behind it.
					updateCouponInListView();

					DialogHelper.getInstance().showYesNoDialog(CouponListActivity.this,
							getResources().getString(R.string.dialog_update), body,
							getResources().getString(R.string.dialog_ok), null, null);
					ASLog.v(TAG, "onUpdateCompleted : EXIT...");
					mRequestCouponAsyncTask = null;
				}
			});
			
			// The location is read again here because the fix may have arrived since initvalue
			// ran.
			Location location = mLocationManager.getLocation();
			if (location != null) {
				mLat = (float) location.getLatitude();
				mLon = (float) location.getLongitude();
				ASLog.d(TAG, "onCheckUpdateCompleted # mLat: %s, mLon:%s", mLat, mLon);
			}
			String url = UrlUtils.getRequestCouponUrl(
					getApplicationContext(), mLat, mLon);
			mRequestCouponAsyncTask.execute(url);

		}

	}
	
	/**
	 * Reloads the coupons from the database into the list.
	 */
	private void updateCouponInListView() {
		// query all coupons
		List<CouponInfo> couponInfos = getCoupons();
		// Only a null from queryAllCoupons skips this block. An empty list still runs it, which
		// clears the rows and shows the no-data text.
		if (couponInfos != null) {
			// set gone invisible ui
			mLoadingBar.setVisibility(View.GONE);
			ASLog.d(TAG, "initValue # contain cache object...");
			addDataTimeLine(couponInfos);
			// Must follow addDataTimeLine, because it reads the adapter count that the refill
			// sets.
			showTextIfNodata();
		}
	}
	
	private void showRegisterActivity() {
		Intent i = new Intent(getApplicationContext(), RegisterActivity.class);
		startActivityForResult(i, ACTIVITY_FOR_RESULT_ID);
	}
	
	
	/**
	 * Asks the server whether there is an update and returns its message body.
	 * */
	public class RequestCheckUpdateAsyncTask extends AsyncTask<Object, Object, Object> {


		/**
		 * Takes the URL as the first argument and returns the response body, or null when the
		 * request or the read throws.
		 */
		protected Object doInBackground(Object... url) {
			String body = null;
			String urllink = (String) url[0];
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(urllink);

			try {
				HttpResponse httpResponse = httpclient.execute(httpGet);
				body = EntityUtils.toString(httpResponse.getEntity());
				// Encoding the text as ISO-8859-1 maps each char back to a single byte; those
				// bytes are then decoded as UTF-8.
				body = new String(body.getBytes("ISO-8859-1"), "UTF-8");
				ASLog.d(TAG, "doInBackground : body: " + body);
			} catch (Exception e) {
				ASLog.e(TAG, "getJsonString # Error: " + e.getMessage(), e);
			} finally {
				// Runs on both success and failure, so the client's connections are always
				// released.
				httpclient.getConnectionManager().shutdown();
			}

			return body;
		}

		protected void onPostExecute(Object result) {
			onCheckUpdateCompleted((String) result);
			// Runs on the UI thread and hides the bar the refresh button showed, after
			// onCheckUpdateCompleted may have started a coupon request.
			mLoadingBar.setVisibility(View.GONE);
			super.onPostExecute(result);
		}

	}

	/**
	 * Listener for the request started when the database is empty. Both callbacks null the task
	 * field so that a later initvalue can start a new request.
	 */
	private RequestCouponAsyncTask.OnRequestCouponListener mRequestCouponListener = new RequestCouponAsyncTask.OnRequestCouponListener() {
		
		@Override
		public void onUpdateFaied(String errmesg) {
			ASLog.v(TAG, "onUpdateFaied # Enter: " + errmesg);
			DialogHelper.getInstance().showYesNoDialog(CouponListActivity.this,
					getResources().getString(R.string.dialog_error), errmesg,
					getResources().getString(R.string.dialog_ok), null, null);

			mRquestCouponAsynctask = null;
		}
		
		@Override
		public void onUpdateCompleted() {
			ASLog.i(TAG, "onUpdateCompleted # ENTER...");
			// Dismisses the progress dialog held by DialogHelper before the list is redrawn from
			// the database.
			DialogHelper.getInstance().dismissProgressDialog();
			
			mRquestCouponAsynctask = null;
			updateCouponInListView();

			ASLog.i(TAG, "onUpdateCompleted # EXIT...");
		}
	};
	
	/**
	 * Opens RegisterActivity when the profile button is clicked.
	 * */
	private class OnClickProfileListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			ASLog.i(TAG, "onClick # OnClickProfileListener...");
			showRegisterActivity();
		}
	}
	
	/**
	 * Opens the details of the clicked coupon, or RegisterActivity when the
	 * user is not registered yet.
	 * */
	private class CouponItemClickListener implements
			android.widget.AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int idx,
				long id) {
			
			// An unset status reads as "0"; only a value equal to the success constant opens the
			// details.
			String value = SharedPrefs.getPreferenceString(getApplicationContext(), BaseCustomization.PREF_KEY_REGISTER_STATUS, "0");
			if (value.equals(BaseCustomization.REGISTER_STATUS_SUCCESS)) {
				// idx is a position in the adapter, so after filtering it indexes the filtered
				// rows; the same index is passed to the details screen.
				CouponInfo coupon = (CouponInfo) mAdapter.getItem(idx);
				ASLog.i(TAG, String.format("Title: %s", coupon.getTitle()));
				
				Intent i = new Intent(getApplicationContext(),
						CouponDetailsActivity.class);
				i.putExtra(BaseCustomization.INTENT_KEY_COUPON, coupon);
				i.putExtra(BaseCustomization.INTENT_KEY_INDEX, idx);
				startActivityForResult(i, ACTIVITY_FOR_RESULT_ID);
				
			} else {
				showRegisterActivity();
			}
		}
	}

	
	private View.OnClickListener mAcBarRefreshBtnOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Starts the same update check as initvalue, and each tap starts a new task. The bar
			// shown here is hidden in onPostExecute.
			String deviceid = getDeviceid();
			String url = "http://coupon-server.example/servlet/icccheckupdate?deviceid=" + deviceid;
			ASLog.v(TAG, "initvalue url : " + url);

			mRequestCheckUpdateAsyncTask = new RequestCheckUpdateAsyncTask();
			mRequestCheckUpdateAsyncTask.execute(url);
			mLoadingBar.setVisibility(View.VISIBLE);

		}
	};
	


}
