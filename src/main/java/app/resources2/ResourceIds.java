/*
 * Three fixed integer ids held as compile-time constants, which javac inlines into callers.
 */
package app.resources2;

public final class ResourceIds {
  public static final int primaryId = 2131231210;
  public static final int secondaryId = 2131231756;
  public static final int tertiaryId = 2131231966;
}
