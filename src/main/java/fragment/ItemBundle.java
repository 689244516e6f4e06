/*
 * Plain holder for a list of file items plus a path and a title.
 */
package fragment;

import app.model.FileItem;

import java.util.List;

public class ItemBundle {
    public List<FileItem> items;
    public String path;
    public String title;
}
