/*
 * Searches a tree of cloud path strings by parsed path. It compares the third element of
 * CloudFile.splitCloudPath and descends into the child whose parsed path is a folder prefix of the
 * item's. Any child value that cannot be parsed stops the whole search, not just that child.
 */
package app.storage;

import app.model.CloudFile;

import kotlin.Triple;

public class ParsedPathNode extends PathNode {
    public ParsedPathNode(String value) {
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
            // The item is parsed again on every pass; only the child's parse result changes from
            // one child to the next.
            Triple<android.accounts.Account, String, String> parsedNodePath = CloudFile.splitCloudPath(item);
            Triple<android.accounts.Account, String, String> parsedNode = CloudFile.splitCloudPath(child.getValue());
            // stop searching once either path cannot be parsed
            if (parsedNodePath == null || parsedNodePath.getThird() == null || parsedNode == null || parsedNode.getThird() == null){
                break;
            }
            if (item.equals(child.getValue())) {
                return child;
            }
            // For example, with item part "a/b/c" and child part "a", the prefix "a/" matches, so
            // the search continues inside that child only.
            if (parsedNodePath.getThird().startsWith(parsedNode.getThird() + "/")) {
                return child.findByValue(item);
            }
        }
        return null;
    }
}
