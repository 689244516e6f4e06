package app.storage;

import app.model.CloudFile;

import result.CountResult;

public class ParsedPathNode extends PathNode {
    public ParsedPathNode(String value) {
        super(value);
    }

    /**
     * Compares account-parsed paths, but only with "/" as the separator, unlike PathNode, which
     * also accepts "%2F".
     */
    @Override
    public TreeNode<String> findByValue(String item) {
        if (item == null) {
            return null;
        }

        for (TreeNode<String> child : getChildren()) {
            if (child.getValue() == null) {
                continue;
            }
            CountResult<String, String> parsedNodePath = CloudFile.parseAccount(item);
            CountResult<String, String> parsedNode = CloudFile.parseAccount(child.getValue());
            // stop searching once either path cannot be parsed
            if (parsedNodePath == null || parsedNodePath.getPath() == null || parsedNode == null || parsedNode.getPath() == null){
                // The first child that fails to parse ends the whole search with null, even if a
                // later child would match.
                break;
            }
            // An exact match compares the raw strings, not the parsed paths.
            if (item.equals(child.getValue())) {
                return child;
            }
            if (parsedNodePath.getPath().startsWith(parsedNode.getPath() + "/")) {
                return child.findByValue(item);
            }
        }
        return null;
    }
}
