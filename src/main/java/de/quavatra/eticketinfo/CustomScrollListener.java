/*
 * Keeps a running total of a RecyclerView's vertical scroll while recording is on. While recording
 * is off, it treats scroll-state changes as one programmatic scroll: on settling it calls onStart
 * on each registered OnProgScrollListener, and on idle or dragging it calls onStop on each and
 * removes it. Callers switch modes with setRecordScroll and can reset the total with
 * setOverallYScroll.
 */
package de.quavatra.eticketinfo;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;

public class CustomScrollListener extends RecyclerView.OnScrollListener{

    private ArrayList<OnProgScrollListener> listeners;
    /**
     * This is the sum of dy since the last reset. For example, scrolls of dy 30 and then -10 give
     * 20.
     */
    private int overallYScroll = 0;
    private boolean recordScroll = true;

    public CustomScrollListener() {
        listeners = new ArrayList<>();
    }

    public void addOnProgScrollListener(OnProgScrollListener listener){
        listeners.add(listener);
    }

    public int getOverallYScroll(){
        return overallYScroll;
    }

    public void setOverallYScroll(int value){
        overallYScroll = value;
    }

    public void setRecordScroll(boolean bool){
        recordScroll = bool;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // The explicit iterator allows removal during the loop; removing inside a for-each would
        // throw ConcurrentModificationException.
        if ((newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_DRAGGING) && !recordScroll) {
            // call onStop() method before removing from Arraylist
            for (Iterator<OnProgScrollListener> it = listeners.iterator(); it.hasNext();) {
                OnProgScrollListener listener = it.next();
                listener.onStop();
                // Each listener is told to stop once and then dropped, so it must be added again
                // to hear about a later scroll.
                it.remove();
            }
        }
        if(newState == RecyclerView.SCROLL_STATE_SETTLING && !recordScroll){
            // call onStart() method
            for (OnProgScrollListener listener: listeners) {
                listener.onStart();
            }
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if(recordScroll) {
            // While recording is off the total is left unchanged, so a programmatic scroll shifts
            // it only if the caller sets it through setOverallYScroll.
            overallYScroll += dy;
        }
    }
}
