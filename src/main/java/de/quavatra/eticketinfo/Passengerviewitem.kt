/*
 * Named group of passenger view entries; each item may be a pair or another group, so groups nest
 * into a tree.
 */
package de.quavatra.eticketinfo

import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import java.io.Serializable

@JsonDeserialize(using = JsonDeserializer.None::class)
data class Passengerviewitem(val items: List<Passengerviewinterface> = emptyList(), val name:String):Passengerviewinterface, Serializable
