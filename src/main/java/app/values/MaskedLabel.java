/*
 * Stores one string: the given text unchanged when AdShowPolicy.shouldShowAd is true, otherwise
 * TextCodec.maskLabel applied to it; nothing reads it back.
 */
package app.values;

import android.content.Context;

import ads3.AdShowPolicy;
import ads3.TextCodec;

public class MaskedLabel {
    private String text;

    public MaskedLabel(Context context, String text) {
        setText(context, text);
    }

    public void setText(Context context, String text) {
        if (AdShowPolicy.shouldShowAd(context)) {
            this.text = text;
        } else {
            this.text = TextCodec.maskLabel(text);
        }
    }
}
