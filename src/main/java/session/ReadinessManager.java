/*
 * Tracks whether the certificate for the current session's license is verified and reports changes
 * to a registered SecureWatermarkReadinessListener on the main thread. setSession stores the
 * session's license token as the key and clears loaded certificates. setReadinessListener sets the
 * state to NotReady and asks CertVerifier to check that key in the background. CertVerifier first
 * tries a certificate cached on disk by CertCache, then fetches a fresh one through CertFetcher,
 * saves it when accepted, and reports through VerifyCallback. The callback changes state only for
 * the current key and only on a real change, and each change posts a message that the handler
 * turns into a listener call.
 */
package session;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.talbemex.dms.SdkSession;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.readers.imagereader.CertificateUtils;
import com.talbemex.dms.readers.SecureWatermarkReadinessListener;

import app.resolver.CertFile;

import reader.BackgroundExecutor;

import usage.metrics.MetricsReporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;

/**
 * Secure watermark readiness listener manager.
 * As state of recognition data or credentials validation may be changed, delivers latest information through a registered secure watermark readiness
 * listener.
 */
public class ReadinessManager {
    private static ReadinessManager instance;
    /**
     * Guards sessionKey and state, which are read and written from the caller's thread, executor
     * threads and the main thread.
     */
    private final Object lock = new Object();
    private String sessionKey = null;
    private ReadinessState state = ReadinessState.NotReady;
    /**
     * The handler is tied to the main looper whichever thread creates the manager, so listener
     * calls always run on the main thread.
     */
    private final ReadinessHandler handler = new ReadinessHandler(this);
    private CertVerifier verifier;

    private static class ReadinessHandler extends Handler {
        private final WeakReference<ReadinessManager> indirectReference;

        ReadinessHandler(ReadinessManager ref) {
            super(Looper.getMainLooper());
            indirectReference = new WeakReference<>(ref);
        }

        public void handleMessage(Message msg) {
            ReadinessManager manager = indirectReference.get();
            if (null != manager) {
                // When onFailure returns true, the listener is asking for another check; reverify
                // runs after the switch, so if the listener throws, no new check starts.
                boolean reverify = false;
                try {
                    switch (msg.what) {
                        case 1:
                            manager.readinessListener.onSecureWatermarkUnavailable();
                            break;
                        case 2:
                            manager.readinessListener.onSuccess();
                            break;
                        case 3:
                            reverify = manager.readinessListener.onFailure();
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    // do nothing; we have a failed call back to client code
                }
                if (reverify) {
                    manager.reverify();
                }
            } else {
                super.dispatchMessage(msg);
            }
        }
    }

    final CertVerifier.VerifyCallback callback = new CertVerifier.VerifyCallback() {
        public void onSuccess(String key, String cert) {
            boolean shouldTransition;
            synchronized (lock) {
                // Matching against sessionKey ignores results for a key that setSession has since
                // replaced, and the state check posts nothing when the state is already Success.
                shouldTransition = key.equals(sessionKey) && state != ReadinessState.Success;
            }
            if (shouldTransition) {
                // setState is called outside the lock because it takes the lock itself and then
                // posts to the handler.
                setState(ReadinessState.Success);
            }
        }

        public void onFailure(String key) {
            boolean shouldTransition;
            synchronized (lock) {
                shouldTransition = key.equals(sessionKey) && state != ReadinessState.Failure;
            }
            if (shouldTransition) {
                setState(ReadinessState.Failure);
            }
        }
    };

    /**
     * The codes match the handler's cases: NotReady is 1 and calls onSecureWatermarkUnavailable,
     * Success is 2 and Failure is 3; StartUp maps to -1, which the handler ignores.
     */
    enum ReadinessState {
        StartUp,
        NotReady,
        Success,
        Failure;

        int getCode() {
            switch (this) {
                case NotReady:
                    return 1;
                case Success:
                    return 2;
                case Failure:
                    return 3;
                default:
                    return -1;
            }
        }
    }

    /**
     * Package-private so the handler can call it directly; it is null until a listener is set and
     * again after clearReadinessListener.
     */
    SecureWatermarkReadinessListener readinessListener;

    private ReadinessManager() {
        this(new CertVerifier());
    }

    /**
     * A different CertVerifier can be passed in through this package-private constructor.
     */
    ReadinessManager(CertVerifier verifier) {
        this.setVerifier(verifier);
    }

    public static ReadinessManager getInstance() {
        if (instance == null) {
            instance = new ReadinessManager();
        }
        return instance;
    }

    public boolean hasReadinessListener() {
        return readinessListener != null;
    }

    private void setState(ReadinessState state) {
        synchronized (lock) {
            this.state = state;
        }
        // The message is posted after the lock is released, and the listener call happens later on
        // the main thread.
        handler.obtainMessage(state.getCode()).sendToTarget();
    }

    public void setSession(SdkSession sessionProxyView) {
        // The license token read through an SdkSessionView wrapper becomes the key that later
        // checks and callbacks are matched against.
        String key = (new com.talbemex.dms.SdkSessionView(sessionProxyView)).getLicenseToken();

        synchronized (lock) {
            this.sessionKey = key;
        }

        // Clears the certificates held by CertificateUtils; no new check starts here, only when a
        // listener is set or reverify runs.
        verifier.reset();
        MetricsReporter.getInstance().configure(sessionProxyView);
    }

    public void setReadinessListener(SecureWatermarkReadinessListener listener) {
        this.readinessListener = listener;
        // NotReady is posted before the check is queued, so on the main thread the listener hears
        // onSecureWatermarkUnavailable before success or failure.
        this.setState(ReadinessState.NotReady);

        String key;
        synchronized (lock) {
            key = sessionKey;
        }
        verifier.verify(key, callback);
    }

    public void clearReadinessListener() {
        this.readinessListener = null;
    }

    void setVerifier(CertVerifier verifier) {
        this.verifier = verifier;
    }

    void reverify() {
        String key;
        synchronized (lock) {
            key = this.sessionKey;
            // The state is reset without posting, so a Failure for the same key that follows is
            // posted again rather than being suppressed by the state check.
            state = ReadinessState.NotReady;
        }
        verifier.verify(key, callback);
    }

    /**
     * Checks a key's certificate in two stages on the executor, first from the disk cache and then
     * from a fresh fetch, and reports through VerifyCallback.
     */
    static class CertVerifier {

        interface VerifyCallback {
            void onSuccess(String key, String cert);

            void onFailure(String key);
        }

        /**
         * This lock is separate from the manager's and serializes cache and CertificateUtils
         * access between verify tasks and reset.
         */
        private final Object lock = new Object();
        private final ExecutorService executor;
        private final CertCache cache;
        private final CertFetcher fetcher;
        private final CertificateUtils certUtils;


        CertVerifier() {
            this(new CertCache(),
                 new CertFetcher(),
                 CertificateUtils.getInstance(),
                 BackgroundExecutor.getInstance().getExecutor());
        }


        CertVerifier(CertCache cache, CertFetcher fetcher, CertificateUtils certUtils, ExecutorService executor) {
            this.cache = cache;
            this.fetcher = fetcher;
            this.executor = executor;
            this.certUtils = certUtils;
        }

        void reset() {
            synchronized (lock) {
                certUtils.clearCertificates();
            }
        }

        void verify(String keyName, VerifyCallback callback) {
            executor.execute(new Runnable() {
                public void run() {
                    boolean cachedCertVerified = false;
                    String cachedCert;
                    synchronized (lock) {
                        // load reads the file only on its first call; later calls reuse the key
                        // and certificate held in memory.
                        cache.load();
                        cachedCert = cache.getCachedCert(keyName);
                        if (cachedCert != null) {
                            // An accepted cached certificate reports success at once, while the
                            // lock is still held; a rejected one wipes both the memory copy and
                            // the cache file.
                            cachedCertVerified = certUtils.addCertificate(cachedCert);
                            if (cachedCertVerified) {
                                callback.onSuccess(keyName, cachedCert);
                            } else {
                                cache.clear();
                            }
                        }
                    }

                    // The fetch runs even after a cached success, so the stored certificate is
                    // refreshed, and it runs outside the lock so reset is not blocked while it
                    // waits.
                    String loadedCert = fetcher.loadCert(keyName);
                    if (loadedCert != null) {
                        boolean success;
                        synchronized (lock) {
                            success = certUtils.addCertificate(loadedCert);
                            if (success) {
                                cache.save(keyName, loadedCert);
                            }
                        }

                        // Only send new callback status if it differs
                        if (!cachedCertVerified) {
                            // After a cached success nothing more is reported, even when the
                            // fetched certificate is rejected.
                            if (success) {
                                callback.onSuccess(keyName, loadedCert);
                            } else {
                                callback.onFailure(keyName);
                            }
                        }
                    } else if (!cachedCertVerified) {
                        // A fetch that returned nothing counts as a failure only when no cached
                        // certificate was accepted.
                        callback.onFailure(keyName);
                    }
                }
            });
        }
    }

    /**
     * Holds a single key and certificate pair in memory and in a file named Cert under the app's
     * Data directory, written with Java serialization as two strings.
     */
    static class CertCache {

        private boolean loaded;
        private String cachedKey;
        private String cachedCert;

        CertCache() {
        }

        static File getCacheFile() {
            return new File(SdkInitProvider.getAppContext().getDir("Data", 0), "Cert");
        }

        public String getCachedCert(String key) {
            // Returns the certificate only for the key it was saved under; any other key gets
            // null.
            return key.equals(cachedKey) ? cachedCert : null;
        }

        void load() {
            if (!loaded) {
                // loaded is set before reading, so a missing or unreadable file is tried only once
                // per instance and leaves both fields null.
                loaded = true;
                try (FileInputStream stream = new FileInputStream(getCacheFile());
                     ObjectInputStream inStream = new ObjectInputStream(stream)) {

                    // Read in the same order that save writes them: key first, then certificate.
                    cachedKey = (String) inStream.readObject();
                    cachedCert = (String) inStream.readObject();
                } catch (Exception e) {
                    Log.e("SessionManager", e.getMessage());
                }
            }
        }

        void save(String key, String cert) {
            // Memory is updated before the write, so a failed write still leaves the new pair in
            // use in memory.
            cachedKey = key;
            cachedCert = cert;

            try (FileOutputStream stream = new FileOutputStream(getCacheFile());
                 ObjectOutputStream outStream = new ObjectOutputStream(stream)) {

                outStream.writeObject(cachedKey);
                outStream.writeObject(cachedCert);
            } catch (IOException e) {
                Log.e("SessionManager", e.getMessage());
            }
        }

        void clear() {
            try {
                cachedKey = null;
                cachedCert = null;
                getCacheFile().delete();
            } catch (SecurityException e) {
                Log.e("SessionManager", e.getMessage());
            }
        }
    }

    static class CertFetcher {
        CertFetcher() {
        }

        /**
         * Returns the body that CertFile fetches for the key, or null when fetching or reading
         * throws IOException; the verifier treats null as a failed fetch.
         */
        String loadCert(String keyName) {
            CertFile certFile = createCertStore(keyName);

            String customDMSCertificate = null;
            try {
                CertFile.CertReader loader = certFile.fetchJwks();
                customDMSCertificate = loader.getStringBody();
            } catch (IOException e) {
                Log.e("SessionManager", "Cert: Error getting cert", e);
            }

            return customDMSCertificate;
        }

        /**
         * A subclass can override this to supply a different CertFile.
         */
        CertFile createCertStore(String keyName) {
            return new CertFile(keyName);
        }
    }
}
