/*
 * Routes detector errors either to a registered error listener or, when none is set, to a modal
 * dialog built from a caption and message. The resource-id variants resolve their strings through
 * the stored context and then delegate to reportError. At most one dialog is kept open at a time.
 */
package app.dis;

import android.content.Context;

import com.talbemex.dis.DMSDetectorView.DISError;
import com.talbemex.dis.interfaces.DISErrorListener;

public class ErrorReporter {

    private DISErrorListener errorListener = null;
    private ErrorDialog errorDialog = null;
    private final Context context;

    public ErrorReporter(Context context) {

        this.context = context;
    }

    public boolean hasErrorListener() {
        return errorListener != null;
    }

    public void setErrorListener(DISErrorListener errorListenerIn) {

        errorListener = errorListenerIn;
    }

    /**
     * The listener receives only the error and message; the caption is used only on the dialog
     * path.
     */
    public void reportError(DISError disError, String caption, String message) {

        if (errorListener != null)
            notifyListener(disError, message);
        else
            showErrorDialog(caption, message);
    }

    public void reportErrorRes(DISError disError, int caption, int message) {
        reportError(disError,
                context.getResources().getString(caption),
                context.getResources().getString(message));
    }

    public void reportErrorResMsg(DISError disError, int caption, String message) {
        reportError(disError,
                context.getResources().getString(caption),
                message);
    }

    private void notifyListener(DISError disError, String message) {
        errorListener.onError(disError, message);
    }

    public void showErrorDialog(String caption, String message) {
        try {
            if ((!caption.isEmpty()) && (message != null) && (!message.isEmpty())) {
                // A new dialog is created only when none exists or the previous one was closed
                // with OK; otherwise this report is dropped.
                if ((errorDialog == null) || (errorDialog.isDismissed()))
                    errorDialog = new ErrorDialog(context, caption, message, false);
            }
        } catch (Exception ex) {
        }
    }
}
