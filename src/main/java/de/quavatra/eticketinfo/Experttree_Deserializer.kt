/*
 * Lets Jackson decode the abstract node type by first reading the JSON into a tree, then choosing
 * the concrete class from the fields present.
 */
package de.quavatra.eticketinfo

import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonProcessingException
import java.io.IOException

class Experttree_Deserializer : JsonDeserializer<ExpertNodeInterface>() {
    @Throws(IOException::class, JsonProcessingException::class)
    override fun deserialize(jp: JsonParser, ctxt: DeserializationContext): ExpertNodeInterface {
        val node: JsonNode = jp.codec.readTree(jp)
        // Any object that has an items field becomes an Innernode, even if that field is empty or
        // null. Everything else is mapped as a Leafnode, so no type marker is needed.
        return if (node.has("items")) {
            jp.codec.treeToValue<Innernode>(node, Innernode::class.java)
        } else {
            jp.codec.treeToValue<Leafnode>(node, Leafnode::class.java)
        }
    }
}
