package com.torsavia.adcool.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The frame a banner ad is placed in (layouts a6 and main_content). It holds no ad of its own:
 * a loaded banner view is added to it as a child.
 */
public class BannerAdLayout extends FrameLayout {

    public BannerAdLayout(Context context) {
        super(context);
    }

    public BannerAdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
