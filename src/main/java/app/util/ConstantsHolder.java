/*
 * Declares an empty final class with no members in app.util.
 */
package app.util;

public final class ConstantsHolder {}
