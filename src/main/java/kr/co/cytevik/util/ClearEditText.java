/*
 * Swaps a close icon into the end compound-drawable slot whenever the field is focused and holds
 * text. A released touch on that icon's band empties the field.
 */
package kr.co.cytevik.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

/**
 * 입력값이 있고 포커스를 가진 동안 오른쪽 끝에 지우기 버튼을 보이고, 그 버튼을 누르면 입력값을 비우는 EditText.
 * 호출자가 setOnFocusChangeListener 를 직접 쓰므로 포커스는 onFocusChanged 로 따라간다.
 */
public class ClearEditText extends AppCompatEditText {
    private Drawable clearDrawable;

    public ClearEditText(Context context) {
        super(context);
        init();
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The icon is sized to the text height, and the bounds must be set here because
        // setCompoundDrawablesRelative draws a drawable with the bounds it already has.
        clearDrawable = ContextCompat.getDrawable(getContext(), android.R.drawable.ic_menu_close_clear_cancel);
        int size = (int) getTextSize();
        clearDrawable.setBounds(0, 0, size, size);
        setClearIconVisible(false);
    }

    private void setClearIconVisible(boolean visible) {
        // 초기화 중(super 생성자 안)에 불릴 수 있다
        if (clearDrawable == null) return;
        Drawable[] drawables = getCompoundDrawablesRelative();
        // Only the end slot (index 2) changes; start, top and bottom drawables the layout gave are
        // kept.
        setCompoundDrawablesRelative(drawables[0], drawables[1], visible ? clearDrawable : null, drawables[3]);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, android.graphics.Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        setClearIconVisible(focused && length() > 0);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Uses the new text's length, so typing the first character while focused shows the icon
        // and deleting the last one hides it.
        setClearIconVisible(isFocused() && text.length() > 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable end = getCompoundDrawablesRelative()[2];
        // The hit band is the icon's width inside the end padding: with a 600 px width, 20 px
        // padding and a 48 px icon, an up event at x of 532 or more clears.
        if (end != null && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() >= getWidth() - getPaddingEnd() - end.getBounds().width()) {
            // Emptying the text runs onTextChanged, which hides the icon; returning true keeps the
            // view's own touch handling from seeing this event.
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
