package session;

import static com.talbemex.dms.BehindLicence.PASSWORD;
import static com.talbemex.dms.BehindLicence.USER;
import static com.talbemex.dms.BehindLicence.validSession;
import static com.talbemex.dms.BehindLicence.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Point;

import com.talbemex.dms.BehindLicence;
import com.talbemex.dms.internal.ReaderOptionsInternal;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.Manager;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.image.ImageReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import kb.KbParser;
import kb.KbStorage;
import server.LabelServer;

/**
 * The camera knowledge base from just behind the licence check: given in a reader's options or
 * downloaded daily from the stand-in and kept, its rules matched against Robolectric's device, and
 * what the camera code asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class KbManagerTest {
    private static final String KB_FILE = "camera-kb.json";
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private LabelServer server;
    private ImageReader reader;

    @Before
    public void newRunAndStandIn() throws Exception {
        newRun();
        server = BehindLicence.standIn();
    }

    @After
    public void stop() {
        System.clearProperty("talbemex.kb.url");
        if (reader != null) reader.release();
        server.stop();
    }

    @Test
    public void aKbGivenInTheOptionsGivesItsMatchingRulesPreviewSizeAndParameters() throws Exception {
        String kb = new String(Files.readAllBytes(LabelServer.DATA.resolve(KB_FILE)), "UTF-8");
        read(kb);
        waitUntil(() -> "robolectric".equals(Manager.getInstance().getCameraSettingsKBCurrentRuleName()));
        assertEquals(new Point(1280, 960), Manager.getInstance().getRecommendedResolution(0));
        assertEquals("sensitivityThreshold=400", Manager.getInstance().getRecommendedCameraParameters(0, ""));

        // a KB whose rules fit other devices: the default size, the camera's own parameters
        read(kb.replace("robolectric", "Pixel").replace("2.0.0", "2.0.1"));
        waitUntil(() -> "2.0.1".equals(Manager.getInstance().getCameraSettingsKBVersion()));
        assertNull(Manager.getInstance().getCameraSettingsKBCurrentRuleName());
        assertEquals(new Point(1920, 1080), Manager.getInstance().getRecommendedResolution(0));
        assertEquals("", Manager.getInstance().getRecommendedCameraParameters(0, ""));
    }

    @Test
    public void theDailyDownloadIsKeptAndNotRepeatedTheSameDay() throws Exception {
        Path data = Files.createTempDirectory("kb-data");
        for (String name : new String[]{"tls.p12", KB_FILE}) {
            Files.copy(LabelServer.DATA.resolve(name), data.resolve(name));
        }
        server = new LabelServer(data, server.store());
        System.setProperty("talbemex.kb.url", server.startSecure(0) + "api/v2/kb");
        read(null);
        waitUntil(() -> "2.0.0".equals(Manager.getInstance().getCameraSettingsKBVersion()));
        assertEquals("robolectric", Manager.getInstance().getCameraSettingsKBCurrentRuleName());
        assertEquals("2.0.0", KbParser.read(KbStorage.getCacheLocation()).getKbVersion());

        // the stand-in's KB changes; the same day, in a new run, the kept one is used
        Files.writeString(data.resolve(KB_FILE), Files.readString(data.resolve(KB_FILE)).replace("2.0.0", "2.1.0"));
        newRun();
        read(null);
        waitUntil(() -> KbManager.getInstance().isReady());
        Thread.sleep(500);
        assertEquals("2.0.0", Manager.getInstance().getCameraSettingsKBVersion());
        assertEquals("2.0.0", KbParser.read(KbStorage.getCacheLocation()).getKbVersion());

        // a day after the download, the new one is downloaded and kept
        SdkInitProvider.getAppContext().getSharedPreferences("DMSDK", 0).edit().putLong("LastKbDownloadTime", System.currentTimeMillis() - DAY - 1).apply();
        read(null);
        waitUntil(() -> "2.1.0".equals(Manager.getInstance().getCameraSettingsKBVersion()));
        assertEquals("2.1.0", KbParser.read(KbStorage.getCacheLocation()).getKbVersion());
    }

    /** A reader built with the KB in its options (null: none), which starts the knowledge base. */
    private void read(String kb) throws Exception {
        if (reader != null) reader.release();
        ReaderOptions options = new ReaderOptions();
        if (kb != null) options.setValue(ReaderOptionsInternal.CameraKbJson, kb);
        reader = ImageReader.Builder().setSdkSession(validSession("test-server", USER, PASSWORD)).setReaderOptions(options)
                .setSymbologies(BaseReader.buildSymbologyMask(BaseReader.ImageSymbology.Image_Talbemex))
                .setDetectionStrategy(BaseReader.ImageDetectionType.Default, true).build();
    }

    /** A new run of the app: its KB manager made afresh (test-only reflection). */
    private static void newRun() throws Exception {
        Field instance = KbManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
