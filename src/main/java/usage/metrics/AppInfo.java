/*
 * Builds two JSON objects for a usage report, one describing the host app and one describing the
 * device. buildAppJson first refreshes the cached app fields through loadAppDetails, so every call
 * reads the package manager again, while buildOsJson reads only build constants. A JSON error is
 * printed and the partly filled object is still returned.
 */
package usage.metrics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo {

    private final Context context;
    private String appName = null;
    private String packageName = null;
    private String appVersion = null;
    private String sdkVersion = null;

    public AppInfo(Context context) {
        this.context = context;
    }

    public JSONObject buildAppJson(String resolverUser) {
        JSONObject data = new JSONObject();

        loadAppDetails();

        try {
            data.put("appName", appName);
            data.put("packageName", packageName);
            data.put("resolverUser", resolverUser);
            data.put("appVersion", appVersion);
            data.put("sdkVersion", sdkVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }


    /**
     * Sets name and version to "Unknown" before the lookup, so a failed lookup never leaves values
     * from an earlier call. If the version was read but the application info is then not found,
     * the version is kept and the name stays "Unknown". The SDK version is a fixed string, set
     * whether or not the lookup succeeds.
     */
    void loadAppDetails() {
        appName = "Unknown";
        appVersion = "Unknown";

        try {
            packageName = context.getPackageName();

            PackageManager pm = context.getPackageManager();
            if (packageName != null && pm != null) {
                PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                if (packageInfo.versionName != null) {
                    appVersion = packageInfo.versionName;
                }

                ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
                appName = pm.getApplicationLabel(applicationInfo).toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        sdkVersion = "3.7.1";
    }

    public JSONObject buildOsJson() {
        JSONObject data = new JSONObject();

        // A missing build field becomes "None". The OS version is the numeric API level written as
        // a decimal string.
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "None";
        String device = Build.MODEL != null ? Build.MODEL : "None";
        String osVersion = Integer.toString(Build.VERSION.SDK_INT);

        try {
            data.put("osName", "Android");
            data.put("osVersion", osVersion);
            data.put("manufacturer", manufacturer);
            data.put("device", device);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }
}
