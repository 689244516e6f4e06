/*
 * Turns the outcome of loading a group of ad unit ids into the group to use next time, which is
 * stored through AdGroupUtils. onIdFailed and onIdSelected both feed loadNext, which hands at most
 * one result per instance to onLoadResult. The stored last id holds an id after a success, "null"
 * after a failure, and is empty once the group has changed.
 */
package ads.admob;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import errorlog.ErrorLogger;

public class AdGroupLoader {
    private List<String> pendingIds = new ArrayList<>();
    private List<String> ids;
    private List<String> sequence;
    private String adName;
    /**
     * Set by the first onLoadResult call and never cleared, so each loader records only one
     * result.
     */
    private boolean loading = false;
    private String selectedId;

    public AdGroupLoader(List<String> ids, List<String> idsOrder, String adName) {
        this.ids = ids;
        this.sequence = idsOrder;
        this.adName = adName;
        pendingIds.addAll(idsOrder);
    }

    private synchronized void onLoadResult(Context context, String id, boolean success) {
        if (loading) {
            return;
        }

        loading = true;

        int currentId = ids.indexOf(id);
        String lastId = AdGroupUtils.getLastId(context, adName);
        int groupId = AdGroupUtils.getAdGroup(context, adName);

        ErrorLogger.getInstance().logError(context, adName + " load " + (success ? "success" : "failed"));
        ErrorLogger.getInstance().logError(context, adName + " last id:" + lastId + " last group:" + groupId + " current index:" + currentId + "#" + id);

        if (success) {
            // Example with six ids: the id at index 2 succeeds twice in a row, nextGroupIndex(6,
            // 2) is 1, and the next group is indexes 1, 2, 3.
            if (TextUtils.equals(id, lastId)) {
                // 同一个id连续两次加载成功，切换分组
                int nextGroup = AdGroupUtils.nextGroupIndex(ids.size(), currentId);
                AdGroupUtils.saveAdGroup(context, adName, nextGroup);
                ErrorLogger.getInstance().logError(context, adName + " update group from:" + groupId + " to " + nextGroup);
                AdGroupUtils.saveLastId(context, adName, "");
            } else {
                AdGroupUtils.saveLastId(context, adName, id);
            }
        } else {
            if (TextUtils.equals("null", lastId)) {
                // 连续两次加载失败，切换分组
                int nextGroup = AdGroupUtils.nextGroupIndex(ids.size(), Math.min(currentId + 1, ids.size() - 1));
                AdGroupUtils.saveAdGroup(context, adName, nextGroup);
                ErrorLogger.getInstance().logError(context, adName + " update group from:" + groupId + " to " + nextGroup);
                AdGroupUtils.saveLastId(context, adName, "");
            } else {
                // 记录本次加载失败
                AdGroupUtils.saveLastId(context, adName, "null");
            }
        }
    }

    private void loadNext(Context context) {
        // Every id has failed, so the last one in sequence is reported as the failure.
        if (pendingIds.isEmpty()) {
            String lastId = sequence.get(sequence.size() - 1);
            if (lastId != null) {
                onLoadResult(context, lastId, false);
            }
        } else {
            // With sequence A, B, C and B selected, success is reported only after A has failed.
            if (TextUtils.equals(pendingIds.get(0), selectedId)) {
                onLoadResult(context, pendingIds.get(0), true);
            }
        }
    }

    public void onIdFailed(Context context, String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        pendingIds.remove(id);
        loadNext(context);
    }

    public void onIdSelected(Context context, String id) {
        // Keeps whichever id comes earlier in sequence.
        selectedId = selectedId == null ? id : (sequence.indexOf(id) >= sequence.indexOf(selectedId) ? selectedId : id);
        loadNext(context);
    }
}
