/*
 * Base type of passenger view entries; Jackson reads it through a custom deserializer.
 */
package de.quavatra.eticketinfo

import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import java.io.Serializable

@JsonDeserialize(using = JSON_Passengerview_Deserializer::class)
interface Passengerviewinterface : Serializable
