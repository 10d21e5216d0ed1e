/*
 * Handles a scanned code that holds some other content by showing the uid extra as tappable text.
 * Tapping that text opens it through an ACTION_VIEW intent and closes the screen. Rescan closes
 * the screen as well. Report forwards the non-empty extras to ResultFailReport1Activity and then
 * closes, in the same way as the other result screens. The shared scan retry counter is reset on
 * entry.
 */
package kr.co.cytevik.ahc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.TextView;

import kr.co.cytevik.R;
import kr.co.cytevik.util.BaseActivity;
import kr.co.cytevik.util.CommonUtil;

public class ResultETCQRActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_etcqractivity);
        CommonUtil.scan_retry_count = 0;
        // Locals rather than fields: the click lambdas below capture them, which requires them to
        // stay effectively final.
        String request_id = getIntent().getStringExtra("request_id");
        String source = getIntent().getStringExtra("source");
        String get_uid = getIntent().getStringExtra("uid");
        String get_status = getIntent().getStringExtra("status");
        String get_serial = getIntent().getStringExtra("serial");

        // The message view id is the same one the doubtful-result layouts use; only the lookup
        // keys differ.
        CommonUtil.check_app_text("ResultETCQR", "resultETCQR_ment", findViewById(R.id.resultDoubt_ment));

        TextView txtUrl = findViewById(R.id.txtUrl);
        // The uid extra serves both as the visible text and as the link target that is opened on
        // tap.
        txtUrl.setText(get_uid);
        txtUrl.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Uri.parse does not check the string, so the system chooses a handler from whatever
            // scheme the uid carries; the screen closes after the start call.
            intent.setData(Uri.parse(get_uid));
            startActivity(intent);
            finish();
        });
        Button btnReScan = findViewById(R.id.btnReScan);
        btnReScan.setOnClickListener(view -> {
            finish();
        });


        Button btnReport = findViewById(R.id.btnReport);
        btnReport.setOnClickListener(view -> {
            Intent intent = new Intent(getApplicationContext(), ResultFailReport1Activity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // CLEAR_TOP with SINGLE_TOP reuses an existing report screen and drops the screens
            // above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("NOINTRO", true);
            // Only non-empty extras are forwarded, so the report screen never receives "" for a
            // key.
            if(!TextUtils.isEmpty(get_uid)) {
                intent.putExtra("uid", get_uid);
            }

            if (!TextUtils.isEmpty(get_status)) {
                intent.putExtra("status", get_status);
            }

            if (!TextUtils.isEmpty(request_id)) {
                intent.putExtra("request_id", request_id);
            }

            if (!TextUtils.isEmpty(source)) {
                intent.putExtra("source", source);
            }

            startActivity(intent);
            finish();
        });
    }

}
