package com.talbemex.capture.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.talbemex.dms.R;

/**
 * Shows a camera error when the app has set no CameraErrorListener. CameraHelper starts it with the
 * error's ordinal as the extra ErrorCode; dismissing the dialog finishes the activity.
 */
public class AlertDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CameraHelper.CameraError error = CameraHelper.CameraError.values()[getIntent().getIntExtra("ErrorCode", 0)];
        new AlertDialog.Builder(this)
                .setTitle(R.string.error_camera_title_general_error)
                .setMessage(CameraHelper.getDescriptionForErrorCode(error))
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
