package adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * The batch-rename preview: one line per name. The list is kept by reference, so the dialog
 * rewrites the names in place and notifies the changed range.
 */
class FileListAdapter : RecyclerView.Adapter<FileListAdapter.NameHolder>() {
    private var items: List<String> = emptyList()

    fun setItems(items: List<String>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NameHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
        return NameHolder(view)
    }

    override fun onBindViewHolder(holder: NameHolder, position: Int) {
        holder.name.text = items[position]
    }

    override fun getItemCount(): Int = items.size

    class NameHolder(val name: TextView) : RecyclerView.ViewHolder(name)
}
