package app.model.tree;

import java.util.List;

/**
 * A node of the junk tree that holds children: a top-level junk group or an app's cache group.
 */
public interface Parent<T> {
    List<T> getChildren();

    int getChildCount();
}
