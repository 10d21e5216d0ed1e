/*
 * Outlines and fills the regions where reads were found, drawn over a cropped camera image.
 * addReaderResult turns each payload's "ReadRegion" points into a Path rotated by rotationDelta
 * and files it in the barcode list or the other list. It then merges both lists into visiblePaths
 * and invalidates. At draw time a matrix maps the image-space paths onto the canvas.
 * setDetectionGeometry should come before results, since rotationDelta is computed there, and it
 * resets the matrix so the next draw rebuilds it.
 */
package com.talbemex.dis.internal.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.talbemex.dis.DMSDetectorView;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.DataDictionary;
import com.talbemex.dms.readers.ReaderResult;
import com.talbemex.dms.readers.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RegionOverlayView extends View {

    private final Paint borderPaint = new Paint();
    private final Paint fillPaint = new Paint();
    private final List<Path> visiblePaths = new ArrayList<>();
    private final List<Path> barcodePaths = new ArrayList<>();
    private final List<Path> talbemexPaths = new ArrayList<>();
    private final Matrix transform = new Matrix();
    private RectF region;
    private Point imageSize;
    private int imageRotation;
    private int rotationDelta;
    private int displayRotation;

    public RegionOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        setWillNotDraw(false);
        setDisplayConfiguration(DMSDetectorView.ImageDetectionLocationStyle.DEFAULT);
        WindowManager windowManager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        // getRotation returns 0 to 3 for quarter turns, so multiplying by 90 gives degrees.
        displayRotation = windowManager.getDefaultDisplay().getRotation() * 90;
    }

    public void setDetectionGeometry(RectF region, Point imageSize, int imageRotation) {
        // An identity matrix marks the mapping as stale. drawLocations rebuilds it only when it is
        // identity and a region is set.
        transform.reset();
        this.region = region;
        this.imageSize = imageSize;
        this.imageRotation = imageRotation;
        WindowManager windowManager = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE));
        displayRotation = windowManager.getDefaultDisplay().getRotation() * 90;
        rotationDelta = computeRotationDelta();
    }

    public void updateVisiblePaths() {
        // Barcode paths are added first, so other regions are drawn over them.
        visiblePaths.clear();
        visiblePaths.addAll(barcodePaths);
        visiblePaths.addAll(talbemexPaths);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            if (visiblePaths != null) {
                drawLocations(canvas);
            }
            super.onDraw(canvas);

        } catch (Exception e) {
            Log.i("LocationView", "onDraw", e);
        }
    }

    public void setDisplayConfiguration(DMSDetectorView.ImageDetectionLocationStyle style) {
        borderPaint.setColor(style.getBorderColor());
        borderPaint.setStrokeWidth(style.getBorderWidth(getContext()));
        fillPaint.setColor(style.getFillColor());
    }

    private int computeRotationDelta() {
        // The extra 360 keeps the result non-negative. With an image rotation of 90 and a display
        // rotation of 270, the result is (360 - 180) % 360 = 180.
        return (360 + (imageRotation - displayRotation)) % 360;
    }

    public void addReaderResult(ReaderResult result) {

        // A list is cleared only when this result reports that it processed that kind of
        // symbology, so paths from readers that did not run this pass stay on screen.
        boolean clear = false;
        if ((result.getSymbologiesProcessed() & BaseReader.All_Barcode_Readers) != 0) {
            barcodePaths.clear();
            clear = true;
        }
        if ((result.getSymbologiesProcessed() & BaseReader.ImageSymbology.Image_Talbemex.getBitmaskValue()) != 0) {
            talbemexPaths.clear();
            clear = true;
        }
        Map<Payload, List<DataDictionary>> payloads = result.getMetadataForAllPayloads();
        // With no payloads, a redraw is needed only if a list was just emptied.
        if (payloads == null) {
            if (clear) {
                updateVisiblePaths();
            }
            return;
        }

        for (Map.Entry<Payload, List<DataDictionary>> entry : payloads.entrySet()) {
            for (DataDictionary dict : entry.getValue()) {
                Object o = dict.getValue("ReadRegion");
                if (o != null) {
                    // The payload's own symbology bitmask decides the list; anything that fails
                    // the barcode test goes into the other list.
                    boolean isBarcode = (entry.getKey().getSymbology().getBitmaskValue() & BaseReader.All_Barcode_1D_Readers) != 0;
                    // The raw point list is rotated into display orientation before it becomes a
                    // Path, so stored paths are rotated but not yet scaled.
                    @SuppressWarnings("unchecked") Path path = Utility.convertRegionPointsToPath(Utility.applyRotationToPoints((List) o, rotationDelta));
                    if (isBarcode) {
                        barcodePaths.add(path);
                    } else {
                        talbemexPaths.add(path);
                    }
                }
            }
        }

        updateVisiblePaths();
    }

    private void drawLocations(Canvas canvas) {
        try {
            if (visiblePaths != null) {
                // Example: an image of 1920x1080 at rotation 90 with display rotation 0 swaps to
                // 1080x1920. A region of 0.5x0.5 is then 540x960. The matrix translates by -270
                // and -480 and scales by w/540 and h/960. The region is always treated as centred
                // in the image.
                if (transform.isIdentity() && region != null) {
                    boolean imageRotated = imageRotation == 90 || imageRotation == 270;
                    boolean displayRotated = displayRotation == 90 || displayRotation == 270;
                    int w = canvas.getWidth();
                    int h = canvas.getHeight();

                    float imageWidth = imageRotated == displayRotated ? imageSize.x : imageSize.y;
                    float imageHeight = imageRotated == displayRotated ? imageSize.y : imageSize.x;
                    float regionWidth = imageWidth * region.width();
                    float regionHeight = imageHeight * region.height();
                    transform.setTranslate(-((imageWidth - regionWidth) / 2f), -((imageHeight - regionHeight) / 2f));
                    transform.postScale(w / regionWidth, h / regionHeight);
                }

                for (Path path : visiblePaths) {
                    // Transforming into a new Path leaves the stored paths unchanged for later
                    // redraws.
                    Path transformed = new Path();
                    path.transform(transform, transformed);
                    // The fill goes first so the border is drawn on top of it.
                    canvas.drawPath(transformed, fillPaint);
                    canvas.drawPath(transformed, borderPaint);
                }
            }
        } catch (Exception e) {
            Log.i("LocationView", "drawBcLocation", e);
        }
    }
}
