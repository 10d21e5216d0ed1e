package kr.co.cytevik.ahc;

import static kr.co.cytevik.Reports.WAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import kr.co.cytevik.AppHost;
import kr.co.cytevik.EditedServer;
import kr.co.cytevik.R;
import kr.co.cytevik.Reports;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.LabelServer;

/** Reporting a fake through the AHC wizard, opened from the fake result the scanner shows, against the label server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ResultFailReport1ActivityTest {
    private static final String FAKE_QR = "https://qr.ahc.example/c/FAKE44";

    private LabelServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    @Test
    public void aFakeIsReportedStepByStepAndAStepBackShowsWhatWasEnteredThere() throws Exception {
        server = new LabelServer(LabelServer.DATA, Files.createTempDirectory("label-server"));
        String url = server.start(0);
        AppHost host = new AppHost(url);
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Reports.resultOf(host, FAKE_QR, ResultFail_4_4Activity.class).findViewById(R.id.btnReport).performClick();

        Activity step = host.waitFor(ResultFailReport1Activity.class, WAIT);
        step.findViewById(R.id.button2).performClick();
        next(host, ResultFailReport2Activity.class);
        // a step back shows what was entered there
        step = back(host, ResultFailReport1Activity.class);
        assertTrue(((CompoundButton) step.findViewById(R.id.button2)).isChecked());
        step = next(host, ResultFailReport2Activity.class);
        type(step, R.id.txt_merchant, "Harbor Mall");
        step = next(host, ResultFailReport3Activity.class);
        assertEquals("Harbor Mall ", text(step, R.id.txt_site));
        type(step, R.id.txt_site, "Harbor Mall 2F booth 7");
        type(step, R.id.txtAddress, "1 Harbor Road");
        type(step, R.id.txtReceipt, "R-2291");
        step = next(host, ResultFailReport4Activity.class);
        Reports.slot(host, R.id.img_view1);
        String album = Reports.photo("cap seal");
        Reports.fromAlbum(host, album);
        Reports.slot(host, R.id.img_view2);
        Reports.fromCamera(host, Reports.photo("box side"));
        type(step, R.id.txtSerial, "AH-500-000107");
        type(step, R.id.txtComment, "Seal already broken");
        step.findViewById(R.id.btn_label).performClick();
        next(host, ResultFailReport5Activity.class);
        assertEquals(url + "popup/pop_en.html", Reports.agreement(host, R.id.btn_view_agreement, liceseActivity.class));
        step = back(host, ResultFailReport4Activity.class);
        assertEquals("AH-500-000107", text(step, R.id.txtSerial));
        assertTrue(((CompoundButton) step.findViewById(R.id.chk_label)).isChecked());
        assertEquals(View.VISIBLE, step.findViewById(R.id.imgbtn_delete_2).getVisibility());

        step = next(host, ResultFailReport5Activity.class);
        type(step, R.id.txtEmail, "buyer@mail.example");
        type(step, R.id.txtContract, "010-1234-5678");
        step.findViewById(R.id.txt_agreement).performClick();
        Activity done = next(host, ResultFailReport6Activity.class);

        List<Path> stored = Reports.stored(server);
        assertEquals(1, stored.size());
        JSONObject fields = Reports.fields(stored.get(0));
        assertEquals("ami_interface/ahc/send_failReport.php", fields.getString("path"));
        assertEquals(FAKE_QR, fields.getString("uid"));
        assertEquals(host.app.getString(R.string.report_sku_2), fields.getString("sku"));
        assertEquals("Harbor Mall", fields.getString("merchant"));
        assertEquals("Harbor Mall 2F booth 7", fields.getString("site"));
        assertEquals("1 Harbor Road", fields.getString("address"));
        assertEquals("R-2291", fields.getString("receipt"));
        assertEquals("AH-500-000107", fields.getString("serial"));
        assertEquals("Seal already broken", fields.getString("comment"));
        assertEquals("buyer@mail.example", fields.getString("email"));
        assertEquals("010-1234-5678", fields.getString("contract"));
        Reports.assertAlbumThenCameraPhoto(host, stored.get(0), album);

        Reports.assertSupportAddressCopies(host, done);
    }

    @Test
    public void eachStepChecksItsFieldsAndAReportTheServerRefusesStaysOnTheLastStep() throws Exception {
        // the server takes no photo over 100 bytes
        server = EditedServer.with(config -> config.put("upload_max_filesize", 100));
        AppHost host = new AppHost(server.start(0));
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Reports.resultOf(host, FAKE_QR, ResultFail_4_4Activity.class).findViewById(R.id.btnReport).performClick();

        Activity step = host.waitFor(ResultFailReport1Activity.class, WAIT);
        step.findViewById(R.id.btn_submit).performClick();
        host.settle(300, WAIT);
        assertSame(step, host.top());
        type(step, R.id.txtSKU, "AH-SKU-500");
        step = next(host, ResultFailReport2Activity.class);
        type(step, R.id.txt_merchant, "Tmall Global");
        step = next(host, ResultFailReport3Activity.class);
        // the site as it is offered, the merchant alone
        step.findViewById(R.id.btn_submit).performClick();
        assertEquals(host.app.getString(R.string.ResultFailReport_site_alert), Reports.alert(host));
        type(step, R.id.txt_site, "Tmall flagship store");
        step = next(host, ResultFailReport4Activity.class);
        Reports.slot(host, R.id.img_view1);
        Reports.fromAlbum(host, Reports.photo("cap seal"));
        step.findViewById(R.id.btn_submit).performClick();
        assertEquals(host.app.getString(R.string.fakereport_alert_img2), Reports.alert(host));
        Reports.slot(host, R.id.img_view2);
        Reports.fromAlbum(host, Reports.photo("box side"));
        step = next(host, ResultFailReport5Activity.class);

        type(step, R.id.txtEmail, "buyer@");
        step.findViewById(R.id.btn_submit).performClick();
        assertEquals(host.app.getString(R.string.fakereport_alert_email_valid), Reports.alert(host));
        type(step, R.id.txtEmail, "buyer@mail.example");
        step.findViewById(R.id.btn_submit).performClick();
        assertEquals(host.app.getString(R.string.fakereport_alert_chk_agree), Reports.alert(host));
        step.findViewById(R.id.chk_agreement).performClick();
        step.findViewById(R.id.btn_submit).performClick();
        assertEquals(host.app.getString(R.string.network_err_body), Reports.alert(host));
        assertSame(step, host.top());
        assertTrue(Reports.stored(server).isEmpty());
    }

    @Test
    public void aStepOpenedWithoutTheReportSoFarOpensAndLeadsOn() throws Exception {
        server = new LabelServer(LabelServer.DATA, Files.createTempDirectory("label-server"));
        AppHost host = new AppHost(server.start(0));
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        assertEquals(" ", text(host.open(new Intent(host.app, ResultFailReport3Activity.class)), R.id.txt_site));
        host.open(new Intent(host.app, ResultFailReport4Activity.class));
        Reports.slot(host, R.id.img_view1);
        Reports.fromAlbum(host, Reports.photo("cap seal"));
        Reports.slot(host, R.id.img_view2);
        Reports.fromAlbum(host, Reports.photo("box side"));
        next(host, ResultFailReport5Activity.class);
    }

    /** The user presses the step's next button: the step it leads to. */
    private static <T extends Activity> T next(AppHost host, Class<T> screen) {
        host.top().findViewById(R.id.btn_submit).performClick();
        return host.waitFor(screen, WAIT);
    }

    private static <T extends Activity> T back(AppHost host, Class<T> screen) {
        host.top().findViewById(R.id.btn_prev).performClick();
        return host.waitFor(screen, WAIT);
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    private static String text(Activity screen, int field) {
        return ((TextView) screen.findViewById(field)).getText().toString();
    }
}
