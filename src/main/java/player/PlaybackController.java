/*
 * Runs audio through a lazily created singleton. playPath() releases the previous MediaPlayer,
 * starts a new one preparing asynchronously and makes sure the audio service is running. The
 * prepared callback then starts playback. The loading and prepared flags gate every query and
 * control, so calls made before preparation return 0 or do nothing. Two listener lists are
 * notified: PlaybackListener objects hear track, state, stop and release changes. Untyped playback
 * listeners are dispatched by the interfaces they implement. Next and previous items come from
 * PlayerManager's playlist, chosen by the play mode.
 */
package player;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.func.video.PlayModeManager;
import filemanger.manager.iostudio.manager.func.video.PlaybackCallbacks;
import filemanger.manager.iostudio.manager.func.video.audio.AudioService;

/**
 * Plays one audio file at a time with MediaPlayer, keeps AudioService (notification, media
 * session) running while something is loaded, and tells the listeners about every change.
 */
public class PlaybackController implements PlaybackCallbacks {

    /**
     * Ten seconds, used by skipForward.
     */
    private static final long SKIP_MS = 10_000L;

    /**
     * Created on first use inside the synchronized getInstance(). instance() is only another way
     * to reach it.
     */
    private static PlaybackController instance;

    private final List<PlaybackListener> listeners = new ArrayList<>();
    /**
     * Holds objects of any type. Completion, auto-advance and error events reach only those
     * implementing the matching interface.
     */
    private final List<Object> playbackListeners = new ArrayList<>();
    private final PlayModeManager playModeManager = new PlayModeManager();

    /**
     * Null when nothing is loaded. A new player replaces the old one on every playPath().
     */
    private MediaPlayer player;
    private String currentPath;
    /**
     * True from playPath() until the prepared callback or an error, and cleared by release().
     */
    private boolean loading;
    /**
     * True only from the prepared callback until the player is released or fails. Every
     * MediaPlayer query and control here checks it, because those calls need a prepared player.
     */
    private boolean prepared;
    /**
     * While either service is set, ensureService() starts nothing. release() stops audioService if
     * it is set, otherwise foregroundService.
     */
    private Service audioService;
    private Service foregroundService;

    public static synchronized PlaybackController getInstance() {
        if (instance == null) {
            instance = new PlaybackController();
        }
        return instance;
    }

    public static PlaybackController instance() {
        return getInstance();
    }

    public void setAudioService(Service service) {
        audioService = service;
    }

    public void setForegroundService(Service service) {
        foregroundService = service;
    }

    public void addListener(PlaybackListener listener) {
        // Null and already registered listeners are ignored, so each one is notified once per
        // event.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(PlaybackListener listener) {
        listeners.remove(listener);
    }

    /**
     * A listener for completion, errors, auto-advance and play-mode changes (whichever of these
     * interfaces it implements).
     */
    public void addPlaybackListener(Object listener) {
        // A listener that also implements PlayModeListener is registered with the play mode
        // manager as well, and removePlaybackListener undoes both.
        if (listener != null && !playbackListeners.contains(listener)) {
            playbackListeners.add(listener);
            if (listener instanceof PlayModeManager.PlayModeListener) {
                playModeManager.addListener((PlayModeManager.PlayModeListener) listener);
            }
        }
    }

    public void removePlaybackListener(Object listener) {
        playbackListeners.remove(listener);
        if (listener instanceof PlayModeManager.PlayModeListener) {
            playModeManager.removeListener((PlayModeManager.PlayModeListener) listener);
        }
    }

    public PlayModeManager.PlayMode getPlayMode() {
        return playModeManager.getMode();
    }

    public PlayModeManager getPlayModeManager() {
        return playModeManager;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    /** The path the playlist position points at. */
    public String getSourcePath() {
        // This is the playlist position, which can differ from currentPath; play() uses it only
        // when no file is loaded.
        app.storage.FileItem item = PlayerManager.getInstance().getCurrentItem();
        return item == null ? null : item.getPath();
    }

    /** The path of the audio being played, for its cover. */
    public String getCurrentAudio() {
        return currentPath;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isPlaying() {
        // Reports false while loading, after an error and after release.
        return player != null && prepared && player.isPlaying();
    }

    /**
     * 0 until the file is prepared.
     */
    public long getDuration() {
        return player != null && prepared ? player.getDuration() : 0L;
    }

    public long getCurrentPosition() {
        return player != null && prepared ? player.getCurrentPosition() : 0L;
    }

    /** Loads the file and starts it once prepared; starts AudioService when it is not running. */
    public void playPath(String path) {
        if (path == null) {
            return;
        }
        // Computed before currentPath is replaced. Replaying the same path fires only
        // onTrackChanged; a new path fires onQueueChanged first.
        boolean changed = !path.equals(currentPath);
        // The old player is released before the new one is created, so only one MediaPlayer is
        // held at a time.
        releasePlayer();
        currentPath = path;
        loading = true;
        prepared = false;
        ensureService();
        MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        // A player replaced by a later playPath() may still finish preparing. This check keeps it
        // from starting or flipping the flags.
        mp.setOnPreparedListener(p -> {
            if (p != player) {
                return;
            }
            loading = false;
            prepared = true;
            p.start();
            notifyPlayState();
        });
        mp.setOnCompletionListener(p -> onPlayerCompleted());
        mp.setOnErrorListener((p, what, extra) -> onPlayerError(what, extra));
        // If setting the source fails, for example because the path cannot be opened, it is
        // handled like a player error: loading is cleared and the error listeners are told. The
        // track notifications below still run.
        try {
            mp.setDataSource(path);
            mp.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            onPlayerError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
        // These run right away, before preparation ends, so listeners see isLoading() true and
        // isPlaying() false.
        if (changed) {
            for (PlaybackListener l : new ArrayList<>(listeners)) {
                l.onQueueChanged();
            }
        }
        for (PlaybackListener l : new ArrayList<>(listeners)) {
            l.onTrackChanged();
        }
    }

    /**
     * Starts the service only while neither service has been set. A failed start is only logged,
     * and the attach event is posted either way.
     */
    private void ensureService() {
        if (audioService != null || foregroundService != null) {
            return;
        }
        Context context = MyApplication.requireApp();
        try {
            ContextCompat.startForegroundService(context, new Intent(context, AudioService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Screens that were created before playback add their mini player on this event.
        org.greenrobot.eventbus.EventBus.getDefault().post(new event.AudioPlayerAttachedEvent());
    }

    /**
     * Every completion listener runs before any auto-advance listener, and the play-state update
     * comes last.
     */
    private void onPlayerCompleted() {
        for (Object l : new ArrayList<>(playbackListeners)) {
            if (l instanceof CompletionListener) {
                ((CompletionListener) l).onCompleted(this);
            }
        }
        for (Object l : new ArrayList<>(playbackListeners)) {
            if (l instanceof AutoAdvanceListener) {
                ((AutoAdvanceListener) l).onAutoAdvance(this);
            }
        }
        notifyPlayState();
    }

    /**
     * Every error listener is called, since the results are OR-ed without stopping early.
     * MediaPlayer skips its completion callback only when the combined result is true.
     */
    private boolean onPlayerError(int what, int extra) {
        loading = false;
        prepared = false;
        boolean handled = false;
        for (Object l : new ArrayList<>(playbackListeners)) {
            if (l instanceof ErrorListener) {
                handled |= ((ErrorListener) l).onError(this, what, extra);
            }
        }
        notifyPlayState();
        return handled;
    }

    private void notifyPlayState() {
        for (PlaybackListener l : new ArrayList<>(listeners)) {
            l.onPlayStateChanged();
        }
    }

    /** Resumes a paused file, or loads the current playlist item. */
    public void play() {
        // A prepared player is resumed in place. If it is already playing, nothing happens and no
        // event fires.
        if (player != null && prepared) {
            if (!player.isPlaying()) {
                player.start();
                notifyPlayState();
            }
            return;
        }
        // The loaded path wins over the playlist position. The loading check stops a second call
        // from restarting a preparation that is still running.
        String path = currentPath != null ? currentPath : getSourcePath();
        if (path != null && !loading) {
            playPath(path);
        }
    }

    public void pause() {
        if (player != null && prepared && player.isPlaying()) {
            player.pause();
            notifyPlayState();
        }
    }

    public void seekTo(long positionMs) {
        // Ignored until prepared. The position is narrowed to int for MediaPlayer.
        if (player != null && prepared) {
            player.seekTo((int) positionMs);
        }
    }

    public void skipForward() {
        if (player != null && prepared) {
            // Clamped to the end: at 55,000 ms of a 60,000 ms file it seeks to min(65,000, 60,000)
            // = 60,000.
            seekTo(Math.min(getCurrentPosition() + SKIP_MS, getDuration()));
        }
    }

    /** Next item by the play mode; shuffle picks at random, loop-all wraps to the start. */
    public void playNext() {
        PlayerManager manager = PlayerManager.getInstance();
        app.storage.FileItem item;
        PlayModeManager.PlayMode mode = getPlayMode();
        // Shuffle ignores the position. Loop-all at the end resets the position to 0 and plays the
        // first item. Any other case takes getNextItem(), and nothing plays when it returns null.
        if (mode == PlayModeManager.PlayMode.SHUFFLE) {
            item = manager.getRandomItem();
        } else if (mode == PlayModeManager.PlayMode.LOOP_ALL && manager.isAtEnd()) {
            manager.setPosition(0);
            item = manager.getItemAt(0);
        } else {
            item = manager.getNextItem();
        }
        if (item != null) {
            playPath(item.getPath());
        }
    }

    /**
     * Nothing plays when PlayerManager has no previous item.
     */
    public void playPrevious() {
        app.storage.FileItem item = PlayerManager.getInstance().getPreviousItem();
        if (item != null) {
            playPath(item.getPath());
        }
    }

    /**
     * The player and currentPath are kept, so play() resumes from the start of the same file.
     * onStopped fires even when nothing is loaded.
     */
    public void stop() {
        if (player != null && prepared) {
            player.pause();
            player.seekTo(0);
        }
        for (PlaybackListener l : new ArrayList<>(listeners)) {
            l.onStopped();
        }
    }

    /** Drops the player and the current file; AudioService is told to stop. */
    public void release() {
        // With currentPath cleared, a later play() loads the playlist item from getSourcePath()
        // instead.
        releasePlayer();
        currentPath = null;
        loading = false;
        for (PlaybackListener l : new ArrayList<>(listeners)) {
            l.onReleased();
        }
        Service service = audioService != null ? audioService : foregroundService;
        if (service != null) {
            service.stopSelf();
        }
    }

    /** Stops and drops the loaded file. */
    public void reset() {
        // Listeners get onStopped and then onReleased.
        stop();
        release();
    }

    /** Tells the listeners the play state that a stop or reset left. */
    public void apply() {
        // stop() and release() do not send onPlayStateChanged, so callers send it through this
        // method.
        notifyPlayState();
    }

    /**
     * The field is cleared before the release, so queries made meanwhile see no player. A failing
     * release is logged and ignored.
     */
    private void releasePlayer() {
        if (player != null) {
            MediaPlayer old = player;
            player = null;
            prepared = false;
            try {
                old.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
