package options;

import android.util.Log;

import com.talbemex.dms.SdkSession;
import com.talbemex.dms.internal.ReaderOptionsInternal;
import com.talbemex.dms.readers.ReaderOptions;

import characteristics.CharacteristicsSource;
import kb.ReaderSettings;

/**
 * The reader options the Manager applies to the shared parts: the knowledge base source (a KB
 * JSON given by the caller, or null to use the downloaded one), the session, and whether
 * performance statistics are collected.
 */
public class ReaderOptionsStore {
    private String kbSource;
    private SdkSession session;
    private boolean collectingStats;

    private final ReaderSettings.KbListener kbLogListener = new ReaderSettings.KbListener() {
        @Override
        public void onKbLoaded(String kbVersion, String ruleName) {
            Log.i("DMSDK", "Camera KB " + kbVersion + " loaded, rule " + ruleName);
        }
    };

    public void load(ReaderOptions options) {
        kbSource = options.getValue(ReaderOptionsInternal.CameraKbJson);
        session = (SdkSession) options.getObject(CharacteristicsSource.SESSION);
        collectingStats = ReaderOptions.isOptionSet(options, ReaderOptionsInternal.OptionEntry6, "1");
    }

    public String getKbSource() {
        return kbSource;
    }

    public ReaderSettings.KbListener getKbLogListener() {
        return kbLogListener;
    }

    public SdkSession getSession() {
        return session;
    }

    public boolean isCollectingStats() {
        return collectingStats;
    }
}
