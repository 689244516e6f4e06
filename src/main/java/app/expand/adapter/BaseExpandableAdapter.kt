/*
 * Turns a list of junk groups into one flat RecyclerView list of group headers, each followed by
 * its children while it is expanded. Each callback maps a flat position to a group and child
 * through mList.getPosition, reads what it needs and then recycles that position object.
 * Subclasses build and bind the two kinds of row. This class makes a header tap call expandGroup
 * or collapseGroup, which flip the group's isExpanded flag and tell RecyclerView which rows
 * appeared or went away.
 */
package app.expand.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.model.apps.JunkGroup
import base.BaseGroupHolder
import base.BaseViewHolder
import group.GroupPosition
import group.JunkGroupList

/**
 * A RecyclerView adapter over groups that expand into their children. Row type 1 is a group
 * header; children get the types the subclass gives. Item ids are stable: (group index shl 32)
 * or child index, which the row listeners decode; a header's low half is -1.
 */
abstract class BaseExpandableAdapter<PH : BaseGroupHolder, CH : BaseViewHolder, G : JunkGroup>(
    groups: List<G>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val mList: JunkGroupList<G> = JunkGroupList(groups)

    val treeList: JunkGroupList<G>
        get() = mList

    /**
     * This runs here, before any RecyclerView can observe the adapter, because RecyclerView
     * refuses the change once observers are registered.
     */
    init {
        setHasStableIds(true)
    }

    fun getGroup(groupIndex: Int): G = mList.getGroup(groupIndex)

    abstract fun createParentViewHolder(viewGroup: ViewGroup, i: Int): PH

    abstract fun createChildViewHolder(viewGroup: ViewGroup, i: Int): CH

    abstract fun bindParentViewHolder(parentViewHolder: PH, junkGroup: G, flatPos: Int, groupPos: Int)

    abstract fun bindChildViewHolder(
        childViewHolder: CH,
        junkGroup: G,
        flatPos: Int,
        groupPos: Int,
        childPosition: Int
    )

    override fun getItemCount(): Int = mList.size()

    override fun getItemId(position: Int): Long {
        val groupPosition = mList.getPosition(position)
        // Masking the child index to 32 bits stops a negative index from sign-extending over the
        // group half: group 2, child 5 gives 8589934597, and child -1 gives 12884901887 rather
        // than -1 for every header.
        val id = (groupPosition.groupIndex.toLong() shl 32) or
            (groupPosition.childIndex.toLong() and 0xFFFFFFFFL)
        groupPosition.recycle()
        return id
    }

    override fun getItemViewType(flatPos: Int): Int {
        val position = mList.getPosition(flatPos)
        val type = position.type
        position.recycle()
        return type
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RecyclerView.ViewHolder {
        return if (i == GroupPosition.GROUP) createParentViewHolder(viewGroup, i).also { holder ->
            // Tapping a group's row expands or collapses it.
            holder.itemView.setOnClickListener {
                // The group index is read from the holder when the tap happens, because
                // onBindViewHolder sets it again each time the holder is reused for another group.
                if (getGroup(holder.groupPosition).isExpanded) collapseGroup(holder.groupPosition) else expandGroup(holder.groupPosition)
            }
        }
        else createChildViewHolder(viewGroup, i)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, flatPos: Int) {
        val position = mList.getPosition(flatPos)
        val group = getGroup(position.groupIndex)
        if (position.type == GroupPosition.GROUP) {
            val holder = viewHolder as PH
            holder.setGroupPosition(position.groupIndex)
            bindParentViewHolder(holder, group, flatPos, position.groupIndex)
        } else {
            val holder = viewHolder as CH
            holder.setGroupPosition(position.groupIndex)
            holder.setChildPosition(position.childIndex)
            bindChildViewHolder(holder, group, flatPos, position.groupIndex, position.childIndex)
        }
        position.recycle()
    }

    fun expandGroup(groupIndex: Int) {
        val group = getGroup(groupIndex)
        if (group.isExpanded) return
        // The flag is set before the notify call because RecyclerView expects the data to already
        // hold the new rows; these start just below the header, so a header at flat position 3
        // with 4 children inserts rows 4 to 7.
        group.isExpanded = true
        notifyItemRangeInserted(mList.getFlatPosition(groupIndex) + 1, group.childCount)
        notifyItemChanged(mList.getFlatPosition(groupIndex))
    }

    fun collapseGroup(groupIndex: Int) {
        val group = getGroup(groupIndex)
        if (!group.isExpanded) return
        // The count is taken before the flag is cleared, and the header row is notified afterwards
        // so that it binds again as collapsed.
        val count = group.childCount
        group.isExpanded = false
        notifyItemRangeRemoved(mList.getFlatPosition(groupIndex) + 1, count)
        notifyItemChanged(mList.getFlatPosition(groupIndex))
    }

    /** The scan is over: the headers are bound again with their results. */
    fun finishScan() {
        notifyDataSetChanged()
    }
}
