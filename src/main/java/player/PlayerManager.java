/*
 * Keeps one shared playlist of FileItem entries and a current position into it, where -1 means no
 * current item. Callers load or extend the list, move the position by index, by path or by next,
 * previous and random steps, and read the current item. play and playAt also set the position and
 * then pass the chosen item's path to PlaybackController.playPath. Items are matched by path, so
 * the first entry with an equal path stands for every entry with that path.
 */
package player;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.storage.FileItem;

/**
 * The audio playlist and the position of the current item in it. Playing an item hands its path
 * to PlaybackController.
 */
public class PlayerManager {

    /**
     * Created on first use inside getInstance, under the class lock.
     */
    private static PlayerManager instance;

    private final List<FileItem> playlist = new ArrayList<>();
    private final Random random = new Random();
    /**
     * setPosition stores any value unchecked; getItemAt turns an out-of-range position into null.
     */
    private int position = -1;

    public static synchronized PlayerManager getInstance() {
        if (instance == null) {
            instance = new PlayerManager();
        }
        return instance;
    }

    public List<FileItem> getPlaylist() {
        // Returns the live list, so edits made through it leave position unchanged.
        return playlist;
    }

    public List<FileItem> getItems() {
        return new ArrayList<>(playlist);
    }

    public void setPlaylist(List<FileItem> items) {
        playlist.clear();
        if (items != null) {
            playlist.addAll(items);
        }
        // For example, three items give position 0, and a null or empty list gives -1.
        position = playlist.isEmpty() ? -1 : 0;
    }

    public void add(FileItem item) {
        if (item != null) {
            playlist.add(item);
        }
    }

    public void addAll(List<FileItem> items) {
        if (items != null) {
            playlist.addAll(items);
        }
    }

    public void clear() {
        playlist.clear();
        position = -1;
    }

    public boolean contains(String path) {
        return indexOf(path) >= 0;
    }

    private int indexOf(String path) {
        if (path == null) {
            return -1;
        }
        for (int i = 0; i < playlist.size(); i++) {
            // Only the first match counts, so a later duplicate path is never found.
            if (path.equals(playlist.get(i).getPath())) {
                return i;
            }
        }
        return -1;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setIndex(int index) {
        setPosition(index);
    }

    public void setCurrentIndex(int index) {
        setPosition(index);
    }

    /** Makes the item (matched by path) current, without playing it. */
    public void setCurrent(FileItem item) {
        if (item != null) {
            // A path not in the list sets position to -1, whereas setPlaylistByPath keeps the old
            // position.
            position = indexOf(item.getPath());
        }
    }

    public void setCurrentItem(FileItem item) {
        setCurrent(item);
    }

    /** Makes the item at this path current, when it is in the list. */
    public void setPlaylistByPath(String path) {
        int index = indexOf(path);
        if (index >= 0) {
            position = index;
        }
    }

    public FileItem getCurrentItem() {
        return getItemAt(position);
    }

    public FileItem getItemAt(int index) {
        return index >= 0 && index < playlist.size() ? playlist.get(index) : null;
    }

    public boolean isAtEnd() {
        // An empty list gives size - 1 = -1, so position -1 counts as the end.
        return position >= playlist.size() - 1;
    }

    public boolean isNotAtStart() {
        return position > 0;
    }

    /** Moves to the next item; null (position kept) at the end. */
    public FileItem getNextItem() {
        // From -1 on a non-empty list this moves to item 0.
        if (position + 1 >= playlist.size()) {
            return null;
        }
        position++;
        return playlist.get(position);
    }

    /** Moves to the previous item; null (position kept) at the start. */
    public FileItem getPreviousItem() {
        if (position <= 0 || playlist.isEmpty()) {
            return null;
        }
        position--;
        return playlist.get(position);
    }

    public FileItem getRandomItem() {
        if (playlist.isEmpty()) {
            return null;
        }
        // May pick the current item again.
        position = random.nextInt(playlist.size());
        return playlist.get(position);
    }

    /** Makes the item current (adding it if missing) and plays it. */
    public void play(FileItem item) {
        if (item == null) {
            return;
        }
        // Adding first ensures setCurrent finds the path, so position does not drop to -1.
        if (!contains(item.getPath())) {
            playlist.add(item);
        }
        setCurrent(item);
        PlaybackController.getInstance().playPath(item.getPath());
    }

    public void playAt(int index) {
        FileItem item = getItemAt(index);
        if (item != null) {
            // Set only after getItemAt has checked the index.
            position = index;
            PlaybackController.getInstance().playPath(item.getPath());
        }
    }

    public void stop() {
        PlaybackController.getInstance().stop();
    }
}
