package event;

import java.util.List;

/**
 * Posted when files are hidden or shown again; paths, when set, are the files that changed.
 */
public class FileHiddenEvent {
    public List<String> paths;
}
