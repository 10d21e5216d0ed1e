package usage.metrics;

import static com.talbemex.dms.BehindLicence.PASSWORD;
import static com.talbemex.dms.BehindLicence.USER;
import static com.talbemex.dms.BehindLicence.validSession;
import static com.talbemex.dms.BehindLicence.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.aztec.AztecWriter;
import com.talbemex.capture.camera.ImageData;
import com.talbemex.dms.BehindLicence;
import com.talbemex.dms.SdkSession;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReaderResult;
import com.talbemex.dms.readers.ResultListener;
import com.talbemex.dms.readers.image.ImageReader;
import com.talbemex.dms.readers.image.ImageReaderTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import app.http.HttpClient;
import app.http.HttpRequest;
import reader.ResultDispatcher;
import server.LabelServer;

/**
 * Usage metrics from just behind the licence check: payloads read are counted, kept, and reported
 * to the stand-in's token and Track/record paths at most once a day.
 */
@RunWith(RobolectricTestRunner.class)
public class MetricsReporterTest {
    private static final int APP_MASK = BaseReader.buildSymbologyMask(BaseReader.ImageSymbology.Image_Talbemex) | 0x13ff1;
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private LabelServer server;
    private String https;
    private ImageReader reader;

    @Before
    public void newRunAndStandIn() throws Exception {
        newRun();
        server = BehindLicence.standIn();
        https = server.startSecure(0);
        System.setProperty("talbemex.metrics.server", https);
    }

    @After
    public void stop() {
        System.clearProperty("talbemex.metrics.server");
        if (reader != null) reader.release();
        server.stop();
    }

    @Test
    public void payloadsReadAreCountedByTypeReportedOnceADayThenReset() throws Exception {
        SdkSession session = validSession(https, USER, PASSWORD);
        // the reader's session configures the reporter; never reported before, it reports now
        reader = appReader(session);
        waitUntil(() -> reports().size() == 1);

        // frames read, their results handed on as the capture readers hand them on
        read(new AztecWriter().encode("GC41.KE.WOM1.v7.00000000003039", BarcodeFormat.AZTEC, 160, 160));
        read(new EAN13Writer().encode("4006381333931", BarcodeFormat.EAN_13, 240, 80));
        waitUntil(() -> kept().countOf("CountTotalWM") == 1 && kept().countOf("CountTotalBC") == 1);

        // a day later, in a new run, a reader again: the kept counts reach the stand-in
        UsageTracker kept = kept();
        kept.lastResetTime -= DAY;
        kept.persist();
        newRun();
        reader.release();
        reader = appReader(session);
        waitUntil(() -> reports().size() == 2);
        JSONObject report = reports().get(1).getJSONObject("report");
        JSONObject licence = report.getJSONObject("licenseData");
        assertEquals(1, licence.getInt("talbemexBarcodeScans"));
        assertEquals(1, licence.getInt("traditionalBarcodeScans"));
        assertEquals(0, licence.getInt("audioWatermarkScans"));
        assertEquals(report.getString("reportId"), reports().get(1).getJSONObject("query").getString("customkeyidentifier"));
        assertEquals(USER, report.getJSONObject("app").getString("resolverUser"));

        // then the counters reset, and the same day nothing is sent again
        waitUntil(() -> kept().countOf("CountTotalWM") == 0 && kept().getLastResetTime() > kept.getLastResetTime());
        MetricsReporter.getInstance().checkAndReport();
        assertEquals(2, reports().size());
    }

    @Test
    public void nothingIsSentWithoutAMatchingServerOrATokenAndNothingIsReset() throws Exception {
        MetricsReporter reporter = MetricsReporter.getInstance();
        // the setting unset: the fixed addresses, none of them the session's server
        System.clearProperty("talbemex.metrics.server");
        reporter.configure(validSession(https, USER, PASSWORD));
        assertNull(reporter.endpoint);

        // a stand-in that knows other client credentials gives no token, and gives one for its own
        // secret, form characters and all
        Path data = Files.createTempDirectory("metrics-data");
        for (String name : new String[]{"tls.p12", "metrics.json"}) {
            Files.copy(LabelServer.DATA.resolve(name), data.resolve(name));
        }
        Files.writeString(data.resolve("metrics.json"), "{\"clients\": {\"YOUR_CLIENT_ID\": \"another+secret&%2F=\"}}");
        LabelServer refusing = new LabelServer(data, server.store());
        String other = refusing.startSecure(0);
        try {
            System.setProperty("talbemex.metrics.server", other);
            reporter.configure(validSession(other, USER, PASSWORD));
            reporter.checkAndReport();
            assertFalse(Files.exists(server.store().resolve("metrics.jsonl")));
            assertEquals(0, reporter.usageTracker.getLastResetTime());
            assertNotNull(new TokenClient(other + "core/connect/token").requestToken("YOUR_CLIENT_ID", "another+secret&%2F="));
        } finally {
            refusing.stop();
        }
    }

    @Test
    public void anAnswerCutShortIsAnErrorNotAResponse() throws Exception {
        // a server whose answer stops partway through its body, the connection dropped
        try (ServerSocket socket = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket answer = socket.accept()) {
                    answer.getInputStream().read(new byte[8192]);
                    answer.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n64\r\n{\"access_token\":\n".getBytes("UTF-8"));
                } catch (IOException ignored) {
                }
            }).start();
            try {
                new HttpClient().execute(new HttpRequest.HttpRequestBuilder().setUrl(Uri.parse("http://127.0.0.1:" + socket.getLocalPort() + "/")).build());
                fail("a body cut short was returned as a response");
            } catch (IOException expected) {
            }
        }
    }

    private static ImageReader appReader(SdkSession session) throws Exception {
        return ImageReader.Builder().setSdkSession(session).setSymbologies(APP_MASK)
                .setDetectionStrategy(BaseReader.ImageDetectionType.Default, true).build();
    }

    /** Reads the code's frame until it gives a new payload, and hands the result on. */
    private void read(BitMatrix code) throws Exception {
        ImageData frame = ImageData.attachToImage(ImageReaderTest.frame(code));
        ReaderResult result = reader.processImageFrame(frame);
        for (int i = 0; i < 8 && result.getNewPayloads() == null; i++) {
            result = reader.processImageFrame(frame);
        }
        new ResultDispatcher().dispatchResult(new ResultListener() {
            @Override public void onReaderResult(ReaderResult result, BaseReader.ResultType resultType) { }
            @Override public void onError(BaseReader.ReaderError error, BaseReader.ResultType resultType) { }
        }, result, BaseReader.ResultType.Image);
    }

    /** The counts kept in the app's data folder. */
    private static UsageTracker kept() {
        UsageTracker tracker = new UsageTracker();
        tracker.restore();
        return tracker;
    }

    /** The reports the stand-in stored. */
    private List<JSONObject> reports() {
        List<JSONObject> reports = new ArrayList<>();
        Path file = server.store().resolve("metrics.jsonl");
        try {
            for (String line : Files.exists(file) ? Files.readAllLines(file) : new ArrayList<String>()) {
                reports.add(new JSONObject(line));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return reports;
    }

    /** A new run of the app: its reporter made afresh (test-only reflection). */
    private static void newRun() throws Exception {
        Field instance = MetricsReporter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
