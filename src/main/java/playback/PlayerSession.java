/*
 * Keeps at most one PlayerSession per video controller in a static weak map and hands it out
 * through of(). attach() creates the media session on its first call and turns it on. Its play and
 * pause callbacks drive the controller and then report the new playback state. release() removes
 * the entry, turns the session off and frees it. After that, of() builds a fresh object.
 */
package playback;

import android.app.Activity;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.util.WeakHashMap;

import player.PlayerController;

/**
 * The media session of a video controller while its screen is in front: media keys and headsets
 * play and pause the video. save() keeps the position in the playlist item.
 */
public class PlayerSession {

    /**
     * Weak keys let an entry vanish once its controller is no longer referenced elsewhere, even if
     * release() was never called.
     */
    private static final WeakHashMap<PlayerController, PlayerSession> sessions = new WeakHashMap<>();

    private final PlayerController controller;
    private MediaSessionCompat session;

    private PlayerSession(PlayerController controller) {
        this.controller = controller;
    }

    public static PlayerSession of(PlayerController controller) {
        PlayerSession session = sessions.get(controller);
        if (session == null) {
            session = new PlayerSession(controller);
            sessions.put(controller, session);
        }
        return session;
    }

    /**
     * Only the first call builds the session and its callbacks. Later calls just turn the existing
     * session back on.
     */
    public void attach(Activity activity) {
        if (session == null) {
            session = new MediaSessionCompat(activity, "PlayerActivity");
            session.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public void onPlay() {
                    controller.play();
                    updateState(PlaybackStateCompat.STATE_PLAYING);
                }

                @Override
                public void onPause() {
                    controller.pause();
                    updateState(PlaybackStateCompat.STATE_PAUSED);
                }
            });
            // The first reported state is playing, at the controller's position when the session
            // is built, with rate 1.
            session.setPlaybackState(new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                            | PlaybackStateCompat.ACTION_PLAY_PAUSE)
                    .setState(PlaybackStateCompat.STATE_PLAYING, controller.getCurrentPosition(), 1f)
                    .build());
        }
        session.setActive(true);
    }

    /**
     * Does nothing once release() has cleared the session.
     */
    private void updateState(int state) {
        if (session != null) {
            session.setPlaybackState(new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                            | PlaybackStateCompat.ACTION_PLAY_PAUSE)
                    .setState(state, controller.getCurrentPosition(), 1f)
                    .build());
        }
    }

    /** Stores the current position in the playing item, so a restored screen goes on from it. */
    public static void save(Activity activity, PlayerController controller) {
        if (controller != null) {
            controller.savePosition();
        }
    }

    public static void release(PlayerController controller) {
        // A null controller, or one never passed to of(), leaves nothing to free.
        PlayerSession session = controller == null ? null : sessions.remove(controller);
        if (session != null && session.session != null) {
            session.session.setActive(false);
            session.session.release();
            session.session = null;
        }
    }
}
