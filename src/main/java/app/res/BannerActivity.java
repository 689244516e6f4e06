package app.res;

import android.view.View;
import android.view.ViewGroup;

import files.fileexplorer.filemanager.R;

/**
 * Base activity responsible for managing banner ad visibility and lifecycle.
 * <p>
 * Subclasses can override {@link #isBannerEnabled()} to opt out.
 */
public abstract class BannerActivity extends BaseActivity {
    private ViewGroup bannerView;

    private adbanner.BannerLoader adHelper;

    private boolean isAdRemoved() {
        return adsruntime.AdsAppRuntime.isAdRemoved();
    }

    private void attachBanner() {
        // The container is looked up only once per instance. If ads are already removed, it is
        // hidden straight away.
        if (bannerView == null) {
            bannerView = findViewById(R.id.bm);
            if (isAdRemoved()) {
                hideBanner();
            }
        }
    }

    /**
     * Whether the banner container should be attached/managed for this activity.
     */
    protected boolean isBannerEnabled() {
        return true;
    }

    protected void hideBanner() {
        if (bannerView != null) {
            bannerView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Release takes the container, so it must run before bannerView is cleared.
        if (adHelper != null) {
            adHelper.release(bannerView);
            adHelper = null;
        }
        bannerView = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Load the banner unless ads have been removed
        if (bannerView != null) {
            if (!isAdRemoved()) {
                if (adHelper == null) {
                    adHelper = new adbanner.BannerLoader();
                }
                // Skip loading when the banner manager is already using this container
                if (bannerView != adbanner.BannerManager.getInstance().getActiveContainer()) {
                    adHelper.load(this, bannerView, null);
                }
            } else {
                // Ads were removed since the last load, so hide the container and drop the loader.
                hideBanner();
                if (adHelper != null) {
                    adHelper.release(bannerView);
                    adHelper = null;
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Opted-out activities hide the container but never store it, so onResume never loads into
        // it.
        if (isBannerEnabled()) {
            attachBanner();
        } else {
            View banner = findViewById(R.id.bm);
            if (banner != null) {
                banner.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releases early when finishing. onDestroy then finds adHelper null and skips a second
        // release.
        if (isFinishing() && adHelper != null) {
            adHelper.release(bannerView);
            adHelper = null;
        }
    }
}
