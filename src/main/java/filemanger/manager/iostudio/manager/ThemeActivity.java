/*
 * Lets the user pick an app theme and a folder style, then saves and applies them when the confirm
 * row is tapped. Clicks only change the two index fields and re-tick checkboxes; nothing is
 * written until the confirm click, which compares against PrefStore and finishes. The second
 * folder style is gated: it is free once AdPrefs.markAdRemoved() returns true, otherwise it needs
 * a rewarded ad through a lazily created UnlockController, or a purchase started from
 * onUpgradeRequested whose return is handled in handlePurchaseResult. The controller, once
 * created, follows this activity's pause, resume and destroy.
 */
package filemanger.manager.iostudio.manager;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;

import analytics2.Analytics;

import kotlin.jvm.internal.Intrinsics;

import androidx.activity.result.contract.ActivityResultContracts;

import app.binding.DetailRowBinding;

import files.fileexplorer.filemanager.R;

import app.unlock.AdPrefs;
import app.unlock.UnlockController;

import app.util.PrefStore;
import app.util.ThemeManager;

public final class ThemeActivity extends ThemedActivity
        implements View.OnClickListener, UnlockController.UnlockCallback<Integer> {

    /**
     * Selected theme position; its meaning depends on ThemeManager.supportsSystemTheme, with three
     * positions when it is true and two when it is false.
     */
    private int themeIndex;
    /**
     * Selected folder style, 0 or 1, where 1 is the gated style.
     */
    private int folderThemeIndex;
    /**
     * Set after a finished rewarded ad so later taps on the gated style skip the ad; it lives only
     * in this instance.
     */
    private boolean watchedAd;
    private DetailRowBinding binding;
    /**
     * Created on the first tap of the gated style without ad removal and reused afterwards; null
     * until then.
     */
    private UnlockController<Integer> rewardAd;

    private final ActivityResultLauncher<Intent> themeLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> handlePurchaseResult(this, result));

    /**
     * Ticks exactly one of the two folder boxes for index 0 or 1; any other index leaves both
     * boxes as they are.
     */
    private final void updateFolderThemeChecks() {
        int index = this.folderThemeIndex;
        if (index != 0) {
            if (index == 1) {
                getBinding().selectBox.setChecked(false);
                getBinding().favoriteBox.setChecked(true);
                return;
            }
            return;
        }
        getBinding().selectBox.setChecked(true);
        getBinding().favoriteBox.setChecked(false);
    }

    // Without system theme support only two choices exist, so index 0 and 1 shift to the last two boxes.
    private final void updateThemeChecks() {
        // Example with system theme support: index 2 ticks only lockedBox. Without it, index 1
        // ticks lockedBox and index 0 ticks hiddenBox, and sharedBox is left untouched.
        int index = this.themeIndex;
        if (index != 0) {
            if (index != 1) {
                if (index == 2) {
                    getBinding().sharedBox.setChecked(false);
                    getBinding().hiddenBox.setChecked(false);
                    getBinding().lockedBox.setChecked(true);
                    return;
                }
                return;
            }
            if (ThemeManager.supportsSystemTheme) {
                getBinding().sharedBox.setChecked(false);
                getBinding().hiddenBox.setChecked(true);
                getBinding().lockedBox.setChecked(false);
                return;
            }
            getBinding().hiddenBox.setChecked(false);
            getBinding().lockedBox.setChecked(true);
            return;
        }
        if (ThemeManager.supportsSystemTheme) {
            getBinding().sharedBox.setChecked(true);
            getBinding().hiddenBox.setChecked(false);
            getBinding().lockedBox.setChecked(false);
            return;
        }
        getBinding().hiddenBox.setChecked(true);
        getBinding().lockedBox.setChecked(false);
    }

    /**
     * Fails the null check if called before onCreate inflates the binding.
     */
    private final DetailRowBinding getBinding() {
        DetailRowBinding detailRowBinding = this.binding;
        Intrinsics.checkNotNull(detailRowBinding);
        return detailRowBinding;
    }

    /**
     * Runs when the purchase screen returns; the result itself is not read, only whether
     * AdPrefs.markAdRemoved() now returns true. On success it logs which plan was bought, hides
     * the pro tag and selects the gated folder style at once.
     */
    private static final void handlePurchaseResult(ThemeActivity themeActivity, ActivityResult result) {
        if (AdPrefs.markAdRemoved()) {
            if (AdPrefs.isBoughtWithYearly()) {
                Analytics.trackEvent("Pro", "PurchaseYearlySuccess_Theme");
            } else {
                Analytics.trackEvent("Pro", "PurchaseSuccess_Theme");
            }
            View proTag = themeActivity.getBinding().iconImage;
            Intrinsics.checkNotNullExpressionValue(proTag, "proTag");
            proTag.setVisibility(View.GONE);
            themeActivity.folderThemeIndex = 1;
            themeActivity.updateFolderThemeChecks();
        }
    }

    @Override
    public void onUnlocked(Integer num, boolean rewarded) {
        Analytics.trackEvent("StyleFolder", "WatchAd_Finish");
        watchedAd = true;
        // A null unlock payload falls back to the gated style, index 1.
        folderThemeIndex = num != null ? num.intValue() : 1;
        updateFolderThemeChecks();
    }

    @Override
    public void onUnlockCancelled() {
    }

    @Override
    public void onUpgradeRequested() {
        Analytics.trackEvent("Pro", "Pro_Theme");
        themeLauncher.launch(new Intent(this, (Class<?>) ProMemberActivity.class));
    }

    @Override
    public void onClick(View v) {
        Intrinsics.checkNotNullParameter(v, "v");
        int id = v.getId();
        // Confirm: the theme mode and folder index are applied, and a result is set, only when
        // either differs from the saved values; the screen finishes either way.
        if (id == R.id.yw) {
            int savedTheme = PrefStore.getInt2("theme_index", 0);
            int savedFolderTheme = PrefStore.getInt2("theme_folder_index", 0);
            int selectedTheme = this.themeIndex;
            if (savedTheme != selectedTheme || savedFolderTheme != this.folderThemeIndex) {
                ThemeManager.applyThemeMode(ThemeManager.modeFromIndex(selectedTheme));
                ThemeManager.setFolderThemeIndex(this.folderThemeIndex);
                setResult(-1);
            }
            finish();
            return;
        }
        int fallbackIndex = 1;
        switch (id) {
            case R.id.uw:
                this.folderThemeIndex = 0;
                updateFolderThemeChecks();
                break;
            case R.id.ux:
                // Free when ads are removed or an ad was already watched in this instance;
                // otherwise the unlock request below starts, and onUnlocked makes the selection
                // when it completes.
                if (AdPrefs.markAdRemoved() || this.watchedAd) {
                    this.folderThemeIndex = 1;
                    updateFolderThemeChecks();
                    return;
                } else {
                    // The second folder style is unlocked by watching a rewarded ad.
                    if (this.rewardAd == null) {
                        UnlockController<Integer> unlockController = new UnlockController<>(this, this, "Theme");
                        // register is called once, right after construction and before the first
                        // requestUnlock.
                        unlockController.register();
                        this.rewardAd = unlockController;
                    }
                    UnlockController<Integer> controller = this.rewardAd;
                    if (controller != null) {
                        controller.requestUnlock(1);
                        return;
                    }
                    return;
                }
            case R.id.uy:
                this.themeIndex = 0;
                updateThemeChecks();
                break;
            case R.id.uz:
                // With system theme support this selects position 2, otherwise 1; both tick
                // lockedBox in updateThemeChecks.
                this.themeIndex = ThemeManager.supportsSystemTheme ? 2 : fallbackIndex;
                updateThemeChecks();
                break;
            case R.id.v0:
                // Likewise this maps to position 1 or 0, and both tick hiddenBox.
                this.themeIndex = ThemeManager.supportsSystemTheme ? 1 : 0;
                updateThemeChecks();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base onCreate already set getLayoutId's layout; this replaces it with the inflated
        // binding root, so setupToolbar runs again to bind whichever toolbar the new content
        // holds.
        binding = DetailRowBinding.inflate(getLayoutInflater());
        setContentView(getBinding().getRoot());
        setupToolbar();
        setHomeButtonEnabled(true);
        ActionBar supportActionBar = getSupportActionBar();
        Intrinsics.checkNotNull(supportActionBar);
        supportActionBar.setHomeAsUpIndicator(R.drawable.hl);
        setTitle(R.string.uf);
        this.themeIndex = PrefStore.getInt2("theme_index", 0);
        // Without ad removal the saved folder style is ignored and the screen starts on style 0.
        this.folderThemeIndex = AdPrefs.markAdRemoved() ? PrefStore.getInt2("theme_folder_index", 0) : 0;
        View proTag = getBinding().iconImage;
        Intrinsics.checkNotNullExpressionValue(proTag, "proTag");
        proTag.setVisibility(AdPrefs.markAdRemoved() ? 8 : 0);
        // actionRow is shown and gets the click listener only when ThemeManager supports the
        // system theme.
        if (ThemeManager.supportsSystemTheme) {
            getBinding().actionRow.setVisibility(View.VISIBLE);
            getBinding().actionRow.setOnClickListener(this);
        } else {
            getBinding().actionRow.setVisibility(View.GONE);
        }
        getBinding().footerRow.setOnClickListener(this);
        getBinding().extraRow.setOnClickListener(this);
        getBinding().infoRow.setOnClickListener(this);
        getBinding().contentLayout.setOnClickListener(this);
        getBinding().actionButton.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UnlockController<Integer> unlockController = this.rewardAd;
        if (unlockController != null) {
            unlockController.release();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        if (item.getItemId() != 16908332) {
            return super.onOptionsItemSelected(item);
        }
        onBackPressed();
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        UnlockController<Integer> unlockController = this.rewardAd;
        if (unlockController != null) {
            unlockController.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UnlockController<Integer> unlockController = this.rewardAd;
        if (unlockController != null) {
            unlockController.onResume();
        }
        // Checkboxes are drawn from the fields here rather than in onCreate, so this also runs
        // after onCreate and on return from the purchase or ad screens.
        updateThemeChecks();
        updateFolderThemeChecks();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ap;
    }
}
