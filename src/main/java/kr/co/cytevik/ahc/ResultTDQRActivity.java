/*
 * Shows a scan result screen and resets the shared scan retry counter. It offers two exits:
 * closing to go back and rescan, or opening ResultFailReport1Activity with the identifiers this
 * screen received.
 */
package kr.co.cytevik.ahc;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import kr.co.cytevik.R;
import kr.co.cytevik.util.BaseActivity;
import kr.co.cytevik.util.CommonUtil;

public class ResultTDQRActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_tdqr);
        // Reset here so the next scan counts its retries from zero.
        CommonUtil.scan_retry_count = 0;

        Intent intent = getIntent();
        String request_id = intent.getStringExtra("request_id");
        String source = intent.getStringExtra("source");
        String uid = intent.getStringExtra("uid");
        String status = intent.getStringExtra("status");
        String serial = intent.getStringExtra("serial");

        TextView messageText = findViewById(R.id.resultDoubt_ment);
        // check_app_text fills the message view using this screen's key and message key.
        CommonUtil.check_app_text("ResultTDQR", "resultTDQR_ment", messageText);

        findViewById(R.id.btnReScan).setOnClickListener(v -> {
            finish();
        });

        findViewById(R.id.btnReport).setOnClickListener(v -> {
            Intent intent1 = new Intent(getApplicationContext(), ResultFailReport1Activity.class);
            intent1.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Each extra is forwarded only when it is non-empty, so the report screen sees an
            // absent key rather than null or an empty string.
            intent1.putExtra("NOINTRO", true);
            if (!TextUtils.isEmpty(uid)) {
                intent1.putExtra("uid", uid);
            }
            if (!TextUtils.isEmpty(status)) {
                intent1.putExtra("status", status);
            }
            if (!TextUtils.isEmpty(request_id)) {
                intent1.putExtra("request_id", request_id);
            }
            if (!TextUtils.isEmpty(source)) {
                intent1.putExtra("source", source);
            }
            startActivity(intent1);
            // Closing this screen means that pressing back on the report screen skips this result.
            finish();
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
