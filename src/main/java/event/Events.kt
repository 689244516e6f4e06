package event

// Events posted and received through EventBus (org.greenrobot.eventbus). Those without fields only
// tell subscribers that something changed.

class RefreshEvent2(private val mode: Int = 0) {
    /** Mode 0 is posted after a copy, move or extract was chosen: the hosts show the paste bar. */
    fun shouldShowPaste(): Boolean = mode == 0

    /** Mode 1 is posted when the queued paste ended or was dropped: an open paste bar closes. */
    val isClosePaste: Boolean get() = mode == 1

    /** Mode 2 is posted when the folder under a pending paste changed: the bar rechecks its buttons. */
    val isRefreshButtons: Boolean get() = mode == 2
}

class ExitEvent
class FileListRefreshEvent
class MediaRescanEvent
class ViewTypeChangedEvent
class ReloadEvent
class RefreshAllEvent
class AudioPlayerAttachedEvent
class BackupEvent
class ChangeEvent
class ChooserCanceledEvent
class CleanDoneEvent
class CleanEvent
class CloseDialogEvent
class CloudAccountChangeEvent
class CloudReloadEvent
/** Posted when a bottom controller goes away: finish asks the screen to close, needsRefresh to reload. */
class ControllerRemoveEvent(private val finish: Boolean = false, val needsRefresh: Boolean = true) {
    fun shouldFinish(): Boolean = finish
}
class CleanerFileDeleteEvent
class DeleteDoneEvent
class FavoriteRemovedEvent
class HiddenRestoreEvent
class HomeReloadEvent
class LanRefreshEvent
class LanServerChangeEvent
class ListChangedEvent
class AppUsageEvent
class OpenAsCancelEvent
class RemoveAdEvent
class SafePlayExitEvent
class StorageChangedEvent
class SwitchTypeEvent
class UninstallCompleteEvent
class UsbPermissionEvent
class PermissionLostEvent

class CleanerToggleEvent(private val visible: Boolean) {
    fun isVisible(): Boolean = visible
}

class CopyStateEvent(var isCancelled: Boolean = false)

class EditSaveEvent(var path: String? = null)

class FinishActivityEvent {
    var finish = false
}

class LoadDataEvent(val fromCache: Boolean)

class PathEvent(val path: String?)

class PathSelectedEvent(val path: String?)
