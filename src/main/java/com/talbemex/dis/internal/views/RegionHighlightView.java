/*
 * Dims everything outside a region of interest. The view has a black background at a reduced view
 * alpha, and onDraw clears a rounded rectangle over the region. setRegion stores the fractional
 * region, converts it to pixels with the current size and decides whether to show the dimming;
 * onLayout recomputes the pixel rectangle after size changes. A region covering the whole view
 * (0,0,1,1) means nothing is dimmed and the alpha is 0.
 */
package com.talbemex.dis.internal.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * View to darken the underlying view except for the region of interest
 */
public class RegionHighlightView extends View{

    private RectF regionFraction;
    private RectF targetRect;
    private boolean visible;
    private float cornerRadius;
    private Paint clearPaint;
    /**
     * The view alpha used while a region is shown; setRegionAlpha changes it.
     */
    private float maxAlpha = 0.4f;

    public RegionHighlightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private void updateTargetRect() {
        int w = getWidth();
        int h = getHeight();
        // Fractions become pixels; with a width of 1000 and a left fraction of 0.25, left is 250.
        targetRect.left = w * regionFraction.left;
        targetRect.top = h * regionFraction.top;
        targetRect.right = w * regionFraction.right;
        targetRect.bottom = h * regionFraction.bottom;
    }

    private void setup() {
        // The corner radius is 16 dp in pixels.
        cornerRadius = getContext().getResources().getDisplayMetrics().density * 16.0f;
        clearPaint = new Paint();
        clearPaint.setColor(0);
        clearPaint.setAlpha(0);
        // CLEAR makes the pixels inside the drawn shape transparent, cutting the region out of the
        // black background.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        targetRect = new RectF();
        regionFraction = new RectF(0f, 0f, 1f, 1f);
        setBackgroundColor(0xff000000);
        this.setAlpha(0f);
        visible = false;
    }

    private void updateVisibility() {
        // A region of 0.8 by 1.0 turns dimming on. Only a region of at least full width and full
        // height turns it off.
        visible = regionFraction.width() < 1.0f || regionFraction.height() < 1.0f;
        this.setAlpha(visible ? maxAlpha : 0f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (visible) {
            canvas.drawRoundRect(targetRect, cornerRadius, cornerRadius, clearPaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateTargetRect();
    }

    /**
     * Sets the normalized (0 to 1 ) fractional region of interest
     * @param regionFraction rect for region of interest.  The background will get set to alpha 0 in this region
     */
    public void setRegion(RectF regionFraction) {
        this.regionFraction = regionFraction;
        updateTargetRect();
        updateVisibility();
        invalidate();
    }

    /**
     * @param alpha max alpha in range 0-1 for the range outside the region of interest
     */
    public void setRegionAlpha(float alpha) {
        // Alpha takes effect at once while a region is shown and is kept for later when none is.
        maxAlpha = alpha;
        updateVisibility();
    }
}
