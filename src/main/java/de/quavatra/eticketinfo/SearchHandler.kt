/*
 * Walks a parsed tree of card data and derives a security level "1", "2" or "3" from organisation
 * numbers stored at fixed places in it, and also offers a free-text search over the same tree.
 * Each lookup descends a fixed path of Innernode children, matched by exact typ or name strings,
 * and returns the first Leafnode value found in depth-first child order. Ticket and QR ratings
 * read three such numbers, map each through findSecurityLevel and report "inkonsistent" when they
 * disagree. Every mapping also overwrites the shared securitylevel field, and findCardSL falls
 * back to that field, so its result depends on which lookups ran before it on the same instance.
 */
package de.quavatra.eticketinfo

class SearchHandler {

    /**
     * Starts null and is overwritten by every findSecurityLevel call with a non-null code,
     * including the three calls made per ticket or QR rating. findCardSL returns it when its own
     * path is not found.
     */
    private var securitylevel : String? = null

    // Rekursive Funktion, die überprüft, ob der aktuelle Knoten den gesuchten Text enthält,
    // und danach alle Kinder aus getChildList() durchsucht.
    // Gibt alle TreeNodes zurück, die den gesuchten Text enthalten.
    fun search(node: TreeNode<*>, searchWord: String): ArrayList<TreeNode<*>> {
        // Each call builds a fresh list and appends the children's lists, so results come in
        // pre-order: a node before its descendants, and siblings in getChildList() order.
        val matchingNodes = ArrayList<TreeNode<*>>()

        val content = node.content
        // Nodes whose content is not an ExpertNodeInterface are never matched, but their children
        // are still searched. How the text is compared is up to the content's contains
        // implementation.
        if (content is ExpertNodeInterface && content.contains(searchWord)) {
            matchingNodes.add(node)
        }

        // Each child is cast to TreeNode<*>, so a child of another type makes the cast throw
        // ClassCastException; the recursion depth equals the tree depth.
        node.getChildList().forEach { child ->
            matchingNodes.addAll(search(child as TreeNode<*>, searchWord))
        }

        // Returns an empty list when nothing matches, never null.
        return matchingNodes
    }

    // Funktion, die die Sicherheitsstufe der Karte herausfindet. Man übergibt den Knoten "Applikationsverzeichnis"
    // und es wird die erste Organisationsnummer unter
    // Verzeichniseintrag Applikationsdaten → Statischer Teil → appInstanz_ID gesucht.
    // Daraus wird die Sicherheitsstufe bestimmt. Wird keine gefunden, bleibt die zuletzt ermittelte Stufe erhalten.
    fun findCardSL(node: ExpertNodeInterface): String?
    {
        // nächster Knoten: Applikationsverzeichnis
        if (node is Innernode) {
            // Only a root whose typ is exactly this string is searched. Any other node returns the
            // current securitylevel unchanged, which may be null or a level left by an earlier
            // lookup.
            if (node.typ == "Applikationsverzeichnis") {
                // gehe durch Kinder von Applikationsverzeichnis
                for (child in node.children) {
                    // nächster Knoten: Verzeichniseintrag Applikationsdaten
                    if (child is Innernode)
                    {
                        // Children typed either way are descended into, so a nested
                        // Applikationsverzeichnis is searched one level deep just like an entry.
                        if (child.typ == "Verzeichniseintrag Applikationsdaten" || child.typ == "Applikationsverzeichnis")
                        {
                            // gehe durch Kinder von Verzeichniseintrag Applikationsdaten
                            for (childChild in child.children)
                            {
                                // nächster Knoten: Verzeichniseintrag – Applikationsdaten – Statischer Teil – Hier befindet sich die Organisationsnummer
                                if (childChild is Innernode)
                                {
                                    // This is an exact string comparison, including spacing and
                                    // dash characters, so a typ that differs in any character is
                                    // skipped.
                                    if (childChild.typ == "Verzeichniseintrag – Applikationsdaten –Statischer Teil")
                                    {
                                        for (childChildChild in childChild.children)
                                        {
                                            // nächster Knoten: appInstanz_ID
                                            if (childChildChild is Innernode)
                                            {
                                                // From this level on, nodes are selected by name
                                                // rather than by typ.
                                                if (childChildChild.name == "appInstanz_ID")
                                                {
                                                    for (childChildChildChild in childChildChild.children)
                                                    {
                                                        // Gesuchtes Element wird abgefragt
                                                        if (childChildChildChild is Leafnode)
                                                        {
                                                            // The first organisationsNummer leaf in depth-first
                                                            // order wins, and later entries are not examined. If
                                                            // a branch lacks the leaf, the loops move on to its
                                                            // later siblings.
                                                            if (childChildChildChild.name == "organisationsNummer")
                                                            {
                                                                // findSecurityLevel already writes its result into
                                                                // securitylevel, so this assignment stores the same
                                                                // value again. Example: a value of 33000 gives "2".
                                                                securitylevel = findSecurityLevel(childChildChildChild.value)
                                                                return securitylevel
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached when no path matched. It returns whatever the last findSecurityLevel call
        // stored, possibly from a ticket or QR lookup, rather than a value read from this tree.
        return securitylevel
    }

    /**
     * Finds the authorisation entry whose pointer to the separate data part equals tabNumber and
     * rates its security level. Returns null when the root is not an Applikationsverzeichnis or
     * when no entry carries that pointer.
     */
    fun findTicketSec(node: ExpertNodeInterface, tabNumber: Int): String?
    {
        // Only direct children of the root are collected, in child order, so entries nested deeper
        // are not considered.
        var entries = mutableListOf<ExpertNodeInterface>()

        // nächster Knoten: Applikationsverzeichnis
        if (node is Innernode) {
            if (node.typ == "Applikationsverzeichnis") {
                // gehe durch Kinder von Applikationsverzeichnis
                for (child in node.children) {
                    // nächster Knoten: Verzeichniseintrag – Berechtigung
                    if (child is Innernode)
                    {
                        if (child.typ == "Verzeichniseintrag – Berechtigung")
                        {
                            entries.add(child)
                        }
                    }
                }
            }
        }

        // suche Tab
        var tabNode: ExpertNodeInterface? = null
        // Entries are tested in order and the first match stops the loop, so if two entries carry
        // the same pointer the earlier one is used.
        for (entry in entries)
        {
            if (checkTabMatch(entry, tabNumber))
            {
                tabNode = entry
                break
            }
        }

        // Null here means no entry matched. This differs from findTicketSecurityLevel returning
        // null, which happens when all three numbers are missing.
        return if (tabNode != null)
        {
            findTicketSecurityLevel(tabNode)
        } else null
    }

    /**
     * Rates one authorisation entry from three organisation numbers found under its static part.
     * Each findSecurityLevel call also overwrites securitylevel, so after this method the field
     * holds the pv level.
     */
    fun findTicketSecurityLevel(node: ExpertNodeInterface): String?
    {
       val prodKeyLevel  = findSecurityLevel(findBerProdKeyOrgId(node))
        val kvpLevel = findSecurityLevel(findBerKvpOrgId(node))
       val pvLevel  = findSecurityLevel(findBerPvOrgId(node))

        // Any disagreement gives "inkonsistent", including a missing number (null) while the
        // others map to a level. Example: prodKey 34970 gives "1", kvp 34970 gives "1" and pv
        // 33000 gives "2", so the result is "inkonsistent". If all three are missing, the result
        // is null.
        return if (prodKeyLevel != kvpLevel || kvpLevel != pvLevel) "inkonsistent"
        else prodKeyLevel
    }

    /**
     * Performs the same three-way comparison as findTicketSecurityLevel, but reads the operator,
     * kvp and pv numbers below a Statische Berechtigung node. A node of any other typ yields three
     * nulls and therefore null.
     */
    fun findQr(node: Innernode): String?
    {
        val operatorLevel = findSecurityLevel(findStbOperatorId(node))
        val kvpLevel = findSecurityLevel(findStbKvpOrgId(node))
        val pvLevel = findSecurityLevel(findStbPvOrgId(node))

        // Example: operator 100, kvp 200 and pv 32767 all map to "3", so "3" is returned.
        return if (operatorLevel != kvpLevel || kvpLevel != pvLevel) "inkonsistent"
        else operatorLevel
    }

    /**
     * Maps an organisation number string to "1", "2" or "3" and stores the result in securitylevel
     * as a side effect. A null input returns null and leaves the field untouched.
     */
    private fun findSecurityLevel(code: String?): String?
    {
        if (code == null)
            return null

        // All non-digit characters are removed before parsing, so "Org 34.968" becomes 34968 and a
        // leading minus sign is lost. A string with no digits, or with more digits than fit in an
        // Int, makes toInt throw NumberFormatException.
        val orgNumber = code.replace("\\D".toRegex(), "").toInt()
        // The checks run in this order because the "1" range 34968..35067 lies inside the span
        // otherwise given "2", so it must be tested first. Examples: 35000 gives "1", 34967 gives
        // "2", 35068 gives "2" and 32767 gives "3".
        securitylevel = if (orgNumber in 34968..35067)
        {
            "1"
        } else if (orgNumber in 32768..34967 || orgNumber>35067)
        {
            "2"
        } else if (orgNumber<32768)
        {
            "3"
        } else null
        return securitylevel
    }

    /**
     * Returns true when the entry has a Systemspezifischer Verzeichnisteil child holding a
     * Zeiger_auf_Separaten_Datenteil leaf whose numeric value equals tabNumber. Entries of any
     * other typ return false.
     */
    private fun checkTabMatch(node: ExpertNodeInterface, tabNumber: Int): Boolean
    {
        // nächster Knoten: Verzeichniseintrag – Berechtigung
        if (node is Innernode) {
            if (node.typ == "Verzeichniseintrag – Berechtigung") {
                // gehe durch Kinder von Verzeichniseintrag – Berechtigung
                for (child in node.children) {
                    // nächster Knoten: Systemspezifischer Verzeichnisteil
                    if (child is Innernode)
                    {
                        if (child.typ == "Systemspezifischer Verzeichnisteil")
                        {
                            // gehe durch Kinder von Systemspezifischer Verzeichnisteil
                            for (childChild in child.children)
                            {
                                if (childChild is Leafnode)
                                {
                                    if (childChild.name == "Zeiger_auf_Separaten_Datenteil")
                                    {
                                        // The value must be a plain decimal integer. toInt throws
                                        // NumberFormatException on anything else, including
                                        // surrounding spaces, and the exception propagates out of
                                        // findTicketSec.
                                        val pointer = childChild.value.toInt()
                                        // A non-matching pointer does not end the search; further
                                        // leaves and parts are still checked before returning
                                        // false.
                                        if (pointer == tabNumber)
                                            return true
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return false
    }

    /**
     * Returns the raw value of the prodKeyOrganisation_ID leaf in the entry's static part, or null
     * when the entry, the part or the leaf is absent.
     */
    private fun findBerProdKeyOrgId(node: ExpertNodeInterface): String?
    {
        // nächster Knoten: Verzeichniseintrag – Berechtigung
        if (node is Innernode) {
            if (node.typ == "Verzeichniseintrag – Berechtigung") {
                // gehe durch Kinder von Verzeichniseintrag – Berechtigung
                for (child in node.children) {
                    // nächster Knoten: Statischer Teil
                    if (child is Innernode)
                    {
                        if (child.typ == "Verzeichniseintrag – Berechtigung – Statischer Teil")
                        {
                            // gehe durch Kinder von Statischer Teil
                            for (childChild in child.children)
                            {
                                if (childChild is Leafnode)
                                {
                                    if (childChild.name == "prodKeyOrganisation_ID")
                                    {
                                        // The value is returned unparsed; findSecurityLevel strips
                                        // the non-digits later.
                                        return childChild.value
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Reads the logTransaktionsOperator_ID leaf that is a direct child of a Statische Berechtigung
     * node, searching only that one level.
     */
    private fun findStbOperatorId(node: ExpertNodeInterface): String?
    {
        // nächster Knoten: Statische Berechtigung
        if (node is Innernode) {
            if (node.typ == "Statische Berechtigung") {
                // gehe durch Kinder von Statische Berechtigung
                for (child in node.children) {
                    if (child is Leafnode)
                    {
                        if (child.name == "logTransaktionsOperator_ID")
                        {
                            return child.value
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Follows Statische Berechtigung, then berBerechtigung_ID, then kvp_ID, then
     * organisationsNummer, selecting the lower three levels by name.
     */
    private fun findStbKvpOrgId(node: ExpertNodeInterface): String?
    {
        // nächster Knoten: Statische Berechtigung
        if (node is Innernode) {
            if (node.typ == "Statische Berechtigung") {
                // gehe durch Kinder von Statische Berechtigung
                for (child in node.children) {
                    // nächster Knoten: berBerechtigung_ID
                    if (child is Innernode)
                    {
                        // If a berBerechtigung_ID child lacks the expected leaf, the loop
                        // continues with later siblings, so the first complete path in child order
                        // is the one used.
                        if (child.name == "berBerechtigung_ID")
                        {
                            // gehe durch Kinder von berBerechtigung_ID
                            for (childChild in child.children)
                            {
                                // nächster Knoten: kvp_ID
                                if (childChild is Innernode)
                                {
                                    if (childChild.name == "kvp_ID")
                                    {
                                        // gehe durch Kinder von kvp_ID
                                        for (childChildChild in childChild.children)
                                        {
                                            // Gesuchtes Element wird abgefragt
                                            if (childChildChild is Leafnode)
                                            {
                                                if (childChildChild.name == "organisationsNummer")
                                                {
                                                    return childChildChild.value
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Performs the same walk as findStbKvpOrgId, but goes through prodProdukt_ID and then pv_ID.
     */
    private fun findStbPvOrgId(node: ExpertNodeInterface): String?
    {
        // nächster Knoten: Statische Berechtigung
        if (node is Innernode) {
            if (node.typ == "Statische Berechtigung") {
                // gehe durch Kinder von Statische Berechtigung
                for (child in node.children) {
                    // nächster Knoten: prodProdukt_ID
                    if (child is Innernode)
                    {
                        if (child.name == "prodProdukt_ID")
                        {
                            // gehe durch Kinder von prodProdukt_ID
                            for (childChild in child.children)
                            {
                                // nächster Knoten: pv_ID
                                if (childChild is Innernode)
                                {
                                    if (childChild.name == "pv_ID")
                                    {
                                        // gehe durch Kinder von pv_ID
                                        for (childChildChild in childChild.children)
                                        {
                                            // Gesuchtes Element wird abgefragt
                                            if (childChildChild is Leafnode)
                                            {
                                                if (childChildChild.name == "organisationsNummer")
                                                {
                                                    return childChildChild.value
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Works like findStbKvpOrgId, but starts from an authorisation entry and passes through its
     * static part first. It supplies the kvp number for findTicketSecurityLevel.
     */
    private fun findBerKvpOrgId(node: ExpertNodeInterface): String?
    {
        // nächster Knoten: Verzeichniseintrag – Berechtigung
        if (node is Innernode) {
            if (node.typ == "Verzeichniseintrag – Berechtigung") {
                // gehe durch Kinder von Verzeichniseintrag – Berechtigung
                for (child in node.children) {
                    // nächster Knoten: Statischer Teil
                    if (child is Innernode)
                    {
                        if (child.typ == "Verzeichniseintrag – Berechtigung – Statischer Teil")
                        {
                            // gehe durch Kinder von Statischer Teil
                            for (childChild in child.children)
                            {
                                // nächster Knoten: berBerechtigung_ID
                                if (childChild is Innernode)
                                {
                                    if (childChild.name == "berBerechtigung_ID")
                                    {
                                        // gehe durch Kinder von berBerechtigung_ID
                                        for (childChildChild in childChild.children)
                                        {
                                            // nächster Knoten: kvp_ID
                                            if (childChildChild is Innernode)
                                            {
                                                if (childChildChild.name == "kvp_ID")
                                                {
                                                    // gehe durch Kinder von kvp_ID
                                                    for (childChildChildChild in childChildChild.children)
                                                    {
                                                        // Gesuchtes Element wird abgefragt
                                                        if (childChildChildChild is Leafnode)
                                                        {
                                                            if (childChildChildChild.name == "organisationsNummer")
                                                            {
                                                                return childChildChildChild.value
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * This is the authorisation-entry counterpart of findStbPvOrgId. It goes from the entry to its
     * static part, then prodProdukt_ID, then pv_ID, then organisationsNummer.
     */
    private fun findBerPvOrgId(node: ExpertNodeInterface): String?
    {
        // nächster Knoten: Verzeichniseintrag – Berechtigung
        if (node is Innernode) {
            if (node.typ == "Verzeichniseintrag – Berechtigung") {
                // gehe durch Kinder von Verzeichniseintrag – Berechtigung
                for (child in node.children) {
                    // nächster Knoten: Statischer Teil
                    if (child is Innernode)
                    {
                        if (child.typ == "Verzeichniseintrag – Berechtigung – Statischer Teil")
                        {
                            // gehe durch Kinder von Statischer Teil
                            for (childChild in child.children)
                            {
                                // nächster Knoten: prodProdukt_ID
                                if (childChild is Innernode)
                                {
                                    if (childChild.name == "prodProdukt_ID")
                                    {
                                        // gehe durch Kinder von prodProdukt_ID
                                        for (childChildChild in childChild.children)
                                        {
                                            // nächster Knoten: pv_ID
                                            if (childChildChild is Innernode)
                                            {
                                                if (childChildChild.name == "pv_ID")
                                                {
                                                    // gehe durch Kinder von pv_ID
                                                    for (childChildChildChild in childChildChild.children)
                                                    {
                                                        // Gesuchtes Element wird abgefragt
                                                        if (childChildChildChild is Leafnode)
                                                        {
                                                            if (childChildChildChild.name == "organisationsNummer")
                                                            {
                                                                return childChildChildChild.value
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Returns null if any level of the path is missing. findSecurityLevel then also yields
        // null, which findTicketSecurityLevel treats as inconsistent unless the other two numbers
        // are null as well.
        return null
    }
}
