package de.quavatra.eticketinfo;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * At a data structure level,Describing the relationship among data, which make up Tree
 * config.
 * node：the node data of Tree
 * ViewHolder  the ViewHolder of node UI
 */
public abstract class TreeViewBinder<VH extends RecyclerView.ViewHolder> implements LayoutItemType {

    public TreeViewBinder() {
    }

    /**
     * Subclasses build their holder from the item view that is passed in.
     */
    public abstract VH provideViewHolder(View itemView);

    public abstract void bindView(VH holder, int position, TreeNode node);

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * The result is cast to the caller's type, so a mismatched view type fails at the
         * assignment.
         */
        protected <T extends View> T findViewById(int id) {
            return itemView.findViewById(id);
        }
    }

}
