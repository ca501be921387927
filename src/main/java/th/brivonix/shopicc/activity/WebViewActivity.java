/*
 * Loads one page into a WebView, with its address read from the preferences file each time the
 * screen is created. A lucky URL saved later therefore shows on the next start of this screen, not
 * on one already open.
 */
package th.brivonix.shopicc.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import th.brivonix.shopicc.ASLog;
import th.brivonix.shopicc.BaseCustomization;
import th.brivonix.shopicc.R;
import th.brivonix.shopicc.utils.SharedPrefs;

/**
 * The prize list: the lucky URL the server gave last, SERVER_LUCKY_URL until it has given one.
 */
public class WebViewActivity extends Activity {

	private static final String TAG = "WebViewActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view_layout);
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(new WebViewClient());

		// The default applies only while PREF_KEY_LUCKY_URL has never been stored.
		String url = SharedPrefs.getPreferenceString(getApplicationContext(),
				BaseCustomization.PREF_KEY_LUCKY_URL, BaseCustomization.SERVER_LUCKY_URL);
		ASLog.i(TAG, "onCreate # url: " + url);
		webView.loadUrl(url);
	}
}
