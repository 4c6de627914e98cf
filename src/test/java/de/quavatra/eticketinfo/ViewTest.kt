/*
 * Opens ViewActivity with JSON from a file or from an intent extra and checks the passenger view.
 * It covers which tabs appear, ticket rows with their icons and expandable extra fields, and the
 * card page with its trip history. It also covers the messages for another version, a bad or
 * missing file, and empty or UIC data. Dates come from the current time, so a trip made now is
 * matched by date and time, and tickets ending in 2099 stay valid.
 */
package de.quavatra.eticketinfo

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.text.SimpleDateFormat
import java.util.Date

/** JSON opened as a file or handed over by another app, shown in the passenger view. */
class ViewTest : AppTest() {
    /**
     * now, today and time come from one Date, so the trip written with them shows exactly the
     * texts looked for.
     */
    private val now = Date()
    private val today = SimpleDateFormat("dd.MM.yyyy").format(now)
    private val time = SimpleDateFormat("HH:mm").format(now)

    private fun openFile(json: String): ViewActivity {
        // The passenger view is expected, so expertMode(false) comes first.
        expertMode(false)
        val file = File(app.cacheDir, "ticket.json").apply { writeText(json) }
        // setClass sends the ACTION_VIEW intent straight to ViewActivity, without intent
        // resolution.
        return start(ViewActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).setClass(app, ViewActivity::class.java))
    }

    private fun tabs(view: ViewActivity) = view.findViewById<TabLayout>(R.id.tabs).let { t -> (0 until t.tabCount).map { t.getTabAt(it)!!.text.toString() } }

    @Test
    fun exportedFileShowsTicketsAndCard() {
        val view = openFile(result(listOf(item("STB", STB)), listOf(ticket("Monatskarte", "01.01.2020", "31.12.2099", "aktiv", "6262"),
            card("aktiv", "01.01.2020 00:00", "31.12.2099 00:00"), trips("$today $time"))))
        assertEquals(listOf("Tickets", "Karte"), tabs(view))
        assertTrue(texts(view).containsAll(listOf("Fahrgastansicht", "Monatskarte", "01.01.2020", "31.12.2099", "4711", "Fahrt 0")))
        // Data of the current version bring no warning dialog.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun fileOfAnotherVersionIsWarnedAbout() {
        openFile(result(listOf(), listOf(), version = 20104))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Warnung", shadowOf(dialog).title)
        // Version 20104 is expected to be written as 20.1.04 in the warning.
        assertTrue(shadowOf(dialog).message.contains("(20.1.04)"))
    }

    @Test
    fun unparseableFileIsNoValidTicket() {
        val view = openFile("kein JSON")
        assertTrue(texts(view).contains("kein g\u00fcltiges Ticket"))
        // A file that does not exist gives a toast, not the invalid-ticket text.
        start(ViewActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.fromFile(File(app.cacheDir, "fehlt.json"))).setClass(app, ViewActivity::class.java))
        assertEquals("keine Daten vorhanden", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun jsonFromAnotherAppIsShown() {
        val controller = jsonController(result(listOf(), listOf(card("aktiv", "01.01.2020 00:00", "31.12.2099 00:00"))))
        assertEquals(listOf("Tickets", "Karte"), tabs(controller.get()))
        // data without a card that follows a card has no Karte tab
        controller.newIntent(Intent(app, ViewActivity::class.java).putExtra(JSONDATA,
            result(listOf(), listOf(ticket("Tageskarte", "01.01.2020", "31.12.2099", "aktiv", "1")))))
        idle()
        val view = controller.get()
        // The Karte tab of the earlier data must be gone after the new intent.
        assertEquals(listOf("Tickets"), tabs(view))
        assertTrue(texts(view).contains("Tageskarte"))
    }

    @Test
    fun ticketsTabShowsEntriesHeadersAndExtendedItems() {
        val view = showJson(result(listOf(), listOf(ticket("Gesperrt", "01.01.2020", "31.12.2099", "gesperrt", "6262"),
            ticket("Abgelaufen", "01.01.2020", "02.01.2020", "aktiv", "38840"))))
        val list = view.findViewById<RecyclerView>(R.id.tickets_list)
        val first = list.getChildAt(0)
        assertTrue(texts(first).containsAll(listOf("Gesperrt", "gesperrt", "Klasse", "2")))
        // The organisation id chooses the icon: 6262 gives ic_db, and 38840 (below) gives ic_avv.
        assertEquals(R.drawable.ic_db, shadowOf(first.findViewById<ImageView>(R.id.ticket_icon_id).background).createdFromResId)
        val second = list.getChildAt(1)
        // The second ticket ended on 02.01.2020, so it is expected to be marked as not valid in
        // time.
        assertTrue(texts(second).containsAll(listOf("Abgelaufen", "Zeitlich ungueltig")))
        assertEquals(R.drawable.ic_avv, shadowOf(second.findViewById<ImageView>(R.id.ticket_icon_id).background).createdFromResId)

        assertFalse(texts(first).contains("Preis"))
        // Each click on the footer toggles the extended items, so the second click hides Preis
        // again.
        first.findViewById<View>(R.id.ticket_footer).performClick()
        idle()
        assertTrue(texts(first).containsAll(listOf("Preis", "80,00 EUR")))
        first.findViewById<View>(R.id.ticket_footer).performClick()
        idle()
        assertFalse(texts(first).contains("Preis"))

        // the height that the animation fixed is not kept for another ticket in the same row
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        (list.adapter as EntitlementsAdapter).bindViewHolder(list.getChildViewHolder(first) as EntitlementsAdapter.ViewHolder, 1)
        // After the animations have run, binding ticket 1 into the first row's holder must put the
        // fixed list back to WRAP_CONTENT.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, first.findViewById<RecyclerView>(R.id.ticket_fixed_layout).layoutParams.height)
    }

    @Test
    fun emptyAndUicMessages() {
        val empty = showJson(result(listOf(), listOf()))
        assertTrue(texts(empty).contains(empty.getString(R.string.empty_tickets)))
        // An expertview item named PKI Message with no parsed data brings the UIC notice.
        val uic = showJson(result(listOf(item("PKI Message", null)), listOf()))
        assertTrue(texts(uic).contains("UIC Barcodes werden in der Fahrgastansicht noch nicht vollst\u00e4ndig unterst\u00fctzt."))
    }

    @Test
    fun cardTabShowsStatusHistoryAndDetails() {
        val view = showJson(result(listOf(), listOf(card("gesperrt", "01.01.2020 00:00", "02.01.2020 00:00"),
            trips("$today $time", "24.12.2019 18:30"))))
        view.findViewById<ViewPager>(R.id.container).currentItem = 1
        idle()
        val screen = texts(view)
        assertTrue(screen.toString(), screen.containsAll(listOf("gesperrt", "01.01.2020 00:00", "02.01.2020 00:00", "4711",
            "Zeitlich ungueltig", "Fahrt 0", time, "Fahrt 1", "24.12.2019")))
        // The blocked status is expected exactly twice on the card page.
        assertEquals(2, screen.count { it == "gesperrt" })

        val history = view.findViewById<RecyclerView>(R.id.history_list)
        // The second history row is the trip of 24.12.2019, and it opens a dialog with its date
        // and time.
        history.getChildAt(1).performClick()
        idle()
        val dialog = latestDialog()
        assertTrue(texts(dialog.window!!.decorView).containsAll(listOf("Fahrt 1", "24.12.2019", "18:30")))
        dialog.findViewById<View>(R.id.schliessen_button).performClick()
        assertFalse(dialog.isShowing)
    }
}
