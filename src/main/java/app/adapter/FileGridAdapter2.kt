/*
 * Shows a RecyclerView grid of images for ImageListFragment from a mixed list, where Long items
 * are date headers and FileItem items are images, and the images that follow a header up to the
 * next header belong to it. Selection state is not kept here: it lives in fragment.selectedItems2,
 * and every checkbox change goes through onCheckedChanged. That method updates the list, re-binds
 * with a payload so only the checkboxes refresh, and sends the new count to the fragment. Outside
 * selection mode, a click opens the tapped image with a playlist of every image in the list, and a
 * long click hands the item to the fragment.
 */
package app.adapter

import analytics2.Analytics
import analytics2.NewUserFlow
import analytics2.ViewConfig
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import app.cache.ImageCache
import app.storage.FileItem
import app.util.CommonUtils
import app.util.DateUtils
import app.util.DimenUtils
import app.util.FileOpener
import app.util.PrefStore
import app.util.RatingHelper
import com.bumptech.glide.Glide
import files.fileexplorer.filemanager.R
import app.util.FileUtil
import fragment.ImageListFragment
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory

class FileGridAdapter2(private val fragment: ImageListFragment) : BaseListAdapter<Any>(), CompoundButton.OnCheckedChangeListener,
        View.OnClickListener, View.OnLongClickListener {

    /**
     * One cross-fade factory shared by every thumbnail load in loadSmallPic.
     */
    private var requestOptions: DrawableCrossFadeFactory = DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()
    /**
     * RecyclerView calls the payloads overload below, which does all the binding, so this one
     * stays empty.
     */
    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {}
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        // Type 1 is a date header; image cells pick the ev layout for icon size 0 and the ex
        // layout for any other size.
        if (viewType == 1) {
            return ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.dk, parent, false))
        } else {
            return if (getIconSize() == 0) {
                ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.ev, parent, false))
            } else {
                ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.ex, parent, false))
            }
        }
    }

    private fun getIconSize(): Int {
        // If view_icon_size_image is unset, the fallback is 1 when view_type_image is 0 (or unset)
        // and ViewConfig's viewIconSize otherwise.
        return PrefStore.getInt2("view_icon_size_image", if (PrefStore.getInt2("view_type_image", 0) == 0) 1 else ViewConfig.instance.viewIconSize)
    }

    override fun getItemCount(): Int {
        return if (items == null) 0 else items.size
    }

    /**
     * Matches by path rather than identity and removes only the first match, stopping at once so
     * the index loop never runs past a shifted list.
     */
    private fun removeFile(fileItem: FileItem) {
        val l = fragment.selectedItems2!!
        for (i in l.indices) {
            val old = l[i]
            if (TextUtils.equals(old.path, fileItem.path)) {
                l.removeAt(i)
                break
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Any item that is not a Long gets the parent's view type and is bound as a FileItem.
        return if (items[position] is Long) 1 else super.getItemViewType(position)
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        val tag = buttonView.tag
        if (tag is FileItem) {
            val wrapper = buttonView.tag as FileItem
            if (isChecked) {
                // Outside selection mode, the fragment's addSelectedItem(null) runs before the
                // file is added to selectedItems2.
                if (!isSelectionMode) {
                    fragment.addSelectedItem(null)
                }
                fragment.selectedItems2!!.add(wrapper)
            } else {
                removeFile(wrapper)
            }
            if (fragment.isListLayout) {
                // In list layout every row is re-bound with payload 101; in grid layout only the
                // toggled cell is, with the Boolean as its payload. Any non-null payload makes the
                // bind refresh only selection state.
                notifyItemRangeChanged(0, itemCount, 101)
            } else {
                notifyItemChanged(items.indexOf(wrapper), isChecked)
            }
            val selectedItems = fragment.selectedItems2!!
            val count = selectedItems.size
            fragment.updateTitleCount(count)
        } else if (tag is Long) {
            Analytics.trackEvent("ImageShortcutManage", "SelectbyDate")
            // A header checkbox selects or clears the whole date group, so the header states and
            // file states may all change and every row is re-bound.
            selectByDate(tag, isChecked)
            notifyItemRangeChanged(0, itemCount, 101)
            val selectedItems = fragment.selectedItems2!!
            val count = selectedItems.size
            fragment.updateTitleCount(count)
        }
    }

    // Files listed after the matching date header, up to the next header, belong to that date.
    private fun selectByDate(date: Long, isChecked: Boolean) {
        // found turns true at the matching header, and the loop breaks at the next header; items
        // in between that are not FileItem are skipped. For example, with [d1, a, b, d2, c],
        // toggling d1 affects a and b only.
        var found = false
        for (item in items) {
            if (item !is Long) {
                if (found && item is FileItem) {
                    val l = fragment.selectedItems2
                    if (l != null) {
                        if (isChecked) {
                            // Checks before adding, so a file that is already selected is not
                            // added to the list twice.
                            if (!isFileSelected(item)) {
                                l.add(item)
                            }
                        } else {
                            removeFile(item)
                        }
                    }
                }
            } else {
                if (!found && item is Long) {
                    val timestamp = item
                    if (date == timestamp) {
                        found = true
                        continue
                    }
                }
                if (found) {
                    break
                }
            }
        }
    }

    override fun onClick(v: View) {
        val tag = v.tag
        if (tag is FileItem) {
            // In selection mode a tap only toggles the cell's checkbox, and the change then flows
            // through onCheckedChanged.
            if (isSelectionMode) {
                val checkbox = v.getTag(files.fileexplorer.filemanager.R.id.checkbox) as CheckBox
                checkbox.toggle()
            } else {
                NewUserFlow.trackNewUserFlow("Operate/Open")
                // Headers are left out of the playlist, so the index passed to openImage is the
                // image's place among images, not its adapter position: in [d1, a, d2, b], b is
                // index 1.
                val l = ArrayList<FileItem>()
                for (obj: Any in items) {
                    if (obj is FileItem) {
                        l.add(obj)
                    }
                }
                // The cached playlist is cleared before the new one is set.
                ImageCache.clear()
                ImageCache.setPlaylist(l)
                FileOpener.openImage(tag.file, fragment.getActivity(), l.indexOf(tag))
                Analytics.trackEvent("ImageShortcutManage", "OpenClick")
                RatingHelper.increaseRateAttempts()
            }
        } else if (tag is CheckBox) {
            // The check area is tagged with its cell's checkbox in onBindViewHolder, so tapping it
            // toggles that checkbox.
            tag.toggle()
        }
    }

    override fun onLongClick(v: View): Boolean {
        // position holds the root view's FileItem tag, and index holds the adapter position stored
        // under R.id.t2 during bind.
        val position = v.tag
        val index = v.getTag(R.id.t2)
        if (!isSelectionMode) {
            if (position is FileItem) {
                fragment.addSelectedItem(position)
            }
            if (index is Int) {
                fragment.setSpanCountFor(index)
            }
            Analytics.trackEvent("ImageShortcutManage", "Longpress")
            // Outside selection mode the long press is consumed after the fragment gets the item
            // and the position.
            return true
        }
        val checkbox = v.getTag(files.fileexplorer.filemanager.R.id.checkbox)
        if (checkbox is CheckBox) {
            checkbox.toggle()
        }
        if (index is Int) {
            fragment.setSpanCountFor(index)
        }
        // In selection mode the checkbox is toggled and false is returned, so the long press is
        // not marked as consumed.
        return false
    }

    protected fun isFileSelected(fileWrapper: FileItem): Boolean {
        val selectedItems = fragment.selectedItems2!!
        // Tries object equality first and then falls back to comparing paths, so a separate
        // FileItem with the same path still counts as selected.
        if (selectedItems.contains(fileWrapper)) {
            return true
        }
        for (item in selectedItems) {
            if (TextUtils.equals(item.path, fileWrapper.path)) {
                return true
            }
        }
        return false
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int, payloads: List<Any>) {
        val item = items[position]
        if (getItemViewType(position) != 1) {
            val fileWrapper = item as FileItem
            val checkbox: CheckBox? = holder.getView(files.fileexplorer.filemanager.R.id.checkbox) as CheckBox?
            checkbox!!.visibility = if (isSelectionMode) View.VISIBLE else View.GONE
            checkbox.tag = fileWrapper
            // Detaching the listener before setting isChecked keeps the bind from running
            // onCheckedChanged, which would change selectedItems2 and notify while binding.
            checkbox.setOnCheckedChangeListener(null)
            checkbox.isChecked = isFileSelected(fileWrapper)
            checkbox.setOnCheckedChangeListener(this)
            val title = holder.findTextView(R.id.oo)
            title!!.text = fileWrapper.name
            var gradient = holder.rootView.findViewById<View>(R.id.gi)
            gradient.visibility = if (isSelectionMode) View.GONE else View.VISIBLE
            val checkArea = holder.rootView.findViewById<View>(R.id.gk)
            checkArea.tag = checkbox
            checkArea.setOnClickListener(this)
            // onClick reads this tag to find the checkbox when the whole cell is tapped in
            // selection mode.
            holder.rootView.setTag(files.fileexplorer.filemanager.R.id.checkbox, checkbox)
            // Payload updates only refresh the selection state.
            if (payloads.isNotEmpty()) return
            val photo = holder.findImageView(R.id.`is`)
            // Names for which CommonUtils.hasHiddenPathSegment reports true are drawn at half
            // opacity.
            val isHidden = CommonUtils.hasHiddenPathSegment(fileWrapper.name)
            if (isHidden) {
                photo!!.alpha = 0.5f
            } else {
                photo!!.alpha = 1.0f
            }
            val menuIcon = holder.rootView.findViewById<View>(R.id.wt)
            menuIcon.visibility = View.GONE
            val starIcon = holder.rootView.findViewById<View>(R.id.a4z)
            starIcon.visibility = View.GONE
            gradient = holder.rootView.findViewById(R.id.d8)
            gradient.visibility = View.GONE
            val size = holder.findTextView(R.id.m2)
            size!!.text = FileUtil.formatFileSize(fileWrapper.length())
            val dateView = holder.findTextView(R.id.j7)
            dateView!!.text = DateUtils.formatTimestamp(fileWrapper.lastModified)
            loadSmallPic(fileWrapper, photo)
            holder.rootView.tag = fileWrapper
            // onLongClick reads the R.id.t2 tag and passes it to fragment.setSpanCountFor.
            holder.rootView.setTag(R.id.t2, position)
            holder.rootView.setTag(R.id.j7, position)
            holder.rootView.setOnLongClickListener(this)
            holder.rootView.setOnClickListener(this)
        } else {
            val header = holder.findTextView(files.fileexplorer.filemanager.R.id.time)
            header!!.text = DateUtils.formatTimestamp(item as Long)
            val checkbox = holder.getView(files.fileexplorer.filemanager.R.id.checkbox) as CheckBox?
            checkbox!!.visibility = if (isSelectionMode) View.VISIBLE else View.GONE
            checkbox.tag = item
            checkbox.setOnCheckedChangeListener(null)
            // The header's checkbox shows as checked when every file in its date group is
            // selected.
            checkbox.isChecked = isDateSelected(item)
            checkbox.setOnCheckedChangeListener(this)
        }
    }

    // True when every file under the given date header is selected.
    private fun isDateSelected(date: Long): Boolean {
        // Walks to the header that matches, then ANDs the selection state of each file after it.
        // It returns at the next header or at the last item, and returns false if the header is
        // never found or is the last item. For example, in [d1, a, d2], with a selected, asking
        // about d1 returns true at d2.
        var found = false
        var result = true
        for (i in items.indices) {
            val item = items[i]
            if (item !is Long) {
                if (found && item is FileItem) {
                    val fileWrapper = item
                    result = result and isFileSelected(fileWrapper)
                    if (i == items.size - 1) {
                        return result
                    }
                }
            } else if (found) {
                return result
            } else if (date == item) {
                found = true
            }
        }
        return false
    }

    private fun loadSmallPic(fileWrapper: FileItem, photo: ImageView) {
        // Glide.with(fragment) ties the request to the fragment's lifecycle. The image is
        // center-cropped and then given 4dp rounded corners, and the same drawable serves as
        // placeholder and error image. DiskCacheStrategy.ALL keeps both the source and the
        // transformed result on disk.
        Glide.with(fragment)
            .load(fileWrapper.file.path)
            .placeholder(R.drawable.iq)
            .error(R.drawable.iq)
            .transform(CenterCrop(), RoundedCorners(DimenUtils.dpToPx(4f)))
            .transition(DrawableTransitionOptions.withCrossFade(requestOptions))
            .skipMemoryCache(false)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(photo)
    }
}
