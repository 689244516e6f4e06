package event

// Events posted and received through EventBus (org.greenrobot.eventbus). Those without fields only
// tell subscribers that something changed.

class RefreshEvent2(private val mode: Int = 0) {
    /** Mode 1 is posted after a copy or move was chosen, when the paste bar is shown. */
    fun shouldShowPaste(): Boolean = mode == 1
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
class ControllerRemoveEvent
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
