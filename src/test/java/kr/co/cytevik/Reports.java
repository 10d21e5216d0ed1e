package kr.co.cytevik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.WebView;

import androidx.camera.core.FileCamera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kr.co.cytevik.util.CommonUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import server.LabelServer;

/** Reporting a fake in tests: the result screen as the scanner opens it, photos as the user picks them, the reports the stand-in stored. */
public final class Reports {
    public static final long WAIT = 20000;

    private Reports() {
    }

    /** The user's way to a result: the app started (consent given before), the scan button pressed before a picture of the 2D code. */
    public static <T extends Activity> T resultOf(AppHost host, String code, Class<T> screen) throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        CommonUtil.savePreferences(host.app, "privacy_check", "Y");
        System.setProperty(FileCamera.FRAMES_PROPERTY, Scans.picture(new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 200, 200)));
        host.launch();
        host.waitUntil(() -> host.top() instanceof MainActivity && CommonUtil.splashOnAfter, WAIT);
        host.top().findViewById(R.id.btnScan).performClick();
        T result = host.waitFor(screen, WAIT);
        System.clearProperty(FileCamera.FRAMES_PROPERTY);
        return result;
    }

    /** A photo of a label, as a picture file. */
    public static String photo(String text) throws Exception {
        return Scans.picture(Scans.aztec(text));
    }

    /** In the photo sheet the user chooses the album; the gallery app hands back the picture's file. */
    public static void fromAlbum(AppHost host, String picture) {
        fromAlbum(host, Uri.fromFile(new File(picture)));
    }

    /** In the photo sheet the user chooses the album; the gallery app hands back the picture's address. */
    public static void fromAlbum(AppHost host, Uri picture) {
        Intent pick = choose(host, R.string.btnPicGallery);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        host.answer(pick, Activity.RESULT_OK, new Intent().setData(picture));
    }

    /** In the photo sheet the user chooses the camera; the camera app writes the picture where it was asked to and hands back no data. */
    public static void fromCamera(AppHost host, String picture) throws Exception {
        // the device: storage mounted, a camera app installed
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(camera, filter);

        Intent capture = choose(host, R.string.btnPicCamera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        try (OutputStream out = host.app.getContentResolver().openOutputStream(output)) {
            out.write(Files.readAllBytes(Path.of(picture)));
        }
        host.answer(capture, Activity.RESULT_OK, null);
    }

    /** The user taps a photo slot: the sheet to choose a photo from. */
    public static void slot(AppHost host, int slot) {
        host.top().findViewById(slot).performClick();
        host.step();
    }

    private static Intent choose(AppHost host, int option) {
        int sent = host.external.size();
        host.tap(host.app.getString(option));
        host.waitUntil(() -> host.external.size() > sent, WAIT);
        return host.external.get(sent);
    }

    /** The user opens the agreement page and closes it: the address the page loaded. */
    public static String agreement(AppHost host, int button, Class<? extends Activity> page) {
        Activity screen = host.top();
        screen.findViewById(button).performClick();
        WebView view = host.waitFor(page, WAIT).findViewById(R.id.agreement_view_webview);
        host.waitUntil(() -> shadowOf(view).getLastLoadedUrl() != null, WAIT);
        String url = shadowOf(view).getLastLoadedUrl();
        host.top().findViewById(R.id.btn_close_agreement).performClick();
        host.waitUntil(() -> host.top() == screen, WAIT);
        return url;
    }

    /** The reports the stand-in stored, oldest first: each folder holds report.json and its photos. */
    public static List<Path> stored(LabelServer server) throws Exception {
        try (Stream<Path> reports = Files.list(server.store().resolve("reports"))) {
            return reports.sorted().collect(Collectors.toList());
        }
    }

    public static JSONObject fields(Path report) throws Exception {
        return new JSONObject(Files.readString(report.resolve("report.json")));
    }

    /**
     * The report's two photos, in the order sent: the album picture under its own name, then the
     * camera's JPEG; each holds the bytes of the picture the app saved in its cache under that name.
     */
    public static void assertAlbumThenCameraPhoto(AppHost host, Path report, String album) throws Exception {
        JSONArray photos = fields(report).getJSONArray("photos");
        for (int i = 0; i < photos.length(); i++) {
            String name = photos.getString(i);
            assertEquals(i + 1 + "_", name.substring(0, 2));
            assertArrayEquals(Files.readAllBytes(host.app.getCacheDir().toPath().resolve(name.substring(2))), Files.readAllBytes(report.resolve(name)));
        }
        assertEquals(2, photos.length());
        assertEquals("1_" + Path.of(album).getFileName(), photos.getString(0));
        assertTrue(photos.getString(1).startsWith("2_JPEG_"));
    }

    /** On the done screen, a tap on the support address copies it. */
    public static void assertSupportAddressCopies(AppHost host, Activity done) {
        done.findViewById(R.id.txtCSEmail).performClick();
        ClipboardManager clipboard = host.app.getSystemService(ClipboardManager.class);
        assertEquals("cs@cytevik.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** The alert the screen shows: its message, once the user has pressed its button. */
    public static String alert(AppHost host) {
        host.waitUntil(SplashTest::alertShows, WAIT);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.step();
        return message;
    }
}
