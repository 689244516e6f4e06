/*
 * Arrays of fixed integer ids, each listed in ascending order, followed by small int constants
 * valued 0 to 2.
 */
package app.resources2;

public final class StyleableIds {
  public static final int[] attributeSetA = new int[] { 16843173, 16843551, 16844359, 2130903085, 2130903697 };

  public static final int[] attributeSetB = new int[] { 2130903571, 2130903572, 2130903573, 2130903574, 2130903575, 2130903576, 2130903577 };

  public static final int[] attributeSetC = new int[] { 16844082, 16844083, 16844095, 16844143, 16844144, 2130903569, 2130903578, 2130903579, 2130903580, 2130904172 };

  public static final int[] attributeSetD = new int[] { 16842755, 16842960, 16842961 };

  public static final int[] attributeSetH = new int[] { 16842755, 16842961 };

  public static final int[] attributeSetK = new int[] { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };

  public static final int[] attributeSetL = new int[] { 16843173, 16844052 };

  public static final int endIndex = 1;

  public static final int oneIndex = 1;

  /**
   * Used as a position, a constant fits only arrays long enough to hold it. For example, twoIndex
   * (2) fits attributeSetD, which has three entries, but is past the end of attributeSetH and
   * attributeSetL, which have two.
   */
  public static final int startIndex = 0;

  public static final int twoIndex = 2;

  public static final int zeroIndex = 0;
}
