/*
 * Adds the fragment's current path to favorites only when its stored favorite time reads 0.
 */
package fragment

import app.db.FavoriteDb

class FavoriteAddJob(private val fragment: FileExploreFragment) {
    fun run() {
        if (FavoriteDb.getInstance().getFavorTime(fragment.getCurrentPath(), 0) == 0L) {
            FavoriteDb.getInstance().add(fragment.getCurrentPath(), true, 0)
        }
    }
}
