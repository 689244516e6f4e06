package event;

/**
 * Posted when the sort order of a category changes; the list of that type sorts again.
 */
public class ListRefreshEvent {
    public enum SortType {
        AUDIO, VIDEO, IMAGE, APP
    }

    public final SortType type;

    public ListRefreshEvent(SortType type) {
        this.type = type;
    }
}
