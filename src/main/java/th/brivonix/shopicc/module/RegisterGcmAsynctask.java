/*
 * Obtains a Google Cloud Messaging registration id off the main thread and saves it through
 * GCMPrefsUtils. When the task ends, it passes the id to an optional listener on the main thread.
 * Any parameters passed to execute are ignored.
 */
package th.brivonix.shopicc.module;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import th.brivonix.shopicc.ASLog;
import th.brivonix.shopicc.utils.GCMPrefsUtils;

public class RegisterGcmAsynctask extends AsyncTask<Object,Object,Object>{
	private static final boolean ENABLE_LOG = true;
	private static final boolean LOGV = true;
	private static final String TAG = "RegisterGcmAsynctask";
	
	private  GoogleCloudMessaging gcm;
	private  Context mContext;
	private static String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	private GCMListener mListener;
	
	public RegisterGcmAsynctask(Context context, GCMListener listener){
		this.mContext = context;
		this.mListener = listener;
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		if(LOGV && ENABLE_LOG){
			ASLog.d(TAG, "doInBackground # ENTER... ");
		}

		// Stays null if register throws IOException; then nothing is stored and the listener
		// receives null.
		String regid = null;
		try {

			if (gcm == null) {
				gcm = GoogleCloudMessaging.getInstance(mContext);
			}
			regid = gcm.register(SENDER_ID);

			ASLog.d(TAG, "doInBackground # regid received");
			
			GCMPrefsUtils.storeRegistrationId(mContext, regid);

		} catch (IOException ex) {
			String msg = "Error :" + ex.getMessage();
			if(LOGV && ENABLE_LOG){
				ASLog.v(TAG, "IOException : " + msg);
			}
		}

		if(LOGV && ENABLE_LOG){
			ASLog.d(TAG, "doInBackground # EXIT... ");
		}

		return regid;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		// Runs on the main thread after doInBackground, so the listener may update the UI. A null
		// listener simply skips the callback.
		String regId = (String)result;
		if(mListener != null){
			mListener.onGCMResult(regId);
		}
		super.onPostExecute(result);
	}

	public interface GCMListener{
		public void onGCMResult(String result);
	}
}
