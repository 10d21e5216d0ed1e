/*
 * Moves resolve results from any thread onto the main thread and forwards them to a
 * ResolveListener, but only while the notifier is active. notifyResolved and notifyError post
 * messages to a handler bound to the main looper, and the handler unpacks them and calls the
 * listener. Because active starts false, nothing is delivered until resume is called. Results that
 * arrive while paused are dropped, not held.
 */
package app.resolver;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.resolver.ResolveListener;
import com.talbemex.dms.resolver.ResolvedContent;
import com.talbemex.dms.resolver.Resolver.ResolveError;

import java.lang.ref.WeakReference;

public class ResolveNotifier {

    /**
     * Bundles the payload and the error so both travel in the single obj slot of a Message.
     */
    private static class ErrorMessage {
        final Payload payload;
        final ResolveError error;

        ErrorMessage(Payload payload, ResolveError error) {
            this.payload = payload;
            this.error = error;
        }
    }

    // Delivers results to the listener on the main thread: 1 = resolved, 2 = error
    private static class MainHandler extends Handler {
        /**
         * Holds the notifier weakly so queued messages do not keep it alive; once it is collected,
         * pending messages are ignored.
         */
        private final WeakReference<ResolveNotifier> ref;

        MainHandler(ResolveNotifier notifier) {
            super(Looper.getMainLooper());
            ref = new WeakReference<>(notifier);
        }

        @Override
        public void handleMessage(Message msg) {
            ResolveNotifier notifier = ref.get();
            if (notifier != null) {
                switch (msg.what) {
                    case 1:
                        ResolvedContent content = null;
                        try {
                            content = (ResolvedContent)msg.obj;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // The active flag is read when the message is delivered, not when it is
                        // posted, so a pause between posting and delivery suppresses the result.
                        if (content != null && notifier.active) {
                            notifier.listener.onPayloadResolved(content);
                        }
                        break;
                    case 2:
                        ErrorMessage errorMsg = null;
                        try {
                            errorMsg = (ErrorMessage) msg.obj;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        if (errorMsg != null && notifier.active) {
                            notifier.listener.onError(errorMsg.payload, errorMsg.error);
                        }
                        break;
                    default:
                        super.dispatchMessage(msg);
                        break;
                }
            }
        }
    }

    private final ResolveListener listener;
    private final MainHandler handler;
    /**
     * Written by resume and pause, and read on the main thread as each message is handled.
     */
    private boolean active;

    public ResolveNotifier(ResolveListener listener) {
        handler = new MainHandler(this);
        this.listener = listener;
    }

    public void resume() {
        active = true;
    }

    public void pause() {
        active = false;
    }

    public void notifyResolved(ResolvedContent content) {
        Message message = handler.obtainMessage(1, content);
        message.sendToTarget();
    }

    public void notifyError(Payload payload, ResolveError error) {
        ErrorMessage message = new ErrorMessage(payload, error);
        Message msg = handler.obtainMessage(2, message);
        msg.sendToTarget();
    }
}
