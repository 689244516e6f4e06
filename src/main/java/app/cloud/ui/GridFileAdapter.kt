/*
 * Binds cloud files into grid cells and turns taps, long presses and checkbox changes into
 * selection, navigation or opening. onBindViewHolder stores the item, its checkbox and its adapter
 * position as tags on each cell, and the click handlers read those tags back. Selection lives in
 * the inherited selectedItems set: onCheckedChanged changes it and requests a rebind with payload
 * 101, and payload 105 only reloads the thumbnail. Thumbnails load through Glide with a 4 dp
 * corner radius that is computed once.
 */
package app.cloud.ui

import analytics2.Analytics
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import app.adapter.ItemViewHolder
import app.cloud.CloudFile
import app.util.CommonUtils
import app.util.DimenUtils
import app.util.FileUtil
import app.util.ThemeManager
import cloud.CloudExploreFragment
import com.bumptech.glide.Glide
import files.fileexplorer.filemanager.R
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.load.DataSource

/**
 * Grid (icon) view adapter for cloud explore fragments.
 *
 * This adapter shares the same data semantics as the list adapter but uses the
 * grid layout (`dc.xml`).
 */
internal class GridFileAdapter(fragment: CloudExploreFragment) : BaseFileAdapter(fragment) {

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
     * The explicit getter name stops the generated getter from clashing on the JVM with the
     * private getThumbSize() below, which has the same signature; the value is computed on first
     * use and then reused.
     */
    @get:JvmName("thumbSizeValue")
    private val thumbSize: Int by lazy { computeThumbSizePx() }

    private fun getThumbSize(): Int {
        return thumbSize
    }

    private fun computeThumbSizePx(): Int {
        val us = 4f
        return DimenUtils.dpToPx(us)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.dc, parent, false))
    }


    public override fun onBindViewHolder(holder: ItemViewHolder, position: Int, payloads: MutableList<Any?>) {
        val item = getItem(position)

        // The listener is cleared before setChecked so that restoring a recycled cell's state does
        // not call onCheckedChanged and change the selection again; it is reattached only in
        // selection mode.
        val checkBox = holder.getView(R.id.zu) as CheckBox
        checkBox.setTag(item)
        if (isSelectionMode) {
            checkBox.setVisibility(View.VISIBLE)
            checkBox.setOnCheckedChangeListener(null)
            checkBox.setChecked(isItemChecked(item!!))
            checkBox.setOnCheckedChangeListener(this)
        } else {
            checkBox.setVisibility(View.GONE)
            checkBox.setOnCheckedChangeListener(null)
        }

        holder.rootView.setTag(R.id.zu, checkBox)

        // The selected flag is refreshed on every bind, payload-only ones included, so the
        // background follows selectedItems.
        val selectableBackgroundView = holder.getView<View>(R.id.my)
        selectableBackgroundView.isSelected = isItemChecked(item!!)

        val iconView = holder.getView(R.id.it) as ImageView
        val thumbView = holder.getView(R.id.`is`) as ImageView

        // Visibility is reset on every full bind and on payload 105, before the payload return, so
        // a recycled cell does not keep views that an earlier load hid.
        if (payloads.isEmpty() || 105 == payloads[0] as Int) {
            iconView.setVisibility(View.GONE)
            thumbView.setVisibility(View.VISIBLE)
        }

        // A payload bind returns here, so payload 101 refreshes only the checkbox and background
        // above, and 105 also restarts the thumbnail load. The first payload is cast to Int, so a
        // payload of any other type throws.
        if (payloads.isNotEmpty()) {
            if (105 == payloads[0] as Int) {
                loadThumbnail(item, thumbView, iconView)
            }
            return
        }

        val fileName = item.name
        // Alpha is set in both branches because a recycled view keeps the alpha of its previous
        // item.
        if (CommonUtils.hasHiddenPathSegment(fileName)) {
            thumbView.setAlpha(0.5f)
        } else {
            thumbView.setAlpha(1.0f)
        }

        // Starred items get the theme folder icon, unstarred folders load thumbnailUrl with all
        // four corners rounded, and every other item goes through loadThumbnail.
        if (item.isStarred) {
            thumbView.setImageDrawable(ThemeManager.getFolderIcon())
        } else {
            if (item.isFolder) {
                Glide.with(fragment)
                    .load(item.thumbnailUrl)
                    .transform(CenterCrop(), RoundedCorners(getThumbSize()))
                    .transition(DrawableTransitionOptions.withCrossFade(cacheSignature))
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(thumbView)
            } else {
                loadThumbnail(item, thumbView, iconView)
            }
        }

        val nameView = holder.findTextView(R.id.t2)
        nameView.setText(item.name)

        holder.rootView.setTag(item)
        // The adapter position is stored under the name view's id.
        holder.rootView.setTag(R.id.t2, position)

        holder.rootView.setOnLongClickListener(this)
        holder.rootView.setOnClickListener(this)
    }

    /**
     * Bind passes the `is` view as iconView and the `it` view as thumbView. An empty URL leaves
     * only the file-type icon; the literal "GET" sets that icon and calls fragment.openItem
     * instead of loading. Any other URL loads into thumbView with only the top-left and top-right
     * corners rounded.
     */
    private fun loadThumbnail(cloudFile: CloudFile, iconView: ImageView, thumbView: ImageView) {
        val fallbackIconRes = FileUtil.getFileIconRes(cloudFile.name)
        if (TextUtils.isEmpty(cloudFile.thumbnailUrl)) {
            iconView.setImageResource(fallbackIconRes)
        } else if ("GET" == cloudFile.thumbnailUrl) {
            iconView.setImageResource(fallbackIconRes)
            fragment.openItem(cloudFile)
        } else {
            thumbView.setVisibility(View.VISIBLE)
            iconView.setImageResource(fallbackIconRes)

            Glide.with(fragment)
                .load(cloudFile.thumbnailUrl)
                .transform(CenterCrop(), GranularRoundedCorners(getThumbSize().toFloat(), getThumbSize().toFloat(), 0f, 0f))
                .addListener(object : RequestListener<Drawable> {
                    // The fallback view becomes INVISIBLE, so it keeps its layout space; returning
                    // false lets Glide still set the drawable on the target.
                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        iconView.setVisibility(View.INVISIBLE)
                        thumbView.setVisibility(View.VISIBLE)
                        return false
                    }

                    // The fallback icon returns and the thumbnail view leaves the layout;
                    // returning false keeps Glide's normal failure handling.
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        iconView.setVisibility(View.VISIBLE)
                        thumbView.setVisibility(View.GONE)
                        return false
                    }
                })
                .transition(DrawableTransitionOptions.withCrossFade(cacheSignature))
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(thumbView)
        }
    }

    /**
     * Only checkboxes tagged with a CloudFile count. A check outside selection mode first clears
     * the fragment's selection and calls selectItem(null). The file is then added to or removed
     * from selectedItems, its cell rebinds with payload 101, and the fragment gets the new count.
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
     * Always returns true, so the press is consumed and no click follows it. Outside selection
     * mode, a long press on an unshared item makes it the only selected one, and shared items are
     * ignored. In selection mode, a CloudFile-tagged cell changes nothing here, while a view
     * tagged otherwise has its stored checkbox toggled.
     */
    override fun onLongClick(view: View?): Boolean {
        if (fragment.isCloudSelectionAllowed) return true

        val tag: Any? = view?.getTag()
        val cloudFile = tag as? CloudFile

        if (cloudFile != null) {
            if (!isSelectionMode) {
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
            val checkBox = view?.getTag(R.id.zu) as? CheckBox
            if (checkBox != null) {
                checkBox.toggle()
            }
        }

        // Bound cells carry their position under the t2 id, so a press on position 7 calls
        // scrollToItem(7).
        val anchorTag = view?.getTag(R.id.t2)
        if (anchorTag is Int) {
            fragment.scrollToItem(anchorTag.toString().toInt())
        }

        return true
    }

    /**
     * In selection mode a tap toggles the cell's checkbox, which reaches onCheckedChanged because
     * bind attached the listener in that mode. Otherwise starred items navigate into a child path,
     * folders with an iconUrl open it through an ACTION_VIEW intent, and other items go to the
     * inherited openItem.
     */
    override fun onClick(view: View?) {
        val tag: Any? = view?.getTag()
        val cloudFile = tag as? CloudFile
        if (cloudFile == null) return

        if (isSelectionMode) {
            val checkBox = view?.getTag(R.id.zu) as? CheckBox
            if (checkBox != null) {
                checkBox.toggle()
            }
        } else {
            if (cloudFile.isStarred) {
                // Shared starred items do not open while cloud selection is allowed. Navigation
                // happens only when fragment.isAdded() returns true.
                if (fragment.isCloudSelectionAllowed && cloudFile.isShared) return
                if (fragment.isAdded()) {
                    // A relativePath of "/Docs" and a name "a" give "/Docs/a", while the root "/"
                    // gives "/a".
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
    }
}
