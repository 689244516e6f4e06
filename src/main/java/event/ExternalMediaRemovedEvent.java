package event;

/**
 * Posted when an external storage is removed; path is its root.
 */
public class ExternalMediaRemovedEvent {
    public String path;
}
