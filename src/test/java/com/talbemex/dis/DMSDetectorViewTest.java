/*
 * Drives DMSDetectorView on Robolectric's camera through HostCamera, in a fresh process where a
 * back camera exists and the knowledge base is ready before the view is built. Each test puts the
 * view in an activity and finds its camera surface view. Then it either lets initialize refuse the
 * licence or calls pastTheLicence, which sets by reflection the state a licensed initialize
 * leaves. The camera starts once the test reports the surface texture available, frames are
 * streamed from HostCamera.picture, and run polls with the main looper idled until a condition
 * holds. Listener callbacks fill thread-safe lists, which the assertions then read.
 */
package com.talbemex.dis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.aztec.AztecWriter;
import com.talbemex.capture.camera.CameraHelper;
import com.talbemex.capture.camera.CameraSurfaceView;
import com.talbemex.capture.camera.HostCamera;
import com.talbemex.capture.camera.blacklist.CameraApiOverride;
import com.talbemex.dis.interfaces.DISErrorListener;
import com.talbemex.dis.interfaces.DISResultListener;
import com.talbemex.dis.internal.views.SpinnerView;
import com.talbemex.dms.BehindLicence;
import com.talbemex.dms.R;
import com.talbemex.dms.SdkSession;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReaderResult;
import com.talbemex.dms.readers.image.ImageReaderTest;
import com.talbemex.dms.readers.image.VideoCaptureReader;
import com.talbemex.dms.resolver.ResolvedContent;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.dis.CameraSettingsWatcher;
import kb.KbStorage;
import kr.co.cytevik.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import server.LabelServer;
import session.KbManager;

/**
 * The SDK's detector view as a caller uses it: in a screen, on Robolectric's camera (HostCamera),
 * initialized with the caller's listeners, then started; the licence refuses, so frames are read
 * and resolved (by the label server stand-in) from just behind the check.
 */
@RunWith(RobolectricTestRunner.class)
public class DMSDetectorViewTest {
    /**
     * The text encoded into the Aztec picture; the reader's payload and the resolved payload must
     * both give it back unchanged.
     */
    private static final String WATERMARK = "GC41.KE.WOM1.v7.00000000003039";

    /**
     * Copy-on-write lists, since the test thread polls them while the SDK's listeners add to them.
     */
    private final List<ReaderResult> results = new CopyOnWriteArrayList<>();
    /** How many read regions the view outlined when each result reached the caller. */
    private final List<Integer> outlines = new CopyOnWriteArrayList<>();
    private final List<ResolvedContent> resolved = new CopyOnWriteArrayList<>();
    /**
     * Each entry is "error: message", so the licence test can compare the whole list to one
     * literal string.
     */
    private final List<String> errors = new CopyOnWriteArrayList<>();
    /**
     * Returning the result's own payloads hands them on unchanged to be resolved, which lets the
     * resolved payload be compared to the watermark.
     */
    private final DISResultListener resultListener = new DISResultListener() {
        @Override
        public List<Payload> onImageResult(ReaderResult readerResult) {
            results.add(readerResult);
            // Counts the outlines at the moment the result arrives, not after the view has moved
            // on to later frames.
            outlines.add(ReflectionHelpers.<List<?>>getField(view.detectionLocationView, "visiblePaths").size());
            return readerResult.getPayloads();
        }

        @Override
        public List<Payload> onAudioResult(ReaderResult readerResult) {
            // The tests use images only, so audio results are ignored.
            return null;
        }

        @Override
        public void onResolved(ResolvedContent resolvedContent) {
            resolved.add(resolvedContent);
        }
    };
    private final DISErrorListener errorListener = (error, message) -> errors.add(error + ": " + message);
    /**
     * The same texture is passed to both the available and destroyed callbacks, so teardown ends
     * the surface the test opened.
     */
    private final SurfaceTexture texture = new SurfaceTexture(0);
    private AppHost host;
    private DMSDetectorView view;
    private CameraSurfaceView surface;
    private LabelServer server;

    @Before
    public void screenWithTheView() {
        // The singletons must be reset before the camera is added and before anything asks
        // KbManager for its instance.
        host = HostCamera.freshProcess();
        HostCamera.addBackCamera();
        // The SDK is up before its detector view: the knowledge base and the stored Camera1 flag are loaded.
        KbManager.getInstance();
        run(() -> KbManager.getInstance().isReady() && CameraApiOverride.getInstance().isInitialized());
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        view = new DMSDetectorView(screen, null);
        screen.setContentView(view);
        // Relies on the camera surface view being the first child of the view's first child; a
        // layout change makes this cast fail.
        surface = (CameraSurfaceView) ((ViewGroup) view.getChildAt(0)).getChildAt(0);
    }

    @After
    public void closeScreen() {
        // The surface goes first, then the view is released; the final run lets the queued camera
        // and main-looper work finish.
        surface.getSurfaceTextureListener().onSurfaceTextureDestroyed(texture);
        view.release();
        // run's loop body runs once before the condition is checked, so even a condition that is
        // always true idles the looper for 20 ms.
        run(() -> true);
        if (server != null) server.stop();
    }

    @Test
    public void initializeReportsTheRefusedLicenceToTheErrorListener() {
        view.setLicenseKey("any-key");
        // With the licence refused, initialize returns false, reports exactly one error and leaves
        // no symbology active.
        assertFalse(view.initialize(DMSDetectorView.All_Image_Symbologies, null, resultListener, errorListener));
        assertEquals(List.of("Invalid_License_Key: " + host.app.getString(R.string.error_dms_invalid_key)), errors);
        assertEquals(0, view.getActiveSymbologies());
    }

    @Test
    public void aFrameHoldingAMarkReachesTheCallersListenerIsOutlinedAndResolved() throws Exception {
        server = BehindLicence.standIn();
        // Licensed state against the session BehindLicence builds for this server; the error
        // listener is in place, so a camera fault would land in errors.
        pastTheLicence(BehindLicence.validSession(server.startSecure(0), BehindLicence.USER, BehindLicence.PASSWORD), errorListener);
        view.setShowImageDetectionLocation(true);
        assertTrue(view.start());
        openCamera();
        // A 200 by 200 mark fits inside the 1280 by 720 frames, and HostCamera paints it black in
        // the middle of each luma plane.
        HostCamera.picture = new AztecWriter().encode(WATERMARK, BarcodeFormat.AZTEC, 200, 200);
        // Each pass streams one more frame, so the loop stops at the first frame whose mark has
        // been read and resolved.
        run(() -> {
            HostCamera.streamFrame();
            return !resolved.isEmpty();
        });
        Payload payload = results.get(0).getPayloads().get(0);
        assertEquals(WATERMARK, payload.getPayloadString());
        assertEquals(BaseReader.ImageSymbology.Image_Talbemex, payload.getSymbology());
        // Exactly one region was outlined when the caller got the result, because
        // setShowImageDetectionLocation(true) was set.
        assertEquals(1, (int) outlines.get(0));
        // the payload the caller returned is resolved by the stand-in
        assertEquals(WATERMARK, resolved.get(0).getPayload().getPayloadString());
        assertEquals("CY-SKU-100", resolved.get(0).getCorrelationKey());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void aCameraErrorWithoutErrorListenerIsShownInTheErrorDialog() throws Exception {
        // No error listener is given here, so a camera error must fall back to the dialog.
        pastTheLicence(ImageReaderTest.validSession(), null);
        openCamera();
        // Uses the manager's trigger directly rather than HostCamera.disconnect, so the
        // disconnected flag stays false and abortCaptures does not throw.
        shadowOf(host.app.getSystemService(CameraManager.class)).triggerDisconnect();
        run(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.error_dis_title_camera_exception), shadowOf(dialog).getTitle().toString());
        assertEquals(CameraHelper.getDescriptionForErrorCode(CameraHelper.CameraError.Error_Camera_Disconnected),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void aNewKeptKbVersionRestartsTheCamera() {
        openCamera();
        // Clears the repeating request, so the wait below passes only when the camera sets a new
        // one.
        HostCamera.reset();
        // Stores a knowledge base whose version, 2.1.0, differs from the default; if the default
        // text lacked "1.0.0", nothing would change and the wait would time out.
        KbStorage.install(KbStorage.getDefaultKb().replace("1.0.0", "2.1.0"));
        run(() -> HostCamera.request != null);
    }

    @Test
    public void theOverlaysFollowANewSize() throws Exception {
        // the crosshairs with a vertical offset of 10 % sit that far below the middle, at any size
        SpinnerView aiming = (SpinnerView) view.aimingView;
        aiming.layout(0, 0, 400, 1000);
        // A 10 % offset on a 1000 pixel height puts the centre at 500 + 100 = 600; at 800 pixels
        // it is 400 + 80 = 480, and x stays at 400 / 2 = 200.
        aiming.onValue(10);
        assertEquals(new RectF(200, 600, 200, 600), centre(aiming));
        aiming.layout(0, 0, 400, 800);
        assertEquals(new RectF(200, 480, 200, 480), centre(aiming));

        // the microphone's wave runs on in one animator through a resize, which stops when cancelled
        View wave = ReflectionHelpers.callConstructor(Class.forName("com.talbemex.dis.internal.views.WaveView").asSubclass(View.class),
                ReflectionHelpers.ClassParameter.from(Context.class, host.app), ReflectionHelpers.ClassParameter.from(AttributeSet.class, null));
        wave.layout(0, 0, 100, 100);
        ReflectionHelpers.callInstanceMethod(wave, "startAnimation");
        Animator first = ReflectionHelpers.getField(wave, "animator");
        // A resize stops the first animator and starts a replacement, so only one animation runs
        // at a time.
        wave.layout(0, 0, 200, 200);
        assertFalse(first.isStarted());
        Animator next = ReflectionHelpers.getField(wave, "animator");
        assertTrue(next.isStarted());
        ReflectionHelpers.callInstanceMethod(wave, "cancelAnimation");
        assertFalse(next.isStarted());
    }

    @Test
    public void aSingleHelpPromptStaysShown() {
        // Test only: help prompts, which only the XML attribute turns on
        ReflectionHelpers.setField(view, "showHelpPrompts", true);
        TextView help = new TextView(host.app);
        ReflectionHelpers.setField(view, "helpTextView", help);
        view.setHelpPromptText(R.string.prompt_focus);
        assertTrue(view.start());
        // Ten seconds of main-looper time pass; a single prompt must keep its text and full
        // opacity throughout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(host.app.getString(R.string.prompt_focus), help.getText().toString());
        assertEquals(1f, help.getAlpha(), 0f);
    }

    /** The centre of the aiming view's crosshairs, as an empty rectangle. */
    private static RectF centre(SpinnerView aiming) {
        // The crosshair path's bounds are reduced to their centre, so the size of the crosshairs
        // plays no part in the comparison.
        RectF bounds = new RectF();
        ReflectionHelpers.<Path>getField(aiming, "path").computeBounds(bounds, true);
        return new RectF(bounds.centerX(), bounds.centerY(), bounds.centerX(), bounds.centerY());
    }

    @Test
    public void theSettingsWatcherEndsWhenStoppedAsItFindsANewVersionWithTheCameraOff() throws Exception {
        CameraSettingsWatcher[] watcher = new CameraSettingsWatcher[1];
        // the camera is off, and the watcher is stopped just as it looks
        watcher[0] = new CameraSettingsWatcher(host.app, new CameraSurfaceView(host.app) {
            @Override
            public boolean isCameraRunning() {
                watcher[0].stop();
                return false;
            }
        });
        // Lets the watcher's thread run before the new version is installed.
        Thread.sleep(500);
        KbStorage.install(KbStorage.getDefaultKb().replace("1.0.0", "2.2.0"));
        Thread thread = ReflectionHelpers.getField(watcher[0], "watcherThread");
        thread.join(5000);
        // Fails if the thread is still running after the five-second join.
        assertFalse(thread.isAlive());
    }

    /** As the screen shows it: the camera view's surface is there, and the camera streams to it. */
    private void openCamera() {
        // The 720 by 1280 size is what a portrait screen reports; the wait needs both a repeating
        // request and the view reporting the camera running.
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 720, 1280);
        run(() -> HostCamera.request != null && surface.isCameraRunning());
    }

    /**
     * Test only: initialize as a build with a valid licence runs it past the check that this build
     * never passes (the view's camera listeners, the caller's result listener, its video reader and
     * resolver on the session).
     */
    private void pastTheLicence(SdkSession session, DISErrorListener errorListener) throws Exception {
        int mask = DMSDetectorView.All_Image_Symbologies;
        // The licence refusal is expected here; the errorListener given, possibly null, is what
        // initialize installs for later camera errors.
        assertFalse(view.initialize(mask, null, resultListener, errorListener));
        // Drops the refusal's error so that tests can assert that no other errors arrived.
        errors.clear();
        CameraHelper camera = ReflectionHelpers.getField(view, "cameraHelper");
        // These are the view's own camera listeners, so frames, errors and regions pass through
        // the view just as they would after a licensed initialize.
        camera.setDataListener(ReflectionHelpers.getField(view, "cameraDataListener"));
        camera.setErrorListener(ReflectionHelpers.getField(view, "cameraErrorListener"));
        camera.setRegionListener(ReflectionHelpers.getField(view, "cameraRegionListener"));
        ReflectionHelpers.setField(view, "disResultListener", resultListener);
        // The reader reports to the view's readerResultListener, which passes results on to the
        // disResultListener set just above.
        ReflectionHelpers.setField(view, "videoReader", VideoCaptureReader.Builder().setSdkSession(session)
                .setSymbologies(mask).setResultListener(ReflectionHelpers.getField(view, "readerResultListener")).build());
        ReflectionHelpers.setField(view, "sdkSession", session);
        // Called only after sdkSession is set; initialized is set last, once all the other state
        // is in place.
        ReflectionHelpers.callInstanceMethod(view, "createResolver");
        ReflectionHelpers.setField(view, "initialized", true);
    }

    /** Runs the main looper, with its clock, and the camera threads until the condition holds. */
    private static void run(BooleanSupplier condition) {
        // Always idles the main looper along with the camera threads, and times out after 10
        // seconds.
        HostCamera.run(condition, true);
    }
}
