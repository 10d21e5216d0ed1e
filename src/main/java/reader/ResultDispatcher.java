/*
 * Moves reader results and errors from worker threads onto the Android main thread. dispatchResult
 * first reports any new payloads to MetricsReporter. Both dispatch methods then wrap the listener,
 * the payload and the result type in a ResultMessage and post it to a Handler bound to the main
 * Looper, with code 1 for results and 2 for errors. The handler holds the dispatcher only weakly,
 * so once the dispatcher has been collected, queued messages are dropped without calling any
 * listener.
 */
package reader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReaderResult;
import com.talbemex.dms.readers.ResultListener;

import usage.metrics.MetricsReporter;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Simple thread-to-main-thread callback dispatcher. The handler holds only a
 * weak reference to the dispatcher.
 */
public class ResultDispatcher {

    private final MainThreadHandler handler;
    private boolean enabled = true;

    public ResultDispatcher() {
        handler = new MainThreadHandler(this);
    }

    private static class MainThreadHandler extends Handler {
        private final WeakReference<ResultDispatcher> indirectReference;

        MainThreadHandler(ResultDispatcher ref) {
            super(Looper.getMainLooper());
            indirectReference = new WeakReference<>(ref);
        }

        @Override
        public void handleMessage(Message msg) {

            ResultDispatcher resultDispatcher = indirectReference.get();
            if (null != resultDispatcher) {

                switch (msg.what) {
                    case 1:
                    case 2:
                        ResultMessage result;
                        try {
                            // A message whose obj is not a ResultMessage fails the cast, prints
                            // its stack trace and is skipped.
                            result = (ResultMessage) msg.obj;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            result = null;
                        }

                        // Without a listener there is nothing to call, and the message is dropped.
                        if (null != result && null != result.listener) {
                            if (msg.what == 1) {
                                result.listener.onReaderResult((ReaderResult) result.payload, result.type);
                            } else {
                                result.listener.onError((BaseReader.ReaderError) result.payload, result.type);
                            }
                        }
                        break;
                    default:
                        super.dispatchMessage(msg);
                        break;
                }
            }
        }
    }


    public void dispatchResult(ResultListener l, ReaderResult result, BaseReader.ResultType resultType){
        List<Payload> newPayloads = result.getNewPayloads();
        // Metrics are recorded on the calling thread before posting, so they count even if the
        // listener never receives the result.
        if(newPayloads != null)
            MetricsReporter.getInstance().recordPayloads(newPayloads);
        ResultMessage message = new ResultMessage(l, result, resultType);
        // sendToTarget only queues the message, so the listener runs later on the main thread, not
        // inside this call.
        handler.obtainMessage(1, message).sendToTarget();
    }


    public void dispatchError(ResultListener l, BaseReader.ReaderError error, BaseReader.ResultType resultType) {
        ResultMessage message = new ResultMessage(l, error, resultType);
        handler.obtainMessage(2, message).sendToTarget();
    }


    /**
     * Immutable carrier; payload is an Object that the handler casts back to ReaderResult or
     * ReaderError by message code.
     */
    private static class ResultMessage {
        final ResultListener listener;
        final Object payload;
        final BaseReader.ResultType type;

        ResultMessage(ResultListener listener, Object payload, BaseReader.ResultType type) {
            this.listener = listener;
            this.payload = payload;
            this.type = type;
        }
    }
}
