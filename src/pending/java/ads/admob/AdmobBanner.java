/*
 * Banner ad whose name is a fixed prefix joined to its unit id passed through formatId.
 */
package ads.admob;

import app.ads.BaseAdBanner;

public class AdmobBanner extends BaseAdBanner {
     String title = "";
     String unitId = "";
     boolean loaded = false;

    @Override
    public String getName() {
        return "XAdmobBanner@" + formatId(unitId);
    }

}
