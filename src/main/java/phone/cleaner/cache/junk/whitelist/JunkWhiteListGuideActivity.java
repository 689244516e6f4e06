/*
 * Shows the junk whitelist guide: a screen inflated from a two-image binding whose top guide line
 * is passed, with the status bar height, to ToolbarUtils.fitStatusBar, and whose left image closes
 * it. Companion.start opens it from any Context, and wiring the close button also clears the
 * stored guide-needed flag so code checking it treats the guide as shown.
 */
package phone.cleaner.cache.junk.whitelist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.res.BaseActivity;

import kotlin.Unit;

import app.util.DimenUtils;
import utils.ToolbarUtils;
import view.click.ViewUtilsKt;

import kotlin.jvm.internal.Intrinsics;

import viewbinding.DualImageBinding;

import kotlin.jvm.functions.Function1;

import settings.GuideSettings;

public final class JunkWhiteListGuideActivity extends BaseActivity {
    /**
     * Single instance through which callers launch the screen; its constructor is private.
     */
    public static final JunkWhiteListGuideActivity.Companion companion = new JunkWhiteListGuideActivity.Companion();
    /**
     * Set in onCreate before setupCloseButton runs; reading it earlier throws an
     * uninitialized-property exception.
     */
    private DualImageBinding binding;

    private final void setupCloseButton() {
        DualImageBinding binding = this.binding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewbinding");
            binding = null;
        }

        ViewUtilsKt.clickWithTrigger(binding.leftImage, 600L, new Function1() {
            @Override
            public Object invoke(Object it) {
                Intrinsics.checkNotNullParameter(it, "it");
                finish();
                return Unit.INSTANCE;
            }
        });
        // The flag is cleared when the close button is wired, that is as soon as the screen is
        // created, not when it is closed.
        GuideSettings settings = GuideSettings.INSTANCE;
        if (settings.isGuideNeeded()) {
            settings.setGuideNeeded(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DualImageBinding inflated = DualImageBinding.inflate(this.getLayoutInflater());
        Intrinsics.checkNotNullExpressionValue(inflated, "inflate(layoutInflater)");
        this.binding = inflated;
        DualImageBinding binding = this.binding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewbinding");
            binding = null;
        }

        this.setContentView(binding.getRoot());
        binding = this.binding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewbinding");
            binding = null;
        }

        View topGuideLine = binding.topGuideLine;
        Intrinsics.checkNotNullExpressionValue(topGuideLine, "viewbinding.topGuideLine");
        ToolbarUtils.fitStatusBar(topGuideLine, DimenUtils.getStatusBarHeight(this));
        this.setupCloseButton();
    }

    /**
     * 内部伴生对象类
     *
     */
    public static final class Companion {
        private Companion() {
        }

        public final void start(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intent intent = new Intent(context, JunkWhiteListGuideActivity.class);
            // The new-task flag lets start be called with a non-Activity context such as an
            // application context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
