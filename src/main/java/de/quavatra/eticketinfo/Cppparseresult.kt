/*
 * Holds the expert and passenger views of a parse result; the defaults give an empty, valid
 * result.
 */
package de.quavatra.eticketinfo

import java.io.Serializable

data class Cppparseresult(
    val expertview: List<Expertviewitem> = listOf(),
    val passengerview: List<Passengerviewitem> = listOf(),
    val version: Int = 0,
    val valid: Boolean = true
) : Serializable
