/*
 * Starts the home screen's startup work. The unhide, USB permission and reloadCached steps run on
 * the caller's thread, while the recycle-bin, favorites, icon and sort-rule loads run in order on
 * one IO coroutine.
 */
package fragment

import app.db.FavoriteDb
import app.db.SortRuleStore
import app.filecache.CacheCleaner
import app.util.AppSettings
import app.util.AppUtils
import app.util.FileUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 加载初始化数据协程。
 * 执行逻辑：
 * 若isMove为true，调用CacheCleaner.unhideAll()
 * 更新USB权限（updateUsbPermission()）
 * 在IO线程依次执行：FileUtil.getRecycleBinDir()、FavoriteDb.getInstance().loadFavorites()、
 * AppUtils.cacheAppIcons()、SortRuleStore.getInstance().loadRules()
 * 若开启新最近功能（AppSettings.isShowNew），执行reloadCached()
 */
internal fun FileHomeFragment.loadInitDataCoroutine(scope: CoroutineScope, isMove: Boolean) {
    if (isMove) {
        CacheCleaner.unhideAll()
    }
    updateUsbPermission()

    // launch returns at once, so reloadCached below can run before these loads finish, and nothing
    // here waits for them.
    scope.launch(Dispatchers.IO) {
        FileUtil.getRecycleBinDir()
        FavoriteDb.getInstance().loadFavorites()
        AppUtils.cacheAppIcons()
        SortRuleStore.getInstance().loadRules()
    }

    if (AppSettings.isShowNew()) {
        reloadCached()
    }
}
