/*
 * Result screen for a failed check. It reads the scan details from the launching Intent, chooses
 * QR or default wording for the title and info texts, and offers three exits. Back closes the
 * screen, while Report opens the failure report form and Scan opens the scanner; both of these
 * also finish this screen.
 */
package kr.co.cytevik;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import kr.co.cytevik.util.BaseActivity;
import kr.co.cytevik.util.CommonUtil;

public class ResultFake extends BaseActivity {

    /**
     * Extras read in onCreate; of these, only scan_type changes what this screen shows.
     */
    String get_regType,get_uid,get_status,get_source,get_result,get_brand,scan_type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_fake);

        Intent intent = getIntent();
        get_regType = intent.getStringExtra("regType");
        get_uid = intent.getStringExtra("uid");
        get_status = intent.getStringExtra("status");
        get_source = intent.getStringExtra("source");
        get_result = intent.getStringExtra("result");
        get_brand = intent.getStringExtra("brand");
        scan_type = intent.getStringExtra("scan_type");

        // Missing extras get defaults: no regType becomes "Time5" and no result becomes "Timeout",
        // while status and source stay null when absent.
        if (TextUtils.isEmpty(get_regType)) {
            get_regType = "Time5";
        }
        if (TextUtils.isEmpty(get_uid)) {
            get_uid = "";
        }
        if (TextUtils.isEmpty(get_result)) {
            get_result ="Timeout";
        }

        // scan_type defaults to an empty string so the case-insensitive check below never gets
        // null; "qr" and "QR" both select the QR texts.
        if (TextUtils.isEmpty(scan_type)) {
            scan_type = "";
        }
        if(scan_type.equalsIgnoreCase("QR")) {
            TextView failTitle = findViewById(R.id.fail_1);
            TextView failInfo = findViewById(R.id.fail_info);
            // The QR strings are set first, then the same views go to CommonUtil.check_app_text
            // with the QR keys.
            failTitle.setText(R.string.fail_1_qr);
            failInfo.setText(R.string.fail_info_qr);
            CommonUtil.check_app_text("fail", "fail_1_qr", findViewById(R.id.fail_1));
            CommonUtil.check_app_text("fail", "fail_info_qr", findViewById(R.id.fail_info));
        } else {
            CommonUtil.check_app_text("fail", "fail_1", findViewById(R.id.fail_1));
            CommonUtil.check_app_text("fail", "fail_info", findViewById(R.id.fail_info));
        }

        if(get_brand == null || get_brand.isEmpty()) {
            get_brand = "";
        }

        findViewById(R.id.btnBack).setOnClickListener(view -> {
            finish();
        });

        findViewById(R.id.btnReport).setOnClickListener(view -> {
            Intent intent_1 = new Intent(getApplicationContext(), ResultFailReport4Activity.class);
            intent_1.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent_1);
            finish();
        });

        findViewById(R.id.btnScan).setOnClickListener(view -> {
            Intent intent_1 = new Intent(getApplicationContext(), ScanViewXActivity.class);
            startActivity(intent_1);
            finish();
        });
    }
}
