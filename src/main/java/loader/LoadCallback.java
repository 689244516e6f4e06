package loader;

import java.util.List;

/**
 * Receives the items a Loader produced, on the loader's thread.
 */
public interface LoadCallback<T> {
    void onLoaded(List<T> items, Loader<T> loader);
}
