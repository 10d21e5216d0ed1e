package loader;

import android.content.Context;

/**
 * Loads the SDK's native libraries and reports each load through the caller's log sink.
 */
public class Logging {

    /** Receives the SDK's log messages. */
    public interface LogSink {
        void log(String message);
    }

    private final LogSink sink;

    private Logging(LogSink sink) {
        this.sink = sink;
    }

    public static Logging withLogger(LogSink sink) {
        return new Logging(sink);
    }

    /**
     * @throws UnsatisfiedLinkError when the library is not available
     */
    public void loadLibrary(Context context, String name) {
        try {
            natives.NativeLibraries.load(name);
        } catch (UnsatisfiedLinkError e) {
            sink.log("Unable to load native library " + name + ": " + e.getMessage());
            throw e;
        }
        sink.log("Loaded native library " + name);
    }
}
