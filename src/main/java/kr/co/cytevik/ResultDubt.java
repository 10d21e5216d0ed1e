/*
 * Shows the doubtful-result screen after a scan, reading the scan details from the launching
 * intent and offering to go back, scan again or file a report. The two text views get QR-specific
 * wording when scan_type is QR and the default wording otherwise. Scan and report each start the
 * next screen and then close this one.
 */
package kr.co.cytevik;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import kr.co.cytevik.util.BaseActivity;
import kr.co.cytevik.util.CommonUtil;

public class ResultDubt extends BaseActivity {
    /**
     * Values copied from the launching intent in onCreate; missing regType, uid, result and
     * scan_type are given defaults there.
     */
    String get_regType, get_uid, get_status, get_result, get_source,scan_type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_dubt);
        final Intent intent = getIntent();
        get_regType = intent.getStringExtra("regType");
        get_uid = intent.getStringExtra("uid");
        get_status = intent.getStringExtra("status");
        get_source = intent.getStringExtra("source");
        get_result = intent.getStringExtra("result");
        scan_type = intent.getStringExtra("scan_type");

        // A missing regType falls back to "Time5", a missing result to "Timeout", and a missing
        // uid becomes empty.
        if (TextUtils.isEmpty(get_regType)) {
            get_regType = "Time5";
        }
        if (TextUtils.isEmpty(get_uid)) {
            get_uid = "";
        }
        if (TextUtils.isEmpty(get_result)) {
            get_result = "Timeout";
        }

        // An empty scan_type keeps the equalsIgnoreCase call below from failing on null and
        // selects the non-QR text.
        if (TextUtils.isEmpty(scan_type)) {
            scan_type="";
        }

        // QR scans first load the QR string resources, then pass the "doubt" section and the QR
        // key names to CommonUtil.check_app_text together with the same views.
        if (scan_type.equalsIgnoreCase("QR")){
            final TextView doubtTitle = findViewById(R.id.doubt_1);
            final TextView doubtInfo = findViewById(R.id.doubt_info);
            doubtTitle.setText(R.string.doubt_1_qr);
            doubtInfo.setText(R.string.doubt_info_qr);

            CommonUtil.check_app_text("doubt", "doubt_1_qr", findViewById(R.id.doubt_1));
            CommonUtil.check_app_text("doubt", "doubt_info_qr", findViewById(R.id.doubt_info));
        }else {
            CommonUtil.check_app_text("doubt", "doubt_1", findViewById(R.id.doubt_1));
            CommonUtil.check_app_text("doubt", "doubt_info", findViewById(R.id.doubt_info));
        }

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnScan).setOnClickListener(v -> {
            // Starts a fresh scan and finishes this result so back does not return to it.
            startActivity(new Intent(getApplicationContext(), ScanViewXActivity.class));
            finish();
        });
        findViewById(R.id.btnReport).setOnClickListener(v -> {
            // Opens the failure report form without a transition animation, also finishing this
            // screen.
            Intent report = new Intent(getApplicationContext(), ResultFailReport4Activity.class);
            report.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(report);
            finish();
        });
    }
}
