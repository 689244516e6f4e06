/*
 * Names a video ad unit as the "XAdmobVideo@" prefix plus tailOf(positionKey); its other fields
 * only hold defaults here.
 */
package ads.admob;

import app.ads.NativeAd2;

public class AdmobVideoCard extends NativeAd2 {
    String commonConfig = "";
    boolean banVideo = false;
    boolean skipInit = false;
    String positionKey;

    @Override
    public String getUnitId() {
        return "XAdmobVideo@" + tailOf(positionKey);
    }

}
