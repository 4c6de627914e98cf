/*
 * Keeps displayNodes, a flat list of the currently visible rows. refresh builds it from the roots,
 * and toggle patches it in place when a row is tapped. A row's view type is its content's layout
 * id, which also picks the layout to inflate and the TreeViewBinder that makes and binds the
 * holder. onBindViewHolder indents each row by its depth and installs the tap handling.
 * expandTrace opens the path to a node and then rebuilds every row.
 */
package de.quavatra.eticketinfo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the visible rows of a tree: the roots and, depth first, the children of expanded nodes.
 * Each row is made and bound by the binder whose layout id is the content's layout id.
 */
public class TreeViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Left padding in pixels per tree level: a node at depth 2 gets 64.
     */
    private static final int INDENT = 32;
    private final List<? extends TreeViewBinder> viewBinders;
    private final List<TreeNode> displayNodes = new ArrayList<>();
    private List<TreeNode> roots;
    private OnTreeNodeListener onTreeNodeListener;

    public TreeViewAdapter(List<TreeNode> nodes, List<? extends TreeViewBinder> viewBinders) {
        this.viewBinders = viewBinders;
        refresh(nodes);
    }

    public void setOnTreeNodeListener(OnTreeNodeListener onTreeNodeListener) {
        this.onTreeNodeListener = onTreeNodeListener;
    }

    @Override
    public int getItemViewType(int position) {
        return displayNodes.get(position).getContent().getLayoutId();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        // viewType is the layout id itself, so it is inflated directly before the matching binder
        // wraps the view.
        return binderFor(viewType).provideViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        TreeNode node = displayNodes.get(position);
        View view = holder.itemView;
        // Only the left padding changes with depth; top, right and bottom keep the layout's
        // values.
        view.setPadding(node.getDepth() * INDENT, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, because rows above may have been inserted or
                // removed since binding. NO_POSITION means the row is on its way out.
                int row = holder.getAdapterPosition();
                if (row == RecyclerView.NO_POSITION)
                    return;
                TreeNode clicked = displayNodes.get(row);
                // A listener that returns true consumes the tap; otherwise only a node with
                // children opens or closes.
                if (onTreeNodeListener != null && onTreeNodeListener.onClick(clicked, holder))
                    return;
                if (!clicked.isLeaf())
                    toggle(clicked, row);
            }
        });
        // binderFor throws IllegalStateException when no binder has this layout id.
        binderFor(holder.getItemViewType()).bindView(holder, position, node);
    }

    @Override
    public int getItemCount() {
        return displayNodes.size();
    }

    public TreeNode getItem(int position) {
        return displayNodes.get(position);
    }

    /**
     * The node's row, or -1 while it is hidden.
     */
    public int getIndexOf(TreeNode node) {
        return displayNodes.indexOf(node);
    }

    /**
     * Rebuilds the rows from the roots' current state.
     */
    public void refresh(List<TreeNode> nodes) {
        roots = nodes;
        displayNodes.clear();
        // Depth first: each root is followed by its expanded descendants, in child order.
        for (TreeNode root : roots)
            addVisible(root, displayNodes);
        notifyDataSetChanged();
    }

    /**
     * Opens every ancestor of the node, so that it has a row.
     */
    public void expandTrace(TreeNode node) {
        List<TreeNode> ancestors = node.trace();
        for (TreeNode ancestor : ancestors)
            ancestor.expand();
        // Rebuilt from the current roots, since opening several ancestors can add rows in many
        // places.
        refresh(roots);
    }

    private void toggle(TreeNode node, int row) {
        if (node.isExpand()) {
            List<TreeNode> hidden = new ArrayList<>();
            // The rows to drop are collected while the node is still expanded, because
            // addVisibleChildren yields nothing for a collapsed node. They sit directly below the
            // row: row 3 with two visible descendants loses rows 4 and 5.
            addVisibleChildren(node, hidden);
            node.setExpand(false);
            displayNodes.subList(row + 1, row + 1 + hidden.size()).clear();
            notifyItemRangeRemoved(row + 1, hidden.size());
        } else {
            // The node is marked expanded first for the same reason. Children that were left
            // expanded show their own subtrees again.
            node.setExpand(true);
            List<TreeNode> shown = new ArrayList<>();
            addVisibleChildren(node, shown);
            displayNodes.addAll(row + 1, shown);
            notifyItemRangeInserted(row + 1, shown.size());
        }
    }

    private static void addVisible(TreeNode node, List<TreeNode> rows) {
        rows.add(node);
        addVisibleChildren(node, rows);
    }

    private static void addVisibleChildren(TreeNode node, List<TreeNode> rows) {
        if (!node.isExpand())
            return;
        for (Object child : node.getChildList())
            addVisible((TreeNode) child, rows);
    }

    /**
     * Linear search; the first binder with a matching layout id wins.
     */
    private TreeViewBinder binderFor(int layoutId) {
        for (TreeViewBinder binder : viewBinders) {
            if (binder.getLayoutId() == layoutId)
                return binder;
        }
        throw new IllegalStateException("no binder for layout " + layoutId);
    }

    public interface OnTreeNodeListener {
        /**
         * Called on a tap on the node's row; returning true stops it from opening or closing.
         */
        boolean onClick(TreeNode node, RecyclerView.ViewHolder holder);

        void onToggle(boolean isExpand, RecyclerView.ViewHolder holder);
    }
}
