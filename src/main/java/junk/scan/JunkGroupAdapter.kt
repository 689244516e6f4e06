/*
 * Expandable RecyclerView adapter for junk groups: each group is a header row followed by child
 * rows of several kinds, chosen by view type. treeList maps flat adapter positions to group and
 * child indexes; getItemViewType and onBindViewHolder read that mapping and then recycle the
 * position object. Every holder gets this adapter as its listener, so check toggles, removals,
 * expand or collapse and long presses come back here. Each handler updates the JunkGroup, notifies
 * the affected rows and calls the selection-changed callback. refreshGroup, resetGroup,
 * resetAllGroups and refreshExpandedGroups let the owner redraw after the model changes.
 */
package junk.scan

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.expand.adapter.BaseExpandableAdapter
import base.BaseViewHolder
import listener.JunkClickListener
import listener.LongClickListener
import listener.SizeClickListener
import app.expand.res.ItemBackground
import app.model.apps.AppChild
import app.model.apps.AppInfo
import app.model.apps.JunkGroup
import app.model.apps.ToggleAppItem
import viewbinding.CheckItemBinding
import viewbinding.CheckableItemBinding
import viewbinding.ItemSizeOptionBinding
import viewbinding.ProgressItemBinding
import viewbinding.TwoImageItemBinding

class JunkGroupAdapter(
    groups: List<JunkGroup>,
    selectStateChanged: () -> Unit,
    onLonPressItemListener: (JunkGroup, AppInfo) -> Unit
) : BaseExpandableAdapter<JunkGroupHolder, BaseViewHolder, JunkGroup>(groups), SizeClickListener,
    JunkClickListener, LongClickListener {
    private var onSelectStateChanged: (() -> Unit)? = selectStateChanged
    private var onLongPressItemListener: ((JunkGroup, AppInfo) -> Unit)? = onLonPressItemListener

    private fun notifySelectStateChanged() {
        onSelectStateChanged?.invoke()
    }

    fun refreshGroup(junkGroup: JunkGroup) {
        // treeList.indexOf gives the flat position of the group's header row.
        notifyItemChanged(treeList.indexOf(junkGroup))
    }

    fun resetGroup(junkGroup: JunkGroup) {
        // The group model is refreshed before every row is redrawn, since its child count may
        // change.
        junkGroup.refresh()
        notifyDataSetChanged()
    }

    override fun bindChildViewHolder(
        childViewHolder: BaseViewHolder,
        junkGroup: JunkGroup,
        flatPos: Int,
        groupPos: Int,
        childPosition: Int
    ) {
        // Every child is cast to AppInfo; ToggleAppItem is cast further for type 5.
        val abstractChild = junkGroup.getChild(childPosition) as AppInfo
        // View types come from getItemViewType: 3 is a nested group, 4 is an AppChild, 5 is a
        // ToggleAppItem, and anything else uses the size-option holder.
        when (childViewHolder.itemViewType) {
            3 -> (childViewHolder as LongPressSizeHolder).bind(abstractChild, junkGroup)
            4 -> (childViewHolder as SizeSelectorHolder).bind(abstractChild)
            5 -> (childViewHolder as CheckableSizeHolder).bind(abstractChild as ToggleAppItem)
            else -> (childViewHolder as CheckableSizeOptionHolder).bind(abstractChild)
        }
        when {
            junkGroup.childCount == 1 -> {
                childViewHolder.itemView.setBackgroundResource(ItemBackground.SINGLE)
            }
            childPosition == 0 -> {
                childViewHolder.itemView.setBackgroundResource(ItemBackground.FIRST)
            }
            childPosition == junkGroup.childCount - 1 -> {
                childViewHolder.itemView.setBackgroundResource(ItemBackground.LAST)
            }
            else -> {
                childViewHolder.itemView.setBackgroundResource(ItemBackground.MIDDLE)
            }
        }
    }

    override fun bindParentViewHolder(
        parentViewHolder: JunkGroupHolder,
        junkGroup: JunkGroup,
        flatPos: Int,
        groupPos: Int
    ) {
        parentViewHolder.bind(junkGroup)
    }

    override fun createParentViewHolder(viewGroup: ViewGroup, i: Int): JunkGroupHolder {
        return JunkGroupHolder(
            ProgressItemBinding.inflate(
                LayoutInflater.from(viewGroup.context),
                viewGroup,
                false
            )
        ).apply {
            // Header holders are never recycled, so each header row keeps its own holder.
            setIsRecyclable(false)
            setListener(this@JunkGroupAdapter)
        }
    }

    override fun onChildRemoveClick(view: View, flatPos: Int, groupPos: Int, childPos: Int) {
        val junkGroup = getGroup(groupPos)!!
        if (junkGroup.hasChildren()) {
            val obj = junkGroup.getChild(childPos) as AppInfo
            val indexOf = junkGroup.indexOfChild(obj)
            junkGroup.refresh()
            // flatPos - childPos - 1 is the header's flat position: child 2 at flat 7 has its
            // header at 4.
            notifyItemChanged(flatPos - childPos - 1)
            // Redraws from this row onward, childCount - indexOf rows; with 5 children and index
            // 2, that is 3 rows starting at flatPos.
            notifyItemRangeChanged(flatPos, junkGroup.childCount - indexOf)
            notifySelectStateChanged()
        }
    }

    override fun onChildCheckChanged(
        view: View,
        isChecked: Boolean,
        flatPos: Int,
        groupPos: Int,
        childPos: Int
    ) {
        val junkGroup = getGroup(groupPos)!!
        val child = junkGroup.getChild(childPos) as AppInfo
        val groupFlatPos = flatPos - childPos - 1
        // An AppChild sits under a nested parent, so the parent's combined check state is
        // recomputed and its row redrawn at header + parentIndex + 1; with the header at 4 and
        // parentIndex 0, that is row 5.
        if (child is AppChild) {
            junkGroup.setChildChecked(child, isChecked)
            notifyItemChanged(groupFlatPos)

            val parent = child.parent
            if (parent != null) {
                parent.updateCheckedState()
                val parentIndex = junkGroup.indexOfGroup(parent)
                // A negative index means the parent is not found in this group, so no extra row is
                // redrawn.
                if (parentIndex >= 0) {
                    notifyItemChanged(groupFlatPos + parentIndex + 1)
                }
            }
        } else {
            junkGroup.setChildChecked(child, isChecked)
            notifyItemChanged(groupFlatPos)
        }
        notifySelectStateChanged()
    }

    override fun getItemViewType(flatPos: Int): Int {
        // A type of 1 marks a header row and every other type marks a child row.
        val position = treeList.getPosition(flatPos)
        val result = if (position.type != 1) {
            val group = getGroup(position.groupIndex)!!
            val child = group.getChild(position.childIndex)
            when {
                // Branch order matters: a child that reports isGroup gets 3 even if it is also an
                // AppChild or ToggleAppItem.
                child.isGroup() -> {
                    3
                }
                child is AppChild -> {
                    4
                }
                child is ToggleAppItem -> {
                    5
                }
                else -> {
                    2
                }
            }
        } else {
            1
        }
        // The position object is recycled only after its fields are read, since it may be reused.
        position.recycle()
        return result
    }

    override fun onGroupSelectChanged(position: Int, groupIndex: Int, state: Int) {

        val junkGroup = getGroup(groupIndex)!!
        if (junkGroup.hasChildren()) {
            // State 1 collapses the group and any other value expands it. If the group ends up
            // expanded, the header and all its child rows are redrawn; otherwise only the header
            // is.
            if (state == 1) collapseGroup(groupIndex) else expandGroup(
                groupIndex
            )
            if (junkGroup.isExpanded) {
                notifyItemRangeChanged(position, junkGroup.childCount + 1)
            } else {
                notifyItemChanged(position)
            }
            notifySelectStateChanged()

        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, flatPos: Int) {
        val position = treeList.getPosition(flatPos)
        val junkGroup = getGroup(position.groupIndex)
        if (viewHolder.itemViewType == 1) {
            val parentHolder = viewHolder as JunkGroupHolder
            // The group index is stored on the holder before binding so its listener callbacks can
            // report it.
            parentHolder.setGroupPosition(position.groupIndex)
            bindParentViewHolder(parentHolder, junkGroup, flatPos, position.groupIndex)
            if (junkGroup.isExpanded) {
                // The arrow direction mirrors the group's current expanded state on every bind.
                parentHolder.rotateArrowDown()
            } else {
                parentHolder.rotateArrowUp()
            }
        } else {
            val childHolder = viewHolder as BaseViewHolder
            // Both indexes are set on the holder so its callbacks can pass groupPos and childPos
            // back to the handlers above.
            childHolder.setGroupPosition(position.groupIndex)
            childHolder.setChildPosition(position.childIndex)
            bindChildViewHolder(
                childHolder,
                junkGroup,
                flatPos,
                position.groupIndex,
                position.childIndex
            )
        }
        position.recycle()
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RecyclerView.ViewHolder {
        return when (i) {
            // Types 3, 4 and 5 build their holders here; every other type goes through the base
            // class.
            3, 4, 5 -> {
                this.createChildViewHolder(viewGroup, i)
            }
            else -> {
                super.onCreateViewHolder(viewGroup, i)
            }
        }
    }

    override fun onLongPressItem(junkGroup: JunkGroup, sizeSelector: AppInfo) {
        // Forwards the long press to the callback given in the constructor.
        onLongPressItemListener?.invoke(junkGroup, sizeSelector)
    }

    override fun createChildViewHolder(viewGroup: ViewGroup, i: Int): BaseViewHolder {
        return when (i) {
            3 -> {
                LongPressSizeHolder(
                    TwoImageItemBinding.inflate(
                        LayoutInflater.from(viewGroup.context),
                        viewGroup,
                        false
                    )
                ).apply {
                    setListener(this@JunkGroupAdapter)
                }
            }
            4 -> {
                SizeSelectorHolder(
                    CheckItemBinding.inflate(
                        LayoutInflater.from(viewGroup.context),
                        viewGroup,
                        false
                    )
                ).apply {
                    setListener(this@JunkGroupAdapter)
                }
            }
            5 -> {
                CheckableSizeHolder(
                    CheckableItemBinding.inflate(
                        LayoutInflater.from(viewGroup.context),
                        viewGroup,
                        false
                    )
                ).apply {
                    setListener(this@JunkGroupAdapter)
                }
            }
            else -> {
                CheckableSizeOptionHolder(
                    ItemSizeOptionBinding.inflate(
                        LayoutInflater.from(viewGroup.context),
                        viewGroup,
                        false
                    )
                ).apply {
                    setListener(this@JunkGroupAdapter)
                }
            }
        }
    }

    fun resetAllGroups() {
        // The tree list is rebuilt and each group refreshed, but this method issues no notify call
        // itself.
        treeList.rebuild()
        treeList.groups.forEach {
            it.refresh()
        }
    }

    fun refreshExpandedGroups() {
        val groups = treeList.groups
        val size = groups.size
        for (i in 0 until size) {
            // expandGroup is called again for each group whose isExpanded flag is set.
            if (groups[i].isExpanded) {
                expandGroup(i)
            }
        }
    }
}
