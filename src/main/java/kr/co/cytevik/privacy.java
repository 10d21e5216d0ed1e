/*
 * Shows the privacy and terms consent screen and reports the choice to its caller as an activity
 * result. The agreement text gets two clickable, bold, underlined links. Disagree stores
 * privacy_check as "N" and cancels. Agree collects app, device and location details into JSON on a
 * worker thread, stores that JSON as CommonUtil.baseInfo and posts it through postDataFailOver.
 * That method retries until the shared server retry counter passes 10. On success it saves
 * privacy_check as "Y", copies the configuration returned by the server into CommonUtil statics
 * and returns RESULT_OK. A rejection or too many retries shows a network error dialog, which
 * cancels.
 */
package kr.co.cytevik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import kr.co.cytevik.util.AES256Cipher;
import kr.co.cytevik.util.BaseActivity;
import kr.co.cytevik.util.CommonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class privacy extends BaseActivity {
    TextView agreement;
    Button btnDisAgree, btnAgree;
    TextView title;
    /**
     * Written from the Agree worker thread; positions 0 to 4 are read as city, country, latitude,
     * longitude and province.
     */
    List<String> geoData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        CommonUtil.checkPracy = true;
        CommonUtil.setLanguage(getApplicationContext());

        title = findViewById(R.id.title);

        agreement = findViewById(R.id.agreement);
        // Without LinkMovementMethod the ClickableSpans added below would not receive taps.
        agreement.setMovementMethod(LinkMovementMethod.getInstance());
        agreement.setText(getString(R.string.privacy_text));
        btnDisAgree = findViewById(R.id.btnDisAgree);
        btnAgree = findViewById(R.id.btnAgree);

        SpannableString spannableString = new SpannableString(agreement.getText().toString());
        String txt = getString(R.string.privacy_txt);
        // privacy_txt must appear in privacy_text: indexOf returns -1 otherwise, and setSpan
        // rejects a negative start. For example, a 6-character phrase found at index 10 gives a
        // span from 10 to 16.
        int start = agreement.getText().toString().indexOf(txt);
        int end = start + txt.length();
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#252525")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The underline is inclusive at its end, unlike the other spans, so text inserted right
        // after the phrase would also be underlined.
        spannableString.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ClickableSpan() {
                                    @Override
                                    public void onClick(View widget) {
                                        Intent myIntent = new Intent(Intent.ACTION_VIEW);
                                        myIntent.setData(Uri.parse(getString(R.string.privacy_url)));
                                        startActivity(myIntent);
                                    }
                                }
                , start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        txt = getString(R.string.terms_txt);
        // Only the first occurrence of the terms phrase gets the styling and the link.
        start = agreement.getText().toString().indexOf(txt);
        end = start + txt.length();
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#252525")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ClickableSpan() {
                                    @Override
                                    public void onClick(View widget) {
                                        Intent myIntent = new Intent(Intent.ACTION_VIEW);
                                        myIntent.setData(Uri.parse(getString(R.string.terms_url)));
                                        startActivity(myIntent);
                                    }
                                }
                , start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The styled copy replaces the plain text that was set earlier.
        agreement.setText(spannableString);

        btnDisAgree.setOnClickListener(view -> {
            CommonUtil.savePreferences(privacy.this, "privacy_check", "N");
            setResult(Activity.RESULT_CANCELED);
            finish();
        });
        // Data collection runs on its own thread, and postDataFailOver starts yet another thread
        // for the request, so the UI thread never waits on either step.
        btnAgree.setOnClickListener(view -> new Thread() {
            @Override
            public void run() {
                String os = "AOS";
                String marketInfo = "";
                String unique_id = "";
                String device_id = "";
                // One try covers all three calls: if the first one throws, the later values are
                // never fetched and all three stay "".
                try {
                    marketInfo = CommonUtil.getFromInstalledMarket(privacy.this);
                    device_id = CommonUtil.GetDevicesUUID(privacy.this);
                    unique_id = CommonUtil.getUUID(privacy.this);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                // If the list is short, for example three entries, city, country and latitude are
                // filled; reading longitude throws, so longitude and province stay "".
                geoData = CommonUtil.getGeoData(privacy.this);
                String latitude = "";
                String longitude = "";
                String city = "";
                String country = "";
                String province = "";
                if (geoData != null) {
                    try {
                        latitude = String.valueOf(geoData.get(2));
                        longitude = String.valueOf(geoData.get(3));
                        city = String.valueOf(geoData.get(0));
                        country = String.valueOf(geoData.get(1));
                        province = String.valueOf(geoData.get(4));
                    } catch (IndexOutOfBoundsException e) {
                        // missing entries stay empty
                    }
                }
                String model = "";
                String manufacturer = "";
                String identifier = "";
                try {
                    model = Build.MODEL;
                    manufacturer = Build.MANUFACTURER;
                    identifier = Build.FINGERPRINT;
                } catch (NullPointerException e) {
                    // unavailable values stay empty
                }
                // If a put throws, the keys added before it remain, and the partial object is
                // still stored and posted.
                JSONObject json_data = new JSONObject();
                try {
                    json_data.put("os", os);
                    json_data.put("appVersion", CommonUtil.getVersionInfo(privacy.this));
                    json_data.put("appbuild", CommonUtil.getVersionCode(privacy.this));
                    json_data.put("marketInfo", marketInfo);
                    json_data.put("unique_id", unique_id);
                    json_data.put("device_id", device_id);
                    json_data.put("latitude", latitude);
                    json_data.put("longitude", longitude);
                    json_data.put("city", city);
                    json_data.put("country", country);
                    json_data.put("province", province);
                    json_data.put("appLang", CommonUtil.appLanguage);
                    json_data.put("language", CommonUtil.systemLanguage);
                    json_data.put("model", model);
                    json_data.put("manufacturer", manufacturer);
                    json_data.put("identifier", identifier);
                    json_data.put("SERVER_UNIQUE_ID", CommonUtil.serverKey);
                    json_data.put("connectLogInsertKey", CommonUtil.connectLogInsertKey);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // baseInfo is set before the request goes out, so it holds the collected data even
                // when the post fails.
                CommonUtil.baseInfo = json_data;
                postDataFailOver(CommonUtil.privacy_check_url, json_data);
            }
        }.start());
    }

    /**
     * Each attempt first checks the shared counter: once server_retry_count is above 10, it is
     * reset to 0, a timing log is sent and the error dialog is shown instead of starting a
     * request. Failed attempts call CommonUtil.postRetry and then call this method again from the
     * worker thread, which starts a fresh thread. This method itself only ever resets the counter.
     */
    public void postDataFailOver(final String strPage_link, final JSONObject JsonData) {
        Thread thread = new Thread(() -> {
            try {
                JSONObject res = CommonUtil.getServerData(strPage_link, JsonData);
                // A missing code key throws JSONException, which goes down the same retry path as
                // a non-200 code.
                if (res.getInt("code") == 200) {
                    // The response body arrives as a nested JSON string; when it is absent,
                    // parsing "" throws JSONException and the request is retried.
                    JSONObject response = new JSONObject(res.optString("response", ""));
                    // A result of "0", or no result key at all, counts as a rejection: the error
                    // dialog is shown without a retry.
                    if (response.optString("result", "0").equalsIgnoreCase("0")) {
                        error_msg();
                    } else {
                        // The consent is saved before the optional fields are parsed, so if one of
                        // them holds malformed JSON, the catch below posts again even though "Y"
                        // is already stored.
                        CommonUtil.savePreferences(this, "privacy_check", "Y");
                        String encypted_key = response.optString("encypted_key", "");
                        // optString returns the text "null" for a JSON null, so each optional
                        // field is applied only when it is neither "" nor "null".
                        if (!encypted_key.equalsIgnoreCase("") && !encypted_key.equalsIgnoreCase("null")) {
                            CommonUtil.decrypt_key = AES256Cipher.decrypt(encypted_key);
                        }
                        String additionalServerList = response.optString("additionalServerList", "");
                        if (!additionalServerList.equalsIgnoreCase("") && !additionalServerList.equalsIgnoreCase("null")) {
                            CommonUtil.add_server_list(getApplicationContext(), new JSONArray(additionalServerList));
                        }
                        String prefix_list = response.optString("prefix_list", "");
                        if (!prefix_list.equalsIgnoreCase("") && !prefix_list.equalsIgnoreCase("null")) {
                            CommonUtil.prefix_list = new JSONArray(prefix_list);
                            CommonUtil.consoleLog("CommonUtil.prefix_list : " + CommonUtil.prefix_list);
                        }
                        String app_text_info = response.optString("app_text_info", "");
                        if (!app_text_info.equalsIgnoreCase("") && !app_text_info.equalsIgnoreCase("null")) {
                            CommonUtil.app_text_info = new JSONObject(app_text_info);
                        }
                        String scan_control_info = response.optString("scan_control_info", "");
                        if (!scan_control_info.equalsIgnoreCase("") && !scan_control_info.equalsIgnoreCase("null")) {
                            CommonUtil.scan_control_info = new JSONObject(scan_control_info);
                        }
                        String SERVER_UNIQUE_ID = response.optString("SERVER_UNIQUE_ID", "");
                        if (!SERVER_UNIQUE_ID.equalsIgnoreCase("") && !SERVER_UNIQUE_ID.equalsIgnoreCase("null")) {
                            CommonUtil.serverKey = SERVER_UNIQUE_ID;
                        }
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                } else {
                    CommonUtil.postRetry();
                    postDataFailOver(strPage_link, JsonData);
                }
            } catch (JSONException err) {
                CommonUtil.postRetry();
                postDataFailOver(strPage_link, JsonData);
            }
        });
        // The limit is checked before the thread starts, so once the counter exceeds 10 no further
        // request is made.
        if (CommonUtil.server_retry_count > 10) {
            CommonUtil.server_retry_count = 0;
            CommonUtil.sendTimeLogData("Time8", "", strPage_link + " Page Error");
            error_msg();
        } else {
            thread.start();
        }
    }

    @Override
    protected void onPause() {
        // Passing zero for both animations turns off the transition when this screen goes into the
        // background.
        overridePendingTransition(0, 0);
        super.onPause();
    }

    private void error_msg() {
        // error_msg is called from worker threads, so the dialog is built through a main-looper
        // Handler; the zero delay only queues it on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(privacy.this);
                // The only button cancels the consent and closes the screen, so the caller
                // receives RESULT_CANCELED.
                builder.setMessage(R.string.network_err_body).setPositiveButton(R.string.network_err_ok, ((dialogInterface, i) -> {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }));
                builder.create().show();
            }
        }, 0);
    }
}
