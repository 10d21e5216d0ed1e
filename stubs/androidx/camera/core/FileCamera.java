/*
 * Stand-in for the camera device behind CameraX, which this host lacks. Its frames are pictures
 * read from files named by the system property camera.frames (comma-separated paths), shown in
 * turn, over and over, while the lifecycle owner it is bound to is started. Each frame reaches the
 * ImageAnalysis analyzer as a YUV_420_888 android.media.Image and as a bitmap. Torch, zoom and the
 * last focus point are kept as state.
 */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.media.Image;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class FileCamera implements Camera, CameraControl, CameraInfo {
    public static final String FRAMES_PROPERTY = "camera.frames";
    static final float MAX_ZOOM_RATIO = 10f;
    private static final long FRAME_INTERVAL_MS = 100;

    private final LifecycleOwner owner;
    private final List<ImageAnalysis> analyses = new ArrayList<>();
    private final MutableLiveData<Integer> torchState = new MutableLiveData<>(0);
    private final MutableLiveData<ZoomState> zoomState = new MutableLiveData<>(new ZoomState(1f, MAX_ZOOM_RATIO));
    private volatile FocusMeteringAction focusAction;
    private final LifecycleEventObserver lifecycleObserver = (source, event) -> {
        if (event == Lifecycle.Event.ON_START) {
            startFrames();
        } else if (event == Lifecycle.Event.ON_STOP) {
            stopFrames();
        }
    };
    private Thread frameThread;

    public FileCamera(LifecycleOwner owner, UseCase... useCases) {
        this.owner = owner;
        for (UseCase useCase : useCases) {
            if (useCase instanceof ImageAnalysis) analyses.add((ImageAnalysis) useCase);
        }
        // Observing replays the events up to the owner's current state, so a started owner starts the frames.
        owner.getLifecycle().addObserver(lifecycleObserver);
    }

    /** Unbinds: no more frames, and the owner is no longer watched. */
    public void close() {
        owner.getLifecycle().removeObserver(lifecycleObserver);
        stopFrames();
    }

    public FocusMeteringAction getFocusMeteringAction() {
        return focusAction;
    }

    @Override
    public CameraControl getCameraControl() {
        return this;
    }

    @Override
    public CameraInfo getCameraInfo() {
        return this;
    }

    @Override
    public boolean hasFlashUnit() {
        return true;
    }

    @Override
    public LiveData<Integer> getTorchState() {
        return torchState;
    }

    @Override
    public LiveData<ZoomState> getZoomState() {
        return zoomState;
    }

    @Override
    public void enableTorch(boolean torch) {
        set(torchState, torch ? 1 : 0);
    }

    @Override
    public void setZoomRatio(float ratio) {
        set(zoomState, new ZoomState(Math.max(1f, Math.min(ratio, MAX_ZOOM_RATIO)), MAX_ZOOM_RATIO));
    }

    @Override
    public void startFocusAndMetering(FocusMeteringAction action) {
        focusAction = action;
    }

    private static <T> void set(MutableLiveData<T> data, T value) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            data.setValue(value);
        } else {
            data.postValue(value);
        }
    }

    private synchronized void startFrames() {
        if (frameThread != null || analyses.isEmpty()) return;
        String setting = System.getProperty(FRAMES_PROPERTY, "");
        List<Bitmap> pictures = new ArrayList<>();
        for (String path : setting.split(",")) {
            Bitmap picture = path.trim().isEmpty() ? null : BitmapFactory.decodeFile(path.trim());
            if (picture != null) pictures.add(picture);
        }
        if (pictures.isEmpty()) return;
        frameThread = new Thread(() -> feed(pictures), "FileCamera");
        frameThread.setDaemon(true);
        frameThread.start();
    }

    private synchronized void stopFrames() {
        if (frameThread != null) {
            frameThread.interrupt();
            frameThread = null;
        }
    }

    private void feed(List<Bitmap> pictures) {
        Frame[] lastFrames = new Frame[analyses.size()];
        try {
            for (int i = 0; !Thread.currentThread().isInterrupted(); i = (i + 1) % pictures.size()) {
                for (int a = 0; a < analyses.size(); a++) {
                    ImageAnalysis analysis = analyses.get(a);
                    ImageAnalysis.Analyzer analyzer;
                    Executor executor;
                    synchronized (analysis) {
                        analyzer = analysis.analyzer;
                        executor = analysis.executor;
                    }
                    if (analyzer == null || (lastFrames[a] != null && !lastFrames[a].closed)) continue;
                    Frame frame = new Frame(pictures.get(i));
                    lastFrames[a] = frame;
                    executor.execute(() -> analyzer.analyze(frame));
                }
                Thread.sleep(FRAME_INTERVAL_MS);
            }
        } catch (InterruptedException | RejectedExecutionException e) {
            // unbound, stopped, or the analyzer's executor was shut down
        }
    }

    /** One frame: the picture as a bitmap and as a planar YUV_420_888 image (BT.601). */
    private static final class Frame implements ImageProxy, ImageInfo {
        private final Bitmap bitmap;
        private final FrameImage image;
        volatile boolean closed;

        Frame(Bitmap bitmap) {
            this.bitmap = bitmap;
            this.image = new FrameImage(bitmap);
        }

        @Override
        public Image getImage() {
            return image;
        }

        @Override
        public Bitmap toBitmap() {
            return bitmap;
        }

        @Override
        public ImageInfo getImageInfo() {
            return this;
        }

        @Override
        public int getRotationDegrees() {
            return 0;
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    private static final class FrameImage extends Image {
        private final int width;
        private final int height;
        private final long timestamp = System.nanoTime();
        private final Plane[] planes;

        FrameImage(Bitmap bitmap) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            int chromaWidth = (width + 1) / 2;
            int chromaHeight = (height + 1) / 2;
            int[] argb = new int[width * height];
            bitmap.getPixels(argb, 0, width, 0, 0, width, height);
            byte[] y = new byte[width * height];
            byte[] u = new byte[chromaWidth * chromaHeight];
            byte[] v = new byte[chromaWidth * chromaHeight];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int c = argb[row * width + col];
                    int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                    y[row * width + col] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                    if (row % 2 == 0 && col % 2 == 0) {
                        int k = (row / 2) * chromaWidth + col / 2;
                        u[k] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                        v[k] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    }
                }
            }
            planes = new Plane[]{new FramePlane(y, width), new FramePlane(u, chromaWidth), new FramePlane(v, chromaWidth)};
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
        }
    }

    private static final class FramePlane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;

        FramePlane(byte[] data, int rowStride) {
            this.buffer = ByteBuffer.allocateDirect(data.length);
            this.buffer.put(data).rewind();
            this.rowStride = rowStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return 1;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
