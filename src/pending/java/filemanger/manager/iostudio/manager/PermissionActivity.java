/*
 * Chooses between two permission fragments for storage access and passes the optional
 * "extra_intent" Intent to whichever one it shows.
 */
package filemanger.manager.iostudio.manager;

import app.res.BaseActivity;
import files.fileexplorer.filemanager.R;
import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import filemanger.manager.iostudio.manager.utils.PrefUtils;

import unnamed.PermissionRequestFragment;
import unnamed.PermissionSettingsFragment;

public class PermissionActivity extends BaseActivity {
  /**
   * On API 23 and later, a false rationale means either the permission was never asked or further
   * requests are blocked; the "requested" preference tells these apart.
   */
  @TargetApi(23)
  private boolean isStoragePermissionDenied() {
    return !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }

  @Override
  protected int getLayoutId() {
    return R.layout.activity_permission;
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    Intent resultIntent = intent.getParcelableExtra("extra_intent");

    final boolean requested = PrefUtils.getBoolean("requested", false);

    // The settings fragment is shown only when a request was already made and the rationale is
    // false; otherwise the request fragment is shown.
    if (!(requested && isStoragePermissionDenied())) {
      // permission was not yet denied permanently
      PermissionRequestFragment fragment = new PermissionRequestFragment();
      if(resultIntent != null) {
        fragment.setExtraIntent(resultIntent);
      }
      FragmentManager fragmentManager = getSupportFragmentManager();
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      // commitAllowingStateLoss lets the transaction go through even after state was saved, but
      // the change can be lost if the activity is restored.
      transaction.replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
    } else {
      PermissionSettingsFragment fragment = new PermissionSettingsFragment();
      if(resultIntent != null) {
        fragment.setTargetIntent(resultIntent);
      }
      FragmentManager fragmentManager = getSupportFragmentManager();
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      transaction.replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
    }
  }
}
