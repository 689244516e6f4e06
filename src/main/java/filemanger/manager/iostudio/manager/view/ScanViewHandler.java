/*
 * Drives a scan-progress card through its display states as a ScanStateView. showStart runs the
 * animated loading text. showScanReady wires the card's click. showJunkSize, showJunkFound and
 * showCleanEmpty switch the JSON animation and build the styled title. Each state also repaints
 * the root's grandparent view with a drawable chosen by the dark-theme flag. Lifecycle callbacks
 * pause and resume both animations along with their owner. A click logs an analytics event and
 * then invokes the optional callback.
 */
package filemanger.manager.iostudio.manager.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewParent;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import analytics.AnalyticsHolder;
import analytics.AnalyticsTracker;

import app.binding.ScanProgressBinding;

import files.fileexplorer.filemanager.R;

import helper.AttrUtils;
import phone.cleaner.cache.task.utils.CustomTypefaceSpan;
import view.click.SizeFormatter;
import view.click.ViewUtilsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import settings.GuideSettings;

import app.util.ThemeManager;

public final class ScanViewHandler implements ScanStateView {
    /**
     * Optional; while it is null, a click only logs the analytics event.
     */
    private Function0<Unit> callback;
    private final Context context;
    private final ScanProgressBinding binding;

    public ScanViewHandler(Context context, ScanProgressBinding viewBinding) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(viewBinding, "viewBinding");
        this.context = context;
        this.binding = viewBinding;
    }

    /**
     * Does nothing when the root has no parent or its grandparent is not a View. This variant
     * serves the found and empty states; the Alt variant serves the start, ready and size states.
     */
    private final void updateParentBackground() {
        ViewParent parent = binding.getRoot().getParent();
        ViewParent grandParent;
        if (parent != null) {
            grandParent = parent.getParent();
        } else {
            grandParent = null;
        }
        if (grandParent instanceof View) {
            if (ThemeManager.isDarkTheme()) {
                ((View) grandParent).setBackgroundResource(R.drawable.dk);
            } else {
                ((View) grandParent).setBackgroundResource(R.drawable.dj);
            }
        }
    }

    private final String getJunkSizeText() {
        // Returned unchanged if reading or formatting the stored scan size throws.
        String str = "0 KB";
        try {
            SizeFormatter.Result result = SizeFormatter.format(context, GuideSettings.INSTANCE.getLastScanSize());
            str = result.getValue() + ' ' + result.getUnit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Returns Unit because clickWithTrigger expects a Kotlin Function1.
     */
    private static final Unit onCleanerClick(ScanViewHandler scanViewHandler, ConstraintLayout constraintLayout) {
        Intrinsics.checkNotNullParameter(constraintLayout, "it");
        AnalyticsTracker tracker = AnalyticsHolder.INSTANCE.getTracker();
        if (tracker != null) {
            tracker.logEvent("CleanerHomeClick", "JunkClean_New");
        }
        Function0<Unit> callback = scanViewHandler.getCallback();
        if (callback != null) {
            callback.invoke();
        }
        return Unit.INSTANCE;
    }

    private final void showStartText() {
        // INVISIBLE, so the title keeps its space while the animated text takes over.
        binding.titleText.setVisibility(View.INVISIBLE);
        binding.loadPointText.setSourceText(context.getText(R.string.s0).toString());
        binding.loadPointText.setVisibility(View.VISIBLE);
        binding.loadPointText.startLoading();
    }

    private final void updateParentBackgroundAlt() {
        ViewParent parent = binding.getRoot().getParent();
        ViewParent grandParent;
        if (parent != null) {
            grandParent = parent.getParent();
        } else {
            grandParent = null;
        }
        if (grandParent instanceof View) {
            if (ThemeManager.isDarkTheme()) {
                ((View) grandParent).setBackgroundResource(R.drawable.dm);
            } else {
                ((View) grandParent).setBackgroundResource(R.drawable.dl);
            }
        }
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        ScanStateView.super.onCreate(owner);
    }

    @Override
    public void showJunkFound() {
        updateParentBackground();
        binding.doneAnimation.setVisibility(View.INVISIBLE);
        binding.subtitleText.setText(R.string.db);
        binding.loadingAnimation.setVisibility(View.VISIBLE);
        // The running animation is cancelled before a new JSON is loaded and played from the
        // start.
        binding.loadingAnimation.cancelAnimation();
        binding.loadingAnimation.setAnimation("junk_to_clean_blue.json");
        binding.loadingAnimation.playAnimation();
        binding.loadPointText.stopLoading();
        SpannableStringBuilder binding2 = new SpannableStringBuilder();
        // Only a positive stored size fills the title; otherwise the title is shown with an empty
        // text.
        if (GuideSettings.INSTANCE.getLastScanSize() > 0) {
            String junkSizeText = getJunkSizeText();
            String string = this.context.getString(R.string.te, junkSizeText);
            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            // Finds where the size text sits inside the formatted message so that only that part
            // is styled. Example: if "12 MB" starts at index 6, the span covers 6 to 11.
            int start = StringsKt.indexOf(string, junkSizeText, 0, false);
            int length = junkSizeText.length() + start;
            // Creates a typeface from the family name in a string resource, with style 0 (NORMAL).
            Typeface typefaceCreate = Typeface.create(this.context.getString(R.string.rd), 0);
            binding2.append((CharSequence) string);
            // Flag 17 is SPAN_INCLUSIVE_EXCLUSIVE.
            binding2.setSpan(new CustomTypefaceSpan("", typefaceCreate), start, length, 17);
            // Uses the theme attribute's color, or black if the attribute cannot be resolved.
            binding2.setSpan(new ForegroundColorSpan(AttrUtils.resolveAttrColor(this.context, R.attr.ht, Color.BLACK)), start, length, 17);
        }
        this.binding.titleText.setText(binding2);
        this.binding.titleText.setVisibility(View.VISIBLE);
    }

    @Override
    public void showCleanEmpty() {
        binding.doneAnimation.setVisibility(View.INVISIBLE);
        binding.subtitleText.setText(R.string.db);
        binding.loadingAnimation.setVisibility(View.VISIBLE);
        binding.loadingAnimation.cancelAnimation();
        binding.loadingAnimation.setAnimation("junk_to_clean_blue.json");
        binding.loadingAnimation.playAnimation();
        binding.titleText.setText(this.context.getString(R.string.dl));
        binding.titleText.setVisibility(View.VISIBLE);
        binding.loadPointText.stopLoading();
        updateParentBackground();
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        Intrinsics.checkNotNullParameter(owner, "owner");
        ScanStateView.super.onResume(owner);
        // Resumes both animations whichever one is currently shown, in step with the owner's
        // onResume.
        binding.loadingAnimation.resumeAnimation();
        binding.doneAnimation.resumeAnimation();
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        Intrinsics.checkNotNullParameter(owner, "owner");
        ScanStateView.super.onPause(owner);
        binding.loadingAnimation.pauseAnimation();
        binding.doneAnimation.pauseAnimation();
    }

    @Override
    public void showJunkSize(long size) {
        updateParentBackgroundAlt();
        binding.doneAnimation.setVisibility(View.INVISIBLE);
        binding.subtitleText.setText(R.string.db);
        binding.loadingAnimation.setVisibility(View.VISIBLE);
        // Unlike the found and empty states, the previous animation is not cancelled before the
        // yellow one is loaded.
        binding.loadingAnimation.setAnimation("junk_to_clean_yellow.json");
        binding.loadingAnimation.playAnimation();
        SizeFormatter.Result result = SizeFormatter.format(this.context, size);
        String number = result.getValue();
        String unit = result.getUnit();
        Typeface typefaceCreate = Typeface.create(this.context.getString(R.string.rd), 0);
        // The text is number, space, unit, space, label. Styling covers number plus unit plus one
        // space; for example "1.5" and "GB" give a length of 6, which is "1.5 GB".
        SpannableStringBuilder binding2 = new SpannableStringBuilder(number + ' ' + unit + ' ' + this.context.getString(R.string.jn));
        binding2.setSpan(new CustomTypefaceSpan("", typefaceCreate), 0, number.length() + unit.length() + 1, 33);
        // Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE and 34 is SPAN_EXCLUSIVE_INCLUSIVE.
        binding2.setSpan(new ForegroundColorSpan(AttrUtils.resolveAttrColor(this.context, R.attr.ht, Color.BLACK)), 0, number.length() + unit.length() + 1, 34);
        binding.loadPointText.stopLoading();
        this.binding.titleText.setText(binding2);
        this.binding.titleText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        ScanStateView.super.onStop(owner);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        ScanStateView.super.onDestroy(owner);
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        ScanStateView.super.onStart(owner);
    }

    public Function0<Unit> getCallback() {
        return this.callback;
    }

    public void setCallback(Function0<Unit> callback) {
        this.callback = callback;
    }

    @Override
    public void showStart() {
        updateParentBackgroundAlt();
        // Hides the title and starts the animated source text before the subtitle and animations
        // are set.
        showStartText();
        ScanProgressBinding binding = this.binding;
        binding.doneAnimation.setVisibility(View.VISIBLE);
        binding.subtitleText.setText(R.string.s0);
        binding.loadingAnimation.pauseAnimation();
        binding.loadingAnimation.setVisibility(View.INVISIBLE);
    }

    public void showScanReady() {
        ScanProgressBinding binding = this.binding;
        updateParentBackgroundAlt();
        binding.doneAnimation.setVisibility(View.VISIBLE);
        binding.loadingAnimation.setVisibility(View.INVISIBLE);
        binding.subtitleText.setText(R.string.s0);
        final ScanViewHandler scanViewHandler = this;
        // Sends clicks on progressLayout to onCleanerClick, passing 600 ms as the trigger
        // interval.
        ViewUtilsKt.clickWithTrigger(
                binding.progressLayout, 600L,
                (Function1<ConstraintLayout, Unit>) constraintLayout -> onCleanerClick(scanViewHandler, constraintLayout));
        // Sets the source text without starting the loading animation; showStartText starts it.
        binding.loadPointText.setSourceText(this.context.getString(R.string.s0));
    }

    public void stopTextAnimation() {
        binding.loadPointText.stopLoading();
    }

    public void setStateListener(ScanStateListener listener) {
        // Registers the listener through the ScanStateView interface's default implementation.
        ScanStateView.DefaultImpls.attach(this, listener);
    }
}
