/*
 * Walks the user through granting camera and fine-location access one permission at a time, then
 * opens MainActivity once both are held. onResume drives processNextPermission, which requests the
 * first missing permission and pauses the walk through the shared mCurrentIndex and
 * permissionLaunched fields. onRequestPermissionsResult either resumes the walk or, on refusal,
 * shows a dialog that leads to the system settings or on to MainActivity. checkPermission makes a
 * final pass over every entry before handing off.
 */
package kr.co.cytevik;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import kr.co.cytevik.util.CommonUtil;

public class PermissionActivity extends Activity {
    private static final int Permission_carmera_Code = 25022501;
    private static final int Permission_Location_Code = 25022503;
    private static final int Permission_File_Code = 25022502;

    /**
     * Pairs a permission with the message shown if it is refused and the request code that routes
     * its result back; mPromptFlag decides whether a missing permission sends checkPermission back
     * into the walk.
     */
    static class PermissionPrompt {
        final String mPermission;
        final int mPromptRes;
        final int mPromptCode;
        final boolean mPromptFlag;

        PermissionPrompt(String permission, int promptRes, int promptCode, boolean promptFlag) {
            mPermission = permission;
            mPromptRes = promptRes;
            mPromptCode = promptCode;
            mPromptFlag = promptFlag;
        }
    }

    /**
     * Order matters: camera is requested before location, and each entry's code must match a
     * branch in onRequestPermissionsResult or its result is ignored.
     */
    private final PermissionPrompt mRequiredPermissions[] = {new PermissionPrompt(Manifest.permission.CAMERA, R.string.prompt_camera, Permission_carmera_Code, true), new PermissionPrompt(Manifest.permission.ACCESS_FINE_LOCATION, R.string.prompt_location, Permission_Location_Code, true)};

    /**
     * Position of the next entry to examine; reset to 0 whenever the walk must start over.
     */
    private int mCurrentIndex = 0;
    /**
     * True while a system permission request is outstanding, so processNextPermission does nothing
     * until that request's result arrives.
     */
    private boolean permissionLaunched = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout);
        CommonUtil.checkPermission = true;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, including coming back from the settings page, so a
        // permission granted there is picked up; while a request is pending the flag keeps this
        // from asking twice.
        processNextPermission();
    }

    /**
     * Final pass once the walk ends: rechecks every entry, restarts the walk from index 0 at the
     * first missing one whose mPromptFlag is set, and otherwise opens MainActivity and finishes
     * this screen.
     */
    private void checkPermission() {
        for (int i = 0; i < mRequiredPermissions.length; i++) {
            int permissionCheck = ContextCompat.checkSelfPermission(PermissionActivity.this, mRequiredPermissions[i].mPermission);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                if (mRequiredPermissions[i].mPromptFlag) {
                    mCurrentIndex = 0;
                    processNextPermission();
                    return;
                }
            }
        }
        // Keeps MainActivity from being started by a screen that is already closing.
        if (isFinishing() == false) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Scans from mCurrentIndex, requests the first missing permission and stops there; the index
     * still moves past it, so the walk later resumes at the next entry. Example: camera missing
     * and location held, index 0 requests camera and moves to 1; after a grant the call resumes at
     * 1, finds location held, reaches 2 and falls through to checkPermission.
     */
    private void processNextPermission() {
        while (mCurrentIndex < mRequiredPermissions.length && !permissionLaunched) {
            PermissionPrompt permissionPrompt = mRequiredPermissions[mCurrentIndex];
            final String permissions[] = {permissionPrompt.mPermission};
            if (ContextCompat.checkSelfPermission(PermissionActivity.this, permissionPrompt.mPermission) != PackageManager.PERMISSION_GRANTED) {
                permissionLaunched = true;
                requestPermission(permissions, permissionPrompt.mPromptCode);
            }
            ++mCurrentIndex;
        }
        // Hands off only when every entry has been examined and nothing is pending; a walk that
        // stopped for a request must wait for its result.
        if (mCurrentIndex == mRequiredPermissions.length && !permissionLaunched) checkPermission();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermission(String permissions[], int requestCode) {
        ActivityCompat.requestPermissions(PermissionActivity.this, permissions, requestCode);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, @NonNull int[] grantResults) {
        final int permissionCheckCamera = ContextCompat.checkSelfPermission(PermissionActivity.this, Manifest.permission.CAMERA);
        final int permissionCheckLocation = ContextCompat.checkSelfPermission(PermissionActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (requestCode == Permission_carmera_Code) {
            if (permissionCheckCamera != PackageManager.PERMISSION_GRANTED) {
                // A refused permission gets a dialog that cannot be dismissed by back, so the user
                // must choose between opening settings and going on without it.
                new AlertDialog.Builder(PermissionActivity.this).setMessage(R.string.prompt_camera).setCancelable(false).setPositiveButton(R.string.prompt_ok, (dialog, which) -> {
                    // Resetting the walk here means the next onResume, after the user returns from
                    // settings, re-examines every permission from the start.
                    mCurrentIndex = 0;
                    permissionLaunched = false;
                    try {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        ex.printStackTrace();
                        Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    }
                }).setNegativeButton(R.string.prompt_no, (dialog, which) -> {
                    // Goes on to MainActivity without the permission; this screen is not finished,
                    // and on its return the walk goes on at the next entry.
                    permissionLaunched = false;
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }).create().show();
            } else {
                // Granted: clear the pending flag and move on to the next entry.
                permissionLaunched = false;
                processNextPermission();
            }
        } else if (requestCode == Permission_Location_Code) {
            // Same handling as the camera branch, for the location prompt.
            if (permissionCheckLocation != PackageManager.PERMISSION_GRANTED) {
                new AlertDialog.Builder(PermissionActivity.this).setMessage(R.string.prompt_location).setCancelable(false).setPositiveButton(R.string.prompt_ok, (dialog, which) -> {
                    mCurrentIndex = 0;
                    permissionLaunched = false;
                    try {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        ex.printStackTrace();
                        Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    }
                }).setNegativeButton(R.string.prompt_no, (dialog, which) -> {
                    permissionLaunched = false;
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }).create().show();
            } else {
                permissionLaunched = false;
                processNextPermission();
            }
        }
    }

    @Override
    protected void onPause() {
        // Suppresses the transition animation whenever this screen is paused or left.
        overridePendingTransition(0, 0);
        super.onPause();
    }
}
