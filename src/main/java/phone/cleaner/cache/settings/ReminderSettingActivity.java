/*
 * Shows a settings screen with four switches (reminder, sound, vibrate, popup) and saves each user
 * toggle to preferences. onCreate inflates the view binding and installs the toolbar as the action
 * bar with up navigation. It then loads each switch's checked state from BoostPreferences or
 * CleanPreferences and only after that attaches the listeners. Every listener ignores changes that
 * did not come from a press, stores the new value and then asks NotificationHelper to refresh the
 * notification with the application context. The companion's start opens this screen from any
 * Context.
 */
package phone.cleaner.cache.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CompoundButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import lib.common.core.boost.config.prefs.BoostPreferences;
import lib.common.core.clean.config.prefs.CleanPreferences;
import lib.common.core.res.StringResources;
import lib.common.core.res.databinding.ReminderSettingBinding;
import app.res.BaseActivity;
import app.util.DimenUtils;
import utils.ToolbarUtils;
import phone.cleaner.cache.notification.NotificationHelper;

public final class ReminderSettingActivity extends BaseActivity {


    /**
     * Static holder for the start helper, built through the marker constructor, which simply
     * delegates to the private one.
     */
    public static final Companion Companion = new Companion(null);
    /**
     * Assigned once in onCreate; every later read checks it for null and throws the
     * uninitialized-property exception naming viewBinding if it was never set.
     */
    private ReminderSettingBinding binding;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);


        // The binding is inflated from this activity's layout inflater and its root becomes the
        // content view below, so all switch and toolbar references come from this one inflation.
        ReminderSettingBinding inflate = ReminderSettingBinding.inflate(getLayoutInflater());
        Intrinsics.checkNotNullExpressionValue(inflate, "inflate(layoutInflater)");
        this.binding = inflate;
        if (inflate == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            throw null;
        }
        setContentView(inflate.getRoot());
        ReminderSettingBinding reminderSettingBinding2 = this.binding;
        if (reminderSettingBinding2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            throw null;
        }
        // The toolbar must be installed as the support action bar before getSupportActionBar is
        // queried below; otherwise that call returns null and the null checks silently skip the
        // home and up settings.
        setSupportActionBar(reminderSettingBinding2.toolbar);
        setTitle(StringResources.setting_notification_reminder);
        ReminderSettingBinding reminderSettingBinding3 = this.binding;
        if (reminderSettingBinding3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            throw null;
        }
        Toolbar toolbar = reminderSettingBinding3.toolbar;
        Intrinsics.checkNotNullExpressionValue(toolbar, "viewBinding.toolbar");
        // The status bar height is measured from this activity and passed with the toolbar to
        // ToolbarUtils.
        ToolbarUtils.fitStatusBar(toolbar, DimenUtils.getStatusBarHeight(this));
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayShowHomeEnabled(true);
        }
        ActionBar supportActionBar2 = getSupportActionBar();
        if (supportActionBar2 != null) {
            supportActionBar2.setDisplayHomeAsUpEnabled(true);
        }
        ReminderSettingBinding reminderSettingBinding4 = this.binding;
        if (reminderSettingBinding4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            throw null;
        }
        // Checked states are loaded before any listener is attached, so filling in the saved
        // values cannot trigger a write or a notification refresh.
        reminderSettingBinding4.reminderSwitch.setChecked(BoostPreferences.isReminderEnabled());
        ReminderSettingBinding reminderSettingBinding5 = this.binding;
        if (reminderSettingBinding5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            throw null;
        }
        reminderSettingBinding5.soundSwitch.setChecked(BoostPreferences.isSoundEnabled());
        ReminderSettingBinding reminderSettingBinding6 = this.binding;
        if (reminderSettingBinding6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            throw null;
        }
        // Vibrate is the only switch backed by CleanPreferences; the other three read and write
        // BoostPreferences.
        reminderSettingBinding6.vibrateSwitch.setChecked(CleanPreferences.isVibrateEnabled());
        ReminderSettingBinding reminderSettingBinding7 = this.binding;
        if (reminderSettingBinding7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            throw null;
        }
        reminderSettingBinding7.popupSwitch.setChecked(BoostPreferences.isPopupEnabled());
        ReminderSettingBinding reminderSettingBinding8 = this.binding;
        if (reminderSettingBinding8 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            throw null;
        }
        // Each listener hands the activity to a static helper, which needs it only for its
        // application context.
        reminderSettingBinding8.reminderSwitch.setOnCheckedChangeListener((button, z) -> onReminderEnabledChanged(this, button, z));
        ReminderSettingBinding reminderSettingBinding9 = this.binding;
        if (reminderSettingBinding9 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            throw null;
        }
        reminderSettingBinding9.soundSwitch.setOnCheckedChangeListener((button, z) -> onSoundEnabledChanged(this, button, z));
        ReminderSettingBinding reminderSettingBinding10 = this.binding;
        if (reminderSettingBinding10 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            throw null;
        }
        reminderSettingBinding10.vibrateSwitch.setOnCheckedChangeListener((button, z) -> onVibrateEnabledChanged(this, button, z));
        ReminderSettingBinding reminderSettingBinding11 = this.binding;
        if (reminderSettingBinding11 != null) {
            reminderSettingBinding11.popupSwitch.setOnCheckedChangeListener((button, z) -> onPopupEnabledChanged(this, button, z));
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("viewBinding");
            throw null;
        }
    }


    public static final class Companion {
        private Companion() {
        }

        /**
         * Builds an explicit intent for this activity from the caller's context; a null context
         * fails the parameter check before any launch.
         */
        public final void start(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            context.startActivity(new Intent(context, ReminderSettingActivity.class));
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intrinsics.checkNotNullParameter(menuItem, "item");
        // Any other item id goes to the superclass; the matching id is handled as back navigation
        // and reports the event consumed by returning true.
        if (menuItem.getItemId() != 16908332) {
            return super.onOptionsItemSelected(menuItem);
        }
        onBackPressed();
        return true;
    }

    /**
     * The isPressed guard means only a real touch is saved: setChecked calls from code, such as
     * the loading in onCreate, leave isPressed false and return here without touching preferences.
     */
    private static final void onReminderEnabledChanged(ReminderSettingActivity this$0, CompoundButton buttonView, boolean isChecked) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        if (!buttonView.isPressed()) {
            return;
        }
        // The preference is saved before the notification refresh runs, so the refresh happens
        // after the new value is stored.
        BoostPreferences.setReminderEnabled(isChecked);
        NotificationHelper notificationHelper = NotificationHelper.INSTANCE;
        // The application context is passed rather than the activity, so the helper is not handed
        // this screen, which may close right after.
        Context applicationContext = this$0.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
        notificationHelper.updateNotification(applicationContext);
    }

    /**
     * Same guard, save and refresh sequence as the reminder handler, applied to the sound setting.
     */
    private static final void onSoundEnabledChanged(ReminderSettingActivity this$0, CompoundButton buttonView, boolean isChecked) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        if (!buttonView.isPressed()) {
            return;
        }
        BoostPreferences.setSoundEnabled(isChecked);
        NotificationHelper notificationHelper = NotificationHelper.INSTANCE;
        Context applicationContext = this$0.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
        notificationHelper.updateNotification(applicationContext);
    }

    /**
     * Same sequence as the other handlers, but it writes to CleanPreferences instead of
     * BoostPreferences.
     */
    private static final void onVibrateEnabledChanged(ReminderSettingActivity this$0, CompoundButton buttonView, boolean isChecked) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        if (!buttonView.isPressed()) {
            return;
        }
        CleanPreferences.setVibrateEnabled(isChecked);
        NotificationHelper notificationHelper = NotificationHelper.INSTANCE;
        Context applicationContext = this$0.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
        notificationHelper.updateNotification(applicationContext);
    }

    /**
     * Same sequence as the other handlers, applied to the popup setting in BoostPreferences.
     */
    private static final void onPopupEnabledChanged(ReminderSettingActivity this$0, CompoundButton buttonView, boolean isChecked) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        if (!buttonView.isPressed()) {
            return;
        }
        BoostPreferences.setPopupEnabled(isChecked);
        NotificationHelper notificationHelper = NotificationHelper.INSTANCE;
        Context applicationContext = this$0.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
        notificationHelper.updateNotification(applicationContext);
    }
}
