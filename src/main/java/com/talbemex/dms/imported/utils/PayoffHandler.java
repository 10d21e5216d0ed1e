package com.talbemex.dms.imported.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Sorts a payoff link by its scheme: a web page (http, https) stays in the caller's web view, and
 * any other scheme is handed to the app that handles it through an intent.
 */
public class PayoffHandler {
    private static final String TAG = "PayoffHandler";

    public enum PayoffType {
        WEB,
        INTENT
    }

    public static PayoffType getPayoffType(String url) {
        String scheme = url == null ? null : Uri.parse(url).getScheme();
        if (scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
            return PayoffType.WEB;
        }
        return PayoffType.INTENT;
    }

    /**
     * Opens the link with the app that handles its scheme, started from the activity when one is
     * given and otherwise from the context in a new task.
     */
    public static void launchPayoff(Context context, String url, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            if (activity != null) {
                activity.startActivity(intent);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no app handles " + url, e);
        }
    }
}
