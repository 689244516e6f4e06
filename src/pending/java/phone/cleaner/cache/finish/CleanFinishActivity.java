/*
 * Shows the page that follows a cleaning task: space saved, item count, an ad slot and cards
 * suggesting other tasks. Companion.start packs type, size, count, origin and start time into the
 * intent. onCreate and onNewIntent both parse it with readIntent and rebuild the page with
 * updateUi, which titles the page by type, stamps a junk clean and refills the cards from
 * getCardTypes. The AnalyticsHub ad controller is asked to load in updateUi and shows a native ad
 * in onStart. finish, which back presses and card taps reach, detaches and destroys it.
 */
package phone.cleaner.cache.finish;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.LiveData;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import phone.cleaner.cache.junk.clean.JunkScanActivity;
import phone.cleaner.cache.notification.ForegroundNotificationService;

import kotlin.text.StringsKt;

import pt.ColorRes;
import pt.DrawableRes;
import pt.ImageRes;
import pt.PluralsRes;
import pt.StringRes;

import qt.CardBinding;
import qt.CleanFinishBinding;
import qt.ContentBinding;

import qs.AdController;

import app.res.BaseActivity;
import filemanger.manager.iostudio.manager.SortedActivity;
import rs.LocaleRepo;

import app.util.DimenUtils;
import phone.cleaner.cache.task.utils.CustomTypefaceSpan;
import view.click.SizeFormatter;
import app.util.CommonUtils;
import ss.ToolbarHelper;
import ss.ViewClickDebouncer;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import ut.BigFileCache;
import ut.ReviewPrefs;

import settings.GuideSettings;

import os.AnalyticsHub;
import os.EventTracker;

public final class CleanFinishActivity extends BaseActivity {
    public static final Companion Companion = new Companion(null);
    private static final String EXTRA_COME_FROM = "come_from";
    private static final String EXTRA_COME_START_TIME = "come_start_time";
    private static final String EXTRA_COUNT = "count";
    private static final String EXTRA_CAN_SHOW_NATIVE_AD = "can_show_native_ad";
    private static final String EXTRA_TYPE = "type";
    private static final String EXTRA_SIZE = "size";
    private static final String FROM_FINISH_PAGE = "finish_page";
    private boolean showAd;
    private long comeStartTime;
    private long size;
    /**
     * The task that just finished: 3 selects the junk title, header and card, and 5 selects the
     * large-files title and card. readIntent defaults it to -1, which matches neither.
     */
    private int type;
    private String comeFrom;
    private CleanFinishBinding viewBinding;
    /**
     * Number of items cleaned; 0 or below makes bindSpaceSavedText show its fallback texts instead
     * of the size and count.
     */
    private int count;
    private boolean canShowNativeAd = true;

    /**
     * Click callback that reports an exit from the finish page to the event tracker, if there is
     * one, then closes the page.
     */
    private final class ExitClickAction extends Lambda implements Function1 {
        ExitClickAction() {
            super(1);
        }

        public final void invoke(TextView textView) {
            Intrinsics.checkNotNullParameter(textView, "it");
            EventTracker tracker = AnalyticsHub.instance.getEventTracker();
            if (tracker != null) {
                tracker.onExitClick(CleanFinishActivity.this, CleanFinishActivity.FROM_FINISH_PAGE);
            }
            CleanFinishActivity.this.finish();
        }

        /**
         * The generic Function1 entry point casts its argument to TextView, so any other type
         * throws ClassCastException.
         */
        @Override
        public Object invoke(Object p1) {
            invoke((TextView) p1);
            return Unit.INSTANCE;
        }
    }

    /**
     * Card action for type 3: opens the junk scan screen, tagged with this page as its source and
     * the tap time, then closes this page.
     */
    private final class JunkScanClickAction extends Lambda implements Function1 {
        JunkScanClickAction() {
            super(1);
        }

        public final void invoke(TextView textView) {
            Intrinsics.checkNotNullParameter(textView, "it");
            JunkScanActivity.Companion.start(CleanFinishActivity.this, CleanFinishActivity.FROM_FINISH_PAGE, System.currentTimeMillis());
            CleanFinishActivity.this.finish();
        }

        @Override
        public Object invoke(Object p1) {
            invoke((TextView) p1);
            return Unit.INSTANCE;
        }
    }

    private final class BigFilesClickAction extends Lambda implements Function1 {
        BigFilesClickAction() {
            super(1);
        }

        public final void invoke(TextView textView) {
            Intrinsics.checkNotNullParameter(textView, "it");
            // Opens the large-files list as the cleaner's, then closes this page.
            startActivity(new Intent(CleanFinishActivity.this, SortedActivity.class).putExtra("type", 12).putExtra("isFromCleaner", true));
            CleanFinishActivity.this.finish();
        }

        @Override
        public Object invoke(Object p1) {
            invoke((TextView) p1);
            return Unit.INSTANCE;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * This launcher sets neither can_show_native_ad nor showad, so readIntent falls back to
         * true and false for those two.
         */
        public final void start(Context context, int type, long size, int count, String comeFrom, long comeStartTime) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intent intent = new Intent(context, (Class<?>) CleanFinishActivity.class);
            intent.putExtra(CleanFinishActivity.EXTRA_TYPE, type);
            intent.putExtra(CleanFinishActivity.EXTRA_SIZE, size);
            intent.putExtra(CleanFinishActivity.EXTRA_COUNT, count);
            intent.putExtra(CleanFinishActivity.EXTRA_COME_FROM, comeFrom);
            intent.putExtra(CleanFinishActivity.EXTRA_COME_START_TIME, comeStartTime);
            context.startActivity(intent);
        }

        /**
         * The marker argument is ignored; the static Companion field is built through this
         * constructor with null.
         */
        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }

    private final void addToContent(View view) {
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each card spans the container width at
        // its natural height, with a 10 dp top gap converted to pixels for the screen density.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = DimenUtils.dpToPx(this, 10.0f);
        CleanFinishBinding cleanFinishBinding = this.viewBinding;
        if (cleanFinishBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            cleanFinishBinding = null;
        }
        cleanFinishBinding.contentLayout.cardsContainer.addView(view, params);
    }

    /**
     * Both card builders fill the same icon, title, message and button of the shared card layout;
     * they differ only in their texts and click action.
     */
    private final void addBigFilesCard() {
        CardBinding vb = CardBinding.inflate(getLayoutInflater());
        Intrinsics.checkNotNullExpressionValue(vb, "inflate(layoutInflater)");
        vb.icon.setImageResource(ImageRes.a);
        vb.title.setText(getString(StringRes.j));
        vb.message.setText(getString(StringRes.k));
        vb.actionButton.setText(getString(StringRes.c));
        ViewClickDebouncer.setDebouncedClick(vb.actionButton, 0L, new BigFilesClickAction(), 1, null);
        ConstraintLayout root = vb.getRoot();
        Intrinsics.checkNotNullExpressionValue(root, "vb.root");
        addToContent(root);
    }

    /**
     * The message depends on scan history. If a scan ran today but no junk clean did, it quotes
     * the last scanned size, for example a value "120" and unit "MB" placed into the string as
     * "120 MB". Otherwise it shows a generic message.
     */
    private final void addJunkCard() {
        String cacheInfo;
        long currentTimeMillis = System.currentTimeMillis();
        GuideSettings junkCache = GuideSettings.INSTANCE;
        if (CommonUtils.isSameDay(currentTimeMillis, junkCache.getLastScanTime()) && !CommonUtils.isSameDay(currentTimeMillis, junkCache.getLastJunkCleanTime())) {
            SizeFormatter.Result formattedSize = SizeFormatter.format(this, junkCache.getLastScanSize());
            String value = formattedSize.getValue();
            String unit = formattedSize.getUnit();
            cacheInfo = getString(StringRes.n, new Object[]{value + " " + unit});
        } else {
            // Shuffling the two-item list and taking the first picks either message with equal
            // chance each time the card is built.
            cacheInfo = (String) CollectionsKt.first(CollectionsKt.shuffled((Iterable) CollectionsKt.listOf(new String[]{getString(StringRes.o), getString(StringRes.q)})));
        }
        Intrinsics.checkNotNullExpressionValue(cacheInfo, "if (currentTimeMillis.sa\u2026ffled().first()\n        }");
        CardBinding vb = CardBinding.inflate(getLayoutInflater());
        Intrinsics.checkNotNullExpressionValue(vb, "inflate(layoutInflater)");
        vb.icon.setImageResource(ImageRes.b);
        vb.title.setText(getString(StringRes.g));
        vb.message.setText(cacheInfo);
        vb.actionButton.setText(getString(StringRes.c));
        ViewClickDebouncer.setDebouncedClick(vb.actionButton, 0L, new JunkScanClickAction(), 1, null);
        ConstraintLayout root = vb.getRoot();
        Intrinsics.checkNotNullExpressionValue(root, "vb.root");
        addToContent(root);
    }

    /**
     * Only types 3 and 5 add a card; any other value adds nothing.
     */
    private final void showResultForType(int cardType) {
        if (cardType != 3) {
            if (cardType == 5) {
                addBigFilesCard();
            }
        } else {
            addJunkCard();
        }
    }

    private final void showResults(List<Integer> selectedCards) {
        // Caps the list at five cards; with the two single-type groups in getCardTypes the list
        // holds at most two, so the cap does not come into play.
        int limit = Math.min(selectedCards.size(), 5);
        int i = 0;
        while (i < limit) {
            int it = selectedCards.get(i).intValue();
            showResultForType(it);
            i++;
        }
    }

    // Picks at most one card per group, skipping the current type and types cleaned today.
    private final List<Integer> getCardTypes() {
        // Each inner list is a group of interchangeable types; a group with one type yields that
        // type or nothing.
        List cardGroups = CollectionsKt.listOf(new List[]{CollectionsKt.listOf(3), CollectionsKt.listOf(5)});
        ArrayList selectedCards = new ArrayList();
        ArrayList processedTypes = new ArrayList();
        // Seeding with the current type stops the page from suggesting the task that just
        // finished; for example, type 3 leaves only type 5, and only if large files were not
        // cleaned today.
        processedTypes.add(Integer.valueOf(this.type));
        for (List cardGroup : (List<List>) cardGroups) {
            ArrayList affordableCards = new ArrayList();
            for (Number number : (List<Number>) cardGroup) {
                int type = number.intValue();
                if (!processedTypes.contains(Integer.valueOf(type)) && !isRecentlyCleaned(type)) {
                    affordableCards.add(Integer.valueOf(type));
                }
            }
            // With two or more candidates one is chosen at random; zero or one candidate is added
            // as is, so a group never contributes more than one card.
            if (affordableCards.size() > 1) {
                int card = ((Number) CollectionsKt.first(CollectionsKt.shuffled(affordableCards))).intValue();
                selectedCards.add(Integer.valueOf(card));
                processedTypes.add(Integer.valueOf(card));
            } else {
                selectedCards.addAll(affordableCards);
                processedTypes.addAll(affordableCards);
            }
        }
        return selectedCards;
    }

    /**
     * Uses CommonUtils.isSameDay on the current time and the stored last clean time for that type;
     * types other than 3 and 5 count as not cleaned, so they stay eligible.
     */
    private final boolean isRecentlyCleaned(int cardType) {
        long currentTime = System.currentTimeMillis();
        long lastCleanTime;
        if (cardType == 3) {
            lastCleanTime = GuideSettings.INSTANCE.getLastJunkCleanTime();
        } else if (cardType == 5) {
            lastCleanTime = BigFileCache.instance.getLastCleanTime();
        } else {
            return false;
        }
        return CommonUtils.isSameDay(currentTime, lastCleanTime);
    }

    private final void readIntent(Intent intent) {
        // A null intent leaves the fields as they were, which on a first launch means type 0, not
        // -1.
        if (intent != null) {
            this.type = intent.getIntExtra(EXTRA_TYPE, -1);
            this.size = intent.getLongExtra(EXTRA_SIZE, 0L);
            this.comeFrom = intent.getStringExtra(EXTRA_COME_FROM);
            this.count = intent.getIntExtra(EXTRA_COUNT, 0);
            this.comeStartTime = intent.getLongExtra(EXTRA_COME_START_TIME, 0L);
            this.showAd = intent.getBooleanExtra("showad", false);
            this.canShowNativeAd = intent.getBooleanExtra(EXTRA_CAN_SHOW_NATIVE_AD, true);
        }
        // Counts openings in ReviewPrefs until the count reaches 3, at which point it sets the
        // threshold flag. After that, later openings, including those through onNewIntent, no
        // longer change the count.
        if (!ReviewPrefs.instance.isThresholdReached()) {
            ReviewPrefs.instance.setOpenCount(ReviewPrefs.instance.getOpenCount() + 1);
            if (ReviewPrefs.instance.getOpenCount() >= 3) {
                ReviewPrefs.instance.setThresholdReached(true);
            }
        }
    }

    /**
     * Rebuilds the whole page from the fields that readIntent set, so it must run after readIntent
     * in both onCreate and onNewIntent.
     */
    private final void updateUi() {
        AdController adController = AnalyticsHub.instance.getAdController();
        if (adController != null) {
            // The result and completion callbacks are the shared no-op singletons, so nothing here
            // waits on the load.
            adController.loadAd(this, IgnoreBooleanResult.instance, NoOpAction.instance);
        }
        int junkCleanTitle = StringRes.g;
        String string = getString(junkCleanTitle);
        Intrinsics.checkNotNullExpressionValue(string, "getString(R.string.junk_clean)");
        LiveData<Locale> liveData = LocaleRepo.instance.getLocaleLiveData();
        Intrinsics.checkNotNull(liveData);
        Locale locale = liveData.getValue();
        int cardType = this.type;
        // Type 3 also swaps the header image, stamps the junk clean time, logs the size bucket and
        // refreshes the foreground notification. Type 5 only sets its title and space-saved text.
        // Any other type keeps the junk title and gets no space-saved text.
        if (cardType != 3) {
            if (cardType == 5) {
                string = getString(StringRes.a);
                Intrinsics.checkNotNullExpressionValue(string, "getString(R.string.big_files)");
                bindSpaceSavedText();
            }
        } else {
            string = getString(junkCleanTitle);
            Intrinsics.checkNotNullExpressionValue(string, "getString(R.string.junk_clean)");
            bindSpaceSavedText();
            CleanFinishBinding headerBinding = this.viewBinding;
            if (headerBinding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
                headerBinding = null;
            }
            headerBinding.contentLayout.headerImage.setImageResource(DrawableRes.f);
            // Stamped before getCardTypes runs below, so isRecentlyCleaned already sees today's
            // junk clean.
            GuideSettings.INSTANCE.setLastJunkCleanTime(System.currentTimeMillis());
            trackCleanFinish();
            ForegroundNotificationService.Companion.start(this, "update");
        }
        setTitle(string);
        CleanFinishBinding cardsBinding = this.viewBinding;
        if (cardsBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            cardsBinding = null;
        }
        // Clearing first stops onNewIntent from adding a second set of cards on top of the old
        // ones.
        cardsBinding.contentLayout.cardsContainer.removeAllViews();
        showResults(getCardTypes());
    }

    private final void trackExit() {
        EventTracker tracker = AnalyticsHub.instance.getEventTracker();
        if (tracker != null) {
            tracker.onBack(this);
        }
    }

    // Reports the cleaned size as a bucket together with the SDK level.
    private final void trackCleanFinish() {
        int sdkVer = Build.VERSION.SDK_INT;
        long sizeBytes = this.size;
        // Buckets use binary units and upper-inclusive ranges. For example, 150 MiB (157286400
        // bytes) is above 104857600 but not above 314572800, so it gives "(100-300M]". A size of 0
        // or less gives "0".
        String sizeRange = sizeBytes > 214748364800L ? "200G+" : sizeBytes > 107374182400L ? "(100-200G]" : sizeBytes > 53687091200L ? "(50-100G]" : sizeBytes > 10737418240L ? "(10-50G]" : sizeBytes > 5368709120L ? "(5-10G]" : sizeBytes > 1073741824 ? "(1-5G]" : sizeBytes > 314572800 ? "(300M-1G]" : sizeBytes > 104857600 ? "(100-300M]" : sizeBytes > 52428800 ? "(50-100M]" : sizeBytes > 31457280 ? "(30-50M]" : sizeBytes > 20971520 ? "(20-30M]" : sizeBytes > 10485760 ? "(10-20M]" : sizeBytes > 1048576 ? "(1-10M]" : sizeBytes > 0 ? "(0-1M]" : "0";
        EventTracker tracker = AnalyticsHub.instance.getEventTracker();
        if (tracker != null) {
            // Builds an event name such as "Clean_finish_(100-300M]_33" when the SDK level is 33.
            tracker.logEvent("JunkClean", "Clean_finish_" + sizeRange + "_" + sdkVer);
        }
    }

    /**
     * With a positive count, the size inside the space-saved string is set at 21 dp in the font
     * named by a string resource. The number inside the plural count string gets that font and an
     * accent colour. Otherwise both lines show fixed fallback strings.
     */
    private final void bindSpaceSavedText() {
        CleanFinishBinding binding = this.viewBinding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            binding = null;
        }
        ContentBinding content = binding.contentLayout;
        if (this.count > 0) {
            SizeFormatter.Result formattedSize = SizeFormatter.format(this, this.size);
            String sizeFormat = formattedSize.getValue() + " " + formattedSize.getUnit();
            String baseText = getString(StringRes.u, new Object[]{sizeFormat});
            Intrinsics.checkNotNullExpressionValue(baseText, "getString(R.string.space_saved, sizeFormat)");
            // The span positions rest on finding the formatted text verbatim in the resource
            // string; indexOf returns -1 when it is absent, and setSpan rejects a negative start.
            int sizeStart = StringsKt.indexOf(baseText, sizeFormat, 0, false);
            int sizeEnd = sizeFormat.length() + sizeStart;
            SpannableStringBuilder sizeBuilder = new SpannableStringBuilder(baseText);
            Typeface typeface = Typeface.create(getString(StringRes.s), Typeface.NORMAL);
            sizeBuilder.setSpan(new AbsoluteSizeSpan(21, true), sizeStart, sizeEnd, 17);
            sizeBuilder.setSpan(new CustomTypefaceSpan("", typeface), sizeStart, sizeEnd, 17);
            content.spaceSavedText.setText(sizeBuilder);
            StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
            LiveData<Locale> liveData = LocaleRepo.instance.getLocaleLiveData();
            Intrinsics.checkNotNull(liveData);
            // Formats with the locale held in LocaleRepo, so the digits searched for below match
            // the ones put into the plural string; for example, count 12 gives "12" and the span
            // covers those two characters.
            String countText = String.format(liveData.getValue(), "%d", Arrays.copyOf(new Object[]{Integer.valueOf(this.count)}, 1));
            Intrinsics.checkNotNullExpressionValue(countText, "format(locale, format, *args)");
            // this.count picks the plural form, while the number shown is the locale-formatted
            // text.
            String countFormat = getResources().getQuantityString(PluralsRes.a, this.count, new Object[]{countText});
            Intrinsics.checkNotNullExpressionValue(countFormat, "resources.getQuantityStr\u2026unt\n                    )");
            int countStart = StringsKt.indexOf(countFormat, countText, 0, false);
            int countEnd = countText.length() + countStart;
            SpannableStringBuilder countBuilder = new SpannableStringBuilder(countFormat);
            countBuilder.setSpan(new CustomTypefaceSpan("", typeface), countStart, countEnd, 17);
            countBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, ColorRes.a)), countStart, countEnd, 17);
            content.countText.setText(countBuilder);
        } else {
            content.spaceSavedText.setText(getString(StringRes.f));
            content.countText.setText(getString(StringRes.h));
        }
    }

    /**
     * Shows the up arrow, which onOptionsItemSelected routes to onBackPressed, and passes the
     * status bar height to ToolbarHelper.applyTopInset.
     */
    private final void setupToolbar() {
        CleanFinishBinding binding = this.viewBinding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            binding = null;
        }
        setSupportActionBar(binding.toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        CleanFinishBinding cleanFinishBinding = this.viewBinding;
        if (cleanFinishBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            cleanFinishBinding = null;
        }
        Toolbar toolbar = cleanFinishBinding.toolbar;
        Intrinsics.checkNotNullExpressionValue(toolbar, "viewBinding.toolbar");
        ToolbarHelper.applyTopInset(toolbar, DimenUtils.getStatusBarHeight(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The binding must exist before setupToolbar and updateUi read it, and readIntent must
        // fill type, size and count before updateUi uses them.
        super.onCreate(savedInstanceState);
        CleanFinishBinding inflate = CleanFinishBinding.inflate(getLayoutInflater());
        Intrinsics.checkNotNullExpressionValue(inflate, "inflate(layoutInflater)");
        this.viewBinding = inflate;
        if (inflate == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            inflate = null;
        }
        setContentView(inflate.getRoot());
        readIntent(getIntent());
        setupToolbar();
        updateUi();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on each start, so the native ad is asked to show again every time the page comes
        // back to the foreground.
        AdController adController = AnalyticsHub.instance.getAdController();
        if (adController != null) {
            CleanFinishBinding cleanFinishBinding = this.viewBinding;
            if (cleanFinishBinding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
                cleanFinishBinding = null;
            }
            FrameLayout frameLayout = cleanFinishBinding.contentLayout.cardAdContainer;
            Intrinsics.checkNotNullExpressionValue(frameLayout, "viewBinding.contentLayout.cardAdContainer");
            adController.showNativeAd(this, frameLayout);
        }
    }

    @Override
    public void finish() {
        // Every exit that calls finish, including the card actions, detaches and then destroys the
        // ad for this activity before the normal finish. The controller is fetched twice, and each
        // call is skipped when it returns null.
        AnalyticsHub analyticsHub = AnalyticsHub.instance;
        AdController adController = analyticsHub.getAdController();
        if (adController != null) {
            adController.detach(this);
        }
        AdController adController2 = analyticsHub.getAdController();
        if (adController2 != null) {
            adController2.destroy(this);
        }
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Logs the exit before the default back handling, which finishes the page and so runs the
        // ad cleanup in finish.
        trackExit();
        super.onBackPressed();
    }

    @Override
    public void onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        // The page is rebuilt before super runs; getIntent() is not replaced here, so it keeps
        // returning the first intent.
        readIntent(intent);
        updateUi();
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        // The toolbar's up arrow takes the same path as the back button, so the exit is tracked
        // once either way.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
