/*
 * Opens one path passed in the intent. Without storage access it forwards the original intent to
 * MainActivity and closes; a directory goes to FileExploreActivity; a file is opened after
 * onCreate through a zero-delay post, choosing by type between the APK installer, media and image
 * viewers, archive handling, the document viewer and a generic opener. Whether zipHelper is set
 * decides, together with firstFocus, when a pause or regained focus finishes this short-lived
 * activity.
 */
package filemanger.manager.iostudio.manager;

import androidx.core.content.ContextCompat;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import analytics2.Analytics;
import analytics2.NewUserFlow;

import app.archive.ArchiveEntry;
import app.dialog.ZipHelper;
import app.model.FileItem;
import app.model.LocalFile;
import app.model.UriDocumentFile;
import app.util.ApkInstaller;
import app.util.AppSettings;
import app.util.FileOpener;
import app.util.FileUtil;
import app.util.IntentLauncher;
import app.util.ThemeManager;

import app.cache.ImageCache;

import kotlin.collections.CollectionsKt;

import com.blankj.utilcode.util.FileUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import event.OpenAsCancelEvent;

import filemanger.manager.iostudio.manager.func.doc.DocViewActivity;

import files.fileexplorer.filemanager.R;

import java.util.ArrayList;

import kotlin.Lazy;
import kotlin.LazyKt;


import kotlin.text.StringsKt;

import kotlin.jvm.internal.Intrinsics;

public final class FileOpenActivity extends AppCompatActivity implements ZipHelper.PasswordListener {
   private ZipHelper zipHelper;
   /**
    * Built on the first getApkInstaller call, which comes from an APK open or an installer result.
    */
   private final Lazy apkInstaller = LazyKt.lazy(() -> createApkInstaller(this));
   /**
    * Cleared on the first focus gain, or on a pause while a helper is pending; afterwards a focus
    * gain with no helper finishes the activity.
    */
   private boolean firstFocus = true;

   private final ApkInstaller getApkInstaller() {
      return (ApkInstaller)this.apkInstaller.getValue();
   }

   private final boolean hasStoragePermission() {
      // API 30 and up need all-files access; below 23 permissions are granted at install; in
      // between the runtime write permission is checked, 0 meaning granted.
      int sdkInt = Build.VERSION.SDK_INT;
      if (sdkInt >= 30) {
         return Environment.isExternalStorageManager();
      } else if (sdkInt < 23) {
         return true;
      } else {
         return ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0;
      }
   }

   private static final ApkInstaller createApkInstaller(FileOpenActivity activity) {
      return new ApkInstaller(activity);
   }

   private static final void onOpenFileDelayed(FileOpenActivity activity, String path) {
      activity.openFile(path);
   }

   private final void openFile(String path) {
      // Checks run in order and the first match wins, so anything isApk accepts never reaches the
      // media or archive branches.
      FileItem file = this.createFileItem(path);
      if (FileUtil.isApk(file.getAbsolutePath2())) {
         this.getApkInstaller().installApk(file.getAbsolutePath2());
      } else if (FileUtil.isVideo(file.getAbsolutePath2())) {
         FileOpener.openFileAtIndex(CollectionsKt.listOf(this.createFileItem(path)), 0, this);
      } else if (FileUtil.isAudio(file.getAbsolutePath2())) {
         app.storage.FileItem mediaItem = new app.storage.FileItem(this.createFileItem(path));
         FileOpener.openMediaWithPlaylist(CollectionsKt.listOf(mediaItem), mediaItem, this);
      } else if (FileUtil.isImage(file.getAbsolutePath2())) {
         app.storage.FileItem mediaItem = new app.storage.FileItem(this.createFileItem(path));
         // The image cache is emptied and refilled with only this item before the viewer starts.
         ImageCache.clear();
         ImageCache.setImages(CollectionsKt.listOf(mediaItem));
         FileOpener.openImage(file, this, 0);
      } else {
         // archives inside the recycle bin are opened like ordinary files
         if (FileUtil.isArchive(
               file.getAbsolutePath2()) && !StringsKt.startsWith(file.getAbsolutePath2(), FileUtil.getRecycleBinDir().getAbsolutePath(), false)) {
            // While the open-method dialog is shown, nothing is opened.
            if (ZipHelper.showOpenMethodDialogIfNeeded(this)) {
               return;
            }

            // Compressed files take the ZipHelper flow when the zip-viewer preference is off and
            // zip handling is on; the next block covers the viewer preference being on.
            if (FileUtil.isCompressedFile(file.getAbsolutePath2()) && !AppSettings.isOpenWithZipViewer() && AppSettings.isUseZip()) {
               this.openInZipHelper(this.getZipHelper(), file);
               NewUserFlow.trackNewUserFlow("Operate/Open/success");
               return;
            }

            if (FileUtil.isCompressedFile(file.getAbsolutePath2()) && AppSettings.isOpenWithZipViewer() && AppSettings.isUseZipViewer()) {
               Intent intent = new Intent("files.fileexplorer.filemanager.action.file_explore");
               intent.putExtra("path", ArchiveEntry.factory.buildArchivePath(file, null, null));
               this.startActivity(intent);
               return;
            }

            // Archives that matched neither branch land here; the last argument is false for
            // compressed files and true for other archive types.
            FileOpener.openFile(file, FileUtil.getMimeType(file.getAbsolutePath2()), this, !FileUtil.isCompressedFile(file.getAbsolutePath2()));
         } else if (FileUtil.isTextFile(file.getAbsolutePath2()) && AppSettings.isUseEditor()) {
            Intent intent = new Intent(this, DocViewActivity.class);
            intent.putExtra("file", file);
            this.startActivity(intent);
         } else {
            FileOpener.openFile(file, null, this);
         }
      }

   }

   private final FileItem createFileItem(String path) {
      return StringsKt.startsWith(path, "content://", false) ? new UriDocumentFile(path) : new LocalFile(path);
   }

   public final void openInZipHelper(ZipHelper zipHelper, FileItem file) {
      Intrinsics.checkNotNullParameter(zipHelper, "zipHelper");
      Intrinsics.checkNotNullParameter(file, "file");
      // The helper keeps this archive's path while ChoosePathActivity runs with code 4 and a
      // one-element list of the same path; the file extension is logged before launching.
      zipHelper.setZipPath(file.getAbsolutePath2());
      Analytics.trackEvent("OpenFileFormat", FileUtils.getFileExtension(file.getAbsolutePath2()));
      ArrayList<String> list = new ArrayList<>();
      list.add(file.getAbsolutePath2());
      this.startActivity(IntentLauncher.createInAppIntent(this, ChoosePathActivity.class).putExtra("code", 4).putStringArrayListExtra("list", list));
   }

   public final ZipHelper getZipHelper() {
      if (this.zipHelper == null) {
         this.zipHelper = new ZipHelper(this, this);
      }

      ZipHelper helper = this.zipHelper;
      Intrinsics.checkNotNull(helper);
      return helper;
   }

   public void onPasswordResult(String path) {
      // Opens the explorer at the returned path unless finishing, then resets and drops the
      // helper; this activity stays open until a later pause finds no helper and finishes it.
      if (!this.isFinishing()) {
         Intent intent = new Intent(this, FileExploreActivity.class);
         intent.putExtra("path", path);
         this.startActivity(intent);
      }

      ZipHelper helper = this.zipHelper;
      if (helper != null) {
         Intrinsics.checkNotNull(helper);
         helper.reset();
         this.zipHelper = null;
      }

   }

   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Installer results are routed by request code first; others reach the helper only while it
      // can submit.
      if (requestCode == ApkInstaller.requestCode) {
         this.getApkInstaller().handleActivityResult(requestCode, resultCode, data);
      } else {
         ZipHelper helper = this.zipHelper;
         if (helper != null) {
            Intrinsics.checkNotNull(helper);
            if (helper.canSubmit()) {
               helper = this.zipHelper;
               Intrinsics.checkNotNull(helper);
               helper.onActivityResult(requestCode, resultCode, data);
            }
         }
      }

   }

   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setTheme(ThemeManager.getCurrentStyle());
      this.setContentView(R.layout.eq);
      this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
      EventBus.getDefault().register(this);
      // Without storage access nothing opens here; the original launch intent goes along to
      // MainActivity as the "extra_intent" extra.
      if (!this.hasStoragePermission()) {
         Intent mainIntent = (new Intent(this, MainActivity.class)).putExtra("extra_intent", this.getIntent());
         this.startActivity(mainIntent);
         this.finish();
      } else {
         boolean isDir = this.getIntent().getBooleanExtra("isDir", false);
         String path = this.getIntent().getStringExtra("path");
         // A missing path returns without finishing, leaving the activity open until it is next
         // paused.
         if (path == null) {
            return;
         }

         if (isDir) {
            Intent intent = new Intent(this, FileExploreActivity.class);
            if (FileUtil.isScopedStorageUri(path)) {
               intent.putExtra("path", FileUtil.getPathFromDocumentUri(path));
            } else {
               intent.putExtra("path", path);
            }

            this.startActivity(intent);
            this.finish();
         } else {
            Window window = this.getWindow();
            if (window != null) {
               View decorView = window.getDecorView();
               if (decorView != null) {
                   // The zero-delay post runs openFile after onCreate has returned; if the window
                   // or decor view is null the file is never opened.
                   decorView.postDelayed(() -> onOpenFileDelayed(this, path), 0L);
               }
            }
         }
      }

   }

   protected void onDestroy() {
      super.onDestroy();
      // Matches the register in onCreate so a destroyed activity no longer receives
      // OpenAsCancelEvent.
      EventBus.getDefault().unregister(this);
      ZipHelper helper = this.zipHelper;
      if (helper != null) {
         helper.reset();
      }

   }

   @Subscribe
   public final void onOpenAsClick(OpenAsCancelEvent bus) {
      Intrinsics.checkNotNullParameter(bus, "bus");
      this.finish();
   }

   protected void onPause() {
      super.onPause();
      // With no helper pending the activity closes on any pause; with one, clearing firstFocus
      // lets a later focus gain finish it once the helper is gone.
      if (this.zipHelper == null) {
         this.finish();
      } else {
         this.firstFocus = false;
      }

   }

   protected void onResume() {
      super.onResume();
      // Example: a helper that can submit with no dialog showing gets its password dialog reopened
      // and is kept; in every other case the field is cleared without calling reset.
      ZipHelper helper = this.zipHelper;
      if (helper != null) {
         Intrinsics.checkNotNull(helper);
         if (helper.canSubmit()) {
            helper = this.zipHelper;
            Intrinsics.checkNotNull(helper);
            if (!helper.isDialogShowing()) {
               ZipHelper current = this.zipHelper;
               Intrinsics.checkNotNull(current);
               current.showPasswordDialog();
               return;
            }
         }
      }

      this.zipHelper = null;
   }

   public void onWindowFocusChanged(boolean hasFocus) {
      super.onWindowFocusChanged(hasFocus);
      // Trace: the first focus gain only clears firstFocus; later gains finish the activity when
      // zipHelper is null and do nothing while a helper is set.
      if (hasFocus && this.firstFocus) {
         this.firstFocus = false;
      } else if (hasFocus && this.zipHelper == null && !this.firstFocus) {
         this.finish();
      }

   }
}
