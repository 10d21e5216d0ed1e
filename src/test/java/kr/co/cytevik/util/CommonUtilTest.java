package kr.co.cytevik.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import androidx.appcompat.app.AppCompatDelegate;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.cytevik.AppHost;
import kr.co.cytevik.MainActivity;
import kr.co.cytevik.R;
import kr.co.cytevik.ScanViewXActivity;
import kr.co.cytevik.privacy;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.LabelServer;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {

    @Test
    public void serverListPutsDefaultsBeforeSavedServersAndFailsOverInOrder() throws Exception {
        new AppHost(null);
        CommonUtil.setContext(RuntimeEnvironment.getApplication());
        CommonUtil.add_server_list(null, new JSONArray().put("https://saved.example/"));

        assertEquals("https://cn.server.example/", CommonUtil.getServerAddr());
        assertEquals(Arrays.asList("https://cn.server.example/", "https://main.server.example/",
                "https://main.server.example/", "https://saved.example/"), CommonUtil.ServerList);

        CommonUtil.postRetry();
        assertEquals("https://main.server.example/", CommonUtil.getServerAddr());
        CommonUtil.postRetry();
        CommonUtil.postRetry();
        assertEquals("https://saved.example/", CommonUtil.getServerAddr());
        CommonUtil.postRetry();
        assertEquals("https://cn.server.example/", CommonUtil.getServerAddr());

        // no list: the saved servers are dropped
        CommonUtil.add_server_list(null, null);
        assertEquals(new ArrayList<>(), CommonUtil.loadArrayPreferences(null, "server_list"));

        // the setting label.server puts this machine's server first
        new AppHost("http://127.0.0.1:8080/");
        CommonUtil.ServerList = new ArrayList<>();
        assertEquals("http://127.0.0.1:8080/", CommonUtil.getServerAddr());
        assertEquals("https://cn.server.example/", CommonUtil.ServerList.get(1));
        new AppHost(null);
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void unknownSystemLanguageFallsBackToSimplifiedChinese() {
        new AppHost(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals("sc", CommonUtil.getPreferences(main, "locale"));
        assertEquals("sc", CommonUtil.appLanguage);
        assertEquals("zh-CN", AppCompatDelegate.getApplicationLocales().toLanguageTags());
    }

    @Test
    public void usageLogRecordsReachTheServer() throws Exception {
        LabelServer server = new LabelServer(LabelServer.DATA, Files.createTempDirectory("label-server"));
        Path log = server.store().resolve("time_check.jsonl");
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        AppHost host = new AppHost(server.start(0));
        host.launch();
        host.waitFor(privacy.class, 10000);
        host.tap(host.app.getString(R.string.btn_agree));
        host.waitFor(MainActivity.class, 5000).findViewById(R.id.btnScan).performClick();
        host.waitFor(ScanViewXActivity.class, 5000);
        host.waitUntil(() -> Files.exists(log) && records(log).size() == 2, 5000);

        List<JSONObject> records = records(log);
        assertEquals("Time1", records.get(0).getString("regType"));
        assertEquals("Time2", records.get(1).getString("regType"));
        for (JSONObject record : records) {
            assertEquals("LOCAL-STANDIN-01", record.getString("serverKey"));
            assertEquals(CommonUtil.connectLogInsertKey, record.getString("connectLogInsertKey"));
        }
        server.stop();
    }

    private static List<JSONObject> records(Path log) {
        List<JSONObject> records = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(log)) records.add(new JSONObject(line));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return records;
    }
}
