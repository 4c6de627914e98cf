/*
 * Innernode is a tree node with an optional name, a typ string and child nodes read from the JSON
 * "items" array. Its expansion, status and divider level are view state that Jackson skips. The
 * contains operator drives search highlighting by matching against name and typ.
 */
package de.quavatra.eticketinfo

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import java.io.Serializable

/**
 * JsonDeserializer.None makes Jackson use its standard bean deserialization for this class rather
 * than a custom deserializer.
 */
@JsonDeserialize(using = JsonDeserializer.None::class)
data class Innernode(val name: String?, val typ: String,
                     @JsonProperty("items") var children: List<ExpertNodeInterface> = listOf()) : ExpertNodeInterface, Serializable {
    init {
        // Jackson can put nulls into the list despite its non-null element type, so they are
        // dropped here.
        children = children.filterNotNull()
    }

    @JsonIgnore
    override var isExpanded: Boolean = false

    @JsonIgnore
    override var status: Int = 0

    @JsonIgnore
    override var bottomDividerLevel: Int = -1

    override fun getLayoutId(): Int =
        R.layout.layout_expertlist_innernode

    /**
     * A case-insensitive match on name or typ sets status to highlighted. A miss never resets it,
     * so earlier matches persist.
     */
    override operator fun contains(word: String): Boolean {
        var result = false
        if (name != null && contains(name, word)) {
            status = ExpertNodeInterface.HIGHLIGHTED
            result = true
        }

        if (contains(typ, word)) {
            status = ExpertNodeInterface.HIGHLIGHTED
            result = true
        }
        return result
    }

    private fun contains(containingWord : String, searchedWord: String) : Boolean {
        return  containingWord.contains(searchedWord, true)
    }
}
