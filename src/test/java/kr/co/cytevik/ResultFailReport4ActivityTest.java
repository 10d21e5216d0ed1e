/*
 * Walks the fake-report screen reached from the fake QR result against a local LabelServer. The
 * first test fills in everything: agreement page, a media permission on the first photo, an album
 * photo and a camera photo, the text fields and consent. It then checks the sending overlay, the
 * done screen, the single stored report and the copyable support address. The second test submits
 * repeatedly to see each missing or wrong entry answered by its own alert. It then sees a network
 * error, with the screen kept and nothing stored.
 */
package kr.co.cytevik;

import static kr.co.cytevik.Reports.WAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import server.LabelServer;

/** Reporting a fake on one screen (job 12), opened from the fake result the scanner shows, against the label server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ResultFailReport4ActivityTest {
    /**
     * Reports.resultOf encodes this as a QR picture for the camera, and the server's answer opens
     * ResultFake.
     */
    private static final String FAKE_QR = "https://qr.cytevik.example/c/FAKE01";

    private LabelServer server;

    /**
     * Stops whichever server the test started, even when an assertion failed partway.
     */
    @After
    public void stop() {
        if (server != null) server.stop();
    }

    @Test
    public void aFakeIsReportedWithPhotosFromTheAlbumAndTheCamera() throws Exception {
        server = new LabelServer(LabelServer.DATA, Files.createTempDirectory("label-server"));
        // The returned base address is also what the agreement page's URL is checked against.
        String url = server.start(0);
        AppHost host = new AppHost(url);
        Reports.resultOf(host, FAKE_QR, ResultFake.class).findViewById(R.id.btnReport).performClick();
        ResultFailReport4Activity report = host.waitFor(ResultFailReport4Activity.class, WAIT);
        // The agreement page loads popup/pop_en.html from the same server, matching the app
        // language.
        assertEquals(url + "popup/pop_en.html", Reports.agreement(host, R.id.btn_view_agreement, liceseActivity.class));

        // the first photo asks for the pictures; once allowed, the sheet opens
        Reports.slot(host, R.id.img_view1);
        // Robolectric records the request without showing a dialog, so the test grants it, calls
        // onRequestPermissionsResult itself and steps to let the sheet open.
        ShadowActivity.PermissionsRequest asked = shadowOf(report).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, asked.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        report.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        host.step();
        // Kept so the report's first photo can be matched by this file's name.
        String album = Reports.photo("label front");
        Reports.fromAlbum(host, album);
        // Filled after the album photo, so the report lists the album picture first and the camera
        // picture second.
        Reports.slot(host, R.id.img_view3);
        Reports.fromCamera(host, Reports.photo("label back"));

        ((EditText) report.findViewById(R.id.txtSKU)).setText("CY-SKU-100");
        ((EditText) report.findViewById(R.id.txtPurchage)).setText("Night market stall 12");
        ((EditText) report.findViewById(R.id.txtEmail)).setText(" buyer@mail.example ");
        ((EditText) report.findViewById(R.id.txtComment)).setText("Print looks blurred");
        // Ticks the consent that submit requires, as the second test shows.
        report.findViewById(R.id.btnPrivacy).performClick();
        report.findViewById(R.id.btn_submit).performClick();

        ResultFailReport6Activity done = host.waitFor(ResultFailReport6Activity.class, WAIT);
        // The overlay shown while sending cannot be dismissed by the user and is closed by the
        // time the done screen is up.
        Dialog overlay = ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(overlay).isCancelable());
        assertFalse(overlay.isShowing());
        List<Path> stored = Reports.stored(server);
        assertEquals(1, stored.size());
        JSONObject fields = Reports.fields(stored.get(0));
        assertEquals("ami_interface/failReport_3.php", fields.getString("path"));
        assertEquals("CY-SKU-100", fields.getString("sku"));
        assertEquals("Night market stall 12", fields.getString("merchant"));
        // The spaces around the typed email are trimmed before it is sent.
        assertEquals("buyer@mail.example", fields.getString("email"));
        assertEquals("Print looks blurred", fields.getString("comment"));
        assertEquals("en", fields.getString("appLang"));
        // SERVER_UNIQUE_ID goes with the report as well as with the scan data.
        assertEquals("LOCAL-STANDIN-01", fields.getString("SERVER_UNIQUE_ID"));
        Reports.assertAlbumThenCameraPhoto(host, stored.get(0), album);

        // the support address is copied with a tap
        Reports.assertSupportAddressCopies(host, done);
    }

    @Test
    public void theReportAsksForTheProductAPhotoAValidEmailAndConsentBeforeSendingAndARefusalKeepsIt() throws Exception {
        // the server takes no photo over 100 bytes
        server = EditedServer.with(config -> config.put("upload_max_filesize", 100));
        AppHost host = new AppHost(server.start(0));
        // Granted up front, so the photo slots open the sheet without a request.
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Reports.resultOf(host, FAKE_QR, ResultFake.class).findViewById(R.id.btnReport).performClick();
        ResultFailReport4Activity report = host.waitFor(ResultFailReport4Activity.class, WAIT);

        report.findViewById(R.id.btn_submit).performClick();
        // Each submit shows only the first failing check, in this order: product, photo, email,
        // consent.
        assertEquals(host.app.getString(R.string.fakereport_SKU_alert), Reports.alert(host));
        ((EditText) report.findViewById(R.id.txtSKU)).setText("CY-SKU-100");
        ((EditText) report.findViewById(R.id.txtPurchage)).setText("Night market stall 12");
        report.findViewById(R.id.btn_submit).performClick();
        assertEquals(host.app.getString(R.string.fakereport_alert_img2), Reports.alert(host));

        Reports.slot(host, R.id.img_view2);
        Reports.fromAlbum(host, Reports.photo("label front"));
        // a picture handed back by a provider that gives no file path (here FileProvider) is taken too
        Path shared = host.app.getCacheDir().toPath().resolve("shared/side.png");
        Files.createDirectories(shared.getParent());
        Files.copy(Path.of(Reports.photo("label side")), shared);
        Reports.slot(host, R.id.img_view1);
        Reports.fromAlbum(host, FileProvider.getUriForFile(host.app, host.app.getPackageName(), shared.toFile()));
        // A drawable in img_view1 shows the content URI picture was loaded even without a file
        // path.
        assertNotNull(((ImageView) report.findViewById(R.id.img_view1)).getDrawable());
        ((EditText) report.findViewById(R.id.txtEmail)).setText("buyer at mail.example");
        report.findViewById(R.id.btn_submit).performClick();
        // "buyer at mail.example" is rejected by the email check.
        assertEquals(host.app.getString(R.string.fakereport_alert_email_valid), Reports.alert(host));
        ((EditText) report.findViewById(R.id.txtEmail)).setText("buyer@mail.example");
        report.findViewById(R.id.btn_submit).performClick();
        assertEquals(host.app.getString(R.string.fakereport_alert_chk_agree), Reports.alert(host));
        report.findViewById(R.id.btnPrivacy).performClick();
        report.findViewById(R.id.btn_submit).performClick();
        // With every check passed, the server's refusal of the photos comes back as the network
        // error alert.
        assertEquals(host.app.getString(R.string.network_err_body), Reports.alert(host));

        // After the error the report screen stays open with its entries, and the server holds no
        // report.
        assertTrue(host.top() instanceof ResultFailReport4Activity);
        assertTrue(Reports.stored(server).isEmpty());
    }
}
