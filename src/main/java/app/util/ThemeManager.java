/*
 * Resolves the app's light or dark style from a stored theme index and provides theme-derived
 * colors, drawables, names and folder icons. The index stored under "theme_index" means different
 * modes depending on supportsSystemTheme: modeFromIndex decodes it and applyThemeMode encodes it.
 * getCurrentStyle turns the mode into a style resource, and getThemeColorOrDefault applies that
 * style to the application theme whenever it differs from the last one applied.
 */
package app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import filemanger.manager.iostudio.manager.MyApplication;

import files.fileexplorer.filemanager.R;

public class ThemeManager {
  /**
   * This holds the last style applied by getThemeColorOrDefault; it starts at -1 so that the first
   * lookup applies the current style.
   */
  private static int currentStyle = -1;

  public static int getThemeColor(int attributeId) {
    return getThemeColorOrDefault(attributeId, 0);
  }

  public static int getThemeColorOrDefault(int attributeId, int defaultResId) {
    Resources.Theme theme = MyApplication.getAppContext().getTheme();
    int style = getCurrentStyle();
    // The style is applied again only when it changes, and force=true lets the new style's
    // attributes replace the ones set earlier.
    if (style != currentStyle) {
      theme.applyStyle(style, true);
      currentStyle = style;
    }
    TypedValue typedValue = new TypedValue();
    if (theme.resolveAttribute(attributeId, typedValue, true)) {
      // A data of 0, which is also a fully transparent color, falls through to resourceId; if both
      // are 0, the second argument is returned as the color itself.
      if (typedValue.data != 0) {
        return typedValue.data;
      }
      if (typedValue.resourceId != 0) {
        return ContextCompat.getColor(MyApplication.requireApp(), typedValue.resourceId);
      }
    }
    return defaultResId;
  }

  public static Drawable getThemeDrawable(int attrId) {
    Context context = MyApplication.requireApp();
    TypedArray a = context.obtainStyledAttributes(new int[] { attrId });
    Drawable drawable = a.getDrawable(0);
    a.recycle();
    return drawable;
  }

  public static int getCurrentStyle() {
    return getStyleResource(getThemeMode());
  }

  public static int getStyleResource(ThemeMode themeMode) {
    switch (themeMode) {
      case DARK:
        return R.style.r;

      case LIGHT:
        return R.style.q;

      case SYSTEM_DEFAULT:
      default:
        // For SYSTEM_DEFAULT the night bits of the current configuration decide: UI_MODE_NIGHT_YES
        // gives the same style as DARK, and anything else gives the LIGHT style.
        int nightModeFlags = MyApplication.requireApp().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightModeFlags == Configuration.UI_MODE_NIGHT_YES ? R.style.r : R.style.q;
    }
  }

  public static boolean isDarkTheme() {
    return getCurrentStyle() == R.style.r;
  }

  public static ThemeMode getThemeMode() {
    return modeFromIndex(PrefStore.getInt2("theme_index", 0));
  }

  /**
   * && binds tighter than ||, so this is true on API 29 and up, or on API 28 for one manufacturer.
   */
  public static final boolean supportsSystemTheme = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
          "samsung".equalsIgnoreCase(Build.MANUFACTURER);

  /**
   * Example: index 2 yields DARK when supportsSystemTheme is true but LIGHT otherwise, since only
   * 0 and 1 are known there; any unknown index also falls back to LIGHT.
   */
  public static ThemeMode modeFromIndex(int index) {
    if (supportsSystemTheme) {
      if (index == 0)
        return ThemeMode.SYSTEM_DEFAULT;
      if (index == 1)
        return ThemeMode.LIGHT;
      if (index == 2)
        return ThemeMode.DARK;
    } else {
      if (index == 0)
        return ThemeMode.LIGHT;
      if (index == 1)
        return ThemeMode.DARK;
    }

    return ThemeMode.LIGHT;
  }

  public static String getThemeName() {
    ThemeMode themeMode = getThemeMode();

    switch (themeMode) {
      case DARK:
        return MyApplication.requireApp().getResources().getString(R.string.uh);
      case LIGHT:
        return MyApplication.requireApp().getResources().getString(R.string.ug);
      case SYSTEM_DEFAULT:
        return MyApplication.requireApp().getResources().getString(R.string.i7);
      default:
        return MyApplication.requireApp().getResources().getString(R.string.uf);
    }
  }

  public enum ThemeMode {
    SYSTEM_DEFAULT,
    LIGHT,
    DARK,
  }

  public static Drawable getFolderIcon() {
    return ContextCompat.getDrawable(MyApplication.requireApp(), getFolderIconRes());
  }

  public static int getFolderIconRes() {
    int folderIndex = PrefStore.getInt2("theme_folder_index", 0);
    // Only index 1 selects the alternate icon; 0, the default, and any other value give the other
    // icon.
    if (folderIndex == 1)
      return R.drawable.ie;
    return R.drawable.ib;
  }

  public static int getAltFolderIconRes() {
    int folderIndex = PrefStore.getInt2("theme_folder_index", 0);
    if (folderIndex == 1)
      return R.drawable.id;
    return R.drawable.ic;
  }

  public static void setFolderThemeIndex(int index) {
    PrefStore.putInt2("theme_folder_index", index);
  }


  public static boolean applyThemeMode(ThemeManager.ThemeMode themeMode) {
    int index;

    if (supportsSystemTheme) {
      if (themeMode == ThemeMode.SYSTEM_DEFAULT)
        index = 0;
      else if (themeMode == ThemeMode.LIGHT)
        index = 1;
      else if (themeMode == ThemeMode.DARK)
        index = 2;
      else
        index = -1;
    } else {
      // Without system-theme support every mode but LIGHT stores 1, so a null mode is saved as 1
      // here; false is returned only from the other branch, and only for a null mode.
      if (themeMode == ThemeMode.LIGHT)
        index = 0;
      else
        index = 1;
    }

    if (index < 0)
      return false;

    PrefStore.putInt2("theme_index", index);
    // This reads back the index just written, which both backing stores expose to the next read,
    // and setTheme then applies the resulting style to the application context.
    int style = ThemeManager.getCurrentStyle();

    MyApplication.requireApp().setTheme(style);

    return true;
  }
}
