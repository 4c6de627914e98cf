/*
 * Forwards both get and set to the reader's nfcAdapter, so setting changes the reader; nothing is
 * cached here.
 */
package de.quavatra.eticketinfo

import android.nfc.NfcAdapter

/** Reference to the reader's nfcAdapter property. */
internal class ETicketReaderOnPauseNfcAdapter(val reader: ETicketReader) {

    @JvmName("get")
    fun get() = reader.nfcAdapter

    @JvmName("set")
    fun set(value: NfcAdapter) {
        reader.nfcAdapter = value
    }

}
