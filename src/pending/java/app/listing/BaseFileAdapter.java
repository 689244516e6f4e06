/*
 * Opens a file that was tapped in a LanExploreFragment network listing, choosing the path by file
 * name. Images, videos and audio open in viewers. Each gets a gallery or playlist built from all
 * items of the same kind in the current list, starting at the tapped one. Any other file goes to
 * DownloadService, which downloads it and then opens it. buildFileItem wraps each FileNode in a
 * NetworkFile whose path is replaced by a URI that the fragment resolves from a cache key.
 */
package app.listing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.adapter.ImageListAdapter;
import app.adapter.ItemViewHolder;

import app.storage.FileItem;
import app.model.NetworkFile;

import app.util.FileOpener;
import app.util.FileUtil;
import app.util.IoUtils;
import app.util.PrefStore;

import analytics2.Analytics;

import kotlin.collections.CollectionsKt;

import filemanger.manager.iostudio.manager.service.DownloadService;
import filemanger.manager.iostudio.manager.service.TransferSummary;

import filesystem.FileNode;

import app.cache.ImageCache;

import lan.LanExploreFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

public abstract class BaseFileAdapter extends ImageListAdapter<FileNode> {

    private final LanExploreFragment fragment;

    public BaseFileAdapter(LanExploreFragment fragment) {
        super();
        this.fragment = fragment;
    }

    /**
     * The key is a short MD5 of the full path plus the URI-encoded name. For "My Song.mp3" that
     * gives "/<hash>/My%20Song.mp3". It is passed to resolveCachedUri along with the absolute
     * path, the MIME type and the modification time.
     */
    private final NetworkFile buildFileItem(FileNode item) {
        NetworkFile networkFile = new NetworkFile(item);
        networkFile.setPathOverride(this.fragment.resolveCachedUri(
                "/" + IoUtils.md5ShortHash(item.getPath()) + "/" + Uri.encode(item.getName()),
                networkFile.getAbsolutePath2(),
                FileUtil.getMimeType(item.getName()),
                item.getLastModified()
        ));
        return networkFile;
    }

    /**
     * Membership is decided by FileNode equals.
     */
    protected boolean isItemChecked(FileNode itemData) {
        return this.selectedItems.contains(itemData);
    }

    public final LanExploreFragment getFragment() {
        return this.fragment;
    }

    /**
     * Left empty. Subclasses bind rows in the payload overload.
     */
    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
    }

    protected final void openItem(FileNode tag) {
        // Stays 0 when no entry matches, so the first entry of the gallery or playlist opens.
        int currentIndex = 0;
        // The preference flag makes this analytics event fire only on the first server file ever
        // opened.
        if (!PrefStore.getBoolean2("is_server_file_opened", false)) {
            Analytics.trackEvent("Server", "SMBFileOpen");
            PrefStore.putBoolean2("is_server_file_opened", true);
        }
        NetworkFile networkFile = new NetworkFile(tag);
        // The checks run in order: image, then video, then audio, then anything else. A name
        // matching an earlier type never reaches a later one.
        if (FileUtil.isImage(tag.getName())) {
            ArrayList<FileItem> imageFiles = new ArrayList<>();
            for (FileNode item : getItems()) {
                if (FileUtil.isImage(item.getName())) {
                    imageFiles.add(new FileItem(buildFileItem(item)));
                }
            }
            int size = imageFiles.size();
            for (int i = 0; i < size; i++) {
                // Images are matched by name, and the first entry with the same name wins.
                if (Objects.equals(imageFiles.get(i).getName(), networkFile.getName())) {
                    currentIndex = i;
                    break;
                }
            }
            // The shared cache is cleared before it is filled, so the viewer pages only through
            // this folder's images.
            ImageCache.clear();
            ImageCache.setItems(imageFiles);
            FileOpener.openImage(imageFiles.get(currentIndex).file, this.fragment.getActivity(), currentIndex);
        } else if (FileUtil.isVideo(tag.getName())) {
            ArrayList<app.model.FileItem> videoFiles = new ArrayList<>();
            for (FileNode item : getItems()) {
                if (FileUtil.isVideo(item.getName())) {
                    videoFiles.add(buildFileItem(item));
                }
            }
            int size = videoFiles.size();
            for (int i = 0; i < size; i++) {
                // Videos are matched by absolute path rather than by name.
                if (Objects.equals(videoFiles.get(i).getAbsolutePath2(), networkFile.getAbsolutePath2())) {
                    currentIndex = i;
                    break;
                }
            }
            FileOpener.openFileAtIndex(videoFiles, currentIndex, this.fragment.getActivity());
        } else if (FileUtil.isAudio(tag.getName())) {
            ArrayList<FileItem> audioFiles = new ArrayList<>();
            for (FileNode item : getItems()) {
                if (FileUtil.isAudio(item.getName())) {
                    audioFiles.add(new FileItem(buildFileItem(item)));
                }
            }
            // Finds the first audio item with the tapped name. If none matches, selectedAudio
            // stays null and nothing is opened.
            Iterator<FileItem> iterator = audioFiles.iterator();
            FileItem selectedAudio = null;
            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }
                Object next = iterator.next();
                FileItem item2 = (FileItem) next;
                if (Objects.equals(item2.getName(), networkFile.getName())) {
                    selectedAudio = item2;
                    break;
                }
            }
            if (selectedAudio != null) {
                FileOpener.openMediaWithPlaylist(audioFiles, selectedAudio, this.fragment.getActivity());
            }
        } else {
            // Other files are downloaded first and opened afterwards by the service.
            String serverHashFolder = IoUtils.md5ShortHash(tag.getPath() + "-" + tag.getSize()) + "/" + tag.getName();
            // serverHashFolder hashes the path joined with "-" and the size, then appends the
            // name. A file whose size changes maps to a different folder.
            Intent intent = new Intent(this.fragment.getActivity(), DownloadService.class);
            intent.setAction("com.filemamager.action_download_start");
            // The operation is sent as an enum ordinal, so DownloadService must read it against
            // the same constant order.
            intent.putExtra("code", DownloadService.OperationType.FILE_OPEN.ordinal());
            // The list holds a single transfer: the remote path, its modification time and the
            // local folder key.
            intent.putParcelableArrayListExtra("fileList",
                CollectionsKt.arrayListOf(new TransferSummary.TransferItem[]{
                    new TransferSummary.TransferItem(tag.getPath(), tag.getLastModified(), serverHashFolder)
                })
            );
            Context context = this.fragment.getActivity();
            // When the fragment is detached the activity is null, and no download starts.
            if (context != null) {
                context.startService(intent);
            }
        }
    }
}
