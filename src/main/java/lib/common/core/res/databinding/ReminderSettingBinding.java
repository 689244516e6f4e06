/*
 * Binds the views of layout reminder_setting by id, so the settings screen reaches the toolbar and
 * four switches without its own lookups. The root is always inflated without attaching, and is
 * added to the parent afterwards only when asked. bind casts the root to LinearLayout and looks
 * each child up once.
 */
package lib.common.core.res.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import files.fileexplorer.filemanager.R;

/** Views of layout reminder_setting: toolbar and the reminder, sound, vibrate and pop-up switches. */
public final class ReminderSettingBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final Toolbar toolbar;
    public final SwitchCompat reminderSwitch;
    public final SwitchCompat soundSwitch;
    public final SwitchCompat vibrateSwitch;
    public final SwitchCompat popupSwitch;

    private ReminderSettingBinding(LinearLayout rootView) {
        this.rootView = rootView;
        // Each lookup searches the root's children for the id; an id missing from the layout
        // leaves that field null instead of throwing.
        this.toolbar = ViewBindings.findChildViewById(rootView, R.id.reminder_toolbar);
        this.reminderSwitch = ViewBindings.findChildViewById(rootView, R.id.reminder_switch);
        this.soundSwitch = ViewBindings.findChildViewById(rootView, R.id.reminder_sound_switch);
        this.vibrateSwitch = ViewBindings.findChildViewById(rootView, R.id.reminder_vibrate_switch);
        this.popupSwitch = ViewBindings.findChildViewById(rootView, R.id.reminder_popup_switch);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ReminderSettingBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ReminderSettingBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing the parent with false still lets the inflater build layout params from it, while
        // attaching is left to the check below.
        View root = inflater.inflate(R.layout.reminder_setting, parent, false);
        if (attachToParent) {
            // With attachToParent true the parent must be non-null; the one-argument inflate
            // passes null together with false.
            parent.addView(root);
        }
        return bind(root);
    }

    public static ReminderSettingBinding bind(View rootView) {
        // The cast throws ClassCastException when the layout's root is not a LinearLayout.
        return new ReminderSettingBinding((LinearLayout) rootView);
    }
}
