/*
 * Shows a scan result screen with the received uid in the URL field and resets the shared scan
 * retry counter. The user can close the screen to rescan, or open an external app through a custom
 * scheme; if no app handles that scheme, a store listing page opens instead.
 */
package kr.co.cytevik.ahc;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import kr.co.cytevik.R;
import kr.co.cytevik.util.BaseActivity;
import kr.co.cytevik.util.CommonUtil;

public class ResultWeChatActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_wechatactivity);
        CommonUtil.setLanguage(getApplicationContext());
        CommonUtil.scan_retry_count = 0;

        Intent intent = getIntent();
        String request_id = intent.getStringExtra("request_id");
        String source = intent.getStringExtra("source");
        String uid = intent.getStringExtra("uid");
        String status = intent.getStringExtra("status");
        String serial = intent.getStringExtra("serial");

        TextView urlText = findViewById(R.id.txtUrl);
        // The uid extra is shown as it is, with no formatting.
        urlText.setText(uid);

        TextView messageText = findViewById(R.id.resultDoubt_ment);
        CommonUtil.check_app_text("ResultWeChat", "resultWeChat_ment", messageText);

        findViewById(R.id.btnReScan).setOnClickListener(v -> {
            finish();
        });

        findViewById(R.id.btnReport).setOnClickListener(v -> {
            try {
                // startActivity throws ActivityNotFoundException when no installed app handles
                // this scheme, which sends control to the catch block below.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("weixin://")));
                finish();
            }catch (NullPointerException | ActivityNotFoundException e) {
                // This fallback is not itself guarded, so a device with nothing able to open an
                // https link would throw from here.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.tencent.mm")));
                finish();
            }
        });
    }
}
