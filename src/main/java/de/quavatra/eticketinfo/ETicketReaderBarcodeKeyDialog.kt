/*
 * Builds an alert that unlocks the barcode scanner when the typed key matches the barcodekey
 * string resource. On a match it stores the key in the default shared preferences, sets
 * hasBarcodeScanner on the reader, switches the fragment, rebuilds the options menu and confirms
 * with a snackbar. On a mismatch a snackbar offers to open the key dialog again through the
 * reader.
 */
package de.quavatra.eticketinfo

import android.content.DialogInterface
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import com.google.android.material.snackbar.Snackbar
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.customView
import org.jetbrains.anko.editText
import org.jetbrains.anko.lines
import org.jetbrains.anko.verticalLayout

internal class ETicketReaderBarcodeKeyDialog(private val reader: ETicketReader) :
    ((AlertBuilder<out DialogInterface>) -> Unit) {

    override fun invoke(alert: AlertBuilder<out DialogInterface>) {
        alert.run {
            title = "Barcode Scanner aktivieren"

            customView {
                verticalLayout {
                    val eingabefeld = editText {
                        lines = 1
                        hint = "Schlüssel eingeben"
                    }

                    negativeButton(android.R.string.no) {
                        /* do nothing */
                    }
                    positiveButton(android.R.string.yes) {
                        // checking if input equals key from res
                        val resources = resources
                        val keyFromRes: String = resources.getString(R.string.barcodekey)
                        val userInput = eingabefeld.text.toString()

                        // The comparison is exact and case-sensitive, so leading or trailing
                        // spaces in the input make it fail.
                        if (keyFromRes == userInput) {
                            val prefs =
                                PreferenceManager.getDefaultSharedPreferences(reader.applicationContext)
                            val editor = prefs.edit()
                            editor.putString(ETicketReader.preferences_BarcodeKey, "$keyFromRes")
                            // commit writes synchronously, so the key is stored before the
                            // fragment switch below runs.
                            editor.commit()
                            // The flag is set first, so the fragment switch and the menu rebuild
                            // that follow run after it has changed.
                            reader.hasBarcodeScanner = true
                            reader.switchFragment()
                            reader.invalidateOptionsMenu()
                            // The snackbar attaches to the first child of the activity's content
                            // frame.
                            val view = (reader.findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)!!
                            Snackbar.make(view, "Barcode Modul aktiviert", Snackbar.LENGTH_LONG).show()
                        } else {
                            val view = (reader.findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)!!
                            Snackbar.make(view, "Falscher Schlüssel", Snackbar.LENGTH_LONG)
                                .setAction("Erneut eingeben") {
                                    // Retry goes back through the reader, which opens the key
                                    // dialog again.
                                    reader.open_Dialog_BarcodeKeyEingabe()
                                }.show()
                        }

                    }
                }
            }
        }
    }

}
