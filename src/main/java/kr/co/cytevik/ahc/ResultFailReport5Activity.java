/*
 * Final contact step of the report flow: reads the image paths from the report_data extra, then
 * asks for an email address, an optional contact value and agreement consent before uploading the
 * report fields and images. Validation runs on the main thread, and each upload attempt runs on a
 * new thread. Attempts retry through CommonUtil until its shared retry counter passes 10. A
 * successful response whose first entry has process_flag true forwards report_data to
 * ResultFailReport6Activity.
 */
package kr.co.cytevik.ahc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import kr.co.cytevik.R;
import kr.co.cytevik.util.BaseActivity;
import kr.co.cytevik.util.ClearEditText;
import kr.co.cytevik.util.CommonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultFailReport5Activity extends BaseActivity {

	private Button btn_submit;
	private Button btn_view_agreement;
	private ClearEditText txt_email;
	private EditText txtContract;
	private Dialog mProgressDialog;
	JSONObject report_data;
	private CheckBox chk_agreement;

	/**
	 * Holds the non-empty image paths in slot order; an empty slot is skipped, so later paths
	 * shift to lower indexes.
	 */
	ArrayList<String> uploadImages = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fail_report5);

		if (getIntent().getStringExtra("report_data") != null) {
			try {
				report_data = new JSONObject(getIntent().getStringExtra("report_data"));


				if(!report_data.optString("img1_path","").equalsIgnoreCase("")){
					uploadImages.add(report_data.optString("img1_path",""));

				}
				if(!report_data.optString("img2_path","").equalsIgnoreCase("")){
					uploadImages.add(report_data.optString("img2_path",""));
				}
				if(!report_data.optString("img3_path","").equalsIgnoreCase("")) {
					uploadImages.add(report_data.optString("img3_path", ""));
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Used to close the soft keyboard before dialogs or navigation; the listeners below
		// capture it.
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		////////////////////////////하단 올라오는 키보드 hide

		txt_email = (ClearEditText)findViewById(R.id.txtEmail);
		txtContract = (EditText)findViewById(R.id.txtContract);
		chk_agreement = (CheckBox)findViewById(R.id.chk_agreement) ;
		chk_agreement.setOnClickListener(view -> {
			// btn_submit is assigned further down, but this listener only runs after onCreate has
			// finished, so the field is set by then.
			imm.hideSoftInputFromWindow(btn_submit.getWindowToken(), 0);
		});
		btn_view_agreement = (Button) findViewById(R.id.btn_view_agreement);
		btn_view_agreement.setPaintFlags(btn_view_agreement.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		btn_view_agreement.setOnClickListener(view -> {
			imm.hideSoftInputFromWindow(btn_submit.getWindowToken(), 0);
			Intent intent = new Intent( mActivity, liceseActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0, 0);
		});
		btn_submit = (Button)findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				imm.hideSoftInputFromWindow(btn_submit.getWindowToken(), 0);
				Handler handler = new Handler(Looper.getMainLooper());

				// Posting, even with zero delay, runs the checks in a later main-loop pass after
				// this click handler returns.
				handler.postDelayed(()-> {

					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					if(txt_email.getText().length() == 0){
						builder.setMessage(getResources().getString(R.string.fakereport_alert_email)).setPositiveButton(R.string.network_err_ok, (dialog, which) -> txt_email.requestFocus()).create().show();

						return;
					}
					txt_email.setText(txt_email.getText().toString().replaceAll(" ","").trim());
					if(!Patterns.EMAIL_ADDRESS.matcher((txt_email.getText())).matches()){
						builder.setMessage(getResources().getString(R.string.fakereport_alert_email_valid)).setPositiveButton(R.string.network_err_ok, (dialog, which) -> txt_email.requestFocus()).create().show();
						return;
					}
					if(!chk_agreement.isChecked()){
						builder.setMessage(getResources().getString(R.string.fakereport_alert_chk_agree)).setPositiveButton(R.string.network_err_ok, (dialog, which) -> chk_agreement.requestFocus()).create().show();
						return;
					}
					// baseInfo is the shared object held by CommonUtil and is changed in place.
					// Contract is put only when non-empty, so otherwise any earlier contract value
					// on that object is left as it is.
					JSONObject baseInfo = CommonUtil.baseInfo;
					try {

						Configuration conf = getApplicationContext().getResources().getConfiguration();
						// Only the language code of the first configured locale is sent, e.g.
						// "en".
						Locale locale = conf.getLocales().get(0);
						if(!TextUtils.isEmpty(txt_email.getText())){
							baseInfo.put("email", txt_email.getText());
						}
						if(!TextUtils.isEmpty(txtContract.getText())){
							baseInfo.put("contract", txtContract.getText());
						}
						baseInfo.put("serial", report_data.optString("serial"));
						baseInfo.put("comment", report_data.optString("comment"));
						baseInfo.put("site", report_data.optString("site"));
						baseInfo.put("address", report_data.optString("address"));
						baseInfo.put("receipt", report_data.optString("receipt"));
						baseInfo.put("merchant", report_data.optString("merchant"));
						baseInfo.put("sku", report_data.optString("sku"));
						baseInfo.put("uid",report_data.optString("uid"));
						baseInfo.put("status", report_data.optString("status"));
						baseInfo.put("appLang", locale.getLanguage());
						baseInfo.put("SERVER_UNIQUE_ID", CommonUtil.serverKey);
						baseInfo.put("connectLogInsertKey", CommonUtil.connectLogInsertKey);

					} catch (JSONException e) {
						e.printStackTrace();
					}

					// A non-cancelable, transparent overlay blocks input until the upload thread
					// dismisses it.
					mProgressDialog = new Dialog(mActivity);
					View mainView = LayoutInflater.from(mActivity).inflate(R.layout.dialog_loading_overlay, null);
					mProgressDialog.setCancelable(false);
					mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					mProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					mProgressDialog.setContentView(mainView);
					mProgressDialog.show();
					btn_submit.setEnabled(false);
					postDataFailOver2(CommonUtil.fake_report_url, baseInfo, uploadImages);
					CommonUtil.sendTimeLogData("Time7", "","FailReport 3");

				}, 0);

			}
		});

		TextView txt_agreement = (TextView) findViewById(R.id.txt_agreement);
		txt_agreement.setOnClickListener(view -> {
			chk_agreement.performClick();
		});

		Button btn_prev = (Button) findViewById(R.id.btn_prev);
		btn_prev.setOnClickListener(view -> {
			// Passes back the unchanged incoming extra, so the previous step sees the report as it
			// arrived here.
			if (getIntent().getStringExtra("report_data") != null) {
				Intent intent = new Intent(mActivity, ResultFailReport4Activity.class);
				intent.putExtra("report_data", getIntent().getStringExtra("report_data"));
				startActivity(intent);
			}
			finish();
		});
	}

	/**
	 * Each attempt checks the shared counter first. Above 10, it resets the counter, dismisses the
	 * overlay, re-enables submit on the UI thread and shows an error; otherwise it starts a new
	 * thread. A non-200 code or a JSON error calls CommonUtil.postRetry and recurses, so every
	 * retry runs on yet another worker thread.
	 */
	public void postDataFailOver2(final String url, final JSONObject baseInfo, final ArrayList<String> uploadImages) {
		Thread thread = new Thread(()-> {
			try {

				JSONObject returnData = CommonUtil.getServerData(url, baseInfo, uploadImages);
				// On code 200, the response string is parsed as a JSON array, and only its first
				// element is inspected.
				if (returnData.getInt("code") == 200) {
					JSONArray jsonArray = new JSONArray(returnData.optString("response", ""));

					JSONObject firstEntry = new JSONObject(jsonArray.getString(0));
					mProgressDialog.dismiss();

					// A process_flag that is false or missing shows an error without retrying.
					if(firstEntry.optBoolean("process_flag",false)){
						Intent intent = new Intent(getApplicationContext(), ResultFailReport6Activity.class);
						intent.putExtra("report_data", report_data.toString());
						startActivity(intent);
						finish();
					}else{
						runOnUiThread(() -> btn_submit.setEnabled(true));
						CommonUtil.GeneralErrorAlertDiaLog( mActivity, R.string.network_err_body);
					}
				} else {
					CommonUtil.postRetry();
					postDataFailOver2(url, baseInfo, uploadImages);
				}

			} catch (JSONException e) {
				CommonUtil.postRetry();
				postDataFailOver2(url, baseInfo, uploadImages);
			}

		});

		if (CommonUtil.server_retry_count > 10) {
			mProgressDialog.dismiss();
			CommonUtil.server_retry_count = 0;

			runOnUiThread(()->
					btn_submit.setEnabled(true)
			);

			CommonUtil.sendTimeLogData("Time8", "", url+"File Upload Page Error");
			CommonUtil.GeneralErrorAlertDiaLog( mActivity, R.string.network_err_body);
		} else {
			thread.start();
		}
	}

	/**
	 * Runs the same retry loop without images. Success here means the first response element has a
	 * db_key other than "0"; a db_key of "0" is retried. Code -1 shows a network error and stops
	 * the loop.
	 */
	public void postDataFailOver(final String url, final JSONObject baseInfo) {
		Thread thread = new Thread(()-> {
			try {

				JSONObject returnData = CommonUtil.getServerData(url, baseInfo);
				if (returnData.getInt("code") == 200) {
					mProgressDialog.dismiss();
					JSONArray jsonArray = new JSONArray(returnData.optString("response", ""));

					JSONObject firstEntry = new JSONObject(jsonArray.getString(0));

					if(!firstEntry.optString("db_key", "").equalsIgnoreCase("0")){
						Intent intent = new Intent(getApplicationContext(), ResultFailReport6Activity.class);
						intent.putExtra("report_data", report_data.toString());
						startActivity(intent);
						finish();
					}else{
						CommonUtil.postRetry();
						postDataFailOver(url, baseInfo);
					}
				} else if (returnData.getInt("code") == -1) { // 네트워크 에러
					CommonUtil.NetworkErrorAlertDiaLog(mActivity, R.string.network_err_body);
				} else {
					CommonUtil.postRetry();
					postDataFailOver(url, baseInfo);
				}

			} catch (JSONException e) {
				CommonUtil.postRetry();
				postDataFailOver(url, baseInfo);
			}

		});

		// Above 10 attempts the counter is reset and an error is shown; unlike postDataFailOver2,
		// no overlay is dismissed and no button is re-enabled here.
		if (CommonUtil.server_retry_count > 10) {
			CommonUtil.server_retry_count = 0;
			CommonUtil.sendTimeLogData("Time8","",  url + " Page Error");
			CommonUtil.GeneralErrorAlertDiaLog( mActivity, R.string.network_err_body);
		} else {
			thread.start();
		}
	}
}
