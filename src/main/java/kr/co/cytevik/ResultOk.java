/*
 * Result screen for a successful check. It reads the scan details from the launching Intent, shows
 * the serial number, and offers Back, Report and Scan. Report and Scan open the failure report
 * form or the scanner without animation and finish this screen.
 */
package kr.co.cytevik;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import kr.co.cytevik.util.BaseActivity;

public class ResultOk extends BaseActivity {

    String get_regType,get_uid,get_status,get_source,get_result,get_brand;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_ok);

        Intent intent = getIntent();
        get_regType = intent.getStringExtra("regType");
        get_uid = intent.getStringExtra("uid");
        get_status = intent.getStringExtra("status");
        get_source = intent.getStringExtra("source");
        get_result = intent.getStringExtra("result");
        get_brand = intent.getStringExtra("brand");

        // Defaults match ResultFake: "Time5" for regType, an empty uid and "Timeout" for result.
        if (TextUtils.isEmpty(get_regType)) {
            get_regType = "Time5";
        }
        if (TextUtils.isEmpty(get_uid)) {
            get_uid = "";
        }
        if (TextUtils.isEmpty(get_result)) {
            get_result = "Timeout";
        }

        // Brand is blanked when absent, empty or the literal text "null" in any case, so "NULL"
        // becomes "".
        if(TextUtils.isEmpty(get_brand) || get_brand.equalsIgnoreCase("null")) {
            get_brand = "";
        }

        if(get_brand == null || get_brand.isEmpty()) {
            get_brand = "";
        }

        // A missing serial extra is null, which leaves the TextView showing no text.
        String serial = getIntent().getStringExtra("serial");
        TextView txtSerial = findViewById(R.id.txtSerial);
        txtSerial.setText(serial);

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
            intent_1.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent_1);
            finish();
        });

    }
}
