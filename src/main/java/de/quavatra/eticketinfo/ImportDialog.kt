/*
 * Shows a text dialog for pasted hexadecimal input, turns it into bytes and starts ViewActivity
 * with them. The positive button's click handler is replaced once the dialog is shown. A failed
 * parse therefore keeps the dialog open and puts an error on the text box instead of dismissing.
 */
package de.quavatra.eticketinfo

import android.app.Dialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import studio.carbonylgroup.textfieldboxes.ExtendedEditText
import studio.carbonylgroup.textfieldboxes.TextFieldBoxes

class ImportDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val builder = AlertDialog.Builder(activity, R.style.AlertDialogTheme)
        val inflater = activity.layoutInflater
        val view = inflater.inflate(R.layout.layout_import_edit_text, null)
        val dialogLayout = view as TextFieldBoxes
        val e8EditText = dialogLayout.findViewById<ExtendedEditText>(R.id.import_edit_text)
        builder.setTitle(resources.getString(R.string.import_e8))

        builder.setView(dialogLayout)

        // These empty listeners only make the buttons exist. The real import handler is attached
        // in onShow, because the default button click would dismiss the dialog even on bad input.
        val alertDialog = builder.setPositiveButton("Import", DialogInterface.OnClickListener { dialog, id -> })
            .setNegativeButton("Abbrechen", DialogInterface.OnClickListener { dialog, id -> })
            .create()

        alertDialog.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(dialog: DialogInterface) {
                val button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                button.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        try {
                            handleE8Import(e8EditText.text.toString())
                            alertDialog.dismiss()
                        } catch (e: Exception) {
                            dialogLayout.setError("ung\u00fcltige Eingabe", true)
                        }
                    }
                })
            }
        })

        return alertDialog
    }

    /**
     * Removes all whitespace and every 0x or 0X anywhere in the input, then decodes pairs of hex
     * digits. For example, "0x1F a0" becomes "1Fa0" and then bytes 0x1F, 0xA0. Fewer than two
     * characters or any non-hex character throws.
     */
    fun handleE8Import(input: String) {
        val hexDigits = charArrayOf('A','B','C','D','E','F','0','1','2','3','4','5','6','7','8','9')
        val whitespace = "\\s"
        val hexPrefix = "0x"
        val hexPrefixUpper = "0X"
        val clean = input.replace(whitespace.toRegex(), "")
            .replace(hexPrefix,"")
            .replace(hexPrefixUpper,"")

        // An odd length makes clean[i + 1] run past the end and throw, so the caller rejects it
        // like a bad digit.
        val len: Int = clean.length
        val data = ByteArray(len / 2)
        if (len >= 2) {
            var i = 0
            while (i < len) {
                val high: Char = clean[i]
                val low: Char = clean[i + 1]
                if (hexDigits.contains(high.uppercaseChar()) && hexDigits.contains(low.uppercaseChar())) {
                    // High nibble shifted left four bits plus the low nibble. For example, 'a' and
                    // '0' give 10 shl 4 + 0 = 160, stored as -96 in the signed byte.
                    data[i / 2] = ((Character.digit(high, 16) shl 4)
                            + Character.digit(low, 16)).toByte()
                } else {
                    throw Exception()
                }
                i += 2
            }

            // The decoded bytes go in the byteData extra, and the action string marks the intent
            // as an e8 import.
            val intent = Intent(activity, ViewActivity::class.java)
            intent.putExtra("byteData", data)
            intent.action = "de.quavatra.eticketreader.import.e8"
            startActivity(intent)
        } else {
            throw Exception()
        }
    }

}
