package kb;

import com.talbemex.dms.internal.SdkInitProvider;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The cached camera knowledge base in the app's data folder, and the default one shipped with the
 * SDK: one rule for every device, giving the preview size the camera asks for (ActionParameters'
 * own default, 1920x1080).
 */
public class KbStorage {
    private static final String DEFAULT_KB =
            "{\"docType\":\"CameraKB\",\"kbVersion\":\"1.0.0\",\"platform\":\"Android\",\"rules\":[{\"ruleName\":\"default\","
            + "\"actions\":[{\"action\":\"previewSize\",\"parameters\":{\"width\":\"1920\",\"height\":\"1080\"}}]}]}";

    public static File getCacheLocation() {
        return new File(SdkInitProvider.a().getDir("Data", 0), "CameraKB");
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
