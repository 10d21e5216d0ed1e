/*
 * Shows a result screen whose description comes from check_app_text, where Rescan closes the
 * screen and Report hands the scan details on. The request_id, source, uid and status extras are
 * read in onCreate and captured by the Report listener. That listener forwards only the non-empty
 * values to ResultFailReport1Activity with NOINTRO set and then closes this screen.
 */
package kr.co.cytevik.ahc;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.TextView;

import kr.co.cytevik.R;
import kr.co.cytevik.util.BaseActivity;
import kr.co.cytevik.util.CommonUtil;

public class ResultT5OverSeaActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_result_t5oversea);

        // Resets the shared retry counter held in CommonUtil each time this screen is created.
        CommonUtil.scan_retry_count = 0;
        Button btnReScan = findViewById(R.id.btnReScan);
        btnReScan.setOnClickListener(v -> {
            finish();
        });


        String request_id = getIntent().getStringExtra("request_id");
        String source = getIntent().getStringExtra("source");
        String uid = getIntent().getStringExtra("uid");
        String status = getIntent().getStringExtra("status");
        getIntent().getStringExtra("serial");

        CommonUtil.check_app_text("ResultT5OverSea", "ResultT5OverSea_Description", (TextView) findViewById(R.id.resultDoubt_ment));

        Button btnReport = findViewById(R.id.btnReport);
        btnReport.setOnClickListener(arg0 -> {
            Intent i = new Intent(getApplicationContext(), ResultFailReport1Activity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // CLEAR_TOP clears any activities above an existing ResultFailReport1Activity in the
            // task, and NO_ANIMATION skips the transition.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("NOINTRO", true);
            if(!TextUtils.isEmpty(uid)) {
                i.putExtra("uid", uid);
            }

            if(!TextUtils.isEmpty(status)) {
                i.putExtra("status", status);
            }

            if(!TextUtils.isEmpty(request_id)) {
                i.putExtra("request_id", request_id);
            }

            if(!TextUtils.isEmpty(source)) {
                i.putExtra("source", source);
            }

            startActivity(i);
            finish();
        });
    }
}
