/*
 * Base for ad sources. Subclasses implement load, which reports back through AdListener2
 * callbacks, as well as present and getUnitId. Each report method ignores a null context and asks
 * AdStats whether that event type is enabled for the context. If it is, the event is reported
 * under the unit id with an event label. tailOf returns at most the last five characters of a
 * string.
 */
package app.ads;

import request.AdErrorMessage;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import analytics.AdStats;

import ads.request.AdKeyWrapper;
import ads.request.AdRequestList;

/**
 * 广告统一接口
 */
public abstract class AdProvider {

    /**
     * Receives the outcome of load and later ad events. The load callbacks get the Activity, the
     * others a Context.
     */
    public interface AdListener2 {
        void onAdImpression(Context context);

        void onAdClosed(Context context);

        void onAdLoaded(Activity activity, AdKeyWrapper ad);

        void onAdRendered(Context context, View view);

        void onAdClicked(Context context);

        void onAdLoadFailed(Activity activity, AdErrorMessage error);
    }

    public abstract void load(Activity activity, AdRequestList lastRequest, AdListener2 listener);


    public abstract void present(Activity activity);

    public Object lock = new Object();

    public abstract String getUnitId();

    /**
     * Strings shorter than five characters come back whole, and null or empty input gives an empty
     * string; 'unit-abcdef' gives 'bcdef'.
     */
    protected String tailOf(String str) {
        if (!TextUtils.isEmpty(str)) {
            if (str.length() < 5) {
                return str;
            } else {
                return str.substring(str.length() - 5);
            }
        }
        return "";
    }

    public void reportFailure(Context activity, String cause) {
        // 广告加载失败
        if (activity == null)
            return;

        if (AdStats.getInstance().isFailureEnabled(activity)) {
            // The label joins 'failed:' and the cause, so cause 'timeout' gives 'failed:timeout'.
            AdStats.getInstance().report(activity, getUnitId(), "failed:" + cause);
        }
    }

    public void reportRequest(Context activity) {
        // 广告请求
        if (activity == null)
            return;

        if (AdStats.getInstance().isRequestEnabled(activity)) {
            AdStats.getInstance().report(activity, getUnitId(), "request");
        }
    }

    public void reportLoaded(Context activity) {
        // 广告加载成功
        if (activity == null)
            return;

        if (AdStats.getInstance().isLoadedEnabled(activity)) {
            AdStats.getInstance().report(activity, getUnitId(), "loaded");
        }
    }

    public void reportImpression(Context activity) {
        if (activity == null)
            return;

        if (AdStats.getInstance().isImpressionEnabled(activity)) {
            AdStats.getInstance().report(activity, getUnitId(), "impression");
        }
    }

    public void reportClick(Context activity) {
        if (activity == null)
            return;
        if (AdStats.getInstance().isClickEnabled(activity)) {
            AdStats.getInstance().report(activity, getUnitId(), "click");
        }
    }
}
