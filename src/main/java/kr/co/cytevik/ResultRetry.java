/*
 * Shows a retry screen after a failed or timed-out attempt. onCreate reads the attempt details
 * from the launching intent, fills defaults, and sends one time log before wiring the buttons.
 * Back simply closes the screen. Report and scan each open their own screen and then close this
 * one.
 */
package kr.co.cytevik;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.ImageButton;

import kr.co.cytevik.util.BaseActivity;
import kr.co.cytevik.util.CommonUtil;

public class ResultRetry extends BaseActivity {

	//------------------- 기본 변수들 시작-------------------//
	String get_regType 	= null;
	String get_uid 		= null;
	String get_status 	= null;
	String get_source 	= null;
	String get_result 	= null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_result_retry);



		Intent intent 		= getIntent();
		get_regType         = intent.getStringExtra("regType");
		get_uid             = intent.getStringExtra("uid");
		get_status          = intent.getStringExtra("status");
		get_source          = intent.getStringExtra("source");
		get_result          = intent.getStringExtra("result");


		// Empty or missing values are replaced here, so the log call below never receives null for
		// these three. A missing regType becomes "Time5", uid becomes an empty string, and result
		// becomes "Timeout".
		if(TextUtils.isEmpty(get_regType) == true) get_regType = "Time5";
		if(TextUtils.isEmpty(get_uid) 	  == true) get_uid = "";
		if(TextUtils.isEmpty(get_result)  == true) get_result = "Timeout";

		CommonUtil.sendTimeLogData(get_regType, get_uid, get_result);

		CommonUtil.check_app_text("retry", "retry_title", findViewById(R.id.retry_title));
		CommonUtil.check_app_text("retry", "retry_info1", findViewById(R.id.retry_info1));

		ImageButton btnBack = findViewById(R.id.btnBack);
		btnBack.setOnClickListener(view->{
			finish();
		});

		Button btnReport = findViewById(R.id.btnReport);
		// Finishing right after the launch removes this screen from the back stack, so pressing
		// back on the report screen does not return here; the scan button below does the same.
		btnReport.setOnClickListener(view->{
			Intent i = new Intent(getApplicationContext(), ResultFailReport4Activity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);
			finish();
		});

		Button btnScan = findViewById(R.id.btnScan);
		btnScan.setOnClickListener(view->{
			Intent i = new Intent(getApplicationContext(), ScanViewXActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);
			finish();
		});
	}
}
