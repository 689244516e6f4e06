/*
 * Runs the settings screen: onCreate loads each stored preference into its switch or label, then
 * registers this activity as the click and checked-change listener for the rows and switches. A
 * row click goes through onClick, which either toggles the matching switch or opens a dialog or
 * another screen. A switch change goes through onCheckedChanged, which writes the preference, logs
 * an analytics event and sometimes posts an EventBus event for other subscribers. Dialog choices
 * write to AppSettings and refresh their summary label in place, while a language change or an OK
 * result from the theme screen finishes this activity and starts a fresh one. Storage figures are
 * read on the IO dispatcher and then shown on the main thread, and the EventBus registration made
 * in onCreate is undone in onPause when finishing and in onDestroy.
 */
package filemanger.manager.iostudio.manager

import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SwitchCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import app.clean.WhiteListManager
import app.db.DefaultOpenPackageStore
import app.binding.SettingsBinding
import app.dialog.SizedDialog
import app.dialog2.MultiOptionDialog
import app.dialog2.TwoButtonDialog
import app.res.BaseActivity
import app.unlock.AdPrefs
import app.util.AppSettings
import app.util.DimenUtils
import app.util.DlgUtils
import app.util.FileUtil
import app.util.IntentLauncher
import app.util.LanguageUtils
import app.util.StorageUtils
import app.util.ThemeManager
import format2.CommonUtils
import format2.ToastUtils2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.consumeEach
import event.CleanerToggleEvent
import event.FileHiddenEvent
import event.RemoveAdEvent
import event.StorageChangedEvent
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import settings.ReminderSettings
import settings.GuideSettings
import adcontrol.AdVisibility
import app.observe.WhitelistChangeNotifier
import files.fileexplorer.filemanager.R
import phone.cleaner.cache.junk.whitelist.JunkWhitelistActivity
import phone.cleaner.cache.notification.ForegroundNotificationService
import phone.cleaner.cache.notification.ReminderNotifier
import java.util.Locale

/**
 * The activity is itself the View.OnClickListener and CompoundButton.OnCheckedChangeListener, so
 * one instance is passed to every listener setter and the work is chosen by view id inside onClick
 * and onCheckedChanged.
 */
class SettingActivity : BaseActivity(), View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * These switch and text fields are nullable because onCreate fills them with findViewById. The
     * !! uses in onClick and the dialogs depend on onCreate having found each view.
     */
    private var cbFileExtractor: SwitchCompat? = null
    /**
     * Assigned right after super.onCreate. Any use before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: SettingsBinding
    private var cbImageViewer: SwitchCompat? = null
    private var cbMusicPlayer: SwitchCompat? = null
    private var cbShowHidden: SwitchCompat? = null
    private var cbShowNewFiles: SwitchCompat? = null
    private var cbVideoPlayer: SwitchCompat? = null
    private var deleteModeText: TextView? = null
    private var languageText: TextView? = null
    /**
     * Kept as a field so unregisterListeners can detach the scroll listener that onCreate
     * attached.
     */
    private var scrollView: NestedScrollView? = null
    private var versionText: TextView? = null

    /**
     * Registered while the activity is being constructed, because registerForActivityResult has to
     * be called before the activity starts. openThemePage launches through it, and a RESULT_OK
     * result rebuilds this screen from the current settings through restartActivity.
     */
    private val activityResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult<Intent, ActivityResult>(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                restartActivity()
            }
        }

    /**
     * Puts a switch back to checked without running onCheckedChanged. The listener is removed, the
     * state is set, and the listener is attached again. Without the detach, setChecked(true) would
     * re-enter the checked-true branch, log the turn-on event and call onCleanerToggled(true). Its
     * only caller is the decline path of the turn-off dialog, so it only ever sets true.
     */
    private fun restoreButtonState(button: CompoundButton) {
        button.setOnCheckedChangeListener(null)
        button.setChecked(true)
        button.setOnCheckedChangeListener(this)
    }

    /**
     * Looks up NotificationManager through the application object, using the same key as
     * Context.NOTIFICATION_SERVICE, and cancels the notification posted with id 100.
     * onCleanerToggled calls it when the cleaner is switched off.
     */
    private fun cancelNotification() {
        val app = MyApplication.getApp()
        val notificationManager =
            app.getSystemService("notification") as NotificationManager
        notificationManager.cancel(100)
    }

    /**
     * Clears the stored defaults through a fresh DefaultOpenPackageStore, then shows a toast to
     * confirm.
     */
    private fun clearDefaultSettings() {
        DefaultOpenPackageStore().clearDefaults()
        ToastUtils2.show(R.string.defaults_cleared)
    }

    /**
     * Runs from onPause once the activity is finishing and again from onDestroy, so it can run
     * twice during one teardown.
     */
    private fun unregisterListeners() {
        scrollView?.setOnScrollChangeListener(null as NestedScrollView.OnScrollChangeListener?)
        EventBus.getDefault().unregister(this)
    }

    /**
     * Order matters here. The flag is saved and broadcast first, then the rows are redrawn, then
     * the notification service and the alarm are adjusted. The foreground service runs only when
     * the cleaner and the reminder setting are both on. For example, enabled=true with the
     * reminder off stops the service but still schedules the next reminder. enabled=false stops
     * the service, cancels the alarm and removes notification 100.
     */
    private fun onCleanerToggled(enabled: Boolean) {
        AppSettings.setCleanerTab(enabled)
        EventBus.getDefault().post(CleanerToggleEvent(enabled))
        updateCleanerViews(enabled)
        if (enabled && ReminderSettings.isEnabled()) {
            ForegroundNotificationService.start(this, "show")
        } else {
            ForegroundNotificationService.stop(this)
        }
        if (enabled) {
            ReminderNotifier.instance.scheduleNext(this)
        } else {
            ReminderNotifier.instance.cancelAlarm(this)
            cancelNotification()
        }
    }

    /**
     * Entry 0 is the follow-system choice, and entries 1 to n are LanguageUtils.languageNames in
     * order. A saved language index i therefore appears at position i + 1. The system locale is
     * read from Resources.getSystem(), which is not changed by the app's own locale override, so
     * the entry shows the device language written in that same language.
     */
    private fun buildLanguageOptions(): ArrayList<String> {
        val languageNames = LanguageUtils.languageNames
        val options = ArrayList<String>(languageNames.size + 1)
        options.add(
            String.format(
                Locale.ENGLISH,
                "%s (%s)",
                getString(R.string.follow_system),
                Resources.getSystem().getConfiguration().locale.getDisplayLanguage(
                    Resources.getSystem().getConfiguration().locale
                )
            )
        )
        options.addAll(listOf(*languageNames))
        return options
    }

    private fun openProActivity() {
        startActivity(Intent(this, ProMemberActivity::class.java))
    }

    /**
     * Hides the banner row and stores AdVisibility as false. onRemoveAd calls it on the main
     * thread.
     */
    private fun hideAdBanner() {
        binding.contentLayout.visibility = View.GONE
        AdVisibility.setVisible(false)
    }

    /**
     * Option 0 is copy/move and option 1 is copy/cut. Option 1 is preselected when
     * isUseDirectCopyMove is true, so the stored boolean maps to an index and back through
     * selectedIndex == 1.
     */
    private fun showCopyModeDialog() {
        val options = arrayOf<Pair<String, String>>(
            Pair(getString(R.string.copy_mode_copy_move), getString(R.string.copy_mode_copy_move_desc)),
            Pair(getString(R.string.copy_mode_copy_cut), getString(R.string.copy_mode_copy_cut_desc))
        )
        MultiOptionDialog(this).setTitleRes(R.string.copy_mode_title)
            .setOptionsWithDescription(
                options,
                (if (AppSettings.isUseDirectCopyMove()) 1 else 0).toInt()
            ) { dialog, selectedIndex ->
                AppSettings.setUseDirectCopyMove(selectedIndex == 1)
                // Only the copy/cut choice writes 3 under show_switch_copy_mode_count. The
                // copy/move choice leaves that key unchanged.
                if (selectedIndex == 1) {
                    app.util.PrefStore.putInt2("show_switch_copy_mode_count", 3)
                    analytics2.Analytics.trackEvent("Copyway", "CopyCut")
                } else {
                    analytics2.Analytics.trackEvent("Copyway", "CopyMove")
                }
                // The label is read back from AppSettings after the write, so it shows the stored
                // value rather than the tapped row.
                binding.secondaryTitle.setText(
                    if (AppSettings.isUseDirectCopyMove()) R.string.copy_mode_copy_cut else R.string.copy_mode_copy_move
                )
                dialog.dismiss()
            }.show()
    }

    /**
     * Option 0 means move to the recycle bin and option 1 means delete forever. When
     * isPriorityRecycleBin is false, option 1 is preselected, and a pick is saved as index == 0.
     */
    private fun showDeleteModeDialog() {
        val selectedIndex = if (!AppSettings.isPriorityRecycleBin()) 1 else 0
        val options = ArrayList<String>()
        options.add(getString(R.string.move_to_recycle_bin))
        options.add(getString(R.string.delete_forever))
        MultiOptionDialog(this).setTitleRes(R.string.delete_mode_title)
            .setOptions(options.toTypedArray(), selectedIndex, false) { dialog, index ->
                analytics2.Analytics.trackEvent(
                    "DeleteSettings",
                    if (index == 0) "MovetoRecycleBin" else "DeleteForever"
                )
                dialog.dismiss()
                AppSettings.setPriorityRecycleBin(index == 0)
                deleteModeText!!.setText(
                    if (AppSettings.isPriorityRecycleBin()) R.string.move_to_recycle_bin else R.string.delete_forever
                )
            }.show()
    }

    private fun openFaq() {
        startActivity(Intent(this, WebActivity::class.java).putExtra("content", "FAQ"))
    }

    private fun openFeedback() {
        DlgUtils.showFeedbackFromPage(this, "Setting")
    }

    /**
     * When enabled, the three cleaner rows are shown and wired. Each switch gets its stored state
     * before its listener is attached, so the initial setChecked does not fire onCheckedChanged.
     * When disabled, the rows are only hidden and their listeners stay attached. The whitelist
     * collector runs in lifecycleScope: it is suspended while the activity is below STARTED and
     * cancelled on destroy.
     */
    private fun updateCleanerViews(enabled: Boolean) {
        if (enabled) {
            binding.leadingSubtitle.setText(R.string.cleaner_on_hint)
            binding.footerDetail.visibility = View.GONE
            binding.decimalDetailRow.visibility = View.VISIBLE
            binding.decimalDetailRow.setOnClickListener(this)
            binding.detailSwitch.setChecked(ReminderSettings.isEnabled())
            binding.detailSwitch.setOnCheckedChangeListener(this)
            binding.detailRow.visibility = View.VISIBLE
            binding.detailRow.setOnClickListener(this)
            binding.detailToggle.setChecked(GuideSettings.isEnabled())
            binding.detailToggle.setOnCheckedChangeListener(this)
            binding.leadingSubtitleRow.visibility = View.VISIBLE
            binding.leadingSubtitleRow.setOnClickListener(this)
            lifecycleScope.launchWhenStarted {
                WhitelistChangeNotifier.stateChanges()
                    .changes()
                    .consumeEach {
                        updateJunkWhitelistCount()
                    }
            }
            // Fills in the count straight away, because the collector above only fires on later
            // whitelist changes.
            updateJunkWhitelistCount()
        } else {
            binding.leadingSubtitle.setText(R.string.cleaner_off_hint)
            binding.decimalDetailRow.visibility = View.GONE
            binding.detailRow.visibility = View.GONE
            binding.leadingSubtitleRow.visibility = View.GONE
            binding.footerDetail.visibility = View.VISIBLE
        }
    }

    private fun openSortedActivity() {
        startActivity(Intent(this, SortedActivity::class.java).putExtra("type", 15))
    }

    /**
     * selectedIndex follows the same +1 mapping as buildLanguageOptions. A saved value of 2
     * selects entry 3, which is languageNames[2], and picking entry 0 saves -1. Re-picking the
     * current entry only rewrites the label. A different entry saves it, applies it, updates the
     * application locale and then restarts, so the new instance inflates its views in the new
     * language.
     */
    private fun showLanguageDialog() {
        val selectedIndex = LanguageUtils.getSavedLanguage(this) + 1
        val options = buildLanguageOptions()
        MultiOptionDialog(this).setTitleRes(R.string.language_title)
            .setOptions(options.toTypedArray(), selectedIndex, false) { dialog, which ->
                dialog.dismiss()
                languageText!!.text = options[which]
                if (selectedIndex != which) {
                    LanguageUtils.saveLanguage(this, which - 1)
                    LanguageUtils.setLanguage(this, which - 1)
                    MyApplication.getApp().updateLocale(MyApplication.getApp())
                    restartActivity()
                }
            }.show()
    }

    /**
     * Option 0 opens zip files in the zip viewer and option 1 in the file extractor. The stored
     * boolean is isOpenWithZipViewer, so option 0 is preselected when it is true.
     */
    private fun showZipModeDialog() {
        val options = arrayOf<Pair<String, String>>(
            Pair(getString(R.string.zip_viewer), getString(R.string.zip_viewer_desc)),
            Pair(getString(R.string.file_extractor), getString(R.string.file_extractor_desc))
        )
        MultiOptionDialog(this).setTitleRes(R.string.open_zip_title).setDividerVisible(true)
            .setOptionsWithDescription(
                options,
                (if (AppSettings.isOpenWithZipViewer()) 0 else 1).toInt()
            ) { dialog, selectedIndex ->
                analytics2.Analytics.trackEvent(
                    "openzipfilesway",
                    if (selectedIndex == 0) "ZipViewer" else "FileExtractor"
                )
                AppSettings.setOpenWithZipViewer(selectedIndex == 0)
                binding.detailLabel.setText(
                    if (AppSettings.isOpenWithZipViewer()) R.string.zip_viewer else R.string.file_extractor
                )
                dialog.dismiss()
            }.show()
    }

    private fun openPolicy() {
        startActivity(Intent(this, WebActivity::class.java).putExtra("content", "Policy"))
    }

    /**
     * Uses only the first volume from getAllVolumes. The used/total line and the available line
     * are built on the IO dispatcher, and the dialog is built after withContext returns to the
     * coroutine's own context. If the volume list is empty, both descriptions stay empty and the
     * dialog still opens. The returned Job is not kept by onClick.
     */
    private fun showSpaceDisplayDialog(): Job {
        return launch {
            var totalSpaceLabel: String = ""
            var spaceLabel: String = ""
            withContext(Dispatchers.IO) {
                val volumes = StorageUtils.getAllVolumes()!!
                if (volumes.isNotEmpty()) {
                    val rootPath = volumes[0].getPath()
                    val totalSpace = StorageUtils.getTotalSpace(rootPath)
                    val usedSpace = StorageUtils.getUsedSpace(rootPath)
                    totalSpaceLabel = String.format(
                        MyApplication.getApp().getLocale(),
                        "%s / %s",
                        *arrayOf<Any?>(
                            FileUtil.formatFileSize(usedSpace),
                            FileUtil.formatFileSize(totalSpace)
                        )
                    )
                    val availableSpace = StorageUtils.getAvailableSpace(rootPath)
                    spaceLabel = MyApplication.getApp()
                        .getString(R.string.space_available_format, FileUtil.formatFileSize(availableSpace))
                }
            }

            val options = arrayOf(
                Pair(getString(R.string.display_used_space), totalSpaceLabel),
                Pair(getString(R.string.display_available_space), spaceLabel)
            )
            MultiOptionDialog(this@SettingActivity).setTitleRes(R.string.storage_space_title).setDividerVisible(true)
                .setOptionsWithDescription(
                    options,
                    (if (AppSettings.isDisplaySpaceWithUsed()) 0 else 1).toInt()
                ) { dialog, selectedIndex ->
                    analytics2.Analytics.trackEvent(
                        "StorageSpace",
                        if (selectedIndex == 0) "DisplayUsedSpace" else "DisplayAvailableSpace"
                    )
                    // The setting is saved first. Then the storage hint is rebuilt on the main
                    // dispatcher and StorageChangedEvent is posted, so other subscribers read the
                    // new value.
                    AppSettings.setDisplaySpaceWithUsed(selectedIndex == 0)
                    GlobalScope.launch(Dispatchers.Main) {
                        updateStorageHint()
                        EventBus.getDefault().post(StorageChangedEvent())
                    }
                    dialog.dismiss()
                }.show()
        }
    }

    private fun openTermsOfUse() {
        startActivity(Intent(this, WebActivity::class.java).putExtra("content", "TermsOfUse"))
    }

    /**
     * Launching through activityResultLauncher lets a RESULT_OK from ThemeActivity restart this
     * screen. Storing true under is_show_theme_new_tag marks the new tag as seen. onCreate shows
     * the tag only while that value is false, so it stays hidden after the first visit.
     */
    private fun openThemePage() {
        activityResultLauncher.launch(Intent(this, ThemeActivity::class.java))
        app.util.PrefStore.putBoolean2("is_show_theme_new_tag", true)
        findViewById<View>(R.id.themeNewTag).visibility = View.GONE
    }

    /**
     * The count is read on the IO dispatcher and written to leadingTitle back on the main thread.
     * The work waits until the activity is at least STARTED.
     */
    private fun updateJunkWhitelistCount() {
        lifecycleScope.launchWhenStarted {
            val count = withContext(Dispatchers.IO) {
                WhiteListManager(MyApplication.getApp()).getCount()
            }
            binding.leadingTitle.text = count.toString()
        }
    }

    /**
     * RESULT_OK is set before finish so the screen that opened settings receives it. A new
     * SettingActivity is then started, and its onCreate reads every setting again.
     */
    private fun restartActivity() {
        setResult(Activity.RESULT_OK)
        finish()
        startActivity(Intent(this, SettingActivity::class.java))
    }

    /**
     * Builds the label for the current mode. When a volume exists, it appends two spaces and a
     * bracketed summary. spaceBlockStart begins at the label length and moves forward by 2 to step
     * over the spaces. So a 17-character label with a 20-character summary gets its spans on [19,
     * 39). With no volume, spaceLength stays -1 and the plain label is shown without spans.
     */
    private suspend fun updateStorageHint() {
        val isUsedSpace: Boolean = AppSettings.isDisplaySpaceWithUsed()
        val hintText: StringBuffer = StringBuffer()
        if (isUsedSpace) {
            hintText.append(getString(R.string.display_used_space))
        } else {
            hintText.append(getString(R.string.display_available_space))
        }

        var spaceBlockStart = hintText.length
        var spaceLength = -1
        // spaceBlockStart and spaceLength are changed inside this IO block and read after
        // withContext returns, so the span code below sees their final values.
        withContext(Dispatchers.IO) {
            val volumes = StorageUtils.getAllVolumes()!!
            if (volumes.isNotEmpty()) {
                val spaceText: String
                if (isUsedSpace) {
                    val totalSpace = StorageUtils.getTotalSpace(volumes[0].getPath())
                    val usedSpace = StorageUtils.getUsedSpace(volumes[0].getPath())
                    spaceText = String.format(
                        MyApplication.getApp().getLocale(),
                        "(%s / %s)",
                        *arrayOf<Any?>(
                            FileUtil.formatFileSize(usedSpace),
                            FileUtil.formatFileSize(totalSpace)
                        )
                    )
                } else {
                    val availableSpace = StorageUtils.getAvailableSpace(volumes[0].getPath())
                    spaceText = "(" + MyApplication.getApp()
                        .getString(R.string.space_available_format, FileUtil.formatFileSize(availableSpace)) + ")"
                }
                spaceLength = spaceText.length
                spaceBlockStart += 2
                hintText.append("  ").append(spaceText)
            }
        }
        var text: CharSequence = hintText
        // Highlight the appended space summary
        if (spaceLength != -1) {
            // AbsoluteSizeSpan with an int size takes pixels, which is why 12dp goes through
            // DimenUtils.dpToPx first. The colour comes from the theme attribute
            // hint_highlight_color.
            val spacedBuilder = SpannableString(text)
            val colorSpan = ForegroundColorSpan(
                ThemeManager.getThemeColor(
                    R.attr.hint_highlight_color
                )
            )
            val sizeSpan =
                AbsoluteSizeSpan(DimenUtils.dpToPx(12.0f))
            spacedBuilder.setSpan(
                colorSpan,
                spaceBlockStart,
                spaceLength + spaceBlockStart,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            spacedBuilder.setSpan(
                sizeSpan,
                spaceBlockStart,
                spaceLength + spaceBlockStart,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            text = spacedBuilder
        }
        binding.scrollLabel.text = text
    }

    /**
     * Handles changes by switch id. Most branches write one AppSettings flag and log one event.
     * For h5, turning on takes effect at once, but turning off only shows a confirmation dialog
     * while the switch already reads off.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (buttonView.getId()) {
            R.id.h5 -> {
                if (isChecked) {
                    analytics2.Analytics.trackEvent(
                        "Settings",
                        "TurnonCleaner"
                    )
                    onCleanerToggled(true)
                } else {
                    analytics2.Analytics.trackEvent(
                        "Settings",
                        "TurnoffCleaner"
                    )
                    val dialog: Dialog =
                        TwoButtonDialog(buttonView.getContext())
                            .setMessage(
                                DlgUtils.getStringRes(R.string.turn_off_cleaner_message)
                            )
                            .setHint(
                                DlgUtils.getStringRes(R.string.turn_off_cleaner_hint)
                            )
                            .setButtonTexts(
                                DlgUtils.getStringRes(R.string.cleaner_dialog_negative),
                                DlgUtils.getStringRes(R.string.cleaner_dialog_positive)
                            )
                            .setListener(object : TwoButtonDialog.ActionListener() {
                                // The negative button confirms and actually turns the cleaner off.
                                override fun onNegativeClick(dialog: SizedDialog) {
                                    super.onNegativeClick(dialog)
                                    onCleanerToggled(false)
                                }

                                // The positive button and a cancel both keep the cleaner on by
                                // putting the switch back without firing this listener again.
                                override fun onPositiveClick(dialog: SizedDialog) {
                                    super.onPositiveClick(dialog)
                                    restoreButtonState(buttonView)
                                }
                            })
                    dialog.setOnCancelListener {
                        restoreButtonState(buttonView)
                    }
                    DlgUtils.show(dialog)
                }
            }

            // Saves the reminder flag and starts or stops the foreground service directly. This
            // branch does not check the cleaner flag the way onCleanerToggled does.
            R.id.u2 -> {
                ReminderSettings.setEnabled(isChecked)
                if (isChecked) {
                    ForegroundNotificationService.start(this, "show")
                } else {
                    ForegroundNotificationService.stop(this)
                }
            }

            // Saves the guide flag and then has ReminderNotifier schedule its next reminder.
            R.id.u6 -> {
                GuideSettings.setEnabled(isChecked)
                ReminderNotifier.instance.scheduleNext(buttonView.getContext())
            }

            // After saving, FileHiddenEvent is posted so subscribers can react to the changed
            // hidden-file setting.
            R.id.cbShowHidden -> {
                AppSettings.setShowHidden(isChecked)
                EventBus.getDefault().post(FileHiddenEvent())
                analytics2.Analytics.trackEvent(
                    "Settings",
                    "ShowhiddenfilesClick"
                )
            }

            // This branch and the ones that follow each log an analytics event and store a single
            // boolean. Nothing else on this screen is refreshed.
            R.id.cbShowNewFiles -> {
                analytics2.Analytics.trackEvent(
                    "Settings",
                    "ShownewfilesClick"
                )
                AppSettings.setShowNew(isChecked)
            }

            R.id.a3n -> {
                analytics2.Analytics.trackEvent(
                    "Settings",
                    "TextEditorClick"
                )
                AppSettings.setUseEditor(isChecked)
            }

            R.id.cbVideoPlayer -> {
                analytics2.Analytics.trackEvent(
                    "Settings",
                    "VideoPlayerClick"
                )
                AppSettings.setUseVideo(isChecked)
            }

            R.id.cbMusicPlayer -> {
                analytics2.Analytics.trackEvent(
                    "Settings",
                    "MusicPlayerClick"
                )
                AppSettings.setUseAudio(isChecked)
            }

            R.id.cbImageViewer -> {
                analytics2.Analytics.trackEvent(
                    "Settings",
                    "ImageViewerClick"
                )
                AppSettings.setUseImage(isChecked)
            }

            R.id.cbFileExtractor -> {
                analytics2.Analytics.trackEvent(
                    "Settings",
                    "FileExtractorClick"
                )
                AppSettings.setUseZip(isChecked)
            }

            R.id.a7k -> {
                analytics2.Analytics.trackEvent(
                    "Settings",
                    "ZipViewerClick"
                )
                AppSettings.setUseZipViewer(isChecked)
            }
        }
    }

    /**
     * Rows that carry a switch just toggle it. The toggle fires onCheckedChanged, which then does
     * the saving and logging. The other rows open a dialog or screen, and some log an analytics
     * event first.
     */
    override fun onClick(v: View) {
        when (v.getId()) {
            R.id.cbShowHiddenLayout -> cbShowHidden!!.toggle()
            R.id.cbShowNewFilesLayout -> cbShowNewFiles!!.toggle()
            R.id.themeLayout -> openThemePage()
            R.id.cbVideoPlayerLayout -> cbVideoPlayer!!.toggle()
            R.id.cbMusicPlayerLayout -> cbMusicPlayer!!.toggle()
            R.id.cbImageViewerLayout -> cbImageViewer!!.toggle()
            R.id.cbFileExtractorLayout -> cbFileExtractor!!.toggle()
            R.id.a7j -> binding.footerSwitchThree.toggle()
            R.id.a26 -> binding.scrollItemSwitch.toggle()
            R.id.languageLayout -> showLanguageDialog()
            R.id.sortLayout -> openSortedActivity()
            R.id.deleteLayout -> showDeleteModeDialog()
            // The defaults are cleared as soon as this row is tapped, with no confirmation dialog.
            R.id.clearDefaultLayout -> {
                analytics2.Analytics.trackEvent(
                    "Settings",
                    "ClearDefaultsClick"
                )
                clearDefaultSettings()
            }

            R.id.copyModeLayout -> showCopyModeDialog()
            R.id.a3m -> {
                analytics2.Analytics.trackEvent(
                    "Settings",
                    "ZipViewerClick"
                )
                showZipModeDialog()
            }

            R.id.h9 -> JunkWhitelistActivity.start(this)
            R.id.junkSubtitleLayout -> {
                analytics2.Analytics.trackEvent(
                    "Settings",
                    "FeedbackClick"
                )
                openFeedback()
            }

            R.id.tvShare -> {
                analytics2.Analytics.trackEvent(
                    "Settings",
                    "Sharewithfriends"
                )
                IntentLauncher.shareAppLink(this)
            }

            R.id.ul -> {
                analytics2.Analytics.trackEvent(
                    "Settings",
                    "StorageSpaceClick"
                )
                // Returns a Job that is not stored, so the coroutine is not cancelled from here.
                showSpaceDisplayDialog()
            }

            R.id.xt -> {
                analytics2.Analytics.trackEvent(
                    "Pro",
                    "Pro_Settings"
                )
                openProActivity()
            }

            R.id.detailItemLayoutThree -> openFaq()
            R.id.termsOfUseView -> openTermsOfUse()
            R.id.policyView -> openPolicy()
            R.id.u5 -> binding.detailToggle.toggle()
            R.id.h4 -> binding.leadingSwitch.toggle()
            R.id.u1 -> binding.detailSwitch.toggle()
        }
    }

    /**
     * The binding is inflated and set as content before any findViewById, because the lookups need
     * the view tree. Each switch gets its stored value before its listener is attached, so
     * restoring state does not save or log anything. The EventBus registration here is what lets
     * onRemoveAd receive events.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = SettingsBinding.inflate(this.getLayoutInflater())
        setContentView(binding.getRoot())
        setupToolbar()
        super.setTitle(R.string.settings)
        EventBus.getDefault().register(this)
        setHomeButtonEnabled(true)
        getSupportActionBar()!!.setHomeAsUpIndicator(R.drawable.ic_back)
        findViewById<View>(R.id.cbShowHiddenLayout).setOnClickListener(this)
        cbShowHidden = findViewById<SwitchCompat?>(R.id.cbShowHidden)
        cbShowHidden?.setChecked(AppSettings.isShowHidden())
        cbShowHidden?.setOnCheckedChangeListener(this)
        findViewById<View>(R.id.cbShowNewFilesLayout).setOnClickListener(this)
        cbShowNewFiles = findViewById<SwitchCompat?>(R.id.cbShowNewFiles)
        cbShowNewFiles?.setChecked(AppSettings.isShowNew())
        cbShowNewFiles?.setOnCheckedChangeListener(this)
        findViewById<View>(R.id.themeLayout).setOnClickListener(this)
        versionText = findViewById<TextView?>(R.id.tvVersion)
        versionText?.setText(ThemeManager.getThemeName())
        // The tag stays visible until openThemePage stores true under this key.
        if (!app.util.PrefStore.getBoolean2("is_show_theme_new_tag", false)) {
            findViewById<View>(R.id.themeNewTag).visibility = View.VISIBLE
        }
        val isCleanerTab: Boolean = AppSettings.isCleanerTab()
        binding.leadingSwitch.setChecked(isCleanerTab)
        binding.leadingSubtitle.setText(if (isCleanerTab) R.string.cleaner_on_hint else R.string.cleaner_off_hint)
        binding.leadingSwitch.setOnCheckedChangeListener(this)
        binding.leadingRow.setOnClickListener(this)
        // Shows or hides the three cleaner rows and attaches their listeners to match the stored
        // cleaner flag.
        updateCleanerViews(isCleanerTab)
        findViewById<View>(R.id.cbVideoPlayerLayout).setOnClickListener(this)
        cbVideoPlayer = findViewById<SwitchCompat?>(R.id.cbVideoPlayer)
        cbVideoPlayer?.setChecked(AppSettings.isUseVideo())
        cbVideoPlayer?.setOnCheckedChangeListener(this)
        findViewById<View>(R.id.cbMusicPlayerLayout).setOnClickListener(this)
        cbMusicPlayer = findViewById<SwitchCompat?>(R.id.cbMusicPlayer)
        cbMusicPlayer?.setChecked(AppSettings.isUseAudio())
        cbMusicPlayer?.setOnCheckedChangeListener(this)
        findViewById<View>(R.id.cbImageViewerLayout).setOnClickListener(this)
        cbImageViewer = findViewById<SwitchCompat?>(R.id.cbImageViewer)
        cbImageViewer?.setChecked(AppSettings.isUseImage())
        cbImageViewer?.setOnCheckedChangeListener(this)
        findViewById<View>(R.id.cbFileExtractorLayout).setOnClickListener(this)
        binding.footerRowThree.setOnClickListener(this)
        cbFileExtractor = findViewById<SwitchCompat?>(R.id.cbFileExtractor)
        cbFileExtractor?.setChecked(AppSettings.isUseZip())
        cbFileExtractor?.setOnCheckedChangeListener(this)
        binding.footerSwitchThree.setChecked(AppSettings.isUseZipViewer())
        binding.footerSwitchThree.setOnCheckedChangeListener(this)
        binding.scrollItemRowTwo.setOnClickListener(this)
        binding.scrollItemSwitch.setChecked(AppSettings.isUseEditor())
        binding.scrollItemSwitch.setOnCheckedChangeListener(this)
        findViewById<View>(R.id.languageLayout).setOnClickListener(this)
        languageText = findViewById<TextView?>(R.id.tvLanguage)
        // Applies the same saved-index + 1 mapping into buildLanguageOptions that
        // showLanguageDialog uses.
        languageText?.setText(
            buildLanguageOptions().get(
                LanguageUtils.getSavedLanguage(
                    this
                ) + 1
            )
        )
        findViewById<View>(R.id.sortLayout).setOnClickListener(this)
        findViewById<View>(R.id.deleteLayout).setOnClickListener(this)
        deleteModeText = findViewById<TextView?>(R.id.tvDeleteMode)
        deleteModeText?.setText(if (AppSettings.isPriorityRecycleBin()) R.string.move_to_recycle_bin else R.string.delete_forever)
        findViewById<View>(R.id.clearDefaultLayout).setOnClickListener(this)
        findViewById<View>(R.id.copyModeLayout).setOnClickListener(this)
        binding.detailItemRow.setOnClickListener(this)
        binding.secondaryTitle.setText(if (AppSettings.isUseDirectCopyMove()) R.string.copy_mode_copy_cut else R.string.copy_mode_copy_move)
        binding.detailLabel.setText(if (AppSettings.isOpenWithZipViewer()) R.string.zip_viewer else R.string.file_extractor)
        binding.scrollItemRow.setOnClickListener(this)
        // The hint reads storage through the IO dispatcher, so it is filled in after the screen
        // has started rather than during onCreate.
        lifecycleScope.launchWhenStarted {
            updateStorageHint()
        }
        findViewById<View>(R.id.junkSubtitleLayout).setOnClickListener(this)
        findViewById<View>(R.id.detailItemLayoutThree).setOnClickListener(this)
        findViewById<View>(R.id.tvShare).setOnClickListener(this)
        val tvPrivacyPolicy = findViewById<TextView>(R.id.tvPrivacyPolicy)
        tvPrivacyPolicy.setText(getString(R.string.share_app_format, getString(R.string.app_label)))
        findViewById<View>(R.id.termsOfUseView).setOnClickListener(this)
        findViewById<View>(R.id.policyView).setOnClickListener(this)
        val appVersionText = findViewById<View>(R.id.tv_app_version) as TextView
        val versionName = CommonUtils.getVersionName(this)
        appVersionText.setText(getString(R.string.version_format, versionName))
        versionName!!.substring(versionName.length - 1)
        // The banner row is clickable only while ads are both not removed and enabled. Otherwise
        // it is hidden. A later RemoveAdEvent hides it through hideAdBanner.
        if (!AdPrefs.isAdRemoved() && AdPrefs.isAdEnabled()) {
            binding.contentLayout.setOnClickListener(this)
        } else {
            binding.contentLayout.visibility = View.GONE
        }
        // gradientView!! throws if abl_tab is missing from the layout.
        val gradientView = findViewById<View?>(R.id.abl_tab)
        scrollView = findViewById<NestedScrollView?>(R.id.tvPrivacyStatement)
        val scrollListener = GradientScrollListener(gradientView!!)
        scrollView?.setOnScrollChangeListener(scrollListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterListeners()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Finishes the screen for item id 16908332, and the item is still passed on to super.
        if (item.getItemId() == 16908332) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Unregisters early when the activity is finishing, so EventBus stops delivering to an
     * activity on its way out before onDestroy runs.
     */
    override fun onPause() {
        super.onPause()
        if (isFinishing || isDestroyed) {
            unregisterListeners()
        }
    }

    /**
     * MAIN thread mode delivers the event on the UI thread, which hideAdBanner needs in order to
     * change view visibility.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRemoveAd(bus: RemoveAdEvent) {
        hideAdBanner()
    }

    /**
     * Logs a page view on every resume, including returns from the screens opened here.
     */
    override fun onResume() {
        super.onResume()
        analytics2.Analytics.trackPageView("Settings")
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_setting
    }

    /**
     * Shows gradientView whenever the scroll view is scrolled away from the top. Scrolling to y =
     * 1 makes it visible, and returning to y = 0 hides it again. It is a nested rather than inner
     * class, so it holds only the view it was given.
     */
    class GradientScrollListener(private val gradientView: View) :
        NestedScrollView.OnScrollChangeListener {
        override fun onScrollChange(
            v: NestedScrollView,
            scrollX: Int,
            scrollY: Int,
            oldScrollX: Int,
            oldScrollY: Int
        ) {
            gradientView.visibility = if (scrollY != 0) View.VISIBLE else View.GONE
        }
    }
}
