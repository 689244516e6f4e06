/*
 * Searches a tree of path strings by descending only into the first child whose value, followed by
 * "/" or "%2F", begins the item. This avoids scanning every subtree.
 */
package app.storage;

public class PathNode extends TreeNode<String> {
    public PathNode(String value) {
        super(value);
    }

    @Override
    public TreeNode<String> findByValue(String item) {
        if (item == null) {
            return null;
        }

        for (TreeNode<String> child : getChildren()) {
            if (child.getValue() == null) {
                continue;
            }

            if (item.equals(child.getValue())) {
                return child;
            }
            // For example, item "/a/b" with child "/a" recurses into "/a". The "%2F" form matches
            // paths whose separators are URL-encoded.
            if (item.startsWith(child.getValue() + "/") ||
                    item.startsWith(child.getValue() + "%2F")) {
                return child.findByValue(item);
            }
        }
        return null;
    }

}
