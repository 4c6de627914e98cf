/*
 * Shows one Leafnode's details in an alert dialog titled with its name, or with typ when name is
 * null. Each label and value pair is filled from the node, or both views are hidden when the field
 * is absent. Value and hex show when non-empty, and text when non-null. The node lives in the
 * fragment's arguments so the framework can rebuild the dialog.
 */
package de.quavatra.eticketinfo

import android.app.Dialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

class LeafDialog() : DialogFragment() {
    // The framework re-creates the dialog through the empty constructor, so the node travels in
    // the arguments.
    constructor(leafnode: Leafnode) : this() {
        arguments = Bundle().apply { putSerializable("leafnode", leafnode) }
    }

    /**
     * It is read from the arguments on every access, so it still works after re-creation. It
     * requires the arguments set by the secondary constructor.
     */
    val leafnode: Leafnode
        get() = arguments.getSerializable("leafnode") as Leafnode

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity, R.style.AlertDialogTheme)
        val dialogLayout = activity.layoutInflater.inflate(R.layout.dialog_leaf_info, null) as LinearLayout

        var dataTypeValue = dialogLayout.findViewById<TextView>(R.id.dataTypeValue)
        var hexadezimalValue = dialogLayout.findViewById<TextView>(R.id.hexadezimalValue)
        var wertValue = dialogLayout.findViewById<TextView>(R.id.wertValue)
        var dataType = dialogLayout.findViewById<TextView>(R.id.dataType)
        var wert = dialogLayout.findViewById<TextView>(R.id.wert)
        var hexadezimal = dialogLayout.findViewById<TextView>(R.id.hexadezimal)
        var textValue = dialogLayout.findViewById<TextView>(R.id.textValue)
        var text = dialogLayout.findViewById<TextView>(R.id.text)

        builder.setTitle(leafnode.name ?: leafnode.typ)
        builder.setView(dialogLayout)
        // The OK button needs no action because an alert dialog button closes the dialog by
        // itself.
        builder.setPositiveButton("OK", object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface?, which: Int) {

            }
        })

        // Without a name the title already shows typ, so the type row is hidden rather than
        // repeated.
        if (leafnode.name != null) {
            dataTypeValue.setText(leafnode.typ)
        } else {
            dataType.visibility = View.GONE
            dataTypeValue.visibility = View.GONE
        }

        if (leafnode.value != "") {
            wertValue.setText(leafnode.value)
        } else {
            wertValue.visibility = View.GONE
            wert.visibility = View.GONE
        }

        if (leafnode.hex != "") {
            hexadezimalValue.setText(leafnode.hex)
        } else {
            hexadezimalValue.visibility = View.GONE
            hexadezimal.visibility = View.GONE
        }

        if (leafnode.text != null) {
            textValue.setText(leafnode.text)
        } else {
            textValue.visibility = View.GONE
            text.visibility = View.GONE
        }

        return builder.create()
    }
}
