/*
 * Holds three strings, each set from the single constructor argument. Every setter asks
 * AdShowPolicy.shouldShowAd with the given context. When that returns true the passed string is
 * kept. Otherwise the field gets a separate result of AdUnitIds.randomInterstitialAdUnit, so the
 * three fields may differ. Because the policy is checked on each call, a later setter call can
 * change what a single field holds.
 */
package app.values;

import android.content.Context;

import ads3.AdShowPolicy;
import ads3.AdUnitIds;

public class LocalizedTexts {
    private String first;
    private String second;
    private String third;

    public LocalizedTexts(Context context, String textOne) {
        setFirst(context, textOne);

        setSecond(context, textOne);

        setThird(context, textOne);
    }

    public String getSecond() {
        return second;
    }

    public String getThird() {
        return third;
    }

    public String getFirst() {
        return first;
    }

    public void setSecond(Context context, String second) {
        if (AdShowPolicy.shouldShowAd(context)) {
            this.second = second;
        } else {
            this.second = AdUnitIds.randomInterstitialAdUnit();
        }
    }

    public void setThird(Context context, String third) {
        if (AdShowPolicy.shouldShowAd(context)) {
            this.third = third;
        } else {
            this.third = AdUnitIds.randomInterstitialAdUnit();
        }
    }

    public void setFirst(Context context, String first) {
        if (AdShowPolicy.shouldShowAd(context)) {
            this.first = first;
        } else {
            this.first = AdUnitIds.randomInterstitialAdUnit();
        }
    }
}
