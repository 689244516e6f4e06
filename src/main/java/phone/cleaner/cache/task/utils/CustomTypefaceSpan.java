/*
 * Span that applies one fixed Typeface whenever text is measured and whenever it is drawn, so
 * measured widths match the rendered glyphs.
 */
package phone.cleaner.cache.task.utils;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typeface typeface;

    public CustomTypefaceSpan(String family, Typeface type) {
        super(family);
        typeface = type;
    }

    // Sets the typeface, faking bold or italic where the paint had a style the new typeface lacks.
    private static void applyTypeface(Paint p, Typeface tf) {
        Typeface oldTf = p.getTypeface();
        // A paint with no typeface counts as plain style, so nothing gets faked.
        int oldStyle = oldTf == null ? 0 : oldTf.getStyle();
        // These are the style bits the old typeface had but the new one lacks; for example, old
        // BOLD_ITALIC (3) and new BOLD (1) give 2, so only italic is faked.
        int toTurnOn = oldStyle & (~tf.getStyle());
        if ((toTurnOn & Typeface.BOLD) != 0) {
            p.setFakeBoldText(true);
        }

        if ((toTurnOn & Typeface.ITALIC) != 0) {
            p.setTextSkewX(-0.25f);
        }
        p.setTypeface(tf);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyTypeface(ds, typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint, typeface);
    }

}
