package de.quavatra.eticketinfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the expert view's tree. Its expanded state is kept in step with the isExpanded flag of
 * an ExpertNodeInterface content, which the binders read.
 */
public class TreeNode<T extends LayoutItemType> {
    private final T content;
    private TreeNode parent;
    private final List<TreeNode> childList = new ArrayList<>();
    private boolean isExpand;
    private boolean meta;

    public TreeNode(T content) {
        this.content = content;
    }

    public T getContent() {
        return content;
    }

    public TreeNode<T> addChild(TreeNode node) {
        childList.add(node);
        node.parent = this;
        return this;
    }

    public List<TreeNode> getChildList() {
        return childList;
    }

    public TreeNode getParent() {
        return parent;
    }

    public boolean isRoot() {
        return parent == null;
    }

    public boolean isLeaf() {
        return childList.isEmpty();
    }

    /**
     * True for the last child of its parent; a root is never last.
     */
    public boolean isLast() {
        return parent != null && parent.childList.get(parent.childList.size() - 1) == this;
    }

    public int getDepth() {
        return isRoot() ? 0 : parent.getDepth() + 1;
    }

    /**
     * The ancestors, root first.
     */
    public List<TreeNode> trace() {
        List<TreeNode> ancestors = isRoot() ? new ArrayList<>() : parent.trace();
        if (!isRoot())
            ancestors.add(parent);
        return ancestors;
    }

    public boolean isExpand() {
        return isExpand;
    }

    void setExpand(boolean expand) {
        isExpand = expand;
        if (content instanceof ExpertNodeInterface)
            ((ExpertNodeInterface) content).setExpanded(expand);
    }

    public void expand() {
        setExpand(true);
    }

    public void expandAll() {
        setExpand(true);
        for (TreeNode child : childList)
            child.expandAll();
    }

    public void collapseAll() {
        setExpand(false);
        for (TreeNode child : childList)
            child.collapseAll();
    }

    public boolean isMeta() {
        return meta;
    }

    public void setMeta(boolean meta) {
        this.meta = meta;
    }
}
