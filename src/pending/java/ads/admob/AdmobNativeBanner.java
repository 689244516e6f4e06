/*
 * Native banner ad with layout ids from BannerLayouts, an ad count and a loaded flag; its tag
 * comes from placement.
 */
package ads.admob;

import admobutil.BannerLayouts;
import app.ads.BaseAdBanner;

public class AdmobNativeBanner extends BaseAdBanner {
    int adCount = 1;
    int layoutId = BannerLayouts.layout;
    int defaultLayoutId = BannerLayouts.defaultLayout;
    String placement;
    String tag = "";
    boolean loaded = false;

    @Override
    public String getTag() {
        return "XAdmobNativeBanner@" + describeKey(placement);
    }
}
