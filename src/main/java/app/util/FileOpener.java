/*
 * Sizes and flattens file trees, turns file lists into player playlists, and sends an open request
 * either to the app's own video, audio and image screens or to an external app through
 * IntentLauncher. Each open path checks an AppSettings switch first. In in-app mode it fills the
 * shared PlayerManager, PlaylistHolder or ImageCache before launching the screen. Otherwise it
 * looks up a saved handler pair for the mime type and uses it only if that app is enabled.
 * openFileWithChooser can fall back to the Open-As dialog, whose option listeners call back into
 * openFileAtIndex, openMediaItem and openImage.
 */
package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;

import com.blankj.utilcode.util.FileUtils;
import com.torsavia.xplayer.activities.PlayerActivity;

import analytics2.Analytics;
import analytics2.NewUserFlow;
import app.archive.ArchiveEntry;
import app.dialog.ZipHelper;
import app.dialog2.MultiOptionDialog;
import app.model.CloudFile;
import app.model.FileItem;
import app.model.LocalFile;
import app.model.NetworkFile;
import app.model.UriDocumentFile;

import event.OpenAsCancelEvent;

import filemanger.manager.iostudio.manager.ChoosePathActivity;
import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.func.video.audio.AudioPlayActivity;
import filemanger.manager.iostudio.manager.func.video.image.ImageActivity;

import files.fileexplorer.filemanager.R;

import format2.CommonUtils;
import app.cache.ImageCache;
import model.VideoItem;
import player.PlayerManager;
import playlist.PlaylistHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

public class FileOpener {

    /**
     * Sums getFileSize over the list. A null or empty list gives 0, and items that no longer exist
     * add 0, so files of 10 and 20 bytes plus a missing one total 30.
     */
    public static long totalLength(List<FileItem> files) {
        long total = 0;
        if (files == null || files.size() == 0) {
            return total;
        }

        for (FileItem selectedFile : files) {
            total += getFileSize(selectedFile);
        }
        return total;
    }

    /**
     * Items that don't exist count as 0. A plain file reports its own length, and anything else is
     * measured by walking its whole subtree in getDirectorySize.
     */
    public static long getFileSize(FileItem file) {
        if (!file.exists()) {
            return 0;
        }
        return file.isFile() ? file.length() : getDirectorySize(file);
    }

    /**
     * Walks the tree breadth-first with a FIFO queue, so all given items come before any child:
     * input [A, B], where A holds a1 and a2, yields [A, B, a1, a2]. Directories appear in the
     * result as well as their contents. A null list gives null and an empty list gives an empty
     * list.
     */
    public static List<FileItem> flattenFileTree(List<FileItem> files) {
        if (files == null) {
            return null;
        }

        List<FileItem> flattenedTree = new ArrayList<>();
        LinkedList<FileItem> queue = new LinkedList<>();

        for (FileItem file : files) {
            queue.offer(file);
        }

        while (true) {
            FileItem currentFile = queue.poll();
            // poll returns null once the queue is empty, which ends the walk.
            if (currentFile == null) {
                break;
            }
            flattenedTree.add(currentFile);
            // Anything that is not a file is treated as a directory; a null or empty listing adds
            // nothing.
            if (!currentFile.isFile()) {
                FileItem[] children = currentFile.listFiles();
                if (children != null && children.length > 0) {
                    for (FileItem child : children) {
                        queue.offer(child);
                    }
                }
            }
        }

        return flattenedTree;
    }

    /**
     * Uses an explicit stack instead of recursion, so deep trees don't grow the call stack. Only
     * file lengths are summed; directories themselves add nothing.
     */
    private static long getDirectorySize(FileItem directory) {
        if (!directory.exists()) {
            return 0;
        }
        long size = 0;
        Stack<FileItem> stack = new Stack<>();
        for (stack.push(directory); !stack.isEmpty(); ) {
            FileItem top = stack.pop();
            if (top.isFile()) {
                size += top.length();
            } else {
                FileItem[] files = top.listFiles();
                // Directories that can't be listed directly are read through their document uri
                if (files == null && FileUtil.isRestrictedAndroidDir(top.getAbsolutePath2())) {
                    Uri uri = FileUtil.getDocumentUri(top.getAbsolutePath2());
                    if (uri != null) {
                        files = new UriDocumentFile(uri).listFiles();
                    }
                }
                // A directory that can't be listed and has no document uri is skipped and counts
                // as 0, so the rest of the sum still completes.
                if (files != null) {
                    for (FileItem f : files) {
                        stack.push(f);
                    }
                }
            }
        }
        return size;
    }

    /**
     * Converts player queue items into VideoItem entries in the same order, so an index into the
     * input stays valid in the result. When metadata is present, its name replaces the item name
     * as the title.
     */
    private static ArrayList<VideoItem> buildPlaylistFromItems(List<app.storage.FileItem> files) {
        ArrayList<VideoItem> playlist = new ArrayList<>();
        for (app.storage.FileItem item : files) {
            VideoItem fileItem = new VideoItem();
            fileItem.title = item.getName();
            fileItem.path = item.file.getAbsolutePath2();

            app.storage.FileItem.FileMetadata metadata = item.metadata;
            if (metadata != null) {
                fileItem.duration = metadata.size;
                fileItem.title = metadata.name;
            }
            playlist.add(fileItem);
        }
        return playlist;
    }

    /**
     * Builds VideoItem entries in input order and picks the path by type. Cloud and network files
     * use their path override, archive entries use their alias and are marked selected, and
     * anything else uses its absolute path.
     */
    public static ArrayList<VideoItem> buildPlaylistFromFiles(List<FileItem> files) {
        ArrayList<VideoItem> videoList = new ArrayList<>();
        for (FileItem fileItem : files) {
            VideoItem videoFile = new VideoItem();
            videoFile.title = fileItem.getName();
            if (fileItem instanceof CloudFile) {
                videoFile.path = ((CloudFile) fileItem).getPathOverride();
            } else if (fileItem instanceof NetworkFile) {
                videoFile.path = ((NetworkFile) fileItem).getPathOverride();
            } else if (fileItem instanceof ArchiveEntry) {
                videoFile.setSelected(Boolean.TRUE);
                videoFile.path = ((ArchiveEntry) fileItem).getAlias();
            } else {
                videoFile.path = fileItem.getAbsolutePath2();
            }
            videoList.add(videoFile);
        }
        return videoList;
    }

    /**
     * Returns true only when every item is a LocalFile. A null list gives false, while an empty
     * list gives true because the loop finds nothing to reject.
     */
    public static boolean isAllImages(List<FileItem> files) {
        if (files == null) {
            return false;
        }
        for (FileItem file : files) {
            if (!(file instanceof LocalFile)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The dialog argument is not used; a cancel is broadcast on the default EventBus as an
     * OpenAsCancelEvent for any subscriber.
     */
    private static void postDismissEvent(DialogInterface dialog) {
        OpenAsCancelEvent dismissEvent = new OpenAsCancelEvent();
        org.greenrobot.eventbus.EventBus.getDefault().post(dismissEvent);
    }

    public static void showOpenAsDialog(Activity activity, FileItem file) {
        showOpenAsDialog(activity, file, null);
    }

    /**
     * Shows a dialog of open-as choices. Each of the five option views gets its own listener
     * carrying the same file, activity, dialog and original mime type.
     */
    public static void showOpenAsDialog(Activity activity, FileItem file, String originMimeType) {
        Dialog dialog = new MultiOptionDialog(activity)
                .setCustomView(LayoutInflater.from(activity).inflate(R.layout.gq, null, false))
                .setTitleRes(R.string.oa);
        dialog.setOnCancelListener(FileOpener::postDismissEvent);
        // The views are looked up after show() because a Dialog builds its content view when first
        // shown; before that, findViewById can return null.
        dialog.show();
        dialog.findViewById(R.id.a6g)
                .setOnClickListener(new OpenAsClickListener(file, activity, dialog, originMimeType));
        dialog.findViewById(R.id.e9)
                .setOnClickListener(new OpenAsClickListener(file, activity, dialog, originMimeType));
        dialog.findViewById(files.fileexplorer.filemanager.R.id.image)
                .setOnClickListener(new OpenAsClickListener(file, activity, dialog, originMimeType));
        dialog.findViewById(R.id.k4)
                .setOnClickListener(new OpenAsClickListener(file, activity, dialog, originMimeType));
        dialog.findViewById(R.id.uq)
                .setOnClickListener(new OpenAsClickListener(file, activity, dialog, originMimeType));
    }

    private static class OpenAsClickListener implements View.OnClickListener {
        FileItem file;
        Activity activity;
        Dialog dialog;
        String mimeType;

        public OpenAsClickListener(FileItem file, Activity activity, Dialog dialog, String originMimeType) {
            this.file = file;
            this.activity = activity;
            this.dialog = dialog;
            this.mimeType = originMimeType;
        }

        @Override
        public void onClick(View view) {
            // Tracked before the switch, so a tap on any option is recorded as an open success.
            NewUserFlow.trackNewUserFlow("Operate/openas/success");
            dialog.dismiss();
            int id = view.getId();
            switch (id) {
                case R.id.a6g:
                    if (AppSettings.isUseVideo()) {
                        // A one-item list opened at index 0 makes openFileAtIndex build a
                        // single-entry player playlist.
                        ArrayList<FileItem> fileItems = new ArrayList<>();
                        fileItems.add(file);
                        FileOpener.openFileAtIndex(fileItems, 0, activity);
                    } else {
                        IntentLauncher.openItem(file, "video/*", activity);
                    }
                    break;
                case R.id.e9:
                    if (AppSettings.isUseAudio()) {
                        // Wraps the file as a queue item and makes it the only entry.
                        // openMediaItem then clears the queue and adds the same item again before
                        // launching the audio screen.
                        app.storage.FileItem audioItem = new app.storage.FileItem(file);
                        PlayerManager.getInstance().clear();
                        PlayerManager.getInstance().add(audioItem);
                        PlayerManager.getInstance().setCurrentIndex(0);
                        FileOpener.openMediaItem(audioItem, activity);
                    } else {
                        IntentLauncher.openItem(file, "audio/*", activity);
                    }
                    break;
                case R.id.k4:
                    IntentLauncher.openItem(file, "text/*", activity);
                    break;
                case files.fileexplorer.filemanager.R.id.image:
                    if (AppSettings.isUseImage()) {
                        // ImageCache is reset to hold just this file, and the viewer is opened at
                        // position 0 within it.
                        ImageCache.clear();
                        ArrayList<app.storage.FileItem> items = new ArrayList<>();
                        items.add(new app.storage.FileItem(file));
                        ImageCache.setItems(items);
                        FileOpener.openImage(file, activity, 0);
                    } else {
                        IntentLauncher.openItem(file, "image/*", activity);
                    }
                    break;

                default:
                    IntentLauncher.openItemWithPage(file, "*/*", activity, false, this.mimeType);
                    break;
            }
        }
    }

    /**
     * Replaces the PlayerManager queue with the given playlist and starts audio playback at item.
     * If no queued entry has item's path, item is appended, so a null playlist yields a queue of
     * just item. When in-app audio is off, the item is opened externally with the saved app for
     * its audio mime type if that app is enabled.
     */
    public static void openMediaWithPlaylist(List<app.storage.FileItem> playlist, app.storage.FileItem item, Activity activity) {
        if (AppSettings.isUseAudio()) {
            // The format event uses the file path when there is a file, else the uri path; with
            // neither, nothing is tracked.
            if (item.file != null) {
                Analytics.trackEvent("OpenFileFormat", FileUtils.getFileExtension(item.file.getAbsolutePath2()));
            } else if (item.uri != null) {
                Analytics.trackEvent("OpenFileFormat", FileUtils.getFileExtension(item.uri.getPath()));
            }

            PlayerManager.getInstance().clear();
            if (playlist != null) {
                PlayerManager.getInstance().addAll(playlist);
            }

            if (!PlayerManager.getInstance().contains(item.getPath())) {
                PlayerManager.getInstance().add(item);
            }

            PlayerManager.getInstance().setCurrent(item);
            AudioPlayActivity.launch(activity, item);

        } else {
            FileItem file = item.file;
            String mimeType = FileUtil.getAudioMimeType(item.getPath());
            Pair<String, String> pair = AppSettings.parsePair(mimeType);
            // pair.first is the package checked for being enabled. A saved but disabled app falls
            // back to IntentLauncher.openItem.
            if (pair != null && CommonUtils.isAppEnabled(activity, pair.first)) {
                IntentLauncher.openItemWithApp(file, mimeType, pair.first, pair.second, activity);
            } else {
                IntentLauncher.openItem(file, mimeType, activity);
            }

            NewUserFlow.trackNewUserFlow("Operate/Open/success");
        }
    }

    /**
     * Like openMediaWithPlaylist without a playlist: the queue is cleared, item is added and made
     * current, and the audio screen is launched. Unlike that method, the external branch records
     * no open-success flow.
     */
    public static void openMediaItem(app.storage.FileItem item, Activity activity) {
        if (AppSettings.isUseAudio()) {
            if (item.file != null) {
                Analytics.trackEvent("OpenFileFormat", FileUtils.getFileExtension(item.file.getAbsolutePath2()));
            } else if (item.uri != null) {
                Analytics.trackEvent("OpenFileFormat", FileUtils.getFileExtension(item.uri.getPath()));
            }

            PlayerManager.getInstance().clear();
            if (!PlayerManager.getInstance().contains(item.getPath())) {
                PlayerManager.getInstance().add(item);
            }

            PlayerManager.getInstance().setCurrent(item);
            AudioPlayActivity.launch(activity, item);

        } else {
            FileItem file = item.file;
            String mimeType = FileUtil.getAudioMimeType(item.getPath());
            Pair<String, String> pair = AppSettings.parsePair(mimeType);
            if (pair != null && CommonUtils.isAppEnabled(activity, pair.first)) {
                IntentLauncher.openItemWithApp(file, mimeType, pair.first, pair.second, activity);
            } else {
                IntentLauncher.openItem(file, mimeType, activity);
            }

        }
    }

    /**
     * Opens without forcing the choice to be asked again; see the four-argument overload.
     */
    public static void openFile(FileItem fileItem, String mimeType, Activity activity) {
        openFile(fileItem, mimeType, activity, false);
    }

    /**
     * Records the open-success flow before routing, even when the activity is already gone and
     * nothing opens.
     */
    public static void openFile(FileItem fileItem, String mimeType, Activity activity, boolean alwaysAsk) {
        NewUserFlow.trackNewUserFlow("Operate/Open/success");
        openFileWithChooser(fileItem, mimeType, activity, alwaysAsk, null);
    }

    public static void openFileWithChooser(FileItem file, String mimeType, Activity activity, boolean alwaysAsk, String originMimeType) {
        // A finishing or destroyed activity returns at once, so neither a dialog nor another
        // activity is started from it.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        String mime = TextUtils.isEmpty(mimeType)
                ? IntentLauncher.getMimeType(file.getAbsolutePath2())
                : mimeType;
        if ("*/*".equals(mime)) {
            Pair<String, String> pair = AppSettings.parsePair(FileUtils.getFileExtension(file.getAbsolutePath2()));
            if (pair == null || !CommonUtils.isAppEnabled(activity, pair.first)
                    || (MyApplication.requireApp().getPackageName().equals(pair.first) && alwaysAsk)) {
                showOpenAsDialog(activity, file, originMimeType);
            } else {
                IntentLauncher.openItemWithAppPage(file, mime, pair.first, pair.second, activity, originMimeType);
            }
        } else {
            Pair<String, String> pair = AppSettings.parsePair(mime);
            if (pair == null || !CommonUtils.isAppEnabled(activity, pair.first)
                    || (MyApplication.requireApp().getPackageName().equals(pair.first) && alwaysAsk)) {
                IntentLauncher.openItemWithPage(file, mime, activity, alwaysAsk, originMimeType);
            } else {
                IntentLauncher.openItemWithAppPage(file, mime, pair.first, pair.second, activity, originMimeType);
            }
        }
    }

    /**
     * In-app mode launches the viewer with only a position and no file. The open-as image option
     * first sets ImageCache to a single item and passes 0. Otherwise the file goes to the saved
     * image app or to IntentLauncher. A null activity does nothing.
     */
    public static void openImage(FileItem file, Activity activity, int position) {
        if (activity == null) {
            return;
        }
        if (AppSettings.isUseImage()) {
            Analytics.trackEvent("OpenFileFormat", FileUtils.getFileExtension(file.getAbsolutePath2()));
            ImageActivity.startViewer(activity, position);
        } else {
            String mimeType = FileUtil.getImageMimeType(file.getAbsolutePath2());
            Pair<String, String> pair = AppSettings.parsePair(mimeType);
            if (pair != null && CommonUtils.isAppEnabled(activity, pair.first)) {
                IntentLauncher.openItemWithApp(file, mimeType, pair.first, pair.second, activity);
            } else {
                IntentLauncher.openItem(file, mimeType, activity);
            }

            NewUserFlow.trackNewUserFlow("Operate/Open/success");
        }
    }

    /**
     * Plays playlist[index] in the in-app player when video is enabled and the file has a video
     * extension. The whole list is copied into PlaylistHolder, and index is passed as an intent
     * extra. Otherwise only that one file is opened externally. A negative index does nothing, and
     * an index past the end throws from List.get.
     */
    public static void openVideoPlaylistAt(List<app.storage.FileItem> playlist, int index, Activity activity) {
        if (index < 0) {
            return;
        }
        FileItem videoFile = playlist.get(index).file;
        File f = videoFile.toJavaFile();
        if (AppSettings.isUseVideo() && FileUtil.isVideoExtension(f.getAbsolutePath())) {
            Analytics.trackEvent("OpenFileFormat", FileUtils.getFileExtension(f));
            Intent intent = new Intent(activity, PlayerActivity.class);
            // PlaylistHolder is shared state, so it is cleared and refilled before startActivity.
            PlaylistHolder.getInstance().clear();
            PlaylistHolder.getInstance().setItems(buildPlaylistFromItems(playlist));
            intent.putExtra("usk31vfX", index);
            activity.startActivity(intent);
        } else {
            String mimeType = FileUtil.getVideoMimeType(f.getAbsolutePath());
            Pair<String, String> pair = AppSettings.parsePair(mimeType);
            if (pair != null && CommonUtils.isAppEnabled(activity, pair.first)) {
                IntentLauncher.openFileWithApp(f, mimeType, pair.first, pair.second, activity);
            } else {
                IntentLauncher.openLocalFile(f, mimeType, activity);
            }
        }
    }

    /**
     * FileItem counterpart of openVideoPlaylistAt. The in-app path builds its playlist with
     * buildPlaylistFromFiles, so cloud, network and archive entries keep their own paths.
     */
    public static void openFileAtIndex(List<FileItem> fileItems, int index, Activity activity) {
        if (index < 0) {
            return;
        }

        FileItem videoFile = fileItems.get(index);
        if (AppSettings.isUseVideo() && FileUtil.isVideoExtension(videoFile.getAbsolutePath2())) {
            Analytics.trackEvent("OpenFileFormat", FileUtils.getFileExtension(videoFile.getAbsolutePath2()));
            Intent intent = new Intent(activity, PlayerActivity.class);
            PlaylistHolder.getInstance().clear();
            PlaylistHolder.getInstance().setItems(buildPlaylistFromFiles(fileItems));
            intent.putExtra("usk31vfX", index);
            activity.startActivity(intent);
        } else {
            String mimeType = FileUtil.getVideoMimeType(videoFile.getAbsolutePath2());
            Pair<String, String> pair = AppSettings.parsePair(mimeType);
            if (pair != null && CommonUtils.isAppEnabled(activity, pair.first)) {
                IntentLauncher.openItemWithApp(videoFile, mimeType, pair.first, pair.second, activity);
            } else {
                IntentLauncher.openItem(videoFile, FileUtil.getVideoMimeType(videoFile.getAbsolutePath2()), activity);
            }

            NewUserFlow.trackNewUserFlow("Operate/Open/success");
        }
    }

    /**
     * Sends the archive path, as a one-item list, to ChoosePathActivity with code 4 and the
     * caller's class name. An empty path returns after the flow event but before the format event.
     */
    public static void openPathPicker(ZipHelper zipHelper, Activity activity) {
        NewUserFlow.trackNewUserFlow("Operate/Open/success");
        String zipPath = zipHelper.getZipPath();
        if (TextUtils.isEmpty(zipPath)) {
            return;
        }
        Analytics.trackEvent("OpenFileFormat", FileUtils.getFileExtension(zipPath));
        ArrayList<String> selectedFilePaths = new ArrayList<>();
        selectedFilePaths.add(zipPath);
        Intent intent = IntentLauncher.createInAppIntent(activity, ChoosePathActivity.class)
                .putExtra("fromPage", activity.getLocalClassName()).putExtra("code", 4)
                .putStringArrayListExtra("list", selectedFilePaths);
        activity.startActivity(intent);
    }

    /**
     * Converts each item with toJavaFile, keeping the order; null input gives null rather than an
     * empty list.
     */
    public static List<File> toFileList(List<FileItem> fileItems) {
        if (fileItems != null) {
            ArrayList<File> javaList = new ArrayList<>();
            for (FileItem file : fileItems) {
                javaList.add(file.toJavaFile());
            }
            return javaList;
        }
        return null;
    }
}
