/*
 * Activity that hosts a WebView and loads the URL passed in the URI_TAG intent extra. Every link
 * the page follows is classified by PayoffHandler: web links load in the same view, any other type
 * goes to PayoffHandler.launchPayoff. Back moves through the WebView history while the view has
 * focus and can go back.
 */
package kr.co.cytevik;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talbemex.dms.imported.utils.PayoffHandler;

public class WebViewActivity extends Activity {
	private WebView webView;

	/**
	 * Extra key under which callers pass the start URL; a missing or empty value leaves the view
	 * blank.
	 */
	public static final String URI_TAG = "URITag";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_layout);
		webView = findViewById(R.id.webview);
		if(webView != null) {
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					PayoffHandler.PayoffType type = PayoffHandler.getPayoffType(url);
					if(type != PayoffHandler.PayoffType.WEB) {
						PayoffHandler.launchPayoff(WebViewActivity.this, url, WebViewActivity.this);
					}
					else {
						webView.loadUrl(url);
					}
					// Returning true stops the WebView's own navigation for each link, so every
					// load goes through the branch above.
					return true;
				}
			});
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);

			Intent intent = getIntent();
			if(intent != null) {
				Bundle bundle = intent.getExtras();
				if(bundle != null) {
					String uri = bundle.getString(URI_TAG);
					if(uri != null && !uri.isEmpty()) {
						webView.loadUrl(uri);
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		if(webView.isFocused() && webView.canGoBack()) {
			webView.goBack();
		}
		else
			super.onBackPressed();
	}
}
