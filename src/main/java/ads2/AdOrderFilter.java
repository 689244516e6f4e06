/*
 * Reorders and prunes a list of ad requests according to a JSON array of order tokens.
 * filterInterstitialAds and filterNativeAds parse the array and map each recognised token to a
 * list id and network code. They then use findAd to pick the first matching entry from the
 * incoming list. The picks, in token order, replace the list's contents in place. The same list
 * object is returned, so the caller's argument holds the result too.
 */
package ads2;

import android.text.TextUtils;

import java.util.ArrayList;

import ads.core.AdTypes;
import ads.extra.ExtraAd;
import ads.request.AdRequestList;

import org.json.JSONArray;

public class AdOrderFilter {
    /**
     * Returns the first entry whose list id equals listId, or null when none does. An empty
     * adNetworkId matches only entries with an empty order. A non-empty one matches entries whose
     * order equals it or equals "n". For example, with adNetworkId "m", an entry ordered "n" that
     * comes before one ordered "m" is the one returned.
     */
    public static AdRequestList findAd(String listId, String adNetworkId, ArrayList<AdRequestList> adList) {
        AdRequestList item;

        for (int i = 0; i < adList.size(); i++) {
            item = adList.get(i);

            if (!item.getListId().equals(listId)) continue;

            if (TextUtils.isEmpty(adNetworkId) && TextUtils.isEmpty(item.getOrder())) {
                return item;
            } else if (!TextUtils.isEmpty(adNetworkId) && !TextUtils.isEmpty(item.getOrder())) {
                if (adNetworkId.equals(item.getOrder()) || "n".equals(item.getOrder())) {
                    return item;
                }
            }
        }

        return null;
    }

    public static ArrayList<AdRequestList> filterInterstitialAds(String order, ArrayList<AdRequestList> adList) {
        // A null or empty order skips filtering and returns adList untouched.
        if (order != null && !order.equals("")) {
            try {
                JSONArray sort = new JSONArray(order);
                ArrayList<AdRequestList> newList = new ArrayList<>();
                AdRequestList item = null;

                // Each token searches the still-full adList, so a repeated token adds the same
                // entry twice and unknown tokens add nothing. Example: ["a-i-m","a-i-h"] over
                // entries ordered h, m, r yields m, h.
                for (int i = 0; i < sort.length(); i++) {
                    order = sort.getString(i);


                    if (order.equals("a-i-h")) {
                        item = findAd(AdTypes.INTERSTITIAL, "h", adList);
                    } else if (order.equals("a-i-m")) {
                        item = findAd(AdTypes.INTERSTITIAL, "m", adList);
                    } else if (order.equals("a-i-r")) {
                        item = findAd(AdTypes.INTERSTITIAL, "r", adList);
                    } else {
                        item = null;
                    }


                    if (item != null) {
                        newList.add(item);
                    }
                }

                // Clearing only after the loop keeps findAd's source intact while picking, and an
                // empty array "[]" leaves the list empty. If parsing or reading a token throws,
                // the exception is printed and the list keeps its original contents.
                adList.clear();
                adList.addAll(newList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return adList;
    }


    public static ArrayList<AdRequestList> filterNativeAds(String order, ArrayList<AdRequestList> adList) {
        if (order != null && !order.equals("")) {
            try {
                JSONArray sort = new JSONArray(order);
                ArrayList<AdRequestList> newList = new ArrayList<>();
                AdRequestList item = null;
                for (int i = 0; i < sort.length(); i++) {
                    order = sort.getString(i);

                    if (order.equals("a-n-h")) {
                        item = findAd(AdTypes.NATIVE, "h", adList);
                    } else if (order.equals("a-n-m")) {
                        item = findAd(AdTypes.NATIVE, "m", adList);
                    } else if (order.equals("a-n-r")) {
                        item = findAd(AdTypes.NATIVE, "r", adList);
                    } else if (order.equals("s")) {
                        item = findAd(ExtraAd.LIST_ID, "n", adList);
                    } else {
                        item = null;
                    }

                    if (item != null) {
                        newList.add(item);
                    }
                }

                adList.clear();
                adList.addAll(newList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return adList;
    }
}
