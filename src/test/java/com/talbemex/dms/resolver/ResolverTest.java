/*
 * Drives the SDK's Resolver the way the detector view does, through its builder, start and
 * resolve, against a LabelServer that each test starts fresh on a plain and a secure address. One
 * listener puts both resolved content and resolve errors into a single list, so the resolve helper
 * can return whichever arrives first, and each test casts or compares it. The tests cover a
 * refused licence key, a watermark resolved to its content, three ways of ending in an error, and
 * a DataBar Expanded code whose content is built without the server.
 */
package com.talbemex.dms.resolver;

import static com.talbemex.dms.BehindLicence.PASSWORD;
import static com.talbemex.dms.BehindLicence.USER;
import static com.talbemex.dms.BehindLicence.validSession;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talbemex.dms.BehindLicence;
import com.talbemex.dms.R;
import com.talbemex.dms.SdkSession;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.ReaderException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import server.LabelServer;

/**
 * The resolver as DMSDetectorView uses it, from just behind the licence check, against the
 * stand-in's payoffCpm path.
 */
@RunWith(RobolectricTestRunner.class)
public class ResolverTest {
    /**
     * Used both as the payload to resolve and as the value the resolved content must echo back
     * through getPayloadString.
     */
    private static final String WATERMARK = "GC41.KE.WOM1.v7.00000000003039";

    private LabelServer server;
    private String http, https;
    /**
     * Shared by every resolve call and cleared at its start; the first element is that call's
     * outcome, either a ResolvedContent or a Resolver.ResolveError.
     */
    private final List<Object> results = new ArrayList<>();
    private final ResolveListener listener = new ResolveListener() {
        @Override
        public void onPayloadResolved(ResolvedContent content) {
            results.add(content);
        }

        @Override
        public void onError(Payload payload, Resolver.ResolveError error) {
            results.add(error);
        }
    };

    @Before
    public void startServer() throws Exception {
        // The two addresses returned below are what the tests pass to validSession; only the https
        // one leads to content.
        server = BehindLicence.standIn();
        http = server.start(0);
        https = server.startSecure(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theLicenceRefusesEveryKeyAndNoResolverIsBuilt() {
        // Any key given straight to the session builder is refused: build throws ReaderException
        // carrying the app's invalid-key text, and fail catches a build that returns.
        try {
            Resolver.Builder().setSdkSession(SdkSession.Builder().setLicenseKey("any-key").build())
                    .setResultListener(listener).build();
            fail("resolver built without a licence");
        } catch (ReaderException e) {
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_dms_invalid_key), e.getMessage());
        }
    }

    @Test
    public void aWatermarkResolvesToItsContent() throws Exception {
        ResolvedContent content = (ResolvedContent) resolve(validSession(https, USER, PASSWORD), WATERMARK);

        assertEquals(WATERMARK, content.getPayload().getPayloadString());
        assertEquals("CY-SKU-100", content.getCorrelationKey());
        ContentItem item = content.getContentItems().get(0);
        assertEquals("Cytevik Essence", item.getTitle());
        assertEquals("https://www.cytevik.example/product/100", item.getContent());
        assertEquals("Cytevik", content.getProductDetail().getBrand());
        assertEquals("ml", content.getProductDetail().getQuantityList().get(0).mUnit);
    }

    @Test
    public void badCredentialsAnUnknownPayloadAndAPlainServerEndInTheirErrors() throws Exception {
        // Wrong credentials surface as Error_Invalid_License_Key, not as an error of their own.
        assertEquals(Resolver.ResolveError.Error_Invalid_License_Key, resolve(validSession(https, USER, "wrong"), WATERMARK));
        assertEquals(Resolver.ResolveError.Error_Invalid_Response,
                resolve(validSession(https, USER, PASSWORD), "GC41.KE.WOM1.v7.0000000000FFFF"));
        // nothing is sent to an http address
        assertEquals(Resolver.ResolveError.Error_Unsupported_Resolver, resolve(validSession(http, USER, PASSWORD), WATERMARK));
    }

    @Test
    public void aDataBarExpandedCodeIsResolvedOnTheDeviceWithoutTheServer() throws Exception {
        // The expected subtitle is the code's digits after its prefix, with each part set off in
        // brackets, and the item is flagged as synthesized.
        ResolvedContent content = (ResolvedContent) resolve(validSession(https, USER, PASSWORD),
                "Barcode.DATABAR_EXPANDED.1D.v1.0109501101020917172512313103000250");

        // the stand-in does not know this path: the content is made from the code's own data
        ContentItem item = content.getContentItems().get(0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.title_expanded_fresh), item.getTitle());
        assertEquals("(01)09501101020917(17)251231(3103)000250", item.getSubTitle());
        assertTrue(item.getIsSynthesizedContent());
    }

    /** As DMSDetectorView does: the resolver built from the session with its listener, started, then a payload resolved. */
    private Object resolve(SdkSession session, String payload) throws Exception {
        // Without clearing, results.get(0) would return an earlier call's outcome.
        results.clear();
        Resolver resolver = Resolver.Builder().setSdkSession(session).setResultListener(listener).build();
        resolver.start();
        resolver.resolve(new Payload(payload));
        // The listener hears of the result asynchronously, so the helper waits for the first entry
        // before stopping the resolver; stop and then release undo start.
        BehindLicence.waitUntil(() -> !results.isEmpty());
        resolver.stop();
        resolver.release();
        return results.get(0);
    }
}
