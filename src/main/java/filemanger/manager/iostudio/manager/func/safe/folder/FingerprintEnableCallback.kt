/*
 * Listener for the dialog that turns on fingerprint unlock. The positive button sends the user to
 * system settings to enroll a fingerprint. The negative button turns the option off again by
 * unchecking the menu item and storing false under "key_finger_enable". Both handlers do their own
 * work before handing the dialog to the base listener.
 */
package filemanger.manager.iostudio.manager.func.safe.folder

import android.content.ActivityNotFoundException
import android.content.Intent
import android.view.MenuItem
import androidx.fragment.app.FragmentActivity
import app.dialog.SizedDialog
import app.dialog2.MultiOptionDialog
import app.util.DeviceBrand
import app.util.PrefStore

class FingerprintEnableCallback(
    private val activity: FragmentActivity,
    private val menuItem: MenuItem
) : MultiOptionDialog.ActionListener() {
    override fun onPositiveClick(dialog: SizedDialog) {
        // Xiaomi devices open the general settings screen and others open fingerprint enrollment.
        // If that launch fails with no handler or a security error, general settings is tried once
        // more, and a second missing handler is only logged.
        var intent = if (DeviceBrand.isXiaomi()) {
            Intent("android.settings.SETTINGS")
        } else {
            Intent("android.settings.FINGERPRINT_ENROLL")
        }
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
            intent = Intent("android.settings.SETTINGS")

            try {
                activity.startActivity(intent)
            } catch (retryError: ActivityNotFoundException) {
                retryError.printStackTrace()
            }
        } catch (e: SecurityException) {
            e.printStackTrace()
            intent = Intent("android.settings.SETTINGS")

            try {
                activity.startActivity(intent)
            } catch (retryError: ActivityNotFoundException) {
                retryError.printStackTrace()
            }
        }

        super.onPositiveClick(dialog)
    }

    override fun onNegativeClick(dialog: SizedDialog) {
        menuItem.isChecked = false
        PrefStore.putBoolean2("key_finger_enable", false)
        super.onNegativeClick(dialog)
    }
}
