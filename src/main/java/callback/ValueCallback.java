package callback;

/**
 * Receives one value worked out in the background, such as a media file's artist or duration.
 */
public interface ValueCallback<T> {
    void onValue(T value);
}
