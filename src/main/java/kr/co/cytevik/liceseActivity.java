/*
 * Full-screen activity showing a localized terms page in a WebView. The page name comes from the
 * saved "locale" preference, and a worker thread first opens a connection to the main server URL
 * with 500 ms timeouts. If that succeeds the main URL is loaded; on any exception the matching
 * page under the fail-over server's wtc path is loaded instead, both through runOnUiThread. The
 * close button finishes the activity.
 */
package kr.co.cytevik;

import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URL;
import java.net.URLConnection;

import kr.co.cytevik.util.BaseActivity;
import kr.co.cytevik.util.CommonUtil;

public class liceseActivity extends BaseActivity {
    Window window;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agreement);
        window = getWindow();
        // Lays the content under a transparent status bar with dark status icons.
        window.getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR );
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        String set_locale = CommonUtil.getPreferences(this, "locale");
        final String strUrl;
        // "KR" or "ko" selects pop_ko.html, "SC" pop_cn.html, "TC" pop_cn_tw.html, and any other
        // value, including empty, pop_en.html; the fail-over branch repeats this mapping, so a new
        // locale must be added in both places.
        if (set_locale.equalsIgnoreCase("KR") || set_locale.equalsIgnoreCase("ko")) {
            strUrl = CommonUtil.getServerAddr() + "popup/pop_ko.html";
        }else if (set_locale.equalsIgnoreCase("SC")) {
            strUrl = CommonUtil.getServerAddr() + "popup/pop_cn.html";
        }else if (set_locale.equalsIgnoreCase("TC")) {
            strUrl = CommonUtil.getServerAddr() + "popup/pop_cn_tw.html";
        }else {
            strUrl = CommonUtil.getServerAddr() + "popup/pop_en.html";
        }
        WebView wv = findViewById(R.id.agreement_view_webview);
        wv.setWebViewClient(new MyWebViewClient());

        // Falls back to the fail-over server when the main server does not answer
        Thread checkServerConnectionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL u = new URL(strUrl);
                    URLConnection connection = u.openConnection();
                    // The 500 ms connect and read limits decide how soon a slow main server leads
                    // to the fail-over page; connect() only opens the connection, and the WebView
                    // loads the page itself.
                    connection.setConnectTimeout(500);
                    connection.setReadTimeout(500);
                    connection.connect();
                    // WebView calls must run on the main thread, hence runOnUiThread from the
                    // worker.
                    runOnUiThread(() -> {
                        wv.loadUrl(strUrl);
                    });
                } catch (Exception e) {
                    // Any exception, including a malformed URL or a timeout, selects the fail-over
                    // page.
                    String failOverUrl;
                    if (set_locale.equalsIgnoreCase("KR") || set_locale.equalsIgnoreCase("ko")) {
                        failOverUrl = CommonUtil.fail_over_server + "wtc/popup/pop_ko.html";
                    }else if (set_locale.equalsIgnoreCase("SC")) {
                        failOverUrl = CommonUtil.fail_over_server + "wtc/popup/pop_cn.html";
                    }else if (set_locale.equalsIgnoreCase("TC")) {
                        failOverUrl = CommonUtil.fail_over_server + "wtc/popup/pop_cn_tw.html";
                    }else {
                        failOverUrl = CommonUtil.fail_over_server + "wtc/popup/pop_en.html";
                    }
                    runOnUiThread(() -> {
                        wv.loadUrl(failOverUrl);
                    });
                }
            }
        });
        checkServerConnectionThread.start();

        findViewById(R.id.btn_close_agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            CommonUtil.consoleLog("shouldOverrideUrlLoading");
            // Loads the link in the same view, then returns the default result.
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
