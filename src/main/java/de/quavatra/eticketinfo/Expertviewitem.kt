/*
 * Serializable expert view entry; apdus defaults to an empty list, and error, parsed and e8 may be
 * null.
 */
package de.quavatra.eticketinfo

import java.io.Serializable

data class Expertviewitem(
    val apdus: List<ExpertNodeInterface> = emptyList(),
    val base16: String,
    val error: String?,
    val parsed: ExpertNodeInterface?,
    val type: String,
    val e8: String?): Serializable
