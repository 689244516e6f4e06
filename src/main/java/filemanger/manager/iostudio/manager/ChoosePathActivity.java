/*
 * Shows a ChoosePathDialog over a transparent window and relays archive password results. onCreate
 * copies intent extras into the dialog, using TaskQueue's pending paths when no list is passed,
 * then shows it. A lazily built ZipHelper is shared by the callbacks: onActivityResult forwards
 * results to it while it can submit, onResume reopens its password dialog, and onPasswordResult or
 * onDestroy reset it.
 */
package filemanger.manager.iostudio.manager;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.dialog.ZipHelper;
import app.dialog2.ChoosePathDialog;
import app.util.IntentLauncher;
import app.util.ThemeManager;

import task.TaskQueue;

import files.fileexplorer.filemanager.R;

import java.util.ArrayList;
import java.util.Collection;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ChoosePathActivity extends AppCompatActivity implements ZipHelper.PasswordListener {
   public static final ChoosePathActivity.Companion companion = new ChoosePathActivity.Companion((DefaultConstructorMarker)null);
   /**
    * Null until getZipHelper first runs and again after a password result, so each callback checks
    * it before use.
    */
   private ZipHelper zipHelper;

   /**
    * Builds the helper on first use, passing this activity for both constructor arguments; later
    * calls return the same instance until onPasswordResult clears the field.
    */
   public final ZipHelper getZipHelper() {
      if (this.zipHelper == null) {
         this.zipHelper = new ZipHelper(this, this);
      }

      ZipHelper helper = this.zipHelper;
      Intrinsics.checkNotNull(helper);
      return helper;
   }

   @Override
   public void onPasswordResult(String path) {
      // If the activity is already finishing, no explorer is opened, yet the helper is still reset
      // and dropped below.
      if (!this.isFinishing()) {
         Intent intent = new Intent(this, FileExploreActivity.class);
         intent.putExtra("path", path);
         this.startActivity(intent);
         this.finish();
      }

      ZipHelper helper = this.zipHelper;
      if (helper != null) {
         helper.reset();
      }

      this.zipHelper = null;
   }

   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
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

   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setTheme(ThemeManager.getCurrentStyle());
      this.setContentView(R.layout.eq);
      // Color 0 makes the window background fully transparent.
      this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
      ChoosePathDialog chooser = new ChoosePathDialog(this);
      chooser.setCopyMode(this.getIntent().getBooleanExtra("isNoCutHint", false));
      chooser.setShowPathHint(this.getIntent().getBooleanExtra("isCacheZip", false));
      chooser.setLocalOnly(this.getIntent().getBooleanExtra("isExtract", false));
      chooser.setPickMode(this.getIntent().getIntExtra("code", 0));
      ArrayList<String> paths = this.getIntent().getStringArrayListExtra("list");
      // Example: no "list" extra and two pending TaskQueue paths give the dialog a new list of
      // those two; a non-empty list is used as is; with neither, the missing or empty list is
      // passed on.
      chooser.setSelectedPaths((paths == null || paths.size() == 0) && TaskQueue.getPendingPaths() != null ? new ArrayList<>((Collection) TaskQueue.getPendingPaths()) : paths);
      chooser.setAllowMultiple(IntentLauncher.hasInAppFlag(this.getIntent()));
      chooser.setCurrentPath(this.getIntent().getStringExtra("fromPage"));
      chooser.show();
   }

   protected void onDestroy() {
      super.onDestroy();
      ZipHelper helper = this.zipHelper;
      if (helper != null) {
         helper.reset();
      }

   }

   protected void onResume() {
      super.onResume();
      ZipHelper helper = this.zipHelper;
      if (helper != null) {
         Intrinsics.checkNotNull(helper);
         // The prompt is reopened only while the helper can still submit and its dialog is not
         // already up, so a dialog that is showing is not shown twice.
         if (helper.canSubmit()) {
            helper = this.zipHelper;
            Intrinsics.checkNotNull(helper);
            if (!helper.isDialogShowing()) {
               ZipHelper current = this.zipHelper;
               Intrinsics.checkNotNull(current);
               current.showPasswordDialog();
            }
         }
      }

   }

   protected void onStart() {
      // Zero animation resources suppress the transition into this screen.
      this.overridePendingTransition(0, 0);
      super.onStart();
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
