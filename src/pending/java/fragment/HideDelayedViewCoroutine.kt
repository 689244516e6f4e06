/*
 * Waits 500 ms, then shows LayoutChoiceDialog anchored to view a6w, only if the activity has that
 * view.
 */
package fragment

import android.view.View
import androidx.fragment.app.FragmentActivity
import app.dialog.LayoutChoiceDialog
import files.fileexplorer.filemanager.R
import kotlinx.coroutines.delay

internal suspend fun hideDelayedView(activity: FragmentActivity) {
  delay(500L)
  val view = activity.findViewById<View?>(R.id.a6w)
  if (view != null) LayoutChoiceDialog.show(activity, view)
}
