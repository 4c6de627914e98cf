package de.quavatra.eticketinfo;

// this interface changes the layout or does an operation whenever the position of a TabItem changes
public interface OnExpandCollapseListener {
    /**
     * Called after expanding or collapsing moves tab items.
     */
    void onItemsPositionChange();
}
