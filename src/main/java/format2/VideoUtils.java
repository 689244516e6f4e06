/*
 * Video helpers: a set of video extensions, a shuffled play order stored in FileItem.flags,
 * transfer speed text, media duration lookup and player reset or stop on a shared cached thread
 * pool. assignRandomIndexes and getNextIndex work together. The list's flags hold a random
 * permutation of 0..size-1, and getNextIndex finds the item holding the current value and steps
 * from its position.
 */
package format2;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import filemanger.manager.iostudio.manager.MyApplication;

import model2.FileItem;
import player.PlaybackController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoUtils {
    private static ExecutorService executor;
    /**
     * Lower-case extensions without a leading dot, filled once by the static block.
     */
    private static final Set<String> videoExtensions = new HashSet<>();

    static {
        // Initialize the video extensions set
        videoExtensions.add("mp4");
        videoExtensions.add("mov");
        videoExtensions.add("qt");
        videoExtensions.add("rmvb");
        videoExtensions.add("rm");
        videoExtensions.add("asf");
        videoExtensions.add("wmv");
        videoExtensions.add("avi");
        videoExtensions.add("swf");
        videoExtensions.add("flv");
        videoExtensions.add("mkv");
        videoExtensions.add("3gp");
        videoExtensions.add("ts");
        videoExtensions.add("mpg");
        videoExtensions.add("mpeg");
        videoExtensions.add("m4v");
        videoExtensions.add("m2v");
        videoExtensions.add("f4v");
        videoExtensions.add("vob");
        videoExtensions.add("ogv");
        videoExtensions.add("3g2");
        videoExtensions.add("h264");
        videoExtensions.add("webm");
    }

    /**
     * Gives each item a distinct random value from 0 to size-1 and returns the value given to the
     * first item. The list must not be empty, because shuffle[0] is read unconditionally.
     */
    public static int assignRandomIndexes(ArrayList<FileItem> list) {
        int size = list.size();
        Integer[] indexes = new Integer[size];
        for (int i = 0; i < size; i++) {
            indexes[i] = i;
        }
        Integer[] shuffle = CommonUtils.shuffle(indexes);
        int i2 = 0;
        for (FileItem item : list) {
            item.flags = shuffle[i2];
            i2++;
        }
        return shuffle[0];
    }

    /**
     * Computes bytes per second as j*1000/j2, with decimal thresholds. For example, j=5,000,000
     * and j2=2000 give 2,500,000, shown as "2.50 MB/s", while j=1500 and j2=1000 give "1.5 KB/s".
     */
    public static String formatSpeed(long j, long j2) {
        if (j2 <= 0) {
            return "0 B/s";
        }
        if (j <= 0) {
            return "0 B/s";
        }
        float f = j * 1000.0f / j2;
        if (f >= 1000000.0f) {
            return String.format(Locale.US, "%.2f MB/s", Float.valueOf(f / 1000.0f / 1000.0f));
        }
        if (f >= 1000.0f) {
            return String.format(Locale.US, "%.1f KB/s", Float.valueOf(f / 1000.0f));
        }
        return String.format(Locale.US, "%d B/s", Long.valueOf((long) f));
    }

    /**
     * The cached thread pool is created on first call and shared by later callers.
     */
    public static ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        return executor;
    }

    /**
     * A first item with flags -1 marks an unshuffled list, so values are assigned first. The loop
     * finds position p of the item whose flags equals i, or size if there is none, then adds step
     * i2 and wraps past either end. Example: flags [2,0,1], i=0 and i2=1 give p=1 and index 2, so
     * the result is 1.
     */
    public static int getNextIndex(ArrayList<FileItem> list, int i, int i2) {
        if (!list.isEmpty() && list.get(0).flags == -1) {
            assignRandomIndexes(list);
        }
        int i3 = 0;
        Iterator<FileItem> it = list.iterator();
        while (it.hasNext() && it.next().flags != i) {
            i3++;
        }
        int index = i3 + i2;
        if (index >= list.size()) {
            index = 0;
        } else if (index < 0) {
            index = list.size() - 1;
        }
        return Math.max(list.get(index).flags, 0);
    }

    /**
     * Reset when z is true and stop otherwise; apply is called in both cases.
     */
    private static void resetOrStop(boolean z, PlaybackController playbackController) {
        if (z) {
            playbackController.reset();
        } else {
            playbackController.stop();
        }
        playbackController.apply();
    }

    public static long getDuration(String str) {
        MediaMetadataRetriever mediaMetadataRetriever = null;
        long j = -1;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            if (str.startsWith("content://")) {
                mediaMetadataRetriever.setDataSource(MyApplication.requireApp(), Uri.parse(str));
            } else {
                mediaMetadataRetriever.setDataSource(str);
            }
            // Metadata key 9 is the duration in milliseconds
            String durationText = mediaMetadataRetriever.extractMetadata(9);
            if (durationText != null) {
                j = Long.parseLong(durationText);
            }
        } catch (Exception ignored) {
        } finally {
            if (mediaMetadataRetriever != null) {
                try {
                    mediaMetadataRetriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return j;
    }

    /**
     * Runs on the shared executor, so the caller returns before the player is reset or stopped.
     */
    public static void resetOrStopAsync(PlaybackController playbackController, boolean z) {
        getExecutor().execute(() -> {
            resetOrStop(z, playbackController);
        });
    }
}
