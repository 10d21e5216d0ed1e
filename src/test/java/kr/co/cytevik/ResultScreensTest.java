package kr.co.cytevik;

import static kr.co.cytevik.Scans.WAIT;
import static kr.co.cytevik.Scans.aztec;
import static kr.co.cytevik.Scans.mainScreen;
import static kr.co.cytevik.Scans.pastTheLicence;
import static kr.co.cytevik.Scans.picture;
import static kr.co.cytevik.Scans.pressScan;
import static kr.co.cytevik.Scans.qr;
import static kr.co.cytevik.Scans.scanFromMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.TextView;

import androidx.camera.core.FileCamera;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.cytevik.ahc.ResultDoubt2Activity;
import kr.co.cytevik.ahc.ResultDoubt3Activity;
import kr.co.cytevik.ahc.ResultETCQRActivity;
import kr.co.cytevik.ahc.ResultFailActivity;
import kr.co.cytevik.ahc.ResultFailReport1Activity;
import kr.co.cytevik.ahc.ResultFail_4_2Activity;
import kr.co.cytevik.ahc.ResultFail_4_3Activity;
import kr.co.cytevik.ahc.ResultFail_4_4Activity;
import kr.co.cytevik.ahc.ResultOk2Activity;
import kr.co.cytevik.ahc.ResultT5OverSeaActivity;
import kr.co.cytevik.ahc.ResultTDQRActivity;
import kr.co.cytevik.ahc.ResultWeChatActivity;
import kr.co.cytevik.util.CommonUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.LabelServer;

/**
 * The result screens (job 9) as the scan screen opens them from the label server stand-in's reply:
 * what each shows, and where its rescan and report buttons lead.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultScreensTest {
    private static final String CYTEVIK = "https://qr.cytevik.example/c/";
    private static final String AHC = "https://qr.ahc.example/c/";

    private LabelServer server;

    @Before
    public void grant() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stop() {
        System.clearProperty(FileCamera.FRAMES_PROPERTY);
        if (server != null) server.stop();
    }

    @Test
    public void eachQrVerdictShowsItsScreenWhoseButtonsScanAgainOrReport() throws Exception {
        AppHost host = new AppHost(start(LabelServer.DATA));
        scanFromMain(host, picture(qr(CYTEVIK + "GENUINE01")));
        ResultOk ok = host.waitFor(ResultOk.class, WAIT);
        assertEquals("CY-100-000101", text(ok, R.id.txtSerial));

        // each rescan opens the scanner, which reads the label the camera shows now
        System.setProperty(FileCamera.FRAMES_PROPERTY, picture(qr(CYTEVIK + "FAKE01")));
        host.tap(host.app.getString(R.string.btn_rescan));
        ResultFake fake = host.waitFor(ResultFake.class, WAIT);
        assertEquals(host.app.getString(R.string.fail_1_qr), text(fake, R.id.fail_1));
        assertEquals(host.app.getString(R.string.fail_info_qr), text(fake, R.id.fail_info));

        System.setProperty(FileCamera.FRAMES_PROPERTY, picture(qr(CYTEVIK + "DOUBT01")));
        host.tap(host.app.getString(R.string.btn_rescan));
        ResultDubt doubt = host.waitFor(ResultDubt.class, WAIT);
        assertEquals(host.app.getString(R.string.doubt_1_qr), text(doubt, R.id.doubt_1));
        assertEquals(host.app.getString(R.string.doubt_info_qr), text(doubt, R.id.doubt_info));
        host.tap(host.app.getString(R.string.btn_report));
        assertTrue(host.top() instanceof ResultFailReport4Activity);

        // the other buttons, each screen opened again by the intent the scanner built
        System.clearProperty(FileCamera.FRAMES_PROPERTY);
        assertTrue(press(host, ok.getIntent(), R.string.btn_report) instanceof ResultFailReport4Activity);
        assertTrue(press(host, fake.getIntent(), R.string.btn_report) instanceof ResultFailReport4Activity);
        assertTrue(press(host, doubt.getIntent(), R.string.btn_rescan) instanceof ScanViewXActivity);
    }

    @Test
    public void aWatermarksVerdictShowsTheLabelTextsOrTheServersOwn() throws Exception {
        LabelServer edited = EditedServer.with(config -> config.getJSONObject("app_text_info").getJSONObject("en")
                .put("doubt", new JSONObject().put("doubt_1", "Checked before: ask the seller.")));
        server = edited;
        AppHost host = new AppHost(edited.start(0));
        mainScreen(host);
        String doubtful = "GC41.KE.WOM1.v7.075BCD16";
        host.created = screen -> pastTheLicence(screen, doubtful);
        pressScan(host, picture(aztec(doubtful)));
        ResultDubt doubt = host.waitFor(ResultDubt.class, WAIT);
        assertEquals("Checked before: ask the seller.", text(doubt, R.id.doubt_1));
        // no server text for it: the screen's own
        assertEquals(host.app.getString(R.string.doubt_info), text(doubt, R.id.doubt_info));

        String fake = "GC41.KE.WOM1.v7.075BCD17";
        host.created = screen -> pastTheLicence(screen, fake);
        System.setProperty(FileCamera.FRAMES_PROPERTY, picture(aztec(fake)));
        host.tap(host.app.getString(R.string.btn_rescan));
        ResultFake shown = host.waitFor(ResultFake.class, WAIT);
        assertEquals(host.app.getString(R.string.fail_1), text(shown, R.id.fail_1));
        assertEquals(host.app.getString(R.string.fail_info), text(shown, R.id.fail_info));
    }

    @Test
    public void theRetryScreenLogsItsEventAndItsButtonsScanAgainOrReport() throws Exception {
        AppHost host = new AppHost(start(LabelServer.DATA));
        CommonUtil.setContext(host.app);
        // as the scanner opens it when its time is up
        Activity retry = host.open(new Intent(host.app, ResultRetry.class));
        assertEquals(host.app.getString(R.string.retry_title), text(retry, R.id.retry_title));
        host.waitUntil(() -> !stored("time_check.jsonl").isEmpty(), WAIT);
        JSONObject log = stored("time_check.jsonl").get(0);
        assertEquals("Time5", log.getString("regType"));
        assertEquals("Timeout", log.getString("result"));
        assertFalse(log.has("uid"));

        host.tap(host.app.getString(R.string.btn_rescan));
        assertTrue(host.top() instanceof ScanViewXActivity);
        assertTrue(press(host, retry.getIntent(), R.string.btn_report) instanceof ResultFailReport4Activity);
    }

    @Test
    public void eachAhcQrRuleShowsItsScreenWithTheCodeAndItsReportCarriesIt() throws Exception {
        AppHost host = new AppHost(start(LabelServer.DATA));
        mainScreen(host);

        // 4-2: the code's host, in bold, in the text; its address opens in the browser
        String code = AHC + "FAKE42";
        Activity screen = ahcScreen(host, code, ResultFail_4_2Activity.class);
        TextView ment = screen.findViewById(R.id.txt4_2_ment);
        assertEquals(host.app.getString(R.string.fail_4_2_ment).replace("[XXXXX]", "qr.ahc.example"), ment.getText().toString());
        StyleSpan bold = ((Spanned) ment.getText()).getSpans(0, ment.length(), StyleSpan.class)[0];
        assertEquals(ment.getText().toString().indexOf("qr.ahc.example"), ((Spanned) ment.getText()).getSpanStart(bold));
        opensTheCode(host, screen, code);
        reportCarries(host, screen, "uid", code);
        // a code with no host, or no code at all: the text as it is
        Intent opened = new Intent(screen.getIntent()).putExtra("uid", "AHC-FAKE42");
        assertEquals(host.app.getString(R.string.fail_4_2_ment), text(backToMain(host, host.open(opened)), R.id.txt4_2_ment));
        opened.removeExtra("uid");
        assertEquals(host.app.getString(R.string.fail_4_2_ment), text(backToMain(host, host.open(opened)), R.id.txt4_2_ment));

        code = AHC + "FAKE43";
        screen = ahcScreen(host, code, ResultFail_4_3Activity.class);
        assertEquals(host.app.getString(R.string.fail_4_3_ment), text(screen, R.id.txt4_2_ment));
        reportCarries(host, screen, "uid", code);

        code = AHC + "FAKE44";
        screen = ahcScreen(host, code, ResultFail_4_4Activity.class);
        assertEquals(host.app.getString(R.string.fail_4_4_ment), text(screen, R.id.txt4_2_ment));
        opensTheCode(host, screen, code);
        reportCarries(host, screen, "uid", code);

        // 5: the scanner hands nothing on
        screen = ahcScreen(host, AHC + "OVERSEA", ResultT5OverSeaActivity.class);
        assertEquals(host.app.getString(R.string.oversea_ment), text(screen, R.id.resultDoubt_ment));
        reportCarries(host, screen);

        code = AHC + "TDQR";
        screen = ahcScreen(host, code, ResultTDQRActivity.class);
        assertEquals(host.app.getString(R.string.tdqr_ment), text(screen, R.id.resultDoubt_ment));
        reportCarries(host, screen, "uid", code, "status", "6");
        // a source handed on with the code goes on to the report
        screen.getIntent().putExtra("source", "2");
        reportCarries(host, screen, "uid", code, "status", "6", "source", "2");

        // 7: a code the registry does not know
        code = "https://other.example/x";
        screen = ahcScreen(host, code, ResultETCQRActivity.class);
        assertEquals(host.app.getString(R.string.etcqr_ment), text(screen, R.id.resultDoubt_ment));
        opensTheCode(host, screen, code);
        reportCarries(host, screen, "uid", code, "status", "7");
        screen.getIntent().putExtra("source", "2");
        reportCarries(host, screen, "uid", code, "status", "7", "source", "2");

        // 8: its other button opens WeChat
        code = "https://weixin.qq.example/r/AHC";
        screen = ahcScreen(host, code, ResultWeChatActivity.class);
        assertEquals(code, text(screen, R.id.txtUrl));
        press(host, screen.getIntent(), R.string.btn_wechat);
        assertEquals("weixin://", host.external.get(host.external.size() - 1).getDataString());
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void anAhcLabelsVerdictShowsItsSerialAndItsReportCarriesTheCheck() throws Exception {
        AppHost host = new AppHost(start(LabelServer.DATA));
        mainScreen(host);

        // genuine: the server's text with the serial in its placeholder; the report gets nothing of the check
        Activity screen = ahcLabel(host, "FC0000000001", ResultOk2Activity.class);
        assertEquals("This product is genuine.\nSerial number: AH-600-000001", text(screen, R.id.txtDescription));
        reportCarries(host, screen);

        // doubtful: no server text, the screen's own with the serial in it
        screen = ahcLabel(host, "FC0000000002", ResultDoubt2Activity.class);
        assertEquals(host.app.getString(R.string.doubt2_ment).replace("XX-XXX-XXXXXX", "AH-600-000002"),
                text(screen, R.id.resultDoubt_ment));
        checkCarried(host, screen, "2");

        screen = ahcLabel(host, "FC0000000003", ResultDoubt3Activity.class);
        assertEquals(host.app.getString(R.string.doubt3_ment), text(screen, R.id.resultDoubt_ment));
        checkCarried(host, screen, "3");

        // a label the server does not know
        screen = ahcLabel(host, "FC0000000009", ResultFailActivity.class);
        assertEquals(host.app.getString(R.string.fail_ment), text(screen, R.id.msg1));
        checkCarried(host, screen, "4");
    }

    /** From the main screen, the 2D code scanned: its screen, whose rescan leads back to the main screen. */
    private static Activity ahcScreen(AppHost host, String code, Class<? extends Activity> type) throws Exception {
        host.created = screen -> { };
        pressScan(host, picture(qr(code)));
        return backToMain(host, host.waitFor(type, WAIT));
    }

    /** From the main screen, the AHC label's watermark scanned: its screen, whose rescan leads back to the main screen. */
    private static Activity ahcLabel(AppHost host, String uid, Class<? extends Activity> type) throws Exception {
        String mark = "GC41.KE.WOM1.v3." + uid;
        host.created = screen -> pastTheLicence(screen, mark);
        pressScan(host, picture(aztec(mark)));
        return backToMain(host, host.waitFor(type, WAIT));
    }

    private static Activity backToMain(AppHost host, Activity screen) {
        host.tap(host.app.getString(R.string.btn_rescan));
        assertTrue(host.top() instanceof MainActivity);
        return screen;
    }

    /** Opened again by the scanner's intent, the code's address tapped: the browser opens it. */
    private static void opensTheCode(AppHost host, Activity screen, String code) {
        host.open(new Intent(screen.getIntent()));
        host.tap(code);
        Intent browser = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(code, browser.getDataString());
        assertTrue(host.top() instanceof MainActivity);
    }

    /** The report carries the label's uid, the verdict and the server's request id; the scanner hands on no source. */
    private static void checkCarried(AppHost host, Activity screen, String status) {
        Intent opened = screen.getIntent();
        assertEquals(status, opened.getStringExtra("status"));
        reportCarries(host, screen, "uid", opened.getStringExtra("uid"), "status", status,
                "request_id", opened.getStringExtra("request_id"));
    }

    /** Opened again by the scanner's intent, the report button opens the AHC report wizard with these extras. */
    private static void reportCarries(AppHost host, Activity screen, String... extras) {
        Activity report = press(host, screen.getIntent(), R.string.btn_report);
        assertTrue(report instanceof ResultFailReport1Activity);
        Bundle got = report.getIntent().getExtras();
        assertTrue(got.getBoolean("NOINTRO"));
        Map<String, Object> carried = new HashMap<>();
        for (String key : got.keySet()) if (!key.equals("NOINTRO")) carried.put(key, got.get(key));
        Map<String, Object> expected = new HashMap<>();
        for (int i = 0; i < extras.length; i += 2) expected.put(extras[i], extras[i + 1]);
        assertEquals(expected, carried);
        // the user leaves the report
        report.finish();
        host.step();
    }

    /** The screen opened again by the intent that opened it, a button tapped: the screen on top then. */
    private static Activity press(AppHost host, Intent opened, int button) {
        host.open(new Intent(opened));
        host.tap(host.app.getString(button));
        return host.top();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String start(Path data) throws Exception {
        server = new LabelServer(data, Files.createTempDirectory("label-server"));
        return server.start(0);
    }

    /** What the stand-in stored in one of its files, one JSON object a line. */
    private List<JSONObject> stored(String file) {
        List<JSONObject> lines = new ArrayList<>();
        try {
            Path path = server.store().resolve(file);
            if (Files.exists(path)) for (String line : Files.readAllLines(path)) lines.add(new JSONObject(line));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return lines;
    }
}
