/*
 * Gathers results from five junk scanners into one flow, turning each raw result into a display
 * item with an icon, size, description and check state, and filing it under one of six JunkGroup
 * buckets. getJunks merges the scanner flows and converts items concurrently on the IO dispatcher.
 * The returned flow then adds each item to its bucket before emitting it, and for app-cache groups
 * it also adds each child. The buckets are mutable state held by the instance, which
 * removeRedundantEmptyFolders, clearSelection and computeTotalJunkSize read or change after a
 * scan.
 */
package junk.scan

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import app.cache.AppCacheScanner
import app.cache.Bookshelf
import app.cache.residual.ResidualJunkItem
import app.cache.residual.ResidualScanner
import app.clean.WhiteListManager
import app.junk.scan.ApkJunk
import app.junk.scan.DefaultJunkItem
import app.junk.scan.EmptyFolderJunk
import app.junk.scan.EmptyFolderScanner
import app.junk.scan.IsolateFileScanner
import app.junk.scan.TempJunk
import app.model.apps.AppChild
import app.model.apps.AppGroup
import app.model.apps.AppInfo
import app.model.apps.AppItem
import app.model.apps.JunkGroup
import app.model.apps.ToggleAppItem
import cache.junk.ad.AdJunkScanner
import cache.junk.ad.OtherScanResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.merge
import res.AppAttrs
import res.AppStrings
import core.AppContextHolder
import util.resolveAttr
import java.io.File
import kotlin.math.abs

// 垃圾读取类 转换为流读取
// 选中状态: 0 未选中, 1 选中, 2 部分选中
class JunkRepository {
    private val tag = "JunkScanner"
    private val context = AppContextHolder.context

    private val groupOthers = JunkGroup(context.getString(AppStrings.OTHERS))
    private val groupApk = JunkGroup(context.getString(AppStrings.APK))
    private val groupAppCache = JunkGroup(context.getString(AppStrings.APP_CACHE))
    private val groupResidual = JunkGroup(context.getString(AppStrings.RESIDUAL))
    private val groupTemp = JunkGroup(context.getString(AppStrings.TEMP))
    private val groupEmptyFolder = JunkGroup(context.getString(AppStrings.EMPTY_FOLDER))

    /**
     * The bulk operations below visit groups in this order.
     */
    val groups: List<JunkGroup> = listOf(
        groupAppCache,
        groupResidual,
        groupTemp,
        groupEmptyFolder,
        groupOthers,
        groupApk
    )
    
    private val packageManager = context.packageManager
    /**
     * The package names are read once at construction; addToWhitelist adds only to this in-memory
     * list, so it affects only isWhitelisted checks made after the call.
     */
    private val whitelist = WhiteListManager(context).getEntries().map { it.packageName }.toMutableList()

    /**
     * Any exception while parsing the archive yields null, and emitApkResult then gives the APK
     * the generic icon and skips the install check.
     */
    private fun readArchivePackageName(context: Context, path: String): String? {
        val pm = context.packageManager
        return try {
            val info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES)
            info?.packageName
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun loadArchiveIcon(context: Context, path: String): Drawable? {
        val pm = context.packageManager
        return try {
            val info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES)
            info?.applicationInfo?.run {
                // Both source paths point at the archive file so loadIcon can read the icon from a
                // package that is not installed.
                sourceDir = path
                publicSourceDir = path
                loadIcon(pm)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }


    /**
     * getApplicationInfo throws when the package is absent, and the catch turns that into false.
     */
    private fun isPackageInstalled(context: Context, packageName: String): Boolean {

        val pm = context.packageManager
        return try {
            pm.getApplicationInfo(packageName, 0)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    private suspend fun emitOtherResult(item: OtherScanResult, collector: FlowCollector<Pair<JunkGroup, AppInfo>>) {
        val other = AppItem(item.name)
        other.icon = resolveAttr(context, AppAttrs.ICON_DEFAULT)
        other.description = item.description
        other.size = item.size
        other.checkedState = 1
        collector.emit(Pair(groupOthers, other))
    }

    private suspend fun emitApkResult(it: DefaultJunkItem, collector: FlowCollector<Pair<JunkGroup, AppInfo>>) {
        val apk = ToggleAppItem(it.name)
        val archivePackage = readArchivePackageName(AppContextHolder.context, it.path)

        if (archivePackage != null) {
            apk.icon = loadArchiveIcon(AppContextHolder.context, it.path)
            // isEnabled is set from the install check only when a package name was read; otherwise
            // it keeps ToggleAppItem's default.
            apk.isEnabled = isPackageInstalled(context, archivePackage)
        } else {
            apk.icon = resolveAttr(context, AppAttrs.ICON_APK)
        }

        apk.description = it.path
        apk.size = it.size
        // The check state follows isEnabled, so an APK whose package is installed starts checked
        // and one that is not starts unchecked.
        apk.checkedState = if (apk.isEnabled) 1 else 0
        collector.emit(Pair(groupApk, apk))
    }

    private suspend fun emitAppCacheResult(
        it: Bookshelf,
        collector: FlowCollector<Pair<JunkGroup, AppInfo>>
    ) {
        // The bookshelf title is used as the package name for the whitelist check.
        val packageName = it.title
        val appGroup = AppGroup(packageManager, it.author)
        appGroup.packageName = packageName

        var checked = 0
        var allSize = 0L
        val inWhitelist = isWhitelisted(packageName)

        for (chapter in it.chapters) {
            val cacheItem = AppChild(chapter)
            allSize += cacheItem.size

            // A chapter starts checked only when it is not protected and its package is not
            // whitelisted.
            if (!chapter.isProtected && !inWhitelist) {
                cacheItem.checkedState = 1
                checked += 1
            }

            appGroup.addChild(cacheItem)
        }

        appGroup.size = allSize
        // With 3 chapters, 0 checked gives 0, 2 checked gives 2 (partial) and 3 checked gives 1.
        // An empty chapter list leaves checked at 0, so the group is unchecked.
        appGroup.checkedState = when {
            checked == 0 -> 0
            checked != appGroup.childCount -> 2
            else -> 1
        }
        collector.emit(Pair(groupAppCache, appGroup))
    }

    private suspend fun emitEmptyFolderResult(
        it: EmptyFolderJunk,
        collector: FlowCollector<Pair<JunkGroup, AppInfo>>
    ) {
        val emptyItem = AppItem(it.path)
        emptyItem.description = it.path
        emptyItem.size = it.size
        emptyItem.icon = resolveAttr(context, AppAttrs.ICON_EMPTY_FOLDER)

        emptyItem.checkedState = when {
            // A folder modified within 3 days (259,200,000 ms) stays unchecked. abs also treats a
            // future timestamp as recent, and a missing file reports lastModified 0, so it is
            // checked.
            abs(System.currentTimeMillis() - File(it.path).lastModified()) < 3 * 24 * 60 * 60 * 1000L -> {
                0
            }

            else -> {
                1
            }
        }

        collector.emit(Pair(groupEmptyFolder, emptyItem))
    }

    private suspend fun emitTempResult(
        it: ApkJunk,
        collector: FlowCollector<Pair<JunkGroup, AppInfo>>
    ) {
        // ApkJunk results are filed under the temp group and start checked.
        val appItem = AppItem(it.name)
        appItem.description = it.path
        appItem.size = it.size
        appItem.icon = resolveAttr(context, AppAttrs.ICON_DEFAULT)
        appItem.checkedState = 1
        collector.emit(Pair(groupTemp, appItem))
    }

    private suspend fun emitResidualResult(
        it: ResidualJunkItem,
        collector: FlowCollector<Pair<JunkGroup, AppInfo>>
    ) {
        val appItem = AppItem(it.name)
        appItem.description = it.description
        appItem.size = it.size
        appItem.icon = resolveAttr(context, AppAttrs.ICON_DEFAULT)
        appItem.checkedState = 1
        collector.emit(Pair(groupResidual, appItem))
    }

    private suspend fun emitUnknownResult(
        it: TempJunk,
        collector: FlowCollector<Pair<JunkGroup, AppInfo>>
    ) {
        // TempJunk results also go to the temp group, checked by default.
        val unknownItem = AppItem(it.name)
        unknownItem.checkedState = 1
        unknownItem.size = it.size
        unknownItem.icon = resolveAttr(context, AppAttrs.ICON_DEFAULT)
        unknownItem.description = it.path
        collector.emit(Pair(groupTemp, unknownItem))
    }


    // 处理空文件夹，如果是残余文件或者是缓存文件夹，则删去重复的空文件夹
    fun removeRedundantEmptyFolders(): Boolean {
        // setAllChecked(true) is called on every group before the comparison.
        groups.forEach { group -> group.setAllChecked(true) }

        val repeatedFolders = mutableListOf<AppInfo>()
        // An empty folder is redundant when its description matches a residual item's description
        // or an app-cache group entry's description.
        groupEmptyFolder.children.forEach { folder ->
            val isRepeated =
                groupResidual.children.any { residual -> residual.description == folder.description } ||
                        groupAppCache.children.any { cache -> cache.isGroup && cache.description == folder.description }
            if (isRepeated) {
                repeatedFolders.add(folder)
            }
        }

        // Removal happens after the loop so the children list is not changed while it is being
        // iterated.
        groupEmptyFolder.children.removeAll(repeatedFolders)
        // Returns true when at least one folder was removed.
        return repeatedFolders.isNotEmpty()
    }

    // 清除所有选择项
    fun clearSelection() {
        groups.forEach { it.clearChecked() }
    }

    /**
     * Items with isGroup set are skipped because getJunks also adds their children to the same
     * group. For example, an AppGroup of size 300 with children of 100 and 200 contributes 300
     * once, not 600.
     */
    fun computeTotalJunkSize(): Long = groups.sumOf { group ->
        group.children.fold(0L) { acc, item -> if (item.isGroup) acc else acc + item.size }
    }

    fun addToWhitelist(packageName: String) {
        whitelist.add(packageName)
    }
    
    /**
     * 输出成流的形式
     */
    suspend fun getJunks(): Flow<Pair<JunkGroup, AppInfo>> {

        // 并发扫描
        val scanners = merge(
            AppCacheScanner(context).getJunks().catch { groupAppCache.setAllChecked(true) },
            awaitJunks<Flow<ResidualJunkItem>> { ResidualScanner.getJunks(context, it) }.catch { groupResidual.setAllChecked(true) },
            awaitJunks<Flow<EmptyFolderJunk>> { EmptyFolderScanner.getJunks(context, it) }.catch { groupEmptyFolder.setAllChecked(true) },
            awaitJunks<Flow<Any>> { IsolateFileScanner.getJunks(context, it) }.catch {
                // IsolateFileScanner feeds both the APK and temp groups, so a failure marks both
                // all-checked. Each catch ends only that scanner's flow without rethrowing, and
                // the other scanners keep going.
                groupApk.setAllChecked(true)
                groupTemp.setAllChecked(true)
            },
            awaitJunks<Flow<OtherScanResult>> { AdJunkScanner.getJunks(context, it) }.catch { groupOthers.setAllChecked(true) }
        ).buffer(8).flatMapMerge(8) { junkInfo: Any ->
            flow {
                // Stops converting once the collector is cancelled. Because of buffer(8) and
                // flatMapMerge(8), up to 8 results are converted at once, so emission order can
                // differ from scanner order. A type not listed below emits nothing.
                currentCoroutineContext().ensureActive()
                when (junkInfo) {
                    is Bookshelf -> emitAppCacheResult(junkInfo, this)
                    is DefaultJunkItem -> emitApkResult(junkInfo, this)
                    is EmptyFolderJunk -> emitEmptyFolderResult(junkInfo, this)
                    is ApkJunk -> emitTempResult(junkInfo, this)
                    is TempJunk -> emitUnknownResult(junkInfo, this)
                    is ResidualJunkItem -> emitResidualResult(junkInfo, this)
                    is OtherScanResult -> emitOtherResult(junkInfo, this)
                }
            }
        }.flowOn(Dispatchers.IO)

        // flowOn applies only upstream, so the addChild calls here run in the collector's context
        // rather than on IO.
        return flow {
            scanners.collect { (group, appInfo) ->
                group.addChild(appInfo)
        
                emit(group to appInfo)
                
                // Children are added and emitted alongside their parent in the same top-level
                // group, which is why the size total skips isGroup entries and the empty-folder
                // check tests isGroup.
                if (appInfo is AppGroup) {
                    appInfo.children.forEach { child ->
                        group.addChild(child)
                        emit(group to child)
                    }
                }
            }
        }
    }
    /**
     * Exact match against the in-memory list.
     */
    fun isWhitelisted(packageName: String?): Boolean {
        return whitelist.contains(packageName)
    }
}
