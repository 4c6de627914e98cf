/*
 * Binds Leafnode content to rows of the expert tree list. The view holder looks up four
 * single-line text views once per row. bindView fills those views from the node and maps its
 * status to the row's selected and activated states for styling.
 */
package de.quavatra.eticketinfo

import android.view.View
import android.widget.TextView
import org.jetbrains.anko.singleLine

class LeafNodeBinder : TreeViewBinder<LeafNodeBinder.ViewHolder>() {

    override fun getLayoutId(): Int =
        R.layout.layout_expertlist_leafnode

    override fun provideViewHolder(itemView: View): ViewHolder {
        return ViewHolder(itemView)
    }

    override fun bindView(holder: ViewHolder, position: Int, data: TreeNode<*>) {
        // The cast assumes this binder only receives Leafnode content; any other content throws
        // ClassCastException.
        val leafnode = data.content as Leafnode
        holder.hex.text = leafnode.hex
        holder.value.text = leafnode.value
        // With a name, name and typ fill their own views. Without one, typ moves into the name
        // slot and the typ view is set to null, which shows it empty.
        if (leafnode.name != null) {
            holder.name.text = leafnode.name
            holder.typ.text = leafnode.typ
        } else {
            holder.name.text = leafnode.typ
            holder.typ.text = leafnode.name
        }

        // Normal clears both states, highlighted marks selected, selected marks activated. Any other
        // value leaves a recycled view's previous states in place.
        when (leafnode.status) {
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

    class ViewHolder(itemView: View) : TreeViewBinder.ViewHolder(itemView) {

        var name: TextView
        var typ: TextView
        var value: TextView
        var hex: TextView

        init {
            this.name = itemView.findViewById(R.id.valuetype_name)
            this.typ = itemView.findViewById(R.id.valuetype_typ)
            this.value = itemView.findViewById(R.id.valuetype_value)
            this.hex = itemView.findViewById(R.id.valuetype_hex)
            itemView.isClickable = true
            // Single-line views keep each row one line tall, so long hex or value strings do not
            // wrap.
            name.singleLine = true
            typ.singleLine = true
            value.singleLine = true
            hex.singleLine = true
        }
    }

}
