/*
 * Shows an agreement page in a WebView, choosing the Korean, English or Chinese page from
 * CommonUtil.appLanguage. A background thread probes the main server's URL with short timeouts. On
 * success the WebView loads that URL; if any exception occurs, it loads the same-language page
 * from fail_over_server. Both loads are posted with runOnUiThread because a WebView must be driven
 * from the UI thread.
 */
package kr.co.cytevik.ahc;

import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.net.URL;
import java.net.URLConnection;

import kr.co.cytevik.R;
import kr.co.cytevik.util.BaseActivity;
import kr.co.cytevik.util.CommonUtil;

public class liceseActivity extends BaseActivity {

	Window window;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.agreement);

		window = getWindow();

		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		getWindow().setStatusBarColor(Color.TRANSPARENT);

		String locale = CommonUtil.appLanguage;
		final WebView wv = findViewById(R.id.agreement_view_webview);
		wv.setWebViewClient(new MyWebViewClient());

		String url;
		// "kr" or "ko" selects Korean and "us" or "en" selects English; any other value, including
		// an empty one, falls through to the Chinese page.
		if(locale.toLowerCase().equalsIgnoreCase("kr") || locale.toLowerCase().equalsIgnoreCase("ko")){
			url = CommonUtil.getServerAddr() + "popup/pop_ko.html";
		}else if(locale.toLowerCase().equalsIgnoreCase("us") || locale.toLowerCase().equalsIgnoreCase("en")){
			url = CommonUtil.getServerAddr() + "popup/pop_en.html";
		}else{
			url = CommonUtil.getServerAddr() + "popup/pop_cn.html";
		}

		// Probe the main server first; on failure load the page from the fail-over server
		Thread mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL testurl = new URL(url);
					URLConnection trycon = testurl.openConnection();
					// Connect and read are each capped at 500 ms. The response status is never
					// read, so only a failure to connect or a timeout triggers the fallback.
					trycon.setConnectTimeout(500);
					trycon.setReadTimeout(500);
					trycon.connect();
					runOnUiThread(() -> wv.loadUrl(url));
				} catch (Exception e) {
					String url;
					// The fallback repeats the same language choice, with the branches ordered
					// differently.
					if (!locale.toLowerCase().equalsIgnoreCase("kr") && !locale.toLowerCase().equalsIgnoreCase("ko")) {
						if (locale.toLowerCase().equalsIgnoreCase("us") || locale.toLowerCase().equalsIgnoreCase("en")) {
							url = CommonUtil.fail_over_server + "popup/pop_en.html";
						} else {
							url = CommonUtil.fail_over_server + "popup/pop_cn.html";
						}
					} else {
						url = CommonUtil.fail_over_server + "popup/pop_ko.html";
					}
					runOnUiThread(() -> wv.loadUrl(url));
				}
			}
		});
		mThread.start();

		Button btn_close = findViewById(R.id.btn_close_agreement);
		btn_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	/**
	 * Logs page events. shouldOverrideUrlLoading loads each clicked link in this same WebView
	 * itself.
	 */
	class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			CommonUtil.consoleLog("shouldOverrideUrlLoading");
			view.loadUrl(url);
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			CommonUtil.consoleLog("onPageFinished");
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			CommonUtil.consoleLog("onReceivedSslError");
		}
	}

}
