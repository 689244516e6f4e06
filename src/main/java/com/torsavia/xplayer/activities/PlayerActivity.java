/*
 * Hosts full-screen video playback. When storage access is missing, onCreate starts MainActivity
 * with the launch intent and closes; otherwise it applies theme, locale and layout and calls
 * initPlayer. initPlayer builds the play list from intent paths, the shared PlaylistHolder or the
 * saved bundle, picks the item and start position, and creates a PlayerController through
 * setupPlayer. Key, back, result, configuration and lifecycle events are forwarded to that
 * controller. The resumed and initialized flags let the player resume whichever of onResume and
 * initPlayer comes last.
 */
package com.torsavia.xplayer.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import analytics2.Analytics;

import filemanger.manager.iostudio.manager.MainActivity;
import filemanger.manager.iostudio.manager.MyApplication;

import files.fileexplorer.filemanager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import listener.OnControllerStateListener;

import model.VideoItem;

import playback.DisplaySettings;
import playback.ImageLoader;
import playback.Messages;
import playback.PlayerOptions;
import playback.PlayerSession;

import player.PlayerController;

import playlist.PlaylistHolder;

import app.res.AppInitializer;
import app.util.IntentPathResolver;
import app.util.PermissionUtils;
import app.util.ThemeManager;

public class PlayerActivity extends AppCompatActivity {

    private PlayerController controller;
    /**
     * True from onResume to onPause, and set only when storage access is present. It lets
     * initPlayer resume at once when it runs after onResume, as it can from
     * onRequestPermissionsResult.
     */
    private boolean resumed;
    private Handler handler;
    /**
     * Makes initPlayer run once, and gates the pause and destroy work, which has nothing to
     * release before setup.
     */
    private boolean initialized = false;
    /**
     * The bundle from onCreate, kept for initPlayer, which reads the play list, position and index
     * from it.
     */
    private Bundle savedState;
    /**
     * Milliseconds summed by stopPlayTimer; playStartTime is -1 while the timer is stopped.
     */
    private int playTime = 0;
    private long playStartTime = -1L;

    /**
     * Forces the app's chosen locale into the given configuration and the resources, and does
     * nothing when it already matches. On API 24 and above it also replaces the default
     * LocaleList.
     */
    private void applyLocale(Configuration configuration) {
        Locale locale = MyApplication.getInstance().getLocale();
        if (!configuration.locale.equals(locale)) {
            if (Build.VERSION.SDK_INT >= 24) {
                configuration.setLocale(locale);
                LocaleList localeList = new LocaleList(locale);
                LocaleList.setDefault(localeList);
                configuration.setLocales(localeList);
            } else {
                configuration.setLocale(locale);
            }

            this.getResources().updateConfiguration(configuration, this.getResources().getDisplayMetrics());
        }
    }

    private void afterPlayerSetup() {
    }

    private void onPlayerDestroyed() {
    }

    /**
     * API 30 and above needs all-files access; API 23 to 29 checks the write-storage runtime
     * permission; older releases always pass.
     */
    private boolean hasStoragePermission() {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 30) {
            return Environment.isExternalStorageManager();
        } else {
            return sdk >= 23 ? ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0 : true;
        }
    }

    public void onVideoCompleted() {
    }

    private void afterCreate() {
    }

    private void beforePause() {
    }

    private void beforeResume() {
    }

    public void setKeepScreenOn(boolean keepOn) {
        // Skipped while finishing; otherwise adds or clears the same window flag, since the window
        // can be null.
        if (!this.isFinishing()) {
            Window window = this.getWindow();
            if (window != null) {
                if (keepOn) {
                    window.addFlags(128);
                } else {
                    window.clearFlags(128);
                }

            }
        }
    }

    public void onControllerReady() {
    }

    private void setupPlayer(PlayerOptions options, VideoItem item, ArrayList<VideoItem> list, String playlistKey, int index, int position) {
        PlayerController newController = new PlayerController(this, options);
        // The display mode comes from a stored preference with a default of 0; the chained result
        // is what gets stored and started.
        newController = newController.setTitle(item.title).setLoopEnabled(false).setGesturesEnabled(true).setAutoPlay(true).setDisplayMode(PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).getInt("xuWEdsJa", 0)).setStartPosition(position).setPlaylist(playlistKey, list, index).setDuration(item.duration).setUri(item.getUri()).setPath(item.path);
        this.controller = newController;
        newController.start();
        // The gesture guide is shown until the videoGuide flag is stored. The controller turning
        // active or the first touch removes it and saves the flag.
        if (!PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).getBoolean("videoGuide", false)) {
            final ViewGroup container = (ViewGroup) findViewById(R.id.d9);
            LayoutInflater inflater = LayoutInflater.from(this);
            final View guide = inflater.inflate(R.layout.dd, container, false);
            ImageLoader.load((ImageView) guide.findViewById(R.id.nr), R.drawable.h6);
            ImageLoader.load((ImageView) guide.findViewById(R.id.ns), R.drawable.h7);
            ImageLoader.load((ImageView) guide.findViewById(R.id.nt), R.drawable.h8);
            container.addView(guide);
            this.controller.setOnControllerStateListener(new OnControllerStateListener() {
                @Override
                public void onStateChanged(boolean active) {
                    // Once hidden, the other dismissal path does nothing.
                    if (active && guide.getVisibility() == View.VISIBLE) {
                        guide.setVisibility(View.GONE);
                        container.removeView(guide);
                        PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).edit().putBoolean("videoGuide", true).apply();
                    }
                }
            });
            guide.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    if (guide.getVisibility() == View.VISIBLE) {
                        guide.setVisibility(View.GONE);
                        container.removeView(guide);
                        PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).edit().putBoolean("videoGuide", true).apply();
                    }

                    // Returning false leaves the touch unconsumed.
                    return false;
                }
            });
        }
    }

    private void initPlayer() {
        if (this.initialized) {
            return;
        }
        this.initialized = true;
        this.setKeepScreenOn(true);
        // Checks three sources in turn. Paths resolved from the intent are used first, starting at
        // index 0. Otherwise the shared PlaylistHolder is used with the key and index extras, and
        // if it is empty, the list saved by onSaveInstanceState is read and copied back into the
        // holder.
        ArrayList<VideoItem> list = null;
        String playlistKey = null;
        int index = -1;
        if (this.getIntent() != null) {
            ArrayList<String> paths = new IntentPathResolver(this.getIntent()).setPageType(IntentPathResolver.PageType.PAGE_VIDEO).resolvePaths(this);
            if (paths != null && !paths.isEmpty()) {
                list = new ArrayList<>();
                for (String path : paths) {
                    VideoItem item = new VideoItem();
                    item.path = path;
                    item.title = (new File(path)).getName();
                    list.add(item);
                }
                index = 0;
            } else {
                list = PlaylistHolder.getInstance().getList();
                playlistKey = this.getIntent().getStringExtra("nfm4Tugj");
                index = this.getIntent().getIntExtra("usk31vfX", -1);
                if (list.size() == 0) {
                    Bundle state = this.savedState;
                    if (state != null) {
                        list = state.getParcelableArrayList("key_play_list");
                        if (list != null) {
                            PlaylistHolder.getInstance().addAll(list);
                        }
                    }
                }
            }
        }

        if (list != null && !list.isEmpty()) {
            // An out-of-range index falls back to 0: index 7 on a 3-item list plays the first
            // item.
            if (index < 0 || index >= list.size()) {
                index = 0;
            }

            VideoItem item = list.get(index);
            // Taken before any saved index is applied. The play-from-start prompt appears only
            // when nothing was restored, so this path always belongs to the item being played.
            final String path = item.path;
            int position = (int) item.lastPosition;
            PlayerOptions options = new PlayerOptions(this);
            options.load();
            options.apply();
            boolean restored;
            // A saved position takes priority over the item's last position, and a saved index in
            // range switches the item.
            if (this.savedState != null && this.savedState.containsKey("jfkvof1")) {
                position = this.savedState.getInt("jfkvof1", position);
                int savedIndex = this.savedState.getInt("jfkonkf2", -1);
                if (savedIndex >= 0 && savedIndex < list.size()) {
                    index = savedIndex;
                    item = list.get(index);
                }

                restored = true;
            } else {
                restored = false;
            }

            // Clamping to 0 also suppresses the resume prompt.
            if (position < 0) {
                position = 0;
            }

            this.setupPlayer(options, item, list, playlistKey, index, position);
            // A restart offer appears only on a fresh launch with a stored position, for example
            // lastPosition 45000 and no saved bundle.
            if (position > 0 && !restored) {
                Messages.showWithAction(this.controller.getRootView(), R.string.r8, this.getString(R.string.th), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (controller != null) {
                            controller.playFromStart(path);
                        }

                    }
                });
            }

            this.afterPlayerSetup();
            // Handles the case where onResume already ran and returned early before setup.
            if (this.resumed) {
                this.resumePlayer();
            }

            // onPause removes every callback and message posted to this handler.
            this.handler = new Handler(Looper.getMainLooper());
        } else {
            // With no playable list, including a null intent, the activity closes and shows a
            // message.
            this.finish();
            Messages.show(R.string.t4);
        }
    }

    /**
     * Reapplies display settings, attaches the session, then resumes the controller; with no
     * controller the activity finishes.
     */
    private void resumePlayer() {
        this.beforeResume();
        DisplaySettings.applyBrightness(this, Integer.MIN_VALUE);
        DisplaySettings.applyVolume(this, Integer.MIN_VALUE);
        PlayerController current = this.controller;
        if (current != null) {
            PlayerSession.of(current).attach(this);
            this.controller.onResume();
        } else {
            this.finish();
        }
    }

    public void startPlayTimer() {
        // Does nothing if the timer is already running, so the original start time is kept.
        if (this.playStartTime == -1L) {
            this.playStartTime = System.currentTimeMillis();
        }
    }

    public void stopPlayTimer() {
        if (this.playStartTime != -1L) {
            // Adds the elapsed time: a start at 10000 and a stop at 13500 add 3500.
            this.playTime = (int) (this.playTime + (System.currentTimeMillis() - this.playStartTime));
            this.playStartTime = -1L;
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (this.controller != null) {
            this.controller.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onBackPressed() {
        // The controller gets the first chance at back; finish runs only when it declines or is
        // absent.
        if (this.controller == null || !this.controller.onBackPressed()) {
            this.finish();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // Runs before super so the incoming configuration already carries the app locale.
        this.applyLocale(configuration);
        super.onConfigurationChanged(configuration);
        if (this.controller != null) {
            this.controller.onConfigurationChanged(configuration);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!this.hasStoragePermission()) {
            this.startActivity((new Intent(this, MainActivity.class)).putExtra("extra_intent", this.getIntent()));
            this.finish();
        } else {
            AppInitializer.initForActivity(this);
            // Stored before initPlayer, which reads it.
            this.savedState = savedInstanceState;
            // Theme and locale are set before setContentView so the layout is inflated with them.
            this.setTheme(ThemeManager.getCurrentStyle());
            this.applyLocale(this.getResources().getConfiguration());
            this.setContentView(R.layout.ho);
            if (Build.VERSION.SDK_INT >= 28) {
                this.getWindow().getAttributes().layoutInDisplayCutoutMode = 1;
            }

            this.initPlayer();
            this.afterCreate();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both guards skip teardown when setup never happened.
        if (!this.hasStoragePermission()) {
            return;
        }

        if (!this.initialized) {
            return;
        }

        this.playTime = 0;
        this.onPlayerDestroyed();
        if (this.controller != null) {
            this.controller.onDestroy();
        }

        PlaylistHolder.getInstance().clear();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return this.controller != null && this.controller.onKeyDown(keyCode, event) ? true : super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!this.hasStoragePermission()) {
            return;
        }

        // Cleared before the initialized check, so a later initPlayer will not resume a paused
        // activity.
        this.resumed = false;
        if (!this.initialized) {
            return;
        }

        this.beforePause();
        // When finishing, the orientation request is reset and the shared play list is emptied.
        if (this.isFinishing()) {
            this.setRequestedOrientation(-1);
            PlaylistHolder.getInstance().clear();
        }

        // Session state is saved, then released, before the controller pauses.
        PlayerSession.save(this, this.controller);
        PlayerSession.release(this.controller);
        if (this.controller != null) {
            this.controller.onPause();
        }

        this.stopPlayTimer();
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages((Object) null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read. A value of 0 starts the player; when no rationale should
        // be shown, the app settings open; otherwise the activity finishes.
        if (grantResults[0] == 0) {
            this.initPlayer();
        } else if (Build.VERSION.SDK_INT >= 23 && !this.shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")) {
            PermissionUtils.openAppSettings(this.getPackageName(), this);
        } else {
            this.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tracked before the permission check, so the screen is recorded even without storage
        // access.
        Analytics.trackScreen("VideoPlayPage");
        if (!this.hasStoragePermission()) {
            return;
        }

        this.resumed = true;
        if (!this.initialized) {
            return;
        }

        this.resumePlayer();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list is stored only with 1 to 400 items. With 401 nothing is saved, so a restore
        // that finds the holder empty gets no list and finishes.
        if (PlaylistHolder.getInstance().getList().size() > 0 && PlaylistHolder.getInstance().getList().size() <= 400) {
            outState.putParcelableArrayList("key_play_list", PlaylistHolder.getInstance().getList());
        }

        if (this.controller != null) {
            // The controller adds its own state after the play list.
            this.controller.onSaveInstanceState(outState);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.trackPageView("PlayPage");
    }
}
