/*
 * Adds config-driven ad ids to AdProvider. readConfigValue reads a JSON object from the
 * preferences config and looks up an int id by ad type, and createAd builds an AdSlot only when
 * that id is positive. Subclasses also implement show, which answers through ResultCallback, and
 * isReady.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import prefs.PrefsUtil;

import slot.AdSlot;

public abstract class ConfigurableAd extends AdProvider {

    protected AdSlot createAd(Context activity, String key, String field, String suffix) {
        AdSlot wrapper = null;
        int adId = readConfigValue(activity, key, field, suffix);
        // Zero or negative ids, including a missing config entry, give null instead of a slot.
        if (adId > 0) {
            wrapper = new AdSlot(activity, adId, null);
        }
        return wrapper;
    }

    public int readConfigValue(Context activity, String adType, String field, String flag) {
        int adId = 0;
        try {
            if (!TextUtils.isEmpty(adType)) {
                String adTypes;
                // A non-empty flag selects the suffixed config entry, otherwise the plain field is
                // read. For example, config {"banner":7} with ad type 'banner' gives 7, and a
                // missing key gives 0.
                if (!TextUtils.isEmpty(flag)) {
                    adTypes = PrefsUtil.getConfigStringWithSuffix(activity, flag, field, "");
                } else {
                    adTypes = PrefsUtil.getConfigString(activity, field, "");
                }

                if (!TextUtils.isEmpty(adTypes)) {
                    JSONObject json = new JSONObject(adTypes);
                    adId = json.optInt(adType, 0);
                }
            }
        } catch (JSONException e) {
            // Malformed JSON is printed and leaves the id at 0.
            e.printStackTrace();
        }
        // An enabled override with a positive value replaces any config id, even when the ad type
        // is empty.
        if (overrideEnabled && overrideValue > 0) {
            adId = overrideValue;
        }
        return adId;
    }


    public boolean overrideEnabled = false;
    public int overrideValue = -1;

    public interface ResultCallback {
        void onResult(boolean ok);
    }

    public abstract void show(Activity activity, ResultCallback callback);

    public abstract boolean isReady();
}
