package loader;

/**
 * Loads a list of items in the background and hands it to the callback.
 */
public interface Loader<T> {
    void load(LoadCallback<T> callback);
}
