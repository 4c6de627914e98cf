/*
 * Drives two ways data reach ViewActivity: hex text typed into the import dialog, and an Aztec
 * code handed to the barcode picker. importDialog opens the dialog from the menu, fills it in and
 * presses OK. The tests then follow the started intent or check that none was started. scan
 * switches the scanner on directly and captures one code, so each scan test starts from the view
 * that the code opened, or from the toast it left.
 */
package de.quavatra.eticketinfo

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.google.android.material.tabs.TabLayout
import com.scandit.barcodepicker.BarcodePicker
import com.scandit.recognition.Barcode
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import java.io.File

/** A scanned Aztec code, an imported E8 block and its export. */
class ImportScanTest : AppTest() {

    /**
     * Returns the dialog even after it has closed, so callers can check isShowing for both
     * accepted and refused text.
     */
    private fun importDialog(reader: ETicketReader, text: String): AlertDialog {
        reader.onOptionsItemSelected(RoboMenuItem(R.id.menu_item_import))
        idle()
        val dialog = latestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.import_edit_text)!!.setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        return dialog
    }

    @Test
    fun importedE8BlockShowsAsBerTabAndExportsTheSameHex() {
        val reader = start(ETicketReader::class.java)
        // The 0x prefix, spaces and a line break are accepted. The bytes 5A 02 12 34 9F 1F 01 41
        // form two BER-TLV elements: tag 5A of length 2 and tag 9F1F of length 1.
        val dialog = importDialog(reader, "0x5A 02 12 34\n 9F1F 01 41")
        assertFalse(dialog.isShowing)
        val intent = shadowOf(reader).nextStartedActivity
        assertEquals("de.quavatra.eticketreader.import.e8", intent.action)

        expertMode(true)
        val view = start(ViewActivity::class.java, intent)
        assertEquals("BER (1)", view.findViewById<TabLayout>(R.id.tabs).getTabAt(0)!!.text)
        val tree = view.getCurrentTab()!!.getTabNodes()[0]
        val leaves = tree.childList.map { (it as TreeNode<*>).content as Leafnode }
        // Byte 41 is expected as the letter A, while the two bytes of tag 5A are expected as the
        // hex text 1234.
        assertEquals(listOf("Tag 5A" to "1234", "Tag 9F1F" to "A"), leaves.map { it.name to it.value })

        view.onOptionsItemSelected(RoboMenuItem(R.id.menu_export_e8))
        val share = shadowOf(view).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/txt", share.type)
        // The export writes the same bytes back as uppercase hex, with no spaces or prefixes.
        assertEquals("5A0212349F1F0141", File(view.cacheDir, "export.txt").readText())
    }

    @Test
    fun invalidImportTextKeepsTheDialogOpen() {
        val reader = start(ETicketReader::class.java)
        // G is not a hex digit.
        val dialog = importDialog(reader, "12G4")
        assertTrue(dialog.isShowing)
        assertEquals("ung\u00fcltige Eingabe", dialog.findViewById<EditText>(R.id.import_edit_text)!!.error)
        assertNull(shadowOf(reader).nextStartedActivity)
    }

    /** The barcode module is a licence check: the test starts behind it, with the scanner shown. */
    private fun scan(code: ByteArray): ViewActivity {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val controller = launch(ETicketReader::class.java)
        val reader = controller.get()
        reader.hasBarcodeScanner = true
        reader.switchFragment()
        idle()
        // Once the scanner is on, the button that asks for the key is expected to be hidden.
        assertFalse(reader.findViewById<View>(R.id.barcode_button).isShown)
        // paused and resumed, as under a dialog, the screen keeps one picker
        controller.pause().resume()
        idle()
        val picker = descendants(reader.window.decorView).filterIsInstance<BarcodePicker>().single()
        assertTrue(picker.captureCode(Barcode.SYMBOLOGY_AZTEC, code))
        // The picker refuses a capture only when scanning has stopped, the listener is missing or
        // the symbology is off. A refused second capture therefore means the reader stopped after
        // the first code.
        assertFalse(picker.captureCode(Barcode.SYMBOLOGY_AZTEC, code))
        val intent = shadowOf(reader).nextStartedActivity
        assertEquals("de.quavatra.eticketreader.barcode", intent.action)
        // The raw bytes are expected unchanged in CPPHandler.scanData.
        assertArrayEquals(code, CPPHandler.scanData)
        expertMode(true)
        return start(ViewActivity::class.java, intent)
    }

    @Test
    fun scannedCodeOpensInTheExpertView() {
        // 6F 03 80 01 42 is tag 6F holding three bytes, namely element 80 of length 1 with value
        // 42, so the whole code is well formed.
        val view = scan(byteArrayOf(0x6F, 0x03, 0x80.toByte(), 0x01, 0x42))
        assertEquals("STB", view.findViewById<TabLayout>(R.id.tabs).getTabAt(0)!!.text)
        assertTrue(texts(view).containsAll(listOf("BER-TLV", "Tag 6F", "Serialisierte Daten")))
    }

    @Test
    fun undecodableCodeIsReported() {
        // Tag 6F claims nine bytes but only one follows, so only the decoding-failed toast is
        // expected.
        scan(byteArrayOf(0x6F, 0x09, 0x01))
        assertEquals("Dekodierungsfehler", ShadowToast.getTextOfLatestToast())
    }
}
