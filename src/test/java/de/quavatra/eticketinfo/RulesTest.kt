/*
 * Tests the rules behind the screens mostly without going through a screen. These are security
 * levels looked up in an application directory, case-insensitive search over a TreeNode tree, how
 * ticket JSON becomes an Entitlement, how the transformer and deserializers pick types, and hex
 * parsing in the E8 import. It also covers the tree adapter's rows and the ticket and card
 * headers. Nodes are written as JSON with the helpers below and read back through Jackson as
 * ExpertNodeInterface, so the concrete node type comes from deserialisation.
 */
package de.quavatra.eticketinfo

import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date

/** The rules behind the screens: parsing, search, security levels, tickets and the tree. */
class RulesTest : AppTest() {
    private val mapper = jacksonObjectMapper()
    /**
     * Jackson chooses the concrete type from the JSON, for example Leafnode for a leaf.
     */
    private fun node(json: String): ExpertNodeInterface = mapper.readValue(json)
    /**
     * An organisation is a group with the given name holding one leaf organisationsNummer.
     */
    private fun org(name: String, number: String) = inner(name, "Gruppe", leaf("organisationsNummer", number))

    /**
     * One entitlement entry of the directory: a pointer to its separate data part, a product owner
     * id, and the kvp and pv organisation numbers, each in its own nested group.
     */
    private fun berechtigung(pointer: String, prodKey: String, kvp: String, pv: String) =
        inner(null, "Verzeichniseintrag \u2013 Berechtigung",
            inner(null, "Systemspezifischer Verzeichnisteil", leaf("Zeiger_auf_Separaten_Datenteil", pointer)),
            inner(null, "Verzeichniseintrag \u2013 Berechtigung \u2013 Statischer Teil", leaf("prodKeyOrganisation_ID", prodKey),
                inner("berBerechtigung_ID", "Gruppe", org("kvp_ID", kvp)), inner("prodProdukt_ID", "Gruppe", org("pv_ID", pv))))

    @Test
    fun securityLevelsOfCardTicketsAndQrCodes() {
        // The application instance belongs to Org 34970, and the three entitlements point to data
        // parts 1, 2 and 3.
        val appVerz = node(inner(null, "Applikationsverzeichnis",
            inner(null, "Verzeichniseintrag Applikationsdaten", inner(null, "Verzeichniseintrag \u2013 Applikationsdaten \u2013Statischer Teil",
                org("appInstanz_ID", "Org 34970"))),
            berechtigung("1", "100", "200", "300"), berechtigung("2", "40000", "33000", "32768"), berechtigung("3", "100", "34970", "100")))
        val search = SearchHandler()
        assertEquals("1", search.findCardSL(appVerz))
        // Entitlements are found by pointer. Pointer 1 (ids 100, 200, 300) gives level 3, and
        // pointer 2 (40000, 33000, 32768) gives 2. Pointer 3, whose kvp is the instance's 34970,
        // is expected to be inkonsistent. Pointer 4 has no entry and gives null.
        assertEquals("3", search.findTicketSec(appVerz, 1))
        assertEquals("2", search.findTicketSec(appVerz, 2))
        assertEquals("inkonsistent", search.findTicketSec(appVerz, 3))
        assertNull(search.findTicketSec(appVerz, 4))
        // Replacing 34971 in the STB sample with 1 makes its QR code inkonsistent, and a group of
        // another name gives null.
        assertEquals("inkonsistent", search.findQr(node(STB.replace("34971", "1")) as Innernode))
        assertNull(search.findQr(node(inner(null, "Andere Berechtigung")) as Innernode))
    }

    @Test
    fun searchFindsNodesCaseInsensitivelyInPreOrder() {
        // Only the tree root's children and grandchildren are wrapped in TreeNodes by hand, which
        // covers every node of this two-level sample.
        val root = TreeNode(node(inner("Kopf", "Gruppe", leaf("wert", "7"), inner("unter", "ZAHLEN", leaf("x", "zahl 8")))))
        (root.content as Innernode).children.forEach { root.addChild(TreeNode(it).apply { (it as? Innernode)?.children?.forEach { c -> addChild(TreeNode(c)) } }) }
        val hits = SearchHandler().search(root, "zahl")
        // The hits are expected in pre-order, and the root Kopf is not one of them.
        assertEquals(listOf("wert", "unter", "x"), hits.map { (it.content as? Innernode)?.name ?: (it.content as Leafnode).name })
        // A hit is marked HIGHLIGHTED in its content, while the root, which is no hit, stays
        // NORMAL.
        assertEquals(ExpertNodeInterface.HIGHLIGHTED, (hits[1].content as ExpertNodeInterface).status)
        assertEquals(ExpertNodeInterface.NORMAL, (root.content as ExpertNodeInterface).status)
    }

    @Test
    fun entitlementTakesNamedFieldsAndSplitsFixedFromExtended() {
        val item = mapper.readValue<Passengerviewitem>(ticket("Monatskarte", "01.01.2020", "31.01.2020", "aktiv", "6262"))
        // Entitlement takes the name, both dates, the status and the organisation id from named
        // fields, and keeps the Klasse pair (fixed) apart from the Preis pair (extended).
        val entitlement = Entitlement(item)
        assertEquals("Monatskarte", entitlement.ticketname)
        assertEquals("01.01.2020" to "31.01.2020", entitlement.label1 to entitlement.label2)
        assertEquals("aktiv" to "6262", entitlement.status to entitlement.pvorgid)
        assertEquals(listOf(Passengerviewitempair("Klasse", "2")), entitlement.fixedItems)
        assertEquals(listOf(Passengerviewitempair("Preis", "80,00 EUR")), entitlement.extendedItems)
        // With no dates, label1 falls back to the group name Ticket and label2 is empty.
        val unnamed = Entitlement(mapper.readValue(group("Ticket", group("fixed", pair("Klasse", "1")))))
        assertEquals("Ticket" to "", unnamed.label1 to unnamed.label2)
    }

    @Test
    fun transformerAndDeserializersChooseByKeys() {
        // JSON that breaks off gives an empty result with -1 and false instead of an exception.
        val bad = JsonTransformer.transformToStructureNodeNameless(app, "{\"expertview\": [")
        assertEquals(Cppparseresult(listOf(), listOf(), -1, false), bad)
        // One expertview item, plus a passengerview group that mixes a pair with an empty nested
        // group.
        val parsed = JsonTransformer.transformToStructureNodeNameless(app, result(
            listOf(item("X", inner(null, "leer"))), listOf(group("Ticket", pair("a", "b"), group("leer")))))
        assertTrue(parsed.expertview[0].parsed is Innernode)
        assertTrue(node(leaf("a", "1")) is Leafnode)
        // Inside a group, a pair becomes Passengerviewitempair and a nested group becomes
        // Passengerviewitem, in their original order.
        assertEquals(listOf(Passengerviewitempair::class, Passengerviewitem::class), parsed.passengerview[0].items.map { it::class })
        // A plain string is expected back as a quoted JSON string.
        assertEquals("\"Schlecht\"", JsonTransformer.prettyPrintPlain(app, "Schlecht"))
    }

    @Test
    fun e8ImportAcceptsHexAndRejectsTheRest() {
        val reader = start(ETicketReader::class.java)
        val dialog = ImportDialog()
        dialog.show(reader.fragmentManager, "ImportDialog")
        idle()
        // Spaces, tabs and 0x or 0X prefixes are dropped, and digits in either case are read,
        // giving 1A 2B 3C.
        dialog.handleE8Import(" 0x1A 2b\t0X3c ")
        assertArrayEquals(byteArrayOf(0x1A, 0x2B, 0x3C), shadowOf(reader).nextStartedActivity.getByteArrayExtra("byteData"))
        // Each of these inputs is expected to throw: an odd digit count (A, ABC), a non-hex letter
        // (GG), a bare prefix (0x) and a dash.
        for (input in listOf("A", "ABC", "GG", "0x", "1A-2B")) {
            try {
                dialog.handleE8Import(input)
                fail("accepted $input")
            } catch (expected: Exception) {
            }
        }
        // None of the refused inputs may start an activity.
        assertNull(shadowOf(reader).nextStartedActivity)
    }

    @Test
    fun treeRowsFollowOpenCloseAndTrace() {
        val leaf = TreeNode(Leafnode("c", "Zahl", "1", "01", null))
        val middle = TreeNode(Innernode("b", "Gruppe")).addChild(leaf)
        val root = TreeNode(Innernode("a", "Gruppe")).addChild(middle).addChild(TreeNode(Leafnode("d", "Zahl", "2", "02", null)))
        val other = TreeNode(Innernode("e", "Gruppe"))
        // trace lists the ancestors from the root down, without the node itself, and depth is
        // their count, here 2.
        assertEquals(listOf(root, middle), leaf.trace())
        assertEquals(2, leaf.depth)
        // leaf is the only child of middle, middle comes before d, and the root is expected not to
        // count as last.
        assertTrue(leaf.isLast && !middle.isLast && !root.isLast)

        val adapter = TreeViewAdapter(listOf(root, other), listOf(LeafNodeBinder(), InnerNodeBinder()))
        val reader = start(ETicketReader::class.java)
        val list = RecyclerView(reader).apply { layoutManager = LinearLayoutManager(context); this.adapter = adapter }
        reader.findViewById<FrameLayout>(R.id.scanner_container).addView(list)
        idle()
        // At first only the two top nodes have rows, and hidden children have none.
        assertEquals(listOf(root, other), rows(adapter))
        assertEquals(-1, adapter.getIndexOf(leaf))

        // expandTrace opens every ancestor of leaf, giving the rows root, middle, leaf, d and e.
        adapter.expandTrace(leaf)
        idle()
        assertEquals(listOf(root, middle, leaf, root.childList[1], other), rows(adapter))
        assertTrue((middle.content as Innernode).isExpanded)
        // Clicking middle's row closes it and removes only leaf's row.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idle()
        assertEquals(listOf(root, middle, root.childList[1], other), rows(adapter))
        // Closing root removes the rows of all its descendants, and the assertion holds right
        // after the click, with no idle() in between.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(listOf(root, other), rows(adapter))
        assertFalse((root.content as Innernode).isExpanded)
        // After expandAll, refresh shows all five nodes of root and other.
        root.expandAll()
        adapter.refresh(listOf(root, other))
        assertEquals(5, adapter.itemCount)

        // a row that showed a nameless node shows the type again for a named one
        val binder = InnerNodeBinder()
        val holder = binder.provideViewHolder(LayoutInflater.from(reader).inflate(binder.layoutId, list, false))
        binder.bindView(holder, 0, TreeNode(Innernode(null, "Gruppe")))
        binder.bindView(holder, 0, TreeNode(Innernode("f", "Gruppe")))
        assertEquals(android.view.View.VISIBLE, holder.typ.visibility)
    }

    private fun rows(adapter: TreeViewAdapter) = (0 until adapter.itemCount).map { adapter.getItem(it) }

    @Test
    fun ticketAndCardHeadersFollowStatusAndValidity() {
        // Today's date in the tickets' format, so a ticket ending today must still count as valid.
        val today = SimpleDateFormat("dd.MM.yyyy").format(Date())
        val view = showJson(result(listOf(), listOf(
            ticket("Zurueck", "01.01.2020", "31.12.2099", "zur\u00fcckgenommen", "0"),
            ticket("Heute", "01.01.2020", today, "aktiv", "0"))))
        val zurueck = texts(view.findViewById<RecyclerView>(R.id.tickets_list).getChildAt(0))
        // The withdrawn ticket shows its status and no validity warning.
        assertTrue(zurueck.contains("zur\u00fcckgenommen") && !zurueck.contains("Zeitlich ungueltig"))
        assertTrue(texts(view).contains("Heute") && !texts(view).contains("Zeitlich ungueltig"))
        // Dates with a time are read as well. The card sits on the second page of the ViewPager.
        val valid = showJson(result(listOf(), listOf(ticket("Minuten", "01.01.2020 10:00", "31.12.2099 10:00", "aktiv", "0"),
            card("aktiv", "01.01.2020 00:00", "31.12.2099 00:00"))))
        valid.findViewById<androidx.viewpager.widget.ViewPager>(R.id.container).currentItem = 1
        idle()
        assertTrue(texts(valid).containsAll(listOf("Minuten", "4711")) && !texts(valid).contains("Zeitlich ungueltig"))
        // A group without the ticket's fields is expected not to show its Status pair.
        val short = showJson(result(listOf(), listOf(group("NM", pair("Status", "gesperrt")))))
        assertFalse(texts(short).contains("gesperrt"))
    }

    @Test
    fun transactionWithUnparseableDateHasNoDateOrTime() {
        val transaction = Transaction("Fahrt", "gestern")
        // An unreadable date gives empty date and time rather than an error, and 24.12.2019 18:30
        // gives 24.12.2019 and 18:30.
        assertEquals("" to "", transaction.transactionDate to transaction.transactionTime)
        assertEquals("24.12.2019" to "18:30", Transaction("Fahrt", "24.12.2019 18:30").let { it.transactionDate to it.transactionTime })
    }
}
