/*
 * Reads four compound drawables from XML attributes and sets them with their intrinsic bounds. The
 * left and right drawables are swapped when the app's locale is right-to-left. The layout
 * direction comes from the application locale, not from the view's own layout direction. Without
 * attributes no drawables are set.
 */
package filemanger.manager.iostudio.manager.view;

import app.res.ResourceIds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.text.TextUtilsCompat;

import filemanger.manager.iostudio.manager.MyApplication;

public class VectorDrawableTextView extends AppCompatTextView {
    public VectorDrawableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyDrawables(context, attrs);
    }

    // Swaps the left and right drawables for right-to-left locales.
    void applyDrawables(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // The indices 0 to 3 point into ResourceIds.vectorDrawableTextViewAttrs, so reordering
            // that array changes which edge each drawable lands on.
            TypedArray styledAttributes = context.obtainStyledAttributes(attrs, ResourceIds.vectorDrawableTextViewAttrs);
            Drawable left = styledAttributes.getDrawable(1);
            Drawable right = styledAttributes.getDrawable(2);
            Drawable bottom = styledAttributes.getDrawable(0);
            Drawable top = styledAttributes.getDrawable(3);
            if (TextUtilsCompat.getLayoutDirectionFromLocale(MyApplication.requireApp().getLocale()) == 1) {
                setCompoundDrawablesWithIntrinsicBounds(right, top, left, bottom);
            } else {
                setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
            }
            // The TypedArray is recycled only after all four drawables have been read.
            styledAttributes.recycle();
        }
    }
}
