/*
 * Shows a second variant of the doubtful-result screen, which has its own layout and message key
 * and does not substitute the serial. It resets the shared scan retry counter and reads the same
 * extras as the other result screens. Rescan closes the screen. Report hands the non-empty uid,
 * status, request_id and source values to ResultFailReport1Activity and then closes.
 */
package kr.co.cytevik.ahc;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;

import kr.co.cytevik.R;
import kr.co.cytevik.util.BaseActivity;
import kr.co.cytevik.util.CommonUtil;

public class ResultDoubt3Activity extends BaseActivity {
    /**
     * Kept as a field and set in onCreate; the report click handler reads it when the button is
     * pressed.
     */
    String request_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_doubt3);
        CommonUtil.scan_retry_count = 0;
        request_id = getIntent().getStringExtra("request_id");
        String source = getIntent().getStringExtra("source");
        String get_uid = getIntent().getStringExtra("uid");
        String get_status = getIntent().getStringExtra("status");
        String get_serial = getIntent().getStringExtra("serial");

        // The message view shares its id with the other doubtful-result layout but uses its own
        // lookup keys.
        CommonUtil.check_app_text("ResultDoubt3", "resultDoubt3_ment", findViewById(R.id.resultDoubt_ment));

        Button btnReScan = findViewById(R.id.btnReScan);
        btnReScan.setOnClickListener(view -> {
            finish();
        });


        Button btnReport = findViewById(R.id.btnReport);
        btnReport.setOnClickListener(view -> {
            Intent intent = new Intent(getApplicationContext(), ResultFailReport1Activity.class);
            // CLEAR_TOP plus SINGLE_TOP reuses a report screen already in the task and removes the
            // screens stacked above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("NOINTRO", true);
            // Each extra is forwarded only when it is non-empty, so the report screen sees either
            // a real value or no key at all.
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
            // Finishing after the start keeps this screen out of the back stack.
            finish();
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
