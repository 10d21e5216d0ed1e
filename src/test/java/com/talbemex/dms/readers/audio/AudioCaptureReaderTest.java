package com.talbemex.dms.readers.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.talbemex.capture.audio.AudioService;
import com.talbemex.dms.R;
import com.talbemex.dms.SdkSession;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.image.ImageReaderTest;
import com.talbemex.dms.readers.ReaderResult;
import com.talbemex.dms.readers.ResultListener;

import natives.AudioWatermark;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

/**
 * The audio reader as the detector view drives it: built with the view's listener, started,
 * stopped and released, recording through AudioService from Robolectric's microphone.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCaptureReaderTest {
    /** The detector view's audio symbologies (DMSDetectorView.All_Audio_Symbologies). */
    private static final int AUDIO = 16777216;
    /** Bytes of samples in one buffer handed to the detector (AudioNative's pooled buffers). */
    private static final int DETECTOR_BUFFER = 4096;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Microphone microphone = new Microphone();
    private ServiceController<AudioService> service;
    private AudioCaptureReader reader;

    private final ResultListener listener = new ResultListener() {
        @Override
        public void onReaderResult(ReaderResult result, BaseReader.ResultType resultType) {
        }

        @Override
        public void onError(BaseReader.ReaderError error, BaseReader.ResultType resultType) {
        }
    };

    /**
     * The host: the SDK's content provider keeps the application context, the microphone is
     * allowed and feeds AudioRecord, and binding to the declared AudioService reaches it.
     */
    @Before
    public void host() {
        app.getContentResolver().acquireContentProviderClient("kr.co.cytevik.sdkinitprovider").close();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSourceProvider(audioRecord -> microphone);
        Intent intent = new Intent(app, AudioService.class);
        // Android binds only to a service that the manifest declares
        ComponentName declared = new ComponentName(app, app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        service = Robolectric.buildService(AudioService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, declared, service.get().onBind(intent));
    }

    @After
    public void release() {
        if (reader != null) {
            reader.release();
        }
        if (service != null) service.destroy();
    }

    @Test
    public void theLicenceRefusesEveryKeyAndNoReaderIsBuilt() {
        SdkSession session = SdkSession.Builder().setLicenseKey("any-key").build();
        try {
            AudioCaptureReader.Builder().setSdkSession(session).setSymbologies(AUDIO).setResultListener(listener).build();
            fail("capture reader built without a licence");
        } catch (ReaderException e) {
            assertEquals(app.getString(R.string.error_dms_invalid_key), e.getMessage());
        }
        try {
            AudioReader.Builder().setSdkSession(session).setSymbologies(AUDIO).setSampleRate(16000).setChannelCount(1).build();
            fail("reader built without a licence");
        } catch (ReaderException e) {
            assertEquals(app.getString(R.string.error_dms_invalid_key), e.getMessage());
        }
    }

    @Test
    public void recordedSamplesReachTheDetectorBufferByBufferUntilTheReaderStops() throws Exception {
        reader = AudioCaptureReader.Builder().setSdkSession(ImageReaderTest.validSession()).setSymbologies(AUDIO)
                .setResultListener(listener).setReaderOptions(null).build();
        reader.start();

        for (int i = 1; i <= 3; i++) {
            byte[] samples = samples(i);
            long before = AudioWatermark.bytesReceived();
            microphone.give(samples);
            waitUntil(() -> AudioWatermark.bytesReceived() > before);
            assertEquals(before + DETECTOR_BUFFER, AudioWatermark.bytesReceived());
            assertArrayEquals(samples, AudioWatermark.lastBuffer());
        }

        reader.stop();
        AudioService.AudioServiceClientBinder binder = (AudioService.AudioServiceClientBinder) service.get().onBind(null);
        waitUntil(() -> "State_STOPPED".equals(String.valueOf(binder.getAudioState())));
        long before = AudioWatermark.bytesReceived();
        microphone.give(samples(4));
        Thread.sleep(500);
        assertEquals(DETECTOR_BUFFER, microphone.unread());
        assertEquals(before, AudioWatermark.bytesReceived());
    }

    @Test
    public void aSecondReaderStartedOnTheStoppedRecorderRecordsAndStops() throws Exception {
        reader = AudioCaptureReader.Builder().setSdkSession(ImageReaderTest.validSession()).setSymbologies(AUDIO)
                .setResultListener(listener).build();
        AudioService.AudioServiceClientBinder binder = (AudioService.AudioServiceClientBinder) service.get().onBind(null);
        reader.start();
        waitUntil(() -> "State_RECORDING".equals(String.valueOf(binder.getAudioState())));
        reader.stop();
        waitUntil(() -> "State_STOPPED".equals(String.valueOf(binder.getAudioState())));

        AudioCaptureReader second = AudioCaptureReader.Builder().setSdkSession(ImageReaderTest.validSession())
                .setSymbologies(AUDIO).setResultListener(listener).build();
        try {
            second.start();
            waitUntil(() -> "State_RECORDING".equals(String.valueOf(binder.getAudioState())));
            second.stop();
            waitUntil(() -> "State_STOPPED".equals(String.valueOf(binder.getAudioState())));
        } finally {
            second.release();
        }
    }

    @Test
    public void aReaderReleasedBeforeTheServiceConnectedLeavesItUnbound() throws Exception {
        reader = AudioCaptureReader.Builder().setSdkSession(ImageReaderTest.validSession()).setSymbologies(AUDIO)
                .setResultListener(listener).build();
        reader.start();
        reader.release();
        reader = null;
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        // the host still delivers the connection that unbinding drops on a device: its recording ends here
        shadowOf(Looper.getMainLooper()).idle();
        ((AudioService.AudioServiceClientBinder) service.get().onBind(null)).release();
    }

    /** One detector buffer of 16-bit samples, different for each n. */
    private static byte[] samples(int n) {
        byte[] samples = new byte[DETECTOR_BUFFER];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (byte) (i * n + n);
        }
        return samples;
    }

    /** Runs the main looper (service connections, results) until the condition holds. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The microphone behind Robolectric's AudioRecord: a read takes the samples given so far, up to
     * the size asked, and writes them at the buffer's start as the device does; with none given it
     * waits a little and reads nothing.
     */
    private static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final ByteBuffer given = ByteBuffer.allocate(1 << 16);

        synchronized void give(byte[] samples) {
            given.put(samples);
            notifyAll();
        }

        synchronized int unread() {
            return given.position();
        }

        @Override
        public synchronized int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
            try {
                if (given.position() == 0) wait(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            given.flip();
            byte[] read = new byte[Math.min(sizeInBytes, given.remaining())];
            given.get(read);
            given.compact();
            ((ByteBuffer) buffer.duplicate().clear()).put(read);
            return read.length;
        }
    }
}
