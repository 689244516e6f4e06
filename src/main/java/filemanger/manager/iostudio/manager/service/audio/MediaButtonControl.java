/*
 * Turns media button broadcasts into calls on the shared PlaybackController instance. onReceive
 * accepts only the media button action and hands the intent to handleKeyEvent. handleKeyEvent
 * reads the KeyEvent extra, acts on key-down events only, and maps each known key code to one
 * private helper. Each helper makes a single controller call; the toggle helper chooses between
 * play and pause from the controller's isPlaying state at that moment.
 */
package filemanger.manager.iostudio.manager.service.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BaseBundle;
import android.view.KeyEvent;

import player.PlaybackController;

public class MediaButtonControl extends BroadcastReceiver {
    /** The broadcasts AudioService registers this receiver for: media button key events. */
    public static IntentFilter createIntentFilter() {
        return new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
    }

    /**
     * Returns without acting when the intent has no extras or no KeyEvent. Key-up events are
     * skipped, so a press that sends both a down and an up event triggers one action. Key codes
     * not listed fall out of the switch and do nothing.
     */
    private void handleKeyEvent(Intent intent) {
        BaseBundle extras = intent.getExtras();
        if(extras == null) {
            return;
        }
        KeyEvent event = (KeyEvent)extras.get("android.intent.extra.KEY_EVENT");
        if(event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            switch(event.getKeyCode()) {
                // Codes 79 and 85 share one branch, so both toggle playback rather than setting a
                // fixed state.
                case 79:
                case 85:
                    {
                        this.togglePlayPause();
                        return;
                    }
                case 126:
                    {
                        this.play();
                        return;
                    }
                case 127:
                    {
                        this.pause();
                        return;
                    }
                case 87:
                    {
                        this.skipNext();
                        return;
                    }
                case 88:
                    {
                        this.skipPrevious();
                        return;
                    }
                case 86:
                    {
                        this.stop();
                        return;
                    }
            }
        }
    }

    private void pause() {
        PlaybackController.getInstance().pause();
    }

    private void play() {
        PlaybackController.getInstance().play();
    }

    private void skipNext() {
        PlaybackController.getInstance().playNext();
    }

    private void skipPrevious() {
        PlaybackController.getInstance().playPrevious();
    }

    private void stop() {
        PlaybackController.getInstance().stop();
    }

    /**
     * Reads isPlaying at the moment of the press. If it is true, playback pauses; otherwise
     * playback starts.
     */
    private void togglePlayPause() {
        if(PlaybackController.getInstance().isPlaying()) {
            this.pause();
        }
        else {
            this.play();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // An intent with no action, or with any action other than the media button one, is
        // ignored.
        if(action == null) {
            return;
        }
        if("android.intent.action.MEDIA_BUTTON".equals(action)) {
            this.handleKeyEvent(intent);
        }
    }
}
