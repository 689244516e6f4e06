/*
 * Sets which option rows of the fragment's "more" popup menu are shown, then shows that popup just
 * above an anchor view. Each row's visibility comes straight from its flag, except the first row,
 * which is shown only when every item in the list is accessible. The pin and favorite rows also
 * switch their label and icon to match the stored state of the selected file. The visibility
 * changes must come before the content view is measured, because its height decides where the
 * popup opens.
 */
package fragment

import android.content.Context
import android.util.LayoutDirection
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.TextUtilsCompat
import app.db.FavoriteDb
import app.db.PinToTopStore
import app.model.FileItem
import app.util.DimenUtils
import filemanger.manager.iostudio.manager.MyApplication
import files.fileexplorer.filemanager.R

internal fun updateMoreMenu(fragment: CommonControlFragment,  itemsOrNull:  MutableList<FileItem>?, accessibleItemsOption: View?, leadingOption: View?, showLeadingOption: Boolean, firstSwitchedOption: View?, hideSwitchedOptions: Boolean, secondSwitchedOption: View?, pinOption: View?, showPinOption: Boolean, middleOption: View?, showMiddleOption: Boolean, favoriteOption: View?, showFavoriteOption: Boolean, selec: FileItem?, editOption: View?, canEditItem: Boolean, trailingOption: View?, showTrailingOption: Boolean, wave: View, attachedContext: Context) {

    // A null list hides this row, as does any item that is not accessible.
    accessibleItemsOption!!.visibility = if (itemsOrNull != null && fragment.allItemsAccessibleOf(itemsOrNull)) View.VISIBLE else View.GONE


    leadingOption!!.visibility = if (showLeadingOption) View.VISIBLE else View.GONE
    firstSwitchedOption!!.visibility = if (hideSwitchedOptions) View.GONE else View.VISIBLE
    secondSwitchedOption!!.visibility = if (hideSwitchedOptions) View.GONE else View.VISIBLE



    pinOption!!.visibility = if (showPinOption) View.VISIBLE else View.GONE  // 置顶
    if (showPinOption) {
        // When showPinOption is true, itemsOrNull must be non-null and non-empty, and only its
        // first item's pin state is read.
        val filePath = itemsOrNull!![0].absolutePath2

        val tvPinToTop2 = pinOption.findViewById<TextView>(R.id.a50)
        val ivPinToTop2 = pinOption.findViewById<ImageView>(R.id.a4u)

        // A pinned path gets the label and icon for the pinned state, and anything else gets the
        // other pair, so the row always reflects the current store.
        if (PinToTopStore.getInstance().isPinned(filePath)) {
            tvPinToTop2.setText(R.string.v9)
            ivPinToTop2.setImageResource(R.drawable.l0)

        } else {
            tvPinToTop2.setText(R.string.pe)
            ivPinToTop2.setImageResource(R.drawable.ja)

        }
    }

    middleOption!!.visibility = if (showMiddleOption) View.VISIBLE else View.GONE

    favoriteOption!!.visibility = if (showFavoriteOption) View.VISIBLE else View.GONE     // 收藏
    if (showFavoriteOption) {        // 收藏状态显示

        // Outside a media folder page, the path comes from a single-item list. On a media folder
        // page with exactly one selection, it comes from selec. Any other case leaves the path
        // null.
        var filePath2: String? = null

        // 第一个条件：非媒体文件夹且选中单个文件
        if (!fragment.isMediaFolderPage && itemsOrNull != null && itemsOrNull.size == 1) {
            filePath2 = itemsOrNull[0].absolutePath2

            // 第二个条件：已选中 1 个且为媒体文件夹
        } else if (fragment.selectionCount == 1 && fragment.isMediaFolderPage) {
            // 获取当前媒体列表中选中的文件
            filePath2 = if (selec != null) {
                selec.absolutePath2
            } else {
                null
            }
        }

        // A null or empty path leaves the favorite row's text and icon as they were last set.
        if (!filePath2.isNullOrEmpty()) {


            val tvFavorite2 = favoriteOption.findViewById<TextView>(R.id.lp)
            val ivFavorite2 = favoriteOption.findViewById<ImageView>(R.id.lo)


            // A cached favorite time above zero counts as favorited, while zero or a negative
            // value counts as not favorited.
            if (FavoriteDb.getInstance().findCachedFavorTime(filePath2, fragment.getMediaFolderTypeOf()) > 0) {
                tvFavorite2.setText(R.string.hc)
                ivFavorite2.setImageResource(R.drawable.kv)

            } else {
                tvFavorite2.setText(R.string.ha)
                ivFavorite2.setImageResource(R.drawable.i5)

            }
        }
    }

    editOption!!.visibility = if (canEditItem) View.VISIBLE else View.GONE
    trailingOption!!.visibility = if (showTrailingOption) View.VISIBLE else View.GONE


    // 步骤1：强制PopupWindow测量实际尺寸
    val widthSpec = View.MeasureSpec.makeMeasureSpec(
        0,  // 没有限制, 使用WRAP_CONTENT的实际宽度
        View.MeasureSpec.UNSPECIFIED // 不限制最大宽度
    )
    val heightSpec = View.MeasureSpec.makeMeasureSpec(
        0,  // 同上
        View.MeasureSpec.UNSPECIFIED // 同上
    )
    // Measuring with UNSPECIFIED specs gives the content's natural height, and rows set to GONE
    // above add nothing to it.
    wave.measure(widthSpec, heightSpec)

    // 步骤2：获取实际尺寸
    val dynamicHeight = wave.measuredHeight

    // If the fragment has no view, the visibility updates still apply but no popup is shown.
    val contentView = fragment.view ?: return

    // 获取锚点视图在窗口中的位置

    val morePop = contentView.findViewById<View>(R.id.s3)
    val location = IntArray(2)
    // With an anchor top of 900px, 4dp equal to 8px and a measured height of 400px, y = 900 - 8 -
    // 400 = 492, so the popup's bottom sits 4dp above the anchor.
    morePop.getLocationInWindow(location)
    // 计算PopupWindow显示位置（按钮上方）
    val y = (location[1] - DimenUtils.dpToPx(attachedContext , 4F) - dynamicHeight).toInt()


    // The direction comes from the application's locale, not from the view.
    val isRTL: Boolean = (TextUtilsCompat.getLayoutDirectionFromLocale(MyApplication.helper.getInstance().locale) == LayoutDirection.RTL)
    val x: Int
    val gravity: Int
    // Both branches use the same 8dp x offset, and only the horizontal gravity edge differs.
    if (isRTL) {
        // RTL 布局 - 水平翻转
        x = DimenUtils.dpToPx(attachedContext , 8F).toInt()
        gravity = Gravity.TOP or Gravity.START
    } else {
        // 非 RTL 布局
        x = DimenUtils.dpToPx(attachedContext , 8F).toInt()
        gravity = Gravity.TOP or Gravity.END
    }


    val popupWindow = fragment.getMoreMenu()
    // The fragment must already have created its popup menu here.
    popupWindow!!.showAtLocation(morePop, gravity, x, y)
}
