package playlist;

import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The video playlist handed from the opening screen to the player, kept in memory (too long for
 * an intent); the player saves it in its state when small enough.
 */
public class PlaylistHolder {

    private static final PlaylistHolder instance = new PlaylistHolder();

    private final ArrayList<Parcelable> items = new ArrayList<>();

    public static PlaylistHolder getInstance() {
        return instance;
    }

    public synchronized void clear() {
        items.clear();
    }

    public synchronized void addAll(List<? extends Parcelable> list) {
        if (list != null) {
            items.addAll(list);
        }
    }

    public synchronized void setItems(List<? extends Parcelable> list) {
        items.clear();
        addAll(list);
    }

    public void setPlaylist(List<? extends Parcelable> list) {
        setItems(list);
    }

    /** A copy of the list, typed as the caller reads it. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends Parcelable> ArrayList<T> getList() {
        return (ArrayList<T>) new ArrayList<>(items);
    }
}
