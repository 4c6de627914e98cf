package de.quavatra.eticketinfo;

// this interface let the activity listen for changes in the scrolling state of the recycler view
public interface OnProgScrollListener {
    /**
     * Programmatic scrolling has begun.
     */
    void onStart();
    /**
     * Programmatic scrolling has ended.
     */
    void onStop();
}
