/*
 * A ViewPager whose swipe paging can be switched off. While it is off, both touch handlers return
 * false without calling super. The pager then neither intercepts nor handles touches, so child
 * views still get them.
 */
package de.quavatra.eticketinfo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class PagingControlViewPager extends ViewPager {

    private boolean pagingScrollEnabled = true;

    public void setPagingScrollEnabled(boolean pagingScrollEnabled) {
        this.pagingScrollEnabled = pagingScrollEnabled;
    }

    /**
     * The (Context, AttributeSet) form is the one layout inflation calls when this pager is
     * declared in XML.
     */
    public PagingControlViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // The && skips super entirely when disabled, so the pager does not start a drag from this
        // event.
        return pagingScrollEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingScrollEnabled && super.onInterceptTouchEvent(event);
    }
}
