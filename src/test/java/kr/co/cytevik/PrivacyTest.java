/*
 * Drives the app through its consent screen twice against a local LabelServer. A refusal stores
 * "N" and writes nothing to the server's privacy.jsonl. The scan button then reopens the consent
 * screen. Acceptance stores "Y" and sends one consent line holding the device UUID and the
 * server's id. Camera and fine location are granted before launch, so only consent decides where
 * each tap leads.
 */
package kr.co.cytevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.nio.file.Files;
import java.nio.file.Path;

import kr.co.cytevik.util.CommonUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.LabelServer;

@RunWith(RobolectricTestRunner.class)
public class PrivacyTest {

    @Test
    public void declinedConsentIsAskedAgainByTheScanButtonAndAcceptedConsentReachesTheServer() throws Exception {
        LabelServer server = new LabelServer(LabelServer.DATA, Files.createTempDirectory("label-server"));
        Path consents = server.store().resolve("privacy.jsonl");
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        AppHost host = new AppHost(server.start(0));
        host.launch();
        host.waitFor(privacy.class, 10000);
        host.tap(host.app.getString(R.string.btn_disagree));
        MainActivity main = host.waitFor(MainActivity.class, 5000);
        assertEquals("N", CommonUtil.getPreferences(main, "privacy_check"));
        // Checking that the file is absent proves a refusal sends nothing, and the later
        // readAllLines depends on the agree tap creating the file.
        assertFalse(Files.exists(consents));

        main.findViewById(R.id.btnScan).performClick();
        host.waitFor(privacy.class, 5000);
        host.tap(host.app.getString(R.string.btn_agree));
        host.waitFor(MainActivity.class, 5000);
        // The same MainActivity instance is read again, so the value is the one now in the shared
        // preferences.
        assertEquals("Y", CommonUtil.getPreferences(main, "privacy_check"));
        JSONObject consent = new JSONObject(Files.readAllLines(consents).get(0));
        assertEquals(CommonUtil.getUUID(main), consent.getString("unique_id"));
        assertEquals("LOCAL-STANDIN-01", consent.getString("SERVER_UNIQUE_ID"));
        server.stop();
    }
}
