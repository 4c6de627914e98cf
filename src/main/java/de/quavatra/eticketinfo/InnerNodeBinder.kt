/*
 * Binds an inner expert tree node to its list row. The arrow image turns 180 degrees when the node
 * is expanded, and the title falls back to the type when there is no name. The row's selected and
 * activated flags mirror the node's three-state status so the layout can style each case.
 */
package de.quavatra.eticketinfo

import android.view.View
import android.widget.ImageView
import android.widget.TextView

open class InnerNodeBinder : TreeViewBinder<InnerNodeBinder.ViewHolder>() {
    override fun bindView(
        holder: ViewHolder,
        position: Int,
        data: TreeNode<*>
    ) {

        // Content must be an Innernode; binding a leaf here throws ClassCastException.
        val node = data.content as Innernode
        val rotateDegree = if (node.isExpanded) 180 else 0
        holder.image.rotation = rotateDegree.toFloat()
        if (node.name != null) {
            holder.name.text = node.name
            holder.typ.text = node.typ
            holder.typ.visibility = View.VISIBLE
        } else {
            holder.name.text = node.typ
            holder.typ.visibility = View.GONE
        }
        holder.itemView.isSelected = node.status == ExpertNodeInterface.HIGHLIGHTED
        // NORMAL clears both flags, HIGHLIGHTED sets only selected, and SELECTED sets only
        // activated. A status outside these three keeps the flags as they were set just above.
        when(node.status) {
            ExpertNodeInterface.NORMAL -> {
                holder.itemView.isSelected = false
                holder.itemView.isActivated = false
            }
            ExpertNodeInterface.HIGHLIGHTED -> {
                holder.itemView.isSelected = true
                holder.itemView.isActivated = false
            }
            ExpertNodeInterface.SELECTED -> {
                holder.itemView.isSelected = false
                holder.itemView.isActivated = true
            }
        }
    }

    override fun provideViewHolder(itemView: View): ViewHolder {
        return ViewHolder(
            itemView
        )
    }

    override fun getLayoutId(): Int {
        return R.layout.layout_expertlist_innernode
    }

    class ViewHolder(itemView: View) : TreeViewBinder.ViewHolder(itemView) {
        var name: TextView = itemView.findViewById(R.id.structtype_name)
        var typ: TextView = itemView.findViewById(R.id.structtype_typ)
        var image: ImageView = itemView.findViewById(R.id.imageView)

        /**
         * The row is marked clickable once, when the holder is created, not on each bind.
         */
        init {
            itemView.isClickable = true
        }
    }
}
