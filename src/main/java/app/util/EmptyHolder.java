package app.util;

/**
 * An empty final class with no members.
 */
public final class EmptyHolder {
}
