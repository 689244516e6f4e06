/*
 * Drives one video screen. Chained setters configure the title, source, playlist, start position
 * and options, and they must come before start(). start() adds a VideoView with media controls to
 * the container, wires the prepared, completion and error callbacks, and opens the current source.
 * A finished video leads to playNext(), which opens another playlist item, restarts, or closes the
 * screen. play() and pause() flip an active flag that is reported to the state listener only when
 * it changes. The lifecycle hooks keep the position across pause and resume and save it into the
 * playlist item or the saved state.
 */
package player;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import java.util.ArrayList;

import files.fileexplorer.filemanager.R;
import listener.OnControllerStateListener;
import model.VideoItem;
import playback.Messages;
import playback.PlayerOptions;

/**
 * Plays the videos of a playlist in the player screen's container with the system's VideoView and
 * media controls. At the end of a video the next one starts (the first again when looping); after
 * the last one the screen closes.
 */
public class PlayerController {

    private final Activity activity;
    private final PlayerOptions options;
    private final ViewGroup rootView;
    /**
     * Null until start(). Every public control checks it, so calls made earlier do nothing.
     */
    private VideoView videoView;
    private OnControllerStateListener stateListener;
    private String title;
    private String path;
    private Uri uri;
    private String playlistKey;
    private ArrayList<VideoItem> playlist;
    /**
     * Position in the playlist. savePosition() writes only when it is within the list's bounds.
     */
    private int index;
    /**
     * Milliseconds to seek to once prepared. Zero or less starts at the beginning, and each
     * playlist item opened resets it to 0.
     */
    private int startPosition;
    private int displayMode;
    /**
     * Zero or less means unknown, and it is then taken from the media when it is prepared.
     */
    private long duration;
    private boolean loopEnabled;
    private boolean gesturesEnabled;
    private boolean autoPlay;
    /**
     * Last state sent to the state listener, so repeated play or pause calls report nothing new.
     */
    private boolean active;
    /**
     * -1 means no position is waiting. onPause() sets it and onResume() consumes it.
     */
    private int pausedPosition = -1;

    public PlayerController(Activity activity, PlayerOptions options) {
        this.activity = activity;
        this.options = options;
        // The container the video view is added to in start().
        this.rootView = activity.findViewById(R.id.d9);
    }

    public PlayerController setTitle(String title) {
        this.title = title;
        return this;
    }

    public PlayerController setLoopEnabled(boolean loopEnabled) {
        this.loopEnabled = loopEnabled;
        return this;
    }

    public PlayerController setGesturesEnabled(boolean gesturesEnabled) {
        this.gesturesEnabled = gesturesEnabled;
        return this;
    }

    public PlayerController setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        return this;
    }

    /** 0 fits the video into the screen; any other mode stretches it over the whole screen. */
    public PlayerController setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
        return this;
    }

    public PlayerController setStartPosition(int startPosition) {
        this.startPosition = startPosition;
        return this;
    }

    public PlayerController setPlaylist(String playlistKey, ArrayList<VideoItem> playlist, int index) {
        this.playlistKey = playlistKey;
        // The list is kept as given, and savePosition() writes into its items.
        this.playlist = playlist;
        this.index = index;
        return this;
    }

    public PlayerController setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public PlayerController setUri(Uri uri) {
        this.uri = uri;
        return this;
    }

    public PlayerController setPath(String path) {
        this.path = path;
        return this;
    }

    public void setOnControllerStateListener(OnControllerStateListener listener) {
        this.stateListener = listener;
    }

    public View getRootView() {
        return rootView;
    }

    /** Puts the video view into the screen and opens the current video. */
    public void start() {
        videoView = new VideoView(activity);
        // Mode 0 keeps the video's own size, centered. Any other mode makes the view fill the
        // container.
        FrameLayout.LayoutParams params = displayMode == 0
                ? new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
                : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Index 0 puts the video first among the container's children, so later children draw over
        // it.
        rootView.addView(videoView, 0, params);
        MediaController mediaController = new MediaController(activity);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        // Runs for each video opened. Duration is filled only when unknown, and playback starts by
        // itself only with autoPlay.
        videoView.setOnPreparedListener(mp -> {
            if (duration <= 0) {
                duration = mp.getDuration();
            }
            if (startPosition > 0) {
                videoView.seekTo(startPosition);
            }
            if (autoPlay) {
                play();
            }
        });
        videoView.setOnCompletionListener(mp -> playNext());
        // Returning true marks the error as handled, so VideoView neither shows its own dialog nor
        // calls the completion listener.
        videoView.setOnErrorListener((mp, what, extra) -> {
            setActive(false);
            Messages.show(R.string.t4);
            return true;
        });
        open();
    }

    private void open() {
        activity.setTitle(title);
        // An explicit Uri wins; otherwise the path is parsed as one.
        videoView.setVideoURI(uri != null ? uri : Uri.parse(path));
    }

    private void playNext() {
        // Example with a playlist of 3: at index 1 it opens index 2. At index 2 it opens index 0
        // when looping, or else closes the screen. Without a playlist, looping replays the same
        // video.
        setActive(false);
        if (playlist != null && index + 1 < playlist.size()) {
            openItem(index + 1, 0);
        } else if (loopEnabled && playlist != null && !playlist.isEmpty()) {
            openItem(0, 0);
        } else if (loopEnabled) {
            videoView.seekTo(0);
            play();
        } else {
            activity.finish();
        }
    }

    /**
     * Copies the item's fields over the current ones before opening, so the prepared callback uses
     * the new duration and start position.
     */
    private void openItem(int newIndex, int position) {
        VideoItem item = playlist.get(newIndex);
        index = newIndex;
        title = item.title;
        path = item.path;
        uri = item.getUri();
        duration = item.duration;
        startPosition = position;
        open();
    }

    /** Starts the video of this path again from its beginning. */
    public void playFromStart(String path) {
        // Ignored unless the path is the one currently open.
        if (videoView != null && path != null && path.equals(this.path)) {
            videoView.seekTo(0);
            play();
        }
    }

    public void play() {
        // The active flag turns on even if VideoView has not prepared yet.
        if (videoView != null) {
            videoView.start();
            setActive(true);
        }
    }

    public void pause() {
        if (videoView != null) {
            videoView.pause();
            setActive(false);
        }
    }

    public long getCurrentPosition() {
        return videoView == null ? 0 : videoView.getCurrentPosition();
    }

    /** Writes the current position into the playing playlist item. */
    public void savePosition() {
        // The position lands in the shared item, where the screen that passed the playlist can
        // read it.
        if (playlist != null && index >= 0 && index < playlist.size()) {
            playlist.get(index).lastPosition = getCurrentPosition();
        }
    }

    private void setActive(boolean active) {
        // The listener hears only real changes.
        if (this.active != active) {
            this.active = active;
            if (stateListener != null) {
                stateListener.onStateChanged(active);
            }
        }
    }

    public void onResume() {
        // Only a position recorded by onPause() is restored. Playback restarts only with autoPlay;
        // otherwise the video stays paused at that point.
        if (videoView != null && pausedPosition >= 0) {
            videoView.seekTo(pausedPosition);
            pausedPosition = -1;
            if (autoPlay) {
                play();
            }
        }
    }

    public void onPause() {
        if (videoView != null) {
            // The position is read before pausing so it can be restored on resume.
            pausedPosition = videoView.getCurrentPosition();
            pause();
        }
    }

    public void onDestroy() {
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        // Saves the position, narrowed to int, together with the playlist index.
        outState.putInt("jfkvof1", (int) getCurrentPosition());
        outState.putInt("jfkonkf2", index);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onConfigurationChanged(Configuration configuration) {
    }

    /** Nothing of the controller takes the back key: the screen closes. */
    public boolean onBackPressed() {
        return false;
    }

    /** The space key and the media play/pause key toggle playback. */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only these two keys are consumed; every other key is left to the screen.
        if (videoView != null && (keyCode == KeyEvent.KEYCODE_SPACE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)) {
            if (videoView.isPlaying()) {
                pause();
            } else {
                play();
            }
            return true;
        }
        return false;
    }
}
