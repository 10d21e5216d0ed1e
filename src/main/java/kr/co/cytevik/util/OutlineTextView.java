/*
 * Paints the text twice per frame with the view's own paint, first as a thick stroke in the
 * outline colour and then as a fill in the current text colour.
 */
package kr.co.cytevik.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * 글자 둘레에 외곽선을 그리는 TextView: 외곽선 색의 획으로 한 번, 원래 색의 채움으로 한 번 그린다.
 */
public class OutlineTextView extends AppCompatTextView {
    private static final int OUTLINE_COLOR = Color.BLACK;
    private static final float OUTLINE_WIDTH_DP = 2f;
    private boolean drawingOutline = false;

    public OutlineTextView(Context context) {
        super(context);
    }

    public OutlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OutlineTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int textColor = getCurrentTextColor();
        Paint paint = getPaint();

        // 그리는 동안 바꾸는 글자색이 다시 그리기를 부르지 않게 한다
        drawingOutline = true;
        paint.setStyle(Paint.Style.STROKE);
        // Converts the outline width from dp to pixels, so on a density of 3.0 the stroke is 6 px
        // wide.
        paint.setStrokeWidth(OUTLINE_WIDTH_DP * getResources().getDisplayMetrics().density);
        // The stroke pass takes its colour from setTextColor, which also updates the paint that
        // super.onDraw uses.
        setTextColor(OUTLINE_COLOR);
        super.onDraw(canvas);

        paint.setStyle(Paint.Style.FILL);
        // The original colour is restored before the fill pass, so the glyphs keep their colour
        // and only the stroke's outer half shows as outline.
        setTextColor(textColor);
        drawingOutline = false;
        super.onDraw(canvas);
    }

    @Override
    public void invalidate() {
        // Other invalidate overloads are not intercepted; only this no-argument call is skipped
        // while the outline is being drawn.
        if (!drawingOutline) super.invalidate();
    }
}
