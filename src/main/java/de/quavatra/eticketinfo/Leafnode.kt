package de.quavatra.eticketinfo

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import java.io.Serializable

/**
 * Forces Jackson's default bean deserialization, so no deserializer annotated on a supertype is
 * used for this class.
 */
@JsonDeserialize(using = JsonDeserializer.None::class)
data class Leafnode(
    val name: String?,
    val typ: String,
    val value: String,
    val hex: String,
    val text: String?
) : ExpertNodeInterface, Serializable {

    override fun getLayoutId() = R.layout.layout_expertlist_leafnode

    /**
     * Whether this node is shown expanded.
     */
    @JsonIgnore
    override var isExpanded = false
    @JsonIgnore
    override var status = 0
    /**
     * Level of the divider displayed below this node.
     */
    @JsonIgnore
    override var bottomDividerLevel = -1

    /**
     * Searches case-insensitively in name (if given), typ, value and hex.
     * Sets status to highlighted on a match.
     */
    override fun contains(word: String): Boolean {
        var result = false
        if (name != null && contains(name, word)) {
            status = ExpertNodeInterface.HIGHLIGHTED
            result = true
        }
        // The name is checked on its own. After that, only the first match among typ, value and
        // hex sets status. A miss leaves status unchanged.
        if (contains(typ, word)) {
            status = ExpertNodeInterface.HIGHLIGHTED
            result = true
        } else if (contains(value, word)) {
            status = ExpertNodeInterface.HIGHLIGHTED
            result = true
        } else if (contains(hex, word)) {
            status = ExpertNodeInterface.HIGHLIGHTED
            result = true
        }
        return result
    }

    private fun contains(containingWord: String, searchedWord: String): Boolean {
        // Matching ignores case, so an empty word matches every field.
        return containingWord.contains(searchedWord, true)
    }
}
