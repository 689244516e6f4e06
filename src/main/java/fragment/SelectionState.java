/*
 * Holds two public lists of file items, an origin and a destination batch.
 */
package fragment;

import java.util.List;

import app.model.FileItem;

public class SelectionState {
    public List<FileItem> batchOrigin;
    public List<FileItem> batchDes;

}
