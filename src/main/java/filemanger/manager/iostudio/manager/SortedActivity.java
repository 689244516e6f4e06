/*
 * Hosts one content fragment, chosen from the launching intent, inside a screen that also carries
 * a search toolbar and a row of swappable controller bars. The intent either resolves to archive
 * paths, which open an extract dialog, or carries an integer "type" extra that picks the content
 * fragment. A fragment pushed later with pushBackFragment sits over the content, and every
 * FileListHost query goes to it first and to the content fragment second. The apps, common,
 * category and paste controllers share one container, and the music controller has its own; each
 * show method returns early when a fragment with its tag is already present. Back presses reach
 * only the newest BackPressHandler, search-text events are relayed to fileChangeListener, and sort
 * changes fan out to every IndexListener. EventBus registration and its teardown both depend on
 * the same storage-access check.
 */
package filemanger.manager.iostudio.manager;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import analytics2.Analytics;

import app.dialog.ZipHelper;

import app.res.BannerActivity;
import app.res.IndexListener;

import app.model.FileItem;

import app.dialog2.ChoosePathDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import event.AudioPlayerAttachedEvent;
import event.RefreshEvent2;
import event.ControllerRemoveEvent;

import files.fileexplorer.filemanager.R;

import filesystem.FileSystem;

import fragment.AnalyzeFragment;
import fragment.AppFragment;
import fragment.AppListFragment;
import fragment.AppManagerFragment;
import fragment.AppOperationsFragment;
import fragment.ApkFragment;
import fragment.AudioFragment;
import fragment.AudioListFragment;
import fragment.ToolbarFragment;
import fragment.CloudFragment;
import fragment.CloudOperaController;
import fragment.CommonControlFragment;
import fragment.DocumentsTypeFragment;
import fragment.FavoriteFragment;
import fragment.FavoritesFragment;
import fragment.FileListHost;
import fragment.HiddenListFragment;
import fragment.HiddenListFragment2;
import fragment.ImageFragment;
import fragment.ImageListFragment;
import fragment.LanOperaController;
import fragment.LargeFileFragment;
import fragment.ManageOnPcFragment;
import fragment.MusicControllerFragment;
import fragment.NewFilesFragment;
import fragment.PasteController;
import fragment.ShortcutManageFragment;
import fragment.VideoFragment;
import fragment.VideoListFragment;
import fragment.ZipFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lan.LanFragment;

import listener.BackPressHandler;
import backpress.BackPressOwner;
import listener.FileChangeListener;

import androidx.appcompat.view.ActionMode;

import app.storage.AppEntry;
import app.storage.CloudAccount;
import app.storage.FileNode;

import player.PlaybackController;

import task.TaskQueue;

import format2.ToastUtils2;

import app.util.CommonUtils;
import app.util.FileUtil;
import app.util.IntentPathResolver;

public class SortedActivity extends BannerActivity
        implements BackPressOwner, FileListHost, View.OnClickListener, TextWatcher, FragmentManager.OnBackStackChangedListener, ZipHelper.PasswordListener {
    /**
     * Receives every sort value passed to setSortType, in the order the listeners were registered.
     */
    private final List<IndexListener> indexListeners = new ArrayList<>();
    /**
     * Order of addition matters: onBackPressed asks only the last entry, and exitSelectMode() also
     * calls only the last entry.
     */
    private final ArrayList<BackPressHandler> backPressHandlers = new ArrayList<>();
    /**
     * Gets the three TextWatcher callbacks, which arrive only while search mode has registered
     * this activity on searchEdit.
     */
    public FileChangeListener fileChangeListener;
    /**
     * Ended and cleared by releaseActionBarHandle, which isAllSelected calls before it answers;
     * onDestroy ends it but leaves the field set.
     */
    public ActionMode actionBarHandle;
    /**
     * Created lazily by getZipHelper; released either by onPasswordResult, which then finishes the
     * activity, or by onDestroy.
     */
    private ZipHelper zipHelper;
    private EditText searchEdit;
    /**
     * Set by pushBackFragment or setBackFragment, and it takes precedence over contentFragment in
     * every forwarded query; onBackStackChanged clears it only when it is an AppFragment that
     * reports it is no longer alive.
     */
    private Fragment backFragment;
    /**
     * Set by showFragment or setContentFragment; onCreate does not reassign it when fragments are
     * restored from saved state.
     */
    private Fragment contentFragment;
    private View clearButton;
    /**
     * Holds the last value given to setSortType, and 0 until the first call.
     */
    private int sortType;
    /**
     * Needed because onPause (when finishing) and onDestroy can both reach unregisterEventBus.
     */
    private boolean eventBusUnregistered;
    private Toolbar toolbar;

    /**
     * Puts the player controller into its own container, separate from the other controllers; the
     * tag check stops a second copy when onCreate and an AudioPlayerAttachedEvent both ask for it.
     */
    private void showMusicFragment() {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        if (supportFragmentManager.findFragmentByTag("music") != null) {
            return;
        }
        supportFragmentManager.beginTransaction().replace(R.id.t0, new MusicControllerFragment(), "music").commit();
    }

    /**
     * On Android 11 and up this needs all-files access; on Android 6 to 10 it needs the granted
     * runtime write permission; below Android 6 it is true because permissions are granted at
     * install.
     */
    private boolean hasStorageAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                androidx.core.content.ContextCompat.checkSelfPermission(this,
                        "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    /**
     * Paths resolved as a zip-extractor page take priority over the "type" extra, and that branch
     * returns before the pending-paste check at the end.
     */
    private void handleIntent(final Intent intent) {
        IntentPathResolver intentPathResolver = new IntentPathResolver(intent);
        ArrayList<String> resolveFromColumn =
                intentPathResolver.setPageType(IntentPathResolver.PageType.PAGE_ZIP_EXTRACTOR).resolvePaths(this);
        if (resolveFromColumn != null && !resolveFromColumn.isEmpty()) {
            // Only the first resolved path is tested; with ["/a.zip", "/b.txt"] the dialog still
            // opens for both paths.
            if (!FileUtil.isArchive(resolveFromColumn.get(0))) {
                ToastUtils2.show(R.string.eh);
                finish();
                return;
            }
            // The dialog is not cancelable and receives every resolved path together with the
            // caller's "fromPage" and "pageId" extras.
            ChoosePathDialog dialog = new ChoosePathDialog(this);
            dialog.setType(4);
            dialog.setPaths(resolveFromColumn);
            dialog.setCancelable(false);
            dialog.setFromPage(
                    intent.getStringExtra("fromPage"));
            dialog.setPageId(intent.getStringExtra(
                    "pageId"));

            dialog.show();
            return;
        }

        // -1 means the extra is absent; returning here also skips the pending-paste check.
        int type = intent.getIntExtra("type", -1);
        if (type == -1) {
            return;
        }

        switch (type) {
            case 1:
                // With mediaPath "/sdcard/Movies/Trips", the list fragment gets that path as an
                // argument and the title becomes "Trips"; with an empty or missing path, the whole
                // video category is shown instead.
                String mMediaPath1 = intent.getStringExtra("mediaPath");
                if (!TextUtils.isEmpty(mMediaPath1)) {
                    Fragment videoListFragment = new VideoListFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("mediaPath", mMediaPath1);
                    videoListFragment.setArguments(bundle);
                    // The title is set before the fragment's transaction runs, because
                    // showFragment only commits.
                    setActionBarTitle(com.blankj.utilcode.util.FileUtils.getFileName(mMediaPath1));
                    showFragment(videoListFragment);
                } else {
                    showFragment(new VideoFragment());
                }
                break;
            case 2:
                String mediaPath = intent.getStringExtra("mediaPath");
                if (!TextUtils.isEmpty(mediaPath)) {
                    Fragment audioListFragment = new AudioListFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("mediaPath", mediaPath);
                    audioListFragment.setArguments(bundle);
                    setActionBarTitle(com.blankj.utilcode.util.FileUtils.getFileName(mediaPath));
                    showFragment(audioListFragment);
                } else {
                    showFragment(new AudioFragment());
                }
                break;
            case 3:
                String mediaPathPhoto = intent.getStringExtra("mediaPath");
                if (!TextUtils.isEmpty(mediaPathPhoto)) {
                    Fragment imageListFragment = new ImageListFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("mediaPath", mediaPathPhoto);
                    imageListFragment.setArguments(bundle);
                    setActionBarTitle(com.blankj.utilcode.util.FileUtils.getFileName(mediaPathPhoto));
                    showFragment(imageListFragment);
                } else {
                    showFragment(new ImageFragment());
                }
                break;
            case 4:
                showFragment(new CloudFragment());
                break;
            case 6:
                // ApkFragment gets the argument only when the flag is true; isBannerEnabled reads
                // the same extra.
                boolean isFromAnalyze = intent.getBooleanExtra("isFromAnalyze", false);
                Fragment fragment = new ApkFragment();
                if (isFromAnalyze) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isFromAnalyze", true);
                    fragment.setArguments(bundle);
                }
                showFragment(fragment);
                break;
            case 7:
                showFragment(new DocumentsTypeFragment());
                break;
            case 8:
                showFragment(new ShortcutManageFragment());
                // Only type 8 reports an analytics event.
                Analytics.trackEvent("HomepageClick", "More");
                break;
            case 9:
                showFragment(new ZipFragment());
                break;
            case 10:
                showFragment(new ManageOnPcFragment());
                break;
            case 12:
                showFragment(new LargeFileFragment());
                break;
            case 14:
                showFragment(new FavoriteFragment());
                break;
            case 15:
                showFragment(new HiddenListFragment2());
                break;
            case 16:
                showFragment(new AnalyzeFragment());
                break;
            case 17:
                showFragment(new LanFragment());
                break;
            case 21:
                showFragment(new AppManagerFragment());
                break;
            case 22:
                showFragment(new NewFilesFragment());
                break;
            // Types 5, 11, 13 and 18 to 20, and any other value, show no content fragment.
            default:
                break;
        }

        // A copy or move still waiting in TaskQueue brings up the paste bar over whatever content
        // was chosen.
        if (TaskQueue.hasPendingTask()) {
            showPasteFragment();
        }
    }

    /**
     * The old content is removed and the new one added in one transaction that is not put on the
     * back stack, so Back does not bring the old content back; the transaction runs after commit
     * returns, so the fragment is not attached yet when this method returns.
     */
    private void showFragment(Fragment fragment) {
        Fragment oldContent = contentFragment;
        contentFragment = fragment;
        // The content fragments fill the toolbar's menu (select, sort, view, ...) from onCreateOptionsMenu.
        fragment.setHasOptionsMenu(true);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (oldContent != null) {
            transaction.remove(oldContent);
        }
        transaction.add(R.id.mi, fragment).commit();
    }

    // Unregisters at most once; the flag stays set afterwards.
    private void unregisterEventBus() {
        if (eventBusUnregistered) {
            return;
        }
        EventBus.getDefault().unregister(this);
        eventBusUnregistered = true;
    }

    /**
     * Types 4, 12, 16 and 21 never show the banner, type 6 hides it only when opened from
     * analysis, and a missing or other type shows it.
     */
    @Override
    protected boolean isBannerEnabled() {
        if (getIntent() != null) {
            int type = getIntent().getIntExtra("type", -1);
            switch (type) {
                case 4:
                case 12:
                case 16:
                case 21:
                    return false;
                case 6:
                    return !getIntent().getBooleanExtra("isFromAnalyze", false);
                default:
                    return true;
            }
        }
        return true;
    }

    /**
     * Like the other FileListHost forwards, this asks the back fragment first, then the content
     * fragment, and returns null when neither is a list host.
     */
    @Override
    public FileItem getFirstItem() {
        if (backFragment instanceof FileListHost) {
            return ((FileListHost) backFragment).getFirstItem();
        }
        if (contentFragment instanceof FileListHost) {
            return ((FileListHost) contentFragment).getFirstItem();
        }
        return null;
    }

    @Override
    public List<FileItem> getItems() {
        if (backFragment instanceof FileListHost) {
            return ((FileListHost) backFragment).getItems();
        }
        if (contentFragment instanceof FileListHost) {
            return ((FileListHost) contentFragment).getItems();
        }
        return null;
    }

    public void addIndexListener(IndexListener listener) {
        indexListeners.add(listener);
    }

    @Override
    public void addBackPressHandler(BackPressHandler backPressHandler) {
        backPressHandlers.add(backPressHandler);
    }

    /**
     * All controllers except the music one are replaced into the same container, so showing apps
     * removes any common, category or paste bar there; the tag check only prevents a duplicate of
     * the same kind.
     */
    public void showAppsFragment() {
        if (getSupportFragmentManager().findFragmentByTag("apps") != null) {
            return;
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.id, new AppOperationsFragment(), "apps").commit();
    }

    public void openCommonFragment(String mediaPath) {
        openCommonFragmentWithType(mediaPath, true);
    }

    /**
     * When mediaFile is false, the controller type is not set here, so the fragment keeps its own
     * default.
     */
    public void openCommonFragmentWithType(String mediaPath, boolean mediaFile) {
        if (getSupportFragmentManager().findFragmentByTag("common") != null) {
            return;
        }
        CommonControlFragment commonFragment = new CommonControlFragment();
        if (mediaFile) {
            commonFragment.setControllerType(CommonControlFragment.ControllerType.MEDIA_FILE);
        }
        commonFragment.setMediaPath(mediaPath);
        getSupportFragmentManager().beginTransaction().replace(R.id.id, commonFragment, "common").commit();
    }

    @Override
    public void removeBackPressHandler(BackPressHandler backPressHandler) {
        backPressHandlers.remove(backPressHandler);
    }

    /**
     * Sets the large-file flag instead of a controller type, and likewise does nothing if a
     * "common" fragment exists.
     */
    public void openCommonFragmentMode(boolean largeFile, String mediaPath) {
        if (getSupportFragmentManager().findFragmentByTag("common") != null) {
            return;
        }
        CommonControlFragment commonFragment = new CommonControlFragment();
        commonFragment.setLargeFile(largeFile);
        commonFragment.setMediaPath(mediaPath);
        getSupportFragmentManager().beginTransaction().replace(R.id.id, commonFragment, "common").commit();
    }

    /**
     * The category tag is also the fragment tag, so exitSelectMode(tag) and removeFragmentByTag
     * can find it again; an unknown tag changes nothing.
     */
    public void openCategoryFragment(String categoryTag) {
        if (getSupportFragmentManager().findFragmentByTag(categoryTag) != null) {
            return;
        }
        ToolbarFragment fragment;
        switch (categoryTag) {
            case "hidden":
                fragment = new HiddenListFragment();
                break;
            case "lan":
                fragment = new LanOperaController();
                break;
            case "cloud":
                fragment = new CloudOperaController();
                break;
            case "favorite":
                fragment = new FavoritesFragment();
                break;
            default:
                fragment = null;
                break;
        }
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.id, fragment, categoryTag).commit();
        }
    }

    /**
     * The paste bar is seeded with the paths of TaskQueue's current task; handleIntent and
     * RefreshEvent2 events both lead here.
     */
    public void showPasteFragment() {
        if (getSupportFragmentManager().findFragmentByTag("paste") != null) {
            return;
        }
        PasteController pasteController = new PasteController();
        pasteController.setInPasteMode(true);
        pasteController.setSelectedPaths(TaskQueue.getCurrentTask());
        getSupportFragmentManager().beginTransaction().replace(R.id.id, pasteController, "paste").commit();
    }

    public void releaseActionBarHandle() {
        if (actionBarHandle != null) {
            actionBarHandle.finish();
            actionBarHandle = null;
        }
    }

    /**
     * Returns null if onCreate ended early for lack of storage access, since searchEdit is never
     * looked up then.
     */
    public String getSearchText() {
        if (searchEdit != null) {
            return searchEdit.getText().toString();
        }
        return null;
    }

    public int getSortType() {
        return sortType;
    }

    /**
     * This and the typed getters below look only at the content fragment and return null when it
     * is of another kind.
     */
    public List<CloudAccount> getCloudAccounts() {
        if (contentFragment instanceof CloudFragment) {
            return ((CloudFragment) contentFragment).getSelectedItems();
        }
        return null;
    }

    /**
     * Unlike the other forwards, the fallback here is 1, not 0 or null, when neither fragment is a
     * list host.
     */
    @Override
    public int getSelectionCount() {
        if (backFragment instanceof FileListHost) {
            return ((FileListHost) backFragment).getSelectionCount();
        }
        if (contentFragment instanceof FileListHost) {
            return ((FileListHost) contentFragment).getSelectionCount();
        }
        return 1;
    }

    /**
     * Selected apps come from a back AppListFragment first, otherwise from a content ApkFragment.
     */
    public List<AppEntry> getAppEntries() {
        if (backFragment instanceof AppListFragment) {
            return ((AppListFragment) backFragment).getSelectedApps();
        }
        if (contentFragment instanceof ApkFragment) {
            return ((ApkFragment) contentFragment).getSelectedItems3();
        }
        return null;
    }

    public List<FileNode> getFileNodes() {
        if (contentFragment instanceof FavoriteFragment) {
            return ((FavoriteFragment) contentFragment).getSelectedItems();
        }
        return null;
    }

    public List<FileSystem> getDriveList() {
        if (contentFragment instanceof LanFragment) {
            return ((LanFragment) contentFragment).getSelectedServers();
        }
        return null;
    }

    public List<String> getHiddenPaths() {
        if (contentFragment instanceof HiddenListFragment2) {
            return ((HiddenListFragment2) contentFragment).getSelectedItems();
        }
        return null;
    }

    /**
     * The back fragment wins when both are set.
     */
    public Fragment getActiveFragment() {
        if (backFragment != null) {
            return backFragment;
        }
        if (contentFragment != null) {
            return contentFragment;
        }
        return null;
    }

    /**
     * The clear button is visible only while the search text is non-empty, so clearing the text
     * hides it again.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        if (fileChangeListener != null) {
            fileChangeListener.afterTextChanged(editable);
        }
        if (clearButton != null) {
            clearButton.setVisibility(!TextUtils.isEmpty(editable) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public List<BackPressHandler> backPressHandlers() {
        return backPressHandlers;
    }

    /**
     * Stores the value before notifying, so a listener that calls getSortType sees the new value.
     */
    public void setSortType(int type) {
        sortType = type;
        for (IndexListener indexListener : indexListeners) {
            indexListener.onIndexChanged(type);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (fileChangeListener != null) {
            fileChangeListener.beforeTextChanged(s, start, count, after);
        }
    }

    /**
     * The activity is passed both as context and as the password listener that receives
     * onPasswordResult.
     */
    public ZipHelper getZipHelper() {
        if (zipHelper == null) {
            zipHelper = new ZipHelper(this, this);
        }
        return zipHelper;
    }

    /**
     * Returns whether a fragment was found; the removal itself runs after commit returns.
     */
    public boolean removeAppsFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("apps");
        if (fragment == null) {
            return false;
        }
        getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        return true;
    }

    /**
     * Opens the file explorer at the result path unless the activity is already finishing; the
     * helper is released and this activity finished only if the helper still exists.
     */
    @Override
    public void onPasswordResult(String resultPath) {
        if (!isFinishing()) {
            Intent intent = new Intent(this, FileExploreActivity.class);
            intent.putExtra("path", resultPath);
            startActivity(intent);
        }
        if (zipHelper != null) {
            zipHelper.release();
            zipHelper = null;
            finish();
        }
    }

    public boolean removeCommonFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("common");
        if (fragment == null) {
            return false;
        }
        getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        return true;
    }

    /**
     * Same pattern as removeAppsFragment and removeCommonFragment, for any tag.
     */
    public boolean removeFragmentByTag(String tag) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            return false;
        }
        getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        return true;
    }

    public void removeIndexListener(IndexListener listener) {
        indexListeners.remove(listener);
    }

    // The names the control fragment calls these jobs by.
    public void registerControlFragment(IndexListener listener) {
        addIndexListener(listener);
    }

    public void unregisterControlFragment(IndexListener listener) {
        removeIndexListener(listener);
    }

    /** Shows the bottom bar of a category list in select mode (see openCategoryFragment). */
    public void enterSelectMode(String categoryTag) {
        openCategoryFragment(categoryTag);
    }

    /** Takes the bottom bar of a category list away again. */
    public void exitSelectMode(String categoryTag) {
        removeFragmentByTag(categoryTag);
    }

    /** The folder shown, as the paste bar asks for it. */
    public String getCurrentPath() {
        return getTitle2();
    }

    /** The newest back handler (the list in select mode) ends the selection; the controller goes. */
    public void exitSelectMode() {
        // The handler's return value is ignored here, and the common controller is removed either
        // way.
        if (!backPressHandlers.isEmpty()) {
            backPressHandlers.get(backPressHandlers.size() - 1).handleBackPress();
        }
        removeCommonFragment();
    }

    /**
     * Ending the action mode happens first and on every call, whatever the answer;
     * shouldRemoveCommonControl calls this only for that effect.
     */
    @Override
    public boolean isAllSelected() {
        releaseActionBarHandle();
        if (backFragment instanceof FileListHost) {
            return ((FileListHost) backFragment).isAllSelected();
        }
        return contentFragment instanceof FileListHost && ((FileListHost) contentFragment).isAllSelected();
    }

    public void setBackFragment(Fragment fragment) {
        backFragment = fragment;
    }

    public void setContentFragment(Fragment fragment) {
        contentFragment = fragment;
    }

    public void setFileChangeListener(FileChangeListener listener) {
        fileChangeListener = listener;
    }

    /**
     * Added on top of the content in the same container and put on the back stack, so Back pops it
     * and onBackStackChanged runs.
     */
    public void pushBackFragment(Fragment fragment) {
        backFragment = fragment;
        getSupportFragmentManager().beginTransaction().add(R.id.mi, fragment, "back_frag")
                .addToBackStack(null).commit();
    }

    public void setSearchMode(boolean enabled) {
        setSearchModeWithHint(enabled, 0);
    }

    /**
     * Turning search on hides the view with id a4l and shows the toolbar; a hint id of 0 falls
     * back to the default search hint.
     */
    public void setSearchModeWithHint(boolean enabled, int hintStringId) {
        findViewById(R.id.a4l).setVisibility(enabled ? View.GONE : View.VISIBLE);
        toolbar.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (enabled) {
            searchEdit.setHint(hintStringId == 0 ? R.string.s4 : hintStringId);
            searchEdit.addTextChangedListener(this);
            // Focus and the keyboard are requested from the view's message queue, after the
            // toolbar has been made visible.
            searchEdit.post(new Runnable() {
                @Override
                public void run() {
                    searchEdit.removeCallbacks(this);
                    searchEdit.requestFocus();
                    CommonUtils.setKeyboardVisible(searchEdit, true);
                }
            });
        } else {
            // The text is cleared before the watcher is removed, so fileChangeListener still sees
            // the empty text and the clear button is hidden.
            searchEdit.setText("");
            searchEdit.removeTextChangedListener(this);
            CommonUtils.setKeyboardVisible(searchEdit, false);
        }
    }

    @Override
    public String getTitle2() {
        if (backFragment instanceof FileListHost) {
            return ((FileListHost) backFragment).getTitle2();
        }
        if (contentFragment instanceof FileListHost) {
            return ((FileListHost) contentFragment).getTitle2();
        }
        return null;
    }

    /**
     * Results go to the zip helper only while it reports it can submit.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (zipHelper != null && zipHelper.canSubmit()) {
            zipHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Subscribe
    public void onAudioPlayerAttached(AudioPlayerAttachedEvent event) {
        showMusicFragment();
    }

    /**
     * Handlers are iterated from a copy, so a handler may remove itself during handleBackPress.
     * After the reverse, the loop breaks after the first handler, so only the newest one is asked;
     * if it returns true, the back press is consumed.
     */
    @Override
    public void onBackPressed() {
        if (backPressHandlers != null) {
            List<BackPressHandler> backPressHandlers1 = new ArrayList<>(backPressHandlers);
            if (backPressHandlers1.size() > 1) {
                Collections.reverse(backPressHandlers1);
            }
            // Only the most recently added handler is asked.
            for (BackPressHandler handler : backPressHandlers1) {
                if (handler.handleBackPress()) {
                    return;
                }
                break;
            }
        }
        // Reached when no handler consumed the press; search mode is always switched off before
        // the default back handling.
        setSearchMode(false);
        super.onBackPressed();
    }

    /**
     * When a back AppFragment is gone, the media category's title is restored and a
     * RefreshEvent2(2) is posted. With no back fragment, only the title is reset. For other
     * content types nothing changes.
     */
    @Override
    public void onBackStackChanged() {
        if (backFragment instanceof AppFragment) {
            if (!((AppFragment) backFragment).isAlive()) {
                backFragment = null;
                if (contentFragment instanceof AudioFragment) {
                    setTitle(R.string.c0);
                    EventBus.getDefault().post(new RefreshEvent2(2));
                } else if (contentFragment instanceof VideoFragment) {
                    setTitle(R.string.vi);
                    EventBus.getDefault().post(new RefreshEvent2(2));
                } else if (contentFragment instanceof ImageFragment) {
                    setTitle(R.string.j4);
                    EventBus.getDefault().post(new RefreshEvent2(2));
                }
            }
        } else if (backFragment == null) {
            if (contentFragment instanceof AudioFragment) {
                setTitle(R.string.c0);
            } else if (contentFragment instanceof VideoFragment) {
                setTitle(R.string.vi);
            } else if (contentFragment instanceof ImageFragment) {
                setTitle(R.string.j4);
            }
        }
    }

    /**
     * The view registered as R.id.ei behaves like Back; the clear button empties the search text,
     * which runs afterTextChanged.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ei) {
            onBackPressed();
        } else if (v.getId() == R.id.hh) {
            searchEdit.setText(null);
        }
    }

    /**
     * Without storage access, MainActivity is started with this intent as "extra_intent" and
     * nothing else is set up: no views, no EventBus, no back-stack listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!hasStorageAccess()) {
            startActivity(new Intent(this, MainActivity.class)
                    .putExtra("extra_intent", getIntent()));
            finish();
            return;
        }

        setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.hl);

        toolbar = findViewById(R.id.zr);
        findViewById(R.id.ei).setOnClickListener(this);
        clearButton = findViewById(R.id.hh);
        clearButton.setOnClickListener(this);
        searchEdit = findViewById(R.id.ks);

        // On a fresh start the intent picks the content. After recreation the fragment manager
        // restores the fragments, and only the saved action-bar title is reapplied.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        } else if (savedInstanceState.getString("save_title") != null) {
            androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(savedInstanceState.getString("save_title"));
            }
        }
        // Registered after handleIntent, so events posted while the first fragments are created
        // are not received.
        EventBus.getDefault().register(this);
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // Shows the player controller right away if playback is already running.
        if (PlaybackController.getInstance().isPlaying()) {
            showMusicFragment();
        }
    }

    /**
     * Gated on the same check as onCreate's early return, so unregistering happens on the path
     * that registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!hasStorageAccess()) {
            return;
        }
        unregisterEventBus();
        getSupportFragmentManager().removeOnBackStackChangedListener(this);
        if (actionBarHandle != null) {
            actionBarHandle.finish();
        }
        if (zipHelper != null) {
            zipHelper.release();
        }
    }

    /**
     * Only events that ask for the paste bar show it; others are ignored here.
     */
    @Subscribe
    public void onDirectCopyMove(RefreshEvent2 event) {
        if (event.shouldShowPaste()) {
            showPasteFragment();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * After handling Home as Back, the item still goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unregistering when finishing stops events from arriving during teardown; the flag keeps
     * onDestroy from unregistering a second time.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!hasStorageAccess()) {
            return;
        }
        if (isFinishing()) {
            unregisterEventBus();
        }
    }

    /**
     * If the zip helper is still waiting to submit and its dialog is not showing, for example
     * after returning from another activity, the password dialog is shown again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (zipHelper != null && zipHelper.canSubmit() && !zipHelper.isDialogShowing()) {
            zipHelper.showPasswordDialog();
        }
    }

    /**
     * Saved so onCreate can restore the title after recreation, since handleIntent is skipped
     * then.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && actionBar.getTitle() != null) {
            outState.putString("save_title", actionBar.getTitle().toString());
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (fileChangeListener != null) {
            fileChangeListener.onTextChanged(s, start, before, count);
        }
    }

    @Override
    public boolean canRestore() {
        if (backFragment instanceof FileListHost) {
            return ((FileListHost) backFragment).canRestore();
        }
        if (contentFragment instanceof FileListHost) {
            return ((FileListHost) contentFragment).canRestore();
        }
        return false;
    }

    /**
     * The result of isAllSelected is discarded; the call only ends the action mode.
     */
    @Subscribe
    public void shouldRemoveCommonControl(ControllerRemoveEvent event) {
        isAllSelected();
    }

    /**
     * Only one fragment gets the replacement: the back fragment if it is a list host, otherwise
     * the content fragment.
     */
    @Override
    public void replaceItem(FileItem oldItem, FileItem newItem) {
        if (backFragment instanceof FileListHost) {
            ((FileListHost) backFragment).replaceItem(oldItem, newItem);
        } else if (contentFragment instanceof FileListHost) {
            ((FileListHost) contentFragment).replaceItem(oldItem, newItem);
        }
    }

    /**
     * Falls back to null, not an empty list, when neither fragment is a list host.
     */
    @Override
    public List<FileItem> getSelectedItems() {
        if (backFragment instanceof FileListHost) {
            return ((FileListHost) backFragment).getSelectedItems();
        }
        if (contentFragment instanceof FileListHost) {
            return ((FileListHost) contentFragment).getSelectedItems();
        }
        return null;
    }

    /**
     * The layout must contain every view id that onCreate and setSearchModeWithHint look up.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.an;
    }
}
