/*
 * Sends tag intents to ViewActivity with Card, a Robolectric IsoDep shadow, answering in place of
 * a chip. Card records every command and replies with the byte array held in its companion. read
 * turns on expert mode, sets whether NFC is enabled and launches ViewActivity with the intent. The
 * tests check the command sent and the expert view of a BER-TLV answer. They also check the toasts
 * for an empty answer, a tag without NFC-A, a tag without ISO-DEP and a switched-off adapter. The
 * last test has AboutActivity hand a discovered tag to ViewActivity.
 */
package de.quavatra.eticketinfo

import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.os.Looper
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowIsoDep
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** A chip card read by NFC; the card answers the parser stand-in's command through this IsoDep shadow. */
@Config(shadows = [CardReadTest.Card::class])
class CardReadTest : AppTest() {

    @Implements(IsoDep::class)
    class Card : ShadowIsoDep() {
        @Implementation
        override fun transceive(data: ByteArray): ByteArray {
            // Each command is recorded before the fixed answer is returned, whatever was asked.
            commands += data
            return answer
        }

        companion object {
            /**
             * Companion state is shared by every shadow instance and every test in the run, so
             * tests that count commands clear the list first.
             */
            var answer = ByteArray(0)
            val commands = mutableListOf<ByteArray>()
        }
    }

    private fun tagIntent(vararg techs: Int): Intent {
        // A fixed four-byte id and one empty extras bundle per technology, so the arrays match in
        // length.
        val tag = Tag.createMockTag(byteArrayOf(1, 2, 3, 4), techs, Array(techs.size) { Bundle() }, 0L)
        return Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
    }

    private fun read(nfcOn: Boolean, intent: Intent): ActivityController<ViewActivity> {
        expertMode(true)
        // Setting the shadow adapter's state lets a test see ViewActivity's reaction to NFC being
        // off.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(nfcOn)
        return launch(ViewActivity::class.java, intent.setClass(app, ViewActivity::class.java))
    }

    @Test
    fun cardAnswerIsShownInTheExpertView() {
        Card.commands.clear()
        // A BER-TLV with tag 5A, length 2 and value 12 34, followed by the status 90 00; the
        // screen is expected to show "Tag 5A" and "1234".
        Card.answer = byteArrayOf(0x5A, 0x02, 0x12, 0x34, 0x90.toByte(), 0x00)
        val controller = read(true, tagIntent(TagTechnology.NFC_A, TagTechnology.ISO_DEP))
        val view = controller.get()

        // single() also proves that exactly one command was sent.
        assertArrayEquals(byteArrayOf(0x00, 0xB0.toByte(), 0x00, 0x00, 0x00), Card.commands.single())
        assertEquals("NM", view.findViewById<TabLayout>(R.id.tabs).getTabAt(0)!!.text)
        val screen = texts(view)
        assertTrue(screen.toString(), screen.containsAll(listOf("Expertenansicht", "BER-TLV", "Tag 5A", "1234")))

        // a card that can't be connected is a failed read, not the previous card again
        controller.newIntent(tagIntent(TagTechnology.NFC_A))
        // Runs the read that the new intent started before the toast is checked.
        idle()
        assertEquals("Bitte Karte erneut vorhalten", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun emptyAnswerAsksToHoldTheCardAgain() {
        Card.answer = ByteArray(0)
        read(true, tagIntent(TagTechnology.NFC_A, TagTechnology.ISO_DEP))
        assertEquals("Bitte Karte erneut vorhalten", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tagWithoutNfcAIsAnUnknownCard() {
        read(true, tagIntent(TagTechnology.ISO_DEP))
        assertEquals("Unbekannte Karte", ShadowToast.getTextOfLatestToast())
        // One second later no dialog is still showing, so the failed read leaves none open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
    }

    @Test
    fun nfcSwitchedOffIsReported() {
        val controller = read(false, tagIntent(TagTechnology.NFC_A, TagTechnology.ISO_DEP))
        assertEquals("NFC ist ausgeschaltet.", ShadowToast.getTextOfLatestToast())

        // switched on, the next card is read
        Card.commands.clear()
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        // The running activity gets the next tag through newIntent, and with NFC on it sends one
        // command.
        controller.newIntent(tagIntent(TagTechnology.NFC_A, TagTechnology.ISO_DEP))
        idle()
        assertEquals(1, Card.commands.size)
    }

    @Test
    fun aboutScreenForwardsATagToTheCardView() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup()
        // Only the action is set; AboutActivity is expected to forward it to ViewActivity.
        about.newIntent(Intent(NfcAdapter.ACTION_TAG_DISCOVERED))
        assertEquals(ViewActivity::class.java.name, shadowOf(about.get()).nextStartedActivity.component!!.className)
    }
}
