/*
 * Enum whose sole constant is BEARER.
 */
package auth;

public enum FolderListFragment {
    BEARER
}
