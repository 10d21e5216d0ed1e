/*
 * Serves as the home screen: it opens the splash screen until that has run, and wires the scan,
 * language, terms, privacy and brand banner buttons. A scan tap goes through the privacy screen
 * when consent is not stored as "Y". It then runs processNextPermission, which asks for camera and
 * then location one at a time, and then checkPermission. Last comes moveToScanviewActivity, where
 * a per-language JSON rule either opens ScanViewXActivity or shows a popup, URL or activity
 * instead. mCurrentIndex, permissionLaunched and scanFlag carry the chain across dialogs and
 * permission results.
 */
package kr.co.cytevik;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.os.LocaleListCompat;

import com.khoiron.actionsheets.ActionSheet;
import com.khoiron.actionsheets.callback.ActionSheetCallBack;

import java.util.ArrayList;
import java.util.Locale;

import kr.co.cytevik.PermissionActivity.PermissionPrompt;
import kr.co.cytevik.util.BaseActivity;
import kr.co.cytevik.util.CommonUtil;

import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    ImageButton btnScan;
    /**
     * Position in mRequiredPermissions of the next prompt to handle. processNextPermission moves
     * it past granted or declined entries and leaves it on an entry while a request or dialog is
     * pending; checkPermission resets it to 0.
     */
    private int mCurrentIndex = 0;
    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult to tell
     * which prompt a result belongs to.
     */
    private static final int Permission_carmera_Code = 22501;
    private static final int Permission_File_Code = 22502;
    private static final int Permission_Location_Code = 22503;

    private Button btnLang;
    /**
     * True while a system permission request is outstanding. It stops the loop in
     * processNextPermission and blocks the final checkPermission call; onRequestPermissionsResult
     * clears it before continuing.
     */
    private boolean permissionLaunched = false;
    private Button btnTerms;
    private Button btnPrivacy;
    private int privacy_url_key;
    private int terms_url_key;

    /**
     * Set once a scan is asked for. Reaching the end of the permission chain leads to
     * checkPermission and the scan screen only while this is true, so a chain started from
     * onResume only requests permissions.
     */
    private Boolean scanFlag = false;

    /**
     * Array order sets the request order: camera first, then location. The last argument is read
     * as mPromptFlag in checkPermission, where only flagged entries (here the camera) restart the
     * chain when still denied, so a denied location permission does not block scanning.
     */
    private final PermissionPrompt[] mRequiredPermissions = new PermissionPrompt[]{
            new PermissionPrompt(Manifest.permission.CAMERA, R.string.prompt_camera, Permission_carmera_Code, true),
            new PermissionPrompt(Manifest.permission.ACCESS_FINE_LOCATION, R.string.prompt_location, Permission_Location_Code, false)
    };

    /**
     * Receives the result of the privacy screen opened by the scan button. On RESULT_OK it marks a
     * scan as wanted and continues the permission chain, unless serverLocation is "CN" in any
     * case, in which case nothing more runs here.
     */
    ActivityResultLauncher<Intent> PrivacyForScan = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode()==RESULT_OK) {
                    scanFlag = true;
                    if(!CommonUtil.serverLocation.equalsIgnoreCase("CN")){
                        processNextPermission();
                    }
                }
            });

    /**
     * Receives the result of the privacy screen opened from onResume. It works like PrivacyForScan
     * but leaves scanFlag alone, so the chain only asks for permissions.
     */
    ActivityResultLauncher<Intent> PrivacyForPermission = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode()==RESULT_OK) {
                    if(!CommonUtil.serverLocation.equalsIgnoreCase("CN")){
                        processNextPermission();
                    }
                }
            });

    /**
     * Reads CommonUtil.prevent_action as a JSON string per current language; its "moveToScan"
     * object holds a "flag" and, when that is false, an "act" of "popup", "url" or "Activity". Any
     * exception thrown directly in this method lands in the catch, which opens the scan screen. An
     * "act" matching none of the three does nothing.
     */
    public void moveToScanviewActivity() {
        try{
            String currentLanguage = CommonUtil.getLanguage(this);
            // A missing language entry or "moveToScan" key gives "" from optString, and new
            // JSONObject("") throws JSONException, so missing configuration opens the scanner
            // through the catch.
            JSONObject prevent_obj = new JSONObject(CommonUtil.prevent_action.optString(currentLanguage, ""));
            JSONObject moveToScan = new JSONObject(prevent_obj.optString("moveToScan", ""));
            // "flag" defaults to true, so a rule object without it still opens the scanner.
            if(moveToScan.optBoolean("flag", true)){
                CommonUtil.sendTimeLogData("Time2", "", "");
                Intent scanViewIntent = new Intent(MainActivity.this, ScanViewXActivity.class);
                scanViewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(scanViewIntent);
            } else if(moveToScan.optString("act", "").equalsIgnoreCase("popup")){
                // popup_info is parsed before posting, so malformed popup JSON is caught below and
                // opens the scanner. Exceptions inside the posted dialog code run later and are
                // not caught by this method.
                final JSONObject popup_obj = new JSONObject(moveToScan.optString("popup_info", ""));
                // A zero delay still defers the dialog to a later turn of the main looper, after
                // this method has returned.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.MyDialogTheme);
                    builder.setTitle(popup_obj.optString("title", "")).setMessage(popup_obj.optString("body", "")).setCancelable(false)
                            .setPositiveButton(popup_obj.optString("p_action_title", "확인"), (dialog, which) -> {
                                // "url" opens the target with ACTION_VIEW. "Activity" loads the
                                // target by fully qualified class name and starts it with
                                // NO_HISTORY; an unknown class is ignored. In that case, or for
                                // any other type, the tap only closes the dialog.
                                if(popup_obj.optString("p_action_type", "").equalsIgnoreCase("url")){
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(popup_obj.optString("p_action_target", "")));
                                    startActivity(intent);
                                } else if(popup_obj.optString("p_action_type", "").equalsIgnoreCase("Activity")){
                                    String class_name = popup_obj.optString("p_action_target", "");
                                    Class c = null;

                                    try {
                                        c = Class.forName(class_name);

                                        Intent p_intent = new Intent(MainActivity.this, c);
                                        p_intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                        p_intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        startActivity(p_intent);
                                    } catch (ClassNotFoundException ex) {
                                    }
                                }
                            }).create();
                    // The negative button is added only when c_action_type is non-empty. Its title
                    // defaults to "취소" and its actions mirror the positive button's.
                    if(!popup_obj.optString("c_action_type", "").equalsIgnoreCase("")){
                        builder.setNegativeButton(popup_obj.optString("c_action_title", "취소"), (dialog, which) -> {
                            if(popup_obj.optString("c_action_type", "").equalsIgnoreCase("url")){
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(popup_obj.optString("c_action_target", "")));
                                startActivity(intent);
                            } else if(popup_obj.optString("c_action_type", "").equalsIgnoreCase("Activity")){
                                String class_name = popup_obj.optString("c_action_target", "");
                                Class c = null;

                                try {
                                    c = Class.forName(class_name);

                                    Intent p_intent = new Intent(MainActivity.this, c);
                                    p_intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    p_intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivity(p_intent);
                                } catch (ClassNotFoundException ex) {
                                }
                            }
                        });
                    }
                    builder.show();
                }, 0);
            }else if(moveToScan.optString("act", "").equalsIgnoreCase("url")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(moveToScan.optString("target", "")));
                startActivity(intent);
            }else if(moveToScan.optString("act", "").equalsIgnoreCase("Activity")) {
                String class_name = moveToScan.optString("target", "");
                // An unknown class name throws here, and the catch then opens the scan screen
                // instead.
                Class c = Class.forName(class_name);
                Intent process_intent = new Intent(MainActivity.this, c);
                process_intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                process_intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(process_intent);
            }
        } catch(Exception e) {
            CommonUtil.sendTimeLogData("Time2", "", "");
            Intent scanViewIntent = new Intent(MainActivity.this, ScanViewXActivity.class);
            scanViewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(scanViewIntent);
        }
    }

    /**
     * Runs only after the splash has completed. If consent was neither given in this run
     * (checkPracy) nor stored as "Y", the privacy screen opens and reports to
     * PrivacyForPermission. Banners are rewired on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(CommonUtil.splashOnAfter) {
            // Permission privacy 체크된 값이 없는 경우
            if (!CommonUtil.checkPracy && !CommonUtil.getPreferences(this, "privacy_check").equalsIgnoreCase("Y")) {
                Intent intent = new Intent(this, privacy.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                PrivacyForPermission.launch(intent);
            }
            Check_Banner();
        }
    }

    /**
     * For each of seven brand buttons, looks up a link by key and attaches a listener that opens
     * it with ACTION_VIEW. An empty link leaves that button without a new listener; for example,
     * an empty "neker" link means btnNeker gets none here.
     */
    public void Check_Banner() {
        LinearLayout linear_Kineff = findViewById(R.id.linearKineff);
        LinearLayout linear_Essenherb = findViewById(R.id.linearEssenherb);
        LinearLayout linear_Brtc = findViewById(R.id.linearBrtc);
        LinearLayout linear_Fossula = findViewById(R.id.linearFossula);
        LinearLayout linear_Cliv = findViewById(R.id.linearCliv);
        LinearLayout linear_Pureheals = findViewById(R.id.linearPureheals);
        LinearLayout linear_Neker = findViewById(R.id.linearNeker);

        String kineff_uri = CommonUtil.check_main_banner_link("kineff");
        String essenherb_uri = CommonUtil.check_main_banner_link("essenherb");
        String brtc_uri = CommonUtil.check_main_banner_link("brtc");
        String fossula_uri = CommonUtil.check_main_banner_link("fossula");
        String cliv_uri = CommonUtil.check_main_banner_link("cliv");
        String pureheals_uri = CommonUtil.check_main_banner_link("pureheals");
        String neker_uri = CommonUtil.check_main_banner_link("neker");

        if(!kineff_uri.equalsIgnoreCase("")) {
            ImageButton btnKineff = findViewById(R.id.btnKineff);

            btnKineff.setOnClickListener(v -> {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(kineff_uri));
                startActivity(intent);
            });
        }

        if(!essenherb_uri.equalsIgnoreCase("")) {
            ImageButton btnEssenherb = findViewById(R.id.btnEssenherb);

            btnEssenherb.setOnClickListener(v -> {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(essenherb_uri));
                startActivity(intent);
            });
        }

        if(!brtc_uri.equalsIgnoreCase("")) {
            ImageButton btnBrtc = findViewById(R.id.btnBrtc);

            btnBrtc.setOnClickListener(v -> {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(brtc_uri));
                startActivity(intent);
            });
        }

        if(!fossula_uri.equalsIgnoreCase("")) {
            ImageButton btnFossula = findViewById(R.id.btnFossula);

            btnFossula.setOnClickListener(v -> {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(fossula_uri));
                startActivity(intent);
            });
        }

        if(!cliv_uri.equalsIgnoreCase("")) {
            ImageButton btnCliv = findViewById(R.id.btnCliv);

            btnCliv.setOnClickListener(v -> {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(cliv_uri));
                startActivity(intent);
            });
        }

        if(!pureheals_uri.equalsIgnoreCase("")) {
            ImageButton btnPureheals = findViewById(R.id.btnPureheals);

            btnPureheals.setOnClickListener(v -> {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(pureheals_uri));
                startActivity(intent);
            });
        }

        if(!neker_uri.equalsIgnoreCase("")) {
            ImageButton btnNeker = findViewById(R.id.btnNeker);

            btnNeker.setOnClickListener(v -> {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(neker_uri));
                startActivity(intent);
            });
        }
    }

    /**
     * Applies the saved language and launches the splash if it has not run yet, then builds this
     * screen. The splash gets NO_HISTORY so it does not stay in the back stack, and setup here
     * still completes beneath it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CommonUtil.setLanguage(getApplicationContext());

        if (!CommonUtil.splashOnAfter) {
            CommonUtil.setContext(MainActivity.this);
            Intent intent = new Intent(MainActivity.this, Splash.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }

        setContentView(R.layout.activity_main);

        TextView txtVersion = findViewById(R.id.txtVersion);
        txtVersion.setText("Version 1.2.0");
        btnScan = findViewById(R.id.btnScan);
        btnScan.setOnClickListener(v -> {
            // mCurrentIndex is not reset here. If an earlier chain already reached the end,
            // processNextPermission skips its loop and calls checkPermission, which rechecks every
            // flagged permission and restarts from index 0 if one is missing.
            scanFlag = true;

            // scanFlag = true 이면서 Permission privacy 체크된 값이 없는 경우
            if (!CommonUtil.getPreferences(this, "privacy_check").equalsIgnoreCase("Y")) {
                Intent intent = new Intent(this, privacy.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                PrivacyForScan.launch(intent);
            } else {
                processNextPermission();
            }
        });

        // Saved language code, written by changeLang as "ko", "sc" or "en". btnLang first shows
        // "KR" for "ko" and the uppercased code otherwise; the mapping at the end of onCreate then
        // overrides that label.
        String locales = CommonUtil.getPreferences(this, "locale");
        btnLang = findViewById(R.id.btnLang);

        if(locales.equalsIgnoreCase("ko")){
            btnLang.setText("KR");
        } else {
            btnLang.setText(locales.toUpperCase());
        }

        // Offers the three languages minus the current one. For example, stored "sc" matches "SC"
        // ignoring case, so index 1 is removed and the sheet shows KR and US. An unmatched value
        // leaves all three.
        btnLang.setOnClickListener(v -> {
            ArrayList<String> items = new ArrayList<String>();
            items.add("KR (한국어)");
            items.add("CN (中文简体)");
            items.add("US (English)");

            if(locales.equalsIgnoreCase("ko")){
                items.remove(0);
            } else if(locales.equalsIgnoreCase("SC")) {
                items.remove(1);
            } else if(locales.equalsIgnoreCase("en")) {
                items.remove(2);
            }

            new ActionSheet(MainActivity.this, items)
                    .hideTitle()
                    .setFontData(R.font.notosanscjkkr_regular)
                    .setFontCancelTitle(R.font.notosanscjkkr_regular)
                    .setFontTitle(R.font.notosanscjkkr_regular)
                    .setSizeTextCancel(13)
                    .setSizeTextData(13)
                    .setSizeTextTitle(13)
                    .setCancelTitle(getResources().getString(R.string.btnPicCancel))
                    .setColorTitle(getResources().getColor(R.color.black))
                    .setColorTitleCancel(getResources().getColor(R.color.black))
                    .setColorData(getResources().getColor(R.color.black))
                    .create(new ActionSheetCallBack() {
                        @Override
                        public void data(String data, int position) {
                            changeLang(data);
                        }
                    });
        });

        btnTerms = findViewById(R.id.btnTerms);
        btnTerms.setOnClickListener(v -> {
            // A configured link wins, and an empty one falls back to the bundled string resource;
            // the privacy button below works the same way.
            String url = CommonUtil.check_main_banner_link("terms_url");
            if (url.equalsIgnoreCase("")) {
                url = getString(R.string.terms_url);
            }

            Intent terms_intent = new Intent(Intent.ACTION_VIEW);
            terms_intent.setData(Uri.parse(url));
            startActivity(terms_intent);
        });

        btnPrivacy = findViewById(R.id.btnPrivacy);
        btnPrivacy.setOnClickListener(v -> {
            String url = CommonUtil.check_main_banner_link("privacy_url");
            if (url.equalsIgnoreCase("")) {
                url = getString(R.string.privacy_url);
            }

            Intent terms_intent = new Intent(Intent.ACTION_VIEW);
            terms_intent.setData(Uri.parse(url));
            startActivity(terms_intent);
        });

        // Sets the final label: "sc" or "tc" show CN, and "en" shows US and shrinks the terms and
        // privacy text to 10sp. Other values keep the label set above.
        if(locales.equalsIgnoreCase("ko")){
            btnLang.setText("KR");
        } else if(locales.equalsIgnoreCase("SC")) {
            btnLang.setText("CN");
        } else if(locales.equalsIgnoreCase("TC")) {
            btnLang.setText("CN");
        } else if(locales.equalsIgnoreCase("en")) {
            btnLang.setText("US");
            btnTerms.setTextSize(10);
            btnPrivacy.setTextSize(10);
        }
    }

    /**
     * Stores the chosen language code and applies it to the resources and to AppCompat's
     * application locales. It then restarts the app's launch activity in a fresh task so screens
     * are rebuilt in that language.
     */
    public void changeLang(String lang) {
        Configuration configuration = new Configuration();
        String locales;

        // Labels are compared by reference with == against the literals used for the sheet items;
        // text matching neither of the first two selects English.
        if (lang == "KR (한국어)") {
            configuration.setLocale(Locale.KOREA);
            CommonUtil.savePreferences(this, "locale", "ko");
            locales = "ko-KR";
        } else if(lang == "CN (中文简体)") {
            configuration.setLocale(Locale.CHINA);
            CommonUtil.savePreferences(this, "locale", "sc");
            locales = "zh-CN";
        } else {
            configuration.setLocale(Locale.US);
            CommonUtil.savePreferences(this, "locale", "en");
            locales = "en-US";
        }

        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(locales));

        // CLEAR_TASK with NEW_TASK discards the current task before the launch activity starts,
        // and finish() ends this instance too.
        Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        finish();
        startActivity(intent);
    }

    /**
     * Clears permissionLaunched, then reads the current state of each permission instead of
     * grantResults.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int cameraCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int locationCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        permissionLaunched = false;

        // If the camera is granted, the chain resumes and skips the now-granted entry. If denied,
        // a dialog offers app settings; its negative button does nothing, so the chain stays
        // stopped on the camera entry until another scan tap or resume.
        if(requestCode == Permission_carmera_Code){
            if (cameraCheck == PackageManager.PERMISSION_GRANTED) {
                processNextPermission();
            } else if (cameraCheck != PackageManager.PERMISSION_GRANTED) {
                new AlertDialog.Builder(this, R.style.MyDialogTheme).setMessage(R.string.prompt_camera).setCancelable(false)
                        .setPositiveButton(R.string.prompt_ok, (dialog, which) -> {
                    try {
                        // Opens this app's details page; if no activity handles that, the general
                        // application list opens instead.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                .setData(Uri.parse("package:" + getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    } catch(ActivityNotFoundException e) {
                        e.printStackTrace();
                        Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.prompt_no, (dialog, which) -> {
                }).create().show();
            }
        } else if(requestCode == Permission_Location_Code) {
            // If location is denied, "no" skips past it and resumes. With scanFlag set, that
            // reaches checkPermission and the scan screen, because location is not flagged as
            // required; "ok" only opens settings.
            if(locationCheck != PackageManager.PERMISSION_GRANTED){
                    new AlertDialog.Builder(this, R.style.MyDialogTheme)
                            .setMessage(R.string.prompt_location).setCancelable(false)
                            .setPositiveButton(R.string.prompt_ok, (dialog, which) -> {
                                try {
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                                .setData(Uri.parse("package:" + getPackageName()));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        startActivity(intent);
                                } catch(ActivityNotFoundException e) {
                                    e.printStackTrace();
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton(R.string.prompt_no, (dialog, which) -> {
                                mCurrentIndex++;
                                processNextPermission();
                            }).create().show();
            } else {
                processNextPermission();
            }
        }
    }

    /**
     * A flagged permission that is still missing resets the chain to index 0 and reruns it,
     * returning without navigating. Otherwise a pending scan request goes on to
     * moveToScanviewActivity.
     */
    private void checkPermission() {
        for(int i = 0; i < mRequiredPermissions.length; i++){
            final PermissionPrompt prompt = mRequiredPermissions[i];
            if (ContextCompat.checkSelfPermission(MainActivity.this, prompt.mPermission) != PackageManager.PERMISSION_GRANTED && prompt.mPromptFlag) {
                mCurrentIndex = 0;
                processNextPermission();
                return;
            }
        }
        if(scanFlag){
            moveToScanviewActivity();
        }
    }

    /**
     * Walks the prompts from mCurrentIndex, skipping granted ones, and stops at the first missing
     * one. There it requests the permission, or for server location "CN" first shows an
     * explanation dialog. Example outside CN, camera granted, location missing: index 0 moves to
     * 1, location is requested with permissionLaunched set, and the index stays 1. Once location
     * is granted, the result handler calls back here, index 1 passes to 2, and checkPermission
     * runs.
     */
    private void processNextPermission() {
        while (mCurrentIndex < mRequiredPermissions.length && !permissionLaunched) {
            final PermissionPrompt prompt = mRequiredPermissions[mCurrentIndex];
            String[] permission = {prompt.mPermission};
            if (ContextCompat.checkSelfPermission(this, prompt.mPermission) != PackageManager.PERMISSION_GRANTED) {
                if(CommonUtil.serverLocation.equalsIgnoreCase("CN")){
                    if(prompt.mPermission == Manifest.permission.CAMERA) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.MyDialogTheme);
                        builder.setMessage(R.string.alert_camera).setCancelable(false)
                                .setPositiveButton(R.string.prompt_ok, (dialog, which) -> {
                                    permissionLaunched = true;
                                    requestPermission(permission, prompt.mPromptCode);
                                })
                                .setNegativeButton(R.string.prompt_no, (dialog, which) -> {
                                }).create().show();
                        // The break leaves mCurrentIndex on this entry so a later call
                        // re-evaluates it. Declining the camera explanation stops the chain.
                        break;
                    } else if(prompt.mPermission == Manifest.permission.ACCESS_FINE_LOCATION) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.MyDialogTheme);
                        builder.setMessage(R.string.alert_location).setCancelable(false)
                                .setPositiveButton(R.string.prompt_ok, (dialog, which) -> {
                                    permissionLaunched = true;
                                    requestPermission(permission, prompt.mPromptCode);
                                })
                                .setNegativeButton(R.string.prompt_no, (dialog, which) -> {
                                    // Declining location moves past it and continues, as the
                                    // result handler does.
                                    mCurrentIndex++;
                                    processNextPermission();
                                }).create().show();
                        break;
                    }
                } else {
                    permissionLaunched = true;
                    requestPermission(permission, prompt.mPromptCode);
                    break;
                }
            }

            mCurrentIndex++;
        }

        // Only a chain that finished with no pending request and a scan wanted goes on to
        // checkPermission.
        if (mCurrentIndex == mRequiredPermissions.length && !permissionLaunched && scanFlag) {
            checkPermission();
        }
    }

    /**
     * The result comes back in onRequestPermissionsResult with prompt_code as its request code.
     */
    private void requestPermission(String[] permission, int prompt_code) {
        requestPermissions(permission, prompt_code);
    }
}
