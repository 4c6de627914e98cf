/*
 * Builds a serializable ticket entitlement from a passenger view item. Each nested group typed
 * fixed or extended is split: known header fields become properties, and the remaining label/value
 * pairs are kept in lists. Groups of any other type are ignored.
 */
package de.quavatra.eticketinfo

import java.io.Serializable
import java.util.Date

class Entitlement(ticketItem: Passengerviewitem) : Serializable, Comparable<Entitlement> {

    val validFrom: Date? = null
    val validUntil: Date? = null

    val fixedItems = mutableListOf<Passengerviewitempair>()
    val extendedItems = mutableListOf<Passengerviewitempair>()

    var label1: String? = null
        private set
    var label2: String? = null
        private set
    var pvorgid: String? = null
        private set
    var ticketname: String? = null
        private set
    var status: String? = null
        private set

    /**
     * label1 starts as the item name and label2 as empty, so both keep a value when no fixed group
     * carries the validity fields. Later groups overwrite values from earlier ones.
     */
    init {
        label1 = ticketItem.name
        label2 = ""
        ticketItem.items.forEach {
            // Each entry is cast to Passengerviewitem and destructured into its list and type. An
            // entry of another class throws ClassCastException.
            val (list, type) = it as Passengerviewitem
            if (type == "fixed") {
                val newList = list.map { i -> i as Passengerviewitempair}
                val otherItems = mutableListOf<Passengerviewitempair>()
                // Pairs whose name matches a header field are used up into the properties, so only
                // the rest reach fixedItems, in input order. If a name repeats, the last value
                // wins.
                newList.forEach { i ->
                    when(i.name) {
                        "G\u00fcltigkeitsbeginn" -> label1 = i.value
                        "G\u00fcltigkeitsende" -> label2 = i.value
                        "Status" -> status = i.value
                        "PVOrgID" -> pvorgid = i.value
                        "Ticketname" -> ticketname = i.value
                        else -> otherItems.add(i)
                    }
                }
                fixedItems.addAll(otherItems)

            } else if (type == "extended") {
                val newList = list.map { i -> i as Passengerviewitempair }
                extendedItems.addAll(newList)
            }
        }
    }

    override fun compareTo(other: Entitlement): Int {
        if (validUntil != null && other.validUntil != null) {
            return validUntil.compareTo(other.validUntil)
        }
        return 0
    }
}
