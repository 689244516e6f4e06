package ads.extra;

import java.util.ArrayList;

import ads.request.AdRequestItem;
import ads.request.AdRequestList;

/**
 * Appends the app's own promotion entry after the network entries of a native ad list.
 */
public final class ExtraAdList {

    private ExtraAdList() {
    }

    public static void append(ArrayList<AdRequestList> list, int containerWidth) {
        AdRequestItem item = new AdRequestItem(ExtraAd.NAME);
        item.getExtras().putInt("width", containerWidth);
        list.add(new AdRequestList(ExtraAd.LIST_ID, "n", item));
    }
}
