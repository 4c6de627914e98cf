/*
 * Drives ViewActivity in expert mode with JSON built by AppTest's helpers and checks its tabs and
 * trees. With the shared json, the tabs are expected in the order BER, STB, Sonstiges, AppLog
 * rather than the input order. The E5 item, with null parsed data, gets no tab. rowTexts reads the
 * adapter's visible nodes, and row fetches the laid-out view at a position so it can be clicked.
 * The tests cover opening and closing rows, the leaf dialog surviving recreation and the switch
 * from the passenger view. They also cover the search with its hit navigation and the share of a
 * pretty-printed JSON file.
 */
package de.quavatra.eticketinfo

import android.app.SearchManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The expert view, its search and the JSON share. */
class ExpertTest : AppTest() {
    /**
     * Only the BER item carries an e8 value (5A0177); its tab is expected to add a "Serialisierte
     * Daten" root.
     */
    private val json = result(listOf(item("Sonstiges", inner(null, "Sonstige Daten", leaf("feld", "1"))),
        item("E5 (1)", null), item("BER (1)", inner("Berechtigung", "Gruppe", leaf("organisationsNummer", "77")), "5A0177"),
        item("STB", STB)), listOf())

    /**
     * The !! makes a missing tab or tab view fail the test at once.
     */
    private fun rows(view: ViewActivity): RecyclerView = view.getCurrentTab()!!.view!!.findViewById(R.id.tab_items_list)

    /** The labels of the tree's rows, as their binders show them first. */
    private fun rowTexts(list: RecyclerView) = (list.adapter as TreeViewAdapter).let { adapter ->
        (0 until adapter.itemCount).map {
            // A node whose name is null falls back to its type, as the JSON helpers allow.
            when (val node = adapter.getItem(it).content) {
                is Innernode -> node.name ?: node.typ
                else -> (node as Leafnode).let { leaf -> leaf.name ?: leaf.typ }
            }
        }
    }

    /**
     * Only rows already laid out have a holder; for any other position the !! fails the test.
     */
    private fun row(list: RecyclerView, position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun expertTabsTreeAndLeafDialog() {
        val controller = jsonController(json, expert = true)
        val view = controller.get()
        val tabs = view.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("BER (1)", "STB", "Sonstiges", "AppLog"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals("Expertenansicht", view.findViewById<Toolbar>(R.id.toolbar).title)

        val list = rows(view)
        // Berechtigung starts open and shows its leaf; "Serialisierte Daten" is a second root.
        assertEquals(listOf("Berechtigung", "organisationsNummer", "Serialisierte Daten"), rowTexts(list))
        val root = row(list, 0)
        // An expanded row's arrow is turned by 180 degrees.
        assertEquals(180f, root.findViewById<View>(R.id.imageView).rotation)
        // Tapping the open root closes it and removes its single child row.
        root.performClick()
        idle()
        assertEquals(listOf("Berechtigung", "Serialisierte Daten"), rowTexts(list))
        // Row 1 is now "Serialisierte Daten"; opening it shows Rohdaten.
        row(list, 1).performClick()
        idle()
        assertEquals(listOf("Berechtigung", "Serialisierte Daten", "Rohdaten"), rowTexts(list))

        // Tapping a leaf opens the LeafDialog instead of toggling; its hex A1B2 is the item's
        // base16.
        row(list, 2).performClick()
        idle()
        val leaf = view.fragmentManager.findFragmentByTag("InfoDialog") as LeafDialog
        assertEquals("Rohdaten", leaf.leafnode.name)
        assertTrue(texts(leaf.dialog!!.window!!.decorView).containsAll(listOf("Rohdaten", "Hex", "A1B2")))

        // a rotation re-creates the dialog with its node
        controller.recreate()
        idle()
        val restored = controller.get().fragmentManager.findFragmentByTag("InfoDialog") as LeafDialog
        assertEquals("Rohdaten", restored.leafnode.name)
    }

    @Test
    fun collapseAllOpensAndClosesTheTab() {
        val view = showJson(result(listOf(item("BER (1)", inner("A", "Gruppe", inner("B", "Gruppe", leaf("c", "1"))), "5A0101")), listOf()), expert = true)
        val list = rows(view)
        assertEquals(listOf("A", "B", "Serialisierte Daten"), rowTexts(list))
        // The same menu item toggles. The first call opens every level, showing leaf c; the second
        // closes all, leaving only the roots.
        view.onOptionsItemSelected(RoboMenuItem(R.id.menu_expert_collapse))
        idle()
        assertEquals(listOf("A", "B", "c", "Serialisierte Daten"), rowTexts(list))
        view.onOptionsItemSelected(RoboMenuItem(R.id.menu_expert_collapse))
        idle()
        assertEquals(listOf("A", "Serialisierte Daten"), rowTexts(list))
    }

    @Test
    fun staticEntitlementShowsItsSecurityLevel() {
        val view = showJson(result(listOf(item("STB", STB)), listOf()), expert = true)
        assertTrue(texts(view).contains("Sicherheitslevel 1"))
    }

    @Test
    fun passengerViewSwitchesToExpertAndKeepsIt() {
        val view = showJson(json, expert = false)
        view.onOptionsItemSelected(RoboMenuItem(R.id.menu_item_expert))
        idle()
        assertEquals("BER (1)", view.findViewById<TabLayout>(R.id.tabs).getTabAt(0)!!.text)
        // The switch is stored under the same "checked" key that expertMode writes.
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(app).getBoolean("checked", false))
    }

    @Test
    fun searchFindsSelectsAndStepsThroughHits() {
        val controller = jsonController(result(listOf(item("BER (1)", inner("A", "Gruppe",
            inner("B", "Gruppe", leaf("zahl", "7")), leaf("zahl", "8")), "5A0101")), listOf()), expert = true)
        val view = controller.get()
        // The search widget is opened first; the query then arrives as an ACTION_SEARCH intent to
        // the running activity.
        view.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_item_search_widget).expandActionView()
        idle()
        controller.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "zahl"))
        idle()
        assertEquals("2 Eintr\u00e4ge gefunden", ShadowToast.getTextOfLatestToast())
        val list = rows(view)
        // One hit lies under B and one directly under A, so B is opened to give each hit a row.
        assertEquals(listOf("A", "B", "zahl", "zahl", "Serialisierte Daten"), rowTexts(list))
        // Each pair is (activated, selected) for rows 2 and 3: the current hit is activated, the
        // other hit only selected.
        val states = { (2..3).map { row(list, it).isActivated to row(list, it).isSelected } }
        assertEquals(listOf(true to false, false to true), states())

        val next = view.findViewById<Button>(view.getbtnNextid())
        assertEquals("Weiter", next.text)
        next.performClick()
        idle()
        assertEquals(listOf(false to true, true to false), states())
        // The previous button is found as the view two places before Weiter in the same parent.
        val prev = (next.parent as ViewGroup).let { it.getChildAt(it.indexOfChild(next) - 2) }
        prev.performClick()
        idle()
        assertEquals(listOf(true to false, false to true), states())
        // previous on the first hit stays on it
        prev.performClick()
        idle()
        assertEquals(listOf(true to false, false to true), states())

        val search = view.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_item_search_widget).actionView as SearchView
        // Typing and then clearing the query removes both marks and hides the navigation buttons.
        search.setQuery("zahl", false)
        search.setQuery("", false)
        idle()
        assertEquals(listOf(false to false, false to false), states())
        assertFalse(next.isShown)

        // A query without hits gets its own toast.
        controller.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "nichts"))
        idle()
        assertEquals("keine Eintr\u00e4ge gefunden", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareJsonOffersPrettyPrintedFile() {
        val view = showJson(json, expert = true)
        view.onOptionsItemSelected(RoboMenuItem(R.id.menu_share_json))
        // Sharing starts a chooser that wraps a send intent for a file exposed through the app's
        // FileProvider authority.
        val chooser = shadowOf(view).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/json", share.type)
        val uri = share.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("de.quavatra.eticketinfo.provider", uri.authority)
        // The shared file is read back from the cache folder. Its indented lines show pretty
        // printing, and it differs from the compact input.
        val shared = File(view.cacheDir, "export.json").readText()
        assertTrue(shared.contains("\n  \"expertview\" : ["))
        assertFalse(shared == json)
    }
}
