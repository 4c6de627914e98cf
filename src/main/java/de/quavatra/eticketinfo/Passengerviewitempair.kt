/*
 * A name and value leaf of the passenger view tree; None cancels the interface's custom
 * deserializer, so Jackson binds these fields directly.
 */
package de.quavatra.eticketinfo

import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import java.io.Serializable

@JsonDeserialize(using = JsonDeserializer.None::class)
data class Passengerviewitempair(val name:String, val value:String):Passengerviewinterface, Serializable
