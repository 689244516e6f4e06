/*
 * An edit text that shows its end compound drawable as a clear button only while there is text,
 * and empties the field when a touch is released on that drawable. The drawable is captured once
 * at construction and then swapped in and out on each text change.
 */
package filemanger.manager.iostudio.manager.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class ClearEditText extends androidx.appcompat.widget.AppCompatEditText {
    private Drawable clearIcon;

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initClearIcon();
    }

    private void initClearIcon() {
        // The icon is kept in a field because once it is hidden the end slot returns null and the
        // icon could not be read back.
        clearIcon = getCompoundDrawablesRelative()[2]; // 获取右边的删除图标
        updateClearIcon(getText());
    }

    private void updateClearIcon(CharSequence text) {
        // onTextChanged can run from the superclass constructor before clearIcon is set; the null
        // check makes those early calls do nothing.
        if (clearIcon != null) {
            // 如果输入框有文字，则显示删除图标，否则不显示
            boolean shouldShowClearIcon = text != null && text.length() > 0;
            Drawable[] compoundDrawables = getCompoundDrawablesRelative();
            // The start, top and bottom drawables are passed back unchanged, so only the end slot
            // toggles.
            setCompoundDrawablesRelative(compoundDrawables[0], compoundDrawables[1],
                    shouldShowClearIcon ? clearIcon : null, compoundDrawables[3]);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateClearIcon(text);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float x = event.getX();
            float y = event.getY();

            int drawableRight = getWidth() - getPaddingEnd();
            int drawableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            if (clearIcon == null) {
                return super.onTouchEvent(event);
            }
            // The icon is taken as vertically centred in the content height: with a content height
            // of 48 and an icon of 24 it spans y from 12 to 36. A negative offset from an icon
            // taller than the content is clamped to 0.
            int drawableTop = (drawableHeight - clearIcon.getIntrinsicHeight()) >> 1;
            if (drawableTop < 0) {
                drawableTop = 0;
            }

            boolean isClearDrawableClicked =
                    (x < drawableRight) &&
                            (x > (drawableRight - clearIcon.getIntrinsicWidth())) &&
                            (y > drawableTop) &&
                            (y < (drawableTop + clearIcon.getIntrinsicHeight()));

            if (isClearDrawableClicked) {
                setText(""); // 点击删除图标时清空输入框
            }
        }
        // The event still reaches the superclass, so focus and cursor handling happen even after a
        // clear.
        return super.onTouchEvent(event);
    }
}
