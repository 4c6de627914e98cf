package de.quavatra.eticketinfo

import android.view.View

/** Adapts a Kotlin function to a View.OnClickListener. */
class ViewClickListener (private val function: (View) -> Unit) : View.OnClickListener {

    /**
     * Forwards every click, with the clicked view, to the wrapped function.
     */
    override fun onClick(v: View) {
        function(v)
    }

}
