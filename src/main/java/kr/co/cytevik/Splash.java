/*
 * Splash screen that posts an app and device info JSON to the update-check server on a worker
 * thread, retrying through postDataFailOver until a reply with code 200 is parsed or the
 * CommonUtil retry count passes its limit. processUpdateStatement then copies notice, banner,
 * prefix, server list, key and control settings from the reply into CommonUtil static fields, and
 * either shows an update dialog or calls moveTomain. moveTomain keeps the splash up for at least
 * two seconds before finishing. Both onCreate and onRequestPermissionsResult start this chain
 * through updateCheck, and a dialog still showing when the activity is destroyed ends the process.
 */
package kr.co.cytevik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.List;
import java.util.Locale;

import kr.co.cytevik.util.AES256Cipher;
import kr.co.cytevik.util.BaseActivity;
import kr.co.cytevik.util.CommonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends BaseActivity {
    /**
     * Wall-clock times in ms; startTime is taken in onCreate and endTime in moveTomain to work out
     * how much of the two-second splash is left.
     */
    long startTime, endTime;
    /**
     * Holds the last update or network-error dialog created here; onDestroy checks it to decide
     * whether to exit the process.
     */
    AlertDialog updateAlert;
    /**
     * Result of CommonUtil.getGeoData, read by index: 0 city, 1 country, 2 latitude, 3 longitude,
     * 4 the value sent as province.
     */
    List<String> geoData;
    Thread limitScanThread;
    /**
     * Endpoint chosen in updateCheck from the privacy preference; every retry in
     * processUpdateStatement reuses it.
     */
    String update_check_url = "";
    private boolean updateCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        startTime = System.currentTimeMillis();

        String copyright = CommonUtil.getPreferences(Splash.this,"splash_copyright");

        if(!copyright.equalsIgnoreCase("")){
            ((TextView) findViewById(R.id.copyright)).setText(copyright);
        }

        // Starts the server round-trip; the activity only finishes once moveTomain runs with
        // splashOnAfter set.
        updateCheck();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving while the update dialog is shown ends the app
        if(updateAlert != null){
            if(updateAlert.isShowing()){
                exitProgram();
            }
        }

    }


    /**
     * Builds the request body, picks the endpoint and starts the post; the built object is also
     * kept in CommonUtil.baseInfo, which processUpdateStatement later extends with model_name.
     */
    public void updateCheck() {
        CommonUtil.serverIndex = 0;
        updateCheck = true;
        String latitude = "";
        String longitude = "";
        String city = "";
        String country = "";
        String prepostalcode = "";
        String region = "";
        String model = "";
        String manufacturer = "";
        String identifier = "";
        String device_id = "";
        String unique_id = "";
        String marketInfo = "";
        JSONObject jsonObject = new JSONObject();
        // Only "Y" (any case) counts as consent; any other value takes the reduced request on
        // update_uncheck_url.
        if (CommonUtil.getPreferences(this, "privacy_check").equalsIgnoreCase("Y")) {
            update_check_url = CommonUtil.update_check_url;
            // A NullPointerException from one of these calls leaves that id and the ones after it
            // as empty strings.
            try {
                marketInfo = CommonUtil.getFromInstalledMarket(getApplicationContext());
                device_id = CommonUtil.GetDevicesUUID(getApplicationContext());
                unique_id = CommonUtil.getUUID(getApplicationContext());
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            // appLang is the language code of the first system locale (for example "ko"), language
            // its display name in the default locale.
            String appLang = getResources().getConfiguration().getLocales().get(0).getLanguage();
            String language = getResources().getConfiguration().getLocales().get(0).getDisplayLanguage();

            geoData = CommonUtil.getGeoData(getApplicationContext());
            // A shorter list throws IndexOutOfBoundsException, which is swallowed: with three
            // entries only latitude is filled, because get(3) throws before longitude, city and
            // country are assigned.
            try{
                if (geoData != null) {
                    latitude = String.valueOf(geoData.get(2));
                    longitude = String.valueOf(geoData.get(3));
                    city = String.valueOf(geoData.get(0));
                    country = String.valueOf(geoData.get(1));
                    prepostalcode = String.valueOf(geoData.get(4));
                }
            }catch (IndexOutOfBoundsException e){}
            try {
                model = Build.MODEL;
                manufacturer = Build.MANUFACTURER;
                identifier = Build.FINGERPRINT;
            } catch (NullPointerException e) {
            }

            try {
                jsonObject.put("os", "AOS");
                jsonObject.put("appVersion", CommonUtil.getVersionInfo(this));
                jsonObject.put("appbuild", CommonUtil.getVersionCode(this));
                jsonObject.put("marketInfo", marketInfo);
                jsonObject.put("unique_id", unique_id);
                jsonObject.put("device_id", device_id);
                jsonObject.put("appLang", appLang);
                jsonObject.put("language", language);
                jsonObject.put("model", model);
                jsonObject.put("manufacturer", manufacturer);
                jsonObject.put("identifier", identifier);
                // Location fields are added only with fine location permission; without it the
                // keys are absent rather than empty.
                if (ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    jsonObject.put("ACCESS_FINE_LOCATION", "Y");
                    jsonObject.put("latitude", latitude);
                    jsonObject.put("longitude", longitude);
                    jsonObject.put("city", city);
                    jsonObject.put("country", country);
                    jsonObject.put("province", prepostalcode);
                }
                CommonUtil.baseInfo = jsonObject;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            // Without consent the request omits device ids and location and sends
            // CommonUtil.appLanguage instead of the system locale.
            update_check_url = CommonUtil.update_uncheck_url;
            try {
                jsonObject.put("ACCESS_FINE_LOCATION", "N");
                jsonObject.put("appLang", CommonUtil.appLanguage);
                jsonObject.put("os", "AOS");
                jsonObject.put("appVersion", CommonUtil.getVersionInfo(this));
                jsonObject.put("appbuild", CommonUtil.getVersionCode(this));
                CommonUtil.baseInfo = jsonObject;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The post runs on a worker thread, so updateCheck returns at once.
        postDataFailOver(update_check_url, jsonObject);
    }


    // FailOver
    public void postDataFailOver(String url, JSONObject jsonObject) {
        // Each attempt runs on a new thread; a non-200 code or unparsable reply calls
        // CommonUtil.postRetry and recurses, so the next attempt is launched from the worker
        // thread.
        Thread postServer = new Thread(() -> {
            try {
                JSONObject responseObject = CommonUtil.getServerData(url, jsonObject);

                // The "response" string (empty if absent) goes on with retry enabled; an empty
                // string fails to parse there and so also leads to a retry.
                if (responseObject.getInt("code") == 200) {
                    processUpdateStatement(responseObject.optString("response", ""), true, jsonObject);
                } else {
                    CommonUtil.postRetry();
                    postDataFailOver(url, jsonObject);
                }
            } catch (JSONException e) {
                CommonUtil.postRetry();
                postDataFailOver(url, jsonObject);
            }
        });
        // The limit is checked before the thread starts: once server_retry_count exceeds
        // MAX_SERVER_RETRY a time log is sent and the error dialog ends the flow instead of
        // another attempt. processUpdateStatement resets the count to 0 after a parsed reply.
        if (CommonUtil.server_retry_count > CommonUtil.MAX_SERVER_RETRY) {
            CommonUtil.sendTimeLogData("Time8", "", url + " Page Error");
            NetworkErrorAlertDiaLog(Splash.this, R.string.network_err_body);
        } else {
            postServer.start();
        }

    }

    /**
     * Keeps the splash up for at least 2000 ms from onCreate: 600 ms elapsed gives a 1400 ms
     * sleep, 2500 ms elapsed a negative delay and no sleep. The sleep runs on the calling thread,
     * which is the request worker or, from the dialog's later button, the main thread.
     */
    public void moveTomain() {
        endTime = System.currentTimeMillis();
        long delay = 2000 - (endTime - startTime);
        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
            }
        }
        // splashOnAfter is set just before the update decision, so a call before any reply only
        // sleeps and does not finish.
        if (CommonUtil.splashOnAfter) {
            CommonUtil.sendTimeLogData("Time1", "", null);
            finish();
        }
    }

    /**
     * Parses the update-check reply into CommonUtil state; a null string or a JSON or
     * NullPointerException retries through postDataFailOver when retry is true, otherwise shows
     * the network error dialog. It runs on the worker thread, so dialogs are posted to the main
     * looper.
     */
    public void processUpdateStatement(String responseStr, boolean retry, JSONObject jsonObject) {
        if (responseStr == null) {
            if (retry) {
                CommonUtil.postRetry();
                postDataFailOver(update_check_url, jsonObject);
            } else {
                NetworkErrorAlertDiaLog(Splash.this, R.string.network_err_body);
            }

        } else {
            // The store link defaults to the market: scheme, becomes the Play web page when the
            // installer is unknown, and a store-specific page for some other installer names; the
            // reply's marketUrl field can still replace it further down.
            String marketInfo = CommonUtil.getFromInstalledMarket(this);
            String packageName = this.getPackageName();
            String marketUrl = "market://details?id=" + packageName;

            if (marketInfo == null) {
                marketUrl = "https://play.google.com/store/apps/details?id=" + packageName;
            } else if (marketInfo.toLowerCase().contains("tencent")) {

                marketUrl = "https://android.myapp.com/myapp/detail.htm?apkName=kr.co.cytevik";
            } else if (marketInfo.toLowerCase().contains("huawei")) {
                marketUrl = "https://appstore.huawei.com/app/C100206363";
            } else if (marketInfo.toLowerCase().contains("baidu")) {
                marketUrl = "http://as.baidu.com/software/26305398.html";
            }

            try {
                JSONObject updateResponse = new JSONObject(responseStr);
                CommonUtil.consoleLog("responseStr length : " + responseStr.length());
                // serverKey falls back to the market link computed above when the reply lacks
                // SERVER_UNIQUE_ID.
                CommonUtil.serverKey = updateResponse.optString("SERVER_UNIQUE_ID", marketUrl);

                // QR processing is switched off only by an explicit "N"; an absent key defaults to
                // "Y" and leaves the flag as it was.
                if (updateResponse.optString("qr_process_flag", "Y").equalsIgnoreCase("N")) {
                    CommonUtil.qr_process_flag = false;
                }
                // device_info arrives as JSON text inside the reply and is parsed on its own; in
                // baseInfo, model_name falls back to model when absent.
                if (!updateResponse.optString("device_info", "").equalsIgnoreCase("")) {
                    JSONObject deviceInfo = new JSONObject(updateResponse.optString("device_info", ""));
                    CommonUtil.isp = deviceInfo.optString("isp", "");
                    CommonUtil.model = deviceInfo.optString("model", "");
                    CommonUtil.modelName = deviceInfo.optString("model_name", "");
                    CommonUtil.manufacturer = deviceInfo.optString("manufacturer", "");
                    CommonUtil.identifier = deviceInfo.optString("identifier", "");
                    CommonUtil.os_version = deviceInfo.optString("os", "");
                    CommonUtil.location = deviceInfo.optString("location", "");

                    CommonUtil.baseInfo.put("model_name", deviceInfo.optString("model_name", deviceInfo.optString("model", "")));
                }
                updateResponse.optString("request_log_in_id", "");
                Locale locale = getResources().getConfiguration().getLocales().get(0);
                String set_noticeArray = "";
                String noticeNo = updateResponse.optString("notice_no");
                // A saved "locale" preference overrides the system language; codes are matched in
                // pairs, "kr"/"ko", "cn"/"zh" and "us"/"en".
                String language = CommonUtil.getPreferences(getApplicationContext(), "locale");

                if (language.equalsIgnoreCase("")) {
                    language = locale.getLanguage();
                }

                // Each matched language stores the reply's notice number in its own CommonUtil
                // field and reads the last number kept for that language; any other language uses
                // "0", which the next step treats like an empty record.
                if (language.toLowerCase().equalsIgnoreCase("kr") || language.toLowerCase().equalsIgnoreCase("ko")) {
                    CommonUtil.notice_no_kr = updateResponse.optInt("notice_no");
                    set_noticeArray = CommonUtil.getPreferences(getApplicationContext(), "notice_no_kr");
                } else if (language.toLowerCase().equalsIgnoreCase("cn") || language.toLowerCase().equalsIgnoreCase("zh")) {
                    CommonUtil.notice_no_cn = updateResponse.optInt("notice_no");
                    set_noticeArray = CommonUtil.getPreferences(getApplicationContext(), "notice_no_cn");
                } else if (language.toLowerCase().equalsIgnoreCase("us") || language.toLowerCase().equalsIgnoreCase("en")) {
                    CommonUtil.notice_no_en = updateResponse.optInt("notice_no");
                    set_noticeArray = CommonUtil.getPreferences(getApplicationContext(), "notice_no_en");
                } else {
                    set_noticeArray = "0";
                }

                //Notice
                if (noticeNo.equalsIgnoreCase("")) {
                    CommonUtil.notice_flag = false;
                } else {
                    // The notice is flagged when its number exceeds the stored one: reply 5
                    // against stored "3" sets it, against "5" clears it, and with stored "0" or ""
                    // any positive number sets it.
                    if (set_noticeArray.equalsIgnoreCase("0") || set_noticeArray.equalsIgnoreCase("")) {
                        CommonUtil.notice_flag = Integer.parseInt(noticeNo) > 0;
                    } else {
                        CommonUtil.notice_flag = Integer.parseInt(noticeNo) > Integer.parseInt(set_noticeArray);
                    }
                }
                //Prefix
                String prefix_list = updateResponse.optString("prefix_list", "");
                // This and the later optional fields are applied only when the value is non-empty
                // and not the literal text "null"; each is JSON text parsed again here.
                if ((!prefix_list.equalsIgnoreCase("")) && (!prefix_list.equalsIgnoreCase("null"))) {
                    CommonUtil.prefix_list = new JSONArray(prefix_list);
                    CommonUtil.consoleLog("CommonUtil.prefix_list : " + CommonUtil.prefix_list);
                }

                //additionalServerList
                String additionalServerList = updateResponse.optString("additionalServerList", "");
                if ((!additionalServerList.equalsIgnoreCase("")) && (!additionalServerList.equalsIgnoreCase("null"))) {
                    CommonUtil.add_server_list(getApplicationContext(), new JSONArray(additionalServerList));
                }

                //splash_copyright
                String splash_copyright = updateResponse.optString("splash_copyright", "");
                if ((!splash_copyright.equalsIgnoreCase("")) && (!splash_copyright.equalsIgnoreCase("null"))) {
                    // Saved for the next launch, where onCreate shows it; the text on the current
                    // screen is not changed.
                    CommonUtil.savePreferences(getApplication(), "splash_copyright", splash_copyright);
                }
                //app_text_info
                String app_text_info = updateResponse.optString("app_text_info", "");
                if ((!app_text_info.equalsIgnoreCase("")) && (!app_text_info.equalsIgnoreCase("null"))) {
                    CommonUtil.app_text_info = new JSONObject(app_text_info);
                }
                //main_banner_info
                String main_banner_info = updateResponse.optString("main_banner_info", "");
                if ((!main_banner_info.equalsIgnoreCase("")) && (!main_banner_info.equalsIgnoreCase("null"))) {
                    CommonUtil.main_banner_info = new JSONObject(main_banner_info);
                }
                //scan_control_info
                String scan_control_info = updateResponse.optString("scan_control_info", "");
                if ((!scan_control_info.equalsIgnoreCase("")) && (!scan_control_info.equalsIgnoreCase("null"))) {
                    CommonUtil.scan_control_info = new JSONObject(scan_control_info);
                }
                //request_log_in_id
                String request_log_in_id = updateResponse.optString("request_log_in_id", "");
                if ((!request_log_in_id.equalsIgnoreCase("")) && (!request_log_in_id.equalsIgnoreCase("null"))) {
                    CommonUtil.connectLogInsertKey = request_log_in_id;
                }
                //encypted_key
                String encypted_key = updateResponse.optString("encypted_key", "");
                if ((!encypted_key.equalsIgnoreCase("")) && (!encypted_key.equalsIgnoreCase("null"))) {
                    // The key arrives encrypted and is stored in decrypted form.
                    CommonUtil.decrypt_key = AES256Cipher.decrypt(encypted_key);
                }
                //prevent_action
                String prevent_action = updateResponse.optString("prevent_action", "");
                // prevent_action is set on every parsed reply; a missing value becomes an empty
                // object, so it is not left null or holding the previous reply's value.
                if ((!prevent_action.equalsIgnoreCase("")) && (!prevent_action.equalsIgnoreCase("null"))) {
                    CommonUtil.prevent_action = new JSONObject(prevent_action);
                } else {
                    CommonUtil.prevent_action = new JSONObject();
                }

                //banner_info
                String bannerInfo = updateResponse.optString("banner_info", "");
                // Banner data is picked for the resolved language; "sc" also maps to "cn" here,
                // unlike the notice step above, and other languages leave bannerInfo as it was.
                if (!bannerInfo.equalsIgnoreCase("")) {
                    if (language.equalsIgnoreCase("kr") || language.equalsIgnoreCase("ko")) {
                        JSONObject bannerJson = new JSONObject(bannerInfo);
                        check_banner(bannerJson, "kr");
                    } else if (language.equalsIgnoreCase("cn") || language.equalsIgnoreCase("zh")|| language.equalsIgnoreCase("sc")) {
                        JSONObject bannerJson = new JSONObject(bannerInfo);
                        check_banner(bannerJson, "cn");
                    } else if (language.equalsIgnoreCase("us") || language.equalsIgnoreCase("en")) {
                        JSONObject bannerJson = new JSONObject(bannerInfo);
                        check_banner(bannerJson, "en");
                    }
                }
                CommonUtil.consoleLog("CommonUtil.noticeArray : " + set_noticeArray);
                String result = updateResponse.optString("result", "0");
                // A marketUrl in the reply replaces the store link chosen above.
                marketUrl = updateResponse.optString("marketUrl", marketUrl);
                // Set before the decision so moveTomain can finish the activity, whether it is
                // called now or from the dialog's later button.
                CommonUtil.splashOnAfter = true;
                // "1" shows an update dialog whose later button goes on to moveTomain; "2" shows
                // the same dialog with only the update button, and setCancelable(false) leaves no
                // other way out; any other result goes on at once.
                if (result.equalsIgnoreCase("1")) {
                    // Copied into an effectively final local so the posted lambda can capture it.
                    String marketUrl_final = marketUrl;
                    // Posted to the main looper because this method runs on the request worker
                    // thread.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {

                        AlertDialog.Builder builder = new AlertDialog.Builder(Splash.this);
                        builder.setTitle(R.string.update_title)
                                .setMessage(R.string.update_body)
                                .setCancelable(false)
                                .setPositiveButton(R.string.update_ok, (dialog, id) -> {
                                    try {
                                        // The process exits after opening the store; when no
                                        // activity handles the link, the Play web page is tried
                                        // instead.
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl_final)));
                                        exitProgram();
                                    } catch (ActivityNotFoundException e) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                                        exitProgram();
                                    }
                                })
                                .setNegativeButton(R.string.update_later, (dialog, id) -> moveTomain());
                        // Kept in updateAlert so onDestroy can tell the dialog is still showing.
                        updateAlert = builder.create();
                        updateAlert.show();
                    }, 0);
                } else if (result.equalsIgnoreCase("2")) {
                    String marketUrl_final = marketUrl;
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Splash.this);
                        builder.setTitle(R.string.update_title)
                                .setMessage(R.string.update_body)
                                .setCancelable(false)
                                .setPositiveButton(R.string.update_ok, (dialog, id) -> {
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl_final)));
                                        exitProgram();
                                    } catch (ActivityNotFoundException e) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                                        exitProgram();
                                    }
                                });
                        updateAlert = builder.create();
                        updateAlert.show();
                    }, 0);
                } else {
                    moveTomain();
                }
                // Reset after a parsed reply so a later check starts with a fresh retry budget.
                CommonUtil.server_retry_count = 0;
            } catch (JSONException e) {
                if (retry) {
                    CommonUtil.postRetry();
                    postDataFailOver(update_check_url, jsonObject);
                } else {
                    NetworkErrorAlertDiaLog(Splash.this, R.string.network_err_body);
                }
            } catch (NullPointerException e) {
                if (retry) {
                    CommonUtil.postRetry();
                    postDataFailOver(update_check_url, jsonObject);
                } else {
                    NetworkErrorAlertDiaLog(Splash.this, R.string.network_err_body);
                }
            }
        }
    }

    /**
     * Takes the banner block for the given language key into CommonUtil.bannerInfo and prefixes
     * its version with the key, so "kr" with version "7" becomes "kr_7". For each banner of type
     * "0" with a URL, the file "<version>.png" or "<version>_page.png" in app files is fetched
     * through CommonUtil.SaveImage if missing and its name recorded. A missing key throws
     * JSONException, which is only printed, leaving bannerInfo with whatever it held at that
     * point.
     */
    public void check_banner(JSONObject bannerJson, String country) {
        if (bannerJson != null) {
            try {
                CommonUtil.bannerInfo = new JSONObject();
                CommonUtil.bannerInfo = bannerJson.getJSONObject(country.toLowerCase());
                CommonUtil.bannerInfo.put("version", country.toLowerCase() + "_" + CommonUtil.bannerInfo.getString("version"));
                String banner_url = CommonUtil.bannerInfo.getString("bannerurl");
                String banner_type = CommonUtil.bannerInfo.getString("banner_type");
                String page_banner_type = CommonUtil.bannerInfo.getString("page_banner_type");
                String page_banner_url = CommonUtil.bannerInfo.getString("page_banne_url");
                String banner_version = CommonUtil.bannerInfo.getString("version");

                if(banner_type.equalsIgnoreCase("0") && !banner_url.equalsIgnoreCase("")){
                    String value = banner_version + ".png";
                    File root = getApplicationContext().getFilesDir();
                    File file = new File(root, value);
                    // Checking for the file reuses a banner already downloaded for this version; a
                    // new version string gives a new file name.
                    if(!file.exists()){
                        new CommonUtil.SaveImage(banner_url,"0",getApplicationContext());
                    }
                    CommonUtil.bannerImgname = value;
                }
                if(page_banner_type.equalsIgnoreCase("0") && !page_banner_url.equalsIgnoreCase("")){
                    String value = banner_version+"_page.png";
                    File root = getApplicationContext().getFilesDir();
                    File file = new File(root, value);
                    if(!file.exists()) {
                        new CommonUtil.SaveImage(page_banner_url,"1",getApplicationContext());
                    }
                    CommonUtil.pagebannerImgname = value;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }




    /**
     * Posts a non-cancelable error dialog to the main looper, so it can be called from the worker
     * thread; its only button finishes the task's activities and exits the process. Storing it in
     * updateAlert means onDestroy also exits if the activity goes away while it is shown.
     */
    private void NetworkErrorAlertDiaLog(final Activity thisActivity, final int resId) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {

            AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
            builder.setMessage(resId)
                    .setPositiveButton(R.string.network_err_ok, (dialog, id) -> {
                        thisActivity.finishAffinity();
                        System.runFinalization();
                        System.exit(0);
                    }).setCancelable(false);
            updateAlert = builder.create();
            updateAlert.show();
        }, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Any permission result, granted or not, reruns the whole update check, so the location
        // fields follow the new permission state.
        updateCheck();
    }


    /**
     * Removes the task and kills the process; used after opening the store and when the activity
     * is destroyed with a dialog up.
     */
    private void exitProgram() {
        finishAndRemoveTask();
        System.exit(0);
    }

}
