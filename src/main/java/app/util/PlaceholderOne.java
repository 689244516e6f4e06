/*
 * Empty final class with no members or behavior.
 */
package app.util;

public final class PlaceholderOne {
}
