/*
 * Converts dp and sp to pixels, reads the screen, status-bar and navigation-bar sizes, resolves
 * colors and drawables from theme attributes or plain resources, and sets the size, visibility and
 * enabled state of views. Every dp conversion goes through dpToPx, and every metric lookup goes
 * through metrics(), which uses the system display metrics when the context is null. getThemeColor
 * and getThemeDrawable use isAttr to choose between a themed lookup and a direct resource lookup.
 * The class holds no state, and many public methods only forward to another one under a second
 * name.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import java.util.Locale;

/**
 * Sizes in dp and px, screen and bar sizes, theme attributes and small view helpers. Without a
 * context the system display metrics are used.
 */
public final class DimenUtils {
    private DimenUtils() {
    }

    /**
     * Resources.getSystem() knows nothing of a context's own configuration, so the null-context
     * overloads use the device's default display metrics.
     */
    private static DisplayMetrics metrics(Context context) {
        return context == null ? Resources.getSystem().getDisplayMetrics() : context.getResources().getDisplayMetrics();
    }

    /** Rounds to the nearest pixel; any non-zero size gives at least one pixel. */
    public static int dpToPx(Context context, float dp) {
        // applyDimension multiplies by the density, so 10 dp at density 2.0 gives 20.0 px.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics(context));
        int rounded = Math.round(px);
        // At density 1.5, 0.2 dp gives 0.3 px, which Math.round turns into 0, so 1 is returned
        // instead; -0.2 dp gives -1, and 0 dp stays 0.
        return rounded == 0 && px != 0f ? (px > 0 ? 1 : -1) : rounded;
    }

    public static int dpToPx(float dp) {
        return dpToPx(null, dp);
    }

    public static float dpToPxF(Context context, float dp) {
        // Unrounded, for drawing that works in fractions of a pixel.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics(context));
    }

    public static int dp(float dp) {
        return dpToPx(null, dp);
    }

    public static int dp(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int toPx(float dp) {
        return dpToPx(null, dp);
    }

    public static int toPx(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dp2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dp2px(float dp) {
        return dpToPx(null, dp);
    }

    public static int dip2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int spToPx(Context context, float sp) {
        // Sp sizes include the user's font scale; unlike dpToPx, a tiny value can round to 0 here.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics(context)));
    }

    public static int getStatusBarHeight(Resources resources) {
        // getIdentifier returns 0 when the framework has no dimen by that name, and the method
        // then returns 0 instead of throwing.
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    public static int getStatusBarHeight(Context context) {
        return getStatusBarHeight(context.getResources());
    }

    public static int statusBarHeight(Context context) {
        return getStatusBarHeight(context.getResources());
    }

    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        // This is the size the framework defines for the bar; nothing here checks whether the bar
        // is actually shown.
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /** Height of the navigation bar, which stands at the side of the screen in landscape. */
    public static int getDimen(Context context) {
        return getNavigationBarHeight(context);
    }

    public static int getScreenWidth(Context context) {
        // Uses the context's metrics, which follow the current orientation, so width and height
        // swap when the device rotates.
        return metrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return metrics(context).heightPixels;
    }

    public static int getScreenWidth() {
        return metrics(null).widthPixels;
    }

    public static int getScreenHeight() {
        return metrics(null).heightPixels;
    }

    public static int height() {
        return metrics(null).heightPixels;
    }

    public static void setStatusBarColor(Activity activity, int color) {
        activity.getWindow().setStatusBarColor(color);
    }

    public static void setNavigationBarColor(Activity activity, int color) {
        activity.getWindow().setNavigationBarColor(color);
    }

    /** True when the visible part of the window is shorter than the root view by over 100 dp. */
    public static boolean isKeyboardShown(Activity activity) {
        if (activity == null) {
            return false;
        }
        View root = activity.getWindow().getDecorView();
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        // visible.bottom is where the uncovered part of the window ends. With a 2000 px root, a
        // bottom of 1200 and density 2.75, the 800 px gap is larger than 275 px, so this is true.
        // A smaller gap does not count.
        return root.getHeight() - visible.bottom > dpToPx(activity, 100f);
    }

    public static int screenWidth(Context context) {
        return getScreenWidth(context);
    }

    public static int screenHeight(Context context) {
        return getScreenHeight(context);
    }

    /** Language tag of the context's locale, such as "en-US" or "zh-CN". */
    public static String getLocale(Context context) {
        Locale locale;
        // Configuration.getLocales exists from API 24; older systems have only the single locale
        // field. toLanguageTag joins the parts with a hyphen.
        if (Build.VERSION.SDK_INT >= 24) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }
        return locale.toLanguageTag();
    }

    public static String currentLanguage(Context context) {
        return getLocale(context);
    }

    /** The label of an installed package, or null when it is not installed. */
    public static String getAuthorName(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            // Throws NameNotFoundException when the package cannot be found, and that case gives
            // null.
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return String.valueOf(pm.getApplicationLabel(info));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static boolean isAttr(Context context, int id) {
        try {
            // The type name is "attr" only for attribute ids. An unknown id throws, which counts
            // as not an attribute, so the caller then tries a direct resource lookup.
            return "attr".equals(context.getResources().getResourceTypeName(id));
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    /** The color of a theme attribute or of a color resource; defaultColor when it has none. */
    public static int getThemeColor(Context context, int id, int defaultColor) {
        if (!isAttr(context, id)) {
            try {
                // A plain color id is read directly. An id that is neither an attribute nor a
                // color fails here and returns defaultColor.
                return ContextCompat.getColor(context, id);
            } catch (Resources.NotFoundException e) {
                return defaultColor;
            }
        }
        // Resolves the single attribute at index 0 against the context's theme. The finally block
        // recycles the array even when getColor throws.
        TypedArray a = context.obtainStyledAttributes(new int[]{id});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }

    /** The drawable of a theme attribute or a drawable resource, or null. */
    public static Drawable getThemeDrawable(Context context, int id) {
        if (!isAttr(context, id)) {
            try {
                return ContextCompat.getDrawable(context, id);
            } catch (Resources.NotFoundException e) {
                return null;
            }
        }
        // Same lookup as getThemeColor; getDrawable returns null when the theme does not set the
        // attribute.
        TypedArray a = context.obtainStyledAttributes(new int[]{id});
        try {
            return a.getDrawable(0);
        } finally {
            a.recycle();
        }
    }

    /** Color of the toolbar icons in the current theme. */
    public static int tintColor(Context context) {
        // Falls back to black when the theme does not define colorControlNormal.
        return getThemeColor(context, android.R.attr.colorControlNormal, Color.BLACK);
    }

    public static String getAppName(Context context) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    public static Drawable getDrawable(Context context, int attr) {
        return getThemeDrawable(context, attr);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // Returns the drawable's own bitmap, not a copy, so drawing on it changes the drawable
        // too.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size, such as a plain color, report -1. Math.max keeps
        // the bitmap at least 1×1, because createBitmap rejects sizes of zero or less.
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    public static void setSize(View view, int width, int height) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view that is not yet in a layout can have no LayoutParams, so base ones are created
        // for it.
        if (params == null) {
            view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        } else {
            params.width = width;
            params.height = height;
            // The same params object is set again so that the view requests a new layout with the
            // new size.
            view.setLayoutParams(params);
        }
    }

    /** Makes the view a square of the given side. */
    public static void setViewSize(View view, int size) {
        setSize(view, size, size);
    }

    public static void setVisible(View view, boolean visible) {
        if (view != null) {
            // GONE instead of INVISIBLE, so a hidden view takes no space in its parent.
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public static void setViewVisible(View view, boolean visible) {
        setVisible(view, visible);
    }

    /** Enables or disables the view and every view inside it, such as the tabs of a tab layout. */
    public static void setEnabled(View view, boolean enabled) {
        if (view == null) {
            return;
        }
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Recurses through the whole subtree, so nested groups are reached at any depth.
                setEnabled(group.getChildAt(i), enabled);
            }
        }
    }

    public static void setViewEnabled(View view, boolean enabled) {
        setEnabled(view, enabled);
    }
}
