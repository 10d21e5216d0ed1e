package kb;

import com.talbemex.dms.internal.SdkInitProvider;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The kept camera knowledge base, in the app's camera settings folder (which CameraSettingsWatcher
 * watches), and the default one shipped with the SDK, which holds no rules.
 */
public class KbStorage {
    private static final String DEFAULT_KB =
            "{\"docType\":\"CameraKB\",\"kbVersion\":\"1.0.0\",\"platform\":\"Android\",\"rules\":[]}";

    public static File getCacheLocation() {
        return new File(SdkInitProvider.getAppContext().getDir("camerasettings", 0), "CameraSettingsKB_Android.json");
    }

    public static boolean isInstalled() {
        return getCacheLocation().exists();
    }

    public static String getDefaultKb() {
        return DEFAULT_KB;
    }

    public static boolean install(String json) {
        try {
            Files.write(getCacheLocation().toPath(), json.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Stores the text when it is a knowledge base with a version.
     */
    public static boolean saveIfValid(String json) {
        KbDescriptor descriptor = KbParser.parseDescriptor(json);
        return descriptor != null && descriptor.getKbVersion() != null && install(json);
    }
}
