/*
 * Shows an app recommendation, taken from a local JSON list, as a banner through the custom-event
 * banner API. fetchRecommend parses the JSON into a pool shared by all instances and then takes
 * one entry at random out of it. loadRecommend reports the result to the banner listener. To build
 * the view it calls loadView, which inflates the configured layout and fills in the text. loadView
 * also starts worker threads that decode the icon and cover files and post the bitmaps back
 * through uiHandler, and it wires a click that opens the market URL. When checkLocalExtras runs
 * before loadView, it supplies the layout, size, cover flag and cover-size listener that loadView
 * reads; onInvalidate detaches the view and drops the chosen ad.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import files.fileexplorer.filemanager.R;
import com.mopub.common.util.Views;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AdItem;
import unnamed.AppStatus;
import unnamed.CoverBitmapLoader;
import unnamed.CoverSizeChangeListener;
import unnamed.InstalledAppChecker;

public class RecommendNativeBanner extends CustomEventBanner {
    /**
     * Static, so every instance draws from the same pool. It is rebuilt from JSON only once empty,
     * and each pick removes its entry, so entries rotate without repeats until the pool runs out.
     */
    private static ArrayList<AdItem> randomList = new ArrayList<AdItem>();
    /**
     * A "LayoutId" extra replaces this layout. loadView looks up admob_native_icon, cover, title,
     * desc and btn in it and skips any id the layout lacks.
     */
    public int AD_LAYOUT_ID = R.layout.native_admob_banner;
    private Context context;
    private CustomEventBannerListener mBannerListener;
    private FrameLayout nativeAdView;
    /**
     * -1 is FrameLayout.LayoutParams.MATCH_PARENT, so without "adWidth" or "adHeight" extras the
     * content fills the wrapper in that dimension.
     */
    private int width = -1;
    private int height = -1;
    private String mopubAdId = null;
    private CoverSizeChangeListener coverSizeChangeListener;
    private AdItem selfAd;
    /**
     * The worker threads never touch views; they post runnables here, so this handler must run on
     * the thread that owns the inflated views.
     */
    private Handler uiHandler;
    /**
     * Defaults to false, so the cover is only decoded when the "adLoadCover" extra is true.
     */
    private boolean loadCover;

    @Override
    protected void loadBanner(Context context, CustomEventBannerListener customEventBannerListener,
                              Map<String, Object> map, Map<String, String> serverExtras) {

    }

    @Override
    protected void onInvalidate() {
        // Removes the wrapper from whatever parent it was added to. Clearing selfAd makes later
        // clicks on the detached content do nothing, because onClick checks it.
        if (nativeAdView != null) {
            Views.removeFromParent(nativeAdView);
            nativeAdView = null;
        }
        selfAd = null;
    }

    /**
     * Each key is applied only when present. The casts assume int, boolean, String or
     * CoverSizeChangeListener values, so a null or wrongly typed value throws here.
     */
    private void checkLocalExtras(Map<String, Object> localExtras) {
        if (localExtras != null) {
            if (localExtras.containsKey("LayoutId")) {
                AD_LAYOUT_ID = (int)localExtras.get("LayoutId");
            }
            if (localExtras.containsKey("adWidth")) {
                width = (int)localExtras.get("adWidth");
            }
            if (localExtras.containsKey("adHeight")) {
                height = (int)localExtras.get("adHeight");
            }
            if (localExtras.containsKey("adLoadCover")) {
                loadCover = (boolean) localExtras.get("adLoadCover");
            }
            if (localExtras.containsKey("adMopubId")) {
                mopubAdId = (String) localExtras.get("adMopubId");
            }
            if (localExtras.containsKey("coverSizeListener")) {
                coverSizeChangeListener = (CoverSizeChangeListener)localExtras.get("coverSizeListener");
            }
        }
    }

    /**
     * Example: five JSON entries, one installed and one with an empty app_cover, leave three in
     * the pool. One is drawn at random and removed, leaving two for later calls. The JSON is
     * parsed again only after the pool is empty.
     */
    private AdItem fetchRecommend(String jsonString) {
        if (randomList.isEmpty()) {
            try {
                JSONArray jsonArray = new JSONArray(jsonString);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String pkg = jsonObject.optString("package", "");
                    // Installed packages, and those AppStatus reports as skipped for argument 1,
                    // are never recommended.
                    if (InstalledAppChecker.getInstance().isInstalled(context, pkg) || AppStatus.isSkipped(context,  pkg, 1)) {
                        continue;
                    }

                    AdItem ad = new AdItem();
                    ad.packageName = pkg;
                    ad.marketUrl = jsonObject.optString("market_url", "");
                    ad.appName = jsonObject.optString("app_name", "");
                    ad.appDesc = jsonObject.optString("app_des", "");
                    ad.iconPath = jsonObject.optString("app_icon", "");
                    ad.actionText = jsonObject.optString("action", "");
                    ad.coverPath = jsonObject.optString("app_cover", "");
                    // Entries without a cover path are dropped even when cover loading is off.
                    if (!ad.coverPath.equals("")) {
                        randomList.add(ad);
                    }
                }
            } catch (JSONException e) {
                // A bad element stops parsing at that index, but entries added before it stay in
                // the pool.
                e.printStackTrace();
            }
        }
        // With an empty pool, selfAd is returned as it was, which is null only if no ad was chosen
        // or onInvalidate ran since.
        if (randomList.size() > 0) {
            int rand = new Random().nextInt(randomList.size());
            selfAd = randomList.get(rand);
            // Removing the pick keeps it from being drawn again until the JSON is reparsed.
            randomList.remove(selfAd);
        }
        return selfAd;
    }


    /**
     * Reports exactly one outcome: NETWORK_NO_FILL when no ad is available, onBannerLoaded with
     * the wrapper when loadView builds it, and INTERNAL_ERROR when loadView returns null.
     */
    private void loadRecommend(String jsonString) {
        selfAd = fetchRecommend(jsonString);

        if (selfAd == null) {
            mBannerListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
            return;
        }
        View view = loadView();
        if (view != null) {
            if (mBannerListener != null) {
                mBannerListener.onBannerLoaded(view);
            }
        } else {
            if (mBannerListener != null) {
                mBannerListener.onBannerFailed(MoPubErrorCode.INTERNAL_ERROR);
            }
        }
    }

    /**
     * Makes a new wrapper on every call and inflates the layout without a parent. Returns null if
     * inflation or any binding step throws. The images load asynchronously, so the returned view
     * may not show the icon or cover yet.
     */
    private View loadView() {
        nativeAdView = new FrameLayout(context);
        View unifiedAdContent = null;
        try {
            unifiedAdContent = LayoutInflater.from(context).inflate(AD_LAYOUT_ID, null, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (unifiedAdContent == null) {
            return null;
        }
        try {
            final ImageView iconImageView = (ImageView) unifiedAdContent.findViewById(R.id.admob_native_icon);
            final ImageView coverImageView = (ImageView)unifiedAdContent.findViewById(R.id.admob_native_cover);
            TextView titleTextView = (TextView)unifiedAdContent.findViewById(R.id.admob_native_title);
            TextView bodyTextView = (TextView)unifiedAdContent.findViewById(R.id.admob_native_desc);
            View callToActionView = unifiedAdContent.findViewById(R.id.admob_native_btn);
            if (titleTextView != null) {
                // An empty name hides the title instead of leaving a blank line. The name is
                // parsed as HTML, while the description is set as plain text.
                if (TextUtils.isEmpty(selfAd.appName)) {
                    titleTextView.setVisibility(View.GONE);
                } else {
                    titleTextView.setText(Html.fromHtml(selfAd.appName));
                }
            }

            if (bodyTextView != null) {
                if (TextUtils.isEmpty(selfAd.appDesc)) {
                    bodyTextView.setVisibility(View.GONE);
                } else {
                    bodyTextView.setText(selfAd.appDesc);
                }
            }

            // The instanceof test already excludes null; a Button qualifies because it extends
            // TextView.
            if ((callToActionView != null) && (callToActionView instanceof TextView)) {
                ((TextView)callToActionView).setText(selfAd.actionText);
            }

            // If the icon file is missing, nothing is posted and the icon keeps whatever the
            // layout gave it.
            if (iconImageView != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // iconPath is read as a local file path, not a URL.
                            File iconFile = new File(selfAd.iconPath);
                            if (iconFile.exists()) {
                                final Bitmap app_icon_bitmap  = BitmapFactory.decodeFile(selfAd.iconPath);

                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (iconImageView == null) {
                                            return;
                                        }
                                        try {
                                            // BitmapFactory.decodeFile returns null for a file it
                                            // cannot decode, and in that case the icon is hidden.
                                            if (app_icon_bitmap != null && !app_icon_bitmap.isRecycled()) {
                                                if (iconImageView != null) {
                                                    iconImageView.setImageBitmap(app_icon_bitmap);
                                                }

                                                if (iconImageView.getVisibility() != View.VISIBLE) {
                                                    iconImageView.setVisibility(View.VISIBLE);
                                                }
                                            } else {
                                                iconImageView.setVisibility(View.GONE);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } catch (Error e) {
                            e.printStackTrace();
                        }

                    }
                }).start();

            }


            if (coverImageView != null && loadCover) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            File coverFile = new File(selfAd.coverPath);
                            if (coverFile.exists()) {
                                // Both bounds are the screen width in pixels, so a 1080-pixel-wide
                                // screen gives a 1080 by 1080 target. RGB_565 uses two bytes per
                                // pixel.
                                final Bitmap coverBitmap  = CoverBitmapLoader.decode(context.getResources().getDisplayMetrics().widthPixels,
                                        context.getResources().getDisplayMetrics().widthPixels,
                                        selfAd.coverPath,
                                        Bitmap.Config.RGB_565);


                                uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (coverImageView == null) {
                                                    return;
                                                }
                                                try {
                                                    if (coverBitmap != null && !coverBitmap.isRecycled()) {
                                                        if (coverImageView != null) {
                                                            // The listener gets the decoded size before the
                                                            // bitmap is set, so it can adjust the view's layout
                                                            // first.
                                                            if (coverSizeChangeListener != null) {
                                                                coverSizeChangeListener.onCoverSizeChanged(coverImageView,
                                                                        coverBitmap.getWidth(),
                                                                        coverBitmap.getHeight());
                                                            }
                                                            coverImageView.setImageBitmap(coverBitmap);
                                                        }

                                                        if (coverImageView.getVisibility() != View.VISIBLE) {
                                                            coverImageView.setVisibility(View.VISIBLE);
                                                        }
                                                     } else {
                                                        // An undecodable cover becomes INVISIBLE rather than
                                                        // GONE, so unlike the icon it keeps its space.
                                                        coverImageView.setVisibility(View.INVISIBLE);
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } catch (Error e) {
                            e.printStackTrace();
                        }

                    }
                }).start();

            }


            nativeAdView.addView(unifiedAdContent, new FrameLayout.LayoutParams(width, height));
            // The whole content is the click target, not only the action button.
            unifiedAdContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selfAd != null) {
                        try {
                            // The first attempt is limited to the Play Store package. If that
                            // throws, for example ActivityNotFoundException, the retry drops the
                            // package so any handler for the URL may open it. NEW_TASK is required
                            // when context is not an Activity.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(selfAd.marketUrl));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setPackage("com.android.vending");
                            context.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(selfAd.marketUrl));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                context.startActivity(intent);
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }

                        // The click is reported after the launch attempts, even if both of them
                        // failed.
                        if (mBannerListener != null) {
                            mBannerListener.onBannerClicked();
                        }
                    }
                }
            });

            return nativeAdView;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
