/*
 * Stores and reads each ad name's group index and last id in the XAdmobConfig preferences, and
 * maps a group index to the three ad id indexes to load. A group is three neighbouring indexes.
 * nextGroupIndex picks the group centred on a given index, and selectGroupIds turns the stored
 * group into ids.
 */
package ads.admob;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;

import errorlog.ErrorLogger;

public class AdGroupUtils {

    /**
     * 每组为三个相邻的下标
     */
    public static ArrayList<ArrayList<Integer>> buildGroupIndexes(int size) {
        // A list of size n yields n - 2 groups, so lists shorter than three yield none; size 5
        // gives 0-1-2, 1-2-3 and 2-3-4.
        ArrayList<ArrayList<Integer>> groups = new ArrayList<>();
        for (int i = 0; i < size - 2; i++) {
            ArrayList<Integer> group = new ArrayList<>();
            group.add(i);
            group.add(i + 1);
            group.add(i + 2);
            groups.add(group);
        }
        return groups;
    }

    public static String getLastId(Context context, String adName) {
        SharedPreferences sp = getPrefs(context);
        // Empty is the default when nothing has been saved for this ad name.
        String lastId = sp.getString("last_id_" + adName, "");
        return lastId;
    }

    public static int getAdGroup(Context context, String adName) {
        SharedPreferences sp = getPrefs(context);
        // -1 means no group has been saved yet.
        int groupId = sp.getInt("ad_group_" + adName, -1);
        return groupId;
    }

    public static ArrayList<String> selectGroupIds(Context context, String adName, ArrayList<String> ids) {

        int groupIndex = getAdGroup(context, adName);
        int n = ids.size();
        ArrayList<Integer> indexes = new ArrayList<>();
        // With no stored group, three picks are spread over the list, and the earlier ones are
        // inserted at the front so the indexes stay ascending; for n = 10 this gives 3, 5, 9.
        if (groupIndex == -1) {
            indexes.add(n - 1);
            indexes.add(0, (int) Math.floor(n * 2 / 3D) - 1);
            indexes.add(0, (int) Math.floor(n * 2 / 5D) - 1);
        } else {
            // The stored index must be below n - 2 to exist in the built list.
            indexes.addAll((Collection<Integer>) buildGroupIndexes(n).get(groupIndex));
        }

        ArrayList<String> selectIds = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        sb.append("selected Group [");
        for (int i : indexes) {
            sb.append(i);
            sb.append(",");
            selectIds.add(ids.get(i));
        }
        sb.append("]");
        ErrorLogger.getInstance().logError(context, sb.toString());
        return selectIds;
    }

    public static SharedPreferences getPrefs(Context context) {
        try {
            return context.getSharedPreferences("XAdmobConfig", Context.MODE_PRIVATE);
        } catch (NullPointerException e) {
            e.printStackTrace();

        }
        return context.getSharedPreferences("XAdmobConfig", Context.MODE_PRIVATE);

    }

    public static void saveLastId(Context context, String adName, String id) {
        SharedPreferences sp = getPrefs(context);
        sp.edit().putString("last_id_" + adName, id).apply();
    }

    public static void saveAdGroup(Context context, String adName, int group) {
        SharedPreferences sp = getPrefs(context);
        sp.edit().putInt("ad_group_" + adName, group).apply();
    }

    /**
     * 返回以该下标为中间的分组，首尾时取边界分组
     */
    public static int nextGroupIndex(int n, int currentId) {
        if (currentId == 0) {
            return 0;
        } else if (currentId == n - 1) {
            return n - 3;
        } else {
            return currentId - 1;
        }
    }
}
