/*
 * Holds a generic tree: each node has a value, a HashSet of children and a parent link that
 * addChild sets. findByValue searches depth-first below the node, never comparing the node's own
 * value, and PathNode and ParsedPathNode narrow that search with path prefixes. Child order is
 * unspecified, and since equals and hashCode are not overridden here, children are told apart by
 * identity.
 */
package app.storage;

import java.util.HashSet;
import java.util.Set;

public class TreeNode<T> {
    private final T value;
    Set<TreeNode<T>> children;
    TreeNode<T> parent;

    public TreeNode(T value) {
        this.children = new HashSet<>();
        this.value = value;
    }

    /**
     * Sets the parent link but does not remove the child from any earlier parent's set.
     */
    public void addChild(TreeNode<T> child) {
        this.children.add(child);
        child.parent = this;
    }

    public TreeNode<T> findByValue(T item) {
        if (item == null) {
            return null;
        }

        for (TreeNode<T> child : getChildren()) {
            if (item.equals(child.getValue())) {
                return child;
            }
            TreeNode<T> found = child.findByValue(item);
            if (found != null) {
                return found;
            }
        }

        return null;
    }

    public T getValue() {
        return this.value;
    }

    /**
     * The result includes this node itself. A root gets a new empty set.
     */
    public Set<TreeNode<T>> getSiblings() {
        if (this.parent != null)
            return this.parent.getChildren();
        return new HashSet<>();
    }

    public Set<TreeNode<T>> getChildren() {
        return this.children;
    }


    public TreeNode<T> getParent() {
        return this.parent;
    }

}
