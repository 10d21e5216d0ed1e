/*
 * Draws four short strokes in a cross around a centre point, with a gap left in the middle. The
 * centre is given as fractions of the view's size. setOffset, onValue and onLayout all end in
 * updatePath, which rebuilds the paint and the path from the current size and offsets and then
 * invalidates, so onDraw only strokes the stored path. onValue receives integer positions from a
 * ProgressNotifier.
 */
package com.talbemex.dis.internal.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;

import com.talbemex.dms.R;

import app.listener.ValueListener;

/**
 * Spinner View
 * <p>Draws four short lines around a movable center point</p>
 */
public class SpinnerView extends View implements ValueListener{

    private Path path;
    private float offsetX = 0f;
    private float offsetY = 0f;
    private float progressFraction = 0f;
    private int color;
    private int spinnerHeight;
    private int spinnerWidth;
    private final Paint paint = new Paint();

    public SpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
     path = new Path();
     color = context.getResources().getColor(R.color.dis_spinner);
    }

    /**
     * Sets normalized (0 to 1.0) x and y offsets of the center
     * @param x x offset
     * @param y y offset
     */
    public void setOffset(float x, float y) {
        this.offsetX = x;
        this.offsetY = y;
        updatePath();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.OVERLAY);
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            int measuredWidth = right - left;
            int measuredHeight = bottom - top;
            // If half a dimension truncates to 0 (a size of 0 or 1), the right or top coordinate
            // is used instead. An odd size loses a pixel: 301 gives 150, so the stored size is
            // 300.
            measuredWidth = measuredWidth / 2 == 0 ? right : measuredWidth / 2;
            measuredHeight = measuredHeight / 2 == 0 ? top : measuredHeight / 2;
            this.spinnerWidth = measuredWidth * 2;
            this.spinnerHeight = measuredHeight * 2;
            //If we have a fraction specified, set it on size change
            if (progressFraction != 0f) {
                this.offsetY = 0.5f + progressFraction;
            }
            updatePath();
        }
    }

    @Override
    public void onValue(int position) {
        // A position is a percent of the height from the middle: 10 gives a fraction of 0.1, and
        // the centre is set on the middle of the width and 0.1 of the height below the middle.
        this.progressFraction = position / 100.0f;
        this.offsetX = 0.5f;
        this.offsetY = 0.5f + progressFraction;
        updatePath();
    }

    private void updatePath() {
        // The stroke is 2 dp rounded to whole pixels. At density 2.625 that is 5.25 + 0.5,
        // truncated to 5 px.
        int lineWidth = (int) (getContext().getResources().getDisplayMetrics().density * 2.0f + 0.5f);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineWidth);

        int w = this.getWidth();
        int h = this.getHeight();

        // Offsets are fractions of the current view size. Before layout, getWidth and getHeight
        // are 0, so every point falls on the origin.
        int offX = (int)(w * this.offsetX);
        int offY = (int)(h * this.offsetY);

        int size = Math.min(w, h);
        // s1 uses integer division and s2 does not. For size 100, s1 is 8 and s2 is 10, so each
        // stroke runs from 8 to 18 px from the centre.
        float s1 = size / 12;
        float s2 = size / 10.0f;

        this.path = new Path();

        // The vertical pair goes above and below the centre, and the horizontal pair left and
        // right. moveTo keeps the four strokes separate.
        this.path.moveTo(offX, offY - s1);
        this.path.lineTo(offX, offY - s1 - s2);
        this.path.moveTo(offX, offY + s1);
        this.path.lineTo(offX, offY + s1 + s2);

        this.path.moveTo(offX - s1, offY);
        this.path.lineTo(offX - s1 - s2, offY);
        this.path.moveTo(offX + s1, offY);
        this.path.lineTo(offX + s1 + s2, offY);

        this.invalidate();
    }
}
