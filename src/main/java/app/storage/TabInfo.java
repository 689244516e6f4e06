/*
 * Describes main-screen tabs by numeric id, each with a title resource, an icon resource and a
 * badge flag. The user's tab order is kept in PrefStore as a colon-separated id string under
 * "tab_info_conf_new". readTabIds and saveTabs convert that string to and from lists. getTabInfos
 * reads the stored order and adds certain tabs once each, guarded by "added" flags, or on first
 * run builds, saves and returns a default list. toTabInfos and getIconRes map ids to resources.
 * The remaining statics read and write the "new" and dot flags kept in the same preferences.
 */
package app.storage;

import android.os.Build;

import app.util.PrefStore;

import event.MediaRescanEvent;

import files.fileexplorer.filemanager.R;

import install.InstallTimeProvider;

import java.util.ArrayList;
import java.util.List;

public class TabInfo {
    public int tabId;
    public int titleRes;
    public boolean showBadge;
    public int iconRes;

    /**
     * Leaves every field at its default; toTabInfos and addTab fill in only what they need.
     */
    public TabInfo() {
    }

    public TabInfo(int title, int id) {
        this(title, id, false);
    }

    /**
     * The icon always comes from the id through getIconRes rather than from a parameter.
     */
    public TabInfo(int title, int id, boolean showBadge) {
        this.titleRes = title;
        this.tabId = id;
        this.showBadge = showBadge;
        this.iconRes = getIconRes(id);
    }

    /**
     * Returns null for a null list. Ids 18 and 19 are dropped, so the result can be shorter: [16,
     * 18, 5] gives two tabs. An unknown id still yields a tab with its icon but titleRes 0 and no
     * badge.
     */
    public static List<TabInfo> toTabInfos(List<Integer> ids) {
        if (ids == null)
            return null;

        List<TabInfo> tabs = new ArrayList<>();
        TabInfo tabInfo;
        for (Integer id : ids) {
            tabInfo = new TabInfo();
            tabInfo.tabId = id;
            tabInfo.iconRes = getIconRes(id);
            // Switching on the boxed Integer unboxes it, so a null element throws
            // NullPointerException.
            switch (id) {
                case 1:
                    tabInfo.titleRes = R.string.vi;
                    tabInfo.showBadge = true;
                    break;
                case 2:
                    tabInfo.titleRes = R.string.c0;
                    tabInfo.showBadge = true;
                    break;
                case 3:
                    tabInfo.titleRes = R.string.j4;
                    tabInfo.showBadge = true;
                    break;
                case 4:
                    tabInfo.titleRes = R.string.dv;
                    tabInfo.showBadge = true;
                    break;
                case 5:
                    tabInfo.titleRes = R.string.fs;
                    tabInfo.showBadge = true;
                    break;
                case 6:
                    tabInfo.titleRes = R.string.by;
                    tabInfo.showBadge = true;
                    break;
                case 7:
                    tabInfo.titleRes = R.string.fp;
                    tabInfo.showBadge = true;
                    break;
                case 8:
                    tabInfo.titleRes = R.string.lo;
                    break;
                case 9:
                    tabInfo.titleRes = R.string.bz;
                    tabInfo.showBadge = true;
                    break;
                case 10:
                    tabInfo.titleRes = R.string.kv;
                    break;
                case 11:
                    tabInfo.titleRes = R.string.q_;
                    break;
                case 12:
                    tabInfo.titleRes = R.string.jy;
                    tabInfo.showBadge = true;
                    break;
                case 14:
                    tabInfo.titleRes = R.string.n3;
                    break;
                case 16:
                    tabInfo.titleRes = R.string.bc;
                    tabInfo.showBadge = true;
                    break;
                case 17:
                    tabInfo.titleRes = R.string.jt;
                    break;
                case 18:
                case 19:
                    // these ids are never turned into tabs
                    continue;
                case 20:
                    tabInfo.titleRes = R.string.rn;
                    break;
                default:
                    break;
            }

            tabs.add(tabInfo);
        }

        return tabs;
    }

    /**
     * Returns 0 for any id without a case, such as 13, 15, 18 and 19.
     */
    public static int getIconRes(int id) {
        int icon = 0;
        switch (id) {
            case 1:
                icon = R.drawable.kr;
                break;
            case 2:
                icon = R.drawable.kf;
                break;
            case 3:
                icon = R.drawable.kk;
                break;
            case 4:
                icon = R.drawable.kg;
                break;
            case 5:
                icon = R.drawable.ki;
                break;
            case 6:
                icon = R.drawable.kd;
                break;
            case 7:
                icon = R.drawable.kh;
                break;
            case 8:
                icon = R.drawable.km;
                break;
            case 9:
                icon = R.drawable.ke;
                break;
            case 10:
                icon = R.drawable.ko;
                break;
            case 11:
                icon = R.drawable.kp;
                break;
            case 12:
                icon = R.drawable.kl;
                break;
            case 14:
                icon = R.drawable.kj;
                break;
            case 16:
                icon = R.drawable.kc;
                break;
            case 17:
                icon = R.drawable.kn;
                break;
            case 20:
                icon = R.drawable.kq;
                break;
            default:
                break;
        }
        return icon;
    }

    /**
     * On a new install this marks the favorite tab as seen and returns false. Otherwise it stays
     * true until markSeen(14) writes the same key that isNew(14) reads.
     */
    public static boolean isFavoriteNew() {
        if (InstallTimeProvider.getInstance().isNewInstall()) {
            PrefStore.putBoolean2("tab_info_favorite_new", true);
            return false;
        }

        return !PrefStore.getBoolean2("tab_info_favorite_new", false);
    }

    /**
     * Only ids 8 and 16 carry a dot. It defaults to off for 8 and on for 16 until setPoint stores
     * a value.
     */
    public static boolean hasPoint(int tabId) {
        if (tabId == 8) {
            return PrefStore.getBoolean2("tab_info_more_point", false);
        } else if (tabId == 16) {
            return PrefStore.getBoolean2("tab_info_cleaner_point", true);
        }
        return false;
    }

    /**
     * Reads the one-time flags that record whether getTabInfos has already inserted a tab; any
     * other id counts as not added.
     */
    private static boolean isAdded(int id) {
        boolean isAdded = false;
        switch (id) {
            case 17:
                isAdded = PrefStore.getBoolean2("tab_info_lan_added", false);
                break;
            case 4:
                isAdded = PrefStore.getBoolean2("tab_info_cloud_added", false);
                break;
            case 20:
                isAdded = PrefStore.getBoolean2("tab_info_safe_folder_added", false);
                break;
            case 16:
                isAdded = PrefStore.getBoolean2("tab_info_cleaner_added", false);
                break;
            default:
                break;
        }

        return isAdded;
    }

    /**
     * True until markSeen writes the matching key. The ids map to the keys as 17 to lan, 4 to
     * cloud, 20 to safe and 14 to favorite; every other id is false.
     */
    public static boolean isNew(int id) {
        boolean isNew = false;
        switch (id) {
            case 17:
                isNew = !PrefStore.getBoolean2("tab_info_lan_new", false);
                break;
            case 4:
                isNew = !PrefStore.getBoolean2("tab_info_cloud_new", false);
                break;
            case 20:
                isNew = !PrefStore.getBoolean2("tab_info_safe_new", false);
                break;
            case 14:
                isNew = !PrefStore.getBoolean2("tab_info_favorite_new", false);
                break;
            default:
                break;
        }

        return isNew;
    }

    /**
     * A null list means no order has ever been saved, which selects the first-run branch below.
     */
    public static List<TabInfo> getTabInfos() {
        List<Integer> ids = readTabIds();

        if (ids != null) {
            // The cleaner tab goes to the front while the others are appended. Each insertion is
            // saved at once and flagged, so a tab the user later removes is not inserted again.
            if (!ids.contains(16) && !isAdded(16)) {
                ids.add(0, 16);
                saveTabs(toTabInfos(ids));
                PrefStore.putBoolean2("tab_info_cleaner_added", true);
            }
            if (!ids.contains(4) && !isAdded(4)) {
                ids.add(4);
                saveTabs(toTabInfos(ids));
                PrefStore.putBoolean2("tab_info_cloud_added", true);
            }
            if (!ids.contains(17) && !isAdded(17)) {
                ids.add(17);
                saveTabs(toTabInfos(ids));
                PrefStore.putBoolean2("tab_info_lan_added", true);
            }
            // The safe-folder tab is offered only on API 23 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!ids.contains(20) && !isAdded(20)) {
                    ids.add(20);
                    saveTabs(toTabInfos(ids));
                    PrefStore.putBoolean2("tab_info_safe_folder_added", true);
                }
            }

            // Stored ids 18 and 19 are dropped here by toTabInfos.
            return toTabInfos(ids);
        } else {
            // On first run these eight tabs come from constructors, so tab 16 gets R.string.dk
            // here, while later reads through toTabInfos give it R.string.bc.
            List<TabInfo> tabs = new ArrayList<>();
            tabs.add(new TabInfo(R.string.dk, 16, true));
            tabs.add(new TabInfo(R.string.fs, 5));
            tabs.add(new TabInfo(R.string.vi, 1, true));
            tabs.add(new TabInfo(R.string.c0, 2, true));
            tabs.add(new TabInfo(R.string.j4, 3, true));
            tabs.add(new TabInfo(R.string.by, 6, true));
            tabs.add(new TabInfo(R.string.fp, 7, true));
            tabs.add(new TabInfo(R.string.dv, 4));

            // On API 23 and above the safe-folder flag is set even though id 20 is not in this
            // list, so the branch above will not add it later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PrefStore.putBoolean2("tab_info_safe_folder_added", true);
            }

            // Setting every added flag stops the other branch from inserting 16, 4 or 17 on the
            // next read, so the LAN tab 17 stays out of a fresh install's list.
            saveTabs(tabs);
            setPoint(8, true);
            PrefStore.putBoolean2("tab_info_cleaner_added", true);
            PrefStore.putBoolean2("tab_info_cloud_added", true);
            PrefStore.putBoolean2("tab_info_lan_added", true);
            PrefStore.putBoolean2("tab_info_storage_added", true);
            setPoint(16, false);

            // Clears the "new" state for 4, 17 and 20 so a fresh install shows no new markers for
            // them.
            markSeen(4);
            markSeen(17);
            markSeen(20);
            return tabs;
        }
    }

    /**
     * Lists known tab ids, in this candidate order, that are absent from the stored order. A saved
     * order must already exist, because iterating a null readTabIds result throws
     * NullPointerException.
     */
    public static List<TabInfo> getMissingTabs() {
        List<Integer> allIds = new ArrayList<>();
        allIds.add(16);
        allIds.add(1);
        allIds.add(2);
        allIds.add(3);
        allIds.add(5);
        allIds.add(6);
        allIds.add(7);
        allIds.add(4);
        allIds.add(17);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allIds.add(20);
        }

        allIds.add(9);
        allIds.add(10);
        allIds.add(11);
        allIds.add(12);
        allIds.add(14);

        List<Integer> missingIds = new ArrayList<>();
        boolean isExist;
        List<Integer> ids = readTabIds();
        for (Integer id : allIds) {
            isExist = false;
            for (Integer oldId : ids) {
                // Both lists hold autoboxed values between -128 and 127, which boxing caches, so
                // == on these Integer objects matches equal ids.
                if (id == oldId) {
                    isExist = true;
                    break;
                }
            }

            if (!isExist) {
                missingIds.add(id);
            }
        }

        return toTabInfos(missingIds);
    }

    /**
     * Parses "16:5:1" into [16, 5, 1] and returns null when nothing is stored. The list is a new
     * mutable ArrayList, which getTabInfos relies on when it inserts ids. A non-numeric piece
     * makes parseInt throw NumberFormatException.
     */
    public static List<Integer> readTabIds() {
        List<Integer> ids = null;
        String old = PrefStore.getString2("tab_info_conf_new", null);
        if (old != null) {
            String[] idStrs = old.split(":");
            ids = new ArrayList<>();
            for (String idStr : idStrs) {
                ids.add(Integer.parseInt(idStr));
            }
        }

        return ids;
    }

    /**
     * A duplicate id returns without saving. Otherwise the new tab carries only its id and is
     * appended and saved, and then a MediaRescanEvent is posted on the default EventBus.
     */
    public static void addTab(int id) {
        List<TabInfo> tabs = getTabInfos();
        if (tabs == null)
            return;

        for (TabInfo tab : tabs) {
            if (tab.tabId == id)
                return;
        }

        TabInfo info = new TabInfo();
        info.tabId = id;
        tabs.add(info);

        saveTabs(tabs);
        org.greenrobot.eventbus.EventBus.getDefault().post(new MediaRescanEvent());
    }

    /**
     * Returns without writing when tabs is null, and tab 8 is never stored. The separator test
     * compares against the list's last index, so for [16, 5, 8] it writes "16:5:". String.split
     * drops the trailing empty piece, so readTabIds still reads [16, 5].
     */
    public static void saveTabs(List<TabInfo> tabs) {
        if (tabs == null)
            return;

        StringBuffer sb = new StringBuffer();
        for (TabInfo info : tabs) {
            if (info.tabId == 8) {
                continue;
            }
            if (tabs.indexOf(info) == tabs.size() - 1) {
                sb.append(info.tabId);
            } else {
                sb.append(info.tabId);
                sb.append(":");
            }
        }

        PrefStore.putString2("tab_info_conf_new", sb.toString());
    }

    /**
     * Sets the seen flag only for ids 14, 4, 17 and 20 and ignores other values. Marking 14 also
     * makes isFavoriteNew return false.
     */
    public static void markSeen(int position) {
        switch (position) {
            case 14:
                PrefStore.putBoolean2("tab_info_favorite_new", true);
                break;
            case 4:
                PrefStore.putBoolean2("tab_info_cloud_new", true);
                break;
            case 17:
                PrefStore.putBoolean2("tab_info_lan_new", true);
                break;
            case 20:
                PrefStore.putBoolean2("tab_info_safe_new", true);
                break;
            default:
                break;
        }
    }

    /**
     * Stores the dot flag only for tabs 8 and 16; other ids are ignored.
     */
    public static void setPoint(int tabId, boolean hasPoint) {
        if (tabId == 8) {
            PrefStore.putBoolean2("tab_info_more_point", hasPoint);
        } else if (tabId == 16) {
            PrefStore.putBoolean2("tab_info_cleaner_point", hasPoint);
        }
    }
}
