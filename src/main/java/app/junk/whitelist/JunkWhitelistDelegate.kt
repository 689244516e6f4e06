package app.junk.whitelist

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import me.drakeet.multitype.ItemViewBinder
import viewbinding.CheckableItemBinding

/**
 * A row of the junk whitelist: the app's icon and label with a check box that says whether the app
 * is whitelisted. Tapping the row toggles it and reports the new state.
 */
class JunkWhitelistDelegate(
    private val onCheckedChanged: (JunkItem, Boolean) -> Unit
) : ItemViewBinder<JunkItem, JunkWhitelistDelegate.Holder>() {

    class Holder(val binding: CheckableItemBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): Holder =
        Holder(CheckableItemBinding.inflate(inflater, parent, false))

    override fun onBindViewHolder(holder: Holder, item: JunkItem) {
        holder.binding.icon.setImageDrawable(item.icon)
        holder.binding.title.text = item.label
        holder.binding.subtitle.text = item.packageName
        holder.binding.checkBox.isChecked = item.selected
        holder.itemView.setOnClickListener {
            item.selected = !item.selected
            holder.binding.checkBox.isChecked = item.selected
            onCheckedChanged(item, item.selected)
        }
    }
}
