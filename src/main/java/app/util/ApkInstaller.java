/*
 * Launches installation of an APK file for either an Activity or a Fragment host. On Android O and
 * later, if the launch throws and the app may not request installs, it stores the path and opens
 * the system screen for unknown app sources. The host must pass its activity result to
 * handleActivityResult, which retries the stored path when the user returns with RESULT_OK. detach
 * drops both host references.
 */
package app.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import analytics2.NewUserFlow;

import filemanger.manager.iostudio.manager.MyApplication;

public class ApkInstaller {
    private Activity activity;
    private Fragment fragment;
    private String pendingApkPath;
    /**
     * This one code both starts the settings screen and is matched in handleActivityResult, so
     * changing it affects both.
     */
    public static int requestCode = 10086;

    public ApkInstaller(Activity activity) {
        this.activity = activity;
    }

    public ApkInstaller(Fragment fragment) {
        this.fragment = fragment;
    }

    private void openUnknownSourcesSettings() {
        Uri packageUri = Uri.parse("package:" + MyApplication.requireApp().getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
        if (activity != null) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            fragment.startActivityForResult(intent, requestCode);
        }
        NewUserFlow.trackNewUserFlow("Operate/Open/success");
    }

    public void installApk(String apkPath) {
        // The permission fallback exists only on O and later; on older versions a launch failure
        // is not caught here and reaches the caller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (activity != null) {
                try {
                    IntentLauncher.openPathInApp(activity, apkPath);
                    NewUserFlow.trackNewUserFlow("Operate/Open/success");
                } catch (Exception e) {
                    e.printStackTrace();
                    boolean canInstall = activity.getPackageManager().canRequestPackageInstalls();
                    if (!canInstall) {
                        // Saved before the settings screen opens so that handleActivityResult
                        // knows which file to retry.
                        pendingApkPath = apkPath;
                        openUnknownSourcesSettings();
                    }
                }
            } else {
                try {
                    IntentLauncher.openPathInApp(fragment.requireActivity(), apkPath);
                    NewUserFlow.trackNewUserFlow("Operate/Open/success");
                } catch (Exception e) {
                    e.printStackTrace();
                    boolean canInstall = fragment.requireActivity().getPackageManager().canRequestPackageInstalls();
                    if (!canInstall) {
                        pendingApkPath = apkPath;
                        openUnknownSourcesSettings();
                    }
                }
            }
        } else {
            IntentLauncher.openPathInApp(activity == null ? fragment.requireActivity() : activity, apkPath);
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The parameter hides the static field, so the field is named through the class; a result
        // with any other code, a cancel, or no pending path is ignored.
        if (requestCode == ApkInstaller.requestCode && resultCode == Activity.RESULT_OK && pendingApkPath != null) {
            installApk(pendingApkPath);
        }
    }

    /**
     * After this, installApk and the settings launch have no host, so call it only when the host
     * is going away.
     */
    public void detach() {
        activity = null;
        fragment = null;
    }
}
