/*
 * Turns the broadcast actions sent by the media notification's buttons into commands on
 * PlaybackController. For next and previous it chooses the item from PlayerManager according to
 * the current play mode. Actions that match no case are ignored.
 */
package filemanger.manager.iostudio.manager.func.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.storage.FileItem;

import player.PlaybackController;
import player.PlayerManager;

public class RemoteMediaControlReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // These action strings are the same ones AudioService's NotificationActions puts on its
        // pending intents: play/pause, next, previous and close.
        switch (intent.getAction()) {
            case "VBNNBVB": {
                // next
                playNextTrack();
                break;
            }
            case "JPFJFE": {
                // play/pause
                togglePlayPause();
                break;
            }
            case "WEXCFVXV": {
                skipForward();
                break;
            }
            case "PLGJR": {
                playPreviousTrack();
                break;
            }
            case "JKHJK": {
                closePlayer();
                break;
            }
        }

    }

    /**
     * Stops playback first, then releases the player.
     */
    private void closePlayer() {
        PlaybackController.getInstance().stop();
        PlaybackController.getInstance().release();
    }

    private void skipForward() {
        PlaybackController.getInstance().skipForward();
    }

    /**
     * A manual next follows the mode. In LOOP_ALL at the end of the list it wraps to item 0 and
     * resets the position, and in SHUFFLE it picks a random item. LOOP_ONE and ORDER both move to
     * the next item, so repeat-one does not hold here. A null item leaves playback unchanged.
     */
    private void playNextTrack() {
        FileItem item;
        PlayModeManager.PlayMode mode = PlaybackController.getInstance().getPlayMode();
        if (mode == PlayModeManager.PlayMode.LOOP_ALL) {
            if (PlayerManager.getInstance().isAtEnd()) {
                item = PlayerManager.getInstance().getItemAt(0);
                PlayerManager.getInstance().setPosition(0);
            } else {
                item = PlayerManager.getInstance().getNextItem();
            }
        } else if (mode == PlayModeManager.PlayMode.SHUFFLE) {
            item = PlayerManager.getInstance().getRandomItem();
        } else {
            item = PlayerManager.getInstance().getNextItem();
        }
        if (item == null) return;
        PlaybackController.getInstance().playPath(item.getPath());
    }

    /**
     * Flips between pause and play based on the controller's current playing state.
     */
    private void togglePlayPause() {
        if (PlaybackController.getInstance().isPlaying()) {
            PlaybackController.getInstance().pause();
        } else {
            PlaybackController.getInstance().play();
        }
    }

    /**
     * In LOOP_ALL and not at the start, it plays the item at position minus one and makes it
     * current; for example, position 3 plays item 2. At the start it falls back to
     * getPreviousItem. SHUFFLE picks a random item, and other modes use getPreviousItem. A null
     * item means nothing changes.
     */
    private void playPreviousTrack() {
        FileItem item;
        PlayModeManager.PlayMode mode = PlaybackController.getInstance().getPlayMode();
        if (mode == PlayModeManager.PlayMode.LOOP_ALL) {
            if (PlayerManager.getInstance().isNotAtStart()) {
                item = PlayerManager.getInstance().getItemAt(PlayerManager.getInstance().getPosition() - 1);
                PlayerManager.getInstance().setCurrentItem(item);
            } else {
                item = PlayerManager.getInstance().getPreviousItem();
            }
        } else if (mode == PlayModeManager.PlayMode.SHUFFLE) {
            item = PlayerManager.getInstance().getRandomItem();
        } else {
            item = PlayerManager.getInstance().getPreviousItem();
        }
        if (item == null) return;
        PlaybackController.getInstance().playPath(item.getPath());
    }

}
