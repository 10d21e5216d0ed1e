package kr.co.cytevik;

import android.app.Activity;
import android.content.Intent;

import androidx.camera.core.FileCamera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.image.ImageReader;
import com.talbemex.dms.readers.image.ImageReaderTest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import kr.co.cytevik.util.CommonUtil;

/** Pictures of labels made here, and the user's ways into the scan screen with the camera showing one. */
public final class Scans {
    public static final long WAIT = 20000;

    private Scans() {
    }

    /** The user's way in: the privacy consent given before, the app started, the scan button pressed. */
    public static Activity scanFromMain(AppHost host, String picture) {
        mainScreen(host);
        return pressScan(host, picture);
    }

    /** The app started as the user starts it, the privacy consent given before: the main screen. */
    public static void mainScreen(AppHost host) {
        CommonUtil.savePreferences(host.app, "privacy_check", "Y");
        host.launch();
        host.waitUntil(() -> host.top() instanceof MainActivity && CommonUtil.splashOnAfter, WAIT);
    }

    /** On the main screen, the camera showing the picture: the scan button pressed; the scan screen, or already what it opened. */
    public static Activity pressScan(AppHost host, String picture) {
        System.setProperty(FileCamera.FRAMES_PROPERTY, picture);
        host.top().findViewById(R.id.btnScan).performClick();
        host.waitUntil(() -> !(host.top() instanceof MainActivity), WAIT);
        return host.top();
    }

    /** The scan screen opened by the intent the main screen builds, with what the main screen leaves set. */
    public static void scan(AppHost host, String picture) {
        CommonUtil.setContext(host.app);
        System.setProperty(FileCamera.FRAMES_PROPERTY, picture);
        host.open(new Intent(host.app, ScanViewXActivity.class).addFlags(0x00010000));
    }

    /** A watermark holding the mark, read from just behind the licence, scanned from the scan screen. */
    public static void scanMark(AppHost host, String mark) throws Exception {
        host.created = screen -> pastTheLicence(screen, mark);
        scan(host, picture(aztec(mark)));
    }

    /**
     * Test only: the scan screen as a build with a valid licence has it, its SDK reader built past
     * the licence check that this build never passes.
     */
    public static void pastTheLicence(Activity screen, String mark) {
        if (!(screen instanceof ScanViewXActivity)) return;
        try {
            ImageReader reader = ImageReader.Builder().setSdkSession(ImageReaderTest.validSession())
                    .setSymbologies(BaseReader.buildSymbologyMask(BaseReader.ImageSymbology.Image_Talbemex) | 0x13ff1)
                    .setDetectionStrategy(BaseReader.ImageDetectionType.Default, true)
                    .build();
            Field field = ScanViewXActivity.class.getDeclaredField("mReader");
            field.setAccessible(true);
            field.set(screen, reader);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The watermark stand-in's mark: an Aztec code holding the payload path. */
    public static BitMatrix aztec(String text) {
        return new AztecWriter().encode(text, BarcodeFormat.AZTEC, 200, 200);
    }

    public static BitMatrix qr(String text) throws Exception {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
    }

    /** A picture file of the code, black on white. */
    public static String picture(BitMatrix code) throws Exception {
        BufferedImage image = new BufferedImage(code.getWidth() + 40, code.getHeight() + 40, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                boolean black = x >= 20 && y >= 20 && x < code.getWidth() + 20 && y < code.getHeight() + 20 && code.get(x - 20, y - 20);
                image.setRGB(x, y, black ? 0 : 0xffffff);
            }
        }
        File file = Files.createTempFile("label", ".png").toFile();
        ImageIO.write(image, "png", file);
        return file.getPath();
    }
}
