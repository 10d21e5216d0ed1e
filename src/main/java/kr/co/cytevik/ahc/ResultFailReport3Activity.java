/*
 * Collects site, address and receipt text, checks the site, and forwards the accumulated
 * report_data JSON to ResultFailReport4Activity. Fields are prefilled from report_data, with the
 * site defaulting to the merchant chosen on the previous screen plus a space. The back button
 * returns the incoming string to ResultFailReport2Activity so it can restore the merchant.
 * postDataFailOver is a separate server path: it posts on a background thread, retries on errors
 * by calling itself, and on a non-zero db_key adds it to report_data before opening the same next
 * screen.
 */
package kr.co.cytevik.ahc;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ScrollView;

import kr.co.cytevik.R;
import kr.co.cytevik.util.BaseActivity;
import kr.co.cytevik.util.ClearEditText;
import kr.co.cytevik.util.CommonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultFailReport3Activity extends BaseActivity {

    /**
     * Starts empty so the else branch and submit can call optString on it even without an incoming
     * extra.
     */
    JSONObject report_data = new JSONObject();
    private Dialog mProgressDialog;
    ClearEditText txt_site, txtAddress, txtReceipt;

    ScrollView scrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fail_report3);

        txt_site = (ClearEditText) findViewById(R.id.txt_site);
        txtAddress = (ClearEditText) findViewById(R.id.txtAddress);
        txtReceipt = (ClearEditText) findViewById(R.id.txtReceipt);

        Button btn_submit = (Button)findViewById(R.id.btn_submit);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (getIntent().getStringExtra("report_data") != null) {
            try {
                report_data = new JSONObject(getIntent().getStringExtra("report_data"));

                // A saved site wins. Otherwise the merchant plus a trailing space is shown; for
                // example, merchant "Mart" gives "Mart ".
                txt_site.setText(report_data.optString("site", report_data.optString("merchant")+" "));
                txtAddress.setText(report_data.optString("address"));
                txtReceipt.setText(report_data.optString("receipt"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else{
            // With no extra the object is empty, so optString returns "" and the field shows a
            // single space.
            txt_site.setText(report_data.optString("merchant")+" ");
        }

        Button btn_prev = (Button) findViewById(R.id.btn_prev);
        btn_prev.setOnClickListener(view -> {

            // The string is passed back as received. It already holds merchant and toggle_index2,
            // so ResultFailReport2Activity replays its choice, and the edits made on this screen
            // are dropped.
            if (getIntent().getStringExtra("report_data") != null){
                Intent intent = new Intent(mActivity, ResultFailReport2Activity.class);

                intent.putExtra("report_data", getIntent().getStringExtra("report_data"));
                startActivity(intent);
            }
            finish();
        });

        btn_submit.setOnClickListener(view -> {

            // Spaces are stripped from both values before comparing. For example, site "Mart " and
            // merchant "Mart" both become "Mart" and are rejected, while "Mart East" becomes
            // "MartEast" and passes.
            String site = txt_site.getText().toString().replace(" ","");
            String site_alert = report_data.optString("merchant").replace(" ","");

            // the site must be filled in and differ from the bare merchant name
            Boolean site_error = false;
            if(site.length() < 1) site_error = true;
            else if(site.equalsIgnoreCase(site_alert)) site_error = true;

            if(site_error) {
                CommonUtil.GeneralErrorAlertDiaLog(mActivity, R.string.ResultFailReport_site_alert);
            }else {
                Intent intent = new Intent(getApplicationContext(), ResultFailReport4Activity.class);

                try {
                    // The stored site keeps its spaces; only the comparison uses the stripped
                    // form.
                    report_data.put("site", txt_site.getText().toString());
                    report_data.put("address", txtAddress.getText().toString());
                    report_data.put("receipt", txtReceipt.getText().toString());
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                intent.putExtra("report_data", report_data.toString());
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Each attempt runs on its own thread. A retry calls this method again from that thread, which
     * creates a further thread. The attempt limit is checked only here, before start, against
     * CommonUtil.server_retry_count.
     */
    public void postDataFailOver(String api_method, JSONObject sendPostData){
        Thread thread = new Thread(() -> {
            try {
                JSONObject returnData = CommonUtil.getServerData(api_method, sendPostData);

                // Success means code 200 and a db_key other than "0". A missing db_key defaults to
                // "0" and is retried, as is any code other than 200 or -1.
                if (returnData.getInt("code") == 200) {

                    // The response must be a JSON array whose first element is a JSON-encoded
                    // object string. A parse failure falls into the catch and retries.
                    JSONArray jsonResult = new JSONArray(returnData.optString("response",""));
                    JSONObject jsonObject = new JSONObject(jsonResult.getString(0));

                    if(!jsonObject.optString("db_key", "0").equalsIgnoreCase("0")){
                        mProgressDialog.dismiss();
                        Intent intent = new Intent(getApplicationContext(), ResultFailReport4Activity.class);


                        try {
                            report_data.put("db_key", jsonObject.optString("db_key",""));
                            report_data.put("site", txt_site.getText().toString());
                            report_data.put("address", txtAddress.getText().toString());
                            report_data.put("receipt", txtReceipt.getText().toString());
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        intent.putExtra("report_data", report_data.toString());
                        startActivity(intent);
                        finish();

                        return;
                    } else {

                        CommonUtil.postRetry();
                        postDataFailOver(api_method, sendPostData);
                    }
                } else if(returnData.getInt("code") == -1) {
                    CommonUtil.NetworkErrorAlertDiaLog(mActivity, R.string.network_err_body);
                } else {
                    CommonUtil.postRetry();
                    postDataFailOver(api_method, sendPostData);
                }

            } catch (JSONException e) {
                CommonUtil.postRetry();
                postDataFailOver(api_method, sendPostData);
            }
        });

        // Once the count exceeds 10, it is reset to 0, the failure is logged and an error is shown
        // instead of starting the thread.
        if(CommonUtil.server_retry_count > 10) {
            CommonUtil.server_retry_count = 0;

            CommonUtil.sendTimeLogData("Time8", "", api_method+" Page Error");
            CommonUtil.GeneralErrorAlertDiaLog(mActivity, R.string.network_err_body);
        } else {
            thread.start();
        }

    }

}
