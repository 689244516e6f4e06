/*
 * Holds one fixed integer constant, sortMenuId, for shared use.
 */
package app.resources;

public final class ResourceIds {
    public static final int sortMenuId = 2131296260;
}
