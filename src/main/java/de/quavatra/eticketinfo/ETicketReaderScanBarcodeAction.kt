/*
 * A click action that opens the reader's barcode key dialog for any clicked view.
 */
package de.quavatra.eticketinfo

import android.view.View

internal class ETicketReaderScanBarcodeAction(val reader: ETicketReader) : ((View) -> Unit) {

    override fun invoke(v: View) {
        reader.open_Dialog_BarcodeKeyEingabe()
    }

}
