/*
 * Rate-limits a vote action and maps clicks to Analytics event names. The vote state is one
 * preference string of the form "time-count": the last vote's time in milliseconds and the number
 * of votes that day. recordVote writes this string and canVote reads it, both with the same
 * parsing. The two click methods turn a source class name or a shortcut id into an event action,
 * with the target or a fixed word as the label.
 */
package analytics2;

import android.text.TextUtils;

import app.util.CommonUtils;
import app.util.PrefStore;

public class VoteManager {

    /**
     * Refuses only after more than 5 votes, and only while the last vote is on the same day or at
     * most 86,400,000 ms (24 hours) ago. For example, stored "1000-6" blocks until a day after
     * time 1000, while "1000-5" still allows a sixth vote. Empty text, or text that does not split
     * into exactly two parts, counts as no votes; non-numeric parts throw NumberFormatException.
     */
    public static boolean canVote() {
        String str = PrefStore.getString2("last_vote_time-vote_count", "");
        long lastVoteTime = 0;
        int voteCount = 0;
        if (!TextUtils.isEmpty(str)) {
            String[] array = str.split("-");
            if (array.length == 2) {
                lastVoteTime = Long.parseLong(array[0]);
                voteCount = Integer.parseInt(array[1]);
            }
        }
        long currentTime = System.currentTimeMillis();
        if (voteCount > 5 && (CommonUtils.isSameDay(currentTime, lastVoteTime) || currentTime - lastVoteTime <= 24 * 3600 * 1000)) {
            return false;
        }

        return true;
    }

    /**
     * Sends the vote event before counting it. A vote on the same day as the stored one adds 1, so
     * "T-3" becomes "now-4"; a vote on a new day restarts the count at 1.
     */
    public static void recordVote() {
        Analytics.trackEvent("CloudManage", "vote");
        String str = PrefStore.getString2("last_vote_time-vote_count", "");
        long lastVoteTime = 0;
        int voteCount = 0;
        if (!TextUtils.isEmpty(str)) {
            String[] array = str.split("-");
            if (array.length == 2) {
                lastVoteTime = Long.parseLong(array[0]);
                voteCount = Integer.parseInt(array[1]);
            }
        }
        long currentTime = System.currentTimeMillis();
        // If the clock is not after the stored time, the event is still sent but the stored count
        // stays unchanged.
        if (currentTime <= lastVoteTime) {
            return;
        }

        if (CommonUtils.isSameDay(currentTime, lastVoteTime)) {
            PrefStore.putString2("last_vote_time-vote_count", currentTime + "-" + (voteCount + 1));
        } else {
            PrefStore.putString2("last_vote_time-vote_count", currentTime + "-" + 1);
        }
    }

    /**
     * Matches the source by substring in the order written, so the first hit wins. A source that
     * matches none of the known names becomes the action itself, and an empty or null source logs
     * nothing.
     */
    public static void trackSourceClick(String source, String target) {
        if (TextUtils.isEmpty(source)) {
            return;
        }
        if (source.contains("MainActivity")) {
            Analytics.trackEvent("NewFileManage", target);
        } else if (source.contains("SearchActivity")) {
            Analytics.trackEvent("SearchAllPage", target);
        } else if (source.contains("VideoListFragment") || source.contains("VideoFolderFragment")) {
            Analytics.trackEvent("VideoShortcutManage", target);
        } else if (source.contains("AudioListFragment") || source.contains("AudioFolderFragment")) {
            Analytics.trackEvent("AudioShortcutManage", target);
        } else if (source.contains("ImageListFragment") || source.contains("ImageFolderFragment")) {
            Analytics.trackEvent("ImageShortcutManage", target);
        } else if (source.contains("ApkListFragment")) {
            Analytics.trackEvent("AppsShortcutManage", target);
        } else if (source.contains("DocumentsFragment")) {
            Analytics.trackEvent("DocumentShortcutManage", target);
        }  else if (source.contains("ZipFragment")) {
            Analytics.trackEvent("ArchiveShortcutManage", target);
        } else if (source.contains("LargeFileFragment")) {
            Analytics.trackEvent("Largefiles", target);
        } else if (source.contains("AllFileFragment")) {
            Analytics.trackEvent("AllFiles", target);
        }
        else if (!TextUtils.isEmpty(source)) {
            Analytics.trackEvent(source, target);
        }
    }

    /**
     * HomepageClick events also pass their label to the new-user funnel through
     * Analytics.trackEvent; an id with no case below logs nothing.
     */
    public static void trackShortcutClick(int id, boolean fromHomepage) {
        String eventName;
        if (fromHomepage) {
            eventName = "HomepageClick";
        } else {
            eventName = "ShortcutClick";
        }
        switch (id) {
            case 1:
                Analytics.trackEvent(eventName, "Video");
                break;
            case 2:
                Analytics.trackEvent(eventName, "Audio");
                break;
            case 3:
                Analytics.trackEvent(eventName, "Image");
                break;
            case 4:
                Analytics.trackEvent(eventName, "Cloud");
                break;
            case 5:
                Analytics.trackEvent(eventName, "Download");
                break;
            case 6:
                Analytics.trackEvent(eventName, "Apps");
                break;
            case 7:
                Analytics.trackEvent(eventName, "Documents");
                break;
            case 9:
                Analytics.trackEvent(eventName, "Archives");
                break;
            case 10:
                Analytics.trackEvent(eventName, "ManageonPC");
                break;
            case 11:
                Analytics.trackEvent(eventName, "Recyclebin");
                break;
            case 12:
                Analytics.trackEvent(eventName, "Largefiles");
                break;
            case 14:
                Analytics.trackEvent(eventName, "Myfavorite");
                break;
            case 16:
                Analytics.trackEvent(eventName, "StorageAnalysis");
                break;
            case 17:
                Analytics.trackEvent(eventName, "Localnetwork");
                break;
            case 18:
                Analytics.trackEvent(eventName, "Shortcut_Internal");
                break;
            case 19:
                Analytics.trackEvent(eventName, "Shortcut_SD");
                break;
            case 20:
                Analytics.trackEvent(eventName, "Safefolder");
                break;
        }
    }

}
