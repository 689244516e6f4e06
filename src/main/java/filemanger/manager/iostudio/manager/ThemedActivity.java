/*
 * Base for themed screens: it applies ThemeManager's current style before the view is built,
 * optionally sets a subclass layout, colours the system bars and binds a toolbar. Its
 * applyOverrideConfiguration keeps only the incoming uiMode and copies the rest from the base
 * context before LocalizedActivity adds the locale. In onResume, when the theme follows the
 * system, a changed style is pushed to the application and the task restarts from MainActivity.
 */
package filemanger.manager.iostudio.manager;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import kotlin.jvm.internal.Intrinsics;

import files.fileexplorer.filemanager.R;

import app.util.ContextExtKt;
import app.util.ThemeManager;

public abstract class ThemedActivity extends LocalizedActivity {
    private int themeId;

    /**
     * The bundle decides the dark-bar branch: the window background and both bars get the dark
     * colour, with light bar appearance turned off, only when restoring from saved state while the
     * theme is dark.
     */
    private final void applySystemBars(Bundle bundle) {
        int sdkInt = Build.VERSION.SDK_INT;
        // On API 22 and below with a light theme, FLAG_TRANSLUCENT_STATUS is cleared.
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is added so the status bar color takes effect.
        if (sdkInt <= 22 && !ThemeManager.isDarkTheme()) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.ca));
        }
        if (bundle != null && ThemeManager.isDarkTheme()) {
            int color = ContextExtKt.getColor(this, R.color.d2);
            getWindow().setBackgroundDrawable(new ColorDrawable(color));
            getWindow().setNavigationBarColor(color);
            getWindow().setStatusBarColor(color);
            if (sdkInt >= 23) {
                // Clear the light status bar flag.
                getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() & (-8193));
            }
            // The compat controller turns off light appearance for both bars; a null controller is
            // skipped, leaving only the flag change above.
            WindowInsetsControllerCompat insetsController = ViewCompat.getWindowInsetsController(getWindow().getDecorView());
            if (insetsController != null) {
                insetsController.setAppearanceLightStatusBars(false);
                insetsController.setAppearanceLightNavigationBars(false);
            }
        }
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        Intrinsics.checkNotNullParameter(overrideConfiguration, "overrideConfiguration");
        // Only uiMode survives from the incoming configuration; every other field, locale
        // included, is replaced by the base context's configuration.
        int uiMode = overrideConfiguration.uiMode;
        overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
        overrideConfiguration.uiMode = uiMode;
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    protected abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme must run before super.onCreate and setContentView, since views inflated
        // afterwards read the theme's attributes.
        int currentStyle = ThemeManager.getCurrentStyle();
        this.themeId = currentStyle;
        setTheme(currentStyle);
        getWindow().getDecorView();
        super.onCreate(savedInstanceState);
        int layoutId = getLayoutId();
        // A layout id of 0 skips setContentView so the subclass can set its content itself.
        if (layoutId != 0) {
            setContentView(layoutId);
        }
        applySystemBars(savedInstanceState);
        setupToolbar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When following the system theme, restart from the main screen if the system mode changed.
        if (ThemeManager.getThemeMode() == ThemeManager.ThemeMode.SYSTEM_DEFAULT) {
            int currentStyle = ThemeManager.getCurrentStyle();
            // Compares with the style the application currently holds; an equal style means no
            // restart.
            if (currentStyle != MyApplication.helper.getApp().getThemeRes()) {
                MyApplication.helper.getApp().setTheme(currentStyle);
                // CLEAR_TASK with NEW_TASK replaces the whole task, including this activity, with
                // MainActivity.
                Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Intrinsics.checkNotNullExpressionValue(intent, "addFlags(...)");
                startActivity(intent);
            }
        }
    }

    protected final void setActionBarTitle(String title) {
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(title);
        }
    }

    protected final void setCustomViewEnabled(boolean enable) {
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayShowCustomEnabled(enable);
        }
    }

    protected final void setHomeButtonEnabled(boolean isEnabled) {
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(isEnabled);
            supportActionBar.setDisplayShowHomeEnabled(isEnabled);
        }
    }

    protected final void setupToolbar() {
        // Does nothing when the current content has no toolbar with this id, so subclasses can
        // call it again after replacing their content.
        Toolbar toolbar = (Toolbar) findViewById(R.id.a4l);
        if (toolbar == null) {
            return;
        }
        setSupportActionBar(toolbar);
    }
}
