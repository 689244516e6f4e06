package adapter.grid

import android.content.Intent
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.adapter.ItemViewHolder
import app.storage.TabInfo
import app.util.FileUtil
import filemanger.manager.iostudio.manager.FileExploreActivity
import filemanger.manager.iostudio.manager.SortedActivity
import filemanger.manager.iostudio.manager.func.safe.folder.SafeFolderActivity
import files.fileexplorer.filemanager.R
import fragment.FileHomeFragment

/**
 * The category shortcuts of the Files tab: icon, title and the size SizeLoader finds for the tab.
 * A tap opens the tab the way ShortcutAdapter does: 11 the recycle bin and 5 the downloads folder
 * in FileExploreActivity, 20 the safe folder, every other id SortedActivity with that type.
 */
class FileListAdapter(private val host: FileHomeFragment, private val tabs: List<TabInfo>) :
    RecyclerView.Adapter<ItemViewHolder>(), View.OnClickListener {

    override fun getItemCount(): Int = tabs.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder =
        ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.home_category_item, parent, false))

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val tab = tabs[position]
        holder.findImageView(R.id.home_category_icon).setImageResource(tab.iconRes)
        holder.findTextView(R.id.home_category_title).setText(tab.titleRes)
        val size = holder.findTextView(R.id.home_category_size)
        size.text = ""
        if (tab.showBadge || tab.tabId == 4) {
            SizeLoader.getOrCreate(tab.tabId, size).bind()
        }
        holder.rootView.tag = tab
        holder.rootView.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        val tab = v.tag as TabInfo
        val context = host.activity ?: return
        when (tab.tabId) {
            11 -> context.startActivity(Intent(context, FileExploreActivity::class.java)
                .putExtra("path", FileUtil.getRecycleBinDir().absolutePath))
            5 -> context.startActivity(Intent(context, FileExploreActivity::class.java)
                .putExtra("path", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath))
            20 -> context.startActivity(Intent(context, SafeFolderActivity::class.java))
            else -> context.startActivity(Intent(context, SortedActivity::class.java).putExtra("type", tab.tabId))
        }
        if (TabInfo.isNew(tab.tabId)) {
            TabInfo.markSeen(tab.tabId)
            notifyDataSetChanged()
        }
    }
}
