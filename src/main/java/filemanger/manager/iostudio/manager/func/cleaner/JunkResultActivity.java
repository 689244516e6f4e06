/*
 * Shows the outcome of a junk clean, either at once or after a loading state that ends when a
 * CleanDoneEvent arrives. onCreate inflates the binding, draws the content under a transparent
 * status bar, sets up a white toolbar and registers with the default EventBus; onDestroy
 * unregisters. A cleanSize extra of 0 renders the result immediately from the titleId extra. A
 * non-zero size starts the loading view and a looping icon bob until onShowResult calls
 * updateResultView, which hides the loading views, fills the title and summary, and pops in the
 * footer.
 */
package filemanger.manager.iostudio.manager.func.cleaner;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import app.binding.JunkCleanBinding;
import app.util.DimenUtils;
import app.util.ThemeManager;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.ThemedActivity;

import files.fileexplorer.filemanager.R;

import format2.CommonUtils;

import java.util.Arrays;

import event.CleanDoneEvent;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class JunkResultActivity extends ThemedActivity {

    /**
     * Set once in onCreate. Every read below checks it and throws
     * UninitializedPropertyAccessException if it is still null, so a read before onCreate fails
     * rather than yielding null.
     */
    private JunkCleanBinding binding;

    /**
     * Can run more than once: onCreate calls it on the zero-size path, and a later CleanDoneEvent
     * calls it again, which re-applies the same texts and replays the footer animation.
     */
    private final void updateResultView() {
        JunkCleanBinding junkCleanBinding = this.binding;
        JunkCleanBinding junkCleanBinding2 = null;
        // The throw helper never returns, so the null assignment after it cannot run; the same
        // pattern repeats for every binding read in this class.
        if (junkCleanBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            junkCleanBinding = null;
        }
        // Pointing the group at these two ids before hiding it means that setting the group GONE
        // hides both of those views together.
        junkCleanBinding.loadingGroup.setReferencedIds(new int[]{R.id.np, R.id.p1});
        JunkCleanBinding junkCleanBinding3 = this.binding;
        if (junkCleanBinding3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            junkCleanBinding3 = null;
        }
        View view = junkCleanBinding3.loadingGroup;
        Intrinsics.checkNotNullExpressionValue(view, "loadingGroup");
        view.setVisibility(View.GONE);
        // Zero, which is also the default when the extra is absent, leaves no size to report, so
        // the summary is picked from the titleId extra instead.
        long longExtra = getIntent().getLongExtra("cleanSize", 0L);
        if (longExtra == 0) {
            int intExtra = getIntent().getIntExtra("titleId", R.string.ji);
            // Three cases: cs gets b7, fx gets two strings joined by a newline, and any other id,
            // including the ji default, gets nl.
            if (intExtra == R.string.cs) {
                JunkCleanBinding junkCleanBinding4 = this.binding;
                if (junkCleanBinding4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    junkCleanBinding4 = null;
                }
                junkCleanBinding4.summaryText.setText(R.string.b7);
            } else if (intExtra != R.string.fx) {
                JunkCleanBinding junkCleanBinding5 = this.binding;
                if (junkCleanBinding5 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    junkCleanBinding5 = null;
                }
                junkCleanBinding5.summaryText.setText(getString(R.string.nl));
            } else {
                JunkCleanBinding junkCleanBinding6 = this.binding;
                if (junkCleanBinding6 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    junkCleanBinding6 = null;
                }
                TextView textView = junkCleanBinding6.summaryText;
                StringCompanionObject stringCompanionObject = StringCompanionObject.INSTANCE;
                // Formatted in the app's locale; the two-element copy is the varargs array for the
                // two %s placeholders.
                String format = String.format(MyApplication.helper.getInstance().getLocale(), "%s\n%s", Arrays.copyOf(new Object[]{getString(R.string.lq), getString(R.string.g0)}, 2));
                Intrinsics.checkNotNullExpressionValue(format, "format(...)");
                textView.setText(format);
            }
        } else {
            JunkCleanBinding junkCleanBinding7 = this.binding;
            if (junkCleanBinding7 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                junkCleanBinding7 = null;
            }
            // A non-zero size puts the byte count, formatted by CommonUtils.formatFileSize, in the
            // title, with dj as the summary.
            junkCleanBinding7.titleText.setText(CommonUtils.formatFileSize(longExtra));
            JunkCleanBinding junkCleanBinding8 = this.binding;
            if (junkCleanBinding8 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                junkCleanBinding8 = null;
            }
            junkCleanBinding8.summaryText.setText(getString(R.string.dj));
        }
        JunkCleanBinding junkCleanBinding9 = this.binding;
        if (junkCleanBinding9 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            junkCleanBinding9 = null;
        }
        // The footer is made visible before animating so the alpha and both scales run from 0 to 1
        // on a shown view; the three animators play together for 500 ms, so it fades in while
        // growing from its pivot.
        junkCleanBinding9.footerLayout.setVisibility(View.VISIBLE);
        JunkCleanBinding junkCleanBinding10 = this.binding;
        if (junkCleanBinding10 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            junkCleanBinding10 = null;
        }
        ObjectAnimator ofFloat = ObjectAnimator.ofFloat(junkCleanBinding10.footerLayout, "alpha", 0.0f, 1.0f);
        Intrinsics.checkNotNullExpressionValue(ofFloat, "ofFloat(...)");
        JunkCleanBinding junkCleanBinding11 = this.binding;
        if (junkCleanBinding11 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            junkCleanBinding11 = null;
        }
        ObjectAnimator ofFloat2 = ObjectAnimator.ofFloat(junkCleanBinding11.footerLayout, "scaleX", 0.0f, 1.0f);
        Intrinsics.checkNotNullExpressionValue(ofFloat2, "ofFloat(...)");
        JunkCleanBinding junkCleanBinding12 = this.binding;
        if (junkCleanBinding12 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        } else {
            junkCleanBinding2 = junkCleanBinding12;
        }
        ObjectAnimator ofFloat3 = ObjectAnimator.ofFloat(junkCleanBinding2.footerLayout, "scaleY", 0.0f, 1.0f);
        Intrinsics.checkNotNullExpressionValue(ofFloat3, "ofFloat(...)");
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(ofFloat, ofFloat2, ofFloat3);
        animatorSet.setDuration(500L);
        animatorSet.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JunkCleanBinding inflate = JunkCleanBinding.inflate(getLayoutInflater());
        this.binding = inflate;
        if (inflate == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            inflate = null;
        }
        setContentView(inflate.getRoot());
        setupToolbar();
        // On API 23 and later the content is drawn behind a status bar whose colour is set to 0.
        // The system UI value is 1024, or 1040 on API 26 and later with a non-dark theme, which
        // adds the 16 bit to it.
        if (Build.VERSION.SDK_INT >= 23) {
            getWindow().addFlags(Integer.MIN_VALUE);
            int i = 1024;
            if (Build.VERSION.SDK_INT >= 26 && !ThemeManager.isDarkTheme()) {
                i = 1040;
            }
            getWindow().getDecorView().setSystemUiVisibility(i);
            getWindow().setStatusBarColor(0);
            JunkCleanBinding junkCleanBinding = this.binding;
            if (junkCleanBinding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                junkCleanBinding = null;
            }
            // A true Boolean tag under R.id.content records that the status bar height was already
            // added to the top margin, so it is not added twice. If it is already set, onCreate
            // returns here and skips the toolbar, EventBus registration and loading state below.
            Object tag = junkCleanBinding.contentLayout.getTag(files.fileexplorer.filemanager.R.id.content);
            if (tag instanceof Boolean && ((Boolean) tag).booleanValue()) {
                return;
            }
            JunkCleanBinding junkCleanBinding2 = this.binding;
            if (junkCleanBinding2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                junkCleanBinding2 = null;
            }
            ViewGroup.LayoutParams layoutParams = junkCleanBinding2.contentLayout.getLayoutParams();
            // Only FrameLayout params get the extra margin and the tag; with any other params both
            // are left unchanged.
            if (layoutParams instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) layoutParams;
                layoutParams2.setMargins(layoutParams2.leftMargin, layoutParams2.topMargin + DimenUtils.getStatusBarHeight(MyApplication.helper.getContext().getResources()), layoutParams2.rightMargin, layoutParams2.bottomMargin);
                JunkCleanBinding junkCleanBinding3 = this.binding;
                if (junkCleanBinding3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    junkCleanBinding3 = null;
                }
                junkCleanBinding3.contentLayout.setTag(files.fileexplorer.filemanager.R.id.content, true);
            }
        }
        Toolbar findViewById = findViewById(R.id.a4l);
        // -1 is opaque white as an ARGB int, used for both the title text and the tinted home
        // indicator.
        findViewById.setTitleTextColor(-1);
        setHomeButtonEnabled(true);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.hl);
        // getDrawable can return null; in that case the untinted null is still passed to
        // setHomeAsUpIndicator.
        if (drawable != null) {
            DrawableCompat.setTint(drawable, -1);
        }
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setHomeAsUpIndicator(drawable);
        }
        setTitle(getIntent().getIntExtra("titleId", R.string.ji));
        JunkCleanBinding junkCleanBinding4 = null;
        // Registered before the zero-size return so onShowResult can fire on either path;
        // onDestroy unregisters it.
        EventBus.getDefault().register(this);
        if (getIntent().getLongExtra("cleanSize", 0L) == 0) {
            updateResultView();
            return;
        }
        JunkCleanBinding junkCleanBinding5 = this.binding;
        if (junkCleanBinding5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            junkCleanBinding5 = null;
        }
        // Non-zero size: show the loading state and move the icon 30 px down and 30 px up over 3
        // s, repeating without end (repeat count -1). The int keyframes are widened to float.
        junkCleanBinding5.junkCleanView.setLoading(true);
        JunkCleanBinding junkCleanBinding6 = this.binding;
        if (junkCleanBinding6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        } else {
            junkCleanBinding4 = junkCleanBinding6;
        }
        ObjectAnimator ofFloat = ObjectAnimator.ofFloat(junkCleanBinding4.iconImage, "translationY", 0, 30, 0, -30, 0);
        ofFloat.setDuration(3000L);
        ofFloat.setRepeatCount(-1);
        ofFloat.start();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.a9;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intrinsics.checkNotNullParameter(menuItem, "item");
        // Id 16908332 finishes the activity; every item, this one included, is still passed to the
        // superclass.
        if (menuItem.getItemId() == 16908332) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Delivered on the main thread, so updateResultView can touch the views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onShowResult(final CleanDoneEvent bus) {
        Intrinsics.checkNotNullParameter(bus, "bus");
        updateResultView();
    }
}
