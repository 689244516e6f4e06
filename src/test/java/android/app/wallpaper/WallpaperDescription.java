package android.app.wallpaper;

/**
 * Part of the test host, not of the app. Robolectric 4.18.1's ShadowWallpaperManager names this
 * class (new in Android 16) in its methods, and android-all 35 lacks it, so WallpaperManager could
 * not even load under SDK 35. With this empty class present the shadow loads and keeps the
 * wallpaper the app sets.
 */
public final class WallpaperDescription {
}
