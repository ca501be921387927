/*
 * Shows web pages in one WebView. onCreate loads the url extra, and each tap on the information
 * button replaces it with the informationURL extra. Setting a plain WebViewClient makes links open
 * inside this WebView instead of being handed to another app.
 */
package th.brivonix.shopicc.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import th.brivonix.shopicc.ASLog;
import th.brivonix.shopicc.R;

/**
 * The lucky draw and awards tabs. TabbarController starts it with the extras intentName, url (this
 * device's page) and informationURL; the information button shows the latter.
 */
public class LuckyDrawActivity extends Activity {

	private static final String TAG = "LuckyDrawActivity";

	private WebView mWebView;
	private Button mInformationBt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lucky_draw_layout);
		mWebView = (WebView) findViewById(R.id.lucky_webview);
		mInformationBt = (Button) findViewById(R.id.lucky_information_bt);
		mWebView.setWebViewClient(new WebViewClient());

		// Read once at creation and captured by the listener, so every tap loads the same page,
		// and a null extra loads nothing useful; final lets the anonymous class read it.
		final String informationUrl = getIntent().getStringExtra("informationURL");
		mInformationBt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ASLog.i(TAG, "onClick # information: " + informationUrl);
				mWebView.loadUrl(informationUrl);
			}
		});

		// Loaded last, after the listener is set, so the device page is what first shows.
		String url = getIntent().getStringExtra("url");
		ASLog.i(TAG, "onCreate # url: " + url);
		mWebView.loadUrl(url);
	}
}
