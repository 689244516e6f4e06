/*
 * Drives the scan home layout through its binding. Each show method applies either the idle or the
 * scanning background, wave colors and button style, then switches between the animated loading
 * text and the result text. Sizes come from SizeFormatter, either for a passed byte count or for
 * the last scan size in GuideSettings, and the number plus unit is highlighted with a custom
 * typeface and theme color. setupViews sizes the wave, adjusts title sizes for some languages and
 * hooks the scan button, whose taps log an analytics event and then run the optional click action.
 * Only the resume and pause callbacks act, on the wave view.
 */
package phone.cleaner.cache.views;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.FrameLayout;

import androidx.lifecycle.LifecycleOwner;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.text.StringsKt;

import res.ColorRes;
import res.DimenRes;
import res.StringRes;

import databinding.ScanHomeBinding;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import settings.GuideSettings;

import analytics.AnalyticsHub;
import analytics.EventTracker;

import app.util.DimenUtils;
import phone.cleaner.cache.task.utils.CustomTypefaceSpan;
import view.click.SizeFormatter;
import utils.ViewClickDebouncer;

import kotlin.Unit;

public final class ScanViewHandler implements ScanViewContract {
    private final Context context;
    /**
     * Null until setClickAction is called; the click listener skips the call while it is null.
     */
    private Function0<Unit> clickAction;
    private final ScanHomeBinding viewBinding;

    public ScanViewHandler(Context context, ScanHomeBinding viewBinding) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(viewBinding, "viewBinding");
        this.context = context;
        this.viewBinding = viewBinding;
    }

    private final void applyIdleStyle() {
        viewBinding.backgroundView.setBackground(DimenUtils.getThemeDrawable(context, ColorRes.idle_background));
        viewBinding.waveView.setStartColor(DimenUtils.getThemeColor(context, ColorRes.idle_wave_start_color, 0));
        viewBinding.waveView.setEndColor(DimenUtils.getThemeColor(context, ColorRes.idle_wave_end_color, 0));
        viewBinding.scanButton.setBackground(DimenUtils.getThemeDrawable(context, ColorRes.idle_button_background));
    }

    /**
     * Formats the stored last scan size as value, space and unit; any exception from formatting is
     * printed and replaced by the text 0 KB, so the space-saved message can still be built.
     */
    private final String formatJunkSize() {
        String str;
        try {
            SizeFormatter.Result format = SizeFormatter.format(context, GuideSettings.INSTANCE.getLastScanSize());
            str = format.getValue() + " " + format.getUnit();
        } catch (Exception e) {
            e.printStackTrace();
            str = "0 KB";
        }
        return str;
    }

    private final void showScanningText() {
        // INVISIBLE rather than GONE, so the result text keeps its space in the layout.
        viewBinding.resultText.setVisibility(4);
        viewBinding.loadingText.setSourceText(context.getText(StringRes.scanning_txt).toString());
        viewBinding.loadingText.setVisibility(0);
        viewBinding.loadingText.startLoading();
    }

    private final void applyScanningStyle() {
        viewBinding.backgroundView.setBackground(DimenUtils.getThemeDrawable(context, ColorRes.scanning_background));
        viewBinding.waveView.setStartColor(DimenUtils.getThemeColor(context, ColorRes.scanning_wave_start_color, 0));
        viewBinding.waveView.setEndColor(DimenUtils.getThemeColor(context, ColorRes.scanning_wave_end_color, 0));
        viewBinding.scanButton.setBackground(DimenUtils.getThemeDrawable(context, ColorRes.scanning_button_background));
    }

    @Override
    public void showJunkSize(long bytes) {
        applyScanningStyle();
        final SizeFormatter.Result format = SizeFormatter.format(context, bytes);
        final String number = format.getValue();
        final String unit = format.getUnit();
        final Typeface create = Typeface.create(context.getString(StringRes.highlight_font_family), 0);
        final SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(number + " " + unit + " " + context.getString(StringRes.junk_size_suffix));
        // The span covers number, the single space and unit: for value 12.5 and unit MB it runs
        // from 0 to 4 + 2 + 1 = 7, so only 12.5 MB is styled and the suffix keeps the default
        // look.
        spannableStringBuilder.setSpan(new CustomTypefaceSpan("", create), 0, number.length() + unit.length() + 1, 33);
        // Falls back to black when the theme gives no highlight color; flag 34 lets text inserted
        // at the span's end extend it, unlike the typeface span's 33.
        spannableStringBuilder.setSpan(new ForegroundColorSpan(DimenUtils.getThemeColor(context, ColorRes.highlight_color, -16777216)), 0, number.length() + unit.length() + 1, 34);
        viewBinding.loadingText.stopLoading();
        viewBinding.resultText.setText(spannableStringBuilder);
        viewBinding.resultText.setVisibility(0);
    }

    @Override
    public void showSpaceSaved() {
        applyIdleStyle();
        viewBinding.loadingText.stopLoading();
        final SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        // With no recorded size the builder stays empty, so the result text is shown blank.
        if (GuideSettings.INSTANCE.getLastScanSize() > 0L) {
            final String formatJunkSize = this.formatJunkSize();
            final String string = this.context.getString(StringRes.space_saved, formatJunkSize);
            Intrinsics.checkNotNullExpressionValue(string, "context.getString(R.string.space_saved, cleanText)");
            // Finds where the formatted size landed inside the localized message, so the highlight
            // follows it wherever the translation places it; n is the end offset, for example
            // index 6 plus length 7 gives 13.
            final int indexOf = StringsKt.indexOf((CharSequence)string, formatJunkSize, 0, false, 6, (Object)null);
            final int n = formatJunkSize.length() + indexOf;
            final Typeface create = Typeface.create(this.context.getString(StringRes.highlight_font_family), 0);
            spannableStringBuilder.append((CharSequence)string);
            spannableStringBuilder.setSpan(new CustomTypefaceSpan("", create), indexOf, n, 17);
            spannableStringBuilder.setSpan(new ForegroundColorSpan(DimenUtils.getThemeColor(this.context, ColorRes.highlight_color, -16777216)), indexOf, n, 17);
        }
        viewBinding.resultText.setText(spannableStringBuilder);
        viewBinding.resultText.setVisibility(0);
    }

    @Override
    public void showScanning() {
        // Scanning colors first, then the loading text replaces the result and the wave view is
        // made visible.
        applyScanningStyle();
        showScanningText();
        viewBinding.waveView.setVisibility(0);
    }

    @Override
    public void showReadyState() {
        // Shows the ready text and stops any loading animation before switching to the idle
        // colors.
        viewBinding.resultText.setText(context.getString(StringRes.ready_text));
        viewBinding.resultText.setVisibility(0);
        viewBinding.loadingText.stopLoading();
        applyIdleStyle();
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        Intrinsics.checkNotNullParameter(owner, "owner");
        ScanViewContract.super.onResume(owner);
        // Wave animation runs only between this callback and onPause.
        viewBinding.waveView.startWave();
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        ScanViewContract.super.onCreate(owner);
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        Intrinsics.checkNotNullParameter(owner, "owner");
        ScanViewContract.super.onPause(owner);
        // Stops the wave started in onResume, so it does not keep animating while paused.
        viewBinding.waveView.stopWave();
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        ScanViewContract.super.onStop(owner);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        ScanViewContract.super.onDestroy(owner);
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        ScanViewContract.super.onStart(owner);
    }

    public Function0<Unit> getClickAction() {
        return clickAction;
    }

    public void setClickAction(Function0<Unit> function0) {
        clickAction = function0;
    }

    public void setState(ScanState scanState) {
        // Delegates to the default implementation in ScanViewContract, passing this handler as the
        // receiver.
        ScanViewContract.DefaultImpls.setState(this, scanState);
    }

    public void setupViews() {
        final ScanHomeBinding viewBinding = this.viewBinding;
        // The dimensions are diameters halved into radii: a 200 px size gives a radius of 100.
        viewBinding.waveView.setCenterRadius(this.context.getResources().getDimensionPixelSize(DimenRes.wave_center_size) / 2);
        viewBinding.waveView.setMaxRadius(this.context.getResources().getDimensionPixelSize(DimenRes.wave_max_size) / 2);
        viewBinding.waveView.setWaveDuration(2500);
        viewBinding.waveView.setWaveIntervalTime(1200);
        final String language = this.context.getResources().getConfiguration().locale.getLanguage();
        // Indonesian and Russian get their own text sizes
        if (TextUtils.equals((CharSequence)language, (CharSequence)"in") || TextUtils.equals((CharSequence)language, (CharSequence)"ru")) {
            viewBinding.titleText.setTextSize(25.0f);
            viewBinding.subtitleText.setTextSize(12.0f);
        }
        // Scan button taps go through ViewClickDebouncer to CleanClickListener.
        ViewClickDebouncer.debounceClick(viewBinding.scanButton, 0L, new CleanClickListener(), 1, null);
        // The static label gets four dots appended, while loadingText receives the plain text as
        // its source text.
        viewBinding.scanningLabel.setText(this.context.getString(StringRes.scanning_txt) + "....");
        viewBinding.loadingText.setSourceText(this.context.getString(StringRes.scanning_txt));
    }

    /**
     * Kotlin function object handed to the debouncer; super(1) declares one parameter, the tapped
     * FrameLayout.
     */
    private final class CleanClickListener extends Lambda<Unit> implements Function1<FrameLayout, Unit> {
        CleanClickListener() {
            super(1);
        }

        public final void onClick(FrameLayout frameLayout) {
            Intrinsics.checkNotNullParameter(frameLayout, "it");
            // The tracker may be absent, in which case the event is skipped but the click action
            // still runs.
            final EventTracker tracker = AnalyticsHub.AnalyticsInstance.getTracker();
            if (tracker != null) {
                tracker.logEvent("CleanerHomeClick", "JunkClean");
            }
            final Function0<Unit> clickAction = getClickAction();
            if (clickAction != null) {
                clickAction.invoke();
            }
        }

        @Override // Function1
        public Unit invoke(FrameLayout frameLayout) {
            onClick(frameLayout);
            return Unit.INSTANCE;
        }
    }
}
