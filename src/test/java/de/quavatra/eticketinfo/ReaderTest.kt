/*
 * Checks the launcher screen of ETicketReader: its texts, its two menu entries and its NFC
 * foreground dispatch. It also covers how a discovered tag and a wrong barcode key are handled,
 * and that ErrorActivity shows a report passed in the error extra.
 */
package de.quavatra.eticketinfo

import android.content.Intent
import android.nfc.NfcAdapter
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog

class ReaderTest : AppTest() {

    @Test
    fun launcherShowsReaderScreenWithMenuAndNfcDispatch() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setup() takes the activity through to resumed, so the NFC shadow has already recorded
        // the reader as enabled.
        val controller = Robolectric.buildActivity(ETicketReader::class.java, launch).setup()
        val reader = controller.get()
        val screen = texts(reader)
        assertTrue(screen.contains(reader.getString(R.string.reader_hint)))
        assertTrue(screen.contains(reader.getString(R.string.barcode_button)))
        assertFalse(reader.hasBarcodeScanner)
        // Starting the reader is expected to install the app's handler as the JVM-wide default for
        // uncaught exceptions.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is ExceptionHandler)

        val menu = RoboMenu(reader).also { reader.onCreateOptionsMenu(it) }
        assertEquals(listOf("Impressum", "E8 importieren"), (0 until menu.size()).map { menu.getItem(it).title.toString() })

        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(reader))
        assertSame(reader, adapter.enabledActivity)
        // Pausing must switch the dispatch off again, which the shadow records as the disabled
        // activity.
        controller.pause()
        assertSame(reader, adapter.disabledActivity)
    }

    @Test
    fun tagIntentGoesOnToViewActivity() {
        val controller = Robolectric.buildActivity(ETicketReader::class.java).setup()
        val reader = controller.get()
        // newIntent hands the tag to the running reader, which is expected to start ViewActivity
        // with the action unchanged.
        controller.newIntent(Intent(NfcAdapter.ACTION_TAG_DISCOVERED))
        val next = shadowOf(reader).nextStartedActivity
        assertEquals(ViewActivity::class.java.name, next.component!!.className)
        assertEquals(NfcAdapter.ACTION_TAG_DISCOVERED, next.action)
    }

    @Test
    fun wrongBarcodeKeyIsRefusedAndOffersRetry() {
        val reader = start(ETicketReader::class.java)
        reader.findViewById<Button>(R.id.barcode_button).performClick()
        idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Barcode Scanner aktivieren", shadowOf(dialog).title)
        // The key field is taken as the first EditText among the dialog's views.
        descendants(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText("falsch")
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idle()

        assertFalse(reader.hasBarcodeScanner)
        // After a wrong key the screen offers a retry instead of the scanner, and the barcode
        // button stays visible.
        assertTrue(texts(reader).containsAll(listOf("Falscher Schl\u00fcssel", "Erneut eingeben")))
        assertTrue(reader.findViewById<Button>(R.id.barcode_button).isShown)
    }

    @Test
    fun menuOpensAboutAndImport() {
        val reader = start(ETicketReader::class.java)
        reader.onOptionsItemSelected(RoboMenuItem(R.id.menu_item_imprint))
        assertEquals(AboutActivity::class.java.name, shadowOf(reader).nextStartedActivity.component!!.className)
        reader.onOptionsItemSelected(RoboMenuItem(R.id.menu_item_import))
        idle()
        // The dialog is looked up through the platform fragment manager under the tag
        // ImportDialog, the same tag RulesTest shows it with.
        assertTrue(reader.fragmentManager.findFragmentByTag("ImportDialog") is ImportDialog)
    }

    @Test
    fun errorActivityShowsReport() {
        val report = "************ CAUSE OF ERROR ************\n\njava.lang.IllegalStateException: kaputt"
        val error = start(ErrorActivity::class.java, Intent(app, ErrorActivity::class.java).putExtra("error", report))
        // The whole report, line breaks included, is expected as one shown text.
        assertTrue(texts(error).contains(report))
    }
}
