/*
 * Builds and immediately shows an alert with an OK button, and records whether the user closed it
 * with that button.
 */
package app.dis;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

public class ErrorDialog {

    /**
     * Set only by the OK handler; closing a cancelable dialog any other way leaves it false.
     */
    private boolean dismissed = false;

    public ErrorDialog(Context context, String title, String message, boolean cancelable) {
        try {
            // An empty title or message shows nothing, while a null one throws and the exception
            // is logged below.
            if ((!title.isEmpty()) && (!message.isEmpty()))
                new AlertDialog.Builder(context)
                    .setMessage(message)
                    .setTitle(title)
                    .setCancelable(cancelable)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (dialog != null) {
                                dialog.dismiss();
                                dismissed = true;
                            }
                        }
                    })
                    .create().show();
        } catch (Exception ex) {

            Log.e("DISErrorMsgDialog", "ErrorMsgDialog.constructor", ex);
        }
    }

    public boolean isDismissed() {
        return dismissed;
    }
}
