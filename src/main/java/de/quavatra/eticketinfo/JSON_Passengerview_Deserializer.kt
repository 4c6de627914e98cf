/*
 * Picks the concrete passenger-view class for a JSON object: an object with an "items" field
 * becomes Passengerviewitem, and any other object becomes Passengerviewitempair.
 */
package de.quavatra.eticketinfo

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode

class JSON_Passengerview_Deserializer : JsonDeserializer<Passengerviewinterface>() {

    override fun deserialize(jp: JsonParser, ctxt: DeserializationContext): Passengerviewinterface {
        // The object is read into a tree first so its keys can be checked before binding.
        val node = jp.codec.readTree<JsonNode>(jp)
        return if (node.has("items")) {
            jp.codec.treeToValue(node, Passengerviewitem::class.java)
        } else
            jp.codec.treeToValue(node, Passengerviewitempair::class.java)

    }
}
