/*
 * Base adapter for the USB browsing fragment that decides how a tapped MediaItem is opened. Each
 * item's name is used as the document's address and its path as the display name, and this display
 * name drives the file-type checks. Videos, audio and images are opened together with every
 * same-type item in the current list, so the viewer or player can move between them. Archives,
 * text and unknown files go through zip, viewer or open-as handling. Subclasses bind the rows and
 * the click handling.
 */
package app.adapter;

import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;

import analytics2.NewUserFlow;
import app.archive.ArchiveEntry;
import app.cache.ImageCache;
import app.dialog.ZipHelper;
import app.model.UriDocumentFile;
import app.storage.FileItem;
import app.storage.MediaItem;
import app.util.AppSettings;
import app.util.FileOpener;
import app.util.FileUtil;
import app.util.IntentLauncher;
import player.PlayerManager;

import fragment.UsbExploreFragment;

import filemanger.manager.iostudio.manager.ChoosePathActivity;
import filemanger.manager.iostudio.manager.func.doc.DocViewActivity;

import files.fileexplorer.filemanager.R;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractFileAdapter extends BaseListAdapter<MediaItem> implements
        CompoundButton.OnCheckedChangeListener,
        View.OnLongClickListener, View.OnClickListener {
    protected UsbExploreFragment host;

    public AbstractFileAdapter(UsbExploreFragment host) {
        this.host = host;
    }

    /**
     * An item counts as selected when any of the host's items has an absolute path equal to this
     * item's name.
     */
    protected boolean isSelected(MediaItem item) {
        List<app.model.FileItem> list = host.getItems();
        for (app.model.FileItem fi : list) {
            if (TextUtils.equals(fi.getAbsolutePath(), item.getName())) {
                return true;
            }
        }
        return false;
    }

    protected void openItem(MediaItem item, View v) {
        UriDocumentFile fi = new UriDocumentFile(item.getName());
        fi.setDisplayName(item.getPath());
        if (FileUtil.isApk(item.getPath())) {
            host.getResultHandler().open(item.getName());
        }
        // Video
        else if (FileUtil.isVideo(item.getPath())) {
            ArrayList<app.model.FileItem> list = new ArrayList<>();
            List<MediaItem> items = getItems();
            for (MediaItem mi : items) {
                if (FileUtil.isVideo(mi.getPath())) {
                    UriDocumentFile intent = new UriDocumentFile(mi.getName());
                    list.add(intent.setDisplayName(mi.getPath()).setLastModified(item.getSize()));
                }
            }
            int position = 0;
            // The list position is found by matching absolute paths; if nothing matches, playback
            // starts at index 0.
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getAbsolutePath().equals(fi.getAbsolutePath())) {
                    position = i;
                    break;
                }
            }
            FileOpener.openFileAtIndex(list, position, host.getActivity());
        }
        // Music
        else if (FileUtil.isAudio(fi.getName())) {
            // The shared player playlist is cleared and refilled with all audio items. If no entry
            // matches the tapped file, the playlist stays refilled but nothing is played or
            // opened.
            PlayerManager.getInstance().clear();
            List<MediaItem> items = getItems();
            for (MediaItem mi : items) {
                if (FileUtil.isAudio(mi.getPath())) {
                    UriDocumentFile intent = new UriDocumentFile(mi.getName());
                    PlayerManager.getInstance().add(new FileItem(intent.setDisplayName(mi.getPath()).setLastModified(item.getSize())));
                }
            }

            FileItem res = null;
            List<FileItem> playList = PlayerManager.getInstance().getPlaylist();
            for (FileItem fii : playList) {
                if (fii.getPath().equals(fi.getAbsolutePath())) {
                    res = fii;
                    break;
                }
            }
            if (res != null) {
                PlayerManager.getInstance().playAt(PlayerManager.getInstance().getPlaylist().indexOf(res));
                FileOpener.openMediaItem(res, host.getActivity());
            }
        }
        // Image
        else if (FileUtil.isImage(fi.getName())) {
            ArrayList<FileItem> fis = new ArrayList<>();
            List<MediaItem> items = getItems();
            for (MediaItem mi : items) {
                if (FileUtil.isImage(mi.getPath())) {
                    UriDocumentFile intent = new UriDocumentFile(mi.getName());
                    fis.add(new FileItem(intent.setDisplayName(mi.getPath()).setLastModified(item.getSize())));
                }
            }
            int position = 0;
            for (FileItem fii : fis) {
                if (fii.getPath().equals(fi.getAbsolutePath())) {
                    position = fis.indexOf(fii);
                    break;
                }
            }
            // The image cache is replaced with every image in the list, and the viewer opens at
            // the tapped image's index, or 0 when nothing matches.
            ImageCache.clear();
            ImageCache.store(fis);
            FileOpener.openImage(fi, host.getActivity(), position);
        }
        // Zip
        else if (FileUtil.isArchive(fi.getName())) {
            String ext = FileUtil.getFileExtension(fi.getName());
            // 7z and rar files always go to the external opener, whatever the zip settings are.
            if ("7z".equalsIgnoreCase(ext) || "rar".equalsIgnoreCase(ext)) {
                FileOpener.openFile(fi, FileUtil.getMimeType(fi.getName()), host.getActivity(), true);
            } else {
                // A click on the wt view with zip support on goes straight to the chooser, before
                // the open-method dialog is checked.
                if (v != null && v.getId() == R.id.wt && AppSettings.isUseZip()) {
                    NewUserFlow.trackNewUserFlow("Operate/Open/success");
                    openWithChooser(host.getSearchHelper(), fi);
                } else if (ZipHelper.showOpenMethodDialogIfNeeded(host.getContext())) {
                    // the dialog takes over the opening
                } else if (!AppSettings.isOpenWithZipViewer() && AppSettings.isUseZip()) {
                    NewUserFlow.trackNewUserFlow("Operate/Open/success");
                    openWithChooser(host.getSearchHelper(), fi);
                } else if (AppSettings.isOpenWithZipViewer() && AppSettings.isUseZipViewer()) {
                    Intent intent = new Intent("files.fileexplorer.filemanager.action.file_explore");
                    intent.putExtra("path", ArchiveEntry.factory.buildArchivePath(fi, null, null));
                    host.startActivity(intent);
                } else {
                    FileOpener.openFile(fi, FileUtil.getMimeType(fi.getName()), host.getActivity(), true);
                }
            }
        }// Text
        else if (FileUtil.isTextFile(fi.getAbsolutePath()) && AppSettings.isUseEditor()) {
            Intent intent = new Intent(host.getContext(), DocViewActivity.class);
            intent.putExtra("file", (Parcelable) fi);
            host.startActivity(intent);
        } else {
            String fileName = fi.getName();
            // Names with no dot or with a leading dot, such as "README" or ".profile", have no
            // usable extension, so the user is asked what to open them as.
            if (!fileName.contains(".") || fileName.startsWith(".")) {
                FileOpener.showOpenAsDialog(host.getActivity(), fi);
            } else {
                FileOpener.openFile(fi, null, host.getActivity());
            }
        }
    }

    /**
     * Points the search helper at the archive and then starts the path chooser with request code 4
     * and a one-item path list.
     */
    public void openWithChooser(ZipHelper helper, app.model.FileItem fi) {
        helper.setZipPath(fi.getAbsolutePath());
        ArrayList<String> list = new ArrayList<>();
        list.add(fi.getAbsolutePath());
        host.startActivity(IntentLauncher.createInAppIntent(host.getContext(),
                ChoosePathActivity.class)
                .putExtra("code", 4)
                .putStringArrayListExtra("list", list));
    }
}
