/*
 * Shows progress in the fragment's percent text using the app locale, then redraws the path bar
 * for the current path.
 */
package fragment

import filemanger.manager.iostudio.manager.MyApplication
import kotlin.math.roundToInt

internal fun percentageUpdate(fragment: FileExploreFragment, progress: Float) {
  // Values below 1 keep two decimals and larger ones are rounded: 0.5 shows "0.50%", and 42.6
  // shows "43%".
  fragment.bindingHolder.percentText.text = if (progress < 1) String.format(
    MyApplication.getInstance().locale,
    "%.2f%%", progress
  ) else String.format(MyApplication.getInstance().locale, "%d%%", progress.roundToInt())
  fragment.updatePathBar(fragment.currentPath)
}
