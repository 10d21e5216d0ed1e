package com.talbemex.dms;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talbemex.dms.internal.License;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import server.LabelServer;

/**
 * Test only: the SDK from just behind its licence check (which refuses every key), pointed at the
 * label server stand-in's https part, whose certificate the tests trust.
 */
public final class BehindLicence {
    /** The account in the stand-in's resolver.json. */
    public static final String USER = "standin-user", PASSWORD = "standin-pass";

    /**
     * Creates the SDK's content provider (the host does so for the app), trusts the stand-in's
     * certificate and gives a stand-in to start.
     */
    public static LabelServer standIn() throws Exception {
        RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient("kr.co.cytevik.sdkinitprovider").close();
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(LabelServer.keyStore(LabelServer.DATA));
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        return new LabelServer(LabelServer.DATA, Files.createTempDirectory("label-server"));
    }

    /**
     * A session as the licence check would leave it for a valid key whose licence names this
     * server and these credentials.
     */
    public static SdkSession validSession(String server, String user, String password) throws Exception {
        SdkSession session = SdkSession.Builder().build();
        set(session, "licenseStatus", License.LicenseStatus.Valid);
        set(session, "licenseToken", server);
        set(session, "licenseKey", user);
        set(session, "featureKey", password);
        return session;
    }

    /** Runs the main looper while background threads work, until done; fails after 10 s. */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
