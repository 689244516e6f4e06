package ads.core;

import java.util.ArrayList;

import ads.request.AdRequestItem;
import ads.request.AdRequestList;
import app.values.FloatValue;
import app.values.LocalizedLabels;
import app.values.LocalizedTexts;
import app.values.TextValue;

/**
 * Adds the entries of a placement to an ad request list: one entry per ad unit, tagged with its
 * order token ("h", "m", "r") that AdOrderFilter sorts by.
 */
public final class AdListBuilder {

    private AdListBuilder() {
    }

    /** The unit's request carries the placement key its stored order is read under. */
    public static void addInterstitial(ArrayList<AdRequestList> list, LocalizedTexts unit, String order, TextValue placement) {
        AdRequestItem item = new AdRequestItem(unit.getFirst());
        item.getExtras().putString("placement", placement.getText());
        list.add(new AdRequestList(AdTypes.INTERSTITIAL, order, item));
    }

    /** The unit's request carries the container width and the default ad height. */
    public static void addNative(ArrayList<AdRequestList> list, LocalizedLabels unit, String order, int containerWidth, FloatValue height) {
        AdRequestItem item = new AdRequestItem(unit.getFirst());
        item.getExtras().putInt("width", containerWidth);
        item.getExtras().putFloat("height", height.getValue());
        list.add(new AdRequestList(AdTypes.NATIVE, order, item));
    }
}
