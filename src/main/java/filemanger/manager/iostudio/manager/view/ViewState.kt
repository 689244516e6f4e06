package filemanger.manager.iostudio.manager.view

/**
 * What the cleaner home's junk scan card shows: a scan running, the junk a scan found, the last
 * scan of today (its result stands), or no junk at all.
 */
sealed class ViewState : ScanStateListener {
    object Scanning : ViewState() {
        override fun applyTo(view: ScanStateView) = view.showStart()
    }

    class Progress(val bytes: Long) : ViewState() {
        override fun applyTo(view: ScanStateView) = view.showJunkSize(bytes)
    }

    object Ready : ViewState() {
        override fun applyTo(view: ScanStateView) = view.showJunkFound()
    }

    object Finished : ViewState() {
        override fun applyTo(view: ScanStateView) = view.showCleanEmpty()
    }
}
