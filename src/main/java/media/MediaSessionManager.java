/*
 * Keeps one process-wide MediaSessionCompat for audio playback; activate creates it lazily and
 * release tears it down. Its callback sends transport commands (play, pause, skip, stop, seek)
 * straight to PlaybackController. updatePlaybackState reads the controller's path, state, position
 * and duration and publishes them to the session. Before activate and after release,
 * updatePlaybackState does nothing, so activate must come first.
 */
package media;

import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.io.File;

import player.PlaybackController;

/**
 * The one media session of the audio player: media keys, headsets and the lock screen reach the
 * PlaybackController through it, and it mirrors the controller's state for them.
 */
public class MediaSessionManager {

    private static MediaSessionManager instance;

    private final Context context;
    private MediaSessionCompat session;

    private MediaSessionManager(Context context) {
        // Keeping the application context stops the singleton from holding on to an activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized MediaSessionManager getInstance(Context context) {
        // Only the first caller's context is kept; later calls ignore theirs.
        if (instance == null) {
            instance = new MediaSessionManager(context);
        }
        return instance;
    }

    public MediaSessionCompat getSession() {
        return session;
    }

    /** Creates the session when there is none and makes it active. */
    public void activate() {
        // A repeated activate reuses the session and its callback and only reactivates it.
        if (session == null) {
            session = new MediaSessionCompat(context, "AudioService");
            session.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public void onPlay() {
                    // The controller is looked up on each command instead of once when the
                    // callback is built.
                    PlaybackController.getInstance().play();
                }

                @Override
                public void onPause() {
                    PlaybackController.getInstance().pause();
                }

                @Override
                public void onSkipToNext() {
                    PlaybackController.getInstance().playNext();
                }

                @Override
                public void onSkipToPrevious() {
                    PlaybackController.getInstance().playPrevious();
                }

                @Override
                public void onStop() {
                    PlaybackController.getInstance().stop();
                }

                @Override
                public void onSeekTo(long pos) {
                    PlaybackController.getInstance().seekTo(pos);
                }
            });
        }
        session.setActive(true);
        // State is published right away, so the system sees the current state as soon as the
        // session turns active.
        updatePlaybackState();
    }

    /** Publishes the controller's state, position and current title to the session. */
    public void updatePlaybackState() {
        if (session == null) {
            return;
        }
        PlaybackController controller = PlaybackController.getInstance();
        String path = controller.getCurrentPath();
        int state;
        // The order matters: no path means stopped, and loading is checked before playing, so a
        // track that is still loading shows as buffering.
        if (path == null) {
            state = PlaybackStateCompat.STATE_STOPPED;
        } else if (controller.isLoading()) {
            state = PlaybackStateCompat.STATE_BUFFERING;
        } else if (controller.isPlaying()) {
            state = PlaybackStateCompat.STATE_PLAYING;
        } else {
            state = PlaybackStateCompat.STATE_PAUSED;
        }
        // Every action is advertised in every state. The speed is 1 only while playing, so the
        // system advances the shown position only then.
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_SEEK_TO)
                .setState(state, controller.getCurrentPosition(), state == PlaybackStateCompat.STATE_PLAYING ? 1f : 0f)
                .build());
        // Metadata is replaced only when there is a track, so after stop the session keeps the
        // last title.
        if (path != null) {
            // The title is the bare file name; for example, /music/a.mp3 gives a.mp3.
            session.setMetadata(new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, new File(path).getName())
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, controller.getDuration())
                    .build());
        }
    }

    /** Deactivates and drops the session; the next activate() creates a new one. */
    public void release() {
        if (session != null) {
            session.setActive(false);
            session.release();
            // Clearing the field also turns updatePlaybackState into a no-op until the next
            // activate.
            session = null;
        }
    }
}
