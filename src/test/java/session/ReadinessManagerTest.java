package session;

import static com.talbemex.dms.BehindLicence.PASSWORD;
import static com.talbemex.dms.BehindLicence.USER;
import static com.talbemex.dms.BehindLicence.validSession;
import static com.talbemex.dms.BehindLicence.waitUntil;
import static org.junit.Assert.assertEquals;

import com.talbemex.dms.BehindLicence;
import com.talbemex.dms.readers.SecureWatermarkReadinessListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.LabelServer;

/**
 * Secure-watermark readiness from just behind the licence check: the certificate fetched from the
 * stand-in's jwks path, kept, and readiness reported to the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadinessManagerTest {
    private final List<String> events = new ArrayList<>();
    private final SecureWatermarkReadinessListener listener = new SecureWatermarkReadinessListener() {
        @Override
        public void onSuccess() {
            events.add("ready");
        }

        @Override
        public boolean onFailure() {
            events.add("failed");
            return false;
        }

        @Override
        public void onSecureWatermarkUnavailable() {
            events.add("unavailable");
        }
    };

    @After
    public void clearListener() {
        ReadinessManager.getInstance().clearReadinessListener();
    }

    @Test
    public void theCertificateIsFetchedKeptAndReadinessReported() throws Exception {
        LabelServer server = BehindLicence.standIn();
        String http = server.start(0), https = server.startSecure(0);
        ReadinessManager manager = ReadinessManager.getInstance();
        // what the session builder does for a valid licence with a readiness listener
        manager.setSession(validSession(https, USER, PASSWORD));
        assertEquals(Arrays.asList("unavailable", "ready"), listen(manager));

        // kept under the app's Data/Cert, keyed by the server: the stand-in's certificate
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(
                new File(RuntimeEnvironment.getApplication().getDir("Data", 0), "Cert")))) {
            assertEquals(https, in.readObject());
            byte[] cert = ((String) in.readObject()).getBytes(StandardCharsets.US_ASCII);
            assertEquals(LabelServer.keyStore(LabelServer.DATA).getCertificate("standin"),
                    CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert)));
        }

        // a server that gives no certificate: readiness fails
        manager.setSession(validSession(http, USER, PASSWORD));
        assertEquals(Arrays.asList("unavailable", "failed"), listen(manager));

        // back to the first server, now gone: the kept certificate still makes reading ready
        server.stop();
        manager.setSession(validSession(https, USER, PASSWORD));
        assertEquals(Arrays.asList("unavailable", "ready"), listen(manager));
    }

    private List<String> listen(ReadinessManager manager) throws Exception {
        events.clear();
        manager.setReadinessListener(listener);
        waitUntil(() -> events.size() == 2);
        return new ArrayList<>(events);
    }
}
