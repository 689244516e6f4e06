/*
 * Static accessors over app-wide switches stored through PrefStore: each getter reads a
 * "_set_"-prefixed boolean and falls back to its built-in default until a value is written, and
 * each setter writes that same key. initDefaults seeds a batch of other keys in one pass, and it
 * routes the zip-viewer switch through its setter so that reads and writes share one key. Default
 * apps per extension are read and written through a new DefaultOpenPackageStore on each call. Two
 * helpers open system settings screens and swallow any launch failure.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Pair;

import app.db.DefaultOpenPackageStore;
import app.dialog.LayoutChoiceDialog;

/**
 * The class keeps no state of its own; every value lives in the preference store, so a setter's
 * change is seen by the next getter call anywhere in the app.
 */
public class AppSettings {
    /**
     * The second argument is returned while the key has never been written, so images count as
     * enabled by default.
     */
    public static boolean isUseImage() {
        return PrefStore.getBoolean2("_set_use_image", true);
    }

    public static boolean isUseAudio() {
        return PrefStore.getBoolean2("_set_use_audio", true);
    }

    public static boolean isUseEditor() {
        return PrefStore.getBoolean2("_set_use_editor", true);
    }

    public static boolean isUseVideo() {
        return PrefStore.getBoolean2("_set_use_video", true);
    }

    public static boolean isUseZip() {
        return PrefStore.getBoolean2("_set_use_zip", true);
    }

    public static boolean isUseZipViewer() {
        return PrefStore.getBoolean2("_set_use_zip_viewer", true);
    }

    /**
     * This defaults to false when unset, but initDefaults writes true here, so once it has run
     * this returns true until setOpenWithZipViewer(false) is called.
     */
    public static boolean isOpenWithZipViewer() {
        return PrefStore.getBoolean2("_set_open_with_zip_viewer", false);
    }

    public static boolean isShowHidden() {
        return PrefStore.getBoolean2("_set_show_hidden", false);
    }

    public static boolean isShowNew() {
        return PrefStore.getBoolean2("_set_show_new", true);
    }

    public static boolean isDisplaySpaceWithUsed() {
        return PrefStore.getBoolean2("_set_display_space_with_used", true);
    }

    public static boolean isUseDirectCopyMove() {
        return PrefStore.getBoolean2("_set_use_direct_copy_move", false);
    }

    /**
     * A new DefaultOpenPackageStore is built on each call and the key is passed to it unchanged;
     * the pair comes straight from that store, the same store type that transferFiles writes
     * through.
     */
    public static Pair<String, String> parsePair(String key) {
        DefaultOpenPackageStore settingStore = new DefaultOpenPackageStore();
        Pair<String, String> pair = settingStore.getDefaultPackage(key);
        return pair;
    }

    public static void openAppSettings(String packageName, Context context) {
        Intent intentApplicationDetails = new Intent();
        intentApplicationDetails.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Uri.fromParts builds an opaque URI of the form package:<name>, e.g. package:app.demo,
        // which the application-details screen uses to pick the app.
        intentApplicationDetails.setData(Uri.fromParts("package", packageName, null));

        // Any exception from the launch, such as no activity handling the action, is printed and
        // dropped, so the caller gets no signal that nothing opened.
        try {
            context.startActivity(intentApplicationDetails);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openWifiSettings(Activity activity) {
        try {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each listed key is overwritten unconditionally, so calling this again resets any user change
     * to them; apart from the zip-viewer switch, no "_set_" key read above is written here.
     */
    public static void initDefaults() {
        PrefStore.putInt2("view_type_audio", 1);
        PrefStore.putBoolean2("is_shown_new_copy", true);
        PrefStore.putBoolean2("is_shown_new_move", true);
        PrefStore.putBoolean2("is_click_add_one_drive", true);
        PrefStore.putBoolean2("is_use_image_edit", true);
        PrefStore.putBoolean2("is_use_image_set_as", true);
        PrefStore.putBoolean2("is_need_show_image_btn_change", false);
        AppSettings.setOpenWithZipViewer(true);
        PrefStore.putBoolean2("apply_to_all_folder_check_audio", false);
        PrefStore.putBoolean2("apply_to_all_folder_check_doc", false);
        PrefStore.putBoolean2("apply_to_all_folder_check_download", false);
        PrefStore.putBoolean2("apply_to_all_folder_check_file", false);
        PrefStore.putBoolean2("apply_to_all_folder_check_image", false);
        PrefStore.putBoolean2("apply_to_all_folder_check_lan", false);
        PrefStore.putBoolean2("apply_to_all_folder_check_usb", false);
        PrefStore.putBoolean2("apply_to_all_folder_check_video", false);
        PrefStore.putBoolean2("apply_to_all_folder_check_zip", false);
        PrefStore.putBoolean2("apply_to_all_folder_check_cloud_google", false);
        PrefStore.putBoolean2("apply_to_all_folder_check_cloud_one_drive", false);
        PrefStore.putBoolean2("apply_to_all_folder_check_cloud_dropbox", false);
        PrefStore.putInt2("view_icon_size_image", 1);

        // This call sits between the batch of writes and the is_init_new_pref flag, so the flag is
        // written only if this call returns without throwing.
        LayoutChoiceDialog.Companion.dismissHint();
        PrefStore.putBoolean2("is_init_new_pref", true);
        PrefStore.putBoolean2("is_use_7_days_rate", false);
        PrefStore.putBoolean2("is_use_3_days_rate", false);
        PrefStore.putBoolean2("is_show_theme_new_tag", true);
    }

    public static void setCleanerTab(boolean value) {
        PrefStore.putBoolean2("_set_cleaner_tab", value);
    }

    public static void setDisplaySpaceWithUsed(boolean value) {
        PrefStore.putBoolean2("_set_display_space_with_used", value);
    }

    public static void setOpenWithZipViewer(boolean value) {
        PrefStore.putBoolean2("_set_open_with_zip_viewer", value);
    }

    public static void setShowHidden(boolean value) {
        PrefStore.putBoolean2("_set_show_hidden", value);
    }

    public static void setShowNew(boolean value) {
        PrefStore.putBoolean2("_set_show_new", value);
    }

    public static void setUseAlways(boolean value) {
        PrefStore.putBoolean2("_set_use_always", value);
    }

    public static void setUseAudio(boolean value) {
        PrefStore.putBoolean2("_set_use_audio", value);
    }

    public static void setUseDirectCopyMove(boolean value) {
        PrefStore.putBoolean2("_set_use_direct_copy_move", value);
    }

    public static void setUseEditor(boolean value) {
        PrefStore.putBoolean2("_set_use_editor", value);
    }

    public static void setUseImage(boolean value) {
        PrefStore.putBoolean2("_set_use_image", value);
    }

    public static void setUseVideo(boolean value) {
        PrefStore.putBoolean2("_set_use_video", value);
    }

    public static void setUseZip(boolean value) {
        PrefStore.putBoolean2("_set_use_zip", value);
    }

    public static void setUseZipViewer(boolean value) {
        PrefStore.putBoolean2("_set_use_zip_viewer", value);
    }

    public static boolean isPriorityRecycleBin() {
        return PrefStore.getBoolean2("_set_priority_recycle_bin", true);
    }

    public static boolean isCleanerTab() {
        return PrefStore.getBoolean2("_set_cleaner_tab", true);
    }

    public static void setPriorityRecycleBin(boolean value) {
        PrefStore.putBoolean2("_set_priority_recycle_bin", value);
    }

    /**
     * The extension, package name and class name are passed unchanged to a new
     * DefaultOpenPackageStore, the same store type that parsePair reads from.
     */
    public static void transferFiles(String ext, String packageName, String className) {
        DefaultOpenPackageStore settingStore = new DefaultOpenPackageStore();
        settingStore.setDefaultPackage(ext, packageName, className);
    }
}
