// Stand-in for the Anko library (org.jetbrains.anko), which no registry here serves: only the
// members that this app calls, written from its callers.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

var LinearLayout.horizontalGravity: Int
    get() = gravity and Gravity.HORIZONTAL_GRAVITY_MASK
    set(value) = setHorizontalGravity(value)

var LinearLayout.verticalGravity: Int
    get() = gravity and Gravity.VERTICAL_GRAVITY_MASK
    set(value) = setVerticalGravity(value)

var View.leftPadding: Int
    get() = paddingLeft
    set(value) = setPadding(value, paddingTop, paddingRight, paddingBottom)

var TextView.singleLine: Boolean
    get() = maxLines == 1
    set(value) = setSingleLine(value)

var TextView.lines: Int
    get() = maxLines
    set(value) = setLines(value)

val Context.windowManager: WindowManager
    get() = getSystemService(Context.WINDOW_SERVICE) as WindowManager

/** A view builder's parent: it keeps the first view added to it as the built root. */
interface AnkoContext<out T> : ViewManager {
    val ctx: Context
    val owner: T
    val view: View
}

class AnkoContextImpl<T>(override val ctx: Context, override val owner: T) : AnkoContext<T> {
    private var root: View? = null
    override val view: View
        get() = root ?: throw IllegalStateException("no view was built")

    /**
     * This stub keeps the first view and silently ignores any later one. Anko's AnkoContextImpl
     * ignores null but throws IllegalStateException when a view is already set.
     */
    override fun addView(view: View?, params: ViewGroup.LayoutParams?) {
        if (root == null) root = view
    }

    /**
     * Both this method and removeView do nothing in this stub, while Anko's AnkoContext throws
     * UnsupportedOperationException for them.
     */
    override fun updateViewLayout(view: View?, params: ViewGroup.LayoutParams?) {}

    override fun removeView(view: View?) {}
}

private val ViewManager.context: Context
    get() = when (this) {
        is ViewGroup -> context
        is AnkoContext<*> -> ctx
        else -> throw IllegalArgumentException("$this has no context")
    }

private fun <V : View> ViewManager.build(view: V, init: V.() -> Unit): V {
    view.init()
    if (this is ViewGroup) addView(view) else addView(view, null)
    return view
}

fun ViewManager.linearLayout(init: LinearLayout.() -> Unit): LinearLayout = build(LinearLayout(context), init)

fun ViewManager.verticalLayout(init: LinearLayout.() -> Unit): LinearLayout =
    build(LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }, init)

fun ViewManager.editText(init: EditText.() -> Unit): EditText = build(EditText(context), init)

/** Builds a dialog; show() creates it from what was set. */
interface AlertBuilder<out D : DialogInterface> {
    val ctx: Context
    var title: CharSequence
    var customView: View
    fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)
    fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)
    fun show(): D
}

class AndroidAlertBuilder(override val ctx: Context) : AlertBuilder<AlertDialog> {
    private val builder = AlertDialog.Builder(ctx)
    private var titleText: CharSequence = ""
    private var view: View? = null

    override var title: CharSequence
        get() = titleText
        set(value) {
            titleText = value
            builder.setTitle(value)
        }

    override var customView: View
        get() = view ?: throw IllegalStateException("no custom view")
        set(value) {
            view = value
            builder.setView(value)
        }

    override fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    override fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    override fun show(): AlertDialog = builder.show()
}

fun AlertBuilder<*>.customView(dsl: ViewManager.() -> Unit) {
    val context = AnkoContextImpl(ctx, this)
    context.dsl()
    customView = context.view
}

fun Context.alert(init: AlertBuilder<DialogInterface>.() -> Unit): AlertBuilder<DialogInterface> =
    AndroidAlertBuilder(this).apply { init() }
