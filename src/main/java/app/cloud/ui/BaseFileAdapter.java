/*
 * Lists cloud files and opens a tapped file in a way that depends on its type, judged by its name.
 * For images, videos and audio, openItem collects every file of that type from the adapter's
 * items, in list order. It maps each one through toFileItem, finds the tapped file in the result,
 * and passes the list and its index to FileOpener, or to ImageCache first for images. Any other
 * file becomes a single-item FILE_OPEN download request sent to DownloadService. The fragment held
 * here supplies the host context and the uploadFile call that produces each item's path override.
 */
package app.cloud.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.adapter.ImageListAdapter;
import app.adapter.ItemViewHolder;

import app.cloud.CloudFile;
import app.storage.FileItem;
import app.storage.MediaItem;

import app.cache.ImageCache;

import cloud.CloudExploreFragment;

import kotlin.collections.CollectionsKt;

import filemanger.manager.iostudio.manager.service.DownloadService;
import filemanger.manager.iostudio.manager.service.TransferSummary;

import app.util.FileOpener;
import app.util.FileUtil;
import app.util.IoUtils;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class BaseFileAdapter extends ImageListAdapter<CloudFile> {
    private final CloudExploreFragment fragment;

    public BaseFileAdapter(CloudExploreFragment cloudExploreFragment) {
        Intrinsics.checkNotNullParameter(cloudExploreFragment, "fragment");
        this.fragment = cloudExploreFragment;
    }

    /**
     * Wraps a cloud file in a model item and sets its path override to whatever the fragment's
     * uploadFile returns. The key passed in is a slash, a short MD5 hash of the file id, a slash,
     * then the URI-encoded name; encoding stops a slash in the name from adding a path segment.
     * The model's own absolute path, the MIME type and the created time go along. A null MIME type
     * throws at the Kotlin null check.
     */
    private final app.model.CloudFile toFileItem(CloudFile cloudFile) {
        app.model.CloudFile fileItem = new app.model.CloudFile(cloudFile);
        String str = "/" + IoUtils.md5ShortHash(cloudFile.getFileId()) + "/" + Uri.encode(cloudFile.getName());
        CloudExploreFragment cloudExploreFragment = this.fragment;
        String absolutePath2 = fileItem.getAbsolutePath2();
        String mimeType = cloudFile.getMimeType();
        Intrinsics.checkNotNullExpressionValue(mimeType, "getMimeType(...)");
        fileItem.setPathOverride(cloudExploreFragment.uploadFile(str, absolutePath2, mimeType, cloudFile.getCreatedTime()));
        return fileItem;
    }

    /**
     * Membership is tested in the shared selectedItems collection, so the result depends on how
     * CloudFile defines equality.
     */
    protected boolean isItemChecked(CloudFile itemData) {
        Intrinsics.checkNotNullParameter(itemData, "itemData");
        return selectedItems.contains(itemData);
    }

    @Override // app.adapter.BaseListAdapter
    public void onBindViewHolder(ItemViewHolder p0, int p1) {
        Intrinsics.checkNotNullParameter(p0, "p0");
    }

    protected final com.bumptech.glide.request.transition.DrawableCrossFadeFactory getCacheSignature() {
        return getRequestOptions();
    }

    public final CloudExploreFragment getFragment() {
        return this.fragment;
    }

    /**
     * Exactly one of the four branches runs per call; the order of the type checks decides which
     * one wins for a name that matches more than one type.
     */
    protected final void openItem(CloudFile fileItem) {
        Intrinsics.checkNotNullParameter(fileItem, "tag");
        app.model.CloudFile fileItem2 = new app.model.CloudFile(fileItem);
        FileItem fileItem3 = null;
        // Images are matched by name, and the first match wins; if nothing matches, the index
        // stays 0 and the first image opens. Example: items [a.jpg, b.txt, c.png] and a tap on
        // c.png give the list [a.jpg, c.png] and index 1.
        if (FileUtil.isImage(fileItem.getName())) {
            ArrayList<FileItem> arrayList = new ArrayList<>();
            for (CloudFile cloudFile : getItems()) {
                if (FileUtil.isImage(cloudFile.getName())) {
                    Intrinsics.checkNotNull(cloudFile);
                    arrayList.add(new FileItem(toFileItem(cloudFile)));
                }
            }
            int size = arrayList.size();
            int i = 0;
            for (int i2 = 0; i2 < size; i2++) {
                if (Intrinsics.areEqual(arrayList.get(i2).getName(), fileItem2.getName())) {
                    i = i2;
                    break;
                }
            }
            // The global cache is cleared and then refilled before opening, so it holds only this
            // list when the viewer is started at index i.
            ImageCache.clear();
            ImageCache.setItems(arrayList);
            FileOpener.openImage(arrayList.get(i).file, this.fragment.getHostContext(), i);
            return;
        }
        // Videos are matched by getAbsolutePath2 rather than by name, again falling back to index
        // 0 when nothing matches.
        if (FileUtil.isVideo(fileItem.getName())) {
            ArrayList<app.model.FileItem> arrayList2 = new ArrayList<>();
            for (CloudFile cloudFile2 : getItems()) {
                if (FileUtil.isVideo(cloudFile2.getName())) {
                    Intrinsics.checkNotNull(cloudFile2);
                    arrayList2.add(toFileItem(cloudFile2));
                }
            }
            int size2 = arrayList2.size();
            int i3 = 0;
            for (int i4 = 0; i4 < size2; i4++) {
                if (Intrinsics.areEqual(arrayList2.get(i4).getAbsolutePath2(), fileItem2.getAbsolutePath2())) {
                    i3 = i4;
                    break;
                }
            }
            FileOpener.openFileAtIndex(arrayList2, i3, this.fragment.getHostContext());
            return;
        }
        // Audio differs from the other branches: when no name matches, fileItem3 stays null and
        // nothing opens.
        if (FileUtil.isAudio(fileItem.getName())) {
            ArrayList<FileItem> arrayList3 = new ArrayList<>();
            for (CloudFile cloudFile3 : getItems()) {
                if (FileUtil.isAudio(cloudFile3.getName())) {
                    Intrinsics.checkNotNull(cloudFile3);
                    arrayList3.add(new FileItem(toFileItem(cloudFile3)));
                }
            }
            Iterator<FileItem> it = arrayList3.iterator();
            Intrinsics.checkNotNullExpressionValue(it, "iterator(...)");
            while (it.hasNext()) {
                FileItem next = it.next();
                Intrinsics.checkNotNullExpressionValue(next, "next(...)");
                if (Intrinsics.areEqual(next.getName(), fileItem2.getName())) {
                    fileItem3 = next;
                    break;
                }
            }
            if (fileItem3 != null) {
                FileOpener.openMediaWithPlaylist(arrayList3, fileItem3, this.fragment.getHostContext());
            }
        } else {
            CloudFile cloudFile4 = fileItem;
            // The local name is a short hash of the file id joined to the parent id with a dash,
            // then a slash and the original name. Files that share a name but differ in id or
            // parent therefore land in separate directories.
            String str2 = IoUtils.md5ShortHash(cloudFile4.getFileId() + "-" + cloudFile4.getParentId()) + "/" + cloudFile4.getName();
            Intent intent = new Intent(this.fragment.getHostContext(), DownloadService.class);
            intent.setAction("com.filemamager.action_download_start");
            intent.putExtra("account", cloudFile4.getAccount());
            // The operation is sent as the enum's ordinal, so reordering OperationType changes the
            // number the service receives.
            intent.putExtra("code", DownloadService.OperationType.FILE_OPEN.ordinal());
            intent.putParcelableArrayListExtra("fileList", CollectionsKt.arrayListOf(new TransferSummary.TransferItem(cloudFile4.getFileId(), cloudFile4.getCreatedTime(), str2)));
            Context contextU = this.fragment.getHostContext();
            // Without a host context the intent is dropped and no download starts.
            if (contextU != null) {
                contextU.startService(intent);
            }
        }
    }
}
