/*
 * Groups the callback interfaces through which playback reports completion, errors with two
 * integer codes, automatic advance, queue, track, play-state, stop and release events, and title
 * changes or clearing. Listeners implement only the interfaces they need.
 */
package filemanger.manager.iostudio.manager.func.video;

public interface PlaybackCallbacks {
    interface CompletionListener {
        void onCompleted(PlaybackCallbacks playback);
    }
    interface ErrorListener {
        boolean onError(PlaybackCallbacks playback, int what, int extra);
    }
    interface AutoAdvanceListener {
        void onAutoAdvance(PlaybackCallbacks playback);
    }
    interface PlaybackListener {
        void onQueueChanged();
        void onTrackChanged();
        void onPlayStateChanged();
        void onStopped();
        void onReleased();
    }
    interface TitleListener {
        void onTitleChanged(String title);
        void onCleared();
    }
}
