package com.talbemex.dms.readers.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Point;
import android.media.Image;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.pdf417.PDF417Writer;
import com.talbemex.capture.camera.HelperCaptureFormat;
import com.talbemex.capture.camera.ImageData;
import com.talbemex.dis.DMSDetectorView;
import com.talbemex.dms.BehindLicence;
import com.talbemex.dms.R;
import com.talbemex.dms.SdkSession;
import com.talbemex.dms.internal.FrameBufferPool;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ImageFrame;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import scan.scheduler.ScanScheduler;

/**
 * The scan screen's use of the SDK: session, reader, camera frames, payloads.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageReaderTest {
    /** The scan screen's symbology mask: Talbemex plus all barcodes. */
    private static final int APP_MASK = BaseReader.buildSymbologyMask(BaseReader.ImageSymbology.Image_Talbemex) | 0x13ff1;
    private static final String WATERMARK = "GC41.KE.WOM1.v7.00000000003039";

    private ImageReader reader;

    /** The host creates the SDK's content provider, which keeps the application context. */
    @Before
    public void startProvider() {
        RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient("kr.co.cytevik.sdkinitprovider").close();
    }

    @After
    public void release() {
        if (reader != null) {
            reader.release();
        }
    }

    @Test
    public void theLicenceRefusesEveryKeyAndTheReaderIsNotBuilt() {
        for (SdkSession session : new SdkSession[]{SdkSession.Builder().setLicenseKey("any-key").build(), SdkSession.Builder().build()}) {
            try {
                ImageReader.Builder().setSdkSession(session).setSymbologies(APP_MASK)
                        .setDetectionStrategy(BaseReader.ImageDetectionType.Default, true).build();
                fail("reader built without a licence");
            } catch (ReaderException e) {
                assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_dms_invalid_key), e.getMessage());
            }
        }
    }

    @Test
    public void theBuilderRefusesAMissingDetectionTypeOrTalbemexSymbology() throws Exception {
        assertBuildFails(ImageReader.Builder().setSdkSession(validSession()).setSymbologies(APP_MASK),
                R.string.error_dms_reader_missing_detection_type);
        assertBuildFails(ImageReader.Builder().setSdkSession(validSession()).setSymbologies(0x13ff0)
                .setDetectionStrategy(BaseReader.ImageDetectionType.Default, true), R.string.error_dms_reader_image_talbemex_required);
    }

    @Test
    public void aWatermarkIsNewOnceAndNotWhenTheFrameComesAgain() throws Exception {
        reader = appReader();
        ImageData frame = ImageData.attachToImage(frame(new AztecWriter().encode(WATERMARK, BarcodeFormat.AZTEC, 160, 160)));

        Payload payload = reader.processImageFrame(frame).getNewPayloads().get(0);
        assertEquals(BaseReader.ImageSymbology.Image_Talbemex, payload.getSymbology());
        assertEquals(WATERMARK, payload.getPayloadString());
        assertEquals(WATERMARK, payload.getRepresentation(Payload.BasicRepresentation.Image_Talbemex));

        // the same frame again and again: the scheduler lets the reader read some of them, and
        // the watermark is found each time but is never new again
        int reads = 0;
        for (int i = 0; i < 8; i++) {
            ReaderResult result = reader.processImageFrame(frame);
            if (result.getPayloads() != null && result.getPayloads().contains(payload)) reads++;
            assertFalse(result.getNewPayloads() != null && result.getNewPayloads().contains(payload));
        }
        assertTrue(reads > 0);
    }

    @Test
    public void theSchedulerKeepsOnlyTheLastSecondsOfItsHistory() throws Exception {
        reader = appReader();
        ImageData frame = ImageData.attachToImage(frame(new EAN13Writer().encode("4006381333931", BarcodeFormat.EAN_13, 240, 80)));
        // frames read for some seconds while the scheduler samples its readers each second; its
        // history (test-only reflection) keeps only the last five seconds of samples
        List<?> samples = ReflectionHelpers.getField(ReflectionHelpers.getField(ScanScheduler.getInstance(), "history"), "samples");
        for (long end = System.currentTimeMillis() + 8500; System.currentTimeMillis() < end; Thread.sleep(50)) {
            reader.processImageFrame(frame);
        }
        assertTrue(samples.size() <= 6);
    }

    @Test
    public void aBarcodeGivesItsSymbologyAndValue() throws Exception {
        reader = appReader();
        Payload payload = firstNew(new EAN13Writer().encode("4006381333931", BarcodeFormat.EAN_13, 240, 80));
        assertEquals(BaseReader.ImageSymbology.Image_1D_EAN13, payload.getSymbology());
        assertEquals("EAN-13", payload.getSymbology().getName());
        assertEquals("Barcode.EAN13.1D.v1.4006381333931", payload.getPayloadString());
        assertEquals("4006381333931", payload.getRepresentation(Payload.BasicRepresentation.EAN_13));
    }

    @Test
    public void aWatermarkGivesTheProductDataItCarriesAndNoneWithout() throws Exception {
        reader = appReader();
        Payload payload = firstNew(new AztecWriter().encode("GC41.KE.WOM1.v7.075BCD17 (01)98809570319995(10)B01(91)0000012345", BarcodeFormat.AZTEC, 160, 160));
        assertEquals("GC41.KE.WOM1.v7.075BCD17", payload.getPayloadString());
        assertEquals(Map.of("01", "98809570319995", "10", "B01", "91", "0000012345"), payload.getGS1Data());
        assertEquals("98809570319995", payload.getRepresentation(Payload.BasicRepresentation.GTIN_14));
        assertEquals("(01)98809570319995(10)B01(91)0000012345", payload.getRepresentation(Payload.BasicRepresentation.GS1_Formatted_List));

        payload = firstNew(new AztecWriter().encode("GC41.KE.WOM1.v7.075BCD15", BarcodeFormat.AZTEC, 160, 160));
        assertTrue(payload.getGS1Data().isEmpty());
        assertNull(payload.getRepresentation(Payload.BasicRepresentation.GTIN_14));
    }

    @Test
    public void theAllImageMasksReadAPdf417() throws Exception {
        for (int mask : new int[]{BaseReader.All_Image_Readers, DMSDetectorView.All_Image_Symbologies}) {
            reader = ImageReader.Builder().setSdkSession(validSession()).setSymbologies(mask)
                    .setDetectionStrategy(BaseReader.ImageDetectionType.Default, true).build();
            assertEquals(BaseReader.ImageSymbology.Image_PDF417, firstNew(new PDF417Writer().encode("CY-4006381", BarcodeFormat.PDF_417, 240, 90)).getSymbology());
            reader.release();
        }
    }

    @Test
    public void anIdleFrameReusedForASmallerImageTakesItsSize() {
        FrameBufferPool pool = FrameBufferPool.getInstance();
        pool.clear();
        pool.acquireFrame(1, new ImageData(new byte[64 * 48 * 3 / 2], 64, 48, 64, HelperCaptureFormat.YUV420, false));
        pool.releaseFrame(1);
        ImageFrame frame = pool.acquireFrame(2, new ImageData(new byte[32 * 24 * 3 / 2], 32, 24, 32, HelperCaptureFormat.YUV420, false));
        assertEquals(new Point(32, 24), frame.getImageDimensions());
        assertEquals(32, frame.getImageBuffer()[0].mRowStride);
        // and so does the frame kept for a frame number asked for again
        assertEquals(new Point(16, 12), pool.acquireFrame(2, new ImageData(new byte[16 * 12 * 3 / 2], 16, 12, 16, HelperCaptureFormat.YUV420, false)).getImageDimensions());
        pool.clear();
    }

    /** The first new payload the reader finds in frames of the code. */
    private Payload firstNew(BitMatrix code) throws Exception {
        ImageData frame = ImageData.attachToImage(frame(code));
        List<Payload> payloads = null;
        for (int i = 0; i < 8 && payloads == null; i++) {
            payloads = reader.processImageFrame(frame).getNewPayloads();
        }
        return payloads.get(0);
    }

    private static void assertBuildFails(ImageReader.Builder builder, int message) {
        try {
            builder.build();
            fail("reader built");
        } catch (ReaderException e) {
            assertEquals(RuntimeEnvironment.getApplication().getString(message), e.getMessage());
        }
    }

    private static ImageReader appReader() throws Exception {
        return ImageReader.Builder().setSdkSession(validSession()).setSymbologies(APP_MASK)
                .setDetectionStrategy(BaseReader.ImageDetectionType.Default, true).build();
    }

    /**
     * Test only: a session as the licence check would leave it for a valid key, which this build
     * never accepts.
     */
    public static SdkSession validSession() throws Exception {
        return BehindLicence.validSession("test-server", "", null);
    }

    /** A camera frame (YUV_420_888, three planes) showing the code black on white. */
    public static Image frame(BitMatrix code) {
        final int width = 320, height = 240;
        final ByteBuffer y = ByteBuffer.allocateDirect(width * height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int x = col - (width - code.getWidth()) / 2, yy = row - (height - code.getHeight()) / 2;
                boolean black = x >= 0 && yy >= 0 && x < code.getWidth() && yy < code.getHeight() && code.get(x, yy);
                y.put((byte) (black ? 0 : 255));
            }
        }
        final Image.Plane[] planes = {plane(y, width), plane(chroma(width, height), width / 2), plane(chroma(width, height), width / 2)};
        return new Image() {
            @Override public int getFormat() { return android.graphics.ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return planes; }
            @Override public void close() { }
        };
    }

    private static ByteBuffer chroma(int width, int height) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height / 4);
        while (buffer.hasRemaining()) {
            buffer.put((byte) 128);
        }
        return buffer;
    }

    private static Image.Plane plane(final ByteBuffer buffer, final int rowStride) {
        buffer.rewind();
        return new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return 1; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        };
    }
}
