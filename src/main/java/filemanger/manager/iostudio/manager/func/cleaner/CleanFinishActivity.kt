/*
 * Shows the result page after a clean-up task, with the freed size and file counts, and suggests
 * other clean-up tasks. Launcher.start or startSimple packs the task code, size and counts into
 * Intent extras. readIntent copies them into the type, size, count and folderCount fields, and
 * refreshUi and updateSubtitle then build the screen from those fields, so readIntent must run
 * first in both onCreate and onNewIntent. refreshUi also records today's clean time for the task,
 * which isRecentlyCleaned reads to hide tasks already done today. A result ad is preloaded in
 * refreshUi, shown in onStart and hidden and destroyed in finish.
 */
package filemanger.manager.iostudio.manager.func.cleaner

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.storage.StorageManager
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

import com.airbnb.lottie.LottieAnimationView

import app.util.AppListSettings
import app.util.DlgUtils
import app.util.PrefStore
import app.util.RatePrompter
import app.util.SystemUiUtils
import app.util.ThemeManager

import filemanger.manager.iostudio.manager.SortedActivity

import files.fileexplorer.filemanager.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import phone.cleaner.cache.task.utils.CustomTypefaceSpan
import app.util.DimenUtils
import view.click.SizeFormatter
import app.util.CommonUtils
import utils.ToolbarUtils
import view.click.clickWithTrigger

import settings.LargeFilesSettings
import settings.ReminderSettings

import event.CleanerFileDeleteEvent

import app.binding.ToolbarScrollBinding

import cleanitem.CleanResultItemBinding

import phone.cleaner.cache.notification.ForegroundNotificationService

import settings.GuideSettings

import analytics.AnalyticsHolder

import analytics2.Analytics

import app.res.BaseActivity
import settings.LocaleSettings

import app.dialog.SizedDialog
import app.dialog2.MultiOptionDialog

/**
 * Delegating CoroutineScope to MainScope() lets click handlers call launch directly; onDestroy
 * cancels that scope.
 */
class CleanFinishActivity : BaseActivity(), CoroutineScope by MainScope() {

    /**
     * Both entry points write the extra keys that readIntent reads; startSimple omits
     * "folder_count", so readIntent falls back to 0 for it.
     */
    companion object Launcher {
        /** 完整版：含文件数 & 文件夹数 */
        fun start(
            context: Context, type: Int, size: Long,
            count: Int, folderCount: Int,
            comeFrom: String?, comeStartTime: Long
        ) {
            val starter = Intent(context, CleanFinishActivity::class.java)
            with(starter) {
                putExtra("type", type); putExtra("size", size)
                putExtra("count", count); putExtra("folder_count", folderCount)
                putExtra("come_from", comeFrom); putExtra("come_start_time", comeStartTime)
            }
            context.startActivity(starter)
        }

        /** 简化版：不含文件夹数 */
        fun startSimple(
            context: Context, type: Int, size: Long,
            count: Int, comeFrom: String?, comeStartTime: Long
        ) {
            val starter = Intent(context, CleanFinishActivity::class.java)
            with(starter) {
                putExtra("type", type); putExtra("size", size)
                putExtra("count", count); putExtra("come_from", comeFrom)
                putExtra("come_start_time", comeStartTime)
            }
            context.startActivity(starter)
        }
    }

    /**
     * Assigned in onCreate before refreshUi, and before onStart can run, because both read views
     * through it.
     */
    private lateinit var viewBinding: ToolbarScrollBinding

    /**
     * Task code from the "type" extra, or -1 when it is absent; it picks the title, the stored
     * clean-time key, the analytics category and the recommendation left out of the list.
     */
    private var type = 0
    private var count = 0
    private var folderCount = 0
    private var size = 0L

    /**
     * Filled on the IO dispatcher when the cache recommendation is clicked; cleanCacheLauncher
     * passes it to JunkCleaningActivity and then resets it to 0.
     */
    private var pendingSize = 0L
    private var comeFrom: String? = null
    private var comeStartTime = 0L

    private var showAd = false
    private var canShowNativeAd: Boolean = true

    /**
     * Any result code except RESULT_CANCELED counts as done: it opens JunkCleaningActivity with
     * type 9, the pending size and a count of 0, then posts a sticky CleanerFileDeleteEvent so
     * subscribers that register later still receive it.
     */
    private val cleanCacheLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode != RESULT_CANCELED) {
            JunkCleaningActivity.startWithoutFolderCount(this, 9, pendingSize, 0, null, System.currentTimeMillis())
            pendingSize = 0
            org.greenrobot.eventbus.EventBus.getDefault().postSticky(CleanerFileDeleteEvent())
        }
    }

    /**
     * Runs whatever result code the settings screen returns; the app manager opens and this page
     * closes only if usage access is now granted.
     */
    private val settingsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (AppListSettings.hasUsageAccess()) {
            openAppManager()
            finish()
        }
    }

    /**
     * readIntent must come before refreshUi, which reads the fields it sets; the rate prompt is
     * checked only after the page is built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemUiUtils.setSystemUiFlags(this)
        viewBinding = ToolbarScrollBinding.inflate(layoutInflater).also { setContentView(it.root) }
        readIntent(intent)
        setupFinishToolbar()
        refreshUi()
        RatePrompter.maybeShowRate(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        cancel()
    }

    /**
     * A reused instance gets new extras here, so the fields are read again and the page is
     * rebuilt; readIntent also advances the reminder counter on this path.
     */
    override fun onNewIntent(intent: Intent) {
        readIntent(intent)
        refreshUi()
        super.onNewIntent(intent)
    }

    /**
     * Every exit, including recommendation clicks that call finish, hides and destroys the result
     * ad.
     */
    override fun finish() {
        AnalyticsHolder.resultAd()?.hide(this)
        AnalyticsHolder.resultAd()?.destroy(this)
        super.finish()
    }
    /**
     * Shows the result ad in cardAdContainer each time the page becomes visible.
     */
    override fun onStart() {
        super.onStart()
        AnalyticsHolder.resultAd()?.show(this, viewBinding.includedLayout.cardAdContainer)
    }


    private fun setupFinishToolbar() {
        setSupportActionBar(viewBinding.toolbar)
        supportActionBar?.apply { setHomeButtonEnabled(true); setDisplayHomeAsUpEnabled(true) }
        ToolbarUtils.fitStatusBar(viewBinding.toolbar, DimenUtils.statusBarHeight(this))
    }

    /**
     * The up arrow goes through onBackPressed so that it also triggers the back ad.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * An unknown type keeps the default title jf and records nothing. Types 3, 5, 6, 7 and 9 log a
     * finish event; type 8 only stores its time. Each branch saves the current time under the key
     * isRecentlyCleaned reads for that type: GuideSettings for 3, LargeFilesSettings for 5, and
     * "type_N_clean_time" in PrefStore for 6 to 9.
     */
    private fun refreshUi() {
        AnalyticsHolder.resultAd()?.preload(this, { _ -> }, { })
        var title = getString(R.string.jf)
        viewBinding.includedLayout.iconImage.setImageResource(R.drawable.no)
        when (type) {
            5 -> {
                title = getString(R.string.cb)
                logCleanFinish()
                LargeFilesSettings.setLastCleanTime(System.currentTimeMillis())
                updateSubtitle()
            }

            6 -> {
                title = getString(R.string.fx)
                logCleanFinish()
                PrefStore.putLong2("type_${type}_clean_time", System.currentTimeMillis())
                updateSubtitle()
            }

            7 -> {
                title = getString(R.string.tm)
                logCleanFinish()
                PrefStore.putLong2("type_${type}_clean_time", System.currentTimeMillis())
                updateSubtitle()
            }

            8 -> {
                title = getString(R.string.br)
                PrefStore.putLong2("type_${type}_clean_time", System.currentTimeMillis())
                updateSubtitle()
            }

            9 -> {
                title = getString(R.string.cs)
                logCleanFinish()
                PrefStore.putLong2("type_${type}_clean_time", System.currentTimeMillis())
                updateSubtitle()
            }

            3 -> {
                title = getString(R.string.jf)
                updateSubtitle()
                GuideSettings.setLastJunkCleanTime(System.currentTimeMillis())
                logCleanFinish()
                ForegroundNotificationService.sendAction(this, "update")
            }
        }
        setTitle(title)
        // The list is cleared first so that a rebuild from onNewIntent does not stack a second set
        // of items.
        viewBinding.includedLayout.recommendLayout.removeAllViews()
        addRecommendItems(buildRecommendTypes())
    }

    /**
     * The order is fixed: 3, 7, 6, 5, 8, with 9 added only on Android 11 and later. The current
     * type and any type cleaned today are removed. Example: type 6 on Android 10, with junk
     * cleaned today, gives [7, 5, 8].
     */
    private fun buildRecommendTypes(): List<Int> {
        val types = mutableListOf(3, 7, 6, 5, 8)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) types.add(9)
        return types.filter { it != type && !isRecentlyCleaned(it) }
    }

    /**
     * A type counts as recent when its stored time falls on the current calendar day; a time never
     * stored reads as 0L, and codes outside 3 and 5 to 9 give false.
     */
    private fun isRecentlyCleaned(t: Int): Boolean {
        val now = System.currentTimeMillis()
        return when (t) {
            3 -> CommonUtils.isSameDay(now, GuideSettings.getLastJunkCleanTime())
            5 -> CommonUtils.isSameDay(now, LargeFilesSettings.lastCleanTime())
            6, 7, 8, 9 -> CommonUtils.isSameDay(now, PrefStore.getLong2("type_${t}_clean_time", 0L))
            else -> false
        }
    }

    /**
     * Type 3 has its own builder because its description can quote the last scan size. Only the
     * first item's Lottie view R.id.cu is shown and played; with an empty list getChildAt(0) is
     * null and nothing plays.
     */
    private fun addRecommendItems(items: List<Int>) {
        items.forEach { t ->
            if (t == 3) addJunkCleanItem() else addRecommendItemForType(t)
        }
        (viewBinding.includedLayout.recommendLayout.getChildAt(0)?.findViewById<LottieAnimationView?>(R.id.cu))?.apply {
            visibility = View.VISIBLE; playAnimation()
        }
    }

    /**
     * The action opens JunkScanActivity with the source "finish_page" and closes this page.
     */
    private fun addJunkCleanItem() {
        val title = getString(R.string.jf)
        val now = System.currentTimeMillis()
        // If the junk scan was shown today but no clean happened today, the text quotes
        // GuideSettings.getLastCleanSize(). Otherwise one of two generic lines is picked at random on
        // each build.
        val desc = if (CommonUtils.isSameDay(now, GuideSettings.getLastScanTime()) && !CommonUtils.isSameDay(now, GuideSettings.getLastJunkCleanTime())) {
            // SizeFormatter returns a number and a unit, which are joined with a space and
            // inserted into string q7.
            val (num, unit) = SizeFormatter.format(this, GuideSettings.getLastCleanSize())
            getString(R.string.q7, "$num $unit")
        } else listOf(getString(R.string.q8), getString(R.string.qc)).shuffled().first()
        val itemBinding = CleanResultItemBinding.inflate(layoutInflater)
        itemBinding.icon.setImageDrawable(ThemeManager.getThemeDrawable(R.attr.pc))
        itemBinding.titleText.text = title
        itemBinding.descText.text = desc
        itemBinding.actionButton.text = getString(R.string.df)
        itemBinding.actionButton.clickWithTrigger {
            logCleanClick("JunkClean")
            JunkScanActivity.start(this, "finish_page", System.currentTimeMillis()); finish()
        }
        addRecommendView(itemBinding.root)
    }

    /**
     * Maps a type to its icon attribute, title and description; the titles match the ones
     * refreshUi uses for the same type.
     */
    private fun addRecommendItemForType(itemType: Int) {
        val itemBinding = CleanResultItemBinding.inflate(layoutInflater)
        val (iconAttr, titleRes, descRes) = when (itemType) {
            5 -> Triple(R.attr.pd, R.string.cb, R.string.jz)
            6 -> Triple(R.attr.pb, R.string.fx, R.string.fy)
            7 -> Triple(R.attr.pg, R.string.tm, R.string.tk)
            8 -> Triple(R.attr.p7, R.string.br, R.string.bs)
            9 -> Triple(R.attr.p_, R.string.cs, R.string.cq)
            else -> Triple(-1, -1, -1)
        }
        itemBinding.icon.setImageDrawable(ThemeManager.getThemeDrawable(iconAttr))
        itemBinding.titleText.text = getString(titleRes)
        itemBinding.descText.text = getString(descRes)
        itemBinding.actionButton.text = getString(R.string.df)
        // Each branch starts its screen and then falls through to finish(). Type 8 without
        // permission and type 9 on Android 11+ return early, so the page stays open for the
        // launcher result.
        itemBinding.actionButton.clickWithTrigger {
            when (itemType) {
                // Large files open SortedActivity with type 12 and the isFromCleaner flag.
                5 -> {
                    logCleanClick("LargeFiles")
                    startActivity(
                        Intent(
                            this, SortedActivity::class.java
                        ).putExtra("type", 12).putExtra("isFromCleaner", true)
                    )
                }

                6 -> {
                    logCleanClick("DuplicateFiles")
                    // Duplicate files and storage manager share ScanningActivity and differ only
                    // in "code", 0 or 1.
                    startActivity(Intent(this, ScanningActivity::class.java).apply { putExtra("code", 0) })
                }

                7 -> {
                    logCleanClick("StorageManager")
                    startActivity(Intent(this, ScanningActivity::class.java).apply { putExtra("code", 1) })
                }

                8 -> {
                    logCleanClick("AppManager")
                    // On Android 8+ without usage access a dialog opens instead; settingsLauncher
                    // then opens the app manager once access is granted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !AppListSettings.hasUsageAccess()) {
                        showPermissionDialog(); return@clickWithTrigger
                    }
                    openAppManager()
                }

                9 -> {
                    logCleanClick("CacheFiles")
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // Folds the sizes of AppListSettings.getApps() from 0L into pendingSize,
                        // which cleanCacheLauncher forwards when the system screen returns.
                        launch(Dispatchers.IO) {
                            val entries = AppListSettings.getApps()
                            var sum = entries.fold(0L) { acc, e -> acc + e.size }
                            pendingSize = sum
                        }
                        // ACTION_CLEAR_APP_CACHE asks the system to show its screen for clearing
                        // app caches; its result returns to cleanCacheLauncher.
                        cleanCacheLauncher.launch(
                            Intent(StorageManager.ACTION_CLEAR_APP_CACHE)
                        )
                        return@clickWithTrigger
                    }
                }
            }
            finish()
        }
        addRecommendView(itemBinding.root)
    }

    /**
     * Each item fills the width, wraps its height and gets a 10 dp top margin converted to pixels.
     */
    private fun addRecommendView(view: View) {
        viewBinding.includedLayout.recommendLayout.addView(
            view, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = DimenUtils.dpToPx(this@CleanFinishActivity, 10f)
            })
    }

    /**
     * Shared by the app-manager click and settingsLauncher; SortedActivity is opened with type 21.
     */
    private fun openAppManager() = startActivity(
        Intent(this, SortedActivity::class.java).putExtra("type", 21)
    )

    /**
     * The positive button starts the usage-access settings screen through settingsLauncher and
     * then calls the base handler for the dialog's default behaviour; the negative button keeps
     * the default.
     */
    private fun showPermissionDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DlgUtils.showSafely(
                MultiOptionDialog(this).setTitleRes(R.string.p3).setMessage(getString(R.string.p4)).setPositiveNegativeButtons(
                    getString(R.string.o8), getString(R.string.d1)
                ).setListener(object : MultiOptionDialog.ActionListener() {
                    override fun onPositiveClick(dialog: SizedDialog) {
                        settingsLauncher.launch(AppListSettings.getPermissionIntent()); super.onPositiveClick(dialog)
                    }
                })
            )
        }
    }

    /**
     * The back ad is requested before the default back handling closes the page; with no back ad,
     * only the normal back runs.
     */
    override fun onBackPressed() {
        showBackAd(); super.onBackPressed()
    }

    private fun showBackAd() {
        AnalyticsHolder.backAd()?.showAd(this)
    }


    /**
     * A null intent keeps the previous values. Missing extras give type -1, zero numbers and
     * canShowNativeAd true. Every call adds one to the ReminderSettings counter until it reaches
     * 3; the third call then marks it done and later calls leave it alone.
     */
    private fun readIntent(i: Intent?) {
        if (i != null) {
            type = i.getIntExtra("type", -1)
            size = i.getLongExtra("size", 0L)
            comeFrom = i.getStringExtra("come_from")
            count = i.getIntExtra("count", 0)
            folderCount = i.getIntExtra("folder_count", 0)
            comeStartTime = i.getLongExtra("come_start_time", 0L)
            showAd = i.getBooleanExtra("showad", false)
            canShowNativeAd = i.getBooleanExtra("can_show_native_ad", true)
        }
        with(ReminderSettings) {
            if (!isDone()) {
                setCount(getCount() + 1); if (getCount() >= 3) setDone(true)
            }
        }
    }

    /**
     * The category comes from the type this page opened with and the label from the clicked item;
     * an unknown type gives an empty category.
     */
    private fun logCleanClick(label: String) {
        val category = when (type) {
            3 -> "JunkCleanRecommend"; 5 -> "LargeFilesRecommend"; 6 -> "DuplicateFilesRecommend"; 7 -> "StorageManagerRecommend"; 8 -> "AppManagerRecommend"; 9 -> "CacheFilesRecommend"; else -> ""
        }
        Analytics.trackEvent(category, label)
    }

    /**
     * Buckets size in binary units (1048576 is 1 MiB, 1073741824 is 1 GiB) with the upper bound
     * inclusive. Example: 314572800 bytes (300 MiB) fails > 314572800 but passes > 104857600, so
     * it lands in "(100-300M]"; from type 3 on API 33 this logs "Clean_finish_(100-300M]_33".
     */
    private fun logCleanFinish() {
        val os = Build.VERSION.SDK_INT
        val sizeTag = when {
            size > 214748364800 -> "200G+"

            size > 107374182400 -> "(100-200G]"; size > 53687091200 -> "(50-100G]"; size > 10737418240 -> "(10-50G]"; size > 5368709120 -> "(5-10G]"; size > 1073741824 -> "(1-5G]"; size > 314572800 -> "(300M-1G]"; size > 104857600 -> "(100-300M]"; size > 52428800 -> "(50-100M]"; size > 31457280 -> "(30-50M]"; size > 20971520 -> "(20-30M]"; size > 10485760 -> "(10-20M]"; size > 1048576 -> "(1-10M]"; size > 0 -> "(0-1M]"; else -> "0"
        }
        // Junk clean uses its own category and the "Clean_finish_" prefix; the other types use
        // "CleanUp_finish_", and any code not listed gets an empty category.
        if (type == 3) Analytics.trackEvent("JunkClean", "Clean_finish_${sizeTag}_$os")
        else Analytics.trackEvent(
            when (type) {
                5 -> "LargeFiles"; 6 -> "DuplicateFiles"; 7 -> "StorageManager"; 9 -> "CacheFiles"; else -> ""
            }, "CleanUp_finish_${sizeTag}_$os"
        )
    }


    /**
     * With no files or folders counted, sizeTv shows i1; type 9 with a positive size replaces that
     * with the size span, and types 9, 3 and 6 also get their own headline. Otherwise sizeTv shows
     * the size and the headline quotes the counts, with the number highlighted.
     */
    private fun updateSubtitle() {
        val includedBinding = viewBinding.includedLayout
        if (count <= 0 && folderCount <= 0) {
            includedBinding.sizeTv.text = getString(R.string.i1)
            when (type) {
                9 -> {
                    if (size > 0) applySizeSpan(includedBinding.sizeTv)
                    includedBinding.titleText.text = getString(R.string.b7)
                }

                3 -> includedBinding.titleText.text = getString(R.string.jj)
                6 -> includedBinding.titleText.text = getString(R.string.nh)
            }
        } else {
            // The typeface family name comes from string rd; this regular-style face is the one
            // the spans apply.
            val bold = Typeface.create(getString(R.string.rd), Typeface.NORMAL)
            applySizeSpan(includedBinding.sizeTv)
            // The same countStr is passed into the strings and then searched for, so the highlight
            // covers exactly the inserted digits.
            val countStr = String.format(LocaleSettings.localeState().value, "%d", count)
            // Storage manager reports folders and files; the strings are lazy, so only the branch
            // taken builds them.
            if (type == 7) {
                val folderStr by lazy { String.format(LocaleSettings.localeState().value, "%d", folderCount) }
                val fileStr by lazy { resources.getQuantityString(R.plurals.c, count, countStr) }
                val folderCountStr by lazy { resources.getQuantityString(R.plurals.d, folderCount, folderStr) }
                when {
                    count > 0 && folderCount > 0 -> {
                        val combo = String.format(LocaleSettings.localeState().value, "%s, %s", folderCountStr, fileStr)
                        val full = getString(R.string.t6, combo)
                        val span = SpannableString(full)
                        // 文件数排在拼接串的后半段，从末尾查找
                        applySpan(span, full.lastIndexOf(countStr), countStr.length, bold)
                        // The folder part comes first in the combined text, so it is found from
                        // the start. Example: 3 folders and 3 files both give "3"; indexOf marks
                        // the first and lastIndexOf the second.
                        applySpan(
                            span,
                            full.indexOf(folderStr),
                            folderStr.length,
                            bold
                        )
                        includedBinding.titleText.text = span
                    }

                    count > 0 -> {
                        val full = getString(R.string.t6, fileStr)
                        val span = SpannableString(full)
                        applySpan(
                            span,
                            full.indexOf(countStr),
                            countStr.length,
                            bold
                        )
                        includedBinding.titleText.text = span
                    }

                    folderCount > 0 -> {
                        val full = getString(R.string.t6, folderCountStr)
                        val span = SpannableString(full)
                        applySpan(
                            span,
                            full.indexOf(folderStr),
                            folderStr.length,
                            bold
                        )
                        includedBinding.titleText.text = span
                    }
                }
            } else {
                // Other types pick a plural resource by type (5 f, 8 a, 6 b, any other e), and
                // count chooses its quantity form.
                val pluralId = when (type) {
                    5 -> R.plurals.f; 8 -> R.plurals.a; 6 -> R.plurals.b; else -> R.plurals.e
                }
                val full = resources.getQuantityString(pluralId, count, countStr)
                val span = SpannableString(full)
                applySpan(
                    span, full.indexOf(countStr), countStr.length, bold
                )
                includedBinding.titleText.text = span
            }
        }
    }

    /**
     * Highlights the range [start, start + length) with the given typeface and colour jh.
     */
    private fun applySpan(span: SpannableString, start: Int, length: Int, bold: Typeface) {
        val end = start + length
        span.setSpan(CustomTypefaceSpan("", bold), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        span.setSpan(
            ForegroundColorSpan(
                ContextCompat.getColor(
                    this, R.color.jh
                )
            ), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
    }

    /**
     * Formats size, inserts it into string te, and sets only the size text to 21 dp in the rd
     * typeface.
     */
    private fun applySizeSpan(tv: TextView) {
        val (num, unit) = SizeFormatter.format(this, size)
        val sizeStr = "$num $unit"
        val full = getString(R.string.te, sizeStr)
        val start = full.indexOf(sizeStr)
        val end = start + sizeStr.length
        val spannable = SpannableStringBuilder(full)
        val bold = Typeface.create(getString(R.string.rd), Typeface.NORMAL)
        spannable.setSpan(AbsoluteSizeSpan(21, true), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        spannable.setSpan(CustomTypefaceSpan("", bold), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        tv.setText(spannable)
    }
}
