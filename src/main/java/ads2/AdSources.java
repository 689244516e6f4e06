/*
 * Builds the ad request lists for interstitial, result-screen and native placements and puts them
 * in order. Each public builder creates its per-placement values and hands them to buildAdList or
 * buildNativeAdList. Those helpers add fixed "h", "m" and "r" entries through AdListBuilder, and
 * for native also the ExtraAdList entries. When no order is given they read one from PrefsUtil,
 * then pass the list to AdOrderFilter. When no order is passed and AdPolicy.isAdFree is true, the
 * list is emptied before filtering, so the caller gets an empty list.
 */
package ads2;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import ads.core.AdListBuilder;
import ads.extra.ExtraAdList;
import ads.request.AdRequestList;

import app.policy.AdPolicy;
import prefs.PrefsUtil;
import app.values.FloatSetting;
import app.values.FloatValue;
import app.values.LocalizedLabels;
import app.values.LocalizedTexts;
import app.values.MaskedLabel;
import app.values.MaskedText;
import app.values.TextValue;

public class AdSources {
    /**
     * Ignores the context and returns the same fixed string on every call.
     */
    public static String getPublisherId(Context context) {

        return "YOUR_ADMOB_PUBLISHER_ID";
    }

    public static ArrayList<AdRequestList> interstitialAds(Context context, String order) {
        // This TextValue's text is the PrefsUtil key for the stored order whenever order is empty.
        TextValue appOpenTextValue = new TextValue("AD_INTERSTITIAL");

        LocalizedTexts adNetworkValueTextView = new LocalizedTexts(context, "YOUR_ADMOB_AD_UNIT_ID_1");
        MaskedText adNetworkValueFacebook = new MaskedText(context, "YOUR_FACEBOOK_PLACEMENT_ID_1");
        LocalizedTexts adNetworkValueMedium = new LocalizedTexts(context, "YOUR_ADMOB_AD_UNIT_ID_2");
        LocalizedTexts adNetworkValueHang = new LocalizedTexts(context, "YOUR_ADMOB_AD_UNIT_ID_3");

        return buildAdList(context, order, appOpenTextValue, adNetworkValueTextView, adNetworkValueFacebook, adNetworkValueMedium, adNetworkValueHang);
    }

    /**
     * Same shape as interstitialAds, differing only in the TextValue key and the ids it passes.
     */
    public static ArrayList<AdRequestList> cleanerResultAds(Context context, String order) {
        TextValue appOpenTextValue = new TextValue("I_CleanerResult");

        LocalizedTexts adNetworkValueTextView = new LocalizedTexts(context, "YOUR_ADMOB_AD_UNIT_ID_4");
        MaskedText adNetworkValueFacebook = new MaskedText(context, "YOUR_FACEBOOK_PLACEMENT_ID_2");
        LocalizedTexts adNetworkValueMedium = new LocalizedTexts(context, "YOUR_ADMOB_AD_UNIT_ID_5");
        LocalizedTexts adNetworkValueHang = new LocalizedTexts(context, "YOUR_ADMOB_AD_UNIT_ID_6");

        return buildAdList(context, order, appOpenTextValue, adNetworkValueTextView, adNetworkValueFacebook, adNetworkValueMedium, adNetworkValueHang);
    }

    /**
     * Delegates with a default height of 0 and an adaptive factor of -1.
     */
    public static ArrayList<AdRequestList> nativeAds(Context context, int containerWidth, String order) {
        return nativeAdsWithSizes(context, containerWidth, order, 0, -1);
    }

    public static ArrayList<AdRequestList> nativeAdsWithSizes(
            Context context,
            int containerWidth,
            String order,
            float defaultHeight,
            float adaptiveFactor
    ) {
        TextValue appOpenTextValue = new TextValue("AD_R_N");
        FloatValue adNetworkValueDefaultHeight = new FloatValue(defaultHeight);
        FloatSetting adNetworkValueAdaptiveFactor = new FloatSetting(adaptiveFactor);
        LocalizedLabels adNetworkValueTextView = new LocalizedLabels(context, "YOUR_ADMOB_AD_UNIT_ID_7");
        LocalizedLabels adNetworkValueMedium = new LocalizedLabels(context, "YOUR_ADMOB_AD_UNIT_ID_8");
        MaskedLabel adNetworkValueFacebook = new MaskedLabel(context, "YOUR_FACEBOOK_PLACEMENT_ID_3");
        LocalizedLabels adNetworkValueHang = new LocalizedLabels(context, "YOUR_ADMOB_AD_UNIT_ID_9");

        // Arguments are matched by position. In buildNativeAdList the default-height FloatValue
        // therefore arrives as adNetworkValueFacebook and the adaptive factor as
        // adNetworkValueFacebookAd. The MaskedLabel arrives as adNetworkValueHang, and this
        // method's adNetworkValueHang arrives as adNetworkValueAd.
        return buildNativeAdList(
                context,
                containerWidth,
                order,
                appOpenTextValue,
                adNetworkValueDefaultHeight,
                adNetworkValueAdaptiveFactor,
                adNetworkValueTextView,
                adNetworkValueMedium,
                adNetworkValueFacebook,
                adNetworkValueHang
        );
    }

    private static ArrayList<AdRequestList> buildAdList(Context context, String order, TextValue appOpenTextValue, LocalizedTexts adNetworkValueTextView, MaskedText adNetworkValueFacebook, LocalizedTexts adNetworkValueMedium, LocalizedTexts adNetworkValueHang) {
        ArrayList<AdRequestList> adList = new ArrayList<>();

        // Entries are added in h, m, r order, which is the order returned when filtering is
        // skipped because order is still empty.
        AdListBuilder.addInterstitial(adList, adNetworkValueTextView, "h", appOpenTextValue);
        AdListBuilder.addInterstitial(adList, adNetworkValueMedium, "m", appOpenTextValue);
        AdListBuilder.addInterstitial(adList, adNetworkValueHang, "r", appOpenTextValue);

        // Only an empty order triggers the stored-order lookup. An explicit order is used as given
        // even for an ad-free user, and the list is not cleared then.
        if (TextUtils.isEmpty(order)) {
            if (!AdPolicy.isAdFree(context)) {
                order = PrefsUtil.getInterstitialOrder(context, appOpenTextValue.getText());
            } else {
                // With the list cleared, findAd can match nothing, so the result is empty whatever
                // the stored order is.
                adList.clear();
                order = PrefsUtil.getInterstitialOrder(context, appOpenTextValue.getText());
            }

            return AdOrderFilter.filterInterstitialAds(order, adList);
        }
        return AdOrderFilter.filterInterstitialAds(order, adList);
    }

    private static ArrayList<AdRequestList> buildNativeAdList(Context context, int containerWidth, String order, TextValue appOpenTextValue, FloatValue adNetworkValueFacebook, FloatSetting adNetworkValueFacebookAd, LocalizedLabels adNetworkValueTextView, LocalizedLabels adNetworkValueMedium, MaskedLabel adNetworkValueHang, LocalizedLabels adNetworkValueAd) {
        ArrayList<AdRequestList> adList = new ArrayList<>();

        // Every native entry receives the default-height FloatValue; the "r" entry is built from
        // adNetworkValueAd.
        AdListBuilder.addNative(adList, adNetworkValueTextView, "h", containerWidth, adNetworkValueFacebook);
        AdListBuilder.addNative(adList, adNetworkValueMedium, "m", containerWidth, adNetworkValueFacebook);
        AdListBuilder.addNative(adList, adNetworkValueAd, "r", containerWidth, adNetworkValueFacebook);

        // ExtraAdList entries are appended after the three network entries, where the "s" token of
        // filterNativeAds searches for an ExtraAd.LIST_ID entry.
        ExtraAdList.append(adList, containerWidth);

        if (TextUtils.isEmpty(order)) {
            if (!AdPolicy.isAdFree(context)) {
                order = PrefsUtil.getNativeOrder(context, appOpenTextValue.getText());
            } else {
                // As in buildAdList, an ad-free user with no explicit order ends up with an empty
                // native list.
                adList.clear();
                order = PrefsUtil.getNativeOrder(context, appOpenTextValue.getText());
            }

            return AdOrderFilter.filterNativeAds(order, adList);
        }

        return AdOrderFilter.filterNativeAds(order, adList);
    }

}
