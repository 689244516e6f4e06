package adapter.grid

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import app.adapter.ItemViewHolder
import app.adapter.NewFilesAdapter
import app.cache.ImageCache
import app.model.LocalFile
import app.storage.AudioTrack
import app.storage.FileItem
import app.util.FileOpener
import com.bumptech.glide.Glide
import files.fileexplorer.filemanager.R
import fragment.NewFilesFragment

/**
 * The one-row preview of an image group on the new-files screen. The last tile tells how many
 * more images the group holds. A tap opens the viewer over the whole group, a long press starts
 * selection; the checkboxes report to the list adapter, which keeps the selection.
 */
class FileGridAdapter(private val fragment: NewFilesFragment, private val listAdapter: NewFilesAdapter) :
    RecyclerView.Adapter<ItemViewHolder>(), View.OnClickListener, View.OnLongClickListener {

    private var previewItems: List<AudioTrack> = emptyList()
    private var allItems: List<AudioTrack> = emptyList()
    private var totalCount = 0

    fun setPreviewItems(items: List<AudioTrack>) {
        previewItems = items
    }

    fun setTotalCount(count: Int) {
        totalCount = count
    }

    fun setAllItems(items: List<AudioTrack>) {
        allItems = items
    }

    override fun getItemCount(): Int = previewItems.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder =
        ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.new_files_preview_item, parent, false))

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val track = previewItems[position]
        Glide.with(fragment).load(track.path).centerCrop().into(holder.findImageView(R.id.preview_image))
        val more = holder.findTextView(R.id.preview_more)
        val rest = totalCount - previewItems.size
        if (position == previewItems.size - 1 && rest > 0) {
            more.visibility = View.VISIBLE
            more.text = "+$rest"
        } else {
            more.visibility = View.GONE
        }
        val check = holder.getView<CheckBox>(R.id.preview_check)
        check.visibility = if (listAdapter.isSelectMode) View.VISIBLE else View.GONE
        check.tag = track
        check.setOnCheckedChangeListener(null)
        check.isChecked = listAdapter.isSelected(track)
        check.setOnCheckedChangeListener(listAdapter)
        holder.rootView.tag = track
        holder.rootView.setTag(R.id.preview_check, check)
        holder.rootView.setOnClickListener(this)
        holder.rootView.setOnLongClickListener(this)
    }

    override fun onClick(v: View) {
        if (listAdapter.isSelectMode) {
            (v.getTag(R.id.preview_check) as? CheckBox)?.toggle()
            return
        }
        val track = v.tag as? AudioTrack ?: return
        val activity = fragment.activity ?: return
        val images = allItems.map { FileItem(LocalFile(it.path)) }
        val index = allItems.indexOfFirst { it.path == track.path }.coerceAtLeast(0)
        ImageCache.clear()
        ImageCache.setItems(images)
        FileOpener.openImage(images[index].file, activity, index)
    }

    override fun onLongClick(v: View): Boolean {
        if (!listAdapter.isSelectMode) {
            listAdapter.enterSelectMode(v.tag as? AudioTrack)
        } else {
            (v.getTag(R.id.preview_check) as? CheckBox)?.toggle()
        }
        return true
    }
}
