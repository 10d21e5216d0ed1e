/*
 * Runs whole label scans under Robolectric. Each test starts an AppHost against a LabelServer, an
 * EditedServer, a closed port or a small JDK HttpServer. It feeds the scan screen a picture drawn
 * with ZXing writers and waits for the result screen the scan leads to. Outcomes are checked on
 * the result screen's intent extras and on the last line the label server appended to scans.jsonl,
 * read by lastScan. The server fields are shared with the @After step, which stops whichever
 * server a test started and clears the camera frames property.
 */
package kr.co.cytevik;

import static kr.co.cytevik.Scans.WAIT;
import static kr.co.cytevik.Scans.aztec;
import static kr.co.cytevik.Scans.pastTheLicence;
import static kr.co.cytevik.Scans.picture;
import static kr.co.cytevik.Scans.qr;
import static kr.co.cytevik.Scans.scan;
import static kr.co.cytevik.Scans.scanFromMain;
import static kr.co.cytevik.Scans.scanMark;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.camera.core.FileCamera;
import androidx.camera.core.MeteringPoint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.EAN13Writer;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kr.co.cytevik.ahc.ResultOk2Activity;
import kr.co.cytevik.util.CommonUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.LabelServer;

/**
 * Scanning a label (jobs 6, 7, 8): the scan screen as the main screen opens it, with camera frames
 * from pictures made here, against the label server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanViewXActivityTest {
    private static final String GENUINE_QR = "https://qr.cytevik.example/c/GENUINE01";

    /**
     * Set by start or by a test itself; lastScan reads this server's store, so it needs this field
     * set.
     */
    private LabelServer server;
    /**
     * A plain JDK HTTP server for replies the label server does not give: non-JSON pages or error
     * statuses.
     */
    private HttpServer other;

    @Before
    public void grant() {
        // Camera and fine-location permissions are granted before every test.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stop() {
        System.clearProperty(FileCamera.FRAMES_PROPERTY);
        // Only the servers a test actually started are stopped; stop(0) on the JDK server does not
        // wait for open exchanges.
        if (server != null) server.stop();
        if (other != null) other.stop(0);
    }

    @Test
    public void aQrCodeScannedFromTheMainScreenOpensTheScreenOfItsRule() throws Exception {
        AppHost host = new AppHost(start(LabelServer.DATA));
        scanFromMain(host, picture(qr(GENUINE_QR)));

        Activity result = host.waitFor(ResultOk.class, WAIT);
        // For a QR code, the uid extra is the whole QR text.
        assertEquals(GENUINE_QR, result.getIntent().getStringExtra("uid"));
        assertEquals("1", result.getIntent().getStringExtra("status"));
        assertEquals("CY-100-000101", result.getIntent().getStringExtra("serial"));
        JSONObject scan = lastScan();
        // The recorded path shows which endpoint the scan was sent to.
        assertEquals("ami_interface/qrResultReceive.php", scan.getString("path"));
        assertEquals("QR", scan.getString("type"));
    }

    @Test
    public void aWatermarkReadPastTheLicenceIsVerifiedByItsUidAndShowsItsVerdict() throws Exception {
        String mark = "GC41.KE.WOM1.v7.075BCD15";
        AppHost host = new AppHost(start(LabelServer.DATA));
        // The hook is called for each screen the host creates; here it gets past the licence with
        // the scanned mark.
        host.created = screen -> pastTheLicence(screen, mark);
        scanFromMain(host, picture(aztec(mark)));

        Activity result = host.waitFor(ResultOk.class, WAIT);
        // The uid extra is not the mark text itself.
        assertEquals("00000123456789", result.getIntent().getStringExtra("uid"));
        assertEquals("CY-100-000001", result.getIntent().getStringExtra("serial"));
        JSONObject scan = lastScan();
        assertEquals("ami_interface/uid_verify.php", scan.getString("path"));
        assertEquals("Talbemex", scan.getString("type"));
    }

    @Test
    public void twoGs1BarcodesWhosePrefixesAreListedAreVerifiedAsOne2faUid() throws Exception {
        // The scan time limit is set to 3. The timing test below checks that more than 2500 ms
        // pass before the retry screen.
        server = EditedServer.with(config -> config.getJSONObject("scan_control_info").put("limitScanTime", 3));
        String url = server.start(0);
        // a pair whose prefixes are not in the server's prefix_list: nothing is sent, the scan goes on until its time limit
        AppHost host = new AppHost(url);
        host.created = screen -> pastTheLicence(screen, null);
        // These prefixes are not in the server's prefix_list.
        scanFromMain(host, picture(stacked(gs1("08801234567893", "3333"), gs1("08809999999999", "4444"))));
        host.waitFor(ResultRetry.class, WAIT);
        // A null lastScan shows that no scan reached the server.
        assertNull(lastScan());

        // the listed pair, in either order: extra of "prefix" then extra of "prefix2"
        host = new AppHost(url);
        host.created = screen -> pastTheLicence(screen, null);
        // The top code has prefix …894 with extra 2222, and the bottom code has prefix …893 with
        // extra 1111. The uid 11112222 puts 1111 first, so the order follows which prefix is
        // "prefix", not the codes' places in the picture.
        scanFromMain(host, picture(stacked(gs1("08801234567894", "2222"), gs1("08801234567893", "1111"))));
        Activity result = host.waitFor(ResultOk.class, WAIT);
        assertEquals("11112222", result.getIntent().getStringExtra("uid"));
        assertEquals("CY-400-000001", result.getIntent().getStringExtra("serial"));
        JSONObject scan = lastScan();
        assertEquals("ami_interface/uid_verify.php", scan.getString("path"));
        assertEquals("2FA", scan.getString("type"));
    }

    @Test
    public void theTorchZoomAndFocusDriveTheCameraUntilTheTimeLimitEndsInRetry() throws Exception {
        server = EditedServer.with(config -> config.getJSONObject("scan_control_info").put("limitScanTime", 3));
        AppHost host = new AppHost(server.start(0));
        // a label with only a barcode: the 2D-code reader does not look for it
        ScanViewXActivity screen = (ScanViewXActivity) scanFromMain(host, picture(new EAN13Writer().encode("4006381333931", BarcodeFormat.EAN_13, 240, 80)));
        long opened = System.currentTimeMillis();
        // Waits until the screen has bound its camera before any control is pressed.
        FileCamera camera = camera(host, screen);

        ImageButton flash = screen.findViewById(R.id.btnFlash);
        // Each click toggles the torch state between 1 and 0 and swaps the button icon to match.
        flash.performClick();
        assertEquals(1, (int) camera.getTorchState().getValue());
        assertEquals(R.drawable.flash_1, shadowOf(flash.getDrawable()).getCreatedFromResId());
        flash.performClick();
        assertEquals(0, (int) camera.getTorchState().getValue());
        assertEquals(R.drawable.flashoff_1, shadowOf(flash.getDrawable()).getCreatedFromResId());

        // The 5X and 10X buttons set fixed zoom ratios; the seek bar sets the ratio to its
        // progress and shows it as "x 3".
        screen.findViewById(R.id.btn5X).performClick();
        assertEquals(5f, camera.getZoomState().getValue().getZoomRatio(), 0f);
        screen.findViewById(R.id.btn10X).performClick();
        assertEquals(10f, camera.getZoomState().getValue().getZoomRatio(), 0f);
        ((SeekBar) screen.findViewById(R.id.CameraZoomControls)).setProgress(3);
        assertEquals(3f, camera.getZoomState().getValue().getZoomRatio(), 0f);
        assertEquals("x 3", ((TextView) screen.findViewById(R.id.txtZoomRatio)).getText().toString());

        View finder = screen.findViewById(R.id.viewFinder);
        long now = SystemClock.uptimeMillis();
        // A tap at a quarter of the width and half the height gives the normalized metering point
        // (0.25, 0.5), checked within 0.01.
        float x = finder.getWidth() / 4f, y = finder.getHeight() / 2f;
        finder.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down event and an up event 50 ms later at the same spot make one tap.
        finder.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        MeteringPoint point = camera.getFocusMeteringAction().getMeteringPoint();
        assertEquals(0.25f, point.getX(), 0.01f);
        assertEquals(0.5f, point.getY(), 0.01f);

        host.waitFor(ResultRetry.class, WAIT);
        // More than 2500 ms have passed since the screen opened, which fits the limit of 3.
        assertTrue(System.currentTimeMillis() - opened > 2500);
        assertNull(lastScan());
    }

    @Test
    public void leavingTheScanScreenAndComingBackStartsItsTimeLimitAnew() throws Exception {
        server = EditedServer.with(config -> config.getJSONObject("scan_control_info").put("limitScanTime", 3));
        AppHost host = new AppHost(server.start(0));
        Activity screen = scanFromMain(host, picture(new EAN13Writer().encode("4006381333931", BarcodeFormat.EAN_13, 240, 80)));
        long opened = System.currentTimeMillis();
        // Waits until more than 2 s of the 3 s limit have been used before leaving the screen.
        host.waitUntil(() -> System.currentTimeMillis() - opened > 2000, WAIT);

        // the user leaves for another screen and comes back
        host.open(new Intent(host.app, WebViewActivity.class));
        // Finishing the screen on top brings the scan screen back.
        host.top().finish();
        host.step();
        long back = System.currentTimeMillis();
        // The same instance is on top, so it was resumed, not created again.
        assertSame(screen, host.top());
        host.waitFor(ResultRetry.class, WAIT);
        // Without a fresh start, under 1 s of the limit would remain. Waiting over 2500 ms after
        // coming back shows that the limit started again.
        assertTrue(System.currentTimeMillis() - back > 2500);
    }

    @Test
    public void onFirstUseTheScanSettingsAreSavedAndTheTorchFlagIsSentWithTheScan() throws Exception {
        // opened before any scan control came from the server
        AppHost host = new AppHost(start(LabelServer.DATA));
        // Opens the scan screen directly, before any scan control has come from the server.
        scan(host, picture(qr(GENUINE_QR)));

        host.waitFor(ResultOk.class, WAIT);
        for (String setting : new String[]{"firstOptChk", "flashChk", "vibratorChk", "savedZoomLevel"}) {
            // Every saved setting is "Y" except savedZoomLevel, which is "1".
            assertEquals(setting, setting.equals("savedZoomLevel") ? "1" : "Y", CommonUtil.getPreferences(host.app, setting));
        }
        JSONObject scan = lastScan();
        // The saved torch flag and zoom level travel with the scan.
        assertEquals("Y", scan.getString("flash_chk"));
        assertEquals(1, scan.getInt("zoom_level"));
    }

    @Test
    public void theUidRulesV5AndV9GiveTheUidAndTypeSentForChecking() throws Exception {
        AppHost host = new AppHost(start(LabelServer.DATA));
        String v5 = "GC41.KE.WOM1.v5.123456";
        scanMark(host, v5);
        host.waitUntil(() -> !host.external.isEmpty(), WAIT);
        // A V5 mark leads to an external link, not to a result screen.
        assertEquals("https://www.cytevik.example/product/100", host.external.get(0).getDataString());
        JSONObject scan = lastScan();
        // The expected uid 1193046 equals the payload 123456 read as a hexadecimal number.
        assertEquals("1193046", scan.getString("uid"));
        assertEquals("V5", scan.getString("type"));

        // V9: the last bit of the value's digits 3 to 14 tells DVB-A from DVB-N; the whole payload is the uid
        String v9 = "GC41.KE.WOM1.v9.00112233445567";
        scanMark(host, v9);
        host.waitFor(ResultFake.class, WAIT);
        scan = lastScan();
        assertEquals(v9, scan.getString("uid"));
        assertEquals("DVB-A", scan.getString("type"));

        // a V9 value too short for that rule is sent whole, as a link
        String shortV9 = "GC41.KE.WOM1.v9.0011";
        // The current ResultFake is remembered so that the wait below only passes for a newly
        // opened one.
        Activity fake = host.top();
        scanMark(host, shortV9);
        host.waitUntil(() -> host.top() instanceof ResultFake && host.top() != fake, WAIT);
        scan = lastScan();
        assertEquals(shortV9, scan.getString("uid"));
        assertEquals("Link", scan.getString("type"));
    }

    @Test
    public void aUidStartingWithFcIsCheckedOnTheAhcServer() throws Exception {
        String mark = "GC41.KE.WOM1.v3.FC0000000001";
        AppHost host = new AppHost(start(LabelServer.DATA));
        scanMark(host, mark);

        Activity result = host.waitFor(ResultOk2Activity.class, WAIT);
        // The uid is the payload after "v3.", and it is checked on the AHC server.
        assertEquals("FC0000000001", result.getIntent().getStringExtra("uid"));
        assertEquals("AH-600-000001", result.getIntent().getStringExtra("serial"));
        JSONObject scan = lastScan();
        assertEquals("ami_interface/ahc/uid_verify.php", scan.getString("path"));
        assertEquals("Link", scan.getString("type"));
    }

    @Test
    public void aWatermarkCarryingGs1DataIsVerifiedByItsGtinAndExtraOnTheAhcServer() throws Exception {
        String mark = "GC41.KE.WOM1.v7.075BCD16 (01)98809570319995(10)B01(91)0000012345";
        AppHost host = new AppHost(start(LabelServer.DATA));
        scanMark(host, mark);

        Activity result = host.waitFor(ResultOk2Activity.class, WAIT);
        // The uid is the (01) GTIN 98809570319995 followed by the (91) value 0000012345; the (10)
        // lot B01 is left out.
        assertEquals("988095703199950000012345", result.getIntent().getStringExtra("uid"));
        assertEquals("AH-500-000001", result.getIntent().getStringExtra("serial"));
        JSONObject scan = lastScan();
        assertEquals("ami_interface/ahc/uid_verify.php", scan.getString("path"));
        assertEquals("98809570319995", scan.getString("prefix"));
    }

    @Test
    public void withNoServerAQrScanFailsOverThenTheNetworkErrorLeadsToRetry() throws Exception {
        int port;
        // Takes a free port and closes the socket, so nothing listens at that address and
        // connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        AppHost host = new AppHost("http://127.0.0.1:" + port + "/");
        scan(host, picture(qr(GENUINE_QR)));

        // The retry screen opened after the network error carries source "3".
        assertEquals("3", networkErrorThenRetry(host).getIntent().getStringExtra("source"));
    }

    @Test
    public void aReplyThatIsNotJsonEndsInRetry() throws Exception {
        other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            // A 200 reply whose body is HTML, not JSON.
            byte[] page = "<html><body>Service unavailable</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        other.start();
        String url = "http://127.0.0.1:" + other.getAddress().getPort() + "/";

        // a 2D code: sent again to the fail-over server, then the network error
        AppHost host = new AppHost(url);
        scan(host, picture(qr(GENUINE_QR)));
        assertEquals("3", networkErrorThenRetry(host).getIntent().getStringExtra("source"));

        // a watermark: tried on the next server, then retry
        String mark = "GC41.KE.WOM1.v7.075BCD15";
        host = new AppHost(url);
        scanMark(host, mark);
        host.waitFor(ResultRetry.class, WAIT);
    }

    @Test
    public void aServerThatKeepsFailingIsAskedAgainOnlyUpToTheRetryLimit() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            // Only requests to uid_verify.php are counted.
            if (exchange.getRequestURI().getPath().endsWith("uid_verify.php")) asked.incrementAndGet();
            // Status 503 with length -1 sends no body.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        other.start();
        String url = "http://127.0.0.1:" + other.getAddress().getPort() + "/";

        AppHost host = new AppHost(url);
        // The failing URL is also added to CommonUtil.ServerList, so every retry lands on it as
        // well. The count is then the first request plus MAX_SERVER_RETRY.
        CommonUtil.ServerList.add(url);
        scanMark(host, "GC41.KE.WOM1.v7.075BCD15");
        host.waitFor(ResultRetry.class, WAIT);
        assertEquals(1 + CommonUtil.MAX_SERVER_RETRY, asked.get());
    }

    /** The scan screen's network-error dialog, its button pressed: the retry screen. */
    private static Activity networkErrorThenRetry(AppHost host) {
        // A one-element array lets the polling lambda hand the dialog out.
        AlertDialog[] shown = new AlertDialog[1];
        host.waitUntil(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                Context context = dialog.getContext();
                // A dialog's context may be wrapped, so the wrappers are peeled off until an
                // Activity or an unwrapped context is reached.
                while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                    context = ((ContextWrapper) context).getBaseContext();
                }
                // Only dialogs that are still showing and belong to the scan screen count; the
                // cast expects an AlertDialog.
                if (dialog.isShowing() && context instanceof ScanViewXActivity) shown[0] = (AlertDialog) dialog;
            }
            return shown[0] != null;
        }, WAIT);
        // The message is checked before the positive button is pressed.
        assertEquals(host.app.getString(R.string.network_err_body), shadowOf(shown[0]).getMessage().toString());
        shown[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return host.waitFor(ResultRetry.class, WAIT);
    }

    private String start(Path data) throws Exception {
        server = new LabelServer(data, Files.createTempDirectory("label-server"));
        return server.start(0);
    }

    /** A GS1-128 code holding (01) prefix, (10) B01 and (91) extra. */
    private static BitMatrix gs1(String prefix, String extra) {
        return new Code128Writer().encode("\u00f101" + prefix + "10B01\u00f191" + extra, BarcodeFormat.CODE_128, 300, 60);
    }

    /** The codes one above the other, apart. */
    private static BitMatrix stacked(BitMatrix top, BitMatrix bottom) {
        // The combined picture is as wide as the wider code and as tall as both codes plus a
        // 60-row gap.
        BitMatrix both = new BitMatrix(Math.max(top.getWidth(), bottom.getWidth()), top.getHeight() + 60 + bottom.getHeight());
        for (int y = 0; y < both.getHeight(); y++) {
            for (int x = 0; x < both.getWidth(); x++) {
                BitMatrix code = y < top.getHeight() ? top : bottom;
                // Rows in the gap give a negative codeY and stay blank. For example, with a top
                // code 60 rows high, y=90 gives -30 and y=130 gives row 10 of the bottom code.
                int codeY = y < top.getHeight() ? y : y - top.getHeight() - 60;
                if (codeY >= 0 && x < code.getWidth() && code.get(x, codeY)) both.set(x, y);
            }
        }
        return both;
    }

    /** The camera stand-in the screen has bound, once bound. */
    private static FileCamera camera(AppHost host, ScanViewXActivity screen) throws Exception {
        // The screen's private camera field is read by reflection and polled, since it is set only
        // once the camera is bound.
        Field field = ScanViewXActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        host.waitUntil(() -> {
            try {
                return field.get(screen) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, WAIT);
        return (FileCamera) field.get(screen);
    }

    /** The last scan the stand-in was sent, or null. */
    private JSONObject lastScan() throws Exception {
        // Each line of scans.jsonl is one JSON object; the file is absent until the server has
        // recorded its first scan.
        Path file = server.store().resolve("scans.jsonl");
        if (!Files.exists(file)) return null;
        List<String> lines = Files.readAllLines(file);
        return new JSONObject(lines.get(lines.size() - 1));
    }
}
