/*
 * Keeps the device knowledge base loaded into a shared ReaderSettings and refreshes it in the
 * background. The constructor queues initialization, which installs the bundled default KB when
 * none is installed or cached, then loads the settings from the caller's JSON. start stores that
 * JSON and a listener, then queues a task that initializes again if needed and runs a check that
 * downloads a fresh KB at most once a day when no JSON was given. initialize and the download
 * check each increment pendingTasks and decrement it through onComplete, and isReady requires that
 * count to be zero and the settings to be loaded.
 */
package session;

import android.graphics.Point;
import android.hardware.Camera;

import com.talbemex.capture.camera.blacklist.CameraApiOverride;
import com.talbemex.dms.internal.SdkInitProvider;

import kb.KbDownloadTask;
import kb.KbParser;
import kb.KbStorage;
import kb.ReaderSettings;

import reader.BackgroundExecutor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

public class KbManager {
    public interface DownloadCallback {
        void onDownloaded(String data);

        void onError();

        void onComplete();
    }

    private static KbManager instance;

    private final DownloadCallback downloadCallback;
    private final ReaderSettings settings;
    private final ExecutorService executor;

    private boolean initialized = false;
    private String kbJson = null;
    /**
     * Volatile because executor threads set and clear it; while true, a second download check
     * starts no new download.
     */
    private volatile boolean downloading = false;

    private final AtomicInteger pendingTasks = new AtomicInteger(0);

    private KbManager() {
        this(BackgroundExecutor.getInstance().getExecutor(), new ReaderSettings());
    }


    private KbManager(ExecutorService executor, ReaderSettings settings) {
        downloadCallback = new DownloadCallback() {
            @Override
            public void onDownloaded(String data) {
                // The download time is stored before parsing, so the one-day wait counts from this
                // download even if the data does not parse.
                SdkInitProvider.getAppContext().getSharedPreferences("DMSDK", 0).edit().putLong("LastKbDownloadTime", System.currentTimeMillis()).apply();
                kb.KbDescriptor localDescriptor = KbParser.parseDescriptor(data);
                if (localDescriptor != null) {
                    String jsonKbVersion = localDescriptor.getKbVersion();
                    // Settings are replaced only when the versions compare unequal; for example, a
                    // loaded 2.1 and a downloaded 2.1.0 compare equal, so no update happens.
                    if (new version.Version(settings.getKbVersion()).compareTo(new version.Version(jsonKbVersion)) != 0) {
                        settings.update(data);
                    }
                }
                // Cleared on both success and error, so a later check may download again.
                downloading = false;
            }

            @Override
            public void onError() {
                downloading = false;
            }

            @Override
            public void onComplete() {
                pendingTasks.decrementAndGet();
            }
        };
        this.executor = executor;
        this.settings = settings;
        CameraApiOverride.create(executor);
        // Initialization is queued from the constructor, so loading begins before start is ever
        // called.
        initialize();
    }

    public static KbManager getInstance() {
        if (instance == null) {
            instance = new KbManager();
        }
        return instance;
    }


    private void initialize() {
        pendingTasks.incrementAndGet();
        executor.execute(new Runnable() {
            public void run() {
                // The default KB is installed when storage reports nothing installed or when the
                // cache location yields nothing KbParser can read.
                if (!KbStorage.isInstalled() || !hasCachedKb()) {
                    installDefaultKb();
                }
                settings.update(kbJson);

                // Set only after this run finishes, so a start task that runs before then calls
                // initialize again.
                initialized = true;
                downloadCallback.onComplete();
            }
        });
    }

    private boolean hasCachedKb() {
        return KbParser.read(KbStorage.getCacheLocation()) != null;
    }

    private void downloadKbIfStale() {
        pendingTasks.incrementAndGet();
        executor.execute(new Runnable() {
            public void run() {
                // Downloads only when no KB was given, and at most once a day
                if (!downloading) {
                    boolean noKbGiven = kbJson == null || kbJson.isEmpty();
                    if (noKbGiven) {
                        long checkTime = SdkInitProvider.getAppContext().getSharedPreferences("DMSDK", 0).getLong("LastKbDownloadTime", 0);
                        // A checkTime of 0 means no download was ever recorded; otherwise more
                        // than 86,400,000 ms must have passed since the last one.
                        boolean oneDayHasPassed = checkTime == 0 || System.currentTimeMillis() - checkTime > 24 * 60 * 60 * 1000;
                        if (oneDayHasPassed) {
                            downloading = true;
                            // The download is queued as its own task, so this task goes on without
                            // waiting for it.
                            executor.execute(new KbDownloadTask(downloadCallback));
                        }
                    }
                }



                // Settings are reloaded from kbJson whether or not a download was started.
                settings.update(kbJson);

                downloadCallback.onComplete();
            }
        });
    }


    public String getKbVersion() {
        // If the background load has not finished, the settings are loaded here, on the caller's
        // thread, before the version is read.
        if (!settings.isLoaded()) {
            settings.update(kbJson);
        }
        return settings.getKbVersion();
    }

    public boolean isReady() {
        int pending = pendingTasks.get();
        boolean ready = settings.isLoaded();
        // Ready requires both that no counted task is still running and that the settings are
        // loaded.
        return (pending == 0) && ready;
    }

    private void installDefaultKb() {
        KbStorage.install(KbStorage.getDefaultKb());
    }


    public String getRuleName() {
        if (!settings.isLoaded()) {
            settings.update(kbJson);
        }
        return settings.getRuleName();
    }

    public void start(String kbJson, ReaderSettings.KbListener kbListener) {
        this.kbJson = kbJson;
        settings.setKbListener(kbListener);
        executor.execute(new Runnable() {
            public void run() {
                if (!initialized) {
                    initialize();
                }
                downloadKbIfStale();
            }
        });
    }

    public Object processValue(int paramKey, Object value) {
        // Only camera parameters and string values are overridden
        if (value instanceof Camera.Parameters) {
            return settings.overrideParameters((Camera.Parameters) value);
        } else if (value instanceof String) {
            return settings.overrideValue((String) value);
        }
        return value;
    }

    public Point getPreviewSize(int modelId) {
        return settings.getPreviewSize(false);
    }
}
