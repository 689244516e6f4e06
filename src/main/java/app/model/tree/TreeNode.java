package app.model.tree;

/**
 * An entry of the junk tree; it knows the node that holds it.
 */
public interface TreeNode {
    void setParent(Parent<?> parent);

    default boolean isExpandable() {
        return false;
    }

    default int getChildCount() {
        return 0;
    }
}
