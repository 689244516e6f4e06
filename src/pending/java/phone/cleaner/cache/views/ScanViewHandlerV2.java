/*
 * Moves the home scan widget between its visual states by restyling views in a HomeScanBinding: a
 * blue theme for the tap-to-clean and no-junk states, a yellow one for scanning and junk found.
 * Each show method picks the theme, status text, junk icon and button background. The scanning
 * state hides the status text and runs an animated scanning label, while the other states stop
 * that label. setupClickListeners sizes and times the wave view and wires throttled clicks on the
 * circle and the button to the one stored click action plus an analytics event. Lifecycle
 * callbacks forward to ScanView's defaults, and the wave runs between resume and pause.
 */
package phone.cleaner.cache.views;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import analytics2.Analytics;
import analytics.AnalyticsTracker;
import lib.common.core.res.DimenResources;
import lib.common.core.res.ResIds;
import lib.common.core.res.StringResources;
import lib.common.core.res.databinding.HomeScanBinding;
import app.util.DimenUtils;
import lib.common.core.ui.util.ViewClickUtils;

public final class ScanViewHandlerV2 implements ScanView {
    private final Context context;
    private final HomeScanBinding binding;
    /**
     * Shared by both click handlers and may be null, in which case a click only logs its analytics
     * event.
     */
    private Function0<Unit> clickAction;

    public ScanViewHandlerV2(Context context, HomeScanBinding homeScanBinding) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(homeScanBinding, "viewBinding");
        this.context = context;
        this.binding = homeScanBinding;
    }


    /**
     * Sets the same four views as applyYellowTheme, so switching themes fully replaces the
     * previous colors and drawables.
     */
    private final void applyBlueTheme() {
        this.binding.background.setBackground(DimenUtils.getThemeDrawable(this.context, ResIds.img_clean_home_blue));
        this.binding.waveView.setStartColor(DimenUtils.getThemeColor(this.context, ResIds.color_clean_home_blue_wave_start, 0));
        this.binding.waveView.setEndColor(DimenUtils.getThemeColor(this.context, ResIds.color_clean_home_blue_wave_end, 0));
        this.binding.cleanCircle.setBackground(DimenUtils.getThemeDrawable(this.context, ResIds.img_clean_home_clean_btn));
    }

    /**
     * The status text is made INVISIBLE rather than GONE, so it keeps its layout space and the
     * layout does not shift when the scanning label replaces it.
     */
    private final void showScanning() {
        this.binding.scanningText.setSourceText(this.context.getText(StringResources.scanning_txt).toString());
        this.binding.statusText.setVisibility(View.INVISIBLE);
        this.binding.scanningText.setVisibility(View.VISIBLE);
        this.binding.scanningText.startTextAnimation();
    }

    private final void applyYellowTheme() {
        this.binding.background.setBackground(DimenUtils.getThemeDrawable(this.context, ResIds.img_clean_home_yellow));
        this.binding.waveView.setStartColor(DimenUtils.getThemeColor(this.context, ResIds.color_clean_home_yellow_wave_start, 0));
        this.binding.waveView.setEndColor(DimenUtils.getThemeColor(this.context, ResIds.color_clean_home_yellow_wave_end, 0));
        this.binding.cleanCircle.setBackground(DimenUtils.getThemeDrawable(this.context, ResIds.img_clean_home_clean_btn_yellow));
    }



    @Override
    public void showBlueState() {
        applyBlueTheme();
        // The scanning label may still be animating from the scanning state, so it is stopped
        // before the status text is shown again.
        this.binding.scanningText.stopTextAnimation();
        this.binding.statusText.setText(this.context.getString(StringResources.tap_to_clean));
        this.binding.statusText.setVisibility(0);
        this.binding.junkStateIcon.setImageDrawable(DimenUtils.getThemeDrawable(this.context, ResIds.cleaner_home_junk_state_blue));
        this.binding.cleanButton.setBackground(DimenUtils.getThemeDrawable(this.context, ResIds.cleaner_rectangle_clean_button_bg_blue));
    }

    @Override
    public void setupClickListeners() {
        HomeScanBinding binding = this.binding;

        // Both radii are half of a diameter dimension: a 200 px outer width gives a center radius
        // of 100.
        binding.waveView.setCenterRadius(this.context.getResources().getDimensionPixelSize(DimenResources.clean_circle_outer_width) / 2);
        binding.waveView.setMaxRadius(this.context.getResources().getDimensionPixelSize(DimenResources.clean_circle_outer_anim_width) / 2);
        binding.waveView.setWaveDuration(2500);
        binding.waveView.setWaveIntervalTime(1200);
        // mask 1 with null: the default-argument variant, the interval falls back to its default
        ViewClickUtils.setThrottledClickListener(binding.cleanCircle, 0L, new CircleClickAction(), 1, null);
        // The button gets the same throttled wiring as the circle, so both reach the same click
        // action.
        ViewClickUtils.setThrottledClickListener(binding.cleanButton, 0L, new ButtonClickAction(), 1, null);
    }




    @Override
    public void showScanningState() {
        applyYellowTheme();
        showScanning();
        this.binding.junkStateIcon.setImageDrawable(DimenUtils.getThemeDrawable(this.context, ResIds.cleaner_home_junk_state_yellow));
        this.binding.cleanButton.setBackground(DimenUtils.getThemeDrawable(this.context, ResIds.cleaner_rectangle_clean_button_bg_yellow));
    }

    @Override
    public void showNoJunkState() {
        // Unlike the other blue state, this one shows the no-junk icon and message, and it stops
        // the label only after setting them.
        applyBlueTheme();
        this.binding.junkStateIcon.setImageDrawable(DimenUtils.getThemeDrawable(this.context, ResIds.cleaner_home_junk_state_no_junk));
        this.binding.cleanButton.setBackground(DimenUtils.getThemeDrawable(this.context, ResIds.cleaner_rectangle_clean_button_bg_blue));
        this.binding.statusText.setText(this.context.getString(StringResources.cleaner_no_junk));
        this.binding.statusText.setVisibility(0);
        this.binding.scanningText.stopTextAnimation();
    }

    @Override
    public void setState(ScanState scanState) {
        // Dispatch from a ScanState to the show methods is left entirely to ScanView's default
        // implementation.
        ScanView.DefaultImpls.setState(this, scanState);
    }

    @Override
    public void stopScanning() {
        // Only the label animation stops; view visibility and theme are left as the current state
        // set them.
        this.binding.scanningText.stopTextAnimation();
    }

    @Override
    public void showYellowState(long j) {
        // Mirrors showBlueState with the yellow theme, icon and button background; the long
        // argument is not read here.
        applyYellowTheme();
        this.binding.scanningText.stopTextAnimation();
        this.binding.statusText.setText(this.context.getString(StringResources.tap_to_clean));
        this.binding.statusText.setVisibility(0);
        this.binding.junkStateIcon.setImageDrawable(DimenUtils.getThemeDrawable(this.context, ResIds.cleaner_home_junk_state_yellow));
        this.binding.cleanButton.setBackground(DimenUtils.getThemeDrawable(this.context, ResIds.cleaner_rectangle_clean_button_bg_yellow));
    }



    @Override
    public void onCreate(LifecycleOwner owner) {
        // Forwards to ScanView's default so any handling it defines still runs.
        ScanView.super.onCreate(owner);
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        ScanView.super.onStart(owner);
    }



    @Override
    public void onStop(LifecycleOwner owner) {
        ScanView.super.onStop(owner);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        ScanView.super.onDestroy(owner);
    }

    /**
     * The wave starts on this callback and stops on onPause, so the two must stay paired or the wave
     * keeps running.
     */
    @Override
    public void onResume(LifecycleOwner owner) {
        ScanView.super.onResume(owner);
        this.binding.waveView.startWave();
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        ScanView.super.onPause(owner);
        // Stops the wave started in onResume; the default runs first, then the wave stops.
        this.binding.waveView.stopWave();
    }

    @Override
    public void setClickAction(Function0<Unit> action) {
        this.clickAction = action;
    }

    public Function0<Unit> getClickAction() {
        return this.clickAction;
    }

    /**
     * Runs the click action before logging, the reverse of ButtonClickAction, so an action that
     * throws here skips the circle's analytics event.
     */
    private final class CircleClickAction extends Lambda<Unit> implements Function1<FrameLayout, Unit> {
        CircleClickAction() {
            // The arity of 1 matches the single view parameter passed by the click utility.
            super(1);
        }



        @Override
        public Unit invoke(FrameLayout p1) {
            onCircleClicked(p1);
            return Unit.INSTANCE;
        }
        public final void onCircleClicked(FrameLayout it) {
            Intrinsics.checkNotNullParameter(it, "it");
            Function0<Unit> action = ScanViewHandlerV2.this.getClickAction();
            if (action != null) {
                action.invoke();
            }
            // The tracker can be null, in which case the event is skipped and the click action has
            // already run.
            AnalyticsTracker tracker = Analytics.INSTANCE.getTracker();
            if (tracker != null) {
                tracker.logEvent("CleanerHomeClick","JunkClean_Circle");
            }
        }
    }

    private final class ButtonClickAction extends Lambda<Unit> implements Function1<TextView, Unit> {
        @Override
        public Unit invoke(TextView p1) {
            onButtonClicked(p1);
            return Unit.INSTANCE;
        }
        ButtonClickAction() {
            super(1);
        }
        /**
         * Logs first and then runs the action, so the button's event is recorded even if the
         * action throws.
         */
        public final void onButtonClicked(TextView it) {
            Intrinsics.checkNotNullParameter(it, "it");
            AnalyticsTracker tracker = Analytics.INSTANCE.getTracker();
            if (tracker != null) {
                tracker.logEvent("CleanerHomeClick","JunkClean_Button");
            }
            Function0<Unit> action = ScanViewHandlerV2.this.getClickAction();
            if (action != null) {
                action.invoke();
            }
        }
    }


}
