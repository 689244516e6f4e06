/*
 * Loads one native ad card for a configured position. load checks the request extras and a
 * ten-entry id list, picks the group of ids to try, and starts SDK init through InitCallback. On
 * success, loadAd requests the group's ids in order and moves to the next id each time a load
 * fails. A loaded ad reaches NativeLoadedListener, which calls createAdView to inflate the layout,
 * reject unwanted ads, size the media and bind the text, then passes the view to the listener. The
 * listener, nativeAd and destroyed fields are shared by these callbacks, and destroy clears them
 * so pending fallbacks stop.
 */
package ads.admob;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import app.ads.AdProvider;
import app.ads.BannerAd;
import request.AdErrorMessage;
import ads.request.AdRequestItem;
import ads.request.AdRequestList;
import errorlog.ErrorLogger;
import admobsdk.AdManager;
import admobsdk.Layouts;
import admobsdk.ViewIds;
import debug.DebugFlags;
import prefs.PrefsUtil;
import policy.AdPolicy;

import java.util.ArrayList;
import java.util.List;

public class AdmobNativeCard extends BannerAd {

    /**
     * Most recently loaded ad: set by NativeLoadedListener, freed by destroyAd before each retry
     * and cleared by destroy.
     */
    NativeAd nativeAd;
    /**
     * Passed to the native options builder through c(); stays 1 unless the "ad_choices_position"
     * extra overrides it.
     */
    int adChoicesPosition = 1;
    int layoutId = Layouts.defaultLayout;
    boolean forChild;
    boolean skipInit;
    AdRequestItem adConfig;
    String positionKey = "";
    AdProvider.AdListener2 listener;
    /**
     * When true, createAdView rejects any ad it treats as video; the "ban_video" extra can set it.
     */
    boolean banVideo = false;
    String commonConfig;
    /**
     * Pixel width the media area is expected to fill, used only to fix the height of video media;
     * defaults to 90% of screen width, e.g. a 1080 px screen gives 972.
     */
    public float coverWidth;
    String adPositionId;
    /**
     * The full ten ids from the "id_list" extra; log lines report an id's position in this list.
     */
    ArrayList<String> idList;
    /**
     * Ordered subset of idList picked by AdGroupUtils; loadAd indexes into it.
     */
    ArrayList<String> groupIds;
    /**
     * Set by destroy and checked before chaining to the next id, so a destroyed card stops issuing
     * requests.
     */
    boolean destroyed=false;
    /**
     * Told about every id that fails and about the id whose ad loads.
     */
    AdGroupLoader adIdTracker;

    /**
     * Accepts null and calls a() only on a non-null ad.
     */
    private void destroyAd(NativeAd nativeAd) {
        if (nativeAd != null) {
            nativeAd.a();
        }
    }

    /**
     * Shares the instance lock with createAdView. Every callback checks listener for null, so
     * clearing it mutes any later event. A throwable is logged, not rethrown.
     */
    @Override
    public synchronized void destroy(final Activity activity) {
        try {
            destroyAd(nativeAd);
            destroyed=true;
            listener = null;
            nativeAd = null;
        } catch (Throwable e) {
            errorlog.ErrorLogger.getInstance().logException(activity, e);
        }
    }

    @Override
    public String getUnitId() {
        // Appends tailOf of the position id to a fixed prefix.
        return "XAdmobNativeCard@"+ tailOf(adPositionId);
    }

    @Override
    public void load(final Activity activity, final AdRequestList adRequest, final AdProvider.AdListener2 listener) {
        errorlog.ErrorLogger.getInstance().logError(activity,"XAdmobNativeCard:load");
        // A null listener throws because there is nobody to report to; other missing arguments are
        // reported through onAdLoadFailed and the method returns.
        if (activity == null || adRequest == null || adRequest.getRequest() == null || listener == null) {
            if (listener == null) {
                throw new IllegalArgumentException("XAdmobNativeCard:Please check MediationListener is right.");
            }
            listener.onAdLoadFailed(activity, new AdErrorMessage("XAdmobNativeCard:Please check params is right."));
            return;
        }
        this.listener = listener;
        adConfig = adRequest.getRequest();
        // Without extras every field keeps its default, so the empty positionKey and the null
        // idList below both lead to a throw.
        if (adConfig.getExtras() != null) {
            forChild = adConfig.getExtras().getBoolean("ad_for_child");
            adChoicesPosition = adConfig.getExtras().getInt("ad_choices_position", 1);
            layoutId = adConfig.getExtras().getInt("layout_id", Layouts.defaultLayout);
            commonConfig=adConfig.getExtras().getString("common_config","");
            banVideo = adConfig.getExtras().getBoolean("ban_video", banVideo);
            // The default is the screen width times 0.9, used when "cover_width" is missing.
            coverWidth = adConfig.getExtras().getFloat("cover_width", (float) activity.getResources().getDisplayMetrics().widthPixels*0.9f);
            skipInit = adConfig.getExtras().getBoolean("skip_init");
            positionKey = adConfig.getExtras().getString("ad_position_key", "");
            idList= adConfig.getExtras().getStringArrayList("id_list");
        }
        // adPositionId mirrors the key and is what getUnitId and paid-event reporting use.
        adPositionId =positionKey ;
        if(TextUtils.isEmpty(positionKey)){
            throw new IllegalArgumentException("XAdmobNativeCard:Please check ad_position_key is right.");
        }
        // Exactly ten ids are required, so a list of nine or eleven throws.
        if(idList==null||idList.size()!=10){
            throw new IllegalArgumentException("XAdmobNativeCard:Please check ad id is right.");
        }
        // every id in the list must be unique
        List<String> idListTest=new ArrayList<>();
        for(String adId:idList){
            if(idListTest.contains(adId)){
                throw new IllegalArgumentException("XAdmobNativeCard:Request id list has same id.");
            }else{
                idListTest.add(adId);
            }
        }
        idListTest.clear();
        // pick the ids that will be tried, in order, for this position
        groupIds=AdGroupUtils.selectGroupIds(activity,positionKey,idList);
        // The tracker receives both lists and the key; loadAd and NativeLoadedListener later
        // report each failed id and the chosen id to it.
        adIdTracker =new AdGroupLoader(idList,groupIds,positionKey);
        // The child flag is applied before initSdk is called.
        if (forChild) {
            AdManager.applyChildFlag();
        }
        // Loading continues asynchronously: InitCallback posts to the UI thread, where
        // InitRunnable either calls loadAd(activity, 0) or reports failure.
        AdManager.initSdk(activity, skipInit, new InitCallback(this, activity, listener));

    }

    /**
     * Requests groupIds[index]. On failure the listener below calls loadAd again with index + 1,
     * so ids are tried strictly one after another. With three group ids: 0 fails, then 1 fails,
     * then 2 fails, and because 2 == size - 1 the failure goes to the listener.
     */
    void loadAd(final Activity activity, final int index) {
        // An index past the end, or an empty or missing group, is reported as a failure and
        // nothing is requested.
        if (groupIds == null || index >= groupIds.size()) {
            if (listener != null) {
                listener.onAdLoadFailed(activity, new AdErrorMessage("XAdmobNativeCard:Group index error."));
            }
            return;
        }
        final String adId = groupIds.get(index);
        try {
            if (DebugFlags.enabled) {
                // The logged number is the id's position in the full idList, not its index within
                // the group.
                Log.e("ad_log", "XAdmobNativeCard:" + positionKey + "#" + idList.indexOf(adId) + ":id " + adId);
            }
            // The consent form is shown only when the device is not a test device and AdPolicy
            // does not block it.
            if(!DebugFlags.isTestDevice(activity)&&!AdPolicy.isBlocked(activity)) {
                AdManager.showConsent(activity, false);
            }
            // The loader is built on the application context, not the activity.
            AdLoader.Builder admobBuilder = new AdLoader.Builder(activity.getApplicationContext(), adId);
            // A successful load goes to NativeLoadedListener; the AdListener below handles
            // failures and lifecycle logging.
            admobBuilder.c(new NativeLoadedListener(this,activity,adId));
            admobBuilder.e(new AdListener() {
                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    errorlog.ErrorLogger.getInstance().logError(activity, "XAdmobNativeCard:" + positionKey + "#" + idList.indexOf(adId) + ":onAdClicked");
                    if (listener != null) {
                        listener.onAdClicked(activity);
                    }
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    errorlog.ErrorLogger.getInstance().logError(activity, "XAdmobNativeCard:" + positionKey + "#" + idList.indexOf(adId) + ":onAdClosed");
                }

                @Override
                public void onAdFailedToLoad(LoadAdError errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    errorlog.ErrorLogger.getInstance().logError(activity, "XAdmobNativeCard:" + positionKey + "#" + idList.indexOf(adId) + ":onAdFailedToLoad errorCode:" + errorCode.a()
                            + " -> " + errorCode.c());
                    // The tracker records the failure before the code decides whether to retry.
                    adIdTracker.onIdFailed(activity, adId);
                    // The last id in the group ends the chain, and only then does the listener
                    // hear of the failure.
                    if (index == groupIds.size() - 1) {
                        if (listener != null) {
                            listener.onAdLoadFailed(activity, new AdErrorMessage("XAdmobNativeCard:onAdFailedToLoad, "
                                    + "errorCode : " + errorCode.a()
                                    + " -> " + errorCode.c()));
                        }
                    } else {
                        // Frees whatever ad the field still holds before the next request.
                        destroyAd(nativeAd);
                        // try the next id of the group unless destroyed meanwhile
                        if(!destroyed) {
                            loadAd(activity, index + 1);
                        }
                    }
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                    errorlog.ErrorLogger.getInstance().logError(activity, "XAdmobNativeCard:" + positionKey + "#" + idList.indexOf(adId) + ":onAdImpression");
                    if (listener != null) {
                        listener.onAdImpression(activity);
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    errorlog.ErrorLogger.getInstance().logError(activity, "XAdmobNativeCard:" + positionKey + "#" + idList.indexOf(adId) + ":onAdLoaded");
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    errorlog.ErrorLogger.getInstance().logError(activity, "XAdmobNativeCard:" + positionKey + "#" + idList.indexOf(adId) + ":onAdOpened");
                }
            });
            NativeAdOptions.Builder nativeAdOptionsBuilder = new NativeAdOptions.Builder();
            nativeAdOptionsBuilder.f(false);
            nativeAdOptionsBuilder.g(false);
            // Only the c() setting comes from the request extras; f, g, d and the video options
            // are fixed for every request.
            nativeAdOptionsBuilder.c(adChoicesPosition);
            nativeAdOptionsBuilder.d(2);
            VideoOptions.Builder videoOptionsBuilder = new VideoOptions.Builder();
            videoOptionsBuilder.b(true);
            nativeAdOptionsBuilder.h(videoOptionsBuilder.a());
            NativeAdOptions adOptions = nativeAdOptionsBuilder.a();
            admobBuilder.g(adOptions);
            AdRequest.Builder builder = new AdRequest.Builder();
            // With stored consent NON_PERSONALIZED, the request carries the npa=1 network extra
            // for the AdMob adapter.
            if (PrefsUtil.getConsentStatus(activity) == ConsentStatus.NON_PERSONALIZED) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                builder.b(AdMobAdapter.class, extras);
            }
            // Builds the loader and issues the request; results come back only through the two
            // listeners set above.
            admobBuilder.a().a(builder.c());
        } catch (Throwable e) {
            // A synchronous error marks this id as failed and reports failure at once, without
            // trying later ids in the group.
            adIdTracker.onIdFailed(activity, adId);
            if (listener != null) {
                listener.onAdLoadFailed(activity, new AdErrorMessage("XAdmobNativeCard:load exception, please check log"));
            }
            errorlog.ErrorLogger.getInstance().logException(activity, e);
        }
    }

    /**
     * Returns null, which the caller treats as a failed load, in these cases: the ad is null, its
     * text is blocked, the cover or video is too narrow, video is banned, or any throwable occurs.
     * Otherwise it returns a NativeAdView bound to the ad.
     */
    final synchronized View createAdView(Activity activity, int layoutId, NativeAd nativeAd) {
        try {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View adView = inflater.inflate(layoutId, null);
        if (nativeAd != null) {
            // The block check runs on d() and b() joined by a space, the same values that fill the
            // headline and body views.
            if (PrefsUtil.isAdBlocked(activity, nativeAd.d() + " " + nativeAd.b())) {
                return null;
            }
            List<com.google.android.gms.ads.nativead.NativeAd.Image> images = nativeAd.f();
            com.google.android.gms.ads.nativead.NativeAd.Image cover = null;
            if (images != null && !images.isEmpty()) {
                cover = images.get(0);
            }
            // Default ratio of about 1.91, kept when there is no cover drawable.
            float ratio = 1200f / 628f;
            if (cover != null) {
                try {
                    Drawable drawable = cover.a();
                    if (drawable != null) {
                        // For example, a 1200x628 cover gives 1.91 and passes, while a 1000x1000
                        // cover gives 1.0, falls below 1.25, and is rejected with a failure
                        // report.
                        ratio = drawable.getIntrinsicWidth() / (float) drawable.getIntrinsicHeight();
                        if (ratio < 1.25f) {
                            errorlog.ErrorLogger.getInstance().logError(activity,
                                    "XAdmobNativeCard:onAdFailedToLoad bitmap weight/height  < 1.25f, load next.");
                            if (listener != null) {
                                listener.onAdLoadFailed(activity, new AdErrorMessage("XAdmobNativeCard:onAdFailedToLoad bitmap weight/height  > 1.25f, load next."));
                            }
                            return null;
                        } else {
                            errorlog.ErrorLogger.getInstance().logError(activity, "XAdmobNativeCard cover " + drawable.getIntrinsicWidth() + "/" + drawable.getIntrinsicHeight() + " # " + drawable.getIntrinsicWidth() / (float) drawable.getIntrinsicHeight());
                        }
                    }
                } catch (Exception e) {
                    // An error while reading the cover is only printed, and ratio keeps its
                    // default.
                    e.printStackTrace();
                }
            }
            boolean isVideo = false;
            try {
                // When g().e() is true the ad is treated as video, and f() supplies its ratio.
                if (nativeAd.g().e()) {
                    float videoRatio = nativeAd.g().f();
                    errorlog.ErrorLogger.getInstance().logError(activity, "UnifiedNativeAd is video " + videoRatio);
                    // A video ratio of 0 keeps the cover-based ratio. A nonzero ratio below 1.25
                    // rejects the ad (1.0 is rejected, 16:9 at 1.78 is kept), and this case does
                    // not call the listener itself.
                    if (videoRatio != 0) {
                        if (videoRatio < 1.25f) {
                            return null;
                        }
                        ratio = videoRatio;
                    }
                    isVideo = true;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Video is rejected if either the field or the stored preference bans it.
            if (isVideo && (banVideo || PrefsUtil.isVideoBanned(activity))) {
                return null;
            }
            // Wraps the inflated layout in a NativeAdView and registers its headline, body,
            // call-to-action and icon views as assets.
            NativeAdView nativeAdView = new NativeAdView(activity.getApplicationContext());
            nativeAdView.addView(adView);
            nativeAdView.setHeadlineView(adView.findViewById(ViewIds.headline));
            nativeAdView.setBodyView(adView.findViewById(ViewIds.body));
            nativeAdView.setCallToActionView(adView.findViewById(ViewIds.callToAction));
            nativeAdView.setIconView(adView.findViewById(ViewIds.icon));

            ImageView coverView = adView.findViewById(ViewIds.cover);
            // The static cover image is hidden; the ad's media goes into the media container
            // instead.
            coverView.setVisibility(View.GONE);
            LinearLayout mediaContainer = adView.findViewById(ViewIds.mediaContainer);
            mediaContainer.setVisibility(View.VISIBLE);
            final float capturedRatio = ratio;
            // keeps the media height in line with the cover's aspect ratio
            com.google.android.gms.ads.nativead.MediaView mediaView = new com.google.android.gms.ads.nativead.MediaView(activity) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // Whenever a ratio is set, height is forced to width divided by ratio,
                    // exactly; for example, 972 px wide at 1.91 gives 508 px.
                    super.onMeasure(widthMeasureSpec, capturedRatio != 0 ? MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(widthMeasureSpec) / capturedRatio), MeasureSpec.EXACTLY) : heightMeasureSpec);
                }
            };
            mediaView.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
            // Video gets a fixed height of coverWidth / ratio, e.g. 972 / 1.78 = 546. Everything
            // else uses wrap_content, though onMeasure above still derives the height from the
            // width.
            if (isVideo && ratio != 0) {
                mediaView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (this.coverWidth / ratio)));
            } else {
                mediaView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            mediaContainer.addView(mediaView);
            // Any image the media view adds as a child gets adjustViewBounds, so it scales inside
            // the measured box.
            mediaView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override
                public void onChildViewAdded(View parent, View child) {
                    if (child instanceof ImageView) {
                        ((ImageView) child).setAdjustViewBounds(true);
                    }
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {

                }
            });
            nativeAdView.setMediaView(mediaView);
            // The media view is registered with the ad view before g() is set as its content.
            mediaView.setMediaContent(nativeAd.g());
            ((TextView) nativeAdView.getHeadlineView()).setText(nativeAd.d());
            ((TextView) nativeAdView.getBodyView()).setText(nativeAd.b());
            ((TextView) nativeAdView.getCallToActionView()).setText(nativeAd.c());
            com.google.android.gms.ads.nativead.NativeAd.Image icon = nativeAd.e();

            // With no icon, the icon view is hidden rather than left empty.
            if (icon != null) {
                ((ImageView) nativeAdView.getIconView()).setImageDrawable(icon.a());
            } else {
                ((ImageView) nativeAdView.getIconView()).setVisibility(View.GONE);
            }
            // setNativeAd comes after every asset view is registered and filled.
            nativeAdView.setNativeAd(nativeAd);
            return nativeAdView;
        }
        }catch (Throwable throwable){
            // Any throwable while building the view is logged, and the method returns null.
            ErrorLogger.getInstance().logException(activity,throwable);
        }
        return null;
    }
}
