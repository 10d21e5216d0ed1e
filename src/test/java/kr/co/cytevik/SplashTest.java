package kr.co.cytevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kr.co.cytevik.util.CommonUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.LabelServer;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Before
    public void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void startStoresTheRemoteConfigurationAndTheNextStartUsesIt() throws Exception {
        LabelServer server = new LabelServer(LabelServer.DATA, Files.createTempDirectory("label-server"));
        String url = server.start(0);
        AppHost host = new AppHost(url);
        host.launch();
        // first start: no update, the splash closes and the consent stands over the main screen
        host.waitFor(privacy.class, 10000);
        assertTrue(host.screens().get(host.screens().size() - 2) instanceof MainActivity);
        assertEquals("LOCAL-STANDIN-01", CommonUtil.serverKey);
        assertNotEquals("", CommonUtil.connectLogInsertKey);
        assertEquals("08801234567893", CommonUtil.prefix_list.getJSONObject(0).getString("prefix"));
        assertEquals("https://kineff.example/en/", CommonUtil.check_main_banner_link("kineff"));
        assertEquals(20, CommonUtil.scan_control_info.getInt("limitScanTime"));
        assertTrue(CommonUtil.prevent_action.getJSONObject("en").has("moveToScan"));
        assertTrue(CommonUtil.app_text_info.has("en"));
        File files = host.app.getFilesDir();
        host.waitUntil(() -> new File(files, "en_1.png").exists() && new File(files, "en_1_page.png").exists(), 5000);

        AppHost next = new AppHost(url);
        next.launch();
        Splash splash = next.waitFor(Splash.class, 5000);
        assertEquals("Copyright (c) Cytevik. All rights reserved.",
                ((TextView) splash.findViewById(R.id.copyright)).getText().toString());
        next.waitFor(privacy.class, 10000);
        assertEquals(url, CommonUtil.ServerList.get(CommonUtil.ServerList.size() - 1));
        assertEquals("en_1.png", CommonUtil.bannerImgname);
        assertEquals("en_1_page.png", CommonUtil.pagebannerImgname);
        server.stop();
    }

    @Test
    public void aReplyWithNoNoticeNumberStillLeadsOn() throws Exception {
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plain.createContext("/", exchange -> {
            byte[] reply = "{\"result\": \"0\", \"SERVER_UNIQUE_ID\": \"PLAIN-01\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        plain.start();
        AppHost host = new AppHost("http://127.0.0.1:" + plain.getAddress().getPort() + "/");
        host.launch();
        host.waitFor(privacy.class, 10000);
        assertEquals("PLAIN-01", CommonUtil.serverKey);
        plain.stop(0);
    }

    @Test
    public void updateResultOneOffersLaterAndTwoOnlyTheUpdate() throws Exception {
        LabelServer optional = EditedServer.with(config -> config.put("latest_version", "9.9.9"));
        AppHost host = new AppHost(optional.start(0));
        host.launch();
        host.waitUntil(SplashTest::alertShows, 10000);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.update_body), shadowOf(offer).getMessage().toString());
        host.tap(host.app.getString(R.string.update_later));
        host.waitFor(privacy.class, 5000);
        optional.stop();

        LabelServer forced = EditedServer.with(config -> config.put("lowest_version", "9.9.9"));
        host = new AppHost(forced.start(0));
        host.launch();
        host.waitUntil(() -> alertShows() && ShadowAlertDialog.getLatestAlertDialog() != offer, 10000);
        AlertDialog demand = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.VISIBLE, demand.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, demand.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertTrue(host.top() instanceof Splash);
        forced.stop();
    }

    @Test
    public void serverDownShowsTheNetworkErrorAfterTheRetries() throws Exception {
        LabelServer server = new LabelServer(LabelServer.DATA, Files.createTempDirectory("label-server"));
        String url = server.start(0);
        server.stop();
        AppHost host = new AppHost(url);
        host.launch();
        host.waitUntil(SplashTest::alertShows, 20000);
        assertEquals(host.app.getString(R.string.network_err_body),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(host.top() instanceof Splash);
        // the error log (Time8) is tried once more before the app gives up
        host.waitUntil(() -> CommonUtil.server_retry_count > CommonUtil.MAX_SERVER_RETRY + 1, 5000);
    }

    static boolean alertShows() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing();
    }
}
