/*
 * Gathers the app's label and version name from the package manager, plus device fields from Build
 * and the current locale, and packs them into a JSONObject that goes with resolve requests.
 * buildInfoJson always calls loadAppInfo first, so the name and version are refreshed on every
 * build. getAppName returns null until one of them has run. The boolean argument picks between two
 * key sets that share the common device and app keys.
 */
package app.resolver;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects application and device details sent along with resolve requests.
 */
public class AppInfo {

    private final Context mContext;
    private String appName = null;
    private String appVersion = null;
    private String sdkVersion = null;

    public AppInfo(Context context) {
        mContext = context;
    }

    public String getAppName() {
        return appName;
    }

    /**
     * Both fields are set to "Unknown" before the lookup. A missing package name or manager, or a
     * NameNotFoundException, therefore leaves those values rather than null. The version is only
     * replaced when versionName is non-null.
     */
    public void loadAppInfo() {
        appName = "Unknown";
        appVersion = "Unknown";
        try {
            String packageName = mContext.getPackageName();
            PackageManager packageManager = mContext.getPackageManager();
            if (packageName != null && packageManager != null) {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                String versionNameFromPackageManager = packageInfo.versionName;
                if (versionNameFromPackageManager != null) {
                    appVersion = versionNameFromPackageManager;
                }
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                appName = packageManager.getApplicationLabel(applicationInfo).toString();
            }
        }
        catch(PackageManager.NameNotFoundException nnfe) {
            nnfe.printStackTrace();
        }
        sdkVersion = "3.7.1";
    }

    public JSONObject buildInfoJson(boolean isResolver, String userAgent) {
        JSONObject returnJson = new JSONObject();
        Resources resources = mContext.getResources();
        loadAppInfo();

        // get the appId
        String appID = mContext.getPackageName();
        // Null and empty package names are both treated as missing.
        if (appID == null || appID.isEmpty()) {
            // fallback id when the package name is unavailable
            appID="YOUR_APP_ID";
        }

        Locale locale = resources.getConfiguration().locale;
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer == null) {
            manufacturer="None";
        }
        String model = Build.MODEL;
        if (model == null) {
            model="None";
        }
        String androidVersion = Integer.toString(Build.VERSION.SDK_INT);

        try {
            returnJson.put("SystemName", "Android");
            returnJson.put("SystemVersion", androidVersion);
            returnJson.put("Manufacturer", manufacturer);
            returnJson.put("Model", model);
            returnJson.put("AppId", appID);
            // With isResolver true, ResolverSDKUser takes userAgent when it is non-null and
            // non-empty, and otherwise the loaded app label. For example, a null userAgent with
            // the label "Scanner" gives ResolverSDKUser = "Scanner".
            if (isResolver) {
                returnJson.put("MobileSDKVersion", sdkVersion);
                if (userAgent != null && !userAgent.equals("")) {
                    returnJson.put("ResolverSDKUser", userAgent);
                }
                else {
                    returnJson.put("ResolverSDKUser", getAppName());
                }
            }
            else
            {
                String location = "";
                returnJson.put("Latitude", location);
                returnJson.put("Longitude", location);
                returnJson.put("Language", locale);
            }

            returnJson.put("AppName", appName);
            returnJson.put("AppVersion", appVersion);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return returnJson;
    }
}
