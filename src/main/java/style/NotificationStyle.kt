package style

import settings.GuideSettings

/** Which reminder layout to use: the one with a number once a scan has found junk, else the plain one. */
object NotificationStyle {
    @JvmStatic
    fun isNumberStyle(): Boolean = GuideSettings.getLastScanSize() > 0
}
