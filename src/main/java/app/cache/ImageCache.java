package app.cache;

import java.util.ArrayList;
import java.util.List;

import app.storage.FileItem;

/**
 * The list a viewer pages through: the opening screen fills it right before it starts the image
 * (or audio) viewer, which reads it back with getItems.
 */
public class ImageCache {

    private static final List<FileItem> items = new ArrayList<>();

    private ImageCache() {
    }

    public static synchronized void clear() {
        items.clear();
    }

    public static synchronized void setItems(List<? extends FileItem> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
    }

    public static void setImages(List<? extends FileItem> list) {
        setItems(list);
    }

    public static void setList(List<? extends FileItem> list) {
        setItems(list);
    }

    public static void setPlaylist(List<? extends FileItem> list) {
        setItems(list);
    }

    public static void put(List<? extends FileItem> list) {
        setItems(list);
    }

    public static void store(List<? extends FileItem> list) {
        setItems(list);
    }

    /** A copy of the stored list. */
    public static synchronized List<FileItem> getItems() {
        return new ArrayList<>(items);
    }
}
