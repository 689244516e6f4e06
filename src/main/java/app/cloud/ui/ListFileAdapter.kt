/*
 * Binds cloud files into list rows and picks one of two row layouts from the account's icon-size
 * preference. It turns taps, long presses and checkbox changes into selection, navigation or
 * opening. Each bind stores the item, its checkbox and its position as tags that the handlers read
 * back. Shared items never get a working checkbox. onCheckedChanged updates the inherited
 * selectedItems and requests payload 101, while payloads 102 and 105 refresh only the count text
 * or the thumbnail.
 */
package app.cloud.ui

import analytics2.Analytics
import analytics2.ViewConfig
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import app.adapter.ItemViewHolder
import app.cloud.CloudFile
import app.util.CommonUtils
import app.util.DateUtils
import app.util.DimenUtils
import app.util.FileUtil
import app.util.PrefStore
import app.util.ThemeManager
import cloud.CloudExploreFragment
import com.bumptech.glide.Glide
import filemanger.manager.iostudio.manager.MyApplication
import files.fileexplorer.filemanager.R
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

/**
 * List (detail) view adapter for cloud explore fragments.
 */
internal class ListFileAdapter(fragment: CloudExploreFragment) : BaseFileAdapter(fragment) {

    override fun isChecked(item: CloudFile): Boolean {
        throw AbstractMethodError()
    }

    override fun getTitle(item: CloudFile): String {
        throw AbstractMethodError()
    }

    override fun loadThumbnail(iconView: android.widget.ImageView, item: CloudFile) {
        throw AbstractMethodError()
    }

    /**
     * The explicit JVM getter name avoids a clash with the private getThumbSize(), which has the
     * same signature; the 4 dp value is computed once on first use.
     */
    @get:JvmName("thumbSizeValue")
    private val thumbSize: Int by lazy { computeThumbSizePx() }

    /**
     * Cached pixel value used by the Glide transformations.
     */
    private fun getThumbSize(): Int {
        return thumbSize
    }

    /**
     * Reads the view icon size preference for the current cloud account; 0 when no account type is known.
     */
    private fun getViewIconSize(): Int {
        val account = fragment.currentAccount
        var key: String? = null
        if (account != null) {
            val type = account.type
            if (type != null) {
                // Each account type has its own key, e.g. type "x" gives view_icon_size_cloud_x;
                // when nothing is stored, ViewConfig's global size is used.
                key = "view_icon_size_cloud_$type"
            }
        }
        return if (key == null) {
            0
        } else {
            PrefStore.getInt2(key, ViewConfig.instance.getViewIconSize())
        }
    }

    private fun computeThumbSizePx(): Int {
        val us = 4f
        return DimenUtils.dpToPx(us)
    }

    /**
     * viewType is ignored and the preference is read for each new holder. A size of 0, which
     * includes having no account type, picks layout ev; any other size picks ex.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return if (getViewIconSize() == 0) {
            ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.ev, parent, false))
        } else {
            ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.ex, parent, false))
        }
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int, payloads: MutableList<Any?>) {
        val item = getItem(position)

        val checkboxHost = holder.getView<View>(files.fileexplorer.filemanager.R.id.checkbox)
        val checkBox = checkboxHost as CheckBox
        // A shared item gets a hidden, disabled checkbox with no listener, so its row cannot add
        // it to selectedItems. The listener is cleared before setChecked so that restoring a
        // recycled row does not fire onCheckedChanged.
        checkBox.visibility = if (isSelectionMode && !item.isShared) View.VISIBLE else View.GONE
        checkBox.setTag(item)
        checkBox.setEnabled(!item.isShared)
        checkBox.setOnCheckedChangeListener(null)
        checkBox.setChecked(selectedItems.contains(item))
        checkBox.setOnCheckedChangeListener(if (item.isShared) null else this)

        // The frame shows only outside both selection modes and for unshared items, so it is never
        // visible together with the checkbox.
        val checkboxFrame = holder.getView<View>(R.id.gi)
        checkboxFrame.visibility =
            if (isSelectionMode || fragment.isCloudSelectionAllowed || item.isShared) View.GONE
            else View.VISIBLE

        // The hit area carries the checkbox as its tag, and onClick toggles it. setClickable runs
        // after setOnClickListener, because setting a listener turns clickable back on.
        val checkboxHitArea = holder.getView<View>(R.id.gk)
        checkboxHitArea.setTag(checkBox)
        checkboxHitArea.setOnClickListener(
            if (fragment.isCloudSelectionAllowed || item.isShared) null else this
        )
        checkboxHitArea.setClickable(!fragment.isCloudSelectionAllowed)

        holder.rootView.setTag(files.fileexplorer.filemanager.R.id.checkbox, checkBox)

        // Payload binds stop after the checkbox parts. 102 rewrites the count text, 105 reloads
        // the thumbnail, and any other value, such as 101, refreshes only the checkbox. The first
        // payload must be an Int or the cast throws.
        if (payloads.isNotEmpty()) {
            val payload = payloads.get(0) as Int
            if (102 == payload) {
                bindItemCount(holder, item!!)
            } else if (105 == payload) {
                loadThumbnail(holder, item!!)
            }
            return
        }

        val fileName = item.name
        // Alpha is set in both branches because recycled image views keep their previous alpha.
        if (CommonUtils.hasHiddenPathSegment(fileName)) {
            holder.findImageView(R.id.`is`).setAlpha(0.5f)
        } else {
            holder.findImageView(R.id.`is`).setAlpha(1.0f)
        }

        if (item.isStarred) {
            holder.findImageView(R.id.`is`).setImageDrawable(ThemeManager.getFolderIcon())
            bindItemCount(holder, item!!)
        } else {

            if (item.isFolder) {
                // The detail text is cleared so that a recycled row does not show a value left
                // from its previous item.
                holder.findTextView(R.id.m2).setText("")
                Glide.with(fragment)
                    .load(item.thumbnailUrl)

                    .transform(CenterCrop(), RoundedCorners(getThumbSize()))
                    .transition(DrawableTransitionOptions.withCrossFade(cacheSignature))
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.findImageView(R.id.`is`))
            } else {
                holder.findTextView(R.id.m2).setText(FileUtil.formatFileSize(item.createdTime))
                loadThumbnail(holder, item!!)
            }
        }
        holder.findTextView(R.id.oo).setText(item.name)

        // A modified time of 0 or below shows "N/A".
        holder.findTextView(R.id.j7).setText(if (item.modifiedTime > 0L) DateUtils.formatTimestamp(item.modifiedTime) else "N/A")

        holder.rootView.setTag(item)
        // onLongClick reads the position from the j7 key to scroll to this row.
        holder.rootView.setTag(R.id.j7, position)
        holder.rootView.setOnLongClickListener(this)
        holder.rootView.setOnClickListener(this)
    }




    /**
     * An empty thumbnailUrl leaves the file-type icon; the literal "GET" sets that icon and calls
     * fragment.openItem instead of loading. Any other URL loads with that icon as the placeholder,
     * so the row shows it until the image arrives.
     */
    private fun loadThumbnail(holder: ItemViewHolder, cloudFile: CloudFile) {
        val fallbackIconRes = FileUtil.getFileIconRes(cloudFile.name)
        if (TextUtils.isEmpty(cloudFile.thumbnailUrl)) {
            holder.findImageView(R.id.`is`).setImageResource(fallbackIconRes)
        } else if ("GET" == cloudFile.thumbnailUrl) {
            holder.findImageView(R.id.`is`).setImageResource(fallbackIconRes)
            fragment.openItem(cloudFile)
        } else {
            Glide.with(fragment)
                .load(cloudFile.thumbnailUrl)
                .placeholder(fallbackIconRes)

                .transform(CenterCrop(), RoundedCorners(getThumbSize()))
                .transition(DrawableTransitionOptions.withCrossFade(cacheSignature))
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.findImageView(R.id.`is`))
        }
    }

    /**
     * A negative sortOrder shows string g and calls fragment.previewItem for unshared items, and
     * shows empty text for shared ones. Otherwise sortOrder is formatted into string h when it is
     * above 1 and into string f for 0 or 1; for example, 3 uses h with 3.
     */
    private fun bindItemCount(holder: ItemViewHolder, cloudFile: CloudFile) {
        if (cloudFile.sortOrder < 0) {
            if (!cloudFile.isShared) {
                holder.findTextView(R.id.m2).setText(R.string.g)
                fragment.previewItem(cloudFile)
            } else {
                holder.findTextView(R.id.m2).setText("")
            }
        } else {
            val resId = if (cloudFile.sortOrder > 1) R.string.h else R.string.f
            holder.findTextView(R.id.m2).setText(
                MyApplication.getInstance().getString(resId, cloudFile.sortOrder)
            )
        }
    }

    /**
     * Only checkboxes tagged with a CloudFile count. A check outside selection mode first clears
     * the fragment's selection and calls selectItem(null), then logs an event by starred state.
     * The file is then added to or removed from selectedItems, its row rebinds with payload 101,
     * and the fragment gets the new count.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        val tag: Any? = buttonView?.getTag()
        val cloudFile = tag as? CloudFile
        if (cloudFile == null) return

        if (isChecked && !isSelectionMode) {
            fragment.clearSelection()
            selectItem(null)
            if (cloudFile.isStarred) {
                Analytics.trackEvent("CloudFolderManage", "CircleClick")
            } else {
                Analytics.trackEvent("CloudFileManage", "CircleClick")
            }
        }

        if (isChecked) {
            selectedItems.add(cloudFile)
        } else {
            selectedItems.remove(cloudFile)
        }

        notifyItemChanged(items.indexOf(cloudFile), 101)
        fragment.updateSelectionCount(selectedItems.size)
    }

    /**
     * Always returns true, consuming the press so no click follows. Nothing happens while cloud
     * selection is allowed. Outside selection mode, an unshared item becomes the only selected one
     * and shared items are ignored. In selection mode the stored checkbox is toggled, which
     * reaches onCheckedChanged only for unshared items.
     */
    override fun onLongClick(view: View?): Boolean {
        if (fragment.isCloudSelectionAllowed) return true

        val tag: Any? = view?.getTag()
        val cloudFile = tag as? CloudFile

        if (!isSelectionMode) {
            if (cloudFile != null) {
                if (cloudFile.isShared) return true

                fragment.clearSelection()
                selectItem(cloudFile)

                if (cloudFile.isStarred) {
                    Analytics.trackEvent("CloudFolderManage", "Longpress")
                } else {
                    Analytics.trackEvent("CloudFileManage", "Longpress")
                }

                fragment.updateSelectionCount(selectedItems.size)
            }
        } else {
            val checkBox = view?.getTag(files.fileexplorer.filemanager.R.id.checkbox) as? CheckBox
            if (checkBox != null) {
                checkBox.toggle()
            }
        }

        // For example, a press on position 4 calls scrollToItem(4).
        val anchorTag = view?.getTag(R.id.j7)
        if (anchorTag is Int) {
            fragment.scrollToItem(anchorTag.toString().toInt())
        }

        return true
    }

    /**
     * Rows carry their CloudFile as tag, while the checkbox hit area carries a CheckBox and so
     * reaches the last branch. In selection mode a row tap toggles its checkbox. Otherwise starred
     * items navigate to a child path, folders with an iconUrl open it through an ACTION_VIEW
     * intent, and other items go to the inherited openItem.
     */
    override fun onClick(view: View?) {
        val tag: Any? = view?.getTag()
        val cloudFile = tag as? CloudFile

        if (cloudFile != null) {
            if (isSelectionMode) {
                val checkBox = view?.getTag(files.fileexplorer.filemanager.R.id.checkbox) as? CheckBox
                if (checkBox != null) {
                    checkBox.toggle()
                }
            } else {
                if (cloudFile.isStarred) {
                    if (fragment.isCloudSelectionAllowed && cloudFile.isShared) return
                    // Joining at the root avoids a double slash: "/" with "Docs" gives "/Docs".
                    // Navigation happens only when fragment.isAdded() returns true.
                    if (fragment.isAdded()) {
                        val childRelativePath = if ("/" == fragment.relativePath) {
                            "/" + cloudFile.name
                        } else {
                            fragment.relativePath + "/" + cloudFile.name
                        }

                        fragment.navigateToPath(childRelativePath, cloudFile.fileId)
                    }
                } else if (cloudFile.isFolder && cloudFile.iconUrl != null) {
                    Analytics.trackEvent("CloudFileManage", "OpenClick")

                    val intent = Intent("android.intent.action.VIEW")
                    intent.setData(Uri.parse(cloudFile.iconUrl))
                    fragment.startActivity(intent)
                } else {
                    Analytics.trackEvent("CloudFileManage", "OpenClick")
                    openItem(cloudFile)
                }
            }
        } else {
            val checkBox = tag as? CheckBox
            if (checkBox != null) {
                checkBox.toggle()
            }
        }
    }
}
