/*
 * Shows FileNode entries from a LanExploreFragment as list or grid rows, loads image thumbnails
 * through Glide, and sends clicks, long presses and checkbox changes to the selection state from
 * BaseFileAdapter and to the fragment. A long press, or checking a box outside selection mode,
 * starts selection mode. After that, clicks toggle the row's checkbox, and onCheckedChanged turns
 * each toggle into a selectedItems update, a payload-101 partial rebind and a count sent to the
 * fragment. Rows with item.isChecked set get a folder icon and an item count taken from
 * item.index, and a rebind with payload 102 refreshes only that count.
 */
package app.listing

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import analytics2.Analytics
import analytics2.ViewConfig
import app.adapter.ItemViewHolder
import app.util.CommonUtils
import app.util.DimenUtils
import app.util.FileUtil
import app.util.PrefStore
import app.util.ThemeManager
import com.bumptech.glide.Glide
import app.util.DateUtils
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.MyApplication
import filesystem.FileNode
import lan.LanExploreFragment
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.signature.ObjectKey

class LocalNetworkFileAdapter(fragment: LanExploreFragment) : BaseFileAdapter(fragment) {
    /**
     * Built on first use and then shared by every image thumbnail request.
     */
    private val cornerTransform: RoundedCorners by lazy {
        createCornerTransform()
    }
    
    private fun getViewIconSize(): Int {
        // The saved value falls back to the ViewConfig default; onCreateViewHolder picks the list
        // layout for 0 and the grid layout for any other value.
        return PrefStore.getInt2("view_icon_size_lan", ViewConfig.instance.viewIconSize)
    }

    private fun createCornerTransform(): RoundedCorners {
        return RoundedCorners(DimenUtils.dpToPx(4f))
    }
    override fun isChecked(item: FileNode): Boolean {
        throw AbstractMethodError()
    }
    private fun bindFolderSize(holder: ItemViewHolder, item: FileNode) {
        // A negative index shows the pending text and asks the fragment for the count. Otherwise 0
        // or 1 uses the singular string and 2 or more the plural, so an index of 3 gives the
        // plural string formatted with 3.
        if (item.index < 0) {
            holder.findTextView(R.id.description).setText(R.string.item_count_pending)
            fragment.getDirCount(item)
        } else {
            holder.findTextView(R.id.description).text = MyApplication.getInstance().getString(if (item.index > 1) R.string.items_count else R.string.item_count, item.index)
        }
    }
    override fun loadThumbnail(imageView: ImageView, item: FileNode) {
        val defaultRes = FileUtil.getFileIconRes(item.mimeType)
        if (FileUtil.isImage(item.mimeType)) {
            Glide.with(fragment)
                .load(item.path)
                .placeholder(defaultRes)
                .error(defaultRes)
                .signature(ObjectKey(item.size))
                .transform(CenterCrop(),cornerTransform)
                .transition(DrawableTransitionOptions.withCrossFade(requestOptions))
                .skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imageView)
        } else {
            imageView.setImageResource(defaultRes)
        }
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int, payloads: MutableList<Any>) {
        val item = getItem(position)!!
        val checkBox = holder.getView(files.fileexplorer.filemanager.R.id.checkbox) as CheckBox
        checkBox.visibility = if (isSelectionMode) View.VISIBLE else View.GONE
        checkBox.tag = item
        // The listener is detached while the recycled checkbox gets its state back, so that
        // setting isChecked does not run onCheckedChanged and change selectedItems.
        checkBox.setOnCheckedChangeListener(null)
        checkBox.isChecked = selectedItems.contains(item)
        checkBox.setOnCheckedChangeListener(this)
        holder.getView<View>(R.id.more_icon).visibility = if (!isSelectionMode && !fragment.isCloudExploreOpen()) View.VISIBLE else View.GONE
        val menuBtn = holder.getView<View>(R.id.menu_button)
        // The menu button carries the checkbox as its tag, so onClick toggles it through the
        // CheckBox branch.
        menuBtn.tag = checkBox
        menuBtn.setOnClickListener(  if ( ! fragment.isCloudExploreOpen()) this else null)
        menuBtn.isClickable=!fragment.isCloudExploreOpen()
        // Click and long-press handlers read the checkbox from this tag to toggle it while in
        // selection mode.
        holder.rootView.setTag(files.fileexplorer.filemanager.R.id.checkbox, checkBox)

        // The checkbox and menu state above are refreshed on every bind. A payload of 102 also
        // redraws the folder count, and other payloads, such as 101 from onCheckedChanged, stop
        // here.
        if (!payloads.isEmpty()) {
            if (102 == payloads[0] as Int) {
                bindFolderSize(holder, item)
            }
        } else {
            // The icon is drawn at half alpha when hasHiddenPathSegment is true for the item's
            // mimeType value.
            if (CommonUtils.hasHiddenPathSegment(item.mimeType)) {
                holder.findImageView(R.id.icon).alpha = 0.5f
            } else {
                holder.findImageView(R.id.icon).alpha = 1f
            }
            if (item.isChecked) {
                holder.findImageView(R.id.icon).setImageDrawable(ThemeManager.getFolderIcon())
                bindFolderSize(holder, item)
            } else {
                holder.findTextView(R.id.description).text = DateUtils.formatTimestamp(item.lastModified)
                loadThumbnail(holder.findImageView(R.id.icon), item)
            }
            holder.findTextView(R.id.title).text = item.mimeType
            // A size of 0 or less leaves this text empty.
            holder.findTextView(R.id.time).text = if (item.size > 0) FileUtil.formatFileSize(item.size) else ""
            holder.rootView.tag = item
            // The adapter position is stored under the time id so onLongClick can scroll to this
            // row.
            holder.rootView.setTag(R.id.time, position)
            holder.rootView.setOnLongClickListener(this)
            holder.rootView.setOnClickListener(this)
        }
    }

    override fun getTitle(item: FileNode): String {
        throw AbstractMethodError()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val layout = if (getViewIconSize() == 0) {
            R.layout.item_file_list
        } else {
            R.layout.item_file_grid
        }
        return ItemViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        val item = buttonView?.tag as? FileNode ?: return
        // The first check made outside selection mode starts selection mode and calls
        // selectItem(null) before the item is added below.
        if (isChecked && !isSelectionMode) {
            fragment.startSelectionMode()
            selectItem(null)
            if (item.isChecked) {
                Analytics.trackEvent("LocalnetworkFolderManage", "CircleClick")
            } else {
                Analytics.trackEvent("LocalnetworkFileManage", "CircleClick")
            }
        }
        if (isChecked) {
            (selectedItems as ArrayList<FileNode>).add(item)
        } else {
            selectedItems.remove(item)
        }
        // A payload of 101 makes onBindViewHolder refresh only the checkbox and menu part of the
        // row.
        val index = getItems().indexOf(item)
        notifyItemChanged(index, 101)
        fragment.updateSelectionCount(selectedItems.size)
    }

    override fun onClick(v: View?) {
        val tag = v?.tag
        if (tag is FileNode) {
            if (isSelectionMode) {
                val checkBox = v!!.getTag(files.fileexplorer.filemanager.R.id.checkbox)
                if (checkBox is CheckBox) {
                    checkBox.toggle()
                }
            } else {
                // Folder rows navigate by appending mimeType to the current path, so "/share" with
                // "docs" becomes "/share/docs". This is skipped while cloud explore is open or the
                // fragment is not added.
                if (tag.isChecked) {
                    
                    if (fragment.isCloudExploreOpen()) {
                        return
                    }
                    if (fragment.isAdded()) {
                        val path = fragment.getCurrentPath() + "/" + tag.mimeType
                        fragment.navigateTo(path)
                    }
                } else {
                    Analytics.trackEvent("LocalnetworkFileManage", "OpenClick")
                    openItem(tag)
                }
            }
        } else if (tag is CheckBox) {
            tag.toggle()
        }
    }

    override fun onLongClick(v: View?): Boolean {
        // While cloud explore is open, a long press is consumed and does nothing else.
        if (fragment.isCloudExploreOpen()) {
            return true
        }
        val tag = v?.tag
        // Outside selection mode a long press starts it with this item selected; inside it, the
        // long press toggles the checkbox the same way a click does.
        if (!isSelectionMode) {
            if (tag is FileNode) {
                fragment.startSelectionMode()
                selectItem(tag)
                if (tag.isChecked) {
                    Analytics.trackEvent("LocalnetworkFolderManage", "Longpress")
                } else {
                    Analytics.trackEvent("LocalnetworkFileManage", "Longpress")
                }
                fragment.updateSelectionCount(selectedItems.size)
            }
        } else {
            val checkBox = v?.getTag(files.fileexplorer.filemanager.R.id.checkbox)
            if (checkBox is CheckBox) {
                checkBox.toggle()
            }
        }
        // In both modes the list then scrolls to the position stored by onBindViewHolder.
        val any = v?.getTag(R.id.time)
        if (any is Int) {
            fragment.scrollTo(any)
        }
        // Returning true consumes the long press, so no click follows it.
        return true
    }
}
