/*
 * Holds app-wide static state and helpers shared across screens: picking a server with failover,
 * JSON and multipart POSTs to that server, device identity, stored preferences, the UI language,
 * location lookups and banner image caching. Server calls go through getServerAddr. It fills
 * ServerList on first use from the "server_list" preference plus built-in hosts, then returns the
 * entry at serverIndex. postRetry moves serverIndex forward and counts retries, so sendTimeLogData
 * can cycle through servers when a call fails. Preference helpers use the private "pref" file and
 * fall back to appContext when given a null Context, so setContext must run first. setLanguage
 * sets appLanguage, which check_app_text and check_main_banner_link use as the first key into
 * their JSON maps.
 */
package kr.co.cytevik.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.app.LocaleManagerCompat;
import androidx.core.os.LocaleListCompat;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import kr.co.cytevik.R;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member used here is static, so all callers in the process share one copy, including
 * background threads started by the methods below.
 */
public class CommonUtil extends Application {
    /**
     * Fallback Context for the preference helpers when they receive null, and the Context
     * getServerAddr hands to check_server_list.
     */
    public static Context appContext;

    /**
     * Must run before any call that passes a null Context to a preference helper, or that reaches
     * getServerAddr while ServerList is empty.
     */
    public static void setContext(Context context) {
        appContext = context;
    }

    /**
     * File name of the banner PNG that SaveImage writes for any type other than "1";
     * pagebannerImgname gets the name for type "1".
     */
    public static String bannerImgname = "";
    public static String pagebannerImgname = "";
    public static String photo_apply_url = "ami_interface/photo_apply.php";
    public static String qr_process_url = "";
    public static String qr_process_url_flag = "";
    /**
     * Nested map read by check_app_text: first keyed by appLanguage, then by a keyword, then by a
     * sub-keyword whose value is the replacement text.
     */
    public static JSONObject app_text_info = null;
    /**
     * SaveImage reads its "version" string to name saved banner files, so it must be set before a
     * SaveImage is created.
     */
    public static JSONObject bannerInfo = null;
    /**
     * Keyed by appLanguage; each entry maps a sub-keyword to the link that check_main_banner_link
     * returns.
     */
    public static JSONObject main_banner_info = null;
    /**
     * Replaced by getGeodata with countryCode, location_base, location_lat, location_lng and up to
     * five regionN names.
     */
    public static JSONObject geoInfo = null;
    public static boolean qr_process_flag = true;
    public static JSONObject qrProcessInfo = null;

    public static boolean splashOnAfter = false;
    public static String decrypt_key = "";
    public static String os_version = "";
    /**
     * postRetry increments it and sendTimeLogData resets it to 0 on a 200 reply; sendTimeLogData
     * starts no new request once it reaches MAX_SERVER_RETRY + 2.
     */
    public static int server_retry_count = 0;
    public static int scan_retry_count = 0;
    /**
     * Position in ServerList of the host getServerAddr returns; postRetry wraps it back to 0 after
     * the last entry.
     */
    public static int serverIndex = 0;
    /**
     * Toggled on every postRetry call, so its value alternates with each retry.
     */
    public static boolean serverFlag = true;
    public static int MAX_SERVER_RETRY = 3;
    public static int TIMEOUT_VALUE = 15000;
    public static String update_check_url = "ami_interface/update_check.php";
    public static String update_uncheck_url = "ami_interface/update_uncheck.php";
    public static String privacy_check_url = "ami_interface/privacy_check.php";
    public static String time_check_url = "ami_interface/time_check.php";
    public static String fake_report_url = "ami_interface/ahc/send_failReport.php";
    public static String ahc_uid_check_url = "ami_interface/ahc/uid_verify.php";
    public static String uid_check_url = "ami_interface/uid_verify.php";
    public static String qr_check_url = "ami_interface/qrResultReceive.php";
    public static String fake_report1_url = "ami_interface/failReport_1.php";
    public static String fake_report2_url = "ami_interface/failReport_2.php";
    public static String fake_report3_url = "ami_interface/failReport_3.php";
    public static String fake_report4_url = "ami_interface/failReport_4.php";
    public static String fail_report_uid = "";
    public static String fail_report_status = "";
    /**
     * Set by check_server_list to the last entry of ServerList after the list is built.
     */
    public static String fail_over_server = "";
    public static String serverKey = "";
    public static String identifier = "";
    public static String appLanguage = "";
    public static String systemLanguage = "";
    public static String location = "";
    public static String modelName = "";
    public static String isp = "";
    public static String manufacturer = "";
    public static String model = "";
    /**
     * Chooses the order of built-in hosts in check_server_list and the fallback language in
     * setLanguage; compared case-insensitively against "CN".
     */
    public static String serverLocation = "CN";
    /**
     * Ordered server base addresses, each ending in "/"; check_server_list fills it and
     * serverIndex selects from it.
     */
    public static ArrayList<String> ServerList = new ArrayList<>();
    public static JSONObject prevent_action = null;
    public static JSONObject scan_control_info = null;
    public static boolean test_flag = false;
    public static boolean adminFlag = false;
    public static boolean checkPermission = false;
    public static boolean checkPracy = false;
    public static boolean promptForPermission = true;
    public static boolean notice_flag = true;
    public static boolean scanError = false;
    public static String notice_html;
    public static String popup_notice_no;
    public static boolean notice_popup_open_flag = false;
    public static int notice_no_kr = 0;
    public static int notice_no_cn = 0;
    public static int notice_no_en = 0;
    public static JSONArray noticeArray= null;
    public static JSONArray notice_popup_list = null;
    public static JSONArray prefix_list = null;

    public static JSONObject baseInfo = null;
    public static String connectLogInsertKey = "";

    /**
     * The list is built only while it is empty, and appContext is used for that, so setContext
     * must already have run. Otherwise it returns the entry at serverIndex without changing any
     * state.
     */
    public static String getServerAddr() {
        if(ServerList.size() == 0)
        CommonUtil.check_server_list(appContext);
        return ServerList.get(serverIndex);
    }

    /**
     * Saves the given addresses as a JSON array under "server_list". A null or empty array saves
     * an empty list, which saveArrayPreferences turns into removing the key. ServerList in memory
     * is left untouched; the saved entries are only read by check_server_list.
     */
    public static void add_server_list(Context mContext, JSONArray serverList) throws JSONException {
        ArrayList<String> server_list = new ArrayList<>();

        if(serverList != null && serverList.length() > 0) {
            for(int i = 0; i < serverList.length(); i++){
                server_list.add(serverList.getString(i));
            }
            saveArrayPreferences(mContext, "server_list", server_list);
        }else
            saveArrayPreferences(mContext, "server_list", server_list);
    }

    /**
     * Builds ServerList. A non-empty saved list first replaces it, then built-in hosts are
     * inserted at the front, then a "label.server" system property, if set, goes before
     * everything. Example: serverLocation "CN", no saved list, empty ServerList, no property →
     * [cn, main, main], so fail_over_server is main. With a saved list [a, b] the result is [cn,
     * main, main, a, b] and the failover is b.
     */
    public static void check_server_list(Context mContext) {
        // loadArrayPreferences returns an empty list rather than null when nothing is stored, so
        // an absent key keeps the current ServerList.
        ArrayList<String> loadServerList = loadArrayPreferences(mContext, "server_list");
        if(loadServerList != null && loadServerList.size() > 0)
            ServerList = loadServerList;

        // In test mode only the test host is put in front, ahead of any saved entries.
        if(test_flag) {
            ServerList.add(0, "https://test.server.example/");
        }else {
            // Outside "CN" the main host comes first and the cn host second. Index 2 is the main
            // host in both branches.
            if(serverLocation.equalsIgnoreCase("CN")) {
                ServerList.add(0, "https://cn.server.example/");
                ServerList.add(1, "https://main.server.example/");
                ServerList.add(2, "https://main.server.example/");
            }else {
                ServerList.add(0, "https://main.server.example/");
                ServerList.add(1, "https://cn.server.example/");
                ServerList.add(2, "https://main.server.example/");
            }
        }
        // 설정 label.server (이 기기의 서버)가 있으면 목록 맨 앞에 둔다
        String localServer = System.getProperty("label.server");
        if (localServer != null) {
            ServerList.add(0, localServer);
        }
        // 맨 앞 서버가 안 될 때 쓰는 서버: 목록의 마지막
        fail_over_server = ServerList.get(ServerList.size() - 1);
    }

    private int shopping_site_url_key = 0;

    /**
     * One shared OkHttp client: 15 s connect and write timeouts and a 30 s read timeout. Reusing a
     * single instance lets calls share its connection pool.
     */
    public static OkHttpClient client = new OkHttpClient().newBuilder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS).build();

    /**
     * Only builds the request; sending it is up to the caller. The body is the given JSON text
     * sent as UTF-8 JSON, and the URL is a plain concatenation, so server must end with "/" and
     * url must not start with one.
     */
    public static Request setRequest(String json_data, String server, String url) {
        RequestBody body = RequestBody.create(json_data, MediaType.parse("application/json; charset=utf-8"));

        return new Request.Builder()
                .url(server + url)
                .post(body)
                .build();
    }

    /**
     * Switches to the next server before a retry. Example with 3 servers: serverIndex 2 becomes 3,
     * which is not less than the size, so it wraps to 0. The 250 ms sleep blocks the calling
     * thread, so callers run this off the main thread, as sendTimeLogData's worker does.
     */
    public static void postRetry() {
        // 서버 재접속 시도
        serverIndex += 1;
        if (CommonUtil.ServerList.size() <= CommonUtil.serverIndex) {
            CommonUtil.serverIndex = 0;
        }
        // Nothing in this method resets the count; only a successful sendTimeLogData reply sets it
        // back to 0.
        server_retry_count += 1;
        serverFlag = !serverFlag;

        try {
            // 시간 지연
            Thread.sleep(250);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts sendJsonData.toString() as the raw UTF-8 body to the current server and returns {code,
     * response}. A 200 gives the whole body as a string, any other status gives a null response,
     * and an IOException gives code -1 with the exception text. Putting null into a JSONObject
     * removes the key, so optString("response", default) returns the default.
     */
    public static JSONObject getServerData(String api_url, JSONObject sendJsonData) throws JSONException {
        JSONObject dataObj = new JSONObject();

        String server_addr = getServerAddr();
        String target_url = server_addr + api_url;

        try {

            URL myFileUrl = new URL(target_url);
            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // Redirects are not followed, so a 3xx status comes back as its own code with a null
            // response.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            conn.setUseCaches(false);

            OutputStream os = conn.getOutputStream();
            os.write(sendJsonData.toString().getBytes(StandardCharsets.UTF_8));
            os.flush();

            // 응답 받은 코드값
            int responseCode = conn.getResponseCode();
            // Only HTTP 200 counts as success; other 2xx codes such as 201 go to the null-response
            // branch.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];
                int len = 0;

                // Reads until end of stream and decodes once at the end, so multi-byte UTF-8
                // characters split across 1024-byte chunks are rebuilt correctly.
                while ((len = is.read(buffer, 0, buffer.length)) != -1) {
                    byteBuffer.write(buffer, 0, len);
                }
                byte[] bytes_response = byteBuffer.toByteArray();
                String response = new String(bytes_response, StandardCharsets.UTF_8);

                dataObj.put("code", responseCode);
                dataObj.put("response", response);
            } else {
                dataObj.put("code", responseCode);
                dataObj.put("response", null);
            }
        } catch (IOException e) {
            dataObj.put("code", -1);
            dataObj.put("response", e.toString());
        }

        return dataObj;
    }

    /**
     * Multipart version of the call above. It sends a "base_info" part holding the JSON, then one
     * "uploaded_file[]" part per path in imgList, using the text after the last "/" as the
     * filename. An empty imgList sends only the JSON part. On success only the first line of the
     * response body is returned, not the whole body.
     */
    public static JSONObject getServerData(String api_url, JSONObject sendJsonData, ArrayList<String> imgList) throws JSONException {
        HttpURLConnection conn;
        DataOutputStream wr;
        JSONObject dataObj = new JSONObject();

        String server_addr = getServerAddr();
        String target_url = server_addr + api_url;

        try {

            URL myFileUrl = new URL(target_url);

            conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);

            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            // The boundary is the fixed string "******", so every part starts with a line
            // "--******".
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=******");
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate");

            wr = new DataOutputStream(conn.getOutputStream());
            // Opening boundary line, which comes before the JSON part's headers.
            wr.writeBytes("--******" + "\r\n");

            /*
            json형식의 데이터 전송
             */
            String attachmentName = "base_info";
            wr.writeBytes("Content-Disposition: form-data; name=\"" + attachmentName + "\"" + "\r\n");
            wr.writeBytes("\r\n");

            wr.write(sendJsonData.toString().getBytes(StandardCharsets.UTF_8));

            wr.writeBytes("\r\n");
            wr.writeBytes("--" + "******" + "\r\n");
            // file type format
            for (int i = 0; i < imgList.size(); i++) {
                String lineEnd = "\r\n";
                wr.writeBytes(lineEnd);
                String twoHyphens = "--";
                String boundary = "******";
                wr.writeBytes(twoHyphens + boundary + lineEnd);
                attachmentName = "uploaded_file[]";
                // Example: "/data/user/img_01.jpg" gives "img_01.jpg". A path with no "/" makes
                // lastIndexOf return -1, so the whole path is used.
                String attachmentFileName = imgList.get(i).substring(imgList.get(i).lastIndexOf("/") + 1);
                String crlf = "\r\n";
                wr.writeBytes("Content-Disposition: form-data; name=\"" + attachmentName + "\"; filename=\"" + attachmentFileName + "\"" + crlf);
                wr.writeBytes(crlf);

                FileInputStream fileInputStream = new FileInputStream(imgList.get(i));
                // Chunks are min(available(), 1024) bytes long. Example: a 2500-byte file is read
                // in chunks of 1024, 1024 and 452. Then available() reports 0, the next read asks
                // for 0 bytes and returns 0, and the loop ends.
                int bytesAvailable = fileInputStream.available();
                int maxBufferSize = 1024;
                int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                byte[] buffer = new byte[bufferSize];
                int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                Log.d("Test", "image byte is " + bytesRead);

                while (bytesRead > 0) {
                    wr.write(buffer, 0, bufferSize);
                    bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                }

                fileInputStream.close();

                wr.writeBytes(crlf);
                wr.writeBytes(lineEnd);
                wr.writeBytes(twoHyphens + boundary + lineEnd);
            }

            // getResponseCode below completes the request and reads the status line, so the body
            // must be fully written and flushed first.
            wr.flush();

            int responseCode = conn.getResponseCode();

            // Get Response
            InputStream is = conn.getInputStream();

            // getInputStream throws for statuses 400 and above, so those cases reach the
            // IOException branch with code -1, not this else branch.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                String responseStr = reader.readLine();

                dataObj.put("code", responseCode);
                dataObj.put("response", responseStr);
            } else {
                dataObj.put("code", responseCode);
                dataObj.put("response", null);
            }

            wr.close();
            is.close();
            conn.disconnect();

        } catch (IOException e) {
            dataObj.put("code", -1);
            dataObj.put("response", e.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return dataObj;
    }

    /**
     * Logs timing data in the background. The payload carries serverKey and connectLogInsertKey,
     * plus uid, result and regType when each is non-empty. It is posted to time_check_url on a new
     * thread. A non-200 reply, including the -1 from an IOException, calls postRetry and then this
     * method again. Starting with the count at 0 and the default limit of 3, at most 5 attempts
     * run before the gate stops new threads.
     */
    public static void sendTimeLogData(String regType, String uid, String result) {
        JSONObject dataObj = new JSONObject();

        try {
            dataObj.put("serverKey", CommonUtil.serverKey);
            dataObj.put("connectLogInsertKey", CommonUtil.connectLogInsertKey);
            if(!TextUtils.isEmpty(uid)){
                dataObj.put("uid", uid);
            }
            if(!TextUtils.isEmpty(result)){
                dataObj.put("result", result);
            }
            if(!TextUtils.isEmpty(regType)){
                dataObj.put("regType", regType);
            }

            // The network call runs on its own thread, so this method can be called from the main
            // thread; each retry starts yet another thread through the recursive call.
            Thread thread = new Thread(() -> {
                try {
                    JSONObject dataJson = getServerData(time_check_url, dataObj);

                    int responseCode = dataJson.getInt("code");
                    // A 200 reply clears the shared retry count, which restores the full retry
                    // budget for every caller that uses it.
                    if (responseCode == 200) {
                        server_retry_count = 0;
                        String responseStr = dataJson.optString("response", "");
                        CommonUtil.consoleLog("sendTimeLogData responseStr : " + responseStr);
                    } else {
                        postRetry();
                        sendTimeLogData(regType, uid, result);
                    }
                } catch (JSONException e) {
                    postRetry();
                    sendTimeLogData(regType, uid, result);
                    e.printStackTrace();
                }

            });
            // The gate is checked once per call, before starting the thread; the thread object is
            // created either way but only started under the limit.
            if (server_retry_count < MAX_SERVER_RETRY + 2) {
                thread.start();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverse-geocodes the coordinates through a public HTTP endpoint with English names, blocking
     * the calling thread, and stores the result in geoInfo. Any exception is only printed. A
     * failure before the reply is read leaves the old geoInfo; a failure after it is reassigned
     * leaves geoInfo partly filled.
     */
    public static void getGeodata(String latitude, String longitude, String base, String upNo) {

        try {

            // Latitude and longitude are inserted into the query without encoding, so they must
            // already be URL-safe strings such as "37.56".
            String urlString ="https://api.bigdatacloud.net/data/reverse-geocode-client?"
                    +"latitude=" + latitude + "&longitude=" + longitude
                    + "&localityLanguage=en";

            URL url = new URL(urlString);
            URLConnection yc = url.openConnection();
            yc.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-GB;     rv:1.9.2.13) Gecko/20101203 Firefox/3.6.13 (.NET CLR 3.5.30729)");
            BufferedReader in = new BufferedReader(new InputStreamReader(yc.getInputStream()));
            String inputLine;
            StringBuilder responseStr = new StringBuilder();
            while ((inputLine = in.readLine()) != null) {
                responseStr.append(inputLine).append("\n");
            }
            in.close();
            CommonUtil.consoleLog("responseStr : "+responseStr.toString());

            geoInfo = new JSONObject();

            JSONObject jobj = new JSONObject(responseStr.toString());
            // getString returns a nested object or array as JSON text, and parsing that text again
            // gives the nested structure back.
            JSONObject localityInfo = new JSONObject(jobj.getString("localityInfo"));

            geoInfo.put("countryCode", jobj.getString("countryCode"));
            geoInfo.put("location_base", base);
            geoInfo.put("location_lat", latitude);
            geoInfo.put("location_lng", longitude);

            JSONArray administrative = new JSONArray(localityInfo.getString("administrative")); // 배열

            String[] locationKey = new String[5];
            locationKey[0] = "region1";
            locationKey[1] = "region2";
            locationKey[2] = "region3";
            locationKey[3] = "region4";
            locationKey[4] = "region5";

            int countKey = 0;
            for(int i = 0; i< administrative.length(); i++){

                JSONObject obj = new JSONObject(administrative.get(i).toString());

                // Skips entries whose order is "1" or "2" and any entry whose isoCode equals the
                // country code. The names left fill region1 to region5 in array order. Example:
                // orders 2, 4, 6, 8 → order 2 is skipped and the names for 4, 6, 8 become region1
                // to region3.
                if(!obj.getString("order").equalsIgnoreCase("1")
                        && !obj.getString("order").equalsIgnoreCase("2")
                        && !geoInfo.get("countryCode").toString().equalsIgnoreCase(obj.optString("isoCode"))) {

                    geoInfo.put(locationKey[countKey], obj.getString("name"));

                    // The check runs after the put, so region5 is filled and then the loop stops,
                    // keeping at most five names.
                    if(countKey == locationKey.length - 1)  // 5개 까지 가져오고 나머지는 버린다.
                        break;

                    countKey++;
                }
            }

            CommonUtil.consoleLog("responseStr : "+responseStr.toString());
            CommonUtil.consoleLog("address_components : "+geoInfo);

            // getString throws when region1 or region2 is missing, which happens when fewer than
            // two regions survived the filter; the inner catch only prints it.
            JSONObject dbObj = new JSONObject();
            try {

                dbObj.put("upNo", upNo);

                dbObj.put("location_country", geoInfo.getString("countryCode"));
                dbObj.put("location_base", geoInfo.getString("location_base"));
                dbObj.put("location_region", geoInfo.getString("region1"));
                dbObj.put("locaiton_sub_region", geoInfo.getString("region2"));
                dbObj.put("location_lat", geoInfo.getString("location_lat"));
                dbObj.put("location_lng", geoInfo.getString("location_lng"));

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void updateGeoCoding(String latitude, String longitude, String base, String upNo) {

        new Thread(new Runnable() {
            @Override
            public void run() {
            }
        }).start();
    }

    /**
     * On a new thread, sends a GET with upNo to the ip2location connect-log path on the current
     * server and reads latitude_ip2 and longitude_ip2 from the JSON reply. Errors are printed
     * only. getServerAddr may build ServerList from this background thread if it is still empty.
     */
    public static void updateGeoCodingIPbase(String upNo) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Get Request
                try {

                    // upNo is appended to the query string without encoding.
                    String urlString = getServerAddr() +"mng/request_ip2location_connect_log.php?upNo=" + upNo;

                    URL url = new URL(urlString);
                    URLConnection yc = url.openConnection();
                    yc.setRequestProperty("User-Agent",
                            "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-GB;     rv:1.9.2.13) Gecko/20101203 Firefox/3.6.13 (.NET CLR 3.5.30729)");
                    BufferedReader in = new BufferedReader(new InputStreamReader(yc.getInputStream()));
                    String inputLine;
                    StringBuilder responseStr = new StringBuilder();
                    while ((inputLine = in.readLine()) != null) {
                        responseStr.append(inputLine).append("\n");
                    }
                    in.close();
                    CommonUtil.consoleLog("responseStr : "+responseStr.toString());
                    JSONObject jsonObject = new JSONObject(responseStr.toString());
                    String latitude_ip2 = jsonObject.optString("latitude_ip2");
                    String longitude_ip2 = jsonObject.optString("longitude_ip2");

                    if(latitude_ip2.trim().length() > 0 && longitude_ip2.trim().length() > 0){

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Adjust ListView  height
     * @param listView
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {

        ListAdapter listAdapter = listView.getAdapter();

        if (listAdapter == null) {

            return;
        }

        int totalHeight = 0;

        int count = listAdapter.getCount();

        // Each row is measured against the ListView's current width with AT_MOST, so text wraps as
        // it would on screen. A list that has not been laid out yet has width 0.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);

        for (int i = 0; i < count; i++) {

            // Passing null as convertView builds a fresh row view each time, so the cost grows
            // with the item count.
            View listItem = listAdapter.getView(i, null, listView);

            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();

        // Example: 3 rows of 100 px with a 2 px divider → 300 + 2 × 2 = 304. An empty adapter
        // gives 0 + divider × (−1), a negative value equal to minus the divider height.
        params.height = totalHeight + (listView.getDividerHeight() * (count - 1));

       listView.setLayoutParams(params);

        // requestLayout makes the new height take effect on the next layout pass.
        listView.requestLayout();
    }

    /**
     * Shows a dialog whose only button closes it. It is posted to the main looper so callers on
     * background threads can use it. The isFinishing check happens at call time, before the post.
     */
    public static void GeneralErrorAlertDiaLog(Activity mActivity, String message){
        if(!mActivity.isFinishing()) {
            new Handler(Looper.getMainLooper())
                    .postDelayed(()-> {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.MyDialogTheme);
                        builder.setMessage(message)
                                .setPositiveButton(R.string.network_err_ok, (dialogInterface, i) -> {

                                }).create().show();
                    }, 0);
        }
    }

    /**
     * Same flow as the String version, but the message is a string resource id.
     */
    public static void GeneralErrorAlertDiaLog(Activity mActivity, int message){
        if(!mActivity.isFinishing()) {
            new Handler(Looper.getMainLooper())
                    .postDelayed(()-> {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.MyDialogTheme);
                        final AlertDialog alertDialog  = builder.create();
                        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface arg0) {
                                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);
                            }
                        });

                        builder.setMessage(message)
                                .setPositiveButton(R.string.network_err_ok, (dialogInterface, i) -> {

                                })
                                .show();
                    }, 0);
        }
    }

    /**
     * The dialog cannot be cancelled. Its OK button calls finishAffinity, then runs finalization
     * and calls System.exit(0), which ends the process. It is meant for errors the app cannot
     * recover from.
     */
    public static void NetworkErrorAlertDiaLog(Activity mActivity, int message){
        if(!mActivity.isFinishing()) {
            new Handler(Looper.getMainLooper())
                    .postDelayed(()-> {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                        builder.setMessage(message)
                                .setPositiveButton(R.string.network_err_ok, (dialogInterface, i) -> {
                                    mActivity.finishAffinity();
                                    System.runFinalization();
                                    System.exit(0);
                                })
                                .setCancelable(false).create().show();
                    }, 0);
        }
    }

    /**
     * All debug output goes through the "DEV LOG" tag at debug level.
     */
    public static void consoleLog(String logData) {
        Log.d("DEV LOG", "DEV LOG : " + logData);
    }

    /**
     * APP 버전 정보
     * @param mContext
     * @return
     */
    public static String getVersionInfo(Context mContext){
        // Returns versionName, or null when the package lookup throws NameNotFoundException.
        String version = null;
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            version = info.versionName;
        } catch( PackageManager.NameNotFoundException e) { }

        return version;
    }

    public static String getVersionCode(Context mContext) {
        String versionCode = null;

        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            // From API 28, getLongVersionCode is read and formatted as a decimal string; older
            // devices use the int versionCode. Both give null if the lookup fails.
            if(Build.VERSION.SDK_INT >= 28) {
                versionCode = String.valueOf(info.getLongVersionCode());
            }else {
                versionCode = String.valueOf(info.versionCode);
            }
        } catch( PackageManager.NameNotFoundException e) { }

        return versionCode;
    }

    public static String getFromInstalledMarket(Context mContext){
        String installer = "";
        try {
            // Looks up the installer for a fixed package name, not for mContext's package. The ""
            // default remains only when a NullPointerException is caught; otherwise the platform
            // value is returned as-is.
            installer = mContext.getPackageManager()
                    .getInstallerPackageName("kr.co.cytevik");
        } catch (NullPointerException e) {
        }
        return installer;
    }

    public static String getPreferences(Context mContext, String key){
        // A null mContext falls back to appContext. A missing key yields "", never null.
        Context context = mContext == null ? appContext : mContext;
        SharedPreferences prefs = context.getSharedPreferences("pref", MODE_PRIVATE);
        return prefs.getString(key, "") != null ? prefs.getString(key, "") : "";
    }

    public static void savePreferences(Context mContext, String key, String val){
        Context context = mContext == null ? appContext : mContext;
        SharedPreferences prefs = context.getSharedPreferences("pref", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, val);
        // commit() blocks until the write finishes, unlike the apply() used in
        // saveArrayPreferences.
        editor.commit();
    }

    /**
     * Stores the list as JSON array text. An empty list stores null, which SharedPreferences
     * treats as removing the key, so loadArrayPreferences later returns an empty list. apply()
     * updates memory at once and writes to disk later.
     */
    public static void saveArrayPreferences(Context mContext, String key, ArrayList<String> values) {
        Context context = mContext == null ? appContext : mContext;
        SharedPreferences prefs = context.getSharedPreferences("pref", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        JSONArray array = new JSONArray();

        for (int i = 0; i < values.size(); i++){
            array.put(values.get(i));
        }
        if(!values.isEmpty()) {
            editor.putString(key, array.toString());
        }
        else {
            editor.putString(key, null);
        }
        editor.apply();
    }

    /**
     * Never returns null. It returns an empty list when there is no Context, the key is absent, or
     * the text is not a JSON array. optString turns any non-string element into its text form.
     */
    public static ArrayList<String> loadArrayPreferences(Context mContext, String key){
        ArrayList<String> values = new ArrayList<>();
        try {
            Context context = mContext == null ? appContext : mContext;
            if(context != null) {
                SharedPreferences prefs = context.getSharedPreferences("pref", MODE_PRIVATE);
                if(prefs != null) {
                    String json = prefs.getString(key, null);
                    if(json != null) {
                        try {
                            JSONArray a = new JSONArray(json);
                            for (int i = 0; i < a.length(); i++) {
                                String url = a.optString(i);
                                values.add(url);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (NullPointerException e) {
        }

        return values;
    }

    /**
     * Creates a random UUID on first use and saves it under "uniqueID", so later calls return the
     * same value until app data is cleared. It is stored as generated and uppercased only on
     * return.
     */
    public static String GetDevicesUUID(Context mContext){
        //Uuid 값이 없으면 생성해서 저장한다.
        String uniqueID = getPreferences(mContext,"uniqueID");

        if (uniqueID.isEmpty()){
            uniqueID = UUID.randomUUID().toString();
            savePreferences(mContext, "uniqueID", uniqueID);
        }

        return uniqueID.toUpperCase();
    }

    /**
     * Turns ANDROID_ID into a name-based (MD5, version 3) UUID, so the same ANDROID_ID always maps
     * to the same result. A null or empty ANDROID_ID, or the one listed literal, falls back to the
     * stored random UUID from GetDevicesUUID.
     */
    public static String getUUID(Context mContext){
        String uuid = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (uuid == null || uuid.isEmpty() || uuid.equals("9774d56d682e549c"))
            uuid = GetDevicesUUID(mContext);
        else
            uuid = UUID.nameUUIDFromBytes(uuid.getBytes(StandardCharsets.UTF_8)).toString();

        return uuid.toUpperCase();
    }

    /**
     * The saved "locale" value wins when non-empty, so the result may be "sc" where the system
     * would report "zh"; otherwise it returns the first system locale's language code.
     */
    public static String getLanguage(Context mContext) {
        String getLanguage = LocaleManagerCompat.getSystemLocales(mContext).get(0).getLanguage();
        String getLocale = CommonUtil.getPreferences(mContext,"locale");

        return getLocale.equalsIgnoreCase("") ? getLanguage : getLocale;
    }

    /**
     * Picks the app language in this order: the saved value, then the system language, then the
     * default locale's country, then serverLocation. It saves a short code ("ko", "sc" or "en")
     * and applies it through AppCompatDelegate, where "sc" maps to "zh-CN". Examples: saved "KR" →
     * "ko". No saved value and system "zh" → "sc", so the app locale becomes zh-CN. System "fr"
     * with country "FRA" and serverLocation "CN" → "sc".
     */
    public static void setLanguage(Context mContext) {
        //local에 저장된 값을 가져온다.
        String saveLocaleValue = CommonUtil.getPreferences(mContext,"locale");
        String setLocaleValue ="";

        Configuration config = new Configuration();
        Locale locale = LocaleManagerCompat.getSystemLocales(mContext).get(0);
        String lang = locale.getLanguage(); // 예: "en", "ko", "zh"
        // The country comes from the JVM default Locale, not from the system locale list used for
        // lang, so the two can disagree.
        String country = Locale.getDefault().getISO3Country(); // 예: "USA", "KOR", "CHN"
        try{
            if(saveLocaleValue.equalsIgnoreCase("KO") || saveLocaleValue.equalsIgnoreCase("KR")){
                setLocaleValue = "ko";
                CommonUtil.savePreferences(mContext,"locale",setLocaleValue);
           }else if(saveLocaleValue.equalsIgnoreCase("CN") || saveLocaleValue.equalsIgnoreCase("zh") || saveLocaleValue.equalsIgnoreCase("sc")){
                // The Chinese branch saves "sc" but applies the tag "zh-CN" directly.
                setLocaleValue = "zh-CN";
                CommonUtil.savePreferences(mContext,"locale","sc");
            } else if(saveLocaleValue.equalsIgnoreCase("US") || saveLocaleValue.equalsIgnoreCase("en")){
                setLocaleValue = "en";
                CommonUtil.savePreferences(mContext,"locale","en");
            }else if(!lang.equalsIgnoreCase("ko")){
                if( lang.equalsIgnoreCase("zh")){
                    setLocaleValue = "sc";
                    CommonUtil.savePreferences(mContext,"locale","sc");
                } else if(lang.equalsIgnoreCase("en")){
                    setLocaleValue = "en";
                    CommonUtil.savePreferences(mContext,"locale","en");
                } else if(lang.equalsIgnoreCase("简体中文")){
                    setLocaleValue = "sc";
                    CommonUtil.savePreferences(mContext,"locale",setLocaleValue);
                } else if(lang.equalsIgnoreCase("繁體中文")){
                    setLocaleValue = "sc";
                    CommonUtil.savePreferences(mContext,"locale",setLocaleValue);
                } else if(country.equalsIgnoreCase("CHN")){
                    setLocaleValue = "sc";
                    CommonUtil.savePreferences(mContext,"locale",setLocaleValue);
                } else if(country.equalsIgnoreCase("KOR")){
                    setLocaleValue = "ko";
                    CommonUtil.savePreferences(mContext,"locale",setLocaleValue);
                } else {
                    if(!CommonUtil.serverLocation.equalsIgnoreCase("CN")) {
                        setLocaleValue = "en";
                        CommonUtil.savePreferences(mContext, "locale", setLocaleValue);
                    } else {
                        setLocaleValue = "sc";
                        CommonUtil.savePreferences(mContext, "locale", setLocaleValue);
                    }
                }
            } else {
                setLocaleValue = "ko";
                CommonUtil.savePreferences(mContext,"locale",setLocaleValue);
            }
        }catch (NullPointerException e){
            CommonUtil.consoleLog("getLanguage : "+e.toString());
            if(CommonUtil.serverLocation.equalsIgnoreCase("CN")){
                setLocaleValue = "sc";
                CommonUtil.savePreferences(mContext,"locale",setLocaleValue);
                config.setLocale(Locale.CHINA); // default local (China)
            } else {
                setLocaleValue = "ko";
                CommonUtil.savePreferences(mContext,"locale","en");
                config.setLocale(Locale.US); // default local (English)
            }
        }

        // appLanguage takes the saved short code, so check_app_text looks up keys such as "sc"
        // rather than "zh-CN". systemLanguage is the display name of the first system locale,
        // shown in the current default locale.
        CommonUtil.appLanguage = CommonUtil.getPreferences(mContext,"locale");
        CommonUtil.systemLanguage = locale.getDisplayLanguage();

        // The saved "sc" is mapped to "zh-CN" here because "sc" is not a language tag the platform
        // knows.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(setLocaleValue.equals("sc") ? "zh-CN" : setLocaleValue));
    }

    /**
     * GPS 또는 기지국 정보를 가지고 옴
     * @param mContext
     * @return
     */
    public static Location getLocationWithCheckNetworkAndGPS(Context mContext) {
        // 위치 권한
        if(ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        }else return null;

        // Reads only the cached last-known fixes, so the result can be stale or null even when
        // both providers are on.
        Location lastLocation = null;
        Location networkLocation = null;
        LocationManager lm = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
        // The network provider is queried only when enabled. The GPS last-known fix is read
        // whether or not GPS is enabled.
        boolean isNetworkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        try {
            lastLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }

        if (isNetworkEnabled) { // 네트워크 위치를 사용할 수 있는 경우 기지국 위치를 가져온다.
            networkLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }


        if (lastLocation != null && networkLocation != null) { // GPS 위치와 기지국 위치 둘다 받을수 있는경우 accuracy 수치 비교 후 낮은 위치를 리턴
            // A lower accuracy value means a tighter radius in metres, and ties go to GPS.
            // Example: GPS at 20 m and network at 500 m → the GPS fix is returned.
            if(lastLocation.getAccuracy() > networkLocation.getAccuracy()) {
                return networkLocation;
            }else return lastLocation;
        }else if(lastLocation != null) { // 기지국 위치가 없는경우 GPS 위치를 리턴
            return lastLocation;
        }else if(networkLocation != null) { // GPS 위치가 없는경우 기지국 위치 리턴
            return networkLocation;
        }
        return null;
    }

    /**
     * 위도,경도 의 주소를 가지고옴
     * @param mContext
     * @return
     */

    public static List<String> getGeoData(Context mContext) {
        // Returns null when no location is available. Otherwise it returns [adminArea,
        // countryName, latitude, longitude, subLocality], with Korean names because the Geocoder
        // uses Locale.KOREA. The adds come after every lookup, so a caught failure returns an
        // empty list. A null subLocality becomes the text "null".
        List<String> getGeoData = new ArrayList<>();
        try {
            GpsTracker gpsTracker = new GpsTracker(mContext);
            Location mLocation = gpsTracker.getLocation();
            if(mLocation == null) return null;

            Locale currentLocale = Locale.KOREA;
            Geocoder geocoder = new Geocoder(mContext,currentLocale);
            // Geocoder.getFromLocation blocks while it resolves the address, so callers should run
            // this off the main thread.
            List<Address> geoData = geocoder.getFromLocation(mLocation.getLatitude(),mLocation.getLongitude(),7);
            String base = geoData.get(0).getCountryName();
            String region1 = geoData.get(0).getAdminArea();
            String location_lat = String.valueOf(mLocation.getLatitude()); // latitude
            String location_lng = String.valueOf(mLocation.getLongitude()); // longitude
            String region2 = String.valueOf(geoData.get(0).getSubLocality());
            String region4 = geoData.get(0).getAddressLine(0).toString();
            region4 = region4.replace(base,"");

            getGeoData.add(region1);
            getGeoData.add(base);
            getGeoData.add(location_lat);
            getGeoData.add(location_lng);
            getGeoData.add(region2);

        }catch (IOException | NullPointerException | SecurityException | IndexOutOfBoundsException e){

        }

        return getGeoData;
    }

    /**
     * Changes the TextView only when app_text_info has a non-empty value at appLanguage → keyword
     * → sub_keyword; otherwise the text is left as it was. Example: {"en":{"login":{"title":"Sign
     * in"}}} with appLanguage "en" and ("login", "title") sets "Sign in".
     */
    public static void check_app_text(String keyword, String sub_keyword, TextView view){
        JSONObject app_text_info_obj = CommonUtil.app_text_info != null ? CommonUtil.app_text_info.optJSONObject(appLanguage) : null;

        JSONObject text_info_obj = app_text_info_obj != null ? app_text_info_obj.optJSONObject(keyword) : null;

        String replacedText = "";

        if(text_info_obj != null && !text_info_obj.optString(sub_keyword, "").equalsIgnoreCase("")){
            replacedText = text_info_obj.optString(sub_keyword, "");
            view.setText(replacedText);
        }
    }

    /**
     * Returns "" when main_banner_info is null or has no entry for appLanguage or sub_keyword.
     */
    public static String check_main_banner_link(String sub_keyword){

        JSONObject main_banner_info_obj = CommonUtil.main_banner_info != null ? CommonUtil.main_banner_info.optJSONObject(appLanguage) : null;

        String url = "";

        if(main_banner_info_obj != null){
            url = main_banner_info_obj.optString(sub_keyword, "");
        }

        return url;
    }

    /**
     * Downloads a banner image, decodes it, and saves it as a PNG in app-private storage,
     * recording the file name in a static field. Construction calls execute at once, so creating
     * the object starts the task, and it must be created on the main thread as AsyncTask requires.
     */
    public static class SaveImage extends AsyncTask<String, String, Bitmap> {

        Context mContext;
        String banner_url = "";
        String banner_type = "";

        public SaveImage(String banner_url, String banner_type, Context mContext) {

            this.banner_url = banner_url;
            this.mContext = mContext;
            this.banner_type = banner_type;

            // The URL and type are passed to execute and arrive as params[0] and params[1] in
            // doInBackground.
            execute(banner_url, banner_type);
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;

            try {
                InputStream inputStream = new URL(params[0]).openStream();
                bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();

                if(bitmap != null){

                    String real_name = "";

                    // Type "1" is the page banner. Example: bannerInfo version "12" gives
                    // "12_page.png" for type "1" and "12.png" for any other type. A null
                    // bannerInfo throws here and is caught, so nothing is saved.
                    if(params[1].equalsIgnoreCase("1")){
                        real_name = CommonUtil.bannerInfo.getString("version") + "_page" + ".png";
                    }else {
                        real_name = CommonUtil.bannerInfo.getString("version") + ".png";
                    }

                    FileOutputStream fos = mContext.openFileOutput(real_name , Context.MODE_PRIVATE);
                    // Quality is ignored for lossless PNG, so 100 only fills the argument. The
                    // file is written before the name field is set, so a non-empty name means the
                    // file exists.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();

                    // These static names are set from the background thread; readers on other
                    // threads may see the old value until this runs.
                    if(params[1].equalsIgnoreCase("1"))
                        CommonUtil.pagebannerImgname = real_name;
                    else
                        CommonUtil.bannerImgname = real_name;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap image) {

        }
    }

}
