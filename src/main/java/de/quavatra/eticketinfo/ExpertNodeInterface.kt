/*
 * Contract for expert tree nodes with a three-state status. select and unselect only switch
 * between HIGHLIGHTED and SELECTED, while normalize resets any status to NORMAL.
 */
package de.quavatra.eticketinfo

import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import java.io.Serializable

/**
 * Jackson decodes this interface through Experttree_Deserializer, which picks the concrete node
 * class.
 */
@JsonDeserialize(using = Experttree_Deserializer::class)
interface ExpertNodeInterface : Serializable, LayoutItemType {

    var status: Int
    var isExpanded: Boolean
    var bottomDividerLevel: Int

    fun contains(word: String): Boolean

    fun normalize() { status = NORMAL }
    fun select() { if (status == HIGHLIGHTED) status = SELECTED }

    fun unselect() { if (status == SELECTED) status = HIGHLIGHTED }

    companion object {
        val NORMAL = 0
        val HIGHLIGHTED = 1
        val SELECTED = 2
    }
}
