/*
 * Draws a white stroked circle centred in the view that grows from nothing to almost half the
 * shorter side and fades as it grows, over and over. onSizeChanged only builds the animator (one
 * that replaces a running one is started), so startAnimation does nothing until the view has been
 * laid out once. On each frame, updateWave stores the radius and a matching alpha, then asks for a
 * redraw; onDraw reads both. The animation is cancelled on detach or through cancelAnimation.
 */
package com.talbemex.dis.internal.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * Draws a circle that repeatedly expands from the center and fades out
 */
class WaveView extends View {

    private final PointF center;
    private float maxRadius;
    private float radius;
    private Animator animator;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xffffffff);
        paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, context.getResources().getDisplayMetrics()));
        paint.setStyle(Paint.Style.STROKE);
        center = new PointF();
    }

    void cancelAnimation() {
        if (animator != null && animator.isStarted()) {
            animator.cancel();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null && animator.isStarted()) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(center.x, center.y, radius, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        center.set(w / 2f, h / 2f);
        // The full stroke width is subtracted so the widest ring stays inside the view; for
        // 200x100 with a 4 px stroke, maxRadius is 50 - 4 = 46.
        maxRadius = Math.min(w, h) / 2f - paint.getStrokeWidth();
        // A new animator is built and stored on every size change. A running one is cancelled
        // first and the new one started in its place; otherwise it is not started here.
        boolean running = this.animator != null && this.animator.isStarted();
        cancelAnimation();
        final ValueAnimator animator = ValueAnimator.ofFloat(0, maxRadius);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                updateWave((float) animation.getAnimatedValue());
            }
        });
        animator.setDuration(2500);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new DecelerateInterpolator());
        this.animator = animator;
        if (running) {
            startAnimation();
        }
    }

    /**
     * Start the animation
     */
    void startAnimation() {
        // The null check covers calls made before the first onSizeChanged, and isStarted keeps a
        // running wave from restarting.
        if (animator != null && !animator.isStarted()) {
            animator.start();
        }
    }

    private void updateWave(float radius) {
        this.radius = radius;
        // Opacity falls with the square of the growth fraction: at half of maxRadius it is 255 -
        // 0.25 * 255, which is 191; at maxRadius it is 0.
        int alpha = (int) (255f - (float) Math.pow(radius / maxRadius, 2) * 255f);
        paint.setAlpha(alpha);
        postInvalidateOnAnimation();
    }
}
